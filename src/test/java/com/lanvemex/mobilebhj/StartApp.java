/*
 * Finds the activity the manifest marks as the launcher, starts it through Robolectric with that
 * launch intent and prints its class name. If the start left a dialog showing, it also prints the
 * text of userArgTv and the captions of notAgreeBtn and agreeBtn. Nothing is asserted, so the test
 * fails only when the launch throws or a view lookup fails.
 */
package com.lanvemex.mobilebhj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone would: the manifest's launch intent, then prints what the screen shows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity has the launcher category, and
        // the next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== started " + activity.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + ((TextView) dialog.findViewById(R.id.userArgTv)).getText());
            System.out.println("== buttons: [" + ((Button) dialog.findViewById(R.id.notAgreeBtn)).getText()
                    + "] [" + ((Button) dialog.findViewById(R.id.agreeBtn)).getText() + "]");
        }
    }
}
