package com.talvetix.loader;

import android.content.Context;
import android.util.Log;

import com.talvetix.xml.XmlItemHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads XML data through CachedFileLoader and builds T from one or more SAX handlers. With several
 * handlers, the first one that parses at least one item wins.
 */
public abstract class CachedXmlLoader<T> extends CachedFileLoader<T> {
    private static final String TAG = CachedXmlLoader.class.getSimpleName();

    private List<? extends XmlItemHandler> _xmlItemHandlers;

    /**
     * Uses a default cache time of 21600000 ms, which is 6 h × 3600 s × 1000 ms.
     */
    public CachedXmlLoader(Context context, String cacheFilename, String dataLink, XmlItemHandler xmlItemHandler) {
        // default cache time of six hours
        this(context, cacheFilename, DEFAULT_CACHE_TIME, dataLink, Arrays.asList(xmlItemHandler));
    }

    public CachedXmlLoader(Context context, String cacheFilename, long cacheTime, String dataLink, XmlItemHandler xmlItemHandler) {
        this(context, cacheFilename, cacheTime, dataLink, Arrays.asList(xmlItemHandler));
    }

    public CachedXmlLoader(Context context, int cacheVersion, String cacheFilename, String dataLink, XmlItemHandler xmlItemHandler) {
        this(context, cacheVersion, cacheFilename, dataLink, Arrays.asList(xmlItemHandler));
    }

    public CachedXmlLoader(Context context, String cacheFilename, long cacheTime, String dataLink, List<? extends XmlItemHandler> xmlItemHandlers) {
        super(context, cacheFilename, cacheTime, dataLink);

        // An empty list is allowed, and the handler is then created on first parse. A null list
        // fails with a NullPointerException in createFromStream.
        _xmlItemHandlers = xmlItemHandlers;
    }

    public CachedXmlLoader(Context context, int cacheVersion, String cacheFilename, String dataLink, List<? extends XmlItemHandler> xmlItemHandlers) {
        super(context, cacheVersion, cacheFilename, dataLink);

        _xmlItemHandlers = xmlItemHandlers;
    }

    @Override
    protected T createFromStream(InputStream is) {
        // Returns null on a parse failure (with several handlers, when none of them parses) or when
        // no handler is available. It also returns null when createFromXmlHandler itself returns null.
        T loaderData = null;

        // if you construct with no handlers, one will be created at load time (background)
        if (_xmlItemHandlers.size() == 0) {
            XmlItemHandler xmlItemHandler = createXmlItemHandlerInBackground();

            if (xmlItemHandler == null) {
                return null;
            }

            // Caches the created handler, so later loads reuse the same instance instead of
            // creating a new one.
            _xmlItemHandlers = Arrays.asList(xmlItemHandler);
        }

        if (_xmlItemHandlers.size() == 1) {
            XmlItemHandler xmlItemHandler = _xmlItemHandlers.get(0);

            try {
                // A new parser is created on every load, so no parser state leaks between loads.
                XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                xr.setContentHandler(xmlItemHandler);

                InputSource iSource = new InputSource(is);
                String customEncoding = xmlItemHandler.getCustomEncoding();
                if (customEncoding != null) {
                    // Overrides the encoding the parser would otherwise detect from the stream or
                    // the XML declaration.
                    iSource.setEncoding(customEncoding);
                }

                xr.parse(iSource);
            } catch (SAXException se) {
                Log.e(TAG, "SAXException parsing data: " + se.getMessage());
                return null;
            } catch (ParserConfigurationException pce) {
                Log.e(TAG, "ParserConfigurationException parsing data: " + pce.getMessage());
                return null;
            } catch (IOException ioe) {
                Log.e(TAG, "IOException parsing data: " + ioe.getMessage());
                return null;
            }

            loaderData = createFromXmlHandler(xmlItemHandler);
        } else {    // multiple handlers
            // since loading data from stream and parsing can only happen once
            // and it's possible the same input source may work for one handler and not for another
            // load all the data as a string then create a string reader for each handler

            String inputString = loadString(is);
            // A read failure ends the load with null before any handler runs.
            if (inputString == null) {
                return null;
            }

            XmlItemHandler lastHandler = null;
            for (XmlItemHandler xmlItemHandler : _xmlItemHandlers) {
                try {
                    XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    xr.setContentHandler(xmlItemHandler);

                    // Each handler gets a fresh reader over the same string, because the stream
                    // can only be consumed once.
                    InputSource iSource = new InputSource(new StringReader(inputString));
                    String customEncoding = xmlItemHandler.getCustomEncoding();
                    // The encoding is set here, but the input is already characters, so it may
                    // have no effect.
                    if (customEncoding != null) {
                        iSource.setEncoding(customEncoding);
                    }

                    xr.parse(iSource);
                } catch (SAXException se) {
                    Log.e(TAG, "SAXException parsing data: " + se.getMessage());
                    // A handler that fails to parse is skipped, and the next handler is tried.
                    continue;
                } catch (ParserConfigurationException pce) {
                    Log.e(TAG, "ParserConfigurationException parsing data: " + pce.getMessage());
                    return null;
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException parsing data: " + ioe.getMessage());
                    return null;
                }

                // only send this handler to createFromXmlHandler if it has valid/parsed data
                if (xmlItemHandler.size() > 0) {
                    return createFromXmlHandler(xmlItemHandler);
                } else {
                    // Remembers the handler that parsed nothing, so the loader can still read
                    // non-item data from it.
                    lastHandler = xmlItemHandler;
                }
            }

            // since there was no valid data, just pass the last handler
            // in case the loader makes use of other data besides the parsed data (like timestamps)
            if (lastHandler != null) {
                // This is only reached when every handler produced zero items. The last handler in
                // list order is the one used.
                loaderData = createFromXmlHandler(lastHandler);
            }
        }

        return loaderData;
    }

    /**
     * Subclasses override this to build a handler lazily on the loading thread. Returning null
     * makes the load yield null.
     */
    protected XmlItemHandler createXmlItemHandlerInBackground() {
        return null;
    }

    /**
     * Decodes with the platform default charset, so a custom encoding is not applied here.
     */
    private static String loadString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators, so each line gets a line feed back, which is
                // how the XML parser reads every line end anyway.
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while loading data.", e);
            return null;
        }

        return sb.toString();
    }

    /**
     * Returns the loaded object of type <T> built from the given XmlItemHandler
     * @param xmlItemHandler The XmlItemHandler built from the data stream.
     * @return A valid object of type T or null if the data isn't valid.
     */
    protected abstract T createFromXmlHandler(XmlItemHandler xmlItemHandler);
}
