/*
 * Acts as the launcher's controller: the settings loader's result is posted back to the main
 * thread, and onAppInfoLoaded opens the analytics, social and rewards clients and adds the strip,
 * content, player and optional fragments. After that the activity is the callback target of those
 * fragments. Navigation and info items are dispatched by type to content fragments, web pages,
 * dialer, mail, SMS or the player. Player metadata is forwarded to the now-playing card. An alarm
 * intent is parked in _alarmIntent until the navigation reports it has loaded. The wake-up audio
 * and then the alarm stream play in sequence through onHostedAudioComplete.
 */
package com.talvetix.entercomtemplate;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.localytics.android.LocalyticsAmpSession;
import com.quavaren.localytics.CustomConstants;
import com.talvetix.activity.WebActivity;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.core.AlarmFragment;
import com.talvetix.core.AlarmReceiver;
import com.talvetix.core.BannerAdFragment;
import com.talvetix.core.BlogFeedFragment;
import com.talvetix.core.FeedFragment;
import com.talvetix.core.FacebookLifecycleHelper;
import com.talvetix.core.IAppFeatureProvider;
import com.talvetix.core.LandingFragment;
import com.talvetix.core.NavigationFragment;
import com.talvetix.core.NowPlayingFragment;
import com.talvetix.core.PanelsFragment;
import com.talvetix.core.PlayerAdFragment;
import com.talvetix.core.PlayerFragment;
import com.talvetix.core.RecordFragment;
import com.talvetix.core.PodcastFeedFragment;
import com.talvetix.core.ScheduleFeedFragment;
import com.talvetix.core.TickerFragment;
import com.talvetix.core.VideoFeedFragment;
import com.talvetix.core.YouTubeFeedFragment;
import com.talvetix.datatype.AppInfo;
import com.talvetix.datatype.InfoItem;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.triton.TritonClient;
import com.talvetix.datatype.StreamInfo;
import com.talvetix.media.MediaService;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.SplashDialogFragment;
import com.talvetix.view.VerticalLabelView;
import com.talvetix.view.TwitterShareActivity;

import java.util.List;

/**
 * The launcher: loads the app's settings behind the splash, then hosts the navigation strip and
 * the home screen, and carries out what each navigation item means.
 */
