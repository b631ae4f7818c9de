/*
 * Holds named app info entries, each with an action type and a value, and loads them for an app
 * from an XML query through a cached loader. InfoItemLoader reads the iName, iFunction and iValue
 * values of each item element. It parses the function value as a number and maps it to an InfoType
 * through the enum's reverse map. Each InfoType pairs a numeric code used in the data with a
 * string resource id, which is zero for two of the types.
 */
package com.talvetix.datatype;

import android.content.Context;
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

public class InfoItem {
    private String _name;
    private InfoType _infoType;
    private String _value;

    public enum InfoType implements EnumConverter<InfoType, Integer> {
        OPENSWEBSITE(201, R.string.localytics_web_inside_info),
        OPENSEMAIL(202, R.string.localytics_email_info),
        CALLSNUMBER(203, R.string.localytics_call_info),
        SENDSTEXT(204, R.string.localytics_text_info),
        JUSTTEXT(205, 0),
        OPENSITEEXTERN(211, R.string.localytics_web_outside_info),
        SHAREIMAGELINK(221, 0);

        /**
         * Built from the enum class, this map looks up constants by their numeric code for both
         * getForValue and convert(Integer).
         */
        private static ReverseEnumMap<InfoType, Integer> REVERSEMAP = new ReverseEnumMap<InfoType, Integer>(InfoType.class);

        public static InfoType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;
        private final int _eventId;

        private InfoType(int value, int eventId) {
            _value = value;
            _eventId = eventId;
        }

        public int getValue() {
            return _value;
        }

        public int getEventId() {
            return _eventId;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        @Override
        public InfoType convert(Integer val) {
            return REVERSEMAP.get(val);
        }
    }

    public static String getQueryString(int app_id) {
        // The aliases iName, iFunction and iValue match TAG_NAME, TAG_INFO_TYPE and TAG_VALUE, and
        // ordering by infoitem_id keeps the loaded list in that order.
        return "https://appdata.example/app/query.php?field=item&myusername=sampleuser&mypassword=YOUR_PASSWORD" +
                "&selqry=infoitem_name%20as%20iName,%20infoitem_function%20as%20iFunction,%20infoitem_action%20as" +
                "%20iValue%20FROM%20infoitems%20where%20app_id%20=" + app_id + "%20order%20by%20infoitem_id";
    }

    private static String TAG_ITEM = "item";
    private static ValueIdentifier TAG_NAME = new ValueIdentifier("iName");
    private static ValueIdentifier TAG_INFO_TYPE = new ValueIdentifier("iFunction");
    private static ValueIdentifier TAG_VALUE = new ValueIdentifier("iValue");

    /**
     * Must stay below the three identifiers, since static fields initialise in textual order.
     */
    private static List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(TAG_NAME, TAG_INFO_TYPE, TAG_VALUE);

    public static class InfoItemLoader extends CachedXmlLoader<List<InfoItem>> {
        private static final String TAG = InfoItemLoader.class.getSimpleName();

        private static final String CACHE_FILENAME = "infoitems";
        private static final long CACHE_TIME = 0;

        public InfoItemLoader(Context context, int app_id) {
            super(context, CACHE_FILENAME, CACHE_TIME, getQueryString(app_id), new GenericXmlItemHandler(TAG_ITEM, EXPECTED_TAGS));
        }

        @Override
        protected List<InfoItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            final ArrayList<InfoItem> items = new ArrayList<InfoItem>(xmlItemHandler.size());

            for (int i = 0; i < xmlItemHandler.size(); i++) {
                // 0 is the fallback code when the value is missing, empty or not a number. No
                // constant uses 0, so such items get whatever the reverse map returns for an
                // unknown code.
                int infoType = 0;
                final String infoTypeString = xmlItemHandler.getValueForIndex(i, TAG_INFO_TYPE);

                if (infoTypeString != null && infoTypeString.length() > 0) {
                    try {
                        // For example "202" maps to OPENSEMAIL, while "abc" is logged and leaves
                        // 0.
                        infoType = Integer.parseInt(infoTypeString);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "NumberFormatException reading info type from info item: " + infoTypeString);
                    }
                }

                // Every parsed item is kept, even with a missing name, value or type, so the
                // result has exactly one entry per item.
                items.add(new InfoItem(xmlItemHandler.getValueForIndex(i, TAG_NAME), InfoType.getForValue(infoType), xmlItemHandler.getValueForIndex(i, TAG_VALUE)));
            }

            return items;
        }
    }

    public InfoItem(String name, InfoType infoType, String value) {
        _name = name;
        _infoType = infoType;
        _value = value;
    }

    @Override
    public String toString() {
        // Turns each two-character backslash-n sequence in the stored name into a real line break,
        // so "A\nB" as typed in the data displays on two lines. The name must not be null here.
        return _name.replace("\\n", "\n");
    }

    /**
     * @return the name of this InfoItem
     */
    public String getName() {
        return _name;
    }

    public InfoType getType() {
        return _infoType;
    }

    public String getValue() {
        return _value;
    }

}
