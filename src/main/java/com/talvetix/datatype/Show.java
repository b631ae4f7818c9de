/*
 * Holds one show's image link, page link, and start and end times, which are fixed at
 * construction. It also holds a remaining-time value that starts at zero and changes only through
 * setTimeRemaining.
 */
package com.talvetix.datatype;

public class Show {

	private final long startTime;
	private final long endTime;
	private final String imageLink;
	private final String link;
	/**
	 * The only mutable field, so callers can refresh it while the other values stay fixed.
	 */
	private long timeRemaining;
	
	public Show(final String imageLink, final String link, 
			final long startTime, final long endTime) {
		this.timeRemaining = 0;
		this.imageLink = imageLink;
		this.link = link;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public long getStartTime() { return startTime; }
	public long getEndTime() { return endTime; }
	public String getImageLink() { return imageLink; }
	public String getLink() { return link; }
	
	public long getTimeRemaining() { return timeRemaining; }
	public void setTimeRemaining(final long ms) { timeRemaining = ms; }
}
