/*
 * Models one navigation entry of the app and loads lists of them from an XML query feed. Each
 * loader builds a query URL, and a GenericXmlItemHandler parses the reply using the tags in
 * EXPECTED_TAGS. createFromXmlHandler then turns each parsed row into an immutable NavigationItem,
 * mapping the numeric function code to a NavigationType. Items also travel between Android
 * components as Parcels, so writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.talvetix.corelibrary.R;
import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The interface items that form the navigation of the app.  Each NavigationItem specifies a
 * destination - a list of headlines, a webpage, etc.
 */
public class NavigationItem implements Parcelable {
    /**
     * Put before a non-empty image name by getImageName, so the feed name "home" becomes
     * "nav_home".
     */
    private static final String RESOURCE_PREFIX = "nav_";
    private static final String XML_ITEM_TAG = "navigation";

    public final static Parcelable.Creator<NavigationItem> CREATOR = new Parcelable.Creator<NavigationItem>() {
        @Override
        public NavigationItem createFromParcel(Parcel source) {
            return new NavigationItem(source);
        }

        @Override
        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };

    /**
     * Each identifier names a column alias in the select list of the query strings below, such as
     * "nName" for navitem_name; a renamed alias must be changed in both places.
     */
    private static final ValueIdentifier XML_NAME =           new ValueIdentifier("nName");
    private static final ValueIdentifier XML_IMAGE_NAME =     new ValueIdentifier("nImage");
    private static final ValueIdentifier XML_NAVIGATION_TYPE = new ValueIdentifier("nFunction");
    private static final ValueIdentifier XML_VALUE =          new ValueIdentifier("nValue");
    private static final ValueIdentifier XML_USE_ALT_IMAGE =  new ValueIdentifier("usealtimage");
    private static final ValueIdentifier XML_ITEM_ID =        new ValueIdentifier("altid");
    private static final ValueIdentifier XML_XML_NODE_NAMES_ID = new ValueIdentifier("nNodeLink");
    private static final List<ValueIdentifier> EXPECTED_TAGS =
            Arrays.asList(XML_NAME, XML_IMAGE_NAME, XML_NAVIGATION_TYPE, XML_VALUE, XML_USE_ALT_IMAGE, XML_ITEM_ID, XML_XML_NODE_NAMES_ID);

    /**
     * Builds the request for the items under one root, in item id order; appId and rootId are
     * appended as plain numbers.
     */
    private static String getQueryStringWithRootId(int appId, int rootId) {
        return "https://feeds.example/app/query.php?field=navigation&myusername=YOUR_USERNAME&mypassword=YOUR_PASSWORD&selqry=" +
                "navitem_name%20as%20nName,%20image_name%20as%20nImage,%20function_value%20as%20nFunction," +
                "%20action_value%20as%20nValue,%20use_altimage%20as%20usealtimage,%20navitem_id%20as%20altid%20," +
                "%20nodes_id%20as%20nNodeLink" +
                "%20FROM%20navitems%20where%20app_id%20=" + appId + "%20AND%20root_id=" + rootId +
                "%20order%20by%20navitem_id";
    }

    /**
     * Requests every podcast entry of the app across all roots by filtering on the OPENPODCAST
     * code (106), ordered by root and then item id.
     */
    private static String getPodcastQueryString(int appId) {
        return "https://feeds.example/app/query.php?field=navigation&myusername=YOUR_USERNAME&mypassword=YOUR_PASSWORD&selqry=" +
                "navitem_name%20as%20nName,%20image_name%20as%20nImage,%20function_value%20as%20nFunction," +
                "%20action_value%20as%20nValue,%20use_altimage%20as%20usealtimage,%20navitem_id%20as%20altid%20," +
                "%20nodes_id%20as%20nNodeLink" +
                "%20FROM%20navitems%20where%20app_id%20=" + appId +
                "%20AND%20function_value=" + NavigationType.OPENPODCAST.getValue() +
                "%20order%20by%20root_id,%20navitem_id";
    }


