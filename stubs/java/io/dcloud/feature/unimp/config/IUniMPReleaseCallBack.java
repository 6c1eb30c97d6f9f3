// Stand-in for the mini-program runtime SDK, which no registry serves: it runs no mini program.
package io.dcloud.feature.unimp.config;

public interface IUniMPReleaseCallBack {
    void onCallBack(int code, Object pArgs);
}
