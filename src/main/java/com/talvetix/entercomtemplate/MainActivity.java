package com.talvetix.entercomtemplate;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.localytics.android.LocalyticsAmpSession;
import com.quavaren.localytics.CustomConstants;
import com.talvetix.activity.WebActivity;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.core.IAppFeatureProvider;
import com.talvetix.core.LandingFragment;
import com.talvetix.core.NavigationFragment;
import com.talvetix.core.PanelsFragment;
import com.talvetix.core.TickerFragment;
import com.talvetix.datatype.AppInfo;
import com.talvetix.datatype.InfoItem;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.SplashDialogFragment;

import java.util.List;

/**
 * The launcher: loads the app's settings behind the splash, then hosts the navigation strip and
 * the home screen, and carries out what each navigation item means.
 */
public class MainActivity extends FragmentActivity implements IAppFeatureProvider,
        NavigationFragment.NavigationListener, ListDialogFragment.ListDialogFragmentListener {
    private static final String TAG_SPLASH = "splash";
    private static final String TAG_INFO = "info";
    private static final int LOADER_APP_INFO = 0;
    private static final int LOADER_INFO_ITEMS = 1;

    private final Handler _handler = new Handler();
    private ImageCacheManager _imageCacheManager;
    private LocalyticsAmpSession _localyticsSession;
    private AppInfo _appInfo;
    private List<InfoItem> _infoItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CustomConstants.initialize();
        _localyticsSession = new LocalyticsAmpSession(this);
        _localyticsSession.open();

        if (savedInstanceState == null) {
            SplashDialogFragment.newInstance(R.drawable.ic_launcher, Color.BLACK, Color.WHITE)
                    .show(getSupportFragmentManager(), TAG_SPLASH);
        }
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
        SplashDialogFragment splash = (SplashDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_SPLASH);
        if (splash != null) {
            splash.dismissAllowingStateLoss();
        }
        if (appInfo == null || !appInfo.isAppActive()) {
            findViewById(R.id.appOffMessage).setVisibility(View.VISIBLE);
            return;
        }
        if (_appInfo != null) {
            return;
        }
        _appInfo = appInfo;

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.navigationContainer) != null) {
            return;
        }
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction()
                .add(R.id.navigationContainer, NavigationFragment.newInstance(appInfo.getAppId(),
                        parseColor(appInfo.getNavigationColor())))
                .add(R.id.content, PanelsFragment.newInstance(appInfo.getAppId(), appInfo.getPanelsLink(), 0));
        if (isSet(appInfo.getTimeLink())) {
            transaction.add(R.id.scheduleContainer, ScheduleFragment.newInstance(appInfo.getTimeLink()));
        }
        if (isSet(appInfo.getTickerLink())) {
            transaction.add(R.id.tickerContainer, TickerFragment.newInstance(appInfo.getTickerLink()));
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (_imageCacheManager != null) {
            _imageCacheManager.close();
        }
        _localyticsSession.close();
        super.onDestroy();
    }

    @Override
    public ImageCacheManager getImageCacheManager() {
        if (_imageCacheManager == null) {
            _imageCacheManager = new ImageCacheManager(this);
        }
        return _imageCacheManager;
    }

    @Override
    public void tagEvent(int resId) {
        _localyticsSession.tagEvent(getString(resId));
    }

    @Override
    public void tagEvent(int resId, String value) {
        java.util.Map<String, String> attributes = new java.util.HashMap<String, String>(1);
        attributes.put(getString(resId), value);
        _localyticsSession.tagEvent(getString(resId), attributes);
    }

    @Override
    public boolean onNavigationItemSelected(NavigationItem navigationItem, boolean fromMainMenu) {
        NavigationItem.NavigationType type = navigationItem.getType();
        if (type == null) {
            return false;
        }
        if (type.getEventId() != 0) {
            tagEvent(type.getEventId());
        }
        String value = navigationItem.getValue();
        switch (type) {
            case HOMELISTEN:
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            case LANDINGPAGE:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, LandingFragment.newInstance(_appInfo.getAppId(), navigationItem))
                        .addToBackStack(null).commit();
                return true;
            case OPENWEBSITE:
                openInside(value, navigationItem.getName());
                return false;
            case OPENWEBSITEEXT:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                return false;
            case CALLNUMBER:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)));
                return false;
            case OPENEMAIL:
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
                return false;
            case SENDTEXT:
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + value)));
                return false;
            case OPENINFOPG:
                showInfoItems();
                return false;
            case QUITAPP:
                finish();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onNavigationItemsLoaded(boolean hasItems, String infoItemValue) {
    }

    private void showInfoItems() {
        getSupportLoaderManager().restartLoader(LOADER_INFO_ITEMS, null, new LoaderManager.LoaderCallbacks<List<InfoItem>>() {
            @Override
            public Loader<List<InfoItem>> onCreateLoader(int id, Bundle args) {
                return new InfoItem.InfoItemLoader(MainActivity.this, _appInfo.getAppId());
            }

            @Override
            public void onLoadFinished(Loader<List<InfoItem>> loader, final List<InfoItem> items) {
                if (items == null) {
                    return;
                }
                _infoItems = items;
                final String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = items.get(i).getName();
                }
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
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
                break;
            case CALLSNUMBER:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)));
                break;
            case SENDSTEXT:
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + value)));
                break;
            case OPENSITEEXTERN:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                break;
            case SHAREIMAGELINK:
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, value), item.getName()));
                break;
            default:
                break;
        }
    }

    private void openInside(String link, String title) {
        startActivity(new Intent(this, WebActivity.class)
                .putExtra(WebActivity.EXTRA_WEB_LINK, link)
                .putExtra(WebActivity.EXTRA_TITLE, title));
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    private static int parseColor(String color) {
        try {
            return isSet(color) ? Color.parseColor(color) : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
