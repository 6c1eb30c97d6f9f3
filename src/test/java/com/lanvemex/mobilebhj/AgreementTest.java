/*
 * Checks the first-start agreement dialog shown by MainActivity. It cannot be cancelled and shows
 * the message with two clickable links, each opening ProtocolActivity with its own URL. Link
 * clicks are debounced to one per second through a static timestamp. Agreeing dismisses the
 * dialog, initialises the mini program SDK with the application, stores isFirstLoad as 1 and
 * registers the network receiver, so later process starts initialise the SDK and skip the dialog.
 * Disagreeing finishes the activity and stores nothing.
 */
package com.lanvemex.mobilebhj;

import static com.lanvemex.mobilebhj.TestSupport.launch;
import static com.lanvemex.mobilebhj.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import app.ui.AgreementDialog;

import com.lanvemex.mobilebhj.wxapi.ProtocolActivity;

import io.dcloud.feature.sdk.DCUniMPSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Before
    public void setUp() {
        // The debounce time is static and survives between tests, so each test resets it to let
        // the first click through.
        AgreementDialog.lastClickTime = 0;
    }

    private static AgreementDialog dialog() {
        return (AgreementDialog) ShadowDialog.getLatestDialog();
    }

    private static ClickableSpan linkAt(String name) {
        // Finds the clickable span at the link's text, requiring exactly one span that covers
        // exactly those characters.
        Spanned text = (Spanned) dialog().textView.getText();
        int start = text.toString().indexOf(name);
        ClickableSpan[] spans = text.getSpans(start, start + name.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(start + name.length(), text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test
    public void firstStartShowsAgreementThatCannotBeCancelled() {
        MainActivity activity = launch();
        AgreementDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.mipmap.launcher, shadowOf(activity.findViewById(R.id.activity_main).getBackground()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.mypp_message), dialog.textView.getText().toString());
        linkAt("《服务协议》");
        linkAt("《隐私政策》");

        // Neither back nor a touch outside may dismiss the dialog; only the two buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void linksOpenTheirProtocolPageOncePerSecond() {
        MainActivity activity = launch();
        linkAt("《服务协议》").onClick(dialog().textView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://agreement.example/xieyi/hezuo.html", intent.getStringExtra("url"));
        ProtocolActivity page = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        assertEquals("https://agreement.example/xieyi/hezuo.html", shadowOf(page.webView).getLastLoadedUrl());

        // Within a second of the first click, the second link is ignored and no activity starts.
        linkAt("《隐私政策》").onClick(dialog().textView);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Moving the last click time a full second back makes the next click count.
        AgreementDialog.lastClickTime -= 1000;
        linkAt("《隐私政策》").onClick(dialog().textView);
        assertEquals("https://agreement.example/xieyi/yinsi.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void agreeInitialisesTheSdkAndTheNextStartSkipsTheDialog() {
        // Clearing the SDK's recorded context lets the next assertion prove that initialise ran
        // during this test.
        DCUniMPSDK.getInstance().context = null;
        MainActivity activity = launch();
        AgreementDialog dialog = dialog();
        dialog.findViewById(R.id.agreeBtn).performClick();

        assertFalse(dialog.isShowing());
        assertSame(MyApplication.getInstance(), DCUniMPSDK.getInstance().context);
        assertEquals(1, prefs("bjhApp").getInt("isFirstLoad", 0));
        assertTrue(activity.isReceiverRegistered);

        DCUniMPSDK.getInstance().context = null;
        // A second onCreate, like a new process start, must now initialise the SDK on its own
        // because isFirstLoad is 1.
        MyApplication.getInstance().onCreate();
        assertSame(MyApplication.getInstance(), DCUniMPSDK.getInstance().context);
        assertTrue(launch().isReceiverRegistered);
        // Only the first launch's dialog was ever shown; the second launch skipped it.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void disagreeFinishesAndStoresNothing() {
        MainActivity activity = launch();
        dialog().findViewById(R.id.notAgreeBtn).performClick();
        assertFalse(dialog().isShowing());
        assertTrue(activity.isFinishing());
        // Disagreeing writes no flag, so the next start asks again.
        assertFalse(prefs("bjhApp").contains("isFirstLoad"));
        assertFalse(activity.isReceiverRegistered);
    }
}
