/*
 * Callbacks for an XML fetch-and-parse, each given the SAX handler that received the parse events.
 */
package com.talvetix.triton;

import org.xml.sax.helpers.DefaultHandler;

public interface XmlLoadHandler {
    public void onXmlLoaded(DefaultHandler handler);
    public void onNetworkError(DefaultHandler handler);
    public void onParseError(DefaultHandler handler);
}
