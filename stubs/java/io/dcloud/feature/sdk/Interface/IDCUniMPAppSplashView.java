// Stand-in for the mini-program runtime SDK, which no registry serves: it runs no mini program.
package io.dcloud.feature.sdk.Interface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface IDCUniMPAppSplashView {
    View getSplashView(Context context, String appid, String path, String query);

    void onCloseSplash(ViewGroup viewGroup);
}
