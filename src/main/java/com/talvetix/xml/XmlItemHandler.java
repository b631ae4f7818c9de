package com.talvetix.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for handlers that gather repeating items which callers read back by index.
 */
abstract public class XmlItemHandler extends DefaultHandler {

	public abstract int size();
	
	public abstract String getValueForIndex(int index, ValueIdentifier valueIdentifier);
	
	/**
	 * Return null from getCustomEncoding if the encoding is not custom. Return a String with the custom encoding name if it is custom
	 */
	public String getCustomEncoding() {
		return null;
	}
	
}
