// Stand-in for the mini-program runtime SDK, which no registry serves: it runs no mini program.
package io.dcloud.feature.sdk.Interface;

public interface IUniMPOnCloseCallBack {
    void onClose(String appid);
}