    /**
     * Each constant pairs its numeric code in the feed with a string resource id for an analytics
     * event; 0 marks types that have no event.
     */
    public enum NavigationType implements EnumConverter<NavigationType, Integer> {
        HOMELISTEN(100, R.string.localytics_home_nav),
        ALARMCLOCK(101, R.string.localytics_alarm_nav),
        ALARM_LDR(116, R.string.localytics_alarm_ldr_nav),
        BACKGROUNDPLACE(102, 0),
        OPENWEBSITE(103, R.string.localytics_web_inside_nav),
        OPENINFOPG(104, R.string.localytics_info_nav),
        OPENBLOGPG(105, R.string.localytics_blog_nav),
        OPENPODCAST(106, R.string.localytics_podcast_nav),
        OPENVIDEO(107, R.string.localytics_video_nav),
        CALLNUMBER(108, R.string.localytics_call_nav),
        OPENEMAIL(109, R.string.localytics_email_nav),
        SENDTEXT(110, R.string.localytics_text_nav),
        OPENSCHEDULEPG(111, R.string.localytics_schedule_nav),
        OPENWEBSITEEXT(113, R.string.localytics_web_outside_nav),
        RECO(114, R.string.localytics_open_mic_nav),
        RECORD_LDR(115, R.string.localytics_open_mic_ldr_nav),
        /**
         * Shares its event resource with OPENVIDEO, so the two types report the same event name.
         */
        OPENYOUTUBE(117, R.string.localytics_video_nav),
        SHAREMETA(119, R.string.localytics_share_song_nav),
        LANDINGPAGE(201, R.string.localytics_landing_page_nav),
        LIVIOLAND(202, 0),
        LIVIOPURCH(203, 0),
        QUITAPP(500, R.string.localytics_quit_nav);
        
        /**
         * Reverse lookup from feed code to constant, used by getForValue and convert(Integer).
         */
        private static ReverseEnumMap<NavigationType,Integer> REVERSEMAP = new ReverseEnumMap<NavigationType,Integer>(NavigationType.class);
        
        private final int _value;
        private final int _eventId;
        
        public static NavigationType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private NavigationType(int value, int eventId) {
            _value = value;
            _eventId = eventId;
        }
        
        public int getValue() {
            return _value;
        }

        public int getEventId() { return _eventId; }

        @Override
        public Integer convert() {
            return _value;
        }

        @Override
        public NavigationType convert(Integer from) {
            return REVERSEMAP.get(from);
        }
    }

    private final String _name;
    private final String _imageName;
    private final NavigationType _navType;
    private final String _value;
    private final int _appId;
    private final int _itemIndex;
    private final boolean _useAlternateImage;
    private final int _itemId;
    private final int _xmlNodeNamesId;

    public NavigationItem(int appId, int itemIndex, String name, String imageName, NavigationType navType, String value,
                          boolean useAlternateImage, int itemId, int xmlNodeNamesId) {
        _appId = appId;
        _itemIndex = itemIndex;
        _name = name;
        _imageName = imageName;
        _navType = navType;
        _value = value;
        _useAlternateImage = useAlternateImage;
        _itemId = itemId;
        _xmlNodeNamesId = xmlNodeNamesId;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; the type arrives as its
     * feed code and the flag as a single byte.
     */
    private NavigationItem(Parcel in) {
        _appId = in.readInt();
        _itemIndex = in.readInt();
        _name = in.readString();
        _imageName = in.readString();
        _navType = NavigationType.getForValue(in.readInt());
        _value = in.readString();
        _useAlternateImage = (in.readByte() == 1);
        _itemId = in.readInt();
        _xmlNodeNamesId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_appId);
        dest.writeInt(_itemIndex);
        dest.writeString(_name);
        dest.writeString(_imageName);
        // The type is stored by its feed code and restored with getForValue on the reading side;
        // an unknown type (null) goes as 0, which getForValue maps back to null.
        dest.writeInt(_navType != null ? _navType.getValue() : 0);
        dest.writeString(_value);
        dest.writeByte((byte)(_useAlternateImage ? 1 : 0));
        dest.writeInt(_itemId);
        dest.writeInt(_xmlNodeNamesId);
    }

