package com.garrotor.advert.mraidtools;

/**
 * Immutable snapshot passed from the download thread to the UI thread; the value -1 in totalLength
 * or current means unknown.
 */
public class ProgressUpdate {
	
	/** total length of downloading file in bytes */
	private double totalLength;
	/** currently downloaded bytes */
	private double current;
	/** host from which file is downloaded */
	private String host;
	/**
	 * Name of the target file, used as the notification title.
	 */
	private String fileName;
	
	public ProgressUpdate(double totalLength, double current, String host, String fileName) {
		this.totalLength = totalLength;
		this.current = current;
		this.host = host;
		this.fileName = fileName;
	}
	
	public double getTotalLength() {
		return totalLength;
	}
	
	public double getCurrent() {
		return current;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getFileName() {
		return fileName;
	}

}
