/*
 * Runs the app once in Robolectric while ShopServer serves the version JSON read from the file
 * named by system property version.file. It then prints what the WebView loaded and the update
 * dialog's title and message. launch and idleUntil are shared with AppTest: launch starts
 * MainActivity as the launcher would, and idleUntil pumps the main looper while the version answer
 * comes back.
 */
package com.garrerio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shop.ShopServer;

/** The README's start: the app in Robolectric, which makes MyApplication from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String version = new String(Files.readAllBytes(Paths.get(System.getProperty("version.file"))),
                StandardCharsets.UTF_8);
        // The JVM sends HTTPS through a proxy on https.proxyPort, so the server listens there;
        // closing it ends its accept loop.
        try (ServerSocket server = ShopServer.start(Integer.getInteger("https.proxyPort"), version)) {
            MainActivity activity = launch();
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog still missing after the wait is reported, not failed.
            if (dialog == null) {
                System.out.println("No update dialog");
            } else {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
        }
    }

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry is not MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Runs the main looper until done, or for 5 s, while worker threads answer.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms give about 5 s; done is tested before each round, and on timeout it
        // returns quietly, leaving callers to assert.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
