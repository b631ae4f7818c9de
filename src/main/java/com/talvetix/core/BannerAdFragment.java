/*
 * Shows one banner ad in a FrameLayout container, choosing its source from the argument bundle
 * that one of the factory methods fills: a web view, an AdMob view, an OpenX banner, a Verve view
 * or a rotating image panel. onCreateView builds the matching view and either loads it at once,
 * leaves the first load to a loader started in onActivityCreated, or leaves it to
 * _refreshRunnable, which onResume posts and onPause removes. refresh() dispatches on whichever
 * view field is non-null, and the loaders and ad listeners report back through show() and hide().
 * Both of those change the visibility of the activity view whose id is the fragment's id. _hidden
 * and _adMobViewReady decide whether a finished load may make that view visible.
 */
package com.talvetix.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talvetix.activity.WebActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.ImagePanel;
import com.talvetix.loader.CompleteAsyncTaskLoader;
import com.talvetix.util.StringLoader;
import com.elrilor.view.AdBanner;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to handle displaying a banner ad.
 *
 */
public class BannerAdFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<HashMap<String, String>>
{
	private static final String TAG = BannerAdFragment.class.getSimpleName();

	/**
	 * Argument keys. onCreateView tests them in the order of its if/else chain, and the first key
	 * present wins. ARG_247_LINK is also the key of the map that BannerAdLoader returns.
	 */
	private static final String ARG_247_LINK = "247";
	private static final String ARG_WEB_LINK = "webLink";

	private static final String ARG_AD_MOB_UNIT_ID = "AdMobUnitId";
	private static final String ARG_AD_MOB_REFRESH_MILLISECONDS = "AdModRefresh";

	private static final String ARG_OPENX_DOMAIN = "OpenXDomain";
	private static final String ARG_OPENX_UNIT_ID = "OpenXUnitId";
	private static final String ARG_VERVE_URL = "VerveUrl";
	private static final String ARG_VERVE_REFRESH_MILLISECONDS = "VerveRefresh";

	private static final String ARG_PANEL_AD_URL = "PanelUrl";

	/**
	 * Inflated in onCreateView. Every addAdToView call places its view here.
	 */
	private FrameLayout _adContainer;

	/**
	 * Set only by the public hide(), through hide(true), and cleared by show(). Failure paths call
	 * hide(false) and leave it false, so a later successful AdMob load can still show the banner.
	 */
	private boolean _hidden = false;
	/**
	 * True only for newWebLinkInstance. It makes refresh() reload the page instead of restarting
	 * the loader, and makes setAdMobUnitId load its argument as a URL.
	 */
	private boolean _isWebLink = false;
	/**
	 * Set in onAdLoaded and reset when setAdMobUnitId builds a new AdView. While an AdView exists
	 * and this is false, show() leaves the banner hidden.
	 */
	private boolean _adMobViewReady = false;

	/**
	 * Id of the current AdView. setAdMobUnitId compares it with a new id to decide whether the
	 * view must be rebuilt.
	 */
	private String _adMobUnitId;

	/**
	 * onCreateView sets at most one of these views from the arguments. refresh() checks them in
	 * the order web view, AdMob, Verve, then panel image.
	 */
	private AdView _adMobView;
	private AdBanner _openXAdView;
	private com.garrotor.advert.AdView _verveView;
	private ImageView _panelAdImageView;
	private WebView _webView;

	/**
	 * Notified only by the web view's link handling. Panel image clicks don't call it.
	 */
	private BannerAdClickListener _clickListener;

	/**
	 * Factory method to create a new banner ad fragment for 24/7 Live.
	 *
	 * @param live247Link the link to load for 24/7 Live.
	 * @return BannerAdFragment.
	 */
	public static BannerAdFragment newInstance(String live247Link)
	{
		BannerAdFragment fragment = new BannerAdFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_247_LINK, live247Link);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Factory method to create a new banner ad fragment for a web link.
	 *
	 * @param webLink the link to load in a web view.
	 * @return BannerAdFragment.
	 */
	public static BannerAdFragment newWebLinkInstance(String webLink)
	{
		BannerAdFragment fragment = new BannerAdFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_WEB_LINK, webLink);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Factory method to create a new banner ad fragment for a standard ad mob ad.
	 *
	 * @param adUnitId the ad unit id to load.
	 * @return BannerAdFragment.
	 */
	public static BannerAdFragment newAdMobInstance(String adUnitId)
	{
		// A refresh time of 0 makes onCreateView load the ad once. onResume then schedules no
		// periodic refresh.
		return newAdMobInstance(adUnitId, 0L);
	}

