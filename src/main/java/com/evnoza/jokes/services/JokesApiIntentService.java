/*
 * Runs the app's joke API calls on an IntentService worker thread, which handles queued intents
 * one at a time. onHandleIntent matches the intent's action against the ACTION_ constants and
 * hands the intent to one handler. Each handler builds a GET URL from BASE_URL, an f parameter and
 * optional intent extras, then executes it with a 7 s connect and 10 s read timeout and reads the
 * whole body. Results go back through the ResultReceiver stored under EXTRA_CALLBACK: SUCCESS with
 * the body under "response", or FAILURE with the exception kind under "type" and its text under
 * "message". Every handler creates its own client and shares no state with the others.
 */
package com.evnoza.jokes.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UnknownFormatConversionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; the only shared values are the constants below, which callers use to build
 * request intents and read results.
 */
public class JokesApiIntentService extends IntentService {

    // The result code for a successful response
    public static final int SUCCESS = 1;

    // The result code for a failed response or exception
    public static final int FAILURE = 2;

    /**
     * Base endpoint for every request; each handler appends "?f=" and its function name, then any
     * further "&key=value" pairs.
     */
    public static final String BASE_URL = "http://api.jokes-backend.example/jokes.php";

    // A Parcelable ResultReceiver, required for all methods
    public static final String EXTRA_CALLBACK = "com.evnoza.beverages.intent.extra.CALLBACK";

    /**
     * Action strings that onHandleIntent compares with equals; an intent must carry one of them
     * exactly to be handled.
     */
    public static final String ACTION_APPURL = "com.evnoza.beverages.intent.action.APPURL";
    public static final String ACTION_GET_CATEGORIES = "com.evnoza.beverages.intent.action.GET_CATEGORIES";
    public static final String ACTION_GET_JOKE = "com.evnoza.beverages.intent.action.GET_JOKE";
    public static final String ACTION_GET_JOKES = "com.evnoza.beverages.intent.action.GET_JOKES";
    public static final String ACTION_RATE = "com.evnoza.beverages.intent.action.RATE";
    public static final String ACTION_FAV = "com.evnoza.beverages.intent.action.FAV";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public JokesApiIntentService() {
        super("JokesApiIntentService");
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Note that in this implementation it is assumed that the intent
        // matches the intents declared in the manifest. It's safer to
        // check the action and
        // other data in the intent before acting on it.
        String action = intent.getAction();

        // getAction must not be null, since equals is called on it; an action that matches none of
        // these branches is dropped with no callback sent.
        if (action.equals(ACTION_APPURL)) {
            onActionAppurl(intent);
        } else if (action.equals(ACTION_GET_CATEGORIES)) {
            onActionGetCategories(intent);
        } else if (action.equals(ACTION_GET_JOKE)) {
            onActionGetJoke(intent);
        } else if (action.equals(ACTION_GET_JOKES)) {
            onActionGetJokes(intent);
        } else if (action.equals(ACTION_RATE)) {
            // Rating and favouriting also go out as GET requests and expect a JSON object back,
            // just like the single and list joke fetches.
            onActionRate(intent);
        } else if (action.equals(ACTION_FAV)) {
            onActionFav(intent);
        }

    }

