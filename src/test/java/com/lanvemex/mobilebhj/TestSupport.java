package com.lanvemex.mobilebhj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Helpers shared by the app's tests. */
public final class TestSupport {

    /**
     * Matches the id written into wgt()'s manifest; released() unpacks into this id's run folder.
     */
    public static final String APPID = "__UNI__XXXXXXX";

    public static SharedPreferences prefs(String name) {
        return MyApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The user agreed on an earlier start: the app starts as it then does. */
    public static void agreed() {
        prefs("bjhApp").edit().putInt("isFirstLoad", 1).commit();
        // Robolectric already ran onCreate once before the test, so it is called again to redo
        // startup with the flag set.
        MyApplication.getInstance().onCreate();
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A small .wgt package: a zip holding the mini program's manifest. */
    public static byte[] wgt() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"id\":\"__UNI__XXXXXXX\"}".getBytes());
        }
        return bytes.toByteArray();
    }

    /** Releases a .wgt into the run folder, as an earlier start did. */
    public static void released() throws IOException {
        File file = new File(MyApplication.getContext().getCacheDir(), "test.wgt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wgt());
        }
        UniMPReleaseConfiguration configuration = new UniMPReleaseConfiguration();
        configuration.wgtPath = file.getPath();
        // The stub calls back before returning and passes 1 only when every entry was unpacked, so
        // a failed release shows here as an AssertionError.
        DCUniMPSDK.getInstance().releaseWgtToRunPath(APPID, configuration, (code, args) -> assertEquals(1, code));
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. The condition is tested before the deadline check, so a
        // condition that is already true returns on the first pass without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task queued so far, including tasks posted from other threads since
            // the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the action; true when it called System.exit, which is trapped so that the test JVM lives on. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so only an exit is stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // This throw stops the exit before the JVM halts. An action that catches
                // SecurityException itself swallows it, and exits then returns false.
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitTrapped e) {
            return true;
        } finally {
            // The restore sits in finally so later tests run under the previous manager whatever
            // the action threw.
            System.setSecurityManager(old);
        }
    }

    /**
     * A subclass of its own, so the catch tells a trapped exit apart from other
     * SecurityExceptions.
     */
    public static class ExitTrapped extends SecurityException {
    }
}