    @Override
    public String toString() {
        // Turn escaped "\n" sequences in the name into real line breaks
        return _name.replace("\\n", "\n");
    }

    public int getAppId() { return _appId; }
    public int getId() { return _itemId; }
    public String getName() { return _name; }
    public NavigationType getType() { return _navType; }
    public String getValue() { return _value; }
    
    /**
     * Returns the resource name, not the raw feed value: null or empty gives "", otherwise the
     * prefix is added.
     */
    public String getImageName() {
        return (_imageName != null && _imageName.length() > 0) ?
                RESOURCE_PREFIX + _imageName : "";
    }
    
    public boolean shouldUseAlternateImage() { return _useAlternateImage; }

    public int getXmlNodeNamesId() { return _xmlNodeNamesId; }

    /**
     * Keeps every other field, including the item index and id, so the copy still refers to the
     * same feed entry.
     */
    public NavigationItem copyWithNewValue(String newValue) {
        return new NavigationItem(_appId, _itemIndex, _name, _imageName, _navType, newValue, _useAlternateImage, _itemId, _xmlNodeNamesId);
    }


    /**
     * Loads the item list for one root of an app through the cached XML loader.
     */
    public static class NavigationItemLoader extends CachedXmlLoader<List<NavigationItem>> {
        private static final String TAG = NavigationItemLoader.class.getSimpleName();

        /**
         * Passed to CachedXmlLoader as the cache time for every navigation list.
         */
        private static final long CACHE_TIME = 0;
        private final int _appId;

        /**
         * Uses root 0 and therefore cache key "navigation0".
         */
        public NavigationItemLoader(Context context, int appId) {
            this(context, appId, 0);
        }

        public NavigationItemLoader(Context context, int appId, int rootId) {
            // The cache key is the item tag plus the root id, such as "navigation5" for root 5, so
            // each root is cached apart.
            super(context, XML_ITEM_TAG + rootId, CACHE_TIME, getQueryStringWithRootId(appId, rootId),
                    new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS));
            _appId = appId;
        }

        /**
         * Lets subclasses supply their own cache key and query URL while keeping the same parsing.
         */
        protected NavigationItemLoader(Context context, int appId, String id, String url) {
            super(context, id, CACHE_TIME, url,
                    new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS));
            _appId = appId;
        }
        
        @Override
        protected List<NavigationItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Row i of the handler becomes an item with index i.
            ArrayList<NavigationItem> results = new ArrayList<NavigationItem>(xmlItemHandler.size());

            for (int i = 0; i < xmlItemHandler.size(); i++) {
                String itemId = xmlItemHandler.getValueForIndex(i, XML_ITEM_ID);
                String navigationTypeValue = xmlItemHandler.getValueForIndex(i, XML_NAVIGATION_TYPE);
                String nodeNamesId = xmlItemHandler.getValueForIndex(i, XML_XML_NODE_NAMES_ID);

                try {

                    // The index is the row position in the feed, so a skipped row leaves a gap: if
                    // row 1 fails, the list holds items with indexes 0 and 2.
                    NavigationItem navigationItem =
                            new NavigationItem(_appId, i,
                                xmlItemHandler.getValueForIndex(i, XML_NAME),
                                xmlItemHandler.getValueForIndex(i, XML_IMAGE_NAME),
                                NavigationItem.NavigationType.getForValue(Integer.parseInt(navigationTypeValue)),
                                xmlItemHandler.getValueForIndex(i, XML_VALUE),
                                !("0".equals(xmlItemHandler.getValueForIndex(i, XML_USE_ALT_IMAGE))),
                                Integer.parseInt(itemId), Integer.parseInt(nodeNamesId));
                    results.add(navigationItem);

                } catch(NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException reading navigation info: " + navigationTypeValue +
                            " or " + itemId + " or " + nodeNamesId);
                }
            }

            return results;
        }

    }

    /**
     * Reuses the navigation parsing for the podcast query, cached under "podcasts".
     */
    public static class PodcastItemLoader extends NavigationItemLoader {

        public PodcastItemLoader(Context context, int appId) {
            super(context, appId, "podcasts", getPodcastQueryString(appId));
        }

    }
}