    /**
     * Query API for app url (for share action)
     *
     * @param intent The intent sent to this IntentService
     */
    protected void onActionAppurl(Intent intent) {

        // @todo Confirm that we are indeed getting a ResultReceiver
        ResultReceiver callback = intent.getExtras().getParcelable(
                EXTRA_CALLBACK);

        // Define timeout values for connection and server response
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 7000;
        // 7000 ms to establish the connection; a timeout here surfaces as an IOException subclass
        // and is reported through the IOException branch.
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        // 10000 ms of silence while waiting for data also raises an IOException subclass, so a
        // stalled server ends in FAILURE instead of blocking a read indefinitely.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create a new HttpClient and GET request using our connection params
        HttpClient http = new DefaultHttpClient(httpParameters);
        // Created without a URI so that building the URI happens inside the try, where a
        // URISyntaxException is caught.
        HttpGet get = new HttpGet();

        try {

            StringBuilder uri = new StringBuilder(BASE_URL);
            // The share-URL request takes no parameters, so the URL is always BASE_URL followed by
            // "?f=appurl".
            uri.append("?f=appurl");

            // Set the GET call to the full URI
            get.setURI(new URI(uri.toString()));

            // Execute request and retrieve response
            HttpResponse response = http.execute(get);
            HttpEntity entity = response.getEntity();
            // The body is passed on as raw text with no JSON check, and the HTTP status is not
            // inspected, so any response whose body can be read is reported as SUCCESS.
            String string = EntityUtils.toString(entity);

            // A missing receiver only skips this success report; the request itself has already
            // been sent.
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("response", string);
                callback.send(SUCCESS, resultData);
            }

        } catch (URISyntaxException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "URISyntaxException");
            resultData.putString("message", e.getMessage());
            // Each failure sends one FAILURE bundle: type names the caught exception kind and
            // message carries getMessage, which may be null.
            callback.send(FAILURE, resultData);
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it has to be caught before the
            // IOException branch or Java rejects the later catch as unreachable.
            Bundle resultData = new Bundle();
            resultData.putString("type", "ClientProtocolException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (IOException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "IOException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (NullPointerException e) {
            // Unchecked exceptions of these two kinds raised inside the try are reported as
            // FAILURE instead of propagating out of onHandleIntent.
            Bundle resultData = new Bundle();
            resultData.putString("type", "Database NullPointerException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (UnknownFormatConversionException e) {
            Bundle resultData = new Bundle();
            // The type text for both unchecked cases starts with "Database", and a receiver that
            // switches on type must match it exactly.
            resultData.putString("type", "Database UnknownFormatConversionException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        }

    }

    /**
     * Query API for list of categories
     *
     * @param intent The intent sent to this IntentService
     */
    protected void onActionGetCategories(Intent intent) {

        // @todo Confirm that we are indeed getting a ResultReceiver
        ResultReceiver callback = intent.getExtras().getParcelable(
                EXTRA_CALLBACK);

        // Define timeout values for connection and server response
        HttpParams httpParameters = new BasicHttpParams();
        // Same timeouts and request flow as onActionAppurl; only the f value differs.
        int timeoutConnection = 7000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create a new HttpClient and GET request using our connection params
        HttpClient http = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet();

        try {

            StringBuilder uri = new StringBuilder(BASE_URL);
            // Lists categories; like the share-URL request it sends no extras and forwards the
            // body unparsed.
            uri.append("?f=categories");

            // Set the GET call to the full URI
            get.setURI(new URI(uri.toString()));

            // Execute request and retrieve response
            HttpResponse response = http.execute(get);
            HttpEntity entity = response.getEntity();
            String string = EntityUtils.toString(entity);

            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("response", string);
                callback.send(SUCCESS, resultData);
            }

        } catch (URISyntaxException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "URISyntaxException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (ClientProtocolException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "ClientProtocolException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (IOException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "IOException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (NullPointerException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "Database NullPointerException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (UnknownFormatConversionException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "Database UnknownFormatConversionException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        }

    }

    /**
     * Query API for a single joke
     *
     * @param intent The intent sent to this IntentService
     */
    protected void onActionGetJoke(Intent intent) {

        // @todo Confirm that we are indeed getting a ResultReceiver
        ResultReceiver callback = intent.getExtras().getParcelable(
                EXTRA_CALLBACK);

        // Nullable values
        long id = -1;
        // id is always sent, because getLongExtra below gives -1 when the "id" extra is missing,
        // while cid and ids stay null and are left out of the query unless the intent carries
        // them.
        String cid = null;
        String ids = null;

        // Get intent extras
        id = intent.getLongExtra("id", -1);
        if (intent.hasExtra("cid"))
            cid = intent.getStringExtra("cid");
        if (intent.hasExtra("ids"))
            ids = intent.getStringExtra("ids");

        // Define timeout values for connection and server response
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 7000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create a new HttpClient and GET request using our connection params
        HttpClient http = new DefaultHttpClient(httpParameters);
        // Built exactly like the other handlers; only the query string assembled inside the try
        // differs.
        HttpGet get = new HttpGet();

        try {

            StringBuilder uri = new StringBuilder(BASE_URL);
            uri.append("?f=joke");
            // Example: id 42 with cid "3" and no ids gives BASE_URL + "?f=joke&id=42&cid=3".
            uri.append("&id=").append(id);
            // Extras are appended without URL encoding, so a value containing a space or another
            // character not allowed in a URI makes the URI constructor throw URISyntaxException,
            // which is reported as FAILURE.
            if (cid != null)
                uri.append("&cid=").append(cid);
            if (ids != null)
                uri.append("&ids=").append(ids);

            // Set the GET call to the full URI
            get.setURI(new URI(uri.toString()));

            // Execute request and retrieve response & parse for valid JSON
            HttpResponse response = http.execute(get);
            HttpEntity entity = response.getEntity();
            String string = EntityUtils.toString(entity);
            // Parsing checks that the body is a JSON object; an array, an empty body or an HTML
            // page throws JSONException and ends in FAILURE.
            JSONObject json = new JSONObject(string);

            if (callback != null) {
                Bundle resultData = new Bundle();
                // The parsed object is serialised again with toString, so the receiver gets
                // compact JSON and not the exact text the server sent.
                resultData.putString("response", json.toString());
                callback.send(SUCCESS, resultData);
            }

        } catch (URISyntaxException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "URISyntaxException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (ClientProtocolException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "ClientProtocolException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (IOException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "IOException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (JSONException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "JSONException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        }

    }

    /**
     * Query API for list of jokes
     *
     * @param intent The intent sent to this IntentService
     */
    protected void onActionGetJokes(Intent intent) {

        // @todo Confirm that we are indeed getting a ResultReceiver
        ResultReceiver callback = intent.getExtras().getParcelable(
                EXTRA_CALLBACK);

        // Nullable values
        String o = null, cid = null, ids = null;

        // Get intent extras
        if (intent.hasExtra("o"))
            o = intent.getStringExtra("o");
        // o, cid and ids are all optional, and each is added to the query only when its extra is
        // present.
        if (intent.hasExtra("cid"))
            cid = intent.getStringExtra("cid");
        if (intent.hasExtra("ids"))
            ids = intent.getStringExtra("ids");

        // Define timeout values for connection and server response
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 7000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create a new HttpClient and GET request using our connection params
        HttpClient http = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet();

        try {

            StringBuilder uri = new StringBuilder(BASE_URL);
            // Example: cid "5" and ids "1,2" with no o give BASE_URL + "?f=jokes&cid=5&ids=1,2";
            // with no extras at all the URL is just BASE_URL + "?f=jokes".
            uri.append("?f=jokes");
            if (o != null)
                uri.append("&o=").append(o);
            if (cid != null)
                uri.append("&cid=").append(cid);
            if (ids != null)
                uri.append("&ids=").append(ids);

            // Set the GET call to the full URI
            get.setURI(new URI(uri.toString()));

            // Execute request and retrieve response & parse for valid JSON
            HttpResponse response = http.execute(get);
            HttpEntity entity = response.getEntity();
            String string = EntityUtils.toString(entity);
            JSONObject json = new JSONObject(string);

            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("response", json.toString());
                callback.send(SUCCESS, resultData);
            }

        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is another IOException subclass, so, like
            // ClientProtocolException, it must come before the IOException catch.
            Bundle resultData = new Bundle();
            resultData.putString("type", "UnsupportedEncodingException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (URISyntaxException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "URISyntaxException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (ClientProtocolException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "ClientProtocolException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (IOException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "IOException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        } catch (JSONException e) {
            Bundle resultData = new Bundle();
            resultData.putString("type", "JSONException");
            resultData.putString("message", e.getMessage());
            callback.send(FAILURE, resultData);
        }

    }

    /**
     * Send a rating for a joke to the API
     *
     * @param intent The intent sent to this IntentService
     */
    protected void onActionRate(Intent intent) {

        // @todo Confirm that we are indeed getting a ResultReceiver
        ResultReceiver callback = intent.getExtras().getParcelable(
                EXTRA_CALLBACK);

        // Get intent extras
        String id = intent.getStringExtra("id");
        String r = intent.getStringExtra("r");
        String or = intent.getStringExtra("or");

        // Define timeout values for connection and server response
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 7000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create a new HttpClient and GET request using our connection params
        HttpClient http = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet();

        try {

            StringBuilder builder = new StringBuilder(BASE_URL);
            // Example: id "7", r "4" and or "2" give BASE_URL + "?f=urate&id=7&r=4&or=2"; all
            // three parameters are always present in the URL.
            builder.append("?f=urate");
            // getStringExtra returns null for a missing key, and StringBuilder.append writes a
            // null String as the text "null", so a missing id, r or or is sent as that literal
            // word instead of being left out.
            builder.append("&id=").append(id);
            builder.append("&r=").append(r);
            builder.append("&or=").append(or);

            // Set the GET call to the full URI
            get.setURI(new URI(builder.toString()));

            // Execute request and retrieve response & parse for valid JSON
            HttpResponse response = http.execute(get);
            HttpEntity entity = response.getEntity();
            String string = EntityUtils.toString(entity);
            // The reply to a rating must also be a JSON object, otherwise the JSONException branch
            // reports FAILURE.
            JSONObject json = new JSONObject(string);

            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("response", json.toString());
                // The reply is forwarded as compact JSON under "response", the same key every
                // success uses.
                callback.send(SUCCESS, resultData);
            }

        } catch (URISyntaxException e) {
            // Failure reports here are also guarded by the null check, so a rating can be sent
            // with no receiver and every outcome is then dropped. The intent still needs some
            // extras, because getExtras returns null for an intent with none.
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "URISyntaxException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        } catch (ClientProtocolException e) {
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "ClientProtocolException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        } catch (IOException e) {
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "IOException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        } catch (JSONException e) {
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "JSONException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        }

    }

    /**
     * Send a favorite action for a joke to the API
     *
     * @param intent The intent sent to this IntentService
     */
    protected void onActionFav(Intent intent) {

        // @todo Confirm that we are indeed getting a ResultReceiver
        ResultReceiver callback = intent.getExtras().getParcelable(
                EXTRA_CALLBACK);

        // Get intent extras
        String id = intent.getStringExtra("id");
        String act = intent.getStringExtra("act");

        // Define timeout values for connection and server response
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 7000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create a new HttpClient and GET request using our connection params
        HttpClient http = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet();

        try {

            StringBuilder uri = new StringBuilder(BASE_URL);
            // Example: id "7" and act "1" give BASE_URL + "?f=ufav&id=7&act=1".
            uri.append("?f=ufav");
            uri.append("&id=").append(id);
            // As in onActionRate, a missing id or act is appended as the text "null" and not
            // omitted.
            uri.append("&act=").append(act);

            // Set the GET call to the full URI
            get.setURI(new URI(uri.toString()));

            // Execute request and retrieve response & parse for valid JSON
            HttpResponse response = http.execute(get);
            HttpEntity entity = response.getEntity();
            String string = EntityUtils.toString(entity);
            JSONObject json = new JSONObject(string);

            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("response", json.toString());
                // Success carries the re-serialised JSON reply under "response", so receivers read
                // favourite and rating results the same way.
                callback.send(SUCCESS, resultData);
            }

        } catch (URISyntaxException e) {
            // Every outcome is guarded by the callback check, matching onActionRate, so this
            // handler also runs to completion without a receiver.
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "URISyntaxException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        } catch (ClientProtocolException e) {
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "ClientProtocolException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        } catch (IOException e) {
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "IOException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        } catch (JSONException e) {
            if (callback != null) {
                Bundle resultData = new Bundle();
                resultData.putString("type", "JSONException");
                resultData.putString("message", e.getMessage());
                callback.send(FAILURE, resultData);
            }
        }

    }

}
