package com.garrotor.advert.urlhandling;

import java.util.ArrayList;
import java.util.List;

public class UrlHandler {

	private List<UrlOpener> chain;
	
	public UrlHandler() {
		chain = new ArrayList<UrlOpener>();
	}
	
	public void addUrlOpener(UrlOpener opener) {
		chain.add(opener);
	}
	
	/**
	 * Tries to handle provided url using added url handlers.
	 * 
	 * @param url
	 * @return Whether url was handled or not.
	 */
	public boolean handleUrl(String url) {
		// Openers are tried in the order they were added and the first to return true wins, so
		// order sets priority; an empty chain handles nothing.
		for(UrlOpener opener : chain) {
			if (opener.openUrl(url)) {
				return true;
			}
		}
		return false;
	}
	
}
