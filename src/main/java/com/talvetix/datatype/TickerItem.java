/*
 * Holds one game line for a sports score ticker, and loads those lines from an XML feed at a link
 * the caller supplies. TickerItemLoader reads each "ticker-entries" item through a
 * GenericXmlItemHandler that is limited to EXPECTED_TAGS. Before building each TickerItem, it
 * normalizes the item's values: team aliases fall back to full names, the date is reformatted, and
 * two college sport codes are renamed. Scores, time and status are kept as the raw strings.
 */
package com.talvetix.datatype;

import android.content.Context;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TickerItem {
	private static final String XML_ITEM_TAG = "ticker-entries";
	/**
	 * Sport comes from an attribute of the item itself. The other identifiers pair a team or
	 * gamestate name with a field name.
	 */
	private static final ValueIdentifier XML_SPORT_TITLE = ValueIdentifier.valueIdentifierForItemAttribute("sport");
	/**
	 * Full display names are read only as fallbacks for when the short alias is missing.
	 */
	private static final ValueIdentifier XML_VISITING_FULL_NAME = new ValueIdentifier("visiting-team", "display_name");
	private static final ValueIdentifier XML_VISITING_NAME = new ValueIdentifier("visiting-team", "alias");
	private static final ValueIdentifier XML_VISITING_SCORE = new ValueIdentifier("visiting-team", "score");
	private static final ValueIdentifier XML_HOME_FULL_NAME = new ValueIdentifier("home-team", "display_name");
	private static final ValueIdentifier XML_HOME_NAME = new ValueIdentifier("home-team", "alias");
	private static final ValueIdentifier XML_HOME_SCORE = new ValueIdentifier("home-team", "score");
	private static final ValueIdentifier XML_DATE = new ValueIdentifier("gamestate", "gamedate");
	private static final ValueIdentifier XML_TIME = new ValueIdentifier("gamestate", "display_status2");
	private static final ValueIdentifier XML_STATUS = new ValueIdentifier("gamestate", "status");
	/**
	 * The handler extracts only these ten values. Any field read in createFromXmlHandler must
	 * appear here.
	 */
	private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(
			XML_SPORT_TITLE, XML_VISITING_FULL_NAME, XML_VISITING_NAME, XML_VISITING_SCORE, 
			XML_HOME_FULL_NAME, XML_HOME_NAME, XML_HOME_SCORE, XML_DATE, XML_TIME, XML_STATUS);

	private final String _sportTitle;
	private final String _visitingTeamName;
	private final String _visitingTeamScore;
	private final String _homeTeamName;
	private final String _homeTeamScore;
	private final String _date;
	private final String _time;
	private final String _status;
	
	// constructor
	public TickerItem(final String sportTitle, final String visitingTeamName, 
	    final String visitingTeamScore, final String homeTeamName, 
	    final String homeTeamScore, final String date, final String time, final String status) {
		_sportTitle = sportTitle;
		_visitingTeamName = visitingTeamName;
		_visitingTeamScore = visitingTeamScore;
		_homeTeamName = homeTeamName;
		_homeTeamScore = homeTeamScore;
		_date = date;
		_time = time;
		_status = status;
	}

	public String getSportTitle() { return _sportTitle; }
	public String getVisitingTeamName() { return _visitingTeamName; }
	public String getVisitingTeamScore() { return _visitingTeamScore; }
	public String getHomeTeamName() { return _homeTeamName; }
	public String getHomeTeamScore() { return _homeTeamScore; }
	public String getDate() { return _date; }
	public String getTime() { return _time; }
	public String getStatus() { return _status; }
	
	
	// sports ticker loader
	public static class TickerItemLoader extends CachedXmlLoader<List<TickerItem>> {
		/**
		 * Rewrites a compact year-month-day value as month/day without leading zeros, so a month
		 * of 03 and a day of 05 become 3/5.
		 */
		private static final SimpleDateFormat DATE_INPUT = new SimpleDateFormat("yyyyMMdd", Locale.US);
		private static final SimpleDateFormat DATE_OUTPUT = new SimpleDateFormat("M/d", Locale.US);
		
		public TickerItemLoader(final Context context, final String dataLink) {
			super(context, "ticker", 0L, dataLink,
					new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS));
		}
		
		// parses the xml into ticker items
		@Override
		protected List<TickerItem> createFromXmlHandler(final XmlItemHandler itemHandler) {
			// Presized to the number of parsed items, because exactly one TickerItem is added for
			// each.
			final ArrayList<TickerItem> items = new ArrayList<TickerItem>(itemHandler.size());
			
			for (int i = 0; i < itemHandler.size(); ++i) {
				String sport = itemHandler.getValueForIndex(i, XML_SPORT_TITLE);
				String date = itemHandler.getValueForIndex(i, XML_DATE);
				String visitingName = itemHandler.getValueForIndex(i, XML_VISITING_NAME);
				// The alias is preferred. A null or empty alias is replaced by the full display
				// name, which may itself be null.
				if (visitingName == null || visitingName.length() == 0) {
					visitingName = itemHandler.getValueForIndex(i, XML_VISITING_FULL_NAME);
				}
				String homeName = itemHandler.getValueForIndex(i, XML_HOME_NAME);
				if (homeName == null || homeName.length() == 0) {
					homeName = itemHandler.getValueForIndex(i, XML_HOME_FULL_NAME);
				}
				
				try {
					// If parsing fails, date keeps the raw feed string instead of being dropped.
					date = DATE_OUTPUT.format(DATE_INPUT.parse(date));
				} catch (ParseException pe) {}
				
				// Only NCAAB and NCAAF are renamed, to CBK and CFB. Every other sport code passes
				// through unchanged.
				if ("NCAAB".equals(sport)) {
					sport = "CBK";
				} else if ("NCAAF".equals(sport)) {
					sport = "CFB";
				}
				
				// Visiting values come before home values, matching the constructor's parameter
				// order.
				items.add(new TickerItem(sport, visitingName, 
						itemHandler.getValueForIndex(i, XML_VISITING_SCORE), 
						homeName, 
						itemHandler.getValueForIndex(i, XML_HOME_SCORE),
						date, 
						itemHandler.getValueForIndex(i, XML_TIME),
						itemHandler.getValueForIndex(i, XML_STATUS)));
			}
			return items;
		}
	}
}
