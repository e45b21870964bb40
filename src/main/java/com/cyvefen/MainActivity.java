/*
 * Hosts a web view that shows pages chosen by the nearest Eddystone URL beacon. onStart hides the
 * spinner button and fetches settings through AsyncTaskParseJson; once they arrive, it opens the
 * landing page, starts a repeating timer and starts scanning. The scan listener appends qualifying
 * sightings to discoveredEddystones. Each timer tick averages signal strength per URL and picks
 * the strongest, then either loads it at once when autoplay is on or pulses the button so a tap
 * loads it. loadURL rewrites a beacon URL onto urlBase and carries over the last seen query
 * string, while the web view callbacks drive the spinner and the fade-in.
 */
package com.cyvefen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.SystemRequirementsChecker;
import com.estimote.sdk.eddystone.Eddystone;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    private static String TAG = "BeaconApp";
    private BeaconManager beaconManager;
    /**
     * Null until the settings task finishes; the click handler checks for this, while loadURL and
     * the web view callbacks dereference it.
     */
    private BeaconSettings beaconSettings;
    private WebView mWebView;
    /**
     * Non-null while a scan runs; both onResume and the settings callback start scanning only when
     * it is null, and onStop resets it.
     */
    private String scanId;

    private Timer timer;
    /**
     * beaconURL is the page being loaded, after rewriting. nextBeaconURL holds a beacon offered
     * through the button when autoplay is off; when it is null, a tap opens the landing page
     * instead.
     */
    private String beaconURL = null;
    private String nextBeaconURL = null;
    /**
     * Filled by the scan listener and emptied by each timer tick, so a tick sees only the
     * sightings since the previous one.
     */
    private ArrayList<Eddystone> discoveredEddystones = new ArrayList<>();
    /**
     * Raw beacon URLs last acted on, whether autoplayed or offered; a tick does nothing when the
     * nearest URL matches either, so the same beacon does not reload or vibrate every interval.
     */
    private String beaconRaw = null;
    private String nextBeaconRaw = null;

    /**
     * Most recent non-null query string of a finished page, which loadURL appends to every beacon
     * page.
     */
    private String lastQuery = null;
    /**
     * Set before a beacon page loads and cleared when the spinner's fade-out ends;
     * onPageCommitVisible fades the web view in only while it is set.
     */
    private boolean fadeInFlag = false;
    private boolean autoplayEnabled;
    /**
     * Lets the landing page load only on the first start of this activity instance, not after each
     * return from the background.
     */
    private boolean firstTimeStarting = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beaconManager = new BeaconManager(this);
        setContentView(R.layout.activity_main);

        //join with Webview
        mWebView = (WebView) findViewById(R.id.activity_main_webview);

        // Adds JS interface to use native share action
        ShareJSInterface shareInterface = new ShareJSInterface();
        // Pages call CyveFenNative.share(url) from JavaScript to open the system share chooser.
        mWebView.addJavascriptInterface(shareInterface, "CyveFenNative");

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try {
                    //get Hosts
                    Uri newHost = Uri.parse(url);
                    // Any exception here, such as settings not loaded yet or a URL without a host,
                    // falls through to return false, so the web view loads the link itself.
                    Uri baseHost = Uri.parse(beaconSettings.urlBase);

                    // push to external Webbrowser
                    if (!baseHost.getHost().equals(newHost.getHost())) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, newHost);
                        startActivity(browserIntent);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // start Circle animation
                final BeaconButton beaconButton = (BeaconButton)findViewById(R.id.circleView);
                // Each page start shows the button with a quick fade-in and spins its circles as a
                // loading indicator.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadein);
                fadeInAnimation.setDuration(100);
                beaconButton.startAnimation(fadeInAnimation);
                beaconButton.startRotation();
            }
            @Override
            public void onPageCommitVisible(WebView view, String url) {
              //start webwiew fadeIn Animation
              if(fadeInFlag) {
                // Fade length comes from the settings, 500 ms by default.
                Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeinwebview);
                fadeIn.setDuration(beaconSettings.fadeDuration);
                mWebView.startAnimation(fadeIn);
              }

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                //parse Url for save get Querys
                try {
                    // A page without a query leaves lastQuery unchanged, so the parameters survive
                    // navigation through pages that lack them.
                    URL urlObject = new URL(url);
                    String urlQuery = urlObject.getQuery();
                    if (urlQuery != null) {
                        if (lastQuery == null || !urlQuery.equals(lastQuery))
                            lastQuery = urlQuery;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // stop Circle animation
                final BeaconButton beaconButton = (BeaconButton)findViewById(R.id.circleView);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
                //  fade out!
                fadeOutAnimation.setDuration(100);
                beaconButton.startAnimation(fadeOutAnimation);

                // Rotation stops and fadeInFlag clears only once the 100 ms fade-out has finished,
                // not when the page finishes.
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // stop rotation
                        beaconButton.stopRotation();
                        fadeInFlag=false;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }

        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // lock portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs for each scan result; only sightings that carry a URL and a non-positive RSSI are
        // kept, each as a new Eddystone built from the found one's fields.
        beaconManager.setEddystoneListener(new BeaconManager.EddystoneListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onEddystonesFound(List<Eddystone> eddystones) {

                for( Eddystone eddystone: eddystones){
                    if( (eddystone.url != null) && (eddystone.rssi <=0 )) {

                        Eddystone clonedEddystone = new Eddystone(
                            eddystone.macAddress,
                            eddystone.calibratedTxPower,
                            eddystone.rssi,
                            eddystone.namespace,
                            eddystone.instance,
                            eddystone.url,
                            eddystone.telemetryLastSeenMillis,
                            eddystone.telemetry,
                            eddystone.eid
                        );
                        discoveredEddystones.add(clonedEddystone);
                    }
                }
            }
        });

        //Button Autoplay
        Switch toggle = (Switch) findViewById(R.id.autoplay);
        // Turning autoplay on drops any beacon waiting behind the button, so a tap then opens the
        // landing page.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoplayEnabled = isChecked;
                if (autoplayEnabled) {
                    nextBeaconURL=null;
                }
            }
        });

        //Button Action
        Button button = (Button)findViewById(R.id.circleButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to open before the settings have loaded
                if (beaconSettings == null) {
                    return;
                }
                // With no beacon offered, the button opens the landing page; otherwise it loads
                // the offered beacon with a fade-in.
                if (nextBeaconURL == null) {
                    mWebView.loadUrl(beaconSettings.landingPage);
                } else {
                    //Loading WebView
                    fadeInFlag = true;
                    beaconURL = nextBeaconURL;
                    loadURL();

                    // Hide Button
                    BeaconButton beaconButton = (BeaconButton)findViewById(R.id.circleView);
                    beaconButton.clearAnimation();
                }
            }
        });

        // hide swichtbutton
        LinearLayout autoPlayView = (LinearLayout) findViewById(R.id.atoplayswitch);
        // The autoplay switch stays hidden unless the loaded settings set hideAutoplay to false.
        autoPlayView.setVisibility(View.GONE);
    }
    public void loadURL()
    {
      //fix base url
      beaconURL = beaconURL.replace("http://","/").replace("https://","/");

      if( lastQuery == null ){
        beaconURL = beaconSettings.urlBase + beaconURL;
      } else {
        // adds existing query string params
        String tempURL = beaconSettings.urlBase + beaconURL;
        String urlHash="";
        int hashindex = tempURL.indexOf("#");
        // Any fragment is split off so the query can go in front of it, then added back at the
        // end.
        if( hashindex>= 0 ){
          urlHash = tempURL.substring(hashindex, tempURL.length());
          tempURL = tempURL.substring(0, hashindex );
        }
        // A tempURL ending in /p#s with lastQuery a=1 becomes …/p/?a=1#s, while one ending in /p/
        // only gets ?a=1 appended.
        beaconURL =  tempURL + (tempURL.charAt(tempURL.length()-1)=='/'?"?":"/?") + lastQuery + urlHash;
      }
      mWebView.loadUrl(beaconURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning starts only when the system requirement check passes; the scanId check keeps
        // this from starting a second scan if the settings callback already started one.
        if (SystemRequirementsChecker.checkWithDefaultDialogs(this)) {
            beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    if (scanId == null) {
                        scanId = beaconManager.startEddystoneScanning();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final LinearLayout autoPlayView = (LinearLayout) findViewById(R.id.atoplayswitch);

        // force hide circle Button
        final BeaconButton beaconButton = (BeaconButton)findViewById(R.id.circleView);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
        // A 1 ms duration makes the fade-out end at once.
        fadeOutAnimation.setDuration(1);
        beaconButton.startAnimation(fadeOutAnimation);

        // autoplay on by default
        Switch toggle = (Switch) findViewById(R.id.autoplay);
        // The switch listener fires only when this call changes the switch state; it then sets
        // autoplayEnabled and clears nextBeaconURL.
        toggle.setChecked(true);

        //load and save Json Settings from url
      new AsyncTaskParseJson() {
        @Override
        protected void onPostExecute(BeaconSettings  loadedSettings) {
          super.onPostExecute( loadedSettings);
          beaconSettings = loadedSettings;
          if(!beaconSettings.hideAutoplay) {
            autoPlayView.setVisibility(View.VISIBLE);
            Switch toggle = (Switch) findViewById(R.id.autoplay);
            toggle.setChecked(true);
          }
          if( firstTimeStarting ) {
            mWebView.loadUrl(beaconSettings.landingPage);
            firstTimeStarting = false;
          }
          // A new timer is created on each start because onStop cancels the old one and a
          // cancelled Timer cannot schedule again. The first tick comes after updateInterval ms,
          // then one every updateInterval ms (5000 by default).
          timer = new Timer();

          // With a constant delay
          timer.schedule(new TimerTask(){
            @Override
            public void run() {
              // Timer ticks run on a background thread, so the work moves to the UI thread, where
              // views and the web view are touched.
              runOnUiThread(  new Runnable( ){
                public void run(){
                  if(discoveredEddystones.size()>0)
                  {
                    // Groups sightings by URL, summing RSSI and counting them: readings of -60 and
                    // -70 for one URL give total -130 and count 2.
                    HashMap<String, EddystoneRssi> map = new HashMap<>();
                    for( Eddystone eddystone : discoveredEddystones ){
                      EddystoneRssi ervalue = map.get(eddystone.url);
                      if( ervalue == null ){
                        ervalue = new EddystoneRssi();
                      }
                      ervalue.count++;
                      ervalue.total+= eddystone.rssi;
                      map.put(eddystone.url,ervalue);
                    }

                    List<Map.Entry<String,EddystoneRssi> > list = new LinkedList<>( map.entrySet() );
                    // Averages by integer division and sorts the strongest first: a mean of -65
                    // sorts ahead of -80, because the higher value returns -1.
                    Collections.sort( list, new Comparator<Map.Entry<String, EddystoneRssi>>()
                    {
                      @Override
                      public int compare( Map.Entry<String, EddystoneRssi> o1, Map.Entry<String, EddystoneRssi> o2)
                      {
                        int valueA = o1.getValue().total / o1.getValue().count;
                        int valueB = o2.getValue().total / o2.getValue().count;
                        return (valueA <valueB)? 1 : -1;
                      }
                    });

                    Log.d("AsyncTaskParseJson.java","URL: " + list.get(0).getKey());
                    String nearestBeaconURL = list.get(0).getKey();
                    // Nothing happens when the nearest URL is the one already autoplayed or
                    // already offered.
                    if(!nearestBeaconURL.equals(beaconRaw)){
                      if(!nearestBeaconURL.equals(nextBeaconRaw)){
                        if(autoplayEnabled) {
                          // Automatic Loading
                          fadeInFlag = true;
                          beaconURL = nearestBeaconURL;
                          // beaconRaw keeps the unrewritten URL, because loadURL overwrites
                          // beaconURL with the full address.
                          beaconRaw = beaconURL;
                          if( beaconSettings.vibrationAlert ){
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(250);
                          }
                          loadURL();
                          Log.d("AsyncTaskParseJson.java","URL: " + beaconURL);
                        } else {
                          // force to show button
                          nextBeaconURL = nearestBeaconURL;
                          nextBeaconRaw = nearestBeaconURL;
                          fadeInFlag = true;
                          if( beaconSettings.vibrationAlert ){
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(250);
                          }
                          final BeaconButton beaconButton = (BeaconButton)findViewById(R.id.circleView);
                          Animation fadeInAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadein);
                          beaconButton.startAnimation(fadeInAnimation);
                          beaconButton.setVisibility(View.VISIBLE);
                          Animation pulse = AnimationUtils.loadAnimation(MainActivity.this, R.anim.heart_pulse);
                          beaconButton.startAnimation(pulse);
                        }
                      }
                    }
                    // Emptied whether or not anything loaded, so the next tick averages only new
                    // sightings.
                    discoveredEddystones.clear();
                  }
                }
              });
            }
          }, beaconSettings.updateInterval ,  beaconSettings.updateInterval);

          // Scanning is started here as well as in onResume; whichever service callback runs first
          // while scanId is null starts it.
          beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
          @Override
          public void onServiceReady() {
            if (scanId == null) {
              scanId = beaconManager.startEddystoneScanning();
            }
          }
        });
        }
      }.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing scanId lets the next onResume or settings callback start a fresh scan.
        beaconManager.stopEddystoneScanning(scanId);
        scanId = null;
        // timer only exists once the settings have been loaded
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      beaconManager.disconnect();
      // Clears every web view cookie when the activity is destroyed.
      CookieSyncManager.createInstance(this);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        switch (keyCode) {
          // Back steps through the web view's history and closes the activity only when there is
          // none; returning true stops the default back handling from also running.
          case KeyEvent.KEYCODE_BACK:
            if (mWebView.canGoBack()) {
              mWebView.goBack();
            } else {
              finish();
            }
            return true;
        }
      }
      return super.onKeyDown(keyCode, event);
    }

    // Handles invocation of native share action by the website
    public class ShareJSInterface {
        /**
         * Called from page JavaScript on a thread other than the UI thread; it hands the given
         * text to any app that accepts plain-text shares.
         */
        @JavascriptInterface
        public void share(String url) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url );
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Per-URL accumulator for one timer tick, holding the number of sightings and their summed
     * RSSI; the quotient is the mean used for ranking.
     */
    class EddystoneRssi{
        public int count;
        public int total;
    }
}
