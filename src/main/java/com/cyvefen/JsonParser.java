/*
 * Reads the whole body of an HTTP response at the given URL as UTF-8 and parses it as one JSON
 * object, disconnecting whether or not that succeeds.
 */
package com.cyvefen;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// fetches a JSON object over HTTP; any failure is thrown to the caller
public class JsonParser {

    public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }
            // A body that is not a JSON object, such as an HTML page, makes this throw
            // JSONException.
            return new JSONObject(json.toString());
        } finally {
            connection.disconnect();
        }
    }
}
