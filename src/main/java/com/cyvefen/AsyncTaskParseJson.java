/*
 * Fetches the app's settings JSON on a background thread and returns them as a BeaconSettings
 * object, with built-in defaults standing in wherever the fetch or a field fails. All the work
 * happens in doInBackground. The pre and post hooks are empty here, so a caller overrides
 * onPostExecute to receive the result on the UI thread, as MainActivity.onStart does.
 */
package com.cyvefen;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class AsyncTaskParseJson extends AsyncTask<Object, Object, BeaconSettings> {

    final String TAG = "AsyncTaskParseJson.java";
    private String settingsUrl = "http://beacon.app.example/settings/";


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected BeaconSettings doInBackground(Object... arg0) {
        // Defaults are written first so the returned object is usable even when the request or
        // parsing throws.
        BeaconSettings beaconSettings = new BeaconSettings();

        //default
        beaconSettings.urlBase = "http://beacon.app.example";
        beaconSettings.landingPage = "http://beacon.app.example/start";
        beaconSettings.updateInterval = 5000;
        beaconSettings.fadeDuration = 500;
        beaconSettings.vibrationAlert = true;
        beaconSettings.hideAutoplay = true;

        // Keys are read in order and the first missing or mistyped one throws, so earlier fields
        // keep fetched values and later ones keep defaults; without fadeDuration, for example, the
        // first three come from the server and the last three stay default.
        try {
            JsonParser jParser = new JsonParser();
            JSONObject json = jParser.getJSONFromUrl(settingsUrl);

            beaconSettings.urlBase = json.getString("urlBase");
            beaconSettings.landingPage = json.getString("landingPage");
            beaconSettings.updateInterval = json.getInt("updateInterval");
            beaconSettings.fadeDuration = json.getInt("fadeDuration");
            beaconSettings.vibrationAlert = json.getBoolean("vibrationAlert");
            beaconSettings.hideAutoplay = json.getBoolean("hideAutoplay");

            Log.d(TAG, "urlBase: " + beaconSettings.urlBase + ", landingPage: " + beaconSettings.landingPage + ", updateInterval: " + beaconSettings.updateInterval + ", fadeDuration: " + beaconSettings.fadeDuration + ", vibrationAlert: " + beaconSettings.vibrationAlert + ", hideAutoplay: " + beaconSettings.hideAutoplay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beaconSettings;
    }


    @Override
    protected void onPostExecute(BeaconSettings loadedSettings) {
    }
}
