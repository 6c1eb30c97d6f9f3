// Stand-in for the mini-program runtime SDK, which no registry serves: it runs no mini program.
package io.dcloud.feature.unimp.config;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

import org.json.JSONObject;

/**
 * The real configuration has more fields, such as path.
 */
public class UniMPOpenConfiguration {
    public JSONObject extraData;
    public Class<? extends IDCUniMPAppSplashView> splashClass;
}
