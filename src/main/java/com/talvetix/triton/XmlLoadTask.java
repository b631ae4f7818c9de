/*
 * Downloads an XML document from a URL and streams it through a caller-supplied SAX DefaultHandler
 * on a background thread. Then, on the main thread, it reports one of three outcomes to an
 * XmlLoadHandler. The parsed data lives in the DefaultHandler itself, and the task only reports
 * success or the kind of failure. It passes that same handler back, so the callback can read
 * whatever the handler collected.
 */
package com.talvetix.triton;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLoadTask extends AsyncTask<Void, Void, XmlLoadTask.XmlLoadResult> {
    public enum XmlLoadResult {
        LOADED,
        NETWORK_ERROR,
        PARSE_ERROR
    }

    private String _sourceUrl;
    private DefaultHandler _handler;
    private XmlLoadHandler _loadHandler;

    public XmlLoadTask(String sourceUrl, DefaultHandler handler, XmlLoadHandler loadHandler) {
        _sourceUrl = sourceUrl;
        _handler = handler;
        _loadHandler = loadHandler;
    }

    @Override
    protected XmlLoadResult doInBackground(Void... params) {
        XmlLoadResult result = XmlLoadResult.LOADED;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlr = sp.getXMLReader();
            // External entity resolution is switched off where the parser allows it; a parser that
            // rejects these features is still used, unchanged.
            try {
                xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support toggling external entity resolution
            }
            xmlr.setContentHandler(_handler);

            xmlr.parse(new InputSource(new URL(_sourceUrl).openStream()));
        } catch (IOException ioException) {
            Log.e("E", "XmlLoadTask IO Error: " + ioException.getMessage());
            result = XmlLoadResult.NETWORK_ERROR;
        } catch (Exception exception) {
            Log.d("E", "XmlLoadTask: " + exception.getMessage());
            result = XmlLoadResult.PARSE_ERROR;
        }

        return result;
    }

    @Override
    protected void onPostExecute(XmlLoadResult result) {
        // A handler that received some events before a failure is still what the error callbacks
        // get, so it may hold partial data.
        if(_loadHandler != null) {
            switch(result) {
                case NETWORK_ERROR:
                    _loadHandler.onNetworkError(_handler);
                    break;
                case PARSE_ERROR:
                    _loadHandler.onParseError(_handler);
                    break;
                case LOADED:
                default:
                    _loadHandler.onXmlLoaded(_handler);
                    break;
            }
        }
    }
}
