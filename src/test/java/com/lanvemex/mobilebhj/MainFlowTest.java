/*
 * Drives MainActivity after the agreement has been accepted. Startup locks portrait orientation
 * and registers a network receiver for three actions until destroy. A connected broadcast, or a
 * stored isFirstInApp of 1, opens a released mini program. A disconnected broadcast shows a toast
 * and a non-cancelable dialog whose button leads to system settings and exit, and whose back key
 * finishes the activity. A broadcast without NetworkInfo is ignored. Every activity built on
 * BaseActivity appears in MyApplication's list and is finished by exitApplication.
 */
package com.lanvemex.mobilebhj;

import static com.lanvemex.mobilebhj.TestSupport.agreed;
import static com.lanvemex.mobilebhj.TestSupport.exits;
import static com.lanvemex.mobilebhj.TestSupport.launch;
import static com.lanvemex.mobilebhj.TestSupport.prefs;
import static com.lanvemex.mobilebhj.TestSupport.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.update.StatusBarUtil;

import com.lanvemex.mobilebhj.wxapi.ProtocolActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    private static Intent connectivity(NetworkInfo.State state) {
        // Attaches a Wi-Fi NetworkInfo in the given state under the "networkInfo" extra of a
        // connectivity broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info);
    }

    private static void broadcast(Intent intent) {
        MyApplication.getContext().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before the test
        // checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainFlowIsPortraitAndWatchesTheNetworkUntilDestroyed() {
        agreed();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ShadowApplication app = shadowOf(MyApplication.getInstance());
        // Picks, among all the application's receivers, the registration belonging to the
        // activity's own networkChange receiver.
        ShadowApplication.Wrapper watch = app.getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() == activity.networkChange).findFirst().get();
        assertEquals(3, watch.getIntentFilter().countActions());
        for (int id : new int[]{R.string.ActionNetwork1, R.string.ActionNetwork2, R.string.ActionNetwork3}) {
            assertTrue(watch.getIntentFilter().hasAction(activity.getString(id)));
        }
        // No mini program has been released yet, so startup opens nothing.
        assertNull(activity.uniMPInstance);

        // destroy must unregister the receiver and clear isReceiverRegistered.
        controller.destroy();
        assertFalse(activity.isReceiverRegistered);
        assertTrue(app.getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() == activity.networkChange));
    }

    @Test
    public void mainFlowStartsTheMiniProgramOnceTheAppHasBeenIn() throws Exception {
        agreed();
        released();
        // With isFirstInApp at 1, launch opens the released mini program without waiting for a
        // network broadcast.
        prefs("bjhApp").edit().putInt("isFirstInApp", 1).commit();
        assertTrue(launch().uniMPInstance.isRuning());
    }

    @Test
    public void connectedNetworkStartsTheMiniProgram() throws Exception {
        agreed();
        released();
        MainActivity activity = launch();
        // A CONNECTED broadcast opens the released mini program even while isFirstInApp is unset.
        broadcast(connectivity(NetworkInfo.State.CONNECTED));
        assertTrue(activity.uniMPInstance.isRuning());
    }

    @Test
    public void lostNetworkAsksToConnect() {
        agreed();
        MainActivity activity = launch();
        broadcast(connectivity(NetworkInfo.State.DISCONNECTED));
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("提示", shadow.getTitle().toString());
        assertEquals("请连接网络", shadow.getMessage().toString());
        assertEquals(R.mipmap.l, shadow.getIconId());
        assertFalse(shadow.isCancelable());
        assertEquals(0xFFFF9500, ((TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE)).getCurrentTextColor());

        // Clicking the button queues work on the main looper. Once idle, that work must start the
        // system settings screen, finish the activity and take the path that exits() reports.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(exits(() -> shadowOf(Looper.getMainLooper()).idle()));
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheConnectDialogFinishes() {
        agreed();
        MainActivity activity = launch();
        broadcast(connectivity(NetworkInfo.State.DISCONNECTED));
        // Back on the non-cancelable dialog is still handled: it finishes the activity and
        // dismisses the dialog.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void broadcastWithoutNetworkInfoDoesNothing() {
        agreed();
        MainActivity activity = launch();
        // A connectivity broadcast with no NetworkInfo extra must produce no toast, no dialog and
        // no mini program.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(activity.uniMPInstance);
    }

    @Test
    public void everyActivityRegistersAndExitFinishesThemAll() {
        MainActivity main = launch();
        ProtocolActivity page = Robolectric.buildActivity(ProtocolActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        // Both activities register in creation order.
        assertEquals(Arrays.asList(main, page), MyApplication.getInstance().activities);
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // The base style leaves the light status bar flag set; setDarkStatusBar with false clears
        // it.
        StatusBarUtil.setDarkStatusBar(main, false);
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        MyApplication.getInstance().exitApplication();
        assertTrue(main.isFinishing());
        assertTrue(page.isFinishing());
    }
}
