package com.garrotor.advert.mraidtools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.garrotor.advert.Logger;

/**
 * Has the media scanner add one stored file to the gallery; the connection closes itself once the
 * scan is done.
 */
public class FileMediaScan implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection connection;
	private String path;

	public FileMediaScan(Context context, String path) {
		this.path = path;
		connection = new MediaScannerConnection(context, this);
	}

	/**
	 * Starts the scan; it runs once the scanner service is connected.
	 */
	public void connect() {
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null mime type lets the scanner infer it from the file extension.
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Logger.logDebug("Media scan completed: " + path + " -> " + uri);
		// Disconnect after the single scan so the service binding is not left open.
		connection.disconnect();
	}
}
