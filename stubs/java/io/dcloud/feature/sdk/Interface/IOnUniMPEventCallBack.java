// Stand-in for the mini-program runtime SDK, which no registry serves: it runs no mini program.
package io.dcloud.feature.sdk.Interface;

import io.dcloud.feature.unimp.DCUniMPJSCallback;

public interface IOnUniMPEventCallBack {
    void onUniMPEventReceive(String pId, String event, Object data, DCUniMPJSCallback callback);
}
