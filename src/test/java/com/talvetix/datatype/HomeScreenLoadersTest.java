/*
 * Tests three home-screen loaders by running each loader's loadInBackground directly on the test
 * thread against XML samples on the test classpath. The schedule test works out where "now" falls
 * in the week in the feed's time zone and compares that with the current show. The ticker and
 * image panel tests check fields and order. The panel tests cover three feed layouts, plus a
 * layout whose attributes are split across lines.
 */
package com.talvetix.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's loaders: on-air schedule, sports ticker and image panels, given sample links. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenLoadersTest {
    /**
     * Robolectric's application context, which every loader needs; the loaders here only read from
     * the links they are given.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * Turns a sample's classpath location under /samples/ into a URL string the loaders can open;
     * a missing sample makes getResource return null, so the test fails with a
     * NullPointerException here.
     */
    private String link(String sample) {
        return getClass().getResource("/samples/" + sample).toString();
    }

    @Test
    public void onAirScheduleFindsTheShowOnNowInTheFeedsTimeZone() {
        // loadInBackground is called directly, so the feed is parsed synchronously before any
        // assertion runs.
        Schedule schedule = new Schedule.ScheduleLoader(_context, link("onair.xml")).loadInBackground();

        // timezone="-3" is the fourth zone, Pacific
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("US/Pacific"));
        // Milliseconds since Monday 00:00 in Pacific time. DAY_OF_WEEK runs Sunday=1..Saturday=7,
        // so (d+5)%7 maps Monday to 0 and Sunday to 6. Example: Wednesday (4) gives 2 days; at
        // 10:30:15 that is ((2*24+10)*60+30)*60000 + 15000 = 210615000 ms. The current second's
        // milliseconds are dropped.
        long sinceMonday = ((((now.get(Calendar.DAY_OF_WEEK) + 5) % 7) * 24L + now.get(Calendar.HOUR_OF_DAY)) * 60
                + now.get(Calendar.MINUTE)) * 60000L + now.get(Calendar.SECOND) * 1000L;
        Show show = schedule.getCurrentShow();
        // the "rest" show runs from the first second of the week to its end; the row with a bad start is left out
        assertEquals("http://station.example/rest.png", show.getImageLink());
        assertEquals("http://station.example/rest", show.getLink());
        // A start time of 1000 is one second after the week begins.
        assertEquals(1000, show.getStartTime());
        // 604800000 ms is one week (7*24*3600*1000), so the time remaining is the rest of the
        // week; the 60000 ms delta allows for the minute boundary between this reading and the
        // loader's.
        assertEquals(604800000L - sinceMonday, show.getTimeRemaining(), 60000);
    }

    @Test
    public void ticker() {
        List<TickerItem> items = new TickerItem.TickerItemLoader(_context, link("ticker.xml")).loadInBackground();

        // The sample holds two games and the list keeps their feed order: a finished game first,
        // then one not yet played.
        assertEquals(2, items.size());
        TickerItem game = items.get(0);
        assertEquals("CFB", game.getSportTitle());
        assertEquals("Ohio State", game.getVisitingTeamName());
        assertEquals("31", game.getVisitingTeamScore());
        assertEquals("IOWA", game.getHomeTeamName());
        assertEquals("24", game.getHomeTeamScore());
        assertEquals("10/20", game.getDate());
        assertEquals("Final", game.getStatus());
        TickerItem next = items.get(1);
        assertEquals("NFL", next.getSportTitle());
        assertEquals("DAL", next.getVisitingTeamName());
        assertEquals("10/21", next.getDate());
        assertEquals("8:30 PM", next.getTime());
        assertEquals("Pre-Game", next.getStatus());
    }

    /**
     * The loader is given the sample's file name as well as its link; the name is the second
     * argument and the link the third.
     */
    private List<ImagePanel> panels(String sample) {
        return new ImagePanel.ImagePanelLoader(_context, sample, link(sample)).loadInBackground();
    }

    @Test
    public void panelsInEachOfTheThreeForms() {
        // In the plain panel layout a panel without a link gets an empty string rather than null,
        // does not open outside the app, and panel indexes start at 1.
        List<ImagePanel> panels = panels("panels.xml");
        assertEquals(2, panels.size());
        assertEquals("http://station.example/p1.jpg", panels.get(0).getImageUrl());
        assertEquals("http://station.example/win", panels.get(0).getLinkUrl());
        assertTrue(panels.get(0).openLinkOutsideOfApp());
        assertEquals(1, panels.get(0).getPanelIndex());
        assertEquals("", panels.get(1).getLinkUrl());
        assertFalse(panels.get(1).openLinkOutsideOfApp());
        assertEquals(2, panels.get(1).getPanelIndex());

        // The jpg layout yields two panels; the first has a link but keeps it inside the app.
        List<ImagePanel> jpgs = panels("panels_jpg.xml");
        assertEquals(2, jpgs.size());
        assertEquals("http://station.example/j1.jpg", jpgs.get(0).getImageUrl());
        assertEquals("http://station.example/j", jpgs.get(0).getLinkUrl());
        assertFalse(jpgs.get(0).openLinkOutsideOfApp());
        assertEquals("http://station.example/j2.jpg", jpgs.get(1).getImageUrl());

        // The RSS layout yields one panel, with the image and link taken from its item.
        List<ImagePanel> rss = panels("panels_rss.xml");
        assertEquals(1, rss.size());
        assertEquals("http://station.example/r1.jpg", rss.get(0).getImageUrl());
        assertEquals("http://station.example/r", rss.get(0).getLinkUrl());
    }

    @Test
    public void panelsWithAttributesOnSeparateLines() {
        // The same data as the jpg layout, but with each attribute on its own line; the parser
        // must still pair the image with its link.
        List<ImagePanel> jpgs = panels("panels_jpg_lines.xml");
        assertEquals(1, jpgs.size());
        assertEquals("http://station.example/j1.jpg", jpgs.get(0).getImageUrl());
        assertEquals("http://station.example/j", jpgs.get(0).getLinkUrl());
    }
}
