/*
 * Hosts one embedded mini-program through DCUniMPSDK inside this activity and makes sure its
 * packaged wgt resource is installed before it is opened. On first launch an agreement dialog
 * gates everything; after that, setupMainFlow registers a network receiver and, depending on a
 * stored flag, calls startMiniProgram. If the resource is missing, a background thread asks the
 * update endpoint for a download URL, downloads the wgt, releases it to the run path and then
 * opens the mini-program. Background work never touches the UI itself: it posts numbered messages
 * through sendMessage to the handler. Events coming from the mini-program reach
 * registerEventCallback, and replies go back through uniMPInstance.
 */
package com.lanvemex.mobilebhj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.AgreementDialog;
import app.ui.ProgressListener;
import app.ui.SplashView;
import app.core.ui.util.AppRestarter;
import app.update.DebugLog;
import app.core.ui.util.DeviceInfo;
import app.update.DownloadTask;
import app.update.HttpDownloader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.Interface.IUniMPOnCloseCallBack;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ProgressListener {
    //多小程序同时加载必要参数
    public IUniMP uniMPInstance;
    /**
     * Keyed by app id; openMiniProgram puts each opened instance here, and the restartAPP event
     * reads it back by the same id.
     */
    public HashMap<String, IUniMP> uniMPInstances = new HashMap<>();

    //apk更新参数
    public String apkUrl = "";

    /**
     * Written by the update-check thread in prepareMiniProgram just before it posts message 1, and
     * read on the main thread when the handler calls downloadWgt; the write happening before the
     * post is what carries the URL between threads.
     */
    public String downloadUrl = "";
    /**
     * Message codes: 1 downloads the wgt, 2 toasts and opens after a successful release, 3 re-runs
     * preparation after a permission grant, 4 only toasts, 5 exits, 6 opens with whatever is
     * installed (the fallback after any failed step), 7 toasts and asks the mini-program to show a
     * restart prompt. The no-argument Handler binds to the looper of the thread that builds the
     * activity.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    downloadWgt(downloadUrl);
                    break;

                case 2:
                    Toast.makeText(MainActivity.this, "初始化资源成功", Toast.LENGTH_LONG).show();
                    openMiniProgram();
                    break;
                case 3:
                    prepareMiniProgram();
                    break;
                case 4:
                    Toast.makeText(MainActivity.this, "资源更新成功", Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    openMiniProgram();
                    break;
                case 7:
                    Toast.makeText(MainActivity.this, "初始化资源成功", Toast.LENGTH_LONG).show();
                    // Assumes an instance was already opened, because the event goes to the
                    // current uniMPInstance.
                    uniMPInstance.sendUniMPEvent("showRestartApp", true);
                    break;

                case 5:
                    finish();
                    MyApplication.getInstance().exitApplication();
                    // Order matters: the activity finishes, the application runs its own exit, and
                    // only then is the process ended.
                    System.exit(0);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    };
    public UniMPOpenConfiguration options;
    public Context context;
    /**
     * Both hold copies of the stored isFirstInApp flag, where 0 means it was never written;
     * isFirstInApp is used by the permission result and isFirstInAppValue by setupMainFlow and the
     * network receiver.
     */
    public int isFirstInApp = 0;
    public int isFirstInAppValue = 0;
    /**
     * When true, the next openMiniProgram passes defaultPagePath as openPageUrl and resets the
     * flag, so the page is requested only once.
     */
    public boolean goOpenPage = false;
    public boolean isReceiverRegistered = false;
    public String defaultPagePath = "/pages/mall/classify";
    /**
     * Queried by prepareMiniProgram; the reply is read as JSON with a code field and a data object
     * holding downloadUrl.
     */
    public String updateUrl = "https://cms.app-update.example/v2/app/update/version?system=android&version=205&hotUpdate=1";
    public NetworkChangeReceiver networkChange = new NetworkChangeReceiver();
    public IntentFilter intentNetworkFilter;

    /**
     * Picks the stored push client id by testing brand substrings in a fixed order, so the first
     * fragment that matches decides the key. When the key was never stored, the matching failure
     * marker string is returned instead.
     */
    public final String getPushCid() {
        String phoneBrand = DeviceInfo.getBrand();
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("appPushCid", MODE_PRIVATE);
        // contains is case-sensitive, so only the all-lower or all-upper form of each fragment
        // matches; a brand that matches none of them reads bhjPushCid.
        if (phoneBrand.contains("ppo") || phoneBrand.contains("PPO")) {
            return preferences.getString("oppoPushCid", "getOppoPushIdFailed");
        } else if (phoneBrand.contains("uawei") || phoneBrand.contains("UAWEI")) {
            return preferences.getString("huaweiPushCid", "getHuaweiPushIdFailed");
        } else if (phoneBrand.contains("ivo") || phoneBrand.contains("IVO")) {
            return preferences.getString("vivoPushCid", "getVivoPushIdFailed");
        } else {
            return preferences.getString("bhjPushCid", "getPushIdFailed");
        }
    }

    /**
     * Without storage permission this only asks for it with request code 1 and returns;
     * onRequestPermissionsResult then posts message 3 to run preparation again. With permission,
     * the wgt is downloaded into the SDK app base path under a timestamped name, so each download
     * gets its own file.
     */
    public final void downloadWgt(String url) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            String wgtFileName = "bhjwgt" + System.currentTimeMillis() + ".wgt";
            DebugLog.logInfo("下载", wgtFileName);
            HttpDownloader.getInstance().download(url, DCUniMPSDK.getInstance().getAppBasePath(MyApplication.getContext()), wgtFileName, new HttpDownloader.DownloadCallback() {
                @Override
                public void onProgress(int progress) {
                    DebugLog.logDebug("TagProgress", "" + progress);
                }

                @Override
                public void onComplete(File file) {
                    File appBaseDir = new File(DCUniMPSDK.getInstance().getAppBasePath(MyApplication.getContext()));
                    // Built from the same base directory and file name that were handed to
                    // download, rather than from the callback's file argument.
                    final String filePath = appBaseDir + "/" + wgtFileName;
                    UniMPReleaseConfiguration configuration = new UniMPReleaseConfiguration();
                    configuration.wgtPath = filePath;
                    DebugLog.logInfo("下载==>", filePath);
                    DCUniMPSDK.getInstance().releaseWgtToRunPath("__UNI__XXXXXXX", configuration, new IUniMPReleaseCallBack() {
                        @Override
                        public void onCallBack(int code, Object pArgs) {
                            if (code == 1) {
                                DebugLog.logInfo("释放wgt成功,路径：：：", filePath);
                                // Results go through the handler so the toast and open run on the
                                // handler's thread; a release code other than 1 and a download
                                // error both post 6, so the mini-program is still opened.
                                sendMessage(2);

                            } else {
                                DebugLog.logInfo("释放wgt失败,code：：：", code + "");
                                sendMessage(6);
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    DebugLog.logDebug("wgt下载失败,e：", e.toString());
                    sendMessage(6);
                }
            });
        }
    }

    /**
     * When the resource is missing, the network check runs on a new thread because execute blocks.
     * When it exists, it opens only if there is no instance yet or the current one is not running,
     * which avoids a second open.
     */
    public final void prepareMiniProgram() {
        boolean isOK = DCUniMPSDK.getInstance().isExistsApp("__UNI__XXXXXXX");
        if (!isOK) {
            Toast.makeText(MainActivity.this, "正在初始化资源...", Toast.LENGTH_LONG).show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(updateUrl)
                            .build();
                    // Outcomes: a non-successful HTTP status closes the response and posts 6; a
                    // code field without "200" posts 6; empty data posts 6; otherwise downloadUrl
                    // is stored and 1 is posted. Any exception, network or JSON, also posts 6.
                    try {
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String jsonResult = response.body().string();
                            JSONObject jsonObject = new JSONObject(jsonResult);
                            String code = DebugLog.getJsonString(jsonObject, "code");

                            if (code.contains("200")) {
                                String data = DebugLog.getJsonString(jsonObject, "data");
                                // An empty value and the literal text null are both treated as no
                                // update available.
                                if (data != null && !data.equals("") && !data.equals("null")) {
                                    JSONObject dataJson = new JSONObject(data);
                                    downloadUrl = DebugLog.getJsonString(dataJson, "downloadUrl");
                                    sendMessage(1);
                                } else {
                                    Log.e("走这里", "---->>>>>>>>");
                                    sendMessage(6);
                                }
                            } else {
                                sendMessage(6);
                            }
                        } else {
                            // On the success path, OkHttp's body().string() reads the body and
                            // closes it, so an explicit close is only written here.
                            response.close();
                            sendMessage(6);
                        }
                    } catch (Exception e) {
                        sendMessage(6);
                    }
                }
            }).start();
        } else {
            if (uniMPInstance != null) {
                if (!uniMPInstance.isRuning()) {
                    openMiniProgram();
                }
            } else {
                openMiniProgram();
            }

        }
    }

    /**
     * Installs one SDK-wide event callback. data is parsed as JSON, and its msg field chooses the
     * action; unknown msg values do nothing and malformed JSON is only printed.
     */
    public final void registerEventCallback() {
        DCUniMPSDK.getInstance().setOnUniMPEventCallBack(new IOnUniMPEventCallBack() {
            @Override
            public void onUniMPEventReceive(String pId, String event, Object data, DCUniMPJSCallback callback) {
                DebugLog.logDebug("收到小程序消息event=", event);
                DebugLog.logDebug("收到小程序消息data=", data.toString());
                try {

                    JSONObject mJsonObject = new JSONObject(data.toString());
                    String msgType = mJsonObject.getString("msg");
                    switch (msgType) {
                        // Closes the instance and then leaves the app the same way as handler
                        // message 5.
                        case "exitApp"://小程序点击关闭APP

                            uniMPInstance.closeUniMP();
                            finish();
                            MyApplication.getInstance().exitApplication();
                            System.exit(0);

                            break;

                        case "getPushCid"://获取推送ID
                            String pushCid = getPushCid();
                            // The reply is sent as a separate uniPushCid event rather than through
                            // the callback argument.
                            uniMPInstance.sendUniMPEvent("uniPushCid", pushCid);
                            DebugLog.logDebug("send的pushid=", pushCid);
                            break;
                        case "restartAPP":
                            // Looks up the instance by app id in the map filled by
                            // openMiniProgram, closes it, then restarts the app.
                            uniMPInstances.get("__UNI__XXXXXXX").closeUniMP();
                            AppRestarter.restart(MyApplication.getContext());
                            break;
                        case "updateApp"://升级app
                            // apkUrl is stored before the permission check.
                            // onRequestPermissionsResult does not start DownloadTask for request
                            // code 10; it only checks the wgt resource.
                            apkUrl = DebugLog.getJsonString(mJsonObject, "url");
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(MainActivity.this, "更新需要存储权限,请在设置中打开", Toast.LENGTH_LONG).show();
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                                return;
                            }
                            // This activity is passed along and also implements ProgressListener,
                            // whose onProgress forwards progress to the mini-program as
                            // downloadPro.
                            new DownloadTask(MainActivity.this, apkUrl).execute();

                            break;
                        // Same download and release as downloadWgt, with differences: there is no
                        // permission check, progress is forwarded to the mini-program, 100 is sent
                        // once the download completes, and a failed release or download is only
                        // logged, with no fallback message 6.
                        case "updateWgt"://升级wgt
                            String wgtUrl = DebugLog.getJsonString(mJsonObject, "url");
                            String wgtFileName = "bhjwgt" + System.currentTimeMillis() + ".wgt";
                            DebugLog.logDebug("更新111", wgtUrl);
                            HttpDownloader.getInstance().download(wgtUrl, DCUniMPSDK.getInstance().getAppBasePath(MyApplication.getContext()), wgtFileName, new HttpDownloader.DownloadCallback() {
                                @Override
                                public void onProgress(int progress) {
                                    uniMPInstance.sendUniMPEvent("downloadPro", progress);
                                }

                                @Override
                                public void onComplete(File file) {
                                    uniMPInstance.sendUniMPEvent("downloadPro", 100);
                                    File appBaseDir = new File(DCUniMPSDK.getInstance().getAppBasePath(MyApplication.getContext()));
                                    final String filePath = appBaseDir + "/" + wgtFileName;
                                    UniMPReleaseConfiguration configuration = new UniMPReleaseConfiguration();
                                    configuration.wgtPath = filePath;
                                    DebugLog.logInfo("下载==>", filePath);
                                    DCUniMPSDK.getInstance().releaseWgtToRunPath("__UNI__XXXXXXX", configuration, new IUniMPReleaseCallBack() {
                                        @Override
                                        public void onCallBack(int code, Object pArgs) {
                                            if (code == 1) {
                                                DebugLog.logInfo("释放wgt成功,路径：：：", filePath);
                                                // Message 2 calls openMiniProgram again after the
                                                // new resource is released.
                                                sendMessage(2);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception e) {
                                    DebugLog.logInfo("wgt下载失败", e.toString());
                                }
                            });

                            break;
                        // Uses request code 1, the same as downloadWgt, so a grant leads to
                        // message 3 when the resource is missing.
                        case "getPerssion"://获取app读写的权限
                            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }
                            break;

                        // Opens this app's details page in system settings and then restarts the
                        // app right away.
                        case "gotoSetting":
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            AppRestarter.restart(MyApplication.getContext());
                            break;

                        case "onKeyBack":
                            //模拟方式进行触发点击物理返回键
                            DebugLog.logDebug("main", "點擊物理返回键");
                            // Instrumentation.sendKeyDownUpSync throws when called on the main
                            // thread, so the simulated back press runs on its own thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Instrumentation inst = new Instrumentation();
                                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs preparation first, then installs the event and close callbacks. It can run more than
     * once, from setupMainFlow and from each network reconnect. The close callback stores
     * isExitApp true in the appPushCid preferences and ends the process, so closing the
     * mini-program quits the app.
     */
    public final void startMiniProgram() {
        prepareMiniProgram();
        registerEventCallback();
        DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(new IUniMPOnCloseCallBack() {
            @Override
            public void onClose(String appid) {

                SharedPreferences sp = getSharedPreferences("appPushCid", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isExitApp", true);
                editor.apply();

                finish();
                MyApplication.getInstance().exitApplication();
                System.exit(0);

            }
        });


    }

    /**
     * Launch data sent to the mini-program as extraData: platform, app version from resources,
     * brand, model and push id. A thrown exception is logged and leaves uniMPInstance as it was.
     */
    public final void openMiniProgram() {
        try {
            String pushCid = getPushCid();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone_type", "android");
            jsonObject.put("app_version", MyApplication.getContext().getString(R.string.version_code));
            jsonObject.put("phone_brand", DeviceInfo.getBrand());
            jsonObject.put("phone_sysModel", DeviceInfo.getModel());
            jsonObject.put("push_cid", pushCid);
            if (goOpenPage) {
                jsonObject.put("openPageUrl", defaultPagePath);
                goOpenPage = false;
            }

            options = new UniMPOpenConfiguration();
            options.extraData = jsonObject;
            options.splashClass = SplashView.class;
            // Uses the context field, which onCreate assigns before any flow can reach here.
            uniMPInstance = DCUniMPSDK.getInstance().openUniMP(context, "__UNI__XXXXXXX", options);
            uniMPInstances.put("__UNI__XXXXXXX", uniMPInstance);
        } catch (Exception e) {
            DebugLog.logInfo("退出", "启动小程序失败");
            e.printStackTrace();
        }
    }

    /**
     * obtainMessage ties the message to handler, so sendToTarget delivers it there from whatever
     * thread calls this.
     */
    public final void sendMessage(int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.sendToTarget();
    }

    /**
     * Action names come from string resources. isReceiverRegistered lets onDestroy unregister only
     * when registration really happened.
     */
    public final void registerNetworkReceiver() {  //注册网络接收器
        intentNetworkFilter = new IntentFilter();
        intentNetworkFilter.addAction(getResources().getString(R.string.ActionNetwork1));
        intentNetworkFilter.addAction(getResources().getString(R.string.ActionNetwork2));
        intentNetworkFilter.addAction(getResources().getString(R.string.ActionNetwork3));
        registerReceiver(networkChange, intentNetworkFilter);
        isReceiverRegistered = true;
    }

    /**
     * 3 (agree) initialises the application, starts the main flow and commits isFirstLoad=1, so
     * the next onCreate skips the dialog. 4 (disagree) finishes without saving anything, so the
     * dialog comes back on the next launch. Other values are ignored.
     */
    private void handleFirstLoadChoice(AgreementDialog agreementDialog, int which) {
        switch (which) {
            case 3://同意
                agreementDialog.dismiss();
                MyApplication.getInstance().initApplication();
                setupMainFlow();

                SharedPreferences.Editor editor = getSharedPreferences("bjhApp", MODE_PRIVATE).edit();
                editor.putInt("isFirstLoad", 1);
                editor.commit();
                break;
            case 4://不同意
                agreementDialog.dismiss();
                finish();
                break;
        }
    }

    /**
     * Locks portrait before any UI flow. When the stored flag is 0, nothing starts here; the
     * network receiver calls startMiniProgram once a connection is reported. Any other value
     * starts it right away.
     */
    public final void setupMainFlow() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        registerNetworkReceiver();
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bjhApp", MODE_PRIVATE);
        isFirstInAppValue = sp.getInt("isFirstInApp", 0);
        if (isFirstInAppValue != 0) {  //0代表从没有安装过链接过渡
            startMiniProgram();
        }
    }

    /**
     * context is set first because openMiniProgram passes it to the SDK. When isFirstLoad is 0,
     * the launcher image is shown behind the agreement dialog, and the main flow waits for the
     * user's choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main);
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bjhApp", MODE_PRIVATE);
        int isFirstLoad = sp.getInt("isFirstLoad", 0);
        if (isFirstLoad == 0) {  //第一次启动应用和安装
            findViewById(R.id.activity_main).setBackgroundResource(R.mipmap.launcher);
            AgreementDialog agreementDialog = new AgreementDialog(this);
            agreementDialog.show();
            agreementDialog.setListener(which -> handleFirstLoadChoice(agreementDialog, which));
        } else {
            setupMainFlow();//不是第一次启动
       }

    }

    /**
     * The flag guard matters because unregisterReceiver throws for a receiver that was never
     * registered, for example when the user declined the agreement.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isReceiverRegistered) {
            unregisterReceiver(networkChange);
            isReceiverRegistered = false;
        }
    }

    /**
     * Inner class, so it reads and writes the activity's fields. Only CONNECTIVITY_ACTION is
     * handled, and the stored flag is read again on every broadcast, so a later write is seen. A
     * connected Wi-Fi or mobile network with flag 0 calls startMiniProgram; a disconnect shows a
     * toast and, when the flag is 0, a blocking dialog.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {  //网络变化广播接收器
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (network != null) {
                    SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bjhApp", MODE_PRIVATE);
                    isFirstInAppValue = sp.getInt("isFirstInApp", 0);
                    NetworkInfo.State state = network.getState();
                    boolean isAvailable = network.isAvailable();
                    // Connected networks of any other type do nothing.
                    if (NetworkInfo.State.CONNECTED == state && isAvailable) {
                        if (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_MOBILE) {
                            DebugLog.logInfo("示例網絡：：",getNetworkName(network.getType()) + "已連接");

                            if (isFirstInAppValue == 0) {
                                startMiniProgram();
                        }
                        }
                    } else {
                        Log.i("示例網絡：：", getNetworkName(network.getType()) + "已断开");
                        Toast.makeText(MainActivity.this,"网络不可用",Toast.LENGTH_LONG).show();
                        if (isFirstInAppValue == 0) {
                            AlertDialog.Builder networkDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            networkDialogBuilder.setTitle("提示");
                            networkDialogBuilder.setMessage("请连接网络");
                            networkDialogBuilder.setIcon(R.mipmap.l);
                            // Not cancelable, so only the back key handled below or the button can
                            // close the dialog.
                            networkDialogBuilder.setCancelable(false);
                            networkDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK){
                                        finish();
                                        dialog.dismiss();
                                    }
                                    return false;
                                }
                            });
                            networkDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //打开设置界面
                                    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                                    // The settings screen is opened first and then the process is
                                    // ended, so the app does not come back on its own.
                                    startActivity(settingsIntent);
                                    finish();
                                    MyApplication.getInstance().exitApplication();
                                    System.exit(0);
                                }
                            });
                            // getButton returns a button only after the dialog is shown, so the
                            // colour change is done in the show listener.
                            final AlertDialog networkDialog = networkDialogBuilder.create();
                            //在show之前写入
                            networkDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    //修改按钮文字颜色
                                    networkDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFF9500);
                                }
                            });
                            networkDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any type other than mobile or Wi-Fi gives an empty name; the disconnect branch can pass such
     * types.
     */
    public final String getNetworkName(int networkType) {
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return "移动网络";
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "WIFI网络";
        }
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Forwards download progress to the mini-program as downloadPro, which needs uniMPInstance to
     * be open already.
     */
    @Override
    public void onProgress(int i) {
        uniMPInstance.sendUniMPEvent("downloadPro", i);
    }

    /**
     * requestCode (1 or 10) is ignored, and the live permission state is checked instead. If
     * granted and the resource is missing, message 3 runs preparation again. If denied and the
     * flag is still 0, the flag is committed as 1 and message 6 opens without a resource; later
     * launches then start directly in setupMainFlow. The mini-program is also told of the denial
     * when an instance exists.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.logDebug("权限回调", "--------->" + requestCode);
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            boolean isOk = DCUniMPSDK.getInstance().isExistsApp("__UNI__XXXXXXX");
            if (!isOk) {
                sendMessage(3);
            }
        } else {
            SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bjhApp", MODE_PRIVATE);
            isFirstInApp = sp.getInt("isFirstInApp", 0);
            if (isFirstInApp == 0) {
                SharedPreferences.Editor editor = getSharedPreferences("bjhApp", MODE_PRIVATE).edit();
                editor.putInt("isFirstInApp", 1);
                editor.commit();
                sendMessage(6);
            }

            if (uniMPInstance != null) {
                uniMPInstance.sendUniMPEvent("denyPermission", "1");
            }


        }
    }
}