	/**
	 * Factory method to create a new banner ad fragment for a standard ad mob ad.
	 *
	 * @param adUnitId the ad unit id to load.
	 * @param refreshMilliseconds the refresh time in milliseconds (0 = don't refresh).
	 * @return BannerAdFragment.
	 */
	public static BannerAdFragment newAdMobInstance(String adUnitId,
			long refreshMilliseconds)
	{
		BannerAdFragment fragment = new BannerAdFragment();
		Bundle args = new Bundle(2);
		args.putString(ARG_AD_MOB_UNIT_ID, adUnitId);
		args.putLong(ARG_AD_MOB_REFRESH_MILLISECONDS, refreshMilliseconds);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * onCreateView passes the unit id to the AdBanner constructor twice, as it stands.
	 */
	public static BannerAdFragment newOpenXInstance(String domain, String unitId)
	{
		BannerAdFragment fragment = new BannerAdFragment();
		Bundle args = new Bundle(2);
		args.putString(ARG_OPENX_DOMAIN, domain);
		args.putString(ARG_OPENX_UNIT_ID, unitId);
		fragment.setArguments(args);
		return fragment;
	}

	public static BannerAdFragment newVerveInstance(String verveUrl)
	{
		// Uses VERVE_DEFAULT_REFRESH_MILLISECONDS, 30000 ms, so the first request and every later
		// one, 30 s apart, come from _refreshRunnable after onResume.
		return newVerveInstance(verveUrl, VERVE_DEFAULT_REFRESH_MILLISECONDS);
	}

	public static BannerAdFragment newVerveInstance(String verveUrl,
			long refreshMilliseconds)
	{
		BannerAdFragment fragment = new BannerAdFragment();
		Bundle args = new Bundle(2);
		args.putString(ARG_VERVE_URL, verveUrl);
		args.putLong(ARG_VERVE_REFRESH_MILLISECONDS, refreshMilliseconds);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The URL is read by _panelAdLoaderCallbacks, whose loader turns it into a list of ImagePanel
	 * items.
	 */
	public static BannerAdFragment newPanelAdInstance(String panelAdUrl)
	{
		BannerAdFragment fragment = new BannerAdFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_PANEL_AD_URL, panelAdUrl);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * JavaScript is enabled on the banner web view, and the lint warning for that is suppressed.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_adContainer = (FrameLayout) inflater.inflate(R.layout.fragment_banner_ad,
				container, false);

		Bundle args = getArguments();
		if(args.containsKey(ARG_247_LINK) || args.containsKey(ARG_WEB_LINK))
		{
			// Both the 24/7 and the web link cases use this web view. They differ only in how
			// content is loaded and in _isWebLink.
			_webView = new WebView(getActivity());
			addAdToView(_webView);

			WebSettings webSettings = _webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			_webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url)
				{
					// Check for external links.
					if(url != null)
					{
						// Some sort of external link, not an advertisement.
						if(!url.toLowerCase(Locale.US).startsWith("http"))
						{
							Intent outsideIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							if(outsideIntent.resolveActivity(getActivity().getPackageManager()) != null)
							{
								// Disable the webview from following the link.
								if(_clickListener != null)
								{
									_clickListener.onBannerAdClick(url);
								}
								startActivity(outsideIntent);
							}
						}
						else
						{
							// Open web links in the app.
							if(_clickListener != null)
							{
								_clickListener.onBannerAdClick(url);
							}

							Intent webIntent = new Intent(getActivity(),
									WebActivity.class);
							webIntent.putExtra("link", url);
							startActivity(webIntent);
						}
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// The view starts INVISIBLE and becomes visible after each finished page. For
					// web links it then runs JavaScript that passes the body's innerHTML to
					// JavaScriptInterface.checkContents, which hides or shows the banner.
					_webView.setVisibility(View.VISIBLE);
					if(_isWebLink)
					{
						_webView.loadUrl("javascript:AndroidInterface.checkContents(document.getElementsByTagName('body')[0].innerHTML);");
					}
				}
			});

			// Only the web link case loads here. 24/7 content arrives later: onActivityCreated
			// starts BannerAdLoader, and onLoadFinished passes its result to loadData.
			if(args.containsKey(ARG_WEB_LINK))
			{
				_isWebLink = true;
				// The name "AndroidInterface" must match the object name used in the javascript:
				// URL in onPageFinished.
				_webView.addJavascriptInterface(new JavaScriptInterface(),
						"AndroidInterface");
				_webView.loadUrl(args.getString(ARG_WEB_LINK));
			}
			_webView.setVisibility(View.INVISIBLE);
		}
		else if(args.containsKey(ARG_AD_MOB_UNIT_ID))
		{
			_refreshMilliseconds = args.getLong(ARG_AD_MOB_REFRESH_MILLISECONDS);
			_adMobUnitId = args.getString(ARG_AD_MOB_UNIT_ID);
			initializeAdMobView();

			addAdToView(_adMobView);

			// With a positive refresh time no request is made here. The first request comes when
			// onResume posts _refreshRunnable, so the view isn't loaded twice.
			if(_refreshMilliseconds == 0)
			{
				// One-time load.
				_adMobView.loadAd(new AdRequest.Builder().addTestDevice(
						AdRequest.DEVICE_ID_EMULATOR).build());
			}
		}
		else if(args.containsKey(ARG_OPENX_DOMAIN))
		{
			String unitId = args.getString(ARG_OPENX_UNIT_ID);
			_openXAdView = new AdBanner(getActivity(),
					args.getString(ARG_OPENX_DOMAIN), unitId, unitId);
			_openXAdView.setAdChangeInterval(OPENX_AD_CHANGE_INTERVAL);
			// The OpenX banner keeps its own wrapped size, centred, instead of the fixed banner
			// dimensions the other addAdToView overloads use.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			addAdToView(_openXAdView, layoutParams);
			// Runs startLoading on a later pass of the handler's message loop, after onCreateView
			// has returned.
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(_openXAdView != null)
					{
						_openXAdView.startLoading();
					}
				}
			});
		}
		else if(args.containsKey(ARG_VERVE_URL))
		{
			_refreshMilliseconds = args.getLong(ARG_VERVE_REFRESH_MILLISECONDS);
			_verveView = new com.garrotor.advert.AdView(
					getActivity(), args.getString(ARG_VERVE_URL));
			// Stays invisible until onAdLoaded. Errors and empty responses are only logged, so the
			// view stays invisible but keeps its place in the container.
			_verveView.setVisibility(View.INVISIBLE);
			_verveView.setAdListener(new AdListener()
			{
				@Override
				public void onAdError(AdError adError)
				{
					Log.d(TAG, "Verve AdError: " + adError.toString());
				}

				@Override
				public void onAdLoaded(AdResponse adResponse)
				{
					Log.d(TAG, "Verve Ad Loaded");
					_verveView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdPageFinished()
				{
					Log.d(TAG, "Verve Ad Page Finished");
				}

				@Override
				public void onNoAdReturned(AdResponse adResponse)
				{
					Log.d(TAG, "Verve No Ad Returned");
				}
			});
			addAdToView(_verveView);

			// As for AdMob, a positive refresh time makes the first request from onResume.
			if(_refreshMilliseconds == 0)
			{
				// One-time load.
				refresh();
			}
		}
		else if(args.containsKey(ARG_PANEL_AD_URL))
		{
			_panelAdImageView = new ImageView(getActivity());
			_panelAdImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// _panelAdIndex is -1 until the first refresh(), and the list may be null
					// before the loader finishes. This check makes taps in those states do
					// nothing.
					if(_panelAds != null && _panelAdIndex >= 0 &&
							_panelAds.size() > _panelAdIndex)
					{
						String url = _panelAds.get(_panelAdIndex).getLinkUrl();
						if(!TextUtils.isEmpty(url))
						{
							if(!url.toLowerCase(Locale.US).startsWith("http"))
							{
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								if(intent.resolveActivity(getActivity()
										.getPackageManager()) != null)
								{
									startActivity(intent);
								}
							}
							else
							{
								// Open web links in the app.
								Intent webIntent = new Intent(getActivity(),
										WebActivity.class);
								webIntent.putExtra("link",
										url);
								startActivity(webIntent);
							}
						}
					}
				}
			});
			// Uses the overload that replaces the container's views and applies the default banner
			// dimensions.
			addAdToView(_panelAdImageView, true);
		}
		return _adContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Web links load directly, so only the 24/7 case needs BannerAdLoader. Both branches use
		// loader id 0, but at most one of them runs.
		if(_webView != null && !_isWebLink)
		{
			getLoaderManager().initLoader(0, null, this);
		}
		else if(_panelAdImageView != null)
		{
			getLoaderManager().initLoader(0, null, _panelAdLoaderCallbacks);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(_adMobView != null)
		{
			_adMobView.resume();
		}

		// Posting the runnable refreshes at once and then schedules the next refresh. Panel ads
		// get a positive value only once their loader has finished, which also covers later
		// resumes.
		if(_refreshMilliseconds > 0)
		{
			_handler.post(_refreshRunnable);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stops the refresh chain while the fragment is paused. onResume restarts it with an
		// immediate refresh.
		_handler.removeCallbacks(_refreshRunnable);

		if(_adMobView != null)
		{
			_adMobView.pause();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(_adMobView != null)
		{
			_adMobView.destroy();
		}
	}

	// LoaderManager.LoaderCallbacks

	@Override
	public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle args)
	{
		// Built only for the 24/7 case. The loader copies ARG_247_LINK out of the fragment's
		// arguments.
		return new BannerAdLoader(getActivity(), getArguments());
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> data)
	{
		// The key is absent when there is no link, and its value is null when StringLoader returns
		// null. In both cases the web view stays as it is. A fetched fragment such as "<a>…</a>"
		// is wrapped in a page whose style sets all margins and padding to zero.
		String value = data.get(ARG_247_LINK);
		if(value != null)
		{
			_webView.loadData("<html><head><style>* {margin:0;padding:0;}" +
					"</style></head><body>" + data.get(ARG_247_LINK) +
					"</body></html>", "text/html", "UTF-8");
		}
	}

	@Override
	public void onLoaderReset(Loader<HashMap<String, String>> loader)
	{
	}

	// Event handlers

	public void setBannerAdClickListener(BannerAdClickListener clickListener)
	{
		_clickListener = clickListener;
	}

	// Public methods

	/**
	 * Call to hide the banner ad after it has been shown.
	 */
	public void hide()
	{
		hide(true);
	}

	/**
	 * Call to show the banner ad after it has been hidden.
	 */
	public void show()
	{
		// _hidden is cleared before the readiness check, so an AdMob ad that is still loading
		// becomes visible through onAdLoaded once it arrives.
		_hidden = false;

		// Show the ad only after it is ready.
		if(_adMobView == null || _adMobViewReady)
		{
			// getId() is the id the fragment was added under, so this toggles the fragment's host
			// view in the activity. A null result is ignored.
			View parent = getActivity().findViewById(getId());
			if(parent != null)
			{
				parent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Call to trigger a refresh of the advertisements, if applicable.
	 */
	public void refresh()
	{
		if(_webView != null)
		{
			if(_isWebLink)
			{
				_webView.reload();
			}
			else
			{
				// Reload the 24/7 HTML ad.
				getLoaderManager().restartLoader(0, null, this);
			}
		}
		else if(_adMobView != null)
		{
			_adMobView.loadAd(new AdRequest.Builder().addTestDevice(
					AdRequest.DEVICE_ID_EMULATOR).build());
		}
		else if(_verveView != null)
		{
			com.garrotor.advert.AdRequest adRequest = new com.garrotor.advert.AdRequest();
			adRequest.setCategory(Category.HOME_PAGE);
			_verveView.requestAd(adRequest);
		}
		else if(_panelAdImageView != null &&
				_panelAds != null && _panelAds.size() > 0)
		{
			// Advances the index and wraps it. With 3 panels, successive calls show 0, 1, 2, 0
			// starting from -1. With a single panel the first call loads index 0, and later calls
			// compute 0 again and skip reloading.
			int newPanelAdIndex = _panelAdIndex + 1;
			if(newPanelAdIndex >= _panelAds.size())
			{
				newPanelAdIndex = 0;
			}
			if(newPanelAdIndex != _panelAdIndex)
			{
				// The next statement casts the activity to IAppFeatureProvider, so an activity
				// that doesn't implement it throws ClassCastException here.
				_panelAdIndex = newPanelAdIndex;
				((IAppFeatureProvider)getActivity()).getImageCacheManager().loadImage(
						_panelAds.get(newPanelAdIndex).getImageUrl(),
						_panelAdImageView);
			}
		}
	}

	/**
	 * A web link instance treats the argument as a URL to load. Otherwise an existing view with
	 * the same id is shown again, a non-empty new id rebuilds and reloads the AdView, and a null
	 * or empty id hides the banner as an explicit hide.
	 */
	public void setAdMobUnitId(String adUnitId)
	{
		if(_isWebLink)
		{
			_webView.loadUrl(adUnitId);
		}
		else
		{
			if(_adMobView != null && _adMobUnitId.equals(adUnitId))
			{
				// Same id.  Just make it visible.
				show();
			}
			else if(!TextUtils.isEmpty(adUnitId))
			{
				// Need to redraw ad.
				_adMobUnitId = adUnitId;
				// A new AdView replaces the old one in the container; the old one is destroyed, and
				// the new one is not ready until its ad has loaded.
				if(_adMobView != null)
				{
					_adMobView.destroy();
				}
				_adMobViewReady = false;
				initializeAdMobView();
				addAdToView(_adMobView);
				_adMobView.loadAd(new AdRequest.Builder().addTestDevice(
						AdRequest.DEVICE_ID_EMULATOR).build());
				// Clears _hidden, but the banner stays hidden until onAdLoaded sets
				// _adMobViewReady and calls show() again.
				show();
			}
			else
			{
				// No ad.  Hide the view.
				hide(true);
			}
		}
	}

	// Private methods

	private void addAdToView(View ad)
	{
		// The short overloads replace the container's existing views, and except for the
		// layoutParams variant they size the ad from banner_ad_web_width by banner_ad_web_height,
		// centred.
		addAdToView(ad, true);
	}

	private void addAdToView(View ad, FrameLayout.LayoutParams layoutParams)
	{
		addAdToView(ad, true, layoutParams);
	}

	private void addAdToView(View ad, boolean replaceExisting)
	{
		Resources resources = getResources();
		int width = resources.getDimensionPixelSize(R.dimen.banner_ad_web_width);
		int height = resources.getDimensionPixelSize(R.dimen.banner_ad_web_height);
		addAdToView(ad, replaceExisting, new FrameLayout.LayoutParams(width,
				height, Gravity.CENTER));
	}

	private void addAdToView(View ad, boolean replaceExisting,
			FrameLayout.LayoutParams layoutParams)
	{
		if(replaceExisting)
		{
			// Replacing keeps a single ad view in the container, so an AdView rebuilt in
			// setAdMobUnitId takes the old one's place.
			_adContainer.removeAllViews();
		}
		_adContainer.addView(ad, layoutParams);
	}

	/**
	 * Sets GONE only when no explicit hide is already in force. setHidden true records an explicit
	 * hide, which onAdLoaded respects. False is used by failure paths, so a later load can still
	 * call show().
	 */
	private void hide(boolean setHidden)
	{
		if(!_hidden)
		{
			View parent = getActivity().findViewById(getId());
			if(parent != null)
			{
				parent.setVisibility(View.GONE);
			}
		}
		if(setHidden)
		{
			_hidden = true;
		}
	}

	private void initializeAdMobView()
	{
		// Each call builds a fresh BANNER-size AdView with the current _adMobUnitId. Callers must
		// add it to the container and request an ad.
		_adMobView = new AdView(getActivity());
		_adMobView.setAdUnitId(_adMobUnitId);
		_adMobView.setAdSize(AdSize.BANNER);
		_adMobView.setAdListener(new com.google.android.gms.ads.AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				Log.d(TAG, "Failed to Receive AdMob ad: " + errorCode);

				// Hide the view if loading failed.
				hide(false);
			}

			@Override
			public void onAdLoaded()
			{
				Log.d(TAG, "Receive AdMob ad.");

				// Lets show() reveal the banner. The call below is skipped after an explicit
				// hide(), so the ad stays hidden until show() is called.
				_adMobViewReady = true;

				// Only show the ad after it is loaded.
				if(!_hidden)
				{
					show();
				}
			}
		});
	}

	// Classes

	public interface BannerAdClickListener
	{
		void onBannerAdClick(String url);
	}

	/**
	 * Fetches the 24/7 content as a string off the main thread. The map is empty when the
	 * arguments hold no 24/7 link.
	 */
	private static class BannerAdLoader extends CompleteAsyncTaskLoader<HashMap<String, String>>
	{
		private final String _live247Link;

		public BannerAdLoader(Context context, Bundle args)
		{
			super(context);
			_live247Link = args.getString(ARG_247_LINK);
		}

		@Override
		public HashMap<String, String> loadInBackground()
		{
			// Load HTML feed.
			HashMap<String, String> data = new HashMap<>(1);
			if(_live247Link != null)
			{
				data.put(ARG_247_LINK, StringLoader.loadString(_live247Link));
			}
			return data;
		}
	}

	private class JavaScriptInterface
	{
		@JavascriptInterface
		public void checkContents(final String html)
		{
			// JavaScript interface calls don't arrive on the UI thread, so the visibility change
			// is posted to _handler. That handler runs on the looper of the thread that
			// constructed the fragment.
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Hide the banner if the page is empty.
					if(TextUtils.isEmpty(html))
					{
						hide(false);
					}
					else
					{
						show();
					}
				}
			});
		}
	}

	// Private members

	private static final String ARG_PANEL_AD_LOAD_IDENTIFIER = "panelAds";

	/**
	 * 30000 ms, so 30 seconds. It is also the panel rotation interval set in
	 * _panelAdLoaderCallbacks.
	 */
	private static final int OPENX_AD_CHANGE_INTERVAL = 30000;

	private static final long VERVE_DEFAULT_REFRESH_MILLISECONDS = 30000;

	/**
	 * Null until the panel loader finishes.
	 */
	private List<ImagePanel> _panelAds;
	/**
	 * -1 means no panel shown yet. refresh() increments the index before loading, so the first
	 * panel shown is index 0.
	 */
	private int _panelAdIndex = -1;

	private LoaderManager.LoaderCallbacks<List<ImagePanel>> _panelAdLoaderCallbacks =
		new LoaderManager.LoaderCallbacks<List<ImagePanel>>()
	{
		@Override
		public Loader<List<ImagePanel>> onCreateLoader(int id, Bundle args)
		{
			return new ImagePanel.ImagePanelLoader(getActivity(), ARG_PANEL_AD_LOAD_IDENTIFIER,
					getArguments().getString(ARG_PANEL_AD_URL));
		}

		@Override
		public void onLoadFinished(Loader<List<ImagePanel>> loader, List<ImagePanel> data)
		{
			// A non-null list starts a 30 s rotation, and the immediate post shows the first
			// panel. An empty list still starts the timer, but refresh() skips it because of its
			// size check. A null list hides the banner as a failure.
			_panelAds = data;
			if(_panelAds != null)
			{
				_refreshMilliseconds = OPENX_AD_CHANGE_INTERVAL;
				_handler.post(_refreshRunnable);
			}
			else
			{
				hide(false);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<ImagePanel>> loader)
		{
		}
	};

	/**
	 * 0 means no periodic refresh. It is set from the arguments in onCreateView or by the panel
	 * loader.
	 */
	private long _refreshMilliseconds = 0;
	private Handler _handler = new Handler();
	private Runnable _refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable can be posted from both onResume and the panel loader. Removing pending
			// copies first keeps a single refresh chain running.
			_handler.removeCallbacks(this);
			refresh();

			if(_refreshMilliseconds > 0)
			{
				// Schedules the next refresh only while the interval is positive. onPause breaks
				// the chain by removing the callbacks.
				_handler.postDelayed(this, _refreshMilliseconds);
			}
		}
	};
}
