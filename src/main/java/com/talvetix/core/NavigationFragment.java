/*
 * Builds a horizontally scrolling bar with one button column for each navigation item loaded for
 * an app, and tracks which one is selected. Loader 0 delivers the items, and updateNavButtons
 * rebuilds the bar, skipping background items and hidden downloads. It tags each column and button
 * with the item's index in _items and records the info item's value before the host listener is
 * told about the load. A click looks up the item by that tag and asks the listener, and the
 * highlight moves only when the listener returns true; _currentSelection is the index shared by
 * drawing and selection. The host activity must implement both NavigationListener and
 * IAppFeatureProvider, and the arrow views follow the scroll position.
 */
package com.talvetix.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.cache.ImageCacheManager;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.view.ListenableHorizontalScrollView;

import java.util.List;
import java.util.Locale;

public class NavigationFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<NavigationItem>>, 
	View.OnClickListener, View.OnLongClickListener, ListenableHorizontalScrollView.ScrollViewListener {
	
	private static final String ARG_APP_ID = "appId";
	private static final String ARG_COLOR = "color";

	/**
	 * Filled with the app id and the item's id to build the image address for items that use an
	 * alternate image.
	 */
	private static final String IMAGE_LINK_FORMAT = "http://navimages.example/app/grabimg.php?app=%d&nav=%s&sel=no";
    /**
     * Manifest meta-data keys read in onLongClick; a missing key reads as 0.
     */
    public static final String MEDIA_LIBRARY_VERSION = "com.quavaren.medialibrary.version";
    public static final String TEMPLATE_VERSION = "com.quavaren.v3template.version";
	
	/**
	 * While false, clicking the button that is already selected does nothing.
	 */
	private boolean _allowRepeatSelection = false;
    
    private int _appId = 0;
	private int _color = 0;
    
    private NavigationListener _listener;
    private ImageCacheManager _imageCacheManager;

    /**
     * Bound to the looper of the thread that constructs the fragment, and used to delay the scroll
     * back in showFunAnimation.
     */
    private Handler _handler = new Handler();
    
    private List<NavigationItem> _items;
    /**
     * Value of the last OPENINFOPG item found by updateNavButtons, or null if there is none.
     */
    private String _infoValue;
    
    /**
     * Index into _items, not into the child views of the button layout, because hidden items have
     * no column.
     */
    private int _currentSelection = 0;
    
    private View _navArrowLeft;
    private View _navArrowRight;
    private LinearLayout _navButtonsLayout;
    
    /**
     * A color of 0 leaves the layout's own background in place.
     */
    public static NavigationFragment newInstance(int appId) {
    	return newInstance(appId, 0);
    }
    
    public static NavigationFragment newInstance(int appId, int color) {
    	NavigationFragment fragment = new NavigationFragment();
    	
        //pass in bundle arguments
    	Bundle args = new Bundle(2);
		args.putInt(ARG_APP_ID, appId);
    	args.putInt(ARG_COLOR, color);
    	
    	fragment.setArguments(args);
    	
    	return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	try {
    		_listener = (NavigationListener) activity;
            // Both casts sit in one try, so failing either one produces the same message.
            _imageCacheManager = ((IAppFeatureProvider) activity).getImageCacheManager();
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider and NavigationFragment.NavigationListener.");
    	}
    	
    	Bundle args = getArguments();
    	_appId = args.getInt(ARG_APP_ID);
    	_color = args.getInt(ARG_COLOR);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation, container, false);
		
		_navArrowLeft = view.findViewById(R.id.navArrowLeft);
		_navArrowRight = view.findViewById(R.id.navArrowRight);
		_navButtonsLayout = (LinearLayout) view.findViewById(R.id.navigationButtonsLayout);
		
		ListenableHorizontalScrollView navScroller = (ListenableHorizontalScrollView) view.findViewById(R.id.navigationScroller);
		navScroller.setScrollViewListener(this);
		
		if (_color != 0) {
			view.setBackgroundColor(_color);
		}
		
		return view;
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
    	getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<NavigationItem>> onCreateLoader(int id, Bundle args) {
    	return new NavigationItem.NavigationItemLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(Loader<List<NavigationItem>> loader, List<NavigationItem> data) {
		// updateNavButtons runs before the listener call, so _infoValue is already set when it is
		// passed on. hasItems is true for any non-empty list, even one whose items are all hidden.
		_items = data;
		updateNavButtons();
		_listener.onNavigationItemsLoaded((data != null && data.size() > 0), _infoValue);
	}

	@Override
	public void onLoaderReset(Loader<List<NavigationItem>> loader) {
		_items = null;
		updateNavButtons();
	}

	@Override
	public void onClick(View v) {
		// The tag is the item's index in _items, set in updateNavButtons, so it stays correct even
		// when hidden items are skipped in the bar.
		int itemIndex = ((Integer) v.getTag()).intValue();
		if (_allowRepeatSelection || _currentSelection != itemIndex) {
			NavigationItem navigationItem = _items.get(itemIndex);
			// The highlight moves only if the listener accepts the item.
			if (_listener.onNavigationItemSelected(navigationItem, false)) {
				updateSelection(itemIndex);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		//show version number
		try {
			// GET_META_DATA is needed for applicationInfo.metaData to be filled. For example,
			// version name 2.1, code 40, template 3 and media library 7 show as "Version 2.1
			// (40/T03_M07)".
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			
			Bundle metaData = packageInfo.applicationInfo.metaData;
			int templateVersion = metaData.getInt(TEMPLATE_VERSION);
			int mediaLibraryVersion = metaData.getInt(MEDIA_LIBRARY_VERSION);
			
			String versionString = String.format(Locale.US, "Version %s (%d/T%02d_M%02d)", packageInfo.versionName, packageInfo.versionCode, templateVersion, mediaLibraryVersion);
			
			Toast.makeText(getActivity(), versionString, Toast.LENGTH_LONG).show();

			return true;
		} catch (PackageManager.NameNotFoundException e) {
			//do nothing
		}

		return false;
	}
	
	@Override
	public void onScrollChanged(ListenableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Arrows change only when the content is wider than the viewport. With an inner width of
		// 1200 and an outer width of 720, x runs from 0 to 480: at 0 only the right arrow shows,
		// at 480 only the left, and in between both.
		int innerWidth = scrollView.getChildAt(0).getWidth();
		int outerWidth = scrollView.getWidth();
		if (innerWidth > outerWidth) {
			if (x == 0) {
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			} else if (x == (innerWidth - outerWidth)) {
				_navArrowLeft.setVisibility(View.VISIBLE);
				_navArrowRight.setVisibility(View.INVISIBLE);
			} else {
				_navArrowLeft.setVisibility(View.VISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setAllowRepeatSelection(boolean repeatSelection) {
		_allowRepeatSelection = repeatSelection;
	}
	
	/**
	 * The first HOMELISTEN item counts as home; without one, index 0 does.
	 */
	public boolean isHomeSelected() {
		for (int i = 0; i < _items.size(); i++) {
			NavigationItem navigationItem = _items.get(i);
			if (navigationItem.getType() == NavigationItem.NavigationType.HOMELISTEN) {
				return _currentSelection == i;
			}
		}
		return _currentSelection == 0;
	}
	
	/**
	 * When a HOMELISTEN item exists, only the highlight moves. When none exists, index 0 is
	 * highlighted and the listener is also told about item 0.
	 */
	public void selectHome() {
		for (int i = 0; i < _items.size(); i++) {
			NavigationItem navigationItem = _items.get(i);
			if (navigationItem.getType() == NavigationItem.NavigationType.HOMELISTEN) {
				if (_currentSelection != i) {
					updateSelection(i);
				}
				return;
			}
		}
		if (_currentSelection != 0) {
			updateSelection(0);
		}
		_listener.onNavigationItemSelected(_items.get(0), false);
	}
	
	/**
	 * Returns true as soon as an item of the type is found, even if it was already selected or the
	 * listener declined it. Returns false when nothing matches or no items are loaded.
	 */
	public boolean selectFirstItemOfType(NavigationItem.NavigationType type) {
		if (_items != null) {
			for (int i = 0; i < _items.size(); i++) {
				NavigationItem navigationItem = _items.get(i);
				if (navigationItem.getType() == type) {
					//don't reselect the item that is already selected
					if (_currentSelection != i) {
						// A hidden download has no column, so the listener is told about it, but
						// the highlight is left where it is.
						if (_listener.onNavigationItemSelected(navigationItem, false)) {
							//but allow hidden downloads to be selected (won't update the buttons)
							if (type != NavigationItem.NavigationType.ALARM_LDR || !navigationItem.getValue().startsWith("hidden|")) {
								//do update nav buttons for non-hidden item selection
								updateSelection(i);
							}
						}
					}
					//make sure to return "true" because item selection has been handled.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * pageScroll jumps one page right, and 750 ms later the posted runnable smooth-scrolls back to
	 * the start.
	 */
	public void showFunAnimation() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) _navButtonsLayout.getParent();
		
		//jump one page to the right
		scrollView.pageScroll(View.FOCUS_RIGHT);
		
		//then slide everybody back into position
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, 0);
			}
		}, 750);
	}
	
	/**
	 * Returns null when the items are not loaded or the position lies past the end.
	 */
	public String getItemValue(int position) {
		if (_items != null && _items.size() > position) {
			return _items.get(position).getValue();
		}
		return null;
	}
	
	private void updateNavButtons() {
		//clear info value
		_infoValue = null;
				
		//clear the layout
		_navButtonsLayout.removeAllViews();

		if (_items == null || _items.size() == 0) {
			_navArrowLeft.setVisibility(View.INVISIBLE);
			_navArrowRight.setVisibility(View.INVISIBLE);
			return;
		}
		
		// Counts the items that will get no column, so that the column count below covers only the
		// buttons that are actually shown.
		int hiddenItemCount = 0;
		for (NavigationItem navigationItem : _items) {
			//count background items and hidden downloads
			if (navigationItem.getType() == NavigationItem.NavigationType.BACKGROUNDPLACE
					|| (navigationItem.getType() == NavigationItem.NavigationType.ALARM_LDR && navigationItem.getValue().startsWith("hidden|"))) {
				hiddenItemCount++;
			}
		}
		
		//get context and other useful objects
		Activity activity = getActivity();
		Resources resources = getResources();
		String packageName = activity.getPackageName();
		
		//get display metrics
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		//calculate the width
		int numberOfItems = 5;
		// Width in whole inches, by integer division. For example, 1600 px at 320 dpi gives 5
		// inches, so 5 * 7 / 5 = 7 columns, while 1080 px at 480 dpi gives 2 inches and keeps the
		// default of 5.
		final int widthInches = metrics.widthPixels / metrics.densityDpi;
		if (widthInches > 4) {
			numberOfItems = widthInches * 7 / 5;
		}

		boolean hideScroll = false;
		
		// When every visible item fits on screen, the buttons share the whole width and the arrows
		// stay hidden. With no visible item at all the count stays 1, so the width division below
		// holds.
		if (_items.size() - hiddenItemCount <= numberOfItems) {
			numberOfItems = Math.max(_items.size() - hiddenItemCount, 1);
			hideScroll = true;
		}
		
		//calculate sizes
		int buttonWidth = metrics.widthPixels / numberOfItems;
		// Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 5 dp gives 10 px
		// and 41 dp gives 82 px.
		int padding5 = (int) ((5 * metrics.density) + 0.5);
		int padding2 = (int) ((2 * metrics.density) + 0.5);
		int buttonMaxHeight = (int) ((41 * metrics.density) + 0.5);
		
		//arrows
		if (hideScroll) {
			_navArrowLeft.setVisibility(View.INVISIBLE);
			_navArrowRight.setVisibility(View.INVISIBLE);
		} else {
			_navArrowLeft.setVisibility(View.INVISIBLE);
			_navArrowRight.setVisibility(View.VISIBLE);
		}
		
		//view ids
		int textId = 5000;
		int imageId = 6000;
		int layoutId = 10000;
		
		for (int index = 0; index < _items.size(); index++) {
			NavigationItem navItem = _items.get(index);

			//don't add background items
			if (navItem.getType() == NavigationItem.NavigationType.BACKGROUNDPLACE) {
				continue;
			}
			
			//get info nav value
			if (navItem.getType() == NavigationItem.NavigationType.OPENINFOPG) {
				_infoValue = navItem.getValue();
			} else if (navItem.getType() == NavigationItem.NavigationType.ALARM_LDR) {
				//don't add hidden downloads
				if (navItem.getValue().startsWith("hidden|")) {
					continue;
				}
			}
			
			//create a new layout for this column
			LinearLayout column = new LinearLayout(activity);
			column.setOrientation(LinearLayout.VERTICAL);
			
			//create text view
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(padding5, 0, padding5, padding2);
			textView.setMinimumWidth(buttonWidth);
			// A literal backslash-n in the item name is turned into a real newline character.
			textView.setText(navItem.getName().replace("\\n", "\n"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			textView.setGravity(Gravity.CENTER);
			textView.setClickable(false);
			textView.setSingleLine(true);
			textView.setMaxLines(1);
			textView.setId(textId++);
			
			//create button
			ImageButton button = new ImageButton(activity);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setAdjustViewBounds(true);
			button.setMaxHeight(buttonMaxHeight);
			button.setMinimumHeight(buttonMaxHeight);
			button.setBackgroundResource(0);
			// Set to the index in _items, which onClick reads back.
			button.setTag(index);
			button.setOnClickListener(this);
			
			if (navItem.getType() == NavigationItem.NavigationType.OPENINFOPG) {
				// Only the info button reacts to a long press, which shows the version toast.
				button.setOnLongClickListener(this);
			}
			
			button.setId(imageId++);

			//set the image
			if (navItem.shouldUseAlternateImage()) {
				//load network image
				String imageLink = String.format(Locale.US, IMAGE_LINK_FORMAT, _appId, navItem.getId());
				// The cache manager is fetched again if it was null when the fragment was
				// attached.
				if (_imageCacheManager == null) {
					_imageCacheManager = ((IAppFeatureProvider) getActivity()).getImageCacheManager();
				}
				if (_imageCacheManager != null) {
					_imageCacheManager.loadImage(imageLink, button, DisplayMetrics.DENSITY_MEDIUM);
				}
			} else { 
				//display local image
				String drawableName = navItem.getImageName();
				if (drawableName != null && drawableName.length() > 0) {
					// getIdentifier returns 0 when no drawable has that name, and the button is
					// then left without an image.
					int drawableResource = resources.getIdentifier(drawableName, "drawable", packageName);
					if (drawableResource != 0) {
						button.setImageResource(drawableResource);
					}
				}
			}
			
			//add text view and button
			column.addView(button);
			column.addView(textView);
			
			//save column layout as a separate entity
			column.setTag(index);
			column.setId(layoutId++);
			
			//selected?
			if (index == _currentSelection) {
				column.setBackgroundResource(R.drawable.navigation_item_background_selected);
			}

			//add it to the scroll view
			_navButtonsLayout.addView(column);
		}
		
		//select the home item once the buttons are laid out
		_navButtonsLayout.post(new Runnable() {
			@Override
			public void run() {
				selectHome();
			}
		});
	}
	
	/**
	 * Highlights the column for the new index and clears only the previously selected one. If the
	 * index has no column, as with a hidden download, the old highlight is cleared, nothing is
	 * highlighted, and _currentSelection still takes the new index.
	 */
	private void updateSelection(int index) {
		for (int i = 0; i < _navButtonsLayout.getChildCount(); i++) {
			View column = _navButtonsLayout.getChildAt(i);
			
			int columnIndex = ((Integer) column.getTag()).intValue();
			if (columnIndex == index) {
				column.setBackgroundResource(R.drawable.navigation_item_background_selected);
			} else if (columnIndex == _currentSelection) {
				column.setBackgroundResource(0);
			}
		}
		
		//reset current index
		_currentSelection = index;
	}
	
	/**
	 * LandingFragment passes true for fromMainMenu, while every call in this fragment passes
	 * false.
	 */
	public interface NavigationListener {
		//returns true if item was selected, false if ignored
		boolean onNavigationItemSelected(NavigationItem navigationItem, boolean fromMainMenu);
		
		//called when nav items have been loaded (or reloaded)
		void onNavigationItemsLoaded(boolean hasItems, String infoItemValue);
    }


}
