package com.cyvefen;

import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: launches MainActivity as the launcher would, with the
 * settings URL sent to the settings stand-in on port 8089, and prints what the app then shows.
 * Run: mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // Must be set before setup, since launching requests the settings. 8089 is
        // SettingsServer.main's default port, and it has to be serving already.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8089");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.activity_main_webview);
        // the settings load in the background; their result reaches the main thread
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        Switch autoplay = (Switch) activity.findViewById(R.id.autoplay);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Autoplay switch shown: "
                + (activity.findViewById(R.id.atoplayswitch).getVisibility() == View.VISIBLE)
                + ", autoplay on: " + autoplay.isChecked());
    }
}
