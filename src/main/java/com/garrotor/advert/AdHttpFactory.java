/*
 * Builds an Apache HttpClient with 30-second connect and read timeouts and an 8 KB socket buffer.
 * The client uses a thread-safe connection manager, so one client can serve requests from several
 * threads.
 */
package com.garrotor.advert;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AdHttpFactory {

	public static HttpClient createHttpClient() {
		// A throwaway default client supplies the parameters and scheme registry that the returned
		// client reuses.
		HttpClient client = new DefaultHttpClient();

		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams httpParameters = client.getParams();

		// The timeouts are in milliseconds: 30000 ms is 30 s.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

		return new DefaultHttpClient(new ThreadSafeClientConnManager(
				httpParameters, mgr.getSchemeRegistry()), httpParameters);
	}
}
