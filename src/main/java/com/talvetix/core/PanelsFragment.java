/*
 * Shows a paged, self-rotating strip of image panels with a row of indicator dots beneath it.
 * PanelsFragment loads a list of ImagePanel through a loader and hands it to
 * ImagePanelPagerAdapter. The adapter builds one ImagePanelFragment per page, with an optional
 * leading main panel drawn from a resource id or a pair of image links. Each page loads its image
 * through the host activity's ImageCacheManager, sets a click action to dial, text, open a browser
 * or open WebActivity, and reports its fitted image width so the parent can widen the pager
 * container. A Handler advances the page every ten seconds while the fragment is resumed. The host
 * activity must implement IAppFeatureProvider.
 */
package com.talvetix.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvetix.activity.WebActivity;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.ImagePanel;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PanelsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ImagePanel>>, ViewPager.OnPageChangeListener
{
	/**
	 * One pager page, whose content comes only from its arguments: either an ImagePanel
	 * parcelable, or, for the main panel, a resource id or two image links. It must be a child of
	 * PanelsFragment, because setImageWidth casts the parent fragment.
	 */
	public static class ImagePanelFragment extends Fragment
	{
		public static final String ARG_IMAGE_PANEL = "imagePanel";
		public static final String ARG_IMAGE_RESOURCE = "imageResource";
		public static final String ARG_HIGH_DENSITY_IMAGE_LINK = "highDensityImageLink";
		public static final String ARG_NORMAL_DENSITY_IMAGE_LINK = "normalDensityImageLink";

		ImageCacheManager _imageCacheManager;
		ImageView _imageView;
		ImagePanel _imagePanel;
		/**
		 * Last fitted width reported to the parent; it starts at 0, so the first nonzero width is
		 * always passed on.
		 */
		private int _imageWidth = 0;
		private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

		public void setImageResource(final int resId)
		{
			if (_imageView != null)
				_imageView.setImageResource(resId);
		}

		/**
		 * The high-density link is tried first, and the normal-density link is loaded only if that
		 * load yields a null drawable. With no high-density link the normal one is loaded
		 * directly; with neither link the image is left unchanged.
		 */
		public void setImageLinks(final String highDensityImageLink, final String normalDensityImageLink)
		{
			if (highDensityImageLink != null)
			{
				_imageCacheManager.loadImage(highDensityImageLink, _imageView, new ImageCacheManager.ImageCacheLoadListener()
				{
					@Override
					public void onImageLoaded(final BitmapDrawable bitmapDrawable)
					{
						if ((bitmapDrawable == null) && (normalDensityImageLink != null))
						{
							// Try using the normal density image URL:
							_imageCacheManager.loadImage(normalDensityImageLink, _imageView);
						}
					}
				});
			}
			else if (normalDensityImageLink != null)
				_imageCacheManager.loadImage(normalDensityImageLink, _imageView);
		}

		@Override
		public void onAttach(final Activity activity)
		{
			super.onAttach(activity);

			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception.
			try
			{
				// The cast is itself the check: a host that does not implement the interface fails
				// here and gets a clearer message.
				final IAppFeatureProvider provider = (IAppFeatureProvider) activity;
				_imageCacheManager = provider.getImageCacheManager();
			}
			catch (final ClassCastException e)
			{
				throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
			}
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{
			final View view = inflater.inflate(R.layout.panels_image, container, false);
			_imageView = (ImageView) view.findViewById(R.id.panelsImage);

			// Runs on every layout pass, so the width is reported again whenever a newly loaded
			// image or a resized view changes the fitted size; onDestroyView removes it.
			_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Computes the on-screen width of the image when fitted inside the view with
					// its aspect ratio kept. For example, a 200x400 drawable (ratio 2.0) in a
					// 1080x1000 view (ratio about 0.93) is height-limited: scale 1000/400 = 2.5,
					// so the width is 500.
					final Drawable drawable = _imageView.getDrawable();
					if (drawable != null)
					{
						final int dh = drawable.getIntrinsicHeight();
						final int dw = drawable.getIntrinsicWidth();
						// Intrinsic width is -1 for drawables without a size, and 0 would divide
						// by zero; requiring more than 1 skips both cases.
						if (dw > 1)
						{
							final float dp = (float) dh / (float) dw;

							final int vh = view.getHeight();
							final int vw = view.getWidth();
							final float vp = (float) vh / (float) vw;

							float scale;
							// A view proportionally taller than the image means width is the
							// limiting side. For example, a 400x200 image in a 1080x1920 view
							// gives scale 2.7 and width 1080.
							if (vp > dp)
								scale = (float) vw / (float) dw;
							else
								scale = (float) vh / (float) dh;

							// Adding 0.5 before the int cast rounds to the nearest pixel instead
							// of truncating.
							final int scaledWidth = (int) ((dw * scale) + 0.5);
							setImageWidth(scaledWidth);
						}
					}
				}
			};
			view.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);

			final Bundle args = getArguments();
			// Arguments are always set by the adapter's getItem. A missing panel marks this page
			// as the main panel, which is handled in the else branch.
			_imagePanel = args.getParcelable(ImagePanelFragment.ARG_IMAGE_PANEL);
			if (_imagePanel != null)
			{
				// The load is skipped when the provider supplied no cache manager, leaving the
				// view empty.
				if (_imageCacheManager != null)
					_imageCacheManager.loadImage(_imagePanel.getImageUrl(), _imageView);

				final String rawLinkUrl = _imagePanel.getLinkUrl();
				if (rawLinkUrl != null && rawLinkUrl.length() > 0)
				{
					// The lowercased copy is used only for scheme tests, so "TEL:" also matches.
					// The raw URL, in its original case, is the one launched.
					final String normalizedLinkUrl = rawLinkUrl.toLowerCase(Locale.US);
					String action = null;
					if (normalizedLinkUrl.startsWith("tel:"))
						action = Intent.ACTION_DIAL;
					else if (normalizedLinkUrl.startsWith("sms:") || normalizedLinkUrl.startsWith("smsto:"))
						action = Intent.ACTION_SENDTO;

					// "tel:" links open the dialer and "sms:" or "smsto:" links open messaging.
					// Any other link falls through to the web handling below.
					if (action != null)
					{
						final String intentAction = action;
						final String linkUrl = rawLinkUrl;
						_imageView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
								try
								{
									final IAppFeatureProvider provider = (IAppFeatureProvider) getActivity();
									// The panel index is tagged before the launch, so a click is
									// recorded even when no app can handle it.
									provider.tagEvent(R.string.localytics_panel, String.valueOf(_imagePanel.getPanelIndex()));
									startActivity(new Intent(intentAction, Uri.parse(linkUrl)));
								}
								catch (final ActivityNotFoundException e)
								{
									// Without a handling app the click logs a warning and shows an
									// alert through the child fragment manager, rather than
									// letting the exception escape.
									Log.w(ImagePanelFragment.class.getSimpleName(), "Activity not found for ACTION_SENDTO: " + linkUrl);
									final AlertDialogFragment dialog = AlertDialogFragment.newInstance(linkUrl, getString(R.string.panel_no_phone_messaging), false);
									dialog.show(getChildFragmentManager(), "alert");
								}
							}
						});
					}
					else
					{
						final String linkUrl;
						if (normalizedLinkUrl.startsWith("http"))
							linkUrl = rawLinkUrl;
						else
							linkUrl = "http://" + rawLinkUrl;

						// The panel's own flag chooses the target: an external ACTION_VIEW
						// browser, or the app's WebActivity with the URL in the "link" extra.
						if (_imagePanel.openLinkOutsideOfApp())
						{
							_imageView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									final IAppFeatureProvider provider = (IAppFeatureProvider) getActivity();
									provider.tagEvent(R.string.localytics_panel, String.valueOf(_imagePanel.getPanelIndex()));

									final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
									startActivity(browserIntent);
								}
							});
						}
						else
						{
							_imageView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									final IAppFeatureProvider provider = (IAppFeatureProvider) getActivity();
									provider.tagEvent(R.string.localytics_panel, String.valueOf(_imagePanel.getPanelIndex()));

									// Open the link in the app's own web activity:
									final Intent browserIntent = new Intent(getActivity(), WebActivity.class);
									browserIntent.putExtra("link", linkUrl);
									startActivity(browserIntent);
								}
							});
						}
					}
				}
			}
			else
			{
				// Bundle.getInt returns 0 for a missing key. A positive value is a drawable id; 0
				// or the adapter's -1 link mode falls through to the image links, which may be
				// null.
				final int imageResource = args.getInt(ImagePanelFragment.ARG_IMAGE_RESOURCE);
				if (imageResource > 0)
					_imageView.setImageResource(imageResource);
				else if (_imageCacheManager != null)
				{
					final String highDensityImageLink = args.getString(ImagePanelFragment.ARG_HIGH_DENSITY_IMAGE_LINK);
					final String normalDensityImageLink = args.getString(ImagePanelFragment.ARG_NORMAL_DENSITY_IMAGE_LINK);
					if (highDensityImageLink != null)
					{
						_imageCacheManager.loadImage(highDensityImageLink, _imageView, new ImageCacheManager.ImageCacheLoadListener()
						{
							@Override
							public void onImageLoaded(final BitmapDrawable bitmapDrawable)
							{
								if ((bitmapDrawable == null) && (normalDensityImageLink != null))
								{
									// Try using the normal density image URL:
									_imageCacheManager.loadImage(normalDensityImageLink, _imageView);
								}
							}
						});
					}
					else if (normalDensityImageLink != null)
						_imageCacheManager.loadImage(normalDensityImageLink, _imageView);
				}
			}

			return view;
		}

		@Override
		public void onDestroyView()
		{
			super.onDestroyView();
			// Unregisters the listener created in onCreateView, so widths stop being reported once
			// the view is torn down.
			getView().getViewTreeObserver().removeGlobalOnLayoutListener(_layoutListener);
		}

		/**
		 * Only changed widths are passed up, which avoids a layout request on every layout pass.
		 * The parent keeps just the largest width.
		 */
		final void setImageWidth(final int width)
		{
			if (width != _imageWidth)
			{
				_imageWidth = width;
				final PanelsFragment parentFragment = (PanelsFragment) getParentFragment();
				parentFragment.registerImagePanelWidth(width);
			}
		}
	}

	/**
	 * Pages are an optional main panel at position 0 followed by one page per ImagePanel. Until
	 * setData runs, the main panel is not counted and getItem returns null, so nothing appears
	 * before the loader finishes.
	 */
	public static class ImagePanelPagerAdapter extends FragmentStatePagerAdapter
	{
		private boolean _isDataSet = false;
		private ArrayList<ImagePanel> _panels;
		/**
		 * A positive value is a drawable id, -1 selects the image links, and 0 means no main
		 * panel.
		 */
		private int _mainPanelResource;
		/**
		 * When true, the main panel is shown only while the panel list is empty; otherwise it
		 * always leads the list.
		 */
		private boolean _useMainPanelOnlyWhenEmpty;
		private String _mainPanelHighDensityImageLink;
		private String _mainPanelNormalDensityImageLink;
		/**
		 * The most recently created main-panel fragment, kept so the setters can update it in
		 * place; clear drops it.
		 */
		private ImagePanelFragment _mainPanel;

		public ImagePanelPagerAdapter(final FragmentManager fm, final int mainPanelResource, final boolean useMainPanelOnlyWhenEmpty)
		{
			super(fm);
			_panels = new ArrayList<ImagePanel>();
			_mainPanelResource = mainPanelResource;
			_useMainPanelOnlyWhenEmpty = useMainPanelOnlyWhenEmpty;
		}

		public void setData(final List<ImagePanel> panels)
		{
			// A null list counts as empty. The data is copied into the adapter's own list, so
			// later changes to the caller's list have no effect.
			_isDataSet = true;
			_panels.clear();
			if (panels != null)
				_panels.addAll(panels);
			notifyDataSetChanged();
		}

		public void clear()
		{
			_panels.clear();
			_mainPanel = null;
			notifyDataSetChanged();
		}

		public void setMainPanelResource(final int mainPanelResource)
		{
			_mainPanelHighDensityImageLink = null;
			_mainPanelNormalDensityImageLink = null;
			_mainPanelResource = mainPanelResource;
			// getItemPosition is not overridden, so notifyDataSetChanged does not rebuild existing
			// pages; the live main panel is therefore updated directly.
			if (_mainPanel != null)
				_mainPanel.setImageResource(mainPanelResource);
			notifyDataSetChanged();
		}

		public void setMainPanelImageLink(final String highDensityImageLink, final String normalDensityImageLink)
		{
			// -1 switches getItem to the link arguments for the main panel, while keeping the main
			// panel counted in getCount.
			_mainPanelResource = -1;
			_mainPanelHighDensityImageLink = highDensityImageLink;
			_mainPanelNormalDensityImageLink = normalDensityImageLink;
			if (_mainPanel != null)
				_mainPanel.setImageLinks(highDensityImageLink, normalDensityImageLink);
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position)
		{
			// For example, with 3 panels, a main panel set and useMainPanelOnlyWhenEmpty false,
			// there are 4 pages: position 0 is the main panel and position 2 maps to panel 1. The
			// result is null before data arrives or when the position is out of range.
			Fragment f = null;
			if (_isDataSet)
			{
				/*
				 * If we're not displaying a "main panel," the position we're given will be correct.
				 * However, if we are displaying a custom main panel, then the position would be off by one index.
				 */
				int adjustedPosition = position;

				// Uses the same condition as getCount, so page numbering and the page count agree.
				if (!_useMainPanelOnlyWhenEmpty || _panels == null || _panels.size() == 0)
				{
					// If a main panel resource (image) is set, put it in the first position:
					if (_mainPanelResource != 0)
					{
						if (position == 0)
						{
							final ImagePanelFragment main = new ImagePanelFragment();
							final Bundle args = new Bundle(2);

							// A negative resource means link mode; either link may be null, and
							// the page then handles the nulls itself.
							if (_mainPanelResource > 0)
								args.putInt(ImagePanelFragment.ARG_IMAGE_RESOURCE, _mainPanelResource);
							else
							{
								args.putString(ImagePanelFragment.ARG_HIGH_DENSITY_IMAGE_LINK, _mainPanelHighDensityImageLink);
								args.putString(ImagePanelFragment.ARG_NORMAL_DENSITY_IMAGE_LINK, _mainPanelNormalDensityImageLink);
							}

							main.setArguments(args);

							_mainPanel = main;
							return main;
						}
						else
						{
							// We're no longer displaying the main panel by itself, so shift the position by 1:
							adjustedPosition--;
						}
					}
				}

				if (_panels.size() > adjustedPosition)
				{
					f = new ImagePanelFragment();
					final Bundle args = new Bundle(1);
					args.putParcelable(ImagePanelFragment.ARG_IMAGE_PANEL, _panels.get(adjustedPosition));
					f.setArguments(args);
				}
			}

			return f;
		}

		@Override
		public int getCount()
		{
			int count = 0;

			// The main panel adds one page only after data has arrived, while it is allowed and
			// when it is configured (nonzero).
			if (_isDataSet && (!_useMainPanelOnlyWhenEmpty || _panels == null || _panels.size() == 0) && _mainPanelResource != 0)
				count++;

			if (_panels != null)
				count += _panels.size();

			return count;
		}
	}

	private static final String ARG_APP_ID = "appId";
	private static final String ARG_PANEL_LINK = "panelLink";
	private static final String ARG_MAIN_PANEL_RESOURCE = "mainPanelResource";
	private static final String ARG_MAIN_PANEL_ONLY_WHEN_EMPTY = "mainPanelOnlyWhenEmpty";

	private ViewPager _viewPager;
	private LinearLayout _dotContainer;
	private ImagePanelPagerAdapter _adapter;

	private int _appId = 0;
	private String _appPanelsLink;
	private int _mainPanelResource;
	private View _pagerContainer;
	/**
	 * Widest fitted panel width seen so far; the container only grows.
	 */
	private int _adjustedWidth = 0;
	private int _dotMargin = 0;
	/**
	 * Starts at 5 as a fallback; onActivityCreated replaces it with 5dp in pixels.
	 */
	private int _fiveDp = 5;

	/**
	 * The delay is in milliseconds and is used for every automatic page advance.
	 */
	private static final long PANEL_TIME = 10000;// 10 seconds
	/**
	 * The Handler uses the looper of the thread that constructs the fragment, and the rotater runs
	 * on that thread.
	 */
	private Handler _handler = new Handler();

	public static PanelsFragment newInstance(final int appId, final String appPanelsLink, final int mainPanelResource)
	{
		// This overload always shows the main panel alongside any loaded panels.
		return newInstance(appId, appPanelsLink, mainPanelResource, false);
	}

	public static PanelsFragment newInstance(final int appId, final String appPanelsLink, final int mainPanelResource, final boolean useMainPanelOnlyWhenEmpty)
	{
		final PanelsFragment frag = new PanelsFragment();
		final Bundle args = new Bundle(4);
		args.putInt(PanelsFragment.ARG_APP_ID, appId);
		args.putString(PanelsFragment.ARG_PANEL_LINK, appPanelsLink);
		args.putInt(PanelsFragment.ARG_MAIN_PANEL_RESOURCE, mainPanelResource);
		args.putBoolean(ARG_MAIN_PANEL_ONLY_WHEN_EMPTY, useMainPanelOnlyWhenEmpty);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_panels, container, false);
		_dotContainer = (LinearLayout) v.findViewById(R.id.panelsDotContainer);
		_pagerContainer = v.findViewById(R.id.panelsPagerContainer);
		_viewPager = (ViewPager) v.findViewById(R.id.panelsPager);

		// Listen for page changes so the dots and rotation timer stay in sync:
		_viewPager.setOnPageChangeListener(this);
		// Keeps up to four pages on each side alive, so those page fragments and their layout
		// listeners stay attached.
		_viewPager.setOffscreenPageLimit(4);

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		boolean useMainPanelOnlyWhenEmpty = false;

		final Bundle arguments = getArguments();
		if (arguments != null)
		{
			_appId = arguments.getInt(ARG_APP_ID);
			_appPanelsLink = arguments.getString(ARG_PANEL_LINK);
			_mainPanelResource = arguments.getInt(ARG_MAIN_PANEL_RESOURCE);
			useMainPanelOnlyWhenEmpty = arguments.getBoolean(ARG_MAIN_PANEL_ONLY_WHEN_EMPTY);
		}

		// Convert 5dp to pixels for the padding around each dot:
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// For example, density 2.0 gives 5*2 + 0.5 = 10.5, which truncates to 10 pixels; density
		// 1.5 gives 8.
		_fiveDp = (int) ((5 * displayMetrics.density) + 0.5);

		// The child fragment manager makes each page a child of this fragment, which is what lets
		// getParentFragment in setImageWidth find it.
		_adapter = new ImagePanelPagerAdapter(getChildFragmentManager(), _mainPanelResource, useMainPanelOnlyWhenEmpty);
		_viewPager.setAdapter(_adapter);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rotation runs only between onResume and onPause.
		_handler.postDelayed(_panelRotater, PANEL_TIME);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		_handler.removeCallbacks(_panelRotater);
	}

	@Override
	public Loader<List<ImagePanel>> onCreateLoader(final int id, final Bundle args)
	{
		// A non-empty panels link takes precedence over the app id.
		if ((_appPanelsLink != null) && (_appPanelsLink.length() > 0))
			return new ImagePanel.ImagePanelLoader(getActivity(), _appPanelsLink);
		else
			return new ImagePanel.ImagePanelLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(final Loader<List<ImagePanel>> loader, final List<ImagePanel> data)
	{
		_adapter.setData(data);
		// Rebuilds the dots to the new page count and lights the first dot.
		updateDots();
		// Any pending rotation is not removed here, but run removes its own callbacks, so at most
		// one more step is queued. A paused fragment does not rotate; onResume starts it.
		if (isResumed())
			_handler.postDelayed(_panelRotater, PANEL_TIME);
	}

	@Override
	public void onLoaderReset(final Loader<List<ImagePanel>> loader)
	{
		_adapter.clear();
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(final int state)
	{
	}

	@Override
	public void onPageSelected(final int position)
	{
		// Every selection, whether by swipe or by the rotater, restarts the full ten-second wait.
		// It also keeps exactly one rotation step queued.
		_handler.removeCallbacks(_panelRotater);
		_handler.postDelayed(_panelRotater, PANEL_TIME);
		selectDot(position);
	}

	public void setMainPanelResource(final int mainPanelResource)
	{
		_mainPanelResource = mainPanelResource;
		// Before onActivityCreated the adapter does not exist yet, and only the field is updated.
		if (_adapter != null)
			_adapter.setMainPanelResource(mainPanelResource);
	}

	public void setMainPanelImageLink(final String highDensityImageLink, final String normalDensityImageLink)
	{
		_mainPanelResource = -1;
		_adapter.setMainPanelImageLink(highDensityImageLink, normalDensityImageLink);
	}

	/**
	 * Sets the dot row's bottom margin and assumes it sits in a RelativeLayout. A call made before
	 * the view exists is dropped and not remembered, because _dotMargin stays unchanged.
	 */
	public void setDotMargin(final int margin)
	{
		if ((margin != _dotMargin) && (_dotContainer != null))
		{
			_dotMargin = margin;

			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _dotContainer.getLayoutParams();
			if (params != null)
				params.setMargins(0, 0, 0, margin);

			_dotContainer.requestLayout();
		}
	}

	private void registerImagePanelWidth(final int width)
	{
		// For example, pages reporting 600, 800 and then 700 set the width to 600 and then 800,
		// and it stays at 800.
		if (width > _adjustedWidth)
		{
			/*
			 * Widen the pager container to the widest panel image seen so far, so that
			 * the dot row is centered on the panel rather than on the screen.
			 */
			_adjustedWidth = width;
			final ViewGroup.LayoutParams params = _pagerContainer.getLayoutParams();
			params.width = width;
			// The layout is requested on the container's parent, because the container's own size
			// has changed.
			_pagerContainer.getParent().requestLayout();
		}
	}

	private void updateDots()
	{
		// The row is resized at its end. For example, 2 dots and 5 pages adds 3 dots, while 5 dots
		// and 2 pages removes the last 3.
		final int newNumDots = _adapter.getCount();
		int numDots = _dotContainer.getChildCount();

		while (numDots < newNumDots)
		{
			_dotContainer.addView(makeDotView());
			numDots += 1;
		}
		while (numDots > newNumDots)
		{
			numDots -= 1;
			_dotContainer.removeViewAt(numDots);
		}

		selectDot(0);
	}

	private void selectDot(final int position)
	{
		// A position with no matching dot leaves all dots off.
		for (int i = 0; i < _dotContainer.getChildCount(); i++)
		{
			final ImageView dot = (ImageView) _dotContainer.getChildAt(i);
			dot.setImageResource(position == i ? R.drawable.panels_dot_on : R.drawable.panels_dot_off);
		}
	}

	private ImageView makeDotView()
	{
		final ImageView view = new ImageView(getActivity());
		view.setImageResource(R.drawable.panels_dot_off);
		view.setPadding(_fiveDp, 0, _fiveDp, 0);
		return view;
	}

	private Runnable _panelRotater = new Runnable()
	{
		@Override
		public void run()
		{
			// Removes any duplicate run still queued. The next step is posted again by
			// onPageSelected when the page changes.
			_handler.removeCallbacks(this);

			final PagerAdapter adapter = _viewPager.getAdapter();
			final int numItems = adapter != null ? adapter.getCount() : 0;
			if (numItems > 0)
			{
				int nextItem = _viewPager.getCurrentItem() + 1;
				// Wraps to the first page: with 4 pages, page 3 moves to 0.
				if (nextItem >= numItems)
					nextItem = 0;

				_viewPager.setCurrentItem(nextItem, true);
			}
		}
	};
}
