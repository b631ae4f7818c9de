package com.garrotor.advert.mraidtools;

import android.os.AsyncTask;

import com.garrotor.advert.AdHttpFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Downloads one URL on a background thread into a new file in the save directory, returning the
 * file path or null. Progress is published at most about every 300 ms and relayed to the listener
 * on the main thread. onPostExecute then reports success with the path or failure with the
 * original URL, unless the task was cancelled. Any caught exception, or a response without a body,
 * results in failure.
 */
public class DownloadImageTask extends AsyncTask<Void, ProgressUpdate, String> {
	
	private String url;
	private File saveDirectory;
	private DownloadImageTaskListener listener;
	
	public interface DownloadImageTaskListener {
		public void successful(String imageFullPath);
		public void failed(String url);
		public void progressUpdate(ProgressUpdate progressUpdate);
	}

	public DownloadImageTask(String url, File saveDirectory, DownloadImageTaskListener listener) {
		this.url = url;
		this.saveDirectory = saveDirectory;
		this.listener = listener;
	}
	
	/**
	 * @return path to downloaded file
	 */
	@Override
	protected String doInBackground(Void... params) {
		HttpClient client = AdHttpFactory.createHttpClient();
		HttpEntity entity = null;
		try {
	        HttpGet request = new HttpGet(url);
	        HttpContext ctx = new BasicHttpContext();		        
	        HttpResponse response  = client.execute(request, ctx);
	        entity = response.getEntity();
	        if ( entity != null ) {
	        	// -1.0 marks an unknown length and stays so when Content-Length is missing or
	        	// unparsable.
	        	double totalLength = -1.0;
	        	InputStream input = entity.getContent();
	        	// The executed request and host after redirects, so host and file name come from the
	        	// final URL, not the one passed in; the request's URI is relative on a direct route.
	        	HttpUriRequest currentReq = (HttpUriRequest) ctx.getAttribute(ExecutionContext.HTTP_REQUEST);
	        	String host = ((HttpHost) ctx.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).getHostName();
	        	Header contentLen = response.getFirstHeader("Content-Length");
	        	if ( contentLen != null ) {
	        		try {
	        			totalLength = Double.parseDouble(contentLen.getValue());
	        		} catch (NumberFormatException e) { }
	        	}
	        	
	        	/** create target image file */
	        	File target = getTargetFile(currentReq.getURI().toString(), response);
	        	
	        	// The first update carries -1.0 as the current count when the length is unknown
	        	// and 0.0 otherwise, which the handler shows as an indeterminate or empty bar.
	        	publishProgress(new ProgressUpdate(totalLength, (totalLength == -1.0 ? -1.0 : 0.0), host, target.getName()));
	        	
	        	FileOutputStream out = null;
	        	final int timeProgressUpdate = 300;
	        	long timeLastProgressUpdate = System.currentTimeMillis();
	        	try {
					out = new FileOutputStream(target);
					byte[] buffer = new byte[4096];
					double currentBytes = 0.0;
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// just loops again.
					int count = input.read(buffer);
					while ( count >= 0 ) {
						currentBytes += count;
						out.write(buffer, 0, count);
						long now = System.currentTimeMillis();
						// Updates are sent only after more than 300 ms since the last one, so fast
						// downloads do not flood the main thread with notifications.
						if ( now - timeLastProgressUpdate > timeProgressUpdate ) {
							timeLastProgressUpdate = now;
							publishProgress(new ProgressUpdate(totalLength, currentBytes, host, target.getName()));
						}
						count = input.read(buffer);
					}
				} catch (IOException e) {
					// A body broken off midway leaves no partial file behind.
					target.delete();
					// The rethrown IOException reaches the outer handler, which returns null and
					// thus reports failure.
					throw e;
				} finally {
					if ( out != null ) {
						out.close();
					}
				}
	        	
	        	return target.toString();
	        }	   
		} catch (IllegalStateException e) {
			return null;
		} catch (IllegalArgumentException e) { 
			return null;
		} catch (ClientProtocolException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// Consuming the entity releases the connection even when reading failed.
			if ( entity != null ) {
				try {
					entity.consumeContent();
				} catch (IOException e) {}
			}
		}
		// Reached only when the response had no entity.
		return null;
	}
	
	/**
	 * Creates file, where image will be saved
	 * 
	 * @param url URL of image
	 * @param response HTTP response - should include "Content-Type", ...
	 * @return correct name of file to save
	 */
	private File getTargetFile(String url, HttpResponse response) {
		String fileName = (url != null ? new java.io.File(url).getName() : "");
		String retFileName = fileName;
		if ( retFileName.equals("") ) {
			retFileName = "image";
		}
		// Content-Type
		Header contentType = response.getFirstHeader("Content-Type");
        if ( contentType != null ) {
        	// Example: "image/png; charset=x" splits into "image/png", whose subtype gives
        	// "cat.png"; "photo.jpeg" with image/jpeg is kept as is.
        	String[] values = contentType.getValue().split(";");
        	for ( String value : values ) {
        		String[] subs = value.split("/");        		
        		if ( subs.length == 2 && subs[0].equals("image") ) {
        			String ext = subs[1];
        			if ( !retFileName.endsWith(ext) ) {
        				int dotIndex = retFileName.lastIndexOf(".");
        				// Requiring an index above 0 keeps a leading dot, so ".hidden" becomes
        				// ".hidden.png" rather than ".png".
        				if ( dotIndex > 0 ) {
        					retFileName = retFileName.substring(0, dotIndex);
        				}
        				retFileName = retFileName + "." + ext;
        			}
        			break;
        		}
        	}
        }
        
        File ret = new File(saveDirectory, retFileName);
        int i = 1;
        // Collisions try "1_cat.png" through "19_cat.png"; from attempt 20 on, a random
        // five-letter part is inserted as well.
        while ( ret.exists() ) {
        	if ( i < 20 ) {
        		ret = new File(saveDirectory, i + "_" + retFileName);
        	} else {
        		ret = new File(saveDirectory, i + "_" + randomString() + "_" + retFileName);
        	}
        	i++;
        }
        return ret;
	}
	
	 /**
     * Generates random five letter string used in image names
     *
     * @return random string
     */
    private String randomString() {
        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        for ( int i = 0; i < 5; i++ ) {
            // Offsets 0 to 19 from 97 produce the lowercase letters a through t.
            sb.append((char) (rand.nextInt(20) + 97));
        }
        return sb.toString();
    }

	@Override
	protected void onProgressUpdate(ProgressUpdate... values) {
		// Each publishProgress call here passes exactly one update, so only the first element is
		// used.
		listener.progressUpdate(values[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A cancelled task reports neither success nor failure.
		if ( !isCancelled() ) {
			if ( result != null ) {
				listener.successful(result);
			} else {
				listener.failed(url);
			}
		}
	}


}
