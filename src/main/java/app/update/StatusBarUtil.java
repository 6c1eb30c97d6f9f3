/*
 * Switches the status bar between dark and light icons and can make it transparent, choosing a
 * method by device. setDarkStatusBar first tries a vendor window flag through reflection. Failing
 * that, it recognises another vendor by its build display id and leaves that device alone, and
 * otherwise uses the standard light-status-bar flag on Android 6 and later. applyStatusBarStyle
 * combines this with setTransparentStatusBar, applying the transparency step last because it
 * replaces the system UI flags.
 */
package app.update;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏工具类
 */
public class StatusBarUtil {


    // 适配小米
    public static boolean setMiuiDarkStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                // The vendor class exists only on some builds; elsewhere Class.forName throws, and
                // the method returns false so the caller tries the next approach.
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    // setExtraFlags takes a value and a mask: passing the flag as both sets it,
                    // while passing 0 with the flag as the mask clears it.
                    method.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    method.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    // 自动适配系统状态栏样式
    public static int setDarkStatusBar(Activity activity, boolean dark) {
        // Reports which path ran: 0 for none, 1 for the vendor flag, 2 for the display-id vendor
        // left unchanged, 3 for the standard flag.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiDarkStatusBar(activity.getWindow(), dark)) { // 设置小米状态栏样式
                result = 1;
            } else if (isFlyme()) { 
                // 魅族不做处理
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Replaces the whole system UI visibility set, not just the light-status-bar bit.
                activity.getWindow().getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
                result = 3;
            }
        }
        return result;
    }

    // 获取系统的版本
    public static String getDisplayId() {
        return getSystemProperty("ro.build.display.id", "");
    }

    /**
     * 获取系统属性
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            // SystemProperties is a hidden platform class reached by reflection. Its get method is
            // static, so the receiver passed to invoke is ignored, and any failure yields
            // defaultValue.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            return (String) get.invoke(clz, key, defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static void applyStatusBarStyle(Activity activity, boolean darkStatusBar, boolean isTransparent) {
        // Does nothing below Android 6. The transparent step runs second and sets its own flags,
        // adding the light-status-bar bit again when dark is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setDarkStatusBar(activity, darkStatusBar);
            if (isTransparent) {
                setTransparentStatusBar(activity, darkStatusBar);
            }
        }
    }

    /**
     * 检查是否为魅族
     */
    public static boolean isFlyme() {
        // The match ignores case, and an empty display id never matches.
        return getDisplayId().toLowerCase().contains("flyme");
    }

    // 透明状态栏
    public static void setTransparentStatusBar(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flags are cleared because they would keep the system tint instead of
            // the color set below.
            int clearFlags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            window.clearFlags(clearFlags);
            if (dark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The layout flags let content draw behind the status bar, and the light bit gives
                // dark icons.
                window.getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // This flag is required for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
