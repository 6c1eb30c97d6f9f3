// Stand-in for the mini-program runtime SDK, which no registry serves: it runs no mini program.
// It does the SDK's file work for real (a .wgt is a zip, released into the app id's run folder),
// shows and closes the splash, and keeps the callbacks and the events sent, so that a run can
// act as the mini program.
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.Interface.IUniMPOnCloseCallBack;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DCUniMPSDK {

    public static DCUniMPSDK instance;
    public Context context;
    public IOnUniMPEventCallBack onUniMPEventCallBack;
    public IUniMPOnCloseCallBack uniMPOnCloseCallBack;

    public static DCUniMPSDK getInstance() {
        if (instance == null) {
            instance = new DCUniMPSDK();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public String getAppBasePath(Context context) {
        return new File(context.getFilesDir(), "unimp").getPath();
    }

    public File getRunPath(String appid) {
        return new File(getAppBasePath(context), appid + "/www");
    }

    public void releaseWgtToRunPath(String appid, UniMPReleaseConfiguration config, IUniMPReleaseCallBack callBack) {
        File runPath = getRunPath(appid);
        int code = 1;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(config.wgtPath))) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                throw new IOException("not a wgt: " + config.wgtPath);
            }
            do {
                File file = new File(runPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } while ((entry = zip.getNextEntry()) != null);
        } catch (IOException e) {
            code = -1;
        }
        callBack.onCallBack(code, code == 1 ? runPath.getPath() : config.wgtPath);
    }

    public boolean isExistsApp(String appid) {
        String[] files = getRunPath(appid).list();
        return files != null && files.length > 0;
    }

    public IUniMP openUniMP(Context context, String appid, UniMPOpenConfiguration options) throws Exception {
        if (!isExistsApp(appid)) {
            throw new Exception(appid + " has not been released");
        }
        if (options.splashClass != null) {
            final IDCUniMPAppSplashView splash = options.splashClass.newInstance();
            final ViewGroup parent = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            parent.addView(splash.getSplashView(context, appid, null, null));
            // The splash is added to the caller's decor view and closed on the main looper's next
            // turn. The real SDK closes it once the mini program has loaded.
            new Handler(Looper.getMainLooper()).post(() -> splash.onCloseSplash(parent));
        }
        return new RunningUniMP(options.extraData);
    }

    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callBack) {
        onUniMPEventCallBack = callBack;
    }

    public void setUniMPOnCloseCallBack(IUniMPOnCloseCallBack callBack) {
        uniMPOnCloseCallBack = callBack;
    }

    /** An opened mini program: it records each event the app sends to it. */
    public static class RunningUniMP implements IUniMP {
        public final JSONObject extraData;
        public final List<Object[]> events = new CopyOnWriteArrayList<>();
        public boolean running = true;

        public RunningUniMP(JSONObject extraData) {
            this.extraData = extraData;
        }

        @Override
        public void sendUniMPEvent(String event, Object data) {
            events.add(new Object[]{event, data});
        }

        @Override
        public void closeUniMP() {
            // This only clears the flag that isRuning reports and calls no IUniMPOnCloseCallBack.
            // The real SDK closes the mini program and reports it through that callback.
            running = false;
        }

        @Override
        public boolean isRuning() {
            return running;
        }
    }
}
