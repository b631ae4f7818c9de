/*
 * Validates a JSON recurrence rule and renders it as an RRULE string for a calendar intent.
 * parseFromJson checks frequency against the four allowed values and reads the interval. Depending
 * on the frequency, it reads only the matching day or month list, converting the numbers to
 * strings with range checks and dropping duplicates. getRRule then joins FREQ, an optional
 * INTERVAL and each non-empty list as KEY=a,b; segments, so it relies on parseFromJson having run
 * first.
 */
package com.garrotor.advert.mraidtypes;

import android.util.SparseBooleanArray;

import com.garrotor.advert.JSONUtils;
import com.garrotor.advert.Logger;
import com.garrotor.advert.MissingPropertyException;
import com.garrotor.advert.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarRepeatRule {
    private static final String[] FREQUENCY_VALID_VALUES = new String[] {"daily", "weekly", "monthly", "yearly"};
    
    private String frequency;
    /**
     * Read from JSON with -1 as the fallback; addRRuleInterval writes INTERVAL only when the value
     * is above -1.
     */
    private int interval;
    private List<String> daysInWeek;
    private List<String> daysInMonth;
    private List<String> daysInYear;
    private List<String> monthsInYear;
    
    public void parseFromJson (String json) throws JSONException, MissingPropertyException {
        JSONObject obj = new JSONObject(json);
        parseFromJson (obj);
    }
    
    public void parseFromJson (JSONObject obj) throws JSONException, MissingPropertyException, IllegalArgumentException {
        frequency = JSONUtils.getStringParam(obj, "frequency", "");
        // An empty or absent frequency skips all further parsing, and getRRule then returns an
        // empty string.
        if (frequency.length() > 0) {
            if (Utils.isValidValue(frequency, FREQUENCY_VALID_VALUES) == false) {
                frequency = "";
                throw new IllegalArgumentException("Frequency value is invalid");
            }
            
            try {
                interval = JSONUtils.getIntParam(obj, "interval", -1);
            } catch (JSONException e) {
                throw new IllegalArgumentException ("Invalid interval value");
            }

            // Only the list that matches the frequency is read; for example, a weekly rule ignores
            // daysInMonth even if it is present.
            if (frequency.equals("weekly")) {
                int[] daysInWeekIntArray = JSONUtils.getIntArray(obj, "daysInWeek");
                if (daysInWeekIntArray.length > 0) {
                    daysInWeek = convertDaysInWeekToStrings(daysInWeekIntArray);
                }
            } else if (frequency.equals("monthly")) {
                int[] daysInMonthIntArray = JSONUtils.getIntArray(obj, "daysInMonth");
                if (daysInMonthIntArray.length > 0) {
                    // months: up to 31 days, positive and negative values allowed
                    daysInMonth = convertIntToStrings(daysInMonthIntArray, -31, 31, false);
                }
            } else if (frequency.equals("yearly")) {
                int[] daysInYearIntArray = JSONUtils.getIntArray(obj, "daysInYear");
                if (daysInYearIntArray.length > 0) {
                    // year days: up to 366 days, positive and negative values allowed
                    daysInYear = convertIntToStrings(daysInYearIntArray, -366, 366, false);
                }
                
                int[] monthsInYearIntArray = JSONUtils.getIntArray(obj, "monthsInYear");
                if (monthsInYearIntArray.length > 0) {
                    // Months accept only 1 to 12, and zero is rejected because it is out of range
                    // anyway.
                    monthsInYear = convertIntToStrings(monthsInYearIntArray, 1, 12, false);
                }
            }
        }
    }
    
    /**
     * Rejects the whole array on the first value outside minValue..maxValue, or on a zero unless
     * zeroAllowed is set, and keeps each value once in first-seen order; for example, [5, -1, 5]
     * with -31..31 gives ["5", "-1"].
     */
    private List<String> convertIntToStrings (int[] days, int minValue, int maxValue, boolean zeroAllowed) {
        List<String> ret = new ArrayList<String>();
        SparseBooleanArray isAdded = new SparseBooleanArray();
        for (int d: days) {
            if (d < minValue || d > maxValue || (d == 0 && zeroAllowed == false)) {
                throw new IllegalArgumentException("Invalid value: " + d);
            } else {
                if (isAdded.get(d) == false) {
                    ret.add(String.valueOf(d));
                    isAdded.put(d, true);
                }
            }
        }
        return ret;
    }
    
    /**
     * Maps 0..6 to SU..SA, rejects anything else and drops repeats; [1, 3, 1] becomes ["MO",
     * "WE"].
     */
    private List<String> convertDaysInWeekToStrings (int[] daysInWeekIntArray) throws IllegalArgumentException {
        String[] strings = new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        List<String> ret = new ArrayList<String>();
        SparseBooleanArray isAdded = new SparseBooleanArray();
        for (int day: daysInWeekIntArray) {
            if (day < 0 || day >= strings.length) {
                throw new IllegalArgumentException("Invalid day number: " + day);
            } else {
                if (isAdded.get(day) == false) {
                    ret.add(strings[day]);
                    isAdded.put(day, true);
                }
            }
        }
        return ret;
    }
    
    /**
     * Every segment ends with a semicolon, including the last; for example, weekly with interval 2
     * and days [1, 3] gives FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;.
     */
    public String getRRule () {
        String ret = "";
        if (frequency.length() == 0) {
            ret = "";
        } else {
            String daysString;
            StringBuilder sb = new StringBuilder();
            
            if (frequency.equals("daily")) {
                sb.append("FREQ=DAILY;");
                addRRuleInterval(sb);
            } else if (frequency.equals("weekly")) {
                sb.append("FREQ=WEEKLY;");
                addRRuleInterval(sb);
                daysString = getDaysString("BYDAY", daysInWeek);
                if (daysString != null) {
                    sb.append(daysString);
                }
            } else if (frequency.equals("monthly")) {
                sb.append("FREQ=MONTHLY;");
                addRRuleInterval(sb);
                daysString = getDaysString("BYMONTHDAY", daysInMonth);
                if (daysString != null) {
                    sb.append(daysString);
                }
            } else if (frequency.equals("yearly")) {
                sb.append("FREQ=YEARLY;");
                addRRuleInterval(sb);
                daysString = getDaysString("BYYEARDAY", daysInYear);
                if (daysString != null) {
                    sb.append(daysString);
                }
                
                String monthsString = getDaysString("BYMONTH", monthsInYear);
                if (monthsString != null) {
                    sb.append(monthsString);
                }
            }


            
            Logger.logDebug("MRAID CalendarEvent RRULE: " + sb.toString());
            ret = sb.toString(); 
        }
        return ret;
    }
    
    /**
     * Returns null for a null or empty list so callers append nothing; otherwise joins the values
     * with commas and closes with a semicolon, as in BYMONTH=1,6;.
     */
    private String getDaysString(String key, List<String> days) {
        String daysString;
        if (days == null || days.size() == 0) {
            daysString = null;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(key);
            sb.append("=");
            int daysLen = days.size();
            int counter = 0;
            for (String d: days) {
                sb.append(d);
                // Commas go only between values, so the last value is followed directly by the
                // semicolon.
                if (counter < daysLen - 1) {
                    sb.append(",");
                }
                counter++;
            }
            sb.append(";");
            daysString = sb.toString();
        }
        return daysString;
    }
    
    private void addRRuleInterval(StringBuilder sb) {
        if (interval > -1) {
            sb.append("INTERVAL=" + interval + ";");
        }
    }
}
