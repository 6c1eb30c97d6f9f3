/*
 * Exercises the mini program lifecycle around MainActivity against a MockWebServer, with the
 * agreement accepted and storage permission granted by default. prepareMiniProgram asks updateUrl
 * for a wgt package, downloads and releases it when offered, and otherwise just tries to open.
 * openMiniProgram passes device and push details as extra data and shows a splash. Events from the
 * running mini program arrive through the SDK callback as JSON whose msg field picks the action:
 * exit, restart, push id lookup, apk or wgt update, permission request, settings. The close
 * callback stores isExitApp and exits. Permission results either prepare a missing app or open a
 * released one. Downloads resume with a Range header, and error statuses leave no file.
 */
package com.lanvemex.mobilebhj;

import static com.lanvemex.mobilebhj.TestSupport.APPID;
import static com.lanvemex.mobilebhj.TestSupport.agreed;
import static com.lanvemex.mobilebhj.TestSupport.exits;
import static com.lanvemex.mobilebhj.TestSupport.launch;
import static com.lanvemex.mobilebhj.TestSupport.prefs;
import static com.lanvemex.mobilebhj.TestSupport.released;
import static com.lanvemex.mobilebhj.TestSupport.waitFor;
import static com.lanvemex.mobilebhj.TestSupport.wgt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import app.ui.SplashView;
import app.update.DownloadTask;
import app.update.HttpDownloader;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.DCUniMPSDK.RunningUniMP;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MiniProgramTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        agreed();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app as it runs a released mini program. */
    private static MainActivity running() throws Exception {
        released();
        // Releasing the app and marking isFirstInApp as 1 makes launch open the mini program
        // straight away.
        prefs("bjhApp").edit().putInt("isFirstInApp", 1).commit();
        return launch();
    }

    private static RunningUniMP uniMP(MainActivity activity) {
        // The running instance is the SDK's RunningUniMP test type, which records each event sent
        // to it as a name and data pair.
        return (RunningUniMP) activity.uniMPInstance;
    }

    private static boolean received(MainActivity activity, String event, Object data) {
        // Data is compared with equals, so its type matters: progress 100 is an Integer, while the
        // denial flag is the string "1".
        return uniMP(activity).events.stream().anyMatch(e -> e[0].equals(event) && e[1].equals(data));
    }

    private static void event(String json) {
        // Delivers the JSON as an "event" from the mini program through the callback the activity
        // registered with the SDK.
        DCUniMPSDK.getInstance().onUniMPEventCallBack.onUniMPEventReceive(APPID, "event", json, null);
    }

    private static boolean openFailed() {
        // A log under this tag marks an open attempt that ended without a released app.
        return !ShadowLog.getLogsForTag("退出").isEmpty();
    }

    @Test
    public void prepareDownloadsReleasesAndOpensTheOfferedWgt() throws Exception {
        // The version answer offers a download URL at this server, and the next response serves
        // the wgt package from it.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"downloadUrl\":\"" + server.url("/app.wgt") + "\"}}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(wgt())));
        MainActivity activity = launch();
        activity.updateUrl = server.url("/version?system=android").toString();
        activity.prepareMiniProgram();
        // The in-progress toast appears at once, before any network work finishes.
        assertEquals("正在初始化资源...", ShadowToast.getTextOfLatestToast());

        waitFor(() -> activity.uniMPInstance != null);
        assertEquals("初始化资源成功", ShadowToast.getTextOfLatestToast());
        assertTrue(DCUniMPSDK.getInstance().isExistsApp(APPID));
        assertEquals("/version?system=android", server.takeRequest().getPath());
        // The version check comes first, then the offered package.
        assertEquals("/app.wgt", server.takeRequest().getPath());
    }

    @Test
    public void prepareOpensDirectlyWhenNoWgtIsOffered() throws Exception {
        MainActivity activity = launch();
        activity.updateUrl = server.url("/version").toString();
        // A failing code, an empty data string, null data and a 404 all mean no package is
        // offered, so each attempt goes straight to opening, which fails here because nothing is
        // released.
        MockResponse[] answers = {
                new MockResponse().setBody("{\"code\":500}"),
                new MockResponse().setBody("{\"code\":200,\"data\":\"\"}"),
                new MockResponse().setBody("{\"code\":200,\"data\":null}"),
                new MockResponse().setResponseCode(404)};
        for (MockResponse answer : answers) {
            ShadowLog.clear();
            server.enqueue(answer);
            activity.prepareMiniProgram();
            waitFor(MiniProgramTest::openFailed);
        }
        server.shutdown();
        ShadowLog.clear();
        activity.prepareMiniProgram();
        // With the server down, the connection error also ends in an open attempt; only the four
        // answered requests reached the server.
        waitFor(MiniProgramTest::openFailed);
        assertEquals(4, server.getRequestCount());
        assertNull(activity.uniMPInstance);
    }

    @Test
    public void releasedAppOpensUnlessRunning() throws Exception {
        MainActivity activity = running();
        RunningUniMP first = uniMP(activity);
        activity.prepareMiniProgram();
        // While the instance is still running, prepare leaves it in place.
        assertSame(first, activity.uniMPInstance);
        first.closeUniMP();
        activity.prepareMiniProgram();
        assertNotSame(first, activity.uniMPInstance);
        // An app that is already released never triggers the version check.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void openPassesDeviceInfoAndShowsTheSplash() throws Exception {
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setModel("P40");
        prefs("appPushCid").edit().putString("huaweiPushCid", "hw-1").commit();
        MainActivity activity = running();
        activity.goOpenPage = true;
        activity.openMiniProgram();
        JSONObject extra = uniMP(activity).extraData;
        assertEquals("android", extra.getString("phone_type"));
        // app_version comes from the app itself and does not depend on this test's setup.
        assertEquals("205", extra.getString("app_version"));
        assertEquals("HUAWEI", extra.getString("phone_brand"));
        assertEquals("P40", extra.getString("phone_sysModel"));
        // On a HUAWEI device, the push id is read from the huaweiPushCid preference.
        assertEquals("hw-1", extra.getString("push_cid"));
        assertEquals("/pages/mall/classify", extra.getString("openPageUrl"));
        // Opening adds exactly one splash layout to the application's list.
        assertEquals(1, MyApplication.getInstance().frameLayouts.size());

        // Once the looper idles, the splash closes without exiting because isExitApp is false, and
        // it deregisters its layout.
        assertFalse(exits(() -> shadowOf(Looper.getMainLooper()).idle()));
        assertTrue(MyApplication.getInstance().frameLayouts.isEmpty());
        activity.openMiniProgram();
        // The second open carries no openPageUrl, so goOpenPage applies to a single open.
        assertFalse(uniMP(activity).extraData.has("openPageUrl"));
    }

    @Test
    public void pushIdIsReadUnderTheBrandsOwnKey() throws Exception {
        MainActivity activity = launch();
        // With no ids stored, OPPO, HUAWEI and vivo each return their own failure text, and any
        // other brand gets the generic one.
        String[][] cases = {{"OPPO", "getOppoPushIdFailed"}, {"HUAWEI", "getHuaweiPushIdFailed"},
                {"vivo", "getVivoPushIdFailed"}, {"Xiaomi", "getPushIdFailed"}};
        for (String[] c : cases) {
            ShadowBuild.setBrand(c[0]);
            assertEquals(c[1], activity.getPushCid());
        }
    }

    @Test
    public void exitAppEventClosesAndExits() throws Exception {
        MainActivity activity = running();
        RunningUniMP uniMP = uniMP(activity);
        // The exitApp event closes the mini program, exits and finishes the activity.
        assertTrue(exits(() -> event("{\"msg\":\"exitApp\"}")));
        assertFalse(uniMP.isRuning());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getPushCidEventSendsThePushId() throws Exception {
        MainActivity activity = running();
        event("{\"msg\":\"getPushCid\"}");
        // The push id, here the generic failure text, is sent back to the mini program as a
        // uniPushCid event.
        assertTrue(received(activity, "uniPushCid", "getPushIdFailed"));
    }

    @Test
    public void restartEventClosesAndRelaunches() throws Exception {
        MainActivity activity = running();
        event("{\"msg\":\"restartAPP\"}");
        assertFalse(activity.uniMPInstance.isRuning());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        // restartAPP closes the mini program and relaunches MainActivity in a fresh task, as
        // AppRestarter does.
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, relaunch.getFlags() & newTask);
    }

    @Test
    public void updateAppEventNeedsStoragePermission() throws Exception {
        MainActivity activity = running();
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        event("{\"msg\":\"updateApp\",\"url\":\"" + server.url("/app.apk") + "\"}");
        assertEquals("更新需要存储权限,请在设置中打开", ShadowToast.getTextOfLatestToast());
        // Without storage permission the apk update only shows a toast and requests the permission
        // with code 10; nothing is downloaded.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void updateAppEventDownloadsAndInstallsTheApk() throws Exception {
        MainActivity activity = running();
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        byte[] foreign = new byte[5000];
        // A full-size file with the same name in external storage must be ignored: the download
        // goes to the app's files directory, and its Range still starts at 0.
        Files.write(new File(Environment.getExternalStorageDirectory(), "bhj1.apk").toPath(), foreign);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // Each download makes two requests, and the second one carries the Range header and
        // delivers the bytes.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        event("{\"msg\":\"updateApp\",\"url\":\"" + server.url("/app.apk") + "\"}");
        waitFor(() -> received(activity, "downloadPro", 100));

        File file = new File(activity.getFilesDir(), "bhj1.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Installation uses a content URI from the app's file provider with the apk MIME type.
        assertEquals("content://com.lanvemex.mobilebhj.fileProvider/files/bhj1.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        server.takeRequest();
        assertEquals("bytes=0-", server.takeRequest().getHeader("RANGE"));

        // an interrupted download resumes, and only the whole package is installed
        Files.write(file.toPath(), Arrays.copyOf(apk, 2000));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(Arrays.copyOfRange(apk, 2000, 5000))));
        uniMP(activity).events.clear();
        event("{\"msg\":\"updateApp\",\"url\":\"" + server.url("/app.apk") + "\"}");
        waitFor(() -> received(activity, "downloadPro", 100));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Exactly one install intent is started, and only for the completed file.
        assertNull(shadowOf(activity).getNextStartedActivity());
        server.takeRequest();
        assertEquals("bytes=2000-", server.takeRequest().getHeader("RANGE"));
    }

    @Test
    public void errorStatusDownloadsWriteNothing() throws Exception {
        MainActivity activity = running();
        String dir = DCUniMPSDK.getInstance().getAppBasePath(activity);
        CompletableFuture<Object> result = new CompletableFuture<>();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        HttpDownloader.getInstance().download(server.url("/new.wgt").toString(), dir, "new.wgt", new HttpDownloader.DownloadCallback() {
            public void onProgress(int progress) {
            }

            public void onError(Exception e) {
                result.complete(e);
            }

            public void onComplete(File file) {
                result.complete(file);
            }
        });
        // A 404 must reach onError and leave no file behind.
        assertTrue(result.get(10, TimeUnit.SECONDS) instanceof Exception);
        assertFalse(new File(dir, "new.wgt").exists());

        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[5000])));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        // When the second request of an apk download fails with 500, the test expects 1 and no
        // file.
        assertEquals(1, (int) new DownloadTask(activity, server.url("/app.apk").toString()).doInBackground());
        assertFalse(new File(activity.getFilesDir(), "bhj1.apk").exists());
    }

    @Test
    public void updateWgtEventReleasesAndReopens() throws Exception {
        MainActivity activity = running();
        RunningUniMP first = uniMP(activity);
        server.enqueue(new MockResponse().setBody(new Buffer().write(wgt())));
        event("{\"msg\":\"updateWgt\",\"url\":\"" + server.url("/new.wgt") + "\"}");
        waitFor(() -> activity.uniMPInstance != first);
        // Download progress is reported to the old instance, and the released package then reopens
        // as a new instance.
        assertTrue(first.events.stream().anyMatch(e -> e[0].equals("downloadPro") && e[1].equals(100)));
        assertEquals("初始化资源成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionAndSettingEvents() throws Exception {
        MainActivity activity = running();
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        event("{\"msg\":\"getPerssion\"}");
        // getPerssion requests storage permission with code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        event("{\"msg\":\"gotoSetting\"}");
        // A MainActivity start sits in the queue ahead of the settings intent, which targets this
        // package's details page.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lanvemex.mobilebhj", settings.getData().toString());
    }

    @Test
    public void eventWithoutMsgIsIgnored() throws Exception {
        MainActivity activity = running();
        event("{\"url\":\"x\"}");
        // Without a msg field the event sends nothing back and leaves the activity running.
        assertTrue(uniMP(activity).events.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeCallbackStoresExitAndExits() throws Exception {
        MainActivity activity = running();
        // Closing the mini program stores isExitApp as true, exits and finishes the activity.
        assertTrue(exits(() -> DCUniMPSDK.getInstance().uniMPOnCloseCallBack.onClose(APPID)));
        assertTrue(prefs("appPushCid").getBoolean("isExitApp", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionPreparesTheMissingApp() throws Exception {
        MainActivity activity = launch();
        activity.updateUrl = server.url("/version").toString();
        server.enqueue(new MockResponse().setResponseCode(404));
        // A grant with code 1 while no app is released starts the version check and its
        // in-progress toast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在初始化资源...", ShadowToast.getTextOfLatestToast());
        assertEquals("/version", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void deniedPermissionOpensOnceThenTellsTheMiniProgram() throws Exception {
        released();
        MainActivity activity = launch();
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(1, permissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        // The first denial opens the released app and stores isFirstInApp as 1.
        assertEquals(1, prefs("bjhApp").getInt("isFirstInApp", 0));
        RunningUniMP opened = uniMP(activity);
        assertTrue(opened.isRuning());

        activity.onRequestPermissionsResult(1, permissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        // A later denial keeps the same instance and only tells the mini program, through a
        // denyPermission event with "1".
        assertSame(opened, activity.uniMPInstance);
        assertTrue(received(activity, "denyPermission", "1"));
    }

    @Test
    public void splashExitsTheAppOnCloseOnlyWhenAsked() {
        MainActivity activity = launch();
        SplashView splash = new SplashView();
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(splash.getSplashView(activity, APPID, null, null));
        // The splash uses the launcher background and registers its layout with the application.
        assertEquals(R.mipmap.launcher, shadowOf(splash.splashLayout.getBackground()).getCreatedFromResId());
        assertSame(splash.splashLayout, MyApplication.getInstance().frameLayouts.get(0));
        prefs("appPushCid").edit().putBoolean("isExitApp", true).commit();
        // With isExitApp set, closing the splash empties its parent, deregisters the layout and
        // exits.
        assertTrue(exits(() -> splash.onCloseSplash(parent)));
        assertEquals(0, parent.getChildCount());
        assertTrue(MyApplication.getInstance().frameLayouts.isEmpty());
    }
}
