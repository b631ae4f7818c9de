package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of the AdTask, which requests the advertising information in a background thread
 */
class GetAdsTask extends AsyncTask<AdRequest, Void, AdResponse>{
	
	/**
	 * Server base URL
	 */
	private final String baseUrl;
	
	private final String requestId;
	
	/**
	 * Result of the request 
	 */
	private AdResponse adResponse;
	
	/**
	 * What error occurred during the ad request (if any)
	 */
	private AdError error;

	/**
	 * Listener that will be notified
	 */
	private final AdListener listener;
	/**
	 * HTTP client that will make the calls 
	 */
	private HttpClient httpClient;
	
	/**
	 * Helper field for canceling the request 
	 */
	private volatile boolean canceled = false;
	
	/**
	 * Helper field for holding the currently executing request. Used for 
	 * canceling it, if necessary. 
	 */
	private HttpUriRequest pendigRequest = null;

	private final Context context;

	private SharedPreferences pref;
	
	
	/**
	 * Default constructor
	 * 	 
	 * @param baseUrl Base URL of the server
	 * @param requestId Request ID
	 * @param listener Listener that will be notified about the result
	 */
	public GetAdsTask(String baseUrl, String requestId, AdListener listener, Context context, SharedPreferences pref){
		this.baseUrl = baseUrl;
		this.requestId = requestId;
		this.listener = listener;
		this.context = context;
		this.pref = pref;
	}

	/**
	 * @return httpClient httpClient used 
	 */
	public HttpClient getHttpClient() {
		return httpClient ;
	}

	/**
	 * @param httpClient httpClient to set
	 */
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
		
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		// Locked with doRequest so a request registered at the same moment is either aborted here
		// or never left pending without the cancel flag.
		synchronized (this) {
			canceled = true;
			if (pendigRequest != null){
				Logger.logDebug("Canceling " + pendigRequest.getURI());
				// Aborting makes the blocked execute call in doRequest throw, which ends the
				// background work early.
				pendigRequest.abort();
				pendigRequest = null;
			}
		}
		super.onCancelled();
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected AdResponse doInBackground(AdRequest ...params) {
		// Only the first request is used; any further params are ignored.
		AdRequest request = params[0]; 
		
		// Runs before the request is built so the ad id and its source tag are set on the request
		// the server receives.
		setRequestUID(request);
		
		AdResponse response = null;
		// Every failure is recorded in error and null is returned, so onPostExecute reports it
		// instead of the exception escaping the worker thread.
		try {
			response = doRequest(request);
		} catch (IOException e) {
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
			Logger.logDebug("Failed to retrieve ads", e);
		} catch (XmlPullParserException e) {
			Logger.logDebug("Could not parse the XML", e);
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		} catch (Exception e) {
			e.printStackTrace();
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		}
		
		
		return response;
	}
	
	private void setRequestUID(AdRequest request) {
		DeviceIdUtils diu  = new DeviceIdUtils();
		AdvertisingIdClient.Info dai = diu.getGoogleAdvertisingIdInfo(context);
		if (dai != null) {
			request.setUi(dai.getId());
			// Source tag is "gr" when limit ad tracking is on, "g" otherwise; "v" marks the
			// fallback id below.
			request.setUis(dai.isLimitAdTrackingEnabled() ? "gr" : "g");
			diu.setGoogleAdvertisingIdToPref(pref, dai.getId());
			diu.setGoogleAdvertisingIsLATToPref(pref, dai.isLimitAdTrackingEnabled());
		} else {
			// Used when no advertising id info is available; the id is loaded from or created in
			// the preferences.
			String Id = diu.loadOrCreateVerveAdvertisingId(context, pref);
			request.setUi(Id);
			request.setUis("v");
			diu.setVerveAdvertisingIdToPref(pref, Id);
		}
	}


	AdResponse doRequest(AdRequest request) throws IOException, XmlPullParserException{
		
		HttpUriRequest httpRequest;
		// Registering the request under the lock lets onCancelled abort it while execute is
		// blocked.
		synchronized(this) {			
			httpRequest = request.createRequest(baseUrl, requestId);
			pendigRequest = httpRequest;
		}
		
		HttpResponse response;
		try {			
			Logger.logDebug("Requesting: " + httpRequest.getURI());
			response = httpClient.execute(httpRequest);
		} catch (InterruptedIOException e) { 
			// Thrown when aborting a request. Gracefully deal with it
			Logger.logDebug("Ad request was canceled");
			error = new AdError(AdError.Error.CANCELED, e);
			return null;
		} catch (NullPointerException npe) {
			//Abort through proxy 
			Logger.logDebug("Ad request failed through proxy");
			error = new AdError(AdError.Error.CANCELED, npe);
			return null;
		}
		
		HttpEntity entity = response.getEntity();		
		try {
			int code = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null) {
				Header contentType = response.getEntity().getContentType();
				
				if (code >= 200 && code < 300) {
					adResponse = new AdResponse();
					// Plain text bodies are not parsed, so the response stays as constructed and
					// is reported through isEmpty.
					if (contentType == null || !"text/plain".equals(contentType.getValue())) 
						adResponse.parse(response);
					Logger.logDebug("Got response " + code + ", ad empty: " + adResponse.isEmpty());
					return adResponse;
				} else {					
					Logger.logDebug("Ad request failed with status " + code);
					// Any status outside 200 to 299 is reported as an invalid request, even with a
					// body.
					error = new AdError(AdError.Error.INVALID_REQUEST, null);
					return null;
				}
			} else {
				Logger.logDebug("Got response " + code + ", no content response");
				error = new AdError(AdError.Error.BAD_RESPONSE, null);
				return null;
			}			
		} finally {
			// Consuming the entity releases the connection whichever branch returned; a failure
			// here is only logged.
			if (entity != null)
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Logger.logDebug("Failed to consume content", e);
				}
		}		
	}		
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(AdResponse result) {
		super.onPostExecute(result);
		// A canceled task notifies no listener. This assumes error is set, as the abort path in
		// doRequest does.
		if (canceled) {
			Logger.logDebug("Ad request canceled: " + error, error.getCause());
		} else if (error != null) {
			Logger.logDebug("Ad request failed: " + error, error.getCause());
			listener.onAdError(error);
		} else if (adResponse.isEmpty()) {
			Logger.logDebug("Empty Ad");
			listener.onNoAdReturned(adResponse);
		} else {
			Logger.logDebug("Ad loaded");
			listener.onAdLoaded(adResponse);
		}
	}
}
