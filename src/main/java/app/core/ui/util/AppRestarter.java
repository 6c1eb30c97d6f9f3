/*
 * Relaunches the app from scratch. It starts the app's launcher activity in a fresh task that
 * replaces whatever task the app already had running.
 */
package app.core.ui.util;

import android.content.Context;
import android.content.Intent;

/**
 * 重启应用：在新任务中打开启动页
 */
public class AppRestarter {

    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