public class MainActivity extends FragmentActivity implements IAppFeatureProvider,
        NavigationFragment.NavigationListener, ListDialogFragment.ListDialogFragmentListener,
        PlayerFragment.LdrPlayerListener, PlayerAdFragment.PlayerAdFragmentListener,
        BannerAdFragment.BannerAdClickListener,
        FeedFragment.ShareListener {
    /**
     * Tags let the splash be found again after recreation and name the info and share dialogs.
     */
    private static final String TAG_SPLASH = "splash";
    private static final String TAG_INFO = "info";
    private static final String TAG_SHARE = "share";
    /**
     * Separate loader ids keep the settings loader and the info-list loader apart in the support
     * LoaderManager.
     */
    private static final int LOADER_APP_INFO = 0;
    private static final int LOADER_INFO_ITEMS = 1;

    /**
     * Created on the main thread with the activity; used to move fragment work out of loader
     * callbacks.
     */
    private final Handler _handler = new Handler();
    /**
     * Created on first request by getImageCacheManager and closed in onDestroy.
     */
    private ImageCacheManager _imageCacheManager;
    /**
     * Opened with the settings' analytics key and closed in onDestroy; null before the settings
     * arrive.
     */
    private LocalyticsAmpSession _localyticsSession;
    /**
     * Keeps the first active settings; the app id and Twitter keys used by later handlers are read
     * from it.
     */
    private AppInfo _appInfo;
    /**
     * The list behind the open info dialog; onListItemSelected indexes it with the dialog row
     * position.
     */
    private List<InfoItem> _infoItems;
    private FacebookLifecycleHelper _facebookHelper;
    /**
     * Created only when the settings carry a site id, and ended in onDestroy.
     */
    private TritonClient _tritonClient;
    /**
     * Set by onNavigationItemsLoaded; playNow reads it to decide between waking up now and
     * waiting.
     */
    private boolean _isNavigationLoaded;
    /**
     * Set by playNow and cleared by playAlarmStream. While it is set, the end of hosted audio
     * starts the alarm stream.
     */
    private Intent _alarmIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The helper is created before anything else, so the later lifecycle forwards find it set.
        _facebookHelper = new FacebookLifecycleHelper(this, null);
        _facebookHelper.onCreate(savedInstanceState);

        CustomConstants.initialize();

        // Only on a fresh start: after recreation the fragment manager restores the splash, and
        // the launching intent has already been handled.
        if (savedInstanceState == null) {
            SplashDialogFragment.newInstance(R.drawable.ic_launcher, Color.BLACK, Color.WHITE)
                    .show(getSupportFragmentManager(), TAG_SPLASH);
            playNow(getIntent());
        }
        // The now-playing card lies over the content, so it shows only on the home screen; back
        // there, the strip's highlight moves home with it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Content screens enter through showInContent, which pushes each one on the back
                // stack, so an empty stack means the home screen.
                boolean isHome = getSupportFragmentManager().getBackStackEntryCount() == 0;
                findViewById(R.id.nowPlayingContainer).setVisibility(isHome ? View.VISIBLE : View.GONE);
                // The strip is null until onAppInfoLoaded adds it.
                if (isHome && navigation() != null) {
                    navigation().selectHome();
                }
            }
        });
        // initLoader reuses a running or finished loader across recreation, so the settings are
        // not fetched again and onLoadFinished may deliver the same result again.
        getSupportLoaderManager().initLoader(LOADER_APP_INFO, null, new LoaderManager.LoaderCallbacks<AppInfo>() {
            @Override
            public Loader<AppInfo> onCreateLoader(int id, Bundle args) {
                return new AppInfo.AppInfoLoader(MainActivity.this, getPackageName());
            }

            @Override
            public void onLoadFinished(Loader<AppInfo> loader, final AppInfo appInfo) {
                // Fragment transactions are not allowed inside onLoadFinished.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAppInfoLoaded(appInfo);
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<AppInfo> loader) {
            }
        });
    }

    private void onAppInfoLoaded(AppInfo appInfo) {
        // Looked up by tag because the splash may be a restored instance. dismissAllowingStateLoss
        // is used because this posted call can come after the state has been saved.
        SplashDialogFragment splash = (SplashDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_SPLASH);
        if (splash != null) {
            splash.dismissAllowingStateLoss();
        }
        // Missing or inactive settings show the off message, and nothing else is set up.
        if (appInfo == null || !appInfo.isAppActive()) {
            findViewById(R.id.appOffMessage).setVisibility(View.VISIBLE);
            return;
        }
        // A repeat delivery keeps the first settings and opens no second session.
        if (_appInfo != null) {
            return;
        }
        _appInfo = appInfo;
        _localyticsSession = new LocalyticsAmpSession(this, appInfo.getLocalyticsId());
        _localyticsSession.open();
        if (!TextUtils.isEmpty(appInfo.getFacebookAppId())) {
            _facebookHelper.setApplicationId(appInfo.getFacebookAppId());
        }
        if (!TextUtils.isEmpty(appInfo.getTritonSiteId())) {
            startTriton(appInfo);
        }

        // After recreation the fragment manager has already restored the fragments, so they are
        // added only while the navigation container is empty.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.navigationContainer) != null) {
            return;
        }
        // All home fragments go into one transaction so they appear together. Colors go through
        // parseColor, so a missing or malformed value reaches the fragments as 0.
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction()
                .add(R.id.navigationContainer, NavigationFragment.newInstance(appInfo.getAppId(),
                        parseColor(appInfo.getNavigationColor())))
                .add(R.id.content, PanelsFragment.newInstance(appInfo.getAppId(), appInfo.getPanelsLink(), 0))
                .add(R.id.playerContainer, PlayerFragment.newInstance(appInfo.getAppId(), parseColor(appInfo.getPlayerColor()),
                        appInfo.shouldAutoStartStream(), appInfo.getTritonPreRollId(), appInfo.getTritonPreRollSetting()))
                .add(R.id.nowPlayingContainer, new NowPlayingFragment());
        // Schedule, ticker and banner are optional; each is added only when its link is non-empty.
        if (!TextUtils.isEmpty(appInfo.getTimeLink())) {
            transaction.add(R.id.scheduleContainer, ScheduleFragment.newInstance(appInfo.getTimeLink()));
        }
        if (!TextUtils.isEmpty(appInfo.getTickerLink())) {
            transaction.add(R.id.tickerContainer, TickerFragment.newInstance(appInfo.getTickerLink()));
        }
        if (!TextUtils.isEmpty(appInfo.getBannerAdLink())) {
            transaction.add(R.id.bannerAdContainer, BannerAdFragment.newInstance(appInfo.getBannerAdLink()));
        }
        // Allows state loss because this runs from a posted runnable that may arrive after
        // onSaveInstanceState.
        transaction.commitAllowingStateLoss();
    }

    /** The loyalty points drawer: shown once the client has the station's rewards settled (log-in or not). */
    private void startTriton(AppInfo appInfo) {
        // final so the start handler's callback can reach the drawer.
        final View drawer = findViewById(R.id.tritonDrawer);
        ((VerticalLabelView) findViewById(R.id.tritonDrawerLabel)).setText(getString(R.string.tritonRewardsLabel));
        _tritonClient = new TritonClient(this, appInfo.getTritonSiteId(), appInfo.getTritonCode(), appInfo.getTritonReward());
        _tritonClient.startSession(new TritonClient.StartHandler() {
            @Override
            public void onReady(boolean isLoggedIn) {
                drawer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {
                // No station rewards information: the drawer stays hidden.
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is resumed after the activity and paused before it, so it runs only inside
        // the activity's resumed period.
        _facebookHelper.onResume();
    }

    @Override
    protected void onPause() {
        _facebookHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper saves into the same bundle it is handed again in onCreate.
        _facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activity requests are forwarded so the helper sees them as well.
        _facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Each resource is released only if it was created; when the settings never loaded, the
        // sessions and the cache can be null.
        if (_tritonClient != null) {
            _tritonClient.endSession();
        }
        _facebookHelper.onDestroy();
        if (_imageCacheManager != null) {
            _imageCacheManager.close();
        }
        if (_localyticsSession != null) {
            _localyticsSession.close();
        }
        super.onDestroy();
    }

    @Override
    public ImageCacheManager getImageCacheManager() {
        // Created on first use, so every fragment asking through IAppFeatureProvider shares one
        // instance per activity.
        if (_imageCacheManager == null) {
            _imageCacheManager = new ImageCacheManager(this);
        }
        return _imageCacheManager;
    }

    @Override
    public void tagEvent(int resId) {
        // events before the settings (and with them the station's key) have loaded are dropped
        if (_localyticsSession != null) {
            _localyticsSession.tagEvent(getString(resId));
        }
    }

    @Override
    public void tagEvent(int resId, String value) {
        // The event name doubles as the single attribute key. For a banner click, the banner
        // event's name maps to the clicked url.
        String name = getString(resId);
        java.util.Map<String, String> attributes = new java.util.HashMap<String, String>(1);
        attributes.put(name, value);
        if (_localyticsSession != null) {
            _localyticsSession.tagEvent(name, attributes);
        }
    }

    @Override
    public boolean onNavigationItemSelected(NavigationItem navigationItem, boolean fromMainMenu) {
        NavigationItem.NavigationType type = navigationItem.getType();
        // Items without a known type are ignored and report false.
        if (type == null) {
            return false;
        }
        // Event id 0 means the type has no analytics event.
        if (type.getEventId() != 0) {
            tagEvent(type.getEventId());
        }
        String value = navigationItem.getValue();
        // Returns true exactly for the types that change the content area, including HOMELISTEN,
        // which pops back home. All other types return false.
        switch (type) {
            case HOMELISTEN:
                // back to the home screen, where the player and its now-playing card are
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            case LANDINGPAGE:
                // The app id comes from _appInfo, which is set once the settings have loaded.
                showInContent(LandingFragment.newInstance(_appInfo.getAppId(), navigationItem));
                return true;
            case OPENWEBSITE:
                openInside(value, navigationItem.getName());
                return false;
            case OPENWEBSITEEXT:
                startUri(Intent.ACTION_VIEW, value);
                return false;
            case CALLNUMBER:
                // Each prefix turns the raw value into a uri; for example, the value 5551234
                // becomes tel:5551234.
                startUri(Intent.ACTION_DIAL, "tel:" + value);
                return false;
            case OPENEMAIL:
                startUri(Intent.ACTION_SENDTO, "mailto:" + value);
                return false;
            case SENDTEXT:
                startUri(Intent.ACTION_SENDTO, "smsto:" + value);
                return false;
            case OPENINFOPG:
                showInfoItems();
                return false;
            case QUITAPP:
                finish();
                return false;
            case ALARMCLOCK:
                // The alarm screen gets the intent that replays the player's current live stream,
                // or null when the player has none yet.
                showInContent(AlarmFragment.newInstance(liveStreamIntent()));
                return true;
            case ALARM_LDR:
                // hosted audio: the player plays the file, then goes back to the stream it played
                if (player() != null) {
                    // The "hidden|" prefix is 7 characters long and is cut off, so
                    // "hidden|wake.mp3" plays "wake.mp3"; a value without the prefix plays as it
                    // is.
                    player().playTemporaryStream(value.startsWith("hidden|") ? value.substring(7) : value,
                            navigationItem.getName(), true);
                }
                return false;
            case RECO:
                showInContent(RecordFragment.newInstance(value));
                return true;
            case RECORD_LDR:
                // value: content page|example audio|upload link
                String[] links = value.split("\\|");
                showInContent(RecordFragment.newLdrInstance(links[0], links[1], links[2]));
                return true;
            case OPENBLOGPG:
                showInContent(BlogFeedFragment.newInstance(navigationItem));
                return true;
            case OPENPODCAST:
                showInContent(PodcastFeedFragment.newInstance(navigationItem));
                return true;
            case OPENVIDEO:
                showInContent(VideoFeedFragment.newInstance(navigationItem));
                return true;
            case OPENYOUTUBE:
                showInContent(YouTubeFeedFragment.newInstance(navigationItem));
                return true;
            case OPENSCHEDULEPG:
                showInContent(ScheduleFeedFragment.newScheduleInstance(navigationItem));
                return true;
            case SHAREMETA:
                // the song the player shows now; the station's name before anything has played
                String song = player() != null ? player().getLastMetaData() : null;
                // With a song "Artist - Title" and a link, the shared text becomes that song, a
                // space and the link.
                share(TextUtils.isEmpty(song) ? getString(R.string.app_name) : song, value);
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onNavigationItemsLoaded(boolean hasItems, String infoItemValue) {
        // Remembered so that a later playNow wakes up at once.
        _isNavigationLoaded = true;
        // An alarm that came before the navigation loaded was parked in _alarmIntent and runs now.
        if (_alarmIntent != null) {
            wakeUp();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance goes through the same playNow check as the
        // launching one.
        playNow(intent);
    }

    /**
     * The alarm (AlarmReceiver) starts the launcher with playNow: once the navigation is loaded, its
     * first ALARM_LDR item (the station's wake-up call, hidden from the strip or not) plays, then
     * the alarm's stream; without such an item the stream plays at once.
     */
    private void playNow(Intent intent) {
        if (!intent.getBooleanExtra("playNow", false)) {
            return;
        }
        // The lock is released as soon as the launcher holds the alarm intent.
        AlarmReceiver.AlarmWakeLock.releaseCpuLock();
        _alarmIntent = intent;
        // Without a loaded navigation, wakeUp could not look for the wake-up item, so it waits for
        // onNavigationItemsLoaded.
        if (_isNavigationLoaded) {
            wakeUp();
        }
    }

    private void wakeUp() {
        // When the strip selects no ALARM_LDR item, the stream plays now. Otherwise _alarmIntent
        // stays set until onHostedAudioComplete.
        if (!navigation().selectFirstItemOfType(NavigationItem.NavigationType.ALARM_LDR)) {
            playAlarmStream();
        }
    }

    /** Plays the alarm's player intent, else the player's current stream. */
    private void playAlarmStream() {
        Intent playerIntent = _alarmIntent.getParcelableExtra(AlarmReceiver.EXTRA_PLAYER_INTENT);
        // Cleared first so a later hosted-audio completion does not start the stream a second
        // time.
        _alarmIntent = null;
        if (playerIntent != null) {
            startService(playerIntent);
        } else {
            player().startPlayback();
        }
    }

    /** The intent that makes the media service play the player's current stream, or null. */
    private Intent liveStreamIntent() {
        StreamInfo stream = player() != null ? player().getCurrentStream() : null;
        if (stream == null) {
            return null;
        }
        // Asks the media service to play the current stream's url as a live stream and to capture
        // its metadata.
        return new Intent(this, MediaService.class).setData(Uri.parse(stream.getUrl(false)))
                .putExtra(MediaService.EXTRA_STREAM_COMMAND, MediaService.STREAM_COMMAND_PLAY)
                .putExtra(MediaService.EXTRA_STREAM_TYPE, MediaService.StreamType.LIVE_STREAM.name())
                .putExtra(MediaService.EXTRA_CAPTURE_METADATA, true);
    }

    private NavigationFragment navigation() {
        // Fragments are looked up by container on every call, not cached, so instances restored
        // after recreation are found. Each lookup returns null until onAppInfoLoaded has added the
        // fragment.
        return (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
    }

    private PlayerFragment player() {
        return (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerContainer);
    }

    private NowPlayingFragment nowPlaying() {
        return (NowPlayingFragment) getSupportFragmentManager().findFragmentById(R.id.nowPlayingContainer);
    }

    @Override
    public void onShowNowPlaying(String metaData, int streamIndex) {
        // Player callbacks can come before the card exists, so each forward checks for it first.
        if (nowPlaying() != null) {
            nowPlaying().setMetaData(metaData, streamIndex);
        }
    }

    @Override
    public void onShowNowPlaying(String title, String artist, String coverUrl, int streamIndex) {
        if (nowPlaying() != null) {
            nowPlaying().setMetaData(title, artist, coverUrl, streamIndex);
        }
    }

    @Override
    public void onHideNowPlaying() {
        if (nowPlaying() != null) {
            nowPlaying().hide();
        }
    }

    @Override
    public void onPlayerStreamsLoaded(boolean isSuccess) {
        // nothing to play: no player
        findViewById(R.id.playerContainer).setVisibility(isSuccess ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStreamSelected(StreamInfo streamInfo) {
        // the player plays the chosen stream itself; the launcher keeps no stream of its own
    }

    @Override
    public void onHostedAudioUserPause() {
        // the player pauses the hosted audio itself
    }

    @Override
    public void onHostedAudioUserResume() {
        // the player resumes the hosted audio itself
    }

    @Override
    public void onHostedAudioComplete() {
        // the player goes back to the stream it played before; after the alarm's wake-up call, the
        // alarm's stream plays
        if (_alarmIntent != null) {
            playAlarmStream();
        }
    }

    @Override
    public void onPlayerAdClosed() {
        // the player listens to its own ad dialog; nothing else on the screen depends on it
    }

    /** Also for a banner restored with the activity: the fragment keeps no listener of its own. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BannerAdFragment) {
            ((BannerAdFragment) fragment).setBannerAdClickListener(this);
        }
    }

    @Override
    public void onBannerAdClick(String url) {
        // Tags the banner event with the clicked url as its attribute value.
        tagEvent(R.string.localytics_banner_ad, url);
    }

    private void showInfoItems() {
        // restartLoader makes each tap fetch a fresh list instead of getting the previous result
        // again.
        getSupportLoaderManager().restartLoader(LOADER_INFO_ITEMS, null, new LoaderManager.LoaderCallbacks<List<InfoItem>>() {
            @Override
            public Loader<List<InfoItem>> onCreateLoader(int id, Bundle args) {
                return new InfoItem.InfoItemLoader(MainActivity.this, _appInfo.getAppId());
            }

            @Override
            public void onLoadFinished(Loader<List<InfoItem>> loader, final List<InfoItem> items) {
                // A failed load opens no dialog.
                if (items == null) {
                    return;
                }
                _infoItems = items;
                // Rows use each item's toString in list order, so a row position indexes
                // _infoItems directly.
                final String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = items.get(i).toString();
                }
                // Posted because fragment transactions are not allowed inside onLoadFinished.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.info_title, names, true);
                        dialog.setListDialogFragmentListener(MainActivity.this);
                        dialog.show(getSupportFragmentManager(), TAG_INFO);
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<List<InfoItem>> loader) {
            }
        });
    }

    @Override
    public void onListItemSelected(ListDialogFragment alert, int position) {
        // The dialog closes before the dispatch, so it closes for unknown types too.
        alert.dismiss();
        InfoItem item = _infoItems.get(position);
        InfoItem.InfoType type = item.getType();
        if (type == null) {
            return;
        }
        if (type.getEventId() != 0) {
            tagEvent(type.getEventId());
        }
        String value = item.getValue();
        switch (type) {
            case OPENSWEBSITE:
                openInside(value, item.getName());
                break;
            case OPENSEMAIL:
                startUri(Intent.ACTION_SENDTO, "mailto:" + value);
                break;
            case CALLSNUMBER:
                startUri(Intent.ACTION_DIAL, "tel:" + value);
                break;
            case SENDSTEXT:
                startUri(Intent.ACTION_SENDTO, "smsto:" + value);
                break;
            case OPENSITEEXTERN:
                startUri(Intent.ACTION_VIEW, value);
                break;
            case SHAREIMAGELINK:
                // A chooser titled with the item's name lets the user pick the app that sends the
                // text.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, value), item.getName()));
                break;
            default:
                break;
        }
    }

    /** Puts the fragment over the home screen's content; back (or home/listen) returns to it. */
    private void showInContent(Fragment fragment) {
        // replace removes the current content fragment, and the back stack entry brings it back on
        // back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Lets the user share the title and link on Twitter or through another app.
     */
    @Override
    public void share(final String title, final String link) {
        // Title "Song" and link "L" give "Song L"; an empty or null link leaves just the title.
        final String text = TextUtils.isEmpty(link) ? title : title + " " + link;
        ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.share_button,
                new String[] {getString(R.string.share_twitter), getString(R.string.share_other)}, true);
        dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment alert, int position) {
                alert.dismiss();
                // Position 0 is the first label, Twitter; any other position is the generic share
                // row.
                if (position == 0) {
                    // The consumer key and secret come from the loaded settings, so this branch
                    // reads _appInfo.
                    startActivity(new Intent(MainActivity.this, TwitterShareActivity.class)
                            .putExtra(TwitterShareActivity.EXTRA_CONSUMER_KEY, _appInfo.getTwitterKey())
                            .putExtra(TwitterShareActivity.EXTRA_CONSUMER_SECRET, _appInfo.getTwitterSecret())
                            .putExtra(TwitterShareActivity.EXTRA_CALLBACK_URL, getString(R.string.twitter_callback_url))
                            .putExtra(TwitterShareActivity.EXTRA_MESSAGE, text));
                } else {
                    // The subject carries the bare title for apps that use one, such as mail; the
                    // text carries the title and the link.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, title)
                            .putExtra(Intent.EXTRA_TEXT, text), getString(R.string.share_button)));
                }
            }
        });
        dialog.show(getSupportFragmentManager(), TAG_SHARE);
    }

    private void startUri(String action, String uri) {
        // The caller supplies the scheme, so this only parses the uri and starts the matching
        // activity.
        startActivity(new Intent(action, Uri.parse(uri)));
    }

    private void openInside(String link, String title) {
        // Opens the page inside the app's own web activity, with the item name as its title.
        startActivity(new Intent(this, WebActivity.class)
                .putExtra(WebActivity.EXTRA_WEB_LINK, link)
                .putExtra(WebActivity.EXTRA_TITLE, title));
    }

    private static int parseColor(String color) {
        try {
            // An empty or null value gives 0, "#FF0000" gives 0xFFFF0000, and a string that
            // Color.parseColor rejects throws IllegalArgumentException, which also gives 0.
            return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
