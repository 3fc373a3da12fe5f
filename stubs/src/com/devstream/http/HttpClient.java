// Stand-in for com.devstream.http.HttpClient (a small HTTP helper library, not served here):
// posts the body the callers build and reads the reply as JSON, over java.net.HttpURLConnection.
package com.devstream.http;

import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    /** What the handler is sent when the server cannot be reached. */
    private static final int CONNECTION_FAILED = 100;

    private static final String TAG = "HttpClient";

    /**
     * Posts body (for example json={"version":"1.5"}) as form text and returns the reply parsed as
     * a JSON object. On a connection failure it sends message 100 to handler and returns null; a
     * reply that is not a JSON object also gives null.
     */
    public static JSONObject SendHttpPost(Handler handler, String url, String body) {
        String reply;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            reply = convertStreamToString(c.getInputStream());
            c.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "POST to " + url + " failed", e);
            handler.sendMessage(handler.obtainMessage(CONNECTION_FAILED));
            return null;
        }
        try {
            return new JSONObject(reply);
        } catch (JSONException e) {
            Log.e(TAG, "reply from " + url + " is not a JSON object: " + reply);
            return null;
        }
    }

    /** Reads the stream to its end as UTF-8 text, lines joined by "\n", and closes it. */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
