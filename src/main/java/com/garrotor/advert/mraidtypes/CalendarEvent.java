/*
 * Turns a JSON event description from an MRAID creative into field values, and then into an
 * Android calendar insert intent. parseFromJson must run first, because it fills every field that
 * createCalendarIntent reads. It parses the start and end strings through getDate and hands any
 * recurrence object to CalendarRepeatRule. Optional strings default to empty and a missing end is
 * marked with Long.MIN_VALUE, so createCalendarIntent adds an extra only for values that are set.
 */
package com.garrotor.advert.mraidtypes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.garrotor.advert.JSONUtils;
import com.garrotor.advert.MissingPropertyException;
import com.garrotor.advert.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent {
    /**
     * Accepted transparency strings; createCalendarIntent maps "transparent" to free availability
     * and any other accepted value to busy.
     */
    private static final String[] transparencyValues = new String[] {"transparent", "opaque"};
    private String description;
    private long startTime;
    private long endTime;
    private String summary;
    private String location;
    private String transparency;
    private CalendarRepeatRule recurrence;
    public void parseFromJson (String json) throws JSONException, MissingPropertyException, IllegalArgumentException {
        JSONObject obj = new JSONObject (json);
        description = JSONUtils.getStringParam(obj, "description");
        location = JSONUtils.getStringParam(obj, "location", "");
        summary = JSONUtils.getStringParam(obj, "summary", "");
        
        Date date = null;
        String start = JSONUtils.getStringParam(obj, "start");
        date = getDate(start);
        if (date == null) {
            throw new IllegalArgumentException ("Start time is invalid");
        } else {
            startTime = date.getTime();
        }

        String end = JSONUtils.getStringParam(obj, "end", "");
        if (end.length() > 0) {
            date = getDate(end);
            if (date == null) {
                throw new IllegalArgumentException ("End time is invalid");
            } else {
                endTime = date.getTime();
            }
        } else {
            // Long.MIN_VALUE marks "no end", so createCalendarIntent leaves out the end-time
            // extra.
            endTime = Long.MIN_VALUE;
        }
        
        transparency = JSONUtils.getStringParam(obj, "transparency", "");
        if (transparency.length() > 0 && !Utils.isValidValue(transparency, transparencyValues)) {
            // The field is cleared before throwing, so a later createCalendarIntent call adds no
            // availability extra.
            transparency = "";
            throw new IllegalArgumentException ("Transparency value is invalid");
        }

        // Recurrence is optional: a missing or non-object "recurrence", or a JSONException inside
        // it, leaves recurrence null, while an IllegalArgumentException from the rule still
        // propagates to the caller.
        try {
            JSONObject rObj = obj.getJSONObject("recurrence"); 
            CalendarRepeatRule repeatRule = new CalendarRepeatRule();
            try {
                repeatRule.parseFromJson(rObj);
                recurrence = repeatRule;
            } catch (JSONException e) {
                recurrence = null;
            }
        } catch (JSONException e) {
            recurrence = null;
        }
    }
    
    /**
     * Tries the minutes-only pattern and then the one with seconds, and returns the first
     * successful parse, or null when neither matches; a string with seconds fails the first
     * pattern where it expects the zone and is parsed by the second.
     */
    private Date getDate(String dateString) {
        String[] patterns = new String[] {"yyyy-MM-dd'T'HH:mmZZZZZ", "yyyy-MM-dd'T'HH:mm:ssZZZZZ"};
        Date date = null; 
        SimpleDateFormat sdf = null;
        for (String p: patterns) {
            try {
                sdf = new SimpleDateFormat(p, Locale.ENGLISH);
                date = sdf.parse(dateString);
                if (date != null) {
                    break;
                }
            } catch (ParseException e) {
                // do nothing
            }
        }
        
        return date;
    }
    @SuppressLint("NewApi")
    public Intent createCalendarIntent () {
        Intent calIntent = null;
        // Below API 14 no intent is built and null is returned, so callers must check for null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            calIntent = null;
        } else {
            // The JSON description becomes the event title, while summary is put into the event
            // description further down.
            calIntent = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event").setData(Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(Events.TITLE, description);
            if (endTime > Long.MIN_VALUE) {
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            }
            if (summary.length() > 0) {
                calIntent.putExtra(Events.DESCRIPTION, summary);
            }
            if (location.length() > 0) {
                calIntent.putExtra (Events.EVENT_LOCATION, location);
            }
            
            if (transparency.length() > 0) {
                calIntent.putExtra(Events.AVAILABILITY, 
                        transparency.equals("transparent") ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY
                        );
            }
            
            if (recurrence != null) {
                String rRule = recurrence.getRRule();
                if (rRule.length() > 0) {
                    // An empty rule string, as produced for a rule without a frequency, adds no
                    // recurrence extra.
                    calIntent.putExtra("rrule", rRule);
                }
            }
        }
        return calIntent;
    }
}
