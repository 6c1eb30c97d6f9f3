/*
 * Base for the app's activities. Each one registers with MyApplication while alive, so
 * exitApplication can finish it, and applies the shared status bar style when created.
 */
package com.lanvemex.mobilebhj;

import android.app.Activity;
import android.os.Bundle;

import app.update.StatusBarUtil;

public class BaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        StatusBarUtil.applyStatusBarStyle(this, true, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }
}
