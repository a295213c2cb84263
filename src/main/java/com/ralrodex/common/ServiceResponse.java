package com.ralrodex.common;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Blocking calls to the web API, for worker threads. Every call first clears the fields, then sets
 * resultCode to the HTTP status (0 when no reply came), result to the raw body, date to the reply's
 * Date header and, when a model class is given and a 200 body is a JSON array or object,
 * resultObjects or resultObject read by that model with the given key. The access token travels as
 * "Authorization: Bearer". Bodies are JSON.
 */
public class ServiceResponse<T extends JsonBase> {
    private static final String TAG = ServiceResponse.class.getSimpleName();

    public int resultCode;
    public String result;
    public T resultObject;
    public ArrayList<T> resultObjects;
    public Date date;

    /**
     * With the system property ralrodex.server set (e.g. http://127.0.0.1:8123), the URL's scheme,
     * host and port are replaced by it; path and query stay as they are.
     */
    public static String serverUrl(String url) throws MalformedURLException {
        String server = System.getProperty("ralrodex.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server.replaceAll("/+$", "") + new URL(url).getFile();
    }

    /** Sign-in calls: no token, the parameters posted as one JSON object. */
    public void getServiceResponse(String uri, String method, HashMap<String, String> params) {
        request(uri + method, "POST", null, new JSONObject(params).toString(), null, null);
    }

    public void getServiceGetResponse(String url) {
        request(url, "GET", null, null, null, null);
    }

    public void getServiceGetResponse(String uri, String method, String token) {
        request(uri + method, "GET", token, null, null, null);
    }

    public void getServiceGetResponse(String uri, String method, String token, Class<T> cls, String jsonKey) {
        request(uri + method, "GET", token, null, cls, jsonKey);
    }

    public void getServiceGetItemResponse(String uri, String method, String token, Class<T> cls) {
        request(uri + method, "GET", token, null, cls, null);
    }

    public void getServicePostResponse(String uri, String method, String token, String jsonBody) {
        request(uri + method, "POST", token, jsonBody, null, null);
    }

    public void getServicePostResponse(String uri, String method, String token, List<T> items, Class<T> cls, String jsonKey) {
        post(uri + method, token, null, items, cls, jsonKey);
    }

    public void getServicePostResponse(String uri, String method, String token, T item, Class<T> cls, String jsonKey) {
        post(uri + method, token, item, null, cls, jsonKey);
    }

    /**
     * Writes the body with the model's own writer, one item or a list. If that fails, nothing is
     * sent and resultCode stays 0.
     */
    @SuppressWarnings("unchecked")
    private void post(String url, String token, T item, List<T> items, Class<T> cls, String jsonKey) {
        try {
            StringWriter body = new StringWriter();
            JsonWriter writer = new JsonWriter(body);
            if (items != null) {
                cls.newInstance().writerFromJson(writer, items);
            } else {
                cls.newInstance().writerFromJson(writer, item);
            }
            writer.close();
            request(url, "POST", token, body.toString(), cls, jsonKey);
        } catch (Exception ex) {
            clear();
            Logger.e(TAG, url + ": " + ex.getMessage(), ex);
        }
    }

    private void clear() {
        resultCode = 0;
        result = null;
        resultObject = null;
        resultObjects = null;
        date = null;
    }

    @SuppressWarnings("unchecked")
    private void request(String url, String verb, String token, String body, Class<T> cls, String jsonKey) {
        clear();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setRequestMethod(verb);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            resultCode = connection.getResponseCode();
            date = connection.getDate() == 0 ? null : new Date(connection.getDate());
            InputStream in = (resultCode < 400) ? connection.getInputStream() : connection.getErrorStream();
            result = (in == null) ? "" : read(in);

            if (resultCode == 200 && cls != null) {
                JsonReader reader = new JsonReader(new StringReader(result));
                JsonToken firstToken = reader.peek();
                if (firstToken == JsonToken.BEGIN_ARRAY) {
                    resultObjects = (ArrayList<T>) cls.newInstance().objectsFromReader(reader, jsonKey);
                } else if (firstToken == JsonToken.BEGIN_OBJECT) {
                    resultObject = (T) cls.newInstance().objectFromReader(reader, jsonKey);
                }
                reader.close();
            }
        } catch (Exception ex) {
            Logger.e(TAG, url + ": " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
