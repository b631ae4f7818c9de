/*
 * Builds a weekly radio schedule from an XML feed and finds the show on air now. ScheduleLoader
 * parses each show with its start and end offsets and keys the shows by start in a TreeMap. It
 * also maps the feed's time zone code to one of four zones, or to the device default.
 * getCurrentShow converts the current time in that zone to the same offset scale and finds the
 * latest show that started at or before it.
 */
package com.talvetix.datatype;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Representation of a radio station's schedule.
 */
public class Schedule {

    /**
     * 86,400,000 ms; turns the day of the week into an offset from Monday 00:00.
     */
    private static final long MS_PER_DAY = 24*60*60*1000;

    private static final String XML_ITEM_TAG = "show";
    private static final ValueIdentifier XML_TIME_ZONE = new ValueIdentifier("schedule", "timezone");
    private static final ValueIdentifier XML_IMAGE_LINK = ValueIdentifier.valueIdentifierForItemAttribute("graphic");
    private static final ValueIdentifier XML_LINK = ValueIdentifier.valueIdentifierForItemAttribute("link");
    private static final ValueIdentifier XML_START_TIME = ValueIdentifier.valueIdentifierForItemAttribute("startms");
    private static final ValueIdentifier XML_STOP_TIME = ValueIdentifier.valueIdentifierForItemAttribute("endms");
    private static final List<ValueIdentifier> EXPECTED_TAGS =
            Arrays.asList(XML_IMAGE_LINK, XML_LINK, XML_START_TIME, XML_STOP_TIME);

    /**
     * Indexed by the feed's time zone code: 0 Eastern, 1 Central, 2 Mountain, 3 Pacific.
     */
    private static final TimeZone[] TIME_ZONES =
            new TimeZone[] {
                TimeZone.getTimeZone("US/Eastern"),
                TimeZone.getTimeZone("US/Central"),
                TimeZone.getTimeZone("US/Mountain"),
                TimeZone.getTimeZone("US/Pacific")
            };

    public static class ScheduleLoader extends CachedXmlLoader<Schedule> {
        private static final String TAG = ScheduleLoader.class.getSimpleName();

        public ScheduleLoader(Context context, String scheduleUrl) {
            super(context, "schedule", 0, scheduleUrl,
                    new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS, Arrays.asList(XML_TIME_ZONE)));
        }

        @Override
        protected Schedule createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            int timeZoneIndex = -1;
            String timeZoneString = ((GenericXmlItemHandler) xmlItemHandler).getSingleValue(XML_TIME_ZONE);
            if (timeZoneString != null && timeZoneString.length() > 0) {
                try {
                    // The sign is dropped, so "-2" selects the same zone as "2".
                    timeZoneIndex = Math.abs(Integer.parseInt(timeZoneString));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException reading time zone from schedule feed: " +
                            timeZoneString);
                }
            }

            // Out-of-range or unparsed codes become -1, which selects the device's default zone
            // below.
            if (timeZoneIndex < 0 || timeZoneIndex >= TIME_ZONES.length) {
                Log.e(TAG, "Unknown time zone ID in schedule feed: " + timeZoneIndex);
                timeZoneIndex = -1;
            }

            TreeMap<Long, Show> showTreeMap = new TreeMap<Long, Show>();

            for (int i = 0; i < xmlItemHandler.size(); i++) {
                try {
                    Show show = new Show(
                            xmlItemHandler.getValueForIndex(i, XML_IMAGE_LINK),
                            xmlItemHandler.getValueForIndex(i, XML_LINK),
                            Long.parseLong(xmlItemHandler.getValueForIndex(i, XML_START_TIME)),
                            Long.parseLong(xmlItemHandler.getValueForIndex(i, XML_STOP_TIME)));
                    // Shows are keyed by start time, so a later show with the same start replaces
                    // the earlier one.
                    showTreeMap.put(show.getStartTime(), show);
                } catch (Exception e) {
                    Log.e(TAG, "Exception parsing start or end time value in schedule feed: " +
                            e.getMessage(), e);
                }
            }

            return (timeZoneIndex < 0) ? new Schedule(TimeZone.getDefault(), showTreeMap) :
                                                new Schedule(TIME_ZONES[timeZoneIndex], showTreeMap);
        }

    }

    private final TimeZone _timeZone;
    private final TreeMap<Long, Show> _shows;

    private Schedule(TimeZone timeZone, TreeMap<Long, Show> showTreeMap) {
        _timeZone = timeZone;
        _shows = showTreeMap;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public Show getCurrentShow() {
        // An empty schedule has no current show, and callers get null.
        if (_shows == null || _shows.size() == 0) {
            return null;
        }

        Show currentShow = null;
        Calendar calendar = Calendar.getInstance(_timeZone);
        // Makes Monday 0; Sunday gives -1 here and becomes 6, so the week runs Monday to Sunday.
        int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (dayIndex < 0) {
            dayIndex = 6;
        }

        // Builds milliseconds since Monday 00:00; Wednesday 14:30:00 gives 2*86,400,000 +
        // 52,200,000 = 225,000,000.
        long calendarTime = ((((calendar.get(Calendar.HOUR_OF_DAY) * 60L) +
                    calendar.get(Calendar.MINUTE)) * 60L) +
                    calendar.get(Calendar.SECOND)) * 1000L +
                    dayIndex * MS_PER_DAY;
        // floorEntry() exists from API 9 on; older versions fall back to headMap()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Map.Entry<Long, Show> entry = _shows.floorEntry(calendarTime);
            if (entry != null) {
                currentShow = entry.getValue();
            }
        } else {
            // headMap excludes its bound, so +1 keeps a show that starts exactly now, the same
            // result as floorEntry.
            SortedMap<Long, Show> shows = _shows.headMap(calendarTime+1);
            if (shows != null && shows.size() > 0) {
                currentShow = shows.get(shows.lastKey());
            }
        }
        
        // Before the first start of the week, the first show is used instead of returning null.
        if (currentShow == null) {
            currentShow = _shows.get(_shows.firstKey());
        }

        // Writes into the Show object held in the map, so the same instance keeps the last value
        // set; the value is never below 0.
        currentShow.setTimeRemaining(Math.max(currentShow.getEndTime() - calendarTime, 0));

        return currentShow;
    }

}
