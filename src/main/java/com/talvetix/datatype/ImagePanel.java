/*
 * Loads image panels for an app from an XML source through a cached loader and turns each parsed
 * item into an immutable, parcelable panel. Each panel holds an image URL, a click URL, an
 * outside-the-app flag and a one-based position. ImagePanelLoader hands the base loader three item
 * handlers, one per accepted format, and createFromXmlHandler then reads each parsed item by
 * trying those formats in turn. The identifier constants at the bottom are shared by the handlers
 * and the reading loop, so a tag read in the loop must also be listed in the matching
 * expected-tags list.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePanel implements Parcelable {
    /**
     * creates a database query string for the loader to load all panels for this app
     *
     * @param app_id the app id
     * @return the database query string
     */
    public static String getQueryString(int app_id) {
        // The select aliases image, url and redirect match XML_IMAGE, XML_URL and XML_REDIRECT.
        // Ordering by panel_id fixes the order that later becomes each panel's index, and app_id
        // is appended as a plain decimal number.
        return "https://appdata.example/app/query.php?field=panel&myusername=sampleuser&mypassword=YOUR_PASSWORD"
                + "&selqry=image_link%20as%20image,%20url_link%20as%20url,%20redirect%20from%20panels%20where%20app_id"
                + "%20=%20" + app_id + "%20order%20by%20panel_id";
    }

    public static class ImagePanelLoader extends CachedXmlLoader<List<ImagePanel>> {
        private static final long CACHE_TIME = 0;

        public ImagePanelLoader(Context context, int app_id) {
            // Both data-source constructors pass the same three handlers, so the panel, jpg and
            // RSS item elements are all recognised whichever source is used.
            super(context, CACHE_FILENAME, CACHE_TIME, getQueryString(app_id), Arrays.asList(
                    new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS),
                    new GenericXmlItemHandler(XML_ITEM_TAG_JPG, EXPECTED_TAGS_JPG),
                    new GenericXmlItemHandler(XML_ITEM_TAG_RSS, EXPECTED_TAGS_RSS)));
        }

        public ImagePanelLoader(Context context, String dataLink) {
            // Uses the shared "panels" cache file; the three-argument form below takes the cache
            // file name from the caller instead.
            this(context, CACHE_FILENAME, dataLink);
        }

        public ImagePanelLoader(Context context, String cacheName, String dataLink) {
            super(context, cacheName, CACHE_TIME, dataLink, Arrays.asList(
                    new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS),
                    new GenericXmlItemHandler(XML_ITEM_TAG_JPG, EXPECTED_TAGS_JPG),
                    new GenericXmlItemHandler(XML_ITEM_TAG_RSS, EXPECTED_TAGS_RSS)));
        }

        @Override
        protected List<ImagePanel> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // The list is sized for every parsed item, but items matching no format are skipped
            // and leave it shorter.
            final ArrayList<ImagePanel> items = new ArrayList<ImagePanel>(xmlItemHandler.size());

            for (int i = 0; i < xmlItemHandler.size(); i++) {
                String jpgUrl, clickUrl;
                final boolean openLinkOutsideOfApp;

                // try the panel format first, then the jpg attribute format, then the RSS item format
                jpgUrl = xmlItemHandler.getValueForIndex(i, XML_IMAGE);
                if (jpgUrl != null) {
                    clickUrl = xmlItemHandler.getValueForIndex(i, XML_URL);
                    // Only "y" in any case turns on opening outside the app, so "Y" counts but
                    // "yes" or a missing redirect value does not.
                    openLinkOutsideOfApp = "y".equalsIgnoreCase(xmlItemHandler.getValueForIndex(i, XML_REDIRECT));
                } else {
                    final String jpgImage = xmlItemHandler.getValueForIndex(i, XML_JPG_IMAGE);

                    if (jpgImage != null) {
                        jpgUrl = jpgImage;
                        clickUrl = xmlItemHandler.getValueForIndex(i, XML_JPG_LINK);
                        // The jpg and RSS formats carry no redirect value, so their links always
                        // open inside the app.
                        openLinkOutsideOfApp = false;
                    } else {
                        final String imageUrl = xmlItemHandler.getValueForIndex(i, XML_RSS_IMAGE);

                        if (imageUrl != null) {
                            jpgUrl = imageUrl;
                            clickUrl = xmlItemHandler.getValueForIndex(i, XML_RSS_LINK);
                            openLinkOutsideOfApp = false;
                        } else {
                            // An item with none of the three image values yields no panel.
                            continue;
                        }
                    }
                }

                // The index is one-based and comes from the item's position, not from the count of
                // kept panels, so skipping leaves gaps: if the second of three items has no image,
                // the panels get indexes 1 and 3.
                items.add(new ImagePanel(i + 1, jpgUrl, clickUrl, openLinkOutsideOfApp));
            }

            return items;
        }
    }

    public static final Creator<ImagePanel> CREATOR = new Creator<ImagePanel>() {
        @Override
        public ImagePanel createFromParcel(Parcel source) {
            return new ImagePanel(source);
        }

        @Override
        public ImagePanel[] newArray(int size) {
            return new ImagePanel[size];
        }
    };


    private final String _imageUrl;
    private final String _linkUrl;
    private final boolean _openLinkOutsideOfApp;
    private final int _panelIndex;

    private ImagePanel(int panelIndex, String imageUrl, String linkUrl, boolean openLinkOutsideOfApp) {
        _panelIndex = panelIndex;
        _imageUrl = imageUrl;
        // Normalising a missing link to "" means getLinkUrl never returns null; the image URL is
        // stored as given.
        if (linkUrl == null) {
            _linkUrl = "";
        } else {
            _linkUrl = linkUrl;
        }
        _openLinkOutsideOfApp = openLinkOutsideOfApp;
    }

    private ImagePanel(Parcel in) {
        //be sure to maintain the same order for reading in as writing out
        _imageUrl = in.readString();
        _linkUrl = in.readString();
        // Reads back the byte written by writeToParcel, where 1 means true and 0 false.
        _openLinkOutsideOfApp = in.readByte() == 1;
        _panelIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //be sure to maintain the same order for reading in as writing out
        dest.writeString(_imageUrl);
        dest.writeString(_linkUrl);
        dest.writeByte((byte) (_openLinkOutsideOfApp ? 1 : 0));
        dest.writeInt(_panelIndex);
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public boolean openLinkOutsideOfApp() {
        return _openLinkOutsideOfApp;
    }

    public int getPanelIndex() {
        return _panelIndex;
    }

    private static final String CACHE_FILENAME = "panels";
    private static final String XML_ITEM_TAG = "panel";
    private static final String XML_ITEM_TAG_JPG = "jpg";

    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("image");
    private static final ValueIdentifier XML_REDIRECT = new ValueIdentifier("redirect");
    private static final ValueIdentifier XML_URL = new ValueIdentifier("url");

    /**
     * Static fields initialise in textual order, so these lists must stay below the identifiers
     * they contain; moved above them, they would capture nulls.
     */
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_IMAGE, XML_REDIRECT, XML_URL);

    private static final ValueIdentifier XML_JPG_IMAGE = ValueIdentifier.valueIdentifierForItemAttribute("image");
    private static final ValueIdentifier XML_JPG_LINK = ValueIdentifier.valueIdentifierForItemAttribute("link");

    private static final List<ValueIdentifier> EXPECTED_TAGS_JPG = Arrays.asList(XML_JPG_IMAGE, XML_JPG_LINK);

    private static final String XML_ITEM_TAG_RSS = "item";
    /**
     * The RSS image is found through the media:content element together with "url", while the RSS
     * link is the item's plain link element.
     */
    private static final ValueIdentifier XML_RSS_IMAGE = new ValueIdentifier("media:content", "url");
    private static final ValueIdentifier XML_RSS_LINK = new ValueIdentifier("link");

    private static final List<ValueIdentifier> EXPECTED_TAGS_RSS = Arrays.asList(XML_RSS_IMAGE, XML_RSS_LINK);
}
