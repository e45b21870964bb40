/*
 * Drives MainActivity under Robolectric and checks what its WebView loads. Before each test a
 * temporary settings file is served by a local HTTP server, and the proxy properties route the
 * app's requests to it. Bluetooth is reported on and AsyncTasks run inline. Sightings enter
 * through BeaconManager.sight, and seeAndWait lets an update period pass before draining the main
 * looper.
 */
package com.cyvefen;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.eddystone.Eddystone;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.app.beacon.SettingsServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String BASE = "http://beacon.app.example";
    /**
     * Served as updateInterval; seeAndWait sleeps PERIOD * 6, that is 300 ms, after each batch of
     * sightings.
     */
    private static final int PERIOD = 50;

    private Path settingsFile;
    private HttpServer server;
    /**
     * Every controller from launch(); teardown pauses and stops each one, so a test that destroys
     * one removes it first.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void serveSettings() throws IOException {
        settingsFile = Files.createTempFile("settings", ".json");
        settings(true, false);
        // Port 0 picks a free port, which is read back for the proxy below.
        server = SettingsServer.start(settingsFile, 0);
        // The app's http requests reach the local server as a proxy, so the host in BASE need not
        // resolve.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Bluetooth on, so launches can scan; resumeScansOnlyWithBluetoothOn turns it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the settings task runs as soon as it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() throws IOException {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop();
        }
        server.stop(0);
        Files.delete(settingsFile);
    }

    private void settings(boolean vibrationAlert, boolean hideAutoplay) throws IOException {
        // For example settings(true, false) writes updateInterval 50, fadeDuration 123,
        // vibrationAlert true and hideAutoplay false, with landingPage BASE + /guide.
        Files.write(settingsFile, ("{\"urlBase\":\"" + BASE + "\",\"landingPage\":\"" + BASE + "/guide\","
                + "\"updateInterval\":" + PERIOD + ",\"fadeDuration\":123,\"vibrationAlert\":" + vibrationAlert
                + ",\"hideAutoplay\":" + hideAutoplay + "}").getBytes("UTF-8"));
    }

    private ActivityController<MainActivity> launch() {
        // setup() runs create, start, postCreate and resume, so the settings task is started here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.activity_main_webview);
        return controller;
    }

    private static Eddystone eddystone(String url, int rssi) {
        return new Eddystone("00:11:22:33:44:55", -20, rssi, "ns", "instance", url, 0L, null, null);
    }

    /** Beacons seen during one update period, then the period's end on the main thread. */
    private static void seeAndWait(Eddystone... eddystones) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        BeaconManager.sight(Arrays.asList(eddystones));
        // Real time for six update periods, 300 ms, passes before the looper is drained again.
        Thread.sleep(PERIOD * 6);
        shadowOf(getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private long vibratedMillis() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void startLoadsServedSettingsAndLandingPage() {
        launch();
        assertEquals(BASE + "/guide", loaded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.atoplayswitch).getVisibility());
        assertTrue(((Switch) activity.findViewById(R.id.autoplay)).isChecked());
    }

    /**
     * A body that does not parse as JSON and an unreachable server are both expected to leave the
     * built-in defaults: BASE + /start and a hidden switch row.
     */
    @Test
    public void startKeepsDefaultsWhenServerAnswersBadlyOrIsDown() throws IOException {
        Files.write(settingsFile, "<html>not the settings</html>".getBytes("UTF-8"));
        launch();
        assertEquals(BASE + "/start", loaded());
        assertEquals(View.GONE, activity.findViewById(R.id.atoplayswitch).getVisibility());

        server.stop(0);
        launch();
        assertEquals(BASE + "/start", loaded());
    }

    @Test
    public void autoplayOpensBeaconWithHighestMeanRssiOnce() throws InterruptedException {
        launch();
        // Means per URL: tour (-50 + -50) / 2 = -50 beats shop (-30 + -90) / 2 = -60; the sighting
        // without a URL and the one with positive RSSI 5 are expected to be left out, though
        // either would otherwise win.
        seeAndWait(eddystone("http://goo.gl/tour", -50), eddystone("http://goo.gl/shop", -30),
                eddystone("http://goo.gl/shop", -90), eddystone("http://goo.gl/tour", -50),
                eddystone(null, -10), eddystone("http://goo.gl/near", 5));
        assertEquals(BASE + "/goo.gl/tour", loaded());
        assertEquals(250, vibratedMillis());
        // Making the page visible starts the fade-in, whose duration is the served fadeDuration of
        // 123.
        client().onPageCommitVisible(webView, loaded());
        assertEquals(123, webView.getAnimation().getDuration());

        webView.loadUrl(BASE + "/elsewhere");
        // Tour was already opened, so seeing it again must not pull the reader back from the page
        // they moved to.
        seeAndWait(eddystone("http://goo.gl/tour", -40));
        assertEquals(BASE + "/elsewhere", loaded());
        // A URL not yet opened loads, with https dropped the same way as http.
        seeAndWait(eddystone("https://goo.gl/shop", -40));
        assertEquals(BASE + "/goo.gl/shop", loaded());
    }

    @Test
    public void autoplayCarriesQueryAndKeepsHashLastWithoutVibrationWhenAlertOff()
            throws IOException, InterruptedException {
        settings(false, false);
        launch();
        client().onPageFinished(webView, BASE + "/guide?lang=en");
        seeAndWait(eddystone("http://goo.gl/tour/#top", -50));
        // The query goes between the path and the hash: tour/#top becomes tour/?lang=en#top.
        assertEquals(BASE + "/goo.gl/tour/?lang=en#top", loaded());
        seeAndWait(eddystone("http://goo.gl/shop", -50));
        // A URL without a trailing slash gets one before the query: shop becomes shop/?lang=en.
        assertEquals(BASE + "/goo.gl/shop/?lang=en", loaded());
        assertEquals(0, vibratedMillis());
    }

    /**
     * With autoplay off, a sighting only vibrates and shows a pulsing beacon button, which opens
     * the beacon when tapped.
     */
    @Test
    public void manualModeShowsButtonAndOpensBeaconOnTap() throws InterruptedException {
        launch();
        Switch autoplay = (Switch) activity.findViewById(R.id.autoplay);
        View circleView = activity.findViewById(R.id.circleView);
        autoplay.setChecked(false);
        seeAndWait(eddystone("http://goo.gl/tour", -50));
        assertEquals(BASE + "/guide", loaded());
        assertEquals(View.VISIBLE, circleView.getVisibility());
        assertTrue(circleView.getAnimation().getRepeatCount() != 0);
        assertEquals(250, vibratedMillis());
        activity.findViewById(R.id.circleButton).performClick();
        assertEquals(BASE + "/goo.gl/tour", loaded());

        seeAndWait(eddystone("http://goo.gl/shop", -50));
        autoplay.setChecked(true);
        // With autoplay back on, the tap is expected to leave the landing page shown instead of
        // opening the shop beacon seen in manual mode.
        activity.findViewById(R.id.circleButton).performClick();
        assertEquals(BASE + "/guide", loaded());
    }

    @Test
    public void browsingKeepsOwnHostAndAnimatesBeaconButton() {
        launch();
        WebViewClient client = client();
        View greenCircle = ((BeaconButton) activity.findViewById(R.id.circleView)).getChildAt(0);
        launch(); // a second screen with a beacon button of its own
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://other.example/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
        assertFalse(client().shouldOverrideUrlLoading(webView, BASE + "/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The first screen's client animates its own button even after a second screen exists.
        client.onPageStarted(webView, BASE + "/page", null);
        assertNotNull(greenCircle.getAnimation());
        client.onPageFinished(webView, BASE + "/page");
        // After the page finishes, one second of looper time is enough for the button's animation
        // to be cleared.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(greenCircle.getAnimation());
    }

    @Test
    public void shareSendsUrlAsText() {
        launch();
        ((MainActivity.ShareJSInterface) shadowOf(webView).getJavascriptInterface("CyveFenNative"))
                .share(BASE + "/guide");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(BASE + "/guide", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeyGoesBackOrFinishes() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two history entries: the first back press goes back, after which no earlier page is left
        // and the second press finishes the activity.
        shadowOf(webView).pushEntryToHistory(BASE + "/guide");
        shadowOf(webView).pushEntryToHistory(BASE + "/page");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeScansOnlyWithBluetoothOn() throws InterruptedException {
        List<Runnable> settingsTask = new ArrayList<>();
        // Holds the settings task instead of running it, so the app can be seen before its
        // settings arrive.
        ShadowPausedAsyncTask.overrideExecutor(settingsTask::add);
        launch();
        activity.findViewById(R.id.circleButton).performClick();
        assertNull(loaded());
        seeAndWait(eddystone("http://goo.gl/tour", -50));
        // Runs the first screen's settings task; the sighting made before it is expected to count
        // in the next update period.
        settingsTask.remove(0).run();
        seeAndWait();
        assertEquals(BASE + "/goo.gl/tour", loaded());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, the launch asks the user to enable it and no scan is expected, so
        // the same sighting leaves the landing page.
        launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        seeAndWait(eddystone("http://goo.gl/tour", -50));
        settingsTask.remove(0).run();
        seeAndWait();
        assertEquals(BASE + "/guide", loaded());
    }

    @Test
    public void stopEndsScanAndTimerAndDestroyClearsCookies() throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        // Delivered before the stop, this sighting is expected to still count once the screen
        // restarts.
        BeaconManager.sight(Arrays.asList(eddystone("http://goo.gl/tour", -80)));
        shadowOf(getMainLooper()).idle();
        controller.pause().stop();
        // While stopped, a much stronger sighting neither reaches the app nor triggers a load.
        seeAndWait(eddystone("http://goo.gl/shop", -10));
        assertEquals(BASE + "/guide", loaded());
        controller.restart();
        seeAndWait();
        assertEquals(BASE + "/goo.gl/tour", loaded());

        CookieManager.getInstance().setCookie(BASE, "visitor=1");
        controller.pause().stop().destroy();
        launched.remove(controller);
        assertNull(CookieManager.getInstance().getCookie(BASE));
    }
}
