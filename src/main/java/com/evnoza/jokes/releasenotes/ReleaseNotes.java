/*
 * Fetches per-app release notes from a remote API and shows them in an alert dialog.
 * showReleaseNotes builds the dialog first, then runs an AsyncTask. The task's background step
 * calls getReleaseNotes with the caller's package name, and its UI-thread step fills in the
 * message and shows the dialog. getReleaseNotes blocks on the HTTP request, reads the whole body
 * and takes the "notes" field from the JSON object. On any failure it returns a fixed error
 * sentinel, and when that sentinel comes back the dialog is never shown.
 */
package com.evnoza.jokes.releasenotes;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNotes {

	// Reference to context of app using release notes
	private Context mContext;

	// Class Constructor
	public ReleaseNotes(Context context){
		this.mContext = context;
	}
	
	/**
	 * Display alert dialog with release notes
	 */
	public static void showReleaseNotes(final Context context){
				
		// Variable for the alert dialog
		final AlertDialog dialog;		
		
		//Create alert dialog
		dialog = new AlertDialog.Builder(context)
		.setTitle("What's New?")
		.setMessage("Retrieving Release Notes...")
		.setPositiveButton(android.R.string.ok,null)
		.create();			
		
		// Async Task for Release Notes
		AsyncTask<Void, Void, String> releaseNotes = new AsyncTask<Void, Void, String>(){

			
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a background thread, so the blocking network call in getReleaseNotes
				// stays off the UI thread.
				return getReleaseNotes(context.getPackageName());
			}
			
            @Override
            protected void onPostExecute(String result) {

                // onPostExecute runs on the UI thread, where the dialog may be touched; the
                // message is set before the check below decides whether to show it.
                dialog.setMessage(result);

                // The result is compared with the exact default text that getReleaseNotes returns
                // on every failure, so on error the dialog stays hidden and the user sees nothing.
                if(!result.equals("Error - Could not retrieve release notes at this time")){
                    dialog.show();
                }

            }
			
		};
		
		// Starts the task; the dialog stays hidden until onPostExecute decides to show it.
		releaseNotes.execute();
		
	}
	
	/**
	 * Retrieves Release Notes from API
	 */
	public static String getReleaseNotes(String packageName){
		
		// string to hold notes
		String strNotes = "Error - Could not retrieve release notes at this time";
		
		// set up connection to API
		HttpClient httpclient = new DefaultHttpClient();		
		
		String strUrl = "http://api.jokes-backend.example/global.php?func=getReleaseNotes&pckname="+packageName;
		
		HttpGet request = new HttpGet(strUrl); 
    	       	
    	String data = null;
    	
    	try {
    		
    		//connect
    		HttpResponse response = httpclient.execute(request);
    		StatusLine status = response.getStatusLine();
    		// Any status other than 200 is turned into an IOException so it falls to the handler
    		// below and the default error text is returned.
    		if(status.getStatusCode() != HttpStatus.SC_OK){
    			throw new IOException("Invalid response from server: " + status.toString());
    		}
        	
        	HttpEntity entity = response.getEntity();
        	
        	InputStream inputStream = entity.getContent();
        	
        	ByteArrayOutputStream content = new ByteArrayOutputStream();
        	
        	// Read response into a buffered stream
            int readBytes = 0;
            byte[] sBuffer = new byte[512];
            // read returns -1 at end of stream, and each pass copies only the bytes read, so a
            // 1200-byte body is written as 512, 512 and 176.
            while ((readBytes = inputStream.read(sBuffer)) != -1) {
                content.write(sBuffer, 0, readBytes);
            }
            
            // Convert buffered stream to a string
            data = new String(content.toByteArray());
            
    		// A separate try, so a malformed body or a missing "notes" key is only logged and the
    		// default error text is kept.
    		try {

    			JSONObject jObj = new JSONObject(data);
    			strNotes = jObj.getString("notes");

    		} catch (JSONException e) {
    			Log.i("PP ERROR1", e.getMessage());
    		}
    		
        	
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        	Log.e("PP ERROR2", e.getMessage());
        }
        catch (IOException e) {
            Log.e("PP ERROR3", e.getMessage());
        }
		
		// Either the notes text or the error sentinel that showReleaseNotes tests for.
		return strNotes;
        
	}
	
	
}
