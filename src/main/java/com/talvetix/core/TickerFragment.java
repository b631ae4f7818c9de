/*
 * Shows sports scores one at a time in a scrolling line under a sport title, loading items from
 * the feed URL passed in the arguments. onActivityCreated starts loader 0, and onLoadFinished
 * stores the list and shows the first item. Each onScrollFinished from the ScrollingTextView then
 * calls showNextItem, which formats the next item by its status and requests a reload after the
 * last one.
 */
package com.talvetix.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetix.corelibrary.R;
import com.talvetix.datatype.TickerItem;
import com.talvetix.view.ScrollingTextView;

import java.util.List;

public class TickerFragment
	extends Fragment
	implements LoaderManager.LoaderCallbacks<List<TickerItem>>, ScrollingTextView.ScrollingTextViewListener
{
	private static final String ARG_TICKER_FEED = "tickerFeed";
	private TextView _sportTitle;
	private ScrollingTextView _theTicker;
	private String _dataLink;
	private List<TickerItem> _tickerItems;
	/**
	 * Index of the next item to show, not of the one currently on screen.
	 */
	private int _tickerIndex;
	/**
	 * Read in onCreateView; makeHighlighted depends on it being set first.
	 */
	private int _highlightColor;
	
	public static TickerFragment newInstance(String tickerFeed) {
		final TickerFragment fragment = new TickerFragment();
		final Bundle args = new Bundle(1);
		args.putString(ARG_TICKER_FEED, tickerFeed);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public TickerFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_highlightColor = getResources().getColor(R.color.ticker_highlight_text);
		View view = inflater.inflate(R.layout.fragment_ticker, container, false);
		
		_sportTitle = (TextView)view.findViewById(R.id.tickerTitle);
		_theTicker = (ScrollingTextView)view.findViewById(R.id.tickerTicker);
		_theTicker.setListener(this);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		_theTicker.setMinimumWidth(displayMetrics.widthPixels);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		_dataLink = args.getString(ARG_TICKER_FEED);
		
		// With no feed URL no loader starts, so the title and ticker keep their inflated contents.
		if(_dataLink != null && _dataLink.length() > 0) {
			getLoaderManager().initLoader(0, null, this);
		}
	}
	
	@Override
	public Loader<List<TickerItem>> onCreateLoader(int id, Bundle args) {
		return new TickerItem.TickerItemLoader(getActivity(), _dataLink);
	}
	
	@Override
	public void onLoadFinished(Loader<List<TickerItem>> loader, List<TickerItem> data) {
		_tickerItems = data;
		// Every finished load, including one started by restartLoader, begins again at the first
		// item and replaces whatever is scrolling.
		_tickerIndex = 0;
		
		showNextItem();
	}
	
	@Override
	public void onLoaderReset(Loader<List<TickerItem>> loader) { }
	
	@Override
	public void onScrollFinished(ScrollingTextView view) {
		showNextItem();
	}
	
	private void showNextItem() {
		if(_tickerItems != null && _tickerItems.size() > 0) {
			// Past the end, a reload is requested, but the current list is wrapped and reused
			// until onLoadFinished replaces it.
			if(_tickerIndex >= _tickerItems.size()) {
				getLoaderManager().restartLoader(0, null, this);
				_tickerIndex = 0;
			}
			
			TickerItem tickerItem = _tickerItems.get(_tickerIndex++);
			_sportTitle.setText(tickerItem.getSportTitle());
			String status = tickerItem.getStatus();
			
			if("Pre-Game".equals(status)) {
				// A Pre-Game line is visitor name, " at ", home name, time and date. Names go
				// through String.valueOf, so a null first name shows as the text null.
				_theTicker.setText(
					new StringBuilder(String.valueOf(tickerItem.getVisitingTeamName()))
						.append(" at ")
						.append(tickerItem.getHomeTeamName())
						.append(" ")
						.append(tickerItem.getTime())
						.append(" ")
						.append(tickerItem.getDate())
						.toString()
				);
			}
			else if(status != null && status.startsWith("Final")) {
				boolean homeTeamWins;
				try {
					// A missing or non-numeric score throws NumberFormatException and the home
					// team is treated as the winner. Equal scores make homeTeamWins false, so the
					// visitors are highlighted.
					int visitors = Integer.valueOf(tickerItem.getVisitingTeamScore());
					int home = Integer.valueOf(tickerItem.getHomeTeamScore());
					homeTeamWins = home > visitors;
				}
				catch(NumberFormatException e) {
					homeTeamWins = true;
				}

				SpannableStringBuilder builder = new SpannableStringBuilder();
				
				// With visitors 3 and home 5, the text is "V 3 " followed by a highlighted "H 5
				// Final". In the other branch, the visitor name and score are highlighted and
				// "Final" is highlighted separately.
				if(homeTeamWins) {
					builder
						.append(tickerItem.getVisitingTeamName())
						.append(" ")
						.append(tickerItem.getVisitingTeamScore())
						.append(" ")
						.append(
							makeHighlighted(
								new StringBuilder(String.valueOf(tickerItem.getHomeTeamName()))
									.append(" ")
									.append(tickerItem.getHomeTeamScore())
									.append(" Final")
									.toString()
							)
						);
				}
				else {
					builder
						.append(
							makeHighlighted(
								new StringBuilder(String.valueOf(tickerItem.getVisitingTeamName()))
									.append(" ")
									.append(tickerItem.getVisitingTeamScore())
									.toString()
							)
						)
						.append(" ")
						.append(tickerItem.getHomeTeamName())
						.append(" ")
						.append(tickerItem.getHomeTeamScore())
						.append(" ")
						.append(makeHighlighted("Final"));
				}
				
				_theTicker.setText(builder);
			}
			else {
				// Any other status, including null, shows both scores followed by the time.
				_theTicker.setText(
					new StringBuilder(String.valueOf(tickerItem.getVisitingTeamName()))
						.append(" ")
						.append(tickerItem.getVisitingTeamScore())
						.append(" ")
						.append(tickerItem.getHomeTeamName())
						.append(" ")
						.append(tickerItem.getHomeTeamScore())
						.append(" ")
						.append(tickerItem.getTime())
						.toString()
				);
			}
		}
	}
	
	private Spanned makeHighlighted(String input) {
		// Colours the whole string. The span is exclusive at both ends, so text appended after it
		// in the builder is not coloured.
		Spannable output = new SpannableString(input);
		output.setSpan(
			new ForegroundColorSpan(_highlightColor),
			0,
			input.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		
		return output;
	}
}
