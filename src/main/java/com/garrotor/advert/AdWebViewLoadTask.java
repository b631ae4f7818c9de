/*
 * Fetches one URL with an HTTP GET in the background and reads the response body into a string. On
 * the main thread it hands the result to a LoadTaskListener as a success, or as a failure when the
 * request throws or has no body. A cancelled task reports nothing.
 */
package com.garrotor.advert;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AdWebViewLoadTask extends AsyncTask<Void, Void, String> {
	
	public interface LoadTaskListener{
		void loadSuccesfull(String url, String result);
		void loadFailed(String url);
	}
	
	private LoadTaskListener listener;
	private String url;
	
	public AdWebViewLoadTask(LoadTaskListener listener, String url) {
		this.listener = listener;
		this.url = url;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		HttpClient client = AdHttpFactory.createHttpClient();
		String result = null;
		HttpEntity entity = null;
		try {
			HttpGet request = new HttpGet(url);
			entity = client.execute(request).getEntity();
			// A response without an entity leaves result null, which onPostExecute reports as a
			// failure.
			if (entity != null) {
				result = Utils.convertStreamToString(entity.getContent());
			}
		} catch (IllegalStateException e) {
			result = null;
		} catch (IllegalArgumentException e) {
			result = null;
		} catch (ClientProtocolException e) {
			result = null;
		} catch (IOException e) {
			result = null;
		} finally {
			// Consuming the entity releases the connection even after a failed read; an
			// IOException from this step is ignored.
			if(entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
		} 
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// cancel(true) does not stop a request already in flight, so a late result is dropped here
		// instead of reaching the listener.
		if (isCancelled()) {
			return;
		} else {
			if (result != null) {
				listener.loadSuccesfull(url, result);
			} else {
				listener.loadFailed(url);
			}
		}
	}
}
