/*
 * Runs a listener-rewards session inside an Android activity. It loads station settings from a
 * remote XML web service, restores a stored member login or performs a new one (email and
 * password, or a Facebook session), and while a live stream plays it counts down a per-second
 * timer that requests a points credit each time it runs out. startSession begins with
 * GetStationInfo, whose callback continues the start flow and finally reports to the StartHandler.
 * The mTask field records whether a flow began at session start or from the drawer, so shared
 * dialog, success and error callbacks know where to return. Each call to the loyalty service
 * builds a URL or XML POST body carrying an MD5 token over its parameters, parses the reply with
 * TritonXmlHandler and routes the outcome to a TritonLoadHandler. Login state lives in mMemberId
 * and is persisted, along with points, countdown position and reminder time, in a private
 * SharedPreferences file.
 */
package com.talvetix.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.talvetix.activity.WebActivity;
import com.talvetix.core.IAppFeatureProvider;
import com.talvetix.entercomtemplate.R;
import com.talvetix.media.MediaService;
import com.talvetix.util.SharedPreferencesEditorWrapper;
import com.talvetix.view.VerticalLabelView;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds one activity's drawer views, dialogs, countdown timer and media-service binding, so a
 * single instance serves one activity from startSession to endSession.
 */
public class TritonClient {

    /**
     * Callback for startSession: onReady reports whether a stored or newly made login exists once
     * the start flow finishes, and onError carries a message when station info cannot be loaded.
     */
    public interface StartHandler {
        public void onReady(boolean isLoggedIn);
        public void onError(String errorMessage);
    }

    /**
     * Reduces the three generic XML load outcomes to two: onLoadComplete only when parsing
     * finished and the reply held no SynchError element, otherwise onLoadError. Inside
     * onLoadError, handler.isError() separates a service-reported error from a network or parse
     * failure. The casts assume the handler passed to the load task is a TritonXmlHandler, which
     * every call site in this class provides.
     */
    private static abstract class TritonLoadHandler implements XmlLoadHandler {
        @Override
        public void onXmlLoaded(DefaultHandler handler) {
            // A parsed reply can still be a failure: the handler sets its error flag when it meets
            // a SynchError element, and that reply goes to onLoadError.
            if (((TritonXmlHandler) handler).isError()) {
                onLoadError((TritonXmlHandler) handler);
            } else {
                onLoadComplete((TritonXmlHandler) handler);
            }

        }
        @Override
        public void onNetworkError(DefaultHandler handler) {
            onLoadError((TritonXmlHandler) handler);
        }

        @Override
        public void onParseError(DefaultHandler handler) {
            onLoadError((TritonXmlHandler) handler);
        }

        public abstract void onLoadComplete(TritonXmlHandler handler);
        public abstract void onLoadError(TritonXmlHandler handler);
    }

    /**
     * Counts down the seconds of live listening left before the next credit, keeping its position
     * in preferences per member so that a later session resumes the countdown. run() executes on
     * the Timer's background thread, so every view update and the Credit call are posted to
     * mHandler for the UI thread.
     */
    private class TritonTimerTask extends TimerTask {

        private int mInitialCount;
        private int mCount;
        private String prefsCurrentCount;

        public TritonTimerTask() {
            try {
                // The countdown length is a string resource in seconds; a non-numeric value is
                // logged and replaced by 900, which shows on the counter as 15:00.
                mInitialCount = Integer.parseInt(mActivity.getString(R.string.tritonSeconds));
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException parsing initial counter seconds.");
                mInitialCount = 900;
            }
            // The key is fixed when the task is built. With member ID 42 it is "Current Count 42",
            // so two members on one device keep separate countdowns; with no member the bare key
            // is used.
            if (mMemberId == null || mMemberId.length() <= 0) {
                prefsCurrentCount = PREFS_CURRENT_COUNT;
            } else {
                prefsCurrentCount = PREFS_CURRENT_COUNT + " " + mMemberId;
            }
            // Resumes from the saved position, or starts at the full length when nothing was saved
            // under this key.
            mCount = mSharedPreferences.getInt(prefsCurrentCount, mInitialCount);
        }

        @Override
        public void run() {
            // Ticks only while the bound media service is playing a live stream, so pausing or
            // playing other stream types freezes the countdown. _mediaService stays null until the
            // service connection completes and again after endSession, which also stops counting.
            if (_mediaService != null && _mediaService.isPlaying() && _mediaService.getStreamType()
                    == MediaService.StreamType.LIVE_STREAM) {
                mCount--;
                // Going below zero closes a period: starting from 900 the counter shows 900 down
                // to 0:00, and the next tick resets it to 900 and posts a credit request, so
                // credits come every 901 ticks.
                if (mCount < 0) {
                    mCount = mInitialCount;
                    mHandler.post(new Runnable() {
                        public void run() { callCredit(); }
                    });
                }
                // Copies the value into a final local because the posted Runnable runs later on
                // the UI thread, while this thread keeps changing mCount.
                final int count = mCount;
                mHandler.post(new Runnable() {
                    public void run() { updateCounterViews(count); }
                });
            }
        }

        /**
         * Saves the current position before stopping, so the next task built for the same member
         * resumes from it. endSession and userLogout call cancel rather than dropping the task,
         * which is what makes this save happen.
         */
        @Override
        public boolean cancel() {
            new SharedPreferencesEditorWrapper(mSharedPreferences.edit()).putInt(
                prefsCurrentCount, mCount).apply();

            return super.cancel();
        }
    }

    /**
     * Which user flow is in progress. START_SESSION means dialogs were opened by startSession and
     * must end in finishStartSession; LOG_IN means the user began from the drawer and should just
     * return to idle; NONE means no flow is running.
     */
    private enum Task {
        NONE,
        START_SESSION,
        LOG_IN
    }

    /**
     * Keys in the private preferences file. Login Type holds true for a Facebook login, RemindMe
     * holds the epoch milliseconds that decide whether the welcome dialog is suppressed, and
     * Password is only ever removed, never written.
     */
    private static final String PREFS_NAME = "TritonPrefs",
                                PREFS_MEMBER_ID = "MemberID",
                                PREFS_EMAIL = "Email",
                                PREFS_PASSWORD = "Password",
                                PREFS_CURRENT_COUNT = "Current Count",
                                PREFS_TOTAL_POINTS = "Total Points",
                                PREFS_REMINDER = "RemindMe",
                                PREFS_LOGIN_TYPE = "Login Type";

    /**
     * Each *_TAGS array lists the element local names that one call's TritonXmlHandler collects,
     * and the matching TAG_* constants are the keys later passed to getValue. A name missing from
     * the array makes getValue return null for it.
     */
    private static final String[]
        STATION_INFO_TAGS = new String[] {"siteName",
                                          "usePointsUrl",
                                          "PointsTitle",
                                          "LoginDomain",
                                          "AppProfileName"};
    private static final String
        TAG_SITE_NAME = "siteName",
        TAG_USE_POINTS_URL = "usePointsUrl",
        TAG_POINTS_TITLE = "PointsTitle",
        TAG_STATIONINFO_LOGIN_DOMAIN = "LoginDomain",
        TAG_PROFILE_NAME = "AppProfileName";

    private static final String[]
        RECOVER_CREDENTIALS_TAGS = new String[] {"messageText"};
    private static final String
        TAG_MESSAGE_TEXT = "messageText";

    /**
     * Element names are case-sensitive: VerifyMemberCredentials replies use memberID,
     * LookUpSocialAccount and CreateUpdateMember use MemberID, and Credit uses lowercase
     * totalpoints.
     */
    private static final String[]
        VERIFY_CREDENTIALS_TAGS = new String[] {"memberID",
                                                "TotalPoints"};
    private static final String
        TAG_MEMBER_ID = "memberID",
        TAG_TOTAL_POINTS = "TotalPoints";

    private static final String[]
        LOOKUP_SOCIAL_TAGS = new String[] {"MemberID"};
    private static final String
        TAG_LOOKUP_SOCIAL_MEMBER_ID = "MemberID";

    private static final String[]
        GETMEMBERINFO_TAGS = new String[] {"TotalPoints"};
    private static final String
        TAG_GETMEMBERINFO_TOTAL_POINTS = "TotalPoints";

    private static final String[]
        CREATE_MEMBER_TAGS = new String[] {"Status",
                                           "MemberID",
                                           "Message",
                                           "StatusCode"};
    private static final String
        TAG_CREATE_MEMBER_STATUS = "Status",
        TAG_CREATE_MEMBER_MESSAGE = "Message",
        TAG_CREATE_MEMBER_ID = "MemberID",
        TAG_CREATE_MEMBER_STATUS_CODE = "StatusCode";

    /**
     * Credit replies carry the new total in lowercase totalpoints, unlike the TotalPoints element
     * in other replies.
     */
    private static final String[]
        CREDIT_TAGS = new String[] {"totalpoints"};
    private static final String
        TAG_CREDIT_TOTAL_POINTS = "totalpoints";

    private static final String[]
        AUTHTOKEN_TAGS = new String[] {"Status",
                                       "Message",
                                       "StatusCode"};
    private static final String
        TAG_AUTHTOKEN_STATUS = "Status";
    private static final String
        TAG_AUTHTOKEN_MESSAGE = "Message";
    @SuppressWarnings("unused")
    private static final String
        TAG_AUTHTOKEN_STATUS_CODE = "StatusCode";

    /**
     * Matched in every reply whatever tags are expected: a SynchError element marks the reply as a
     * service error, and messageText holds the error text the handler collects.
     */
    private static final String
        TAG_ERROR_MESSAGE = "messageText",
        TAG_SYNC_ERROR = "SynchError";

    /**
     * Read permissions for email, birthday and location; facebookStartLogin checks the active
     * session against this list before fetching the user's profile.
     */
    private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "user_birthday", "user_location");

    private static final String TAG = TritonClient.class.getName();
    /**
     * Alphabet for generated passwords: the digits 0 to 9 followed by lowercase a to z, 36
     * characters, filled in by the static block below.
     */
    private static final char[] passwordChars;

    /**
     * Drives generateRandomPassword, used when a Facebook member is created without typing a
     * password.
     */
    private final Random mRandom = new SecureRandom();
    private final Activity mActivity;
    /**
     * Bound to the Looper of the thread that constructs the client, normally the UI thread; the
     * timer task posts its view updates and Credit calls here.
     */
    private final Handler mHandler = new Handler();
    private final SharedPreferences mSharedPreferences;
    private final TextView mCounterView, mPointsView;

    /**
     * Set from the station's AppProfileName when it equals "FC". It switches the drawer to its
     * club layout and labels, and stops the countdown from being scheduled.
     */
    private boolean _isFanClub = false;

    private boolean mIsFromFacebook = false;
    /**
     * Points requested in each Credit call; also shown in the keep-listening text of the drawer.
     */
    private int mPointsToCredit;
    /**
     * mSiteName, mPointsTitle and mLoginDomain stay null until GetStationInfo succeeds. mMemberId
     * null means no member is logged in, which is what isLoggedIn and redeemPoints test.
     */
    private String mSiteId, mCode, mPartnerName, mSiteName, mPointsTitle,
                   mLoginDomain, mMemberId;
    private StartHandler mStartHandler;
    private Task mTask = Task.NONE;
    /**
     * Created eagerly and recreated on login after endSession has cancelled and cleared it,
     * because a cancelled Timer cannot schedule new tasks.
     */
    private Timer mTimer = new Timer(TAG);
    /**
     * The current countdown task, replaced on each login and cancelled, which saves its position,
     * on logout or endSession.
     */
    private TritonTimerTask mCounter;
    /**
     * One shared progress dialog for every network step. It cannot be cancelled by the user, so
     * each result callback dismisses it, and callers check isShowing before showing it.
     */
    private ProgressDialog mLoading;
    /**
     * The drawer's vertical handle label; it shows the countdown text, the default rewards label
     * or the fan-club log-in and log-out texts.
     */
    private VerticalLabelView mRewardsView;

    /**
     * Values from the last email sign-up submission, kept so the sign-up form can reopen
     * pre-filled if creation fails. They are cleared when creation succeeds or the sign-up dialog
     * is cancelled.
     */
    private String mSignUpEmail, mSignUpPassword, mSignUpGender, mSignUpZip, mSignUpMailings, mSignUpDOB;

    private MediaService _mediaService;
    /**
     * Tracks the bound MediaService so the countdown can ask whether a live stream is playing. The
     * cast to MediaService.LocalBinder only works when the service runs in this process.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name,
                final IBinder service) {
            _mediaService = ((MediaService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            _mediaService = null;
        }
    };

    static {
        // Indexes 0 to 9 become '0' to '9' and 10 to 35 become 'a' to 'z'; index 12, for example,
        // gives 'c'.
        passwordChars = new char[10 + 26];
        for (int i = 0; i < 10; ++i) {
            passwordChars[i] = (char) ('0' + i);
        }
        for (int i = 10; i < 10 + 26; ++i) {
            passwordChars[i] = (char) ('a' + (i - 10));
        }
    }

    /**
     * The activity's sliding drawer that hosts all counter, points, login and redeem views looked
     * up by this class.
     */
    private SlidingDrawer mTritonDrawer;

    /**
     * POST body for CreateUpdateMember. Its twelve %s slots take, in order: user name, password,
     * email, gender, zip, site ID, time zone code, default-subscriptions flag, DOB, token, partner
     * code and timestamp. User-entered text goes straight into XML, so callers HTML-encode it
     * first.
     */
    private static String CREATE_REGISTER_FORMAT =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><CreateUpdateMember xmlns=\"http://" +
        "www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSch" +
        "ema-instance\"><member xmlns:a=\"http://www.tritonloyalty.com/datacontract/Memb" +
        "erApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:MemberID>0<" +
        "/a:MemberID><a:UserName>%s</a:UserName><a:Password>%s</a:Password><a:Email>%s<" +
        "/a:Email><a:Gender>%s</a:Gender><a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID><a:Ti" +
        "meZoneCode>%s</a:TimeZoneCode><a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML" +
        ">true</a:EmailHTML><a:NoEmail>false</a:NoEmail><a:DefaultSubscriptions>%s</a:D" +
        "efaultSubscriptions><a:DOB>%s</a:DOB></member><token>%s</token><partnerCode>%s" +
        "</partnerCode><timestamp>%s</timestamp></CreateUpdateMember>";

    // Same as CREATE_REGISTER_FORMAT, with the social account fields placed after DOB
    private static String CREATE_REGISTER_FACEBOOK_FORMAT =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><CreateUpdateMember xmlns=\"http://" +
        "www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSch" +
        "ema-instance\"><member xmlns:a=\"http://www.tritonloyalty.com/datacontract/Memb" +
        "erApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:MemberID>0<" +
        "/a:MemberID><a:UserName>%s</a:UserName><a:Password>%s</a:Password><a:Email>%s<" +
        "/a:Email><a:Gender>%s</a:Gender><a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID><a:Ti" +
        "meZoneCode>%s</a:TimeZoneCode><a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML" +
        ">true</a:EmailHTML><a:NoEmail>false</a:NoEmail><a:DefaultSubscriptions>%s</a:D" +
        "efaultSubscriptions><a:DOB>%s</a:DOB><a:socialProviderID>1</a:socialProviderID" +
        "><a:socialID>%s</a:socialID></member><token>%s</token><partnerCode>%s</partnerC" +
        "ode><timestamp>%s</timestamp></CreateUpdateMember>";

    /**
     * Wires the client to the activity. The activity must contain R.id.tritonDrawer with counter,
     * points and label children, and must implement IAppFeatureProvider because the listeners cast
     * it to tag events. It also starts and binds MediaService so the countdown can check playback,
     * which endSession later unbinds.
     */
    public TritonClient(Activity activity, String siteId, String partnerCode,
                        int pointsToCredit) {
        mActivity = activity;
        mSiteId = siteId;
        mCode = partnerCode;
        // The partner name is a path or query segment in every service call and part of most
        // tokens.
        mPartnerName = activity.getString(R.string.tritonPartnerName);
        mSharedPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mTritonDrawer = (SlidingDrawer) activity.findViewById(R.id.tritonDrawer);
        mCounterView = (TextView) mTritonDrawer.findViewById(R.id.counter);
        mPointsView = (TextView) mTritonDrawer.findViewById(R.id.points);
        mRewardsView = (VerticalLabelView) mTritonDrawer.findViewById(R.id.tritonDrawerLabel);
        mPointsToCredit = pointsToCredit;
        // Built once here and reused by every request; setCancelable(false) keeps the back key
        // from hiding it while a request runs.
        mLoading = new ProgressDialog(activity);
        mLoading.setMessage(activity.getString(R.string.tritonLoading));
        mLoading.setCancelable(false);
        mTritonDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_rewards);
            }
        });

        // Consume the touch events
        mTritonDrawer.getContent().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps touches on the open drawer's content from passing through
                // to the views behind it.
                return true;
            }
        });

        final Intent mediaService = new Intent(activity, MediaService.class);
        // Starting the service before binding keeps it running after this client unbinds in
        // endSession; BIND_AUTO_CREATE creates it if it is not running yet.
        activity.startService(mediaService);
        activity.bindService(mediaService, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public String getSiteName() {
        return mSiteName;
    }

    /**
     * Only sets the START_SESSION task and requests station info; the rest of the start runs in
     * callbacks that end in finishStartSession, or in onError when the request fails. The handler
     * is kept for those later callbacks.
     */
    public void startSession(StartHandler handler) {
        mStartHandler = handler;
        mTask = Task.START_SESSION;
        callGetStationInfo();
    }

    /**
     * Unbinds the media service, cancels the countdown, which saves its position, and the Timer,
     * and forgets the member in memory. Stored login preferences stay, so the next startSession
     * restores the same member without a dialog.
     */
    public void endSession() {
        mActivity.unbindService(_mediaServiceConnection);
        _mediaService = null;

        if (mCounter != null) {
            mCounter.cancel();
            mCounter = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            // Nulled so that continueStartSession or userLogin creates a fresh Timer on the next
            // login.
            mTimer = null;
        }

        mMemberId = null;
    }

    /**
     * Runs once station info has arrived. A stored member ID restores the login from preferences
     * and starts the countdown; without one, the welcome dialog appears unless the stored reminder
     * time has not yet passed.
     */
    private void continueStartSession() {
        String memberId = mSharedPreferences.getString(PREFS_MEMBER_ID, "");
        if (memberId.length() > 0) {
            mMemberId = memberId;
            String email = mSharedPreferences.getString(PREFS_EMAIL, "");
            int totalPoints = mSharedPreferences.getInt(PREFS_TOTAL_POINTS, 0);
            // Restores whether the stored login came from Facebook, which userLogout needs to
            // decide whether to clear the Facebook session.
            mIsFromFacebook = mSharedPreferences.getBoolean(PREFS_LOGIN_TYPE, false);
            updatePointsView(totalPoints);
            updateCurrentUserView(email, mIsFromFacebook);
            if (mTimer == null) {
                mTimer = new Timer(TAG);
            }
            // A new task reads the countdown position saved under this member's key.
            mCounter = new TritonTimerTask();
            // Fan-club stations never schedule the countdown, but mCounter is still created, so
            // userLogout's cancel finds a task.
            if (!_isFanClub) {
                // First tick after one second, then every second; fixed-rate scheduling catches up
                // missed ticks after a delay.
                mTimer.scheduleAtFixedRate(mCounter, 1000, 1000);
            }

            finishStartSession(true);
        } else {
            if (_isFanClub) {
                // For fan-club stations the drawer handle invites the user to log in.
                mRewardsView.setText(mActivity.getString(R.string.tritonFanClubLogIn));
            }
            Calendar lastTime = new GregorianCalendar();
            // The default of 0 means no reminder was ever set, so the dialog shows. After
            // remindLater(30) the stored value is noon 30 days ahead: on that day it equals
            // noonToday and the dialog stays hidden, and from the next day it is earlier and the
            // dialog shows.
            lastTime.setTimeInMillis(mSharedPreferences.getLong(PREFS_REMINDER, 0));
            if (lastTime.before(noonToday())) {
                showLoginDialog();
            } else {
                finishStartSession(false);
            }
        }
    }

    /**
     * Clears the task before wiring the drawer and reporting, so later dialog callbacks treat the
     * user as idle and do not return to the welcome dialog.
     */
    private void finishStartSession(boolean isLoggedIn) {
        mTask = Task.NONE;
        initializeRewardsView();
        if (mStartHandler != null) {
            mStartHandler.onReady(isLoggedIn);
        }
    }

    /**
     * Fills the drawer's labels from station info and attaches its button listeners. It needs
     * mSiteName and mPointsTitle from GetStationInfo, and finishStartSession is its only caller.
     */
    private void initializeRewardsView() {
        ViewFlipper otherFlipper = (ViewFlipper) mTritonDrawer.findViewById(R.id.otherFlipper);
        // Child 1 holds the fan-club layout and child 0 the regular one.
        otherFlipper.setDisplayedChild(_isFanClub ? 1 : 0);

        TextView pleaseLogInLabel = (TextView) mTritonDrawer.findViewById(R.id.pleaseLogInLabel);
        pleaseLogInLabel.setText(mActivity.getString(R.string.tritonPleaseLogInToParticipateFormat, mSiteName));

        TextView loggedInAsLabel = (TextView) mTritonDrawer.findViewById(R.id.loggedInAsLabel);
        loggedInAsLabel.setText(mActivity.getString(R.string.tritonLoggedInFormat, mSiteName));

        // A points title of "points" becomes "Points" for the labels; a null title passes through
        // unchanged.
        String fixedTitle = upperCaseFirstLetter(mPointsTitle);
        TextView yourPointsLabel = (TextView) mTritonDrawer.findViewById(R.id.yourPointsLabel);
        yourPointsLabel.setText(mActivity.getString(R.string.tritonYourPointsFormat, fixedTitle));

        TextView keepListeningLabel = (TextView) mTritonDrawer.findViewById(R.id.keepListeningLabel);
        keepListeningLabel.setText(mActivity.getString(R.string.tritonKeepListeningFormat, mPointsToCredit, mPointsTitle));

        Button redeemButton = (Button) mTritonDrawer.findViewById(R.id.redeem);
        redeemButton.setText(mActivity.getString(R.string.tritonRedeemFormat, fixedTitle));
        // Both the redeem and the go-to-club buttons go through redeemPoints, which first fetches
        // an auth token when a member is logged in.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemPoints();
            }
        });

        Button goToClubButton = (Button) mTritonDrawer.findViewById(R.id.tritonGoToClubButton);
        goToClubButton.setText(mActivity.getString(R.string.tritonGoToFormat, mSiteName));
        goToClubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemPoints();
            }
        });

        // The logout and close buttons act on the drawer directly; logout clears the member
        // through userLogout.
        mTritonDrawer.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userLogout();
            }
        });
        mTritonDrawer.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTritonDrawer.animateClose();
            }
        });

        mTritonDrawer.findViewById(R.id.loginWithEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_login_email);
                // LOG_IN makes the dialog callbacks end in idle instead of returning to the
                // welcome dialog.
                mTask = Task.LOG_IN;
                showEmailLoginDialog();
            }
        });
        mTritonDrawer.findViewById(R.id.loginWithFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_login_facebook);
                mTask = Task.LOG_IN;
                // No welcome dialog is open here, so there is nothing for the Facebook flow to
                // dismiss.
                facebookStartLogin(null);
            }
        });
    }

    private void updatePointsView(int totalPoints) {
        // Concatenating with an empty string turns the int into its decimal text.
        mPointsView.setText("" + totalPoints);
    }

    /**
     * Switches the top flipper to child 1, the logged-in view, and shows the email with "
     * (Facebook)" appended for Facebook logins.
     */
    private void updateCurrentUserView(String email, boolean isFromFacebook) {
        if (isFromFacebook) {
            email += " (Facebook)";
        }
        TextView loggedInAs = (TextView) mTritonDrawer.findViewById(R.id.loggedInAs);
        loggedInAs.setText(email);

        ViewFlipper topFlipper = (ViewFlipper) mTritonDrawer.findViewById(R.id.topFlipper);
        topFlipper.setDisplayedChild(1);

        if (_isFanClub) {
            mRewardsView.setText(mActivity.getString(R.string.tritonFanClubLogOut));
        }
    }

    /**
     * Formats seconds as m:ss with Locale.US so digits stay ASCII. With 125 seconds, min is 2 and
     * sec is 5, giving "2:05" on the counter and "Points in 2:05" on the handle when the points
     * title is "points".
     */
    private void updateCounterViews(int count) {
        int min = count / 60;
        int sec = count % 60;
        String time = String.format(Locale.US, "%d:%02d", min, sec);
        String label = upperCaseFirstLetter(mPointsTitle) + " in " + time;
        mRewardsView.setText(label);
        mCounterView.setText(time);
    }

    /**
     * Restores the logged-out look: the handle label depends on fan-club mode, and the counter and
     * points go back to their default resource strings.
     */
    private void resetCounterViews() {
        mRewardsView.setText(mActivity.getString(_isFanClub ? R.string.tritonFanClubLogIn : R.string.tritonRewardsLabel));
        mCounterView.setText(R.string.tritonDefaultCounter);
        mPointsView.setText(R.string.tritonDefaultPoints);
    }

    /**
     * Welcome dialog for users without a stored login. It cannot be cancelled, so one of four
     * buttons must close it. Email replaces it with the email dialog, Facebook keeps it open until
     * the Facebook flow dismisses it, and the two skip buttons set a reminder of 30 or 60 days and
     * finish the start as logged out.
     */
    private void showLoginDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.triton_login_dialog);
        dialog.setTitle(mActivity.getString(R.string.tritonWelcomeToFormat, mSiteName));
        dialog.setCancelable(false);
        dialog.findViewById(R.id.loginWithEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_login_email);
                dialog.dismiss();
                showEmailLoginDialog();
            }
        });
        dialog.findViewById(R.id.loginWithFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_login_facebook);
                // The dialog is passed along so it stays visible until the Facebook login succeeds
                // or fails.
                facebookStartLogin(dialog);
            }
        });
        dialog.findViewById(R.id.remindMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_remind_me);
                dialog.dismiss();
                // Snoozes the welcome dialog for 30 days, while the just-listen choice below
                // snoozes it for 60.
                remindLater(30);
                finishStartSession(false);
            }
        });
        dialog.findViewById(R.id.letMeListen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_just_listen);
                dialog.dismiss();
                remindLater(60);
                finishStartSession(false);
            }
        });
        dialog.show();
    }

    private void showEmailLoginDialog() {
        // Opens the email dialog with empty fields.
        showEmailLoginDialog(null, null);
    }

    /**
     * Email and password dialog; the pre-fill is used after a failed verify so the user can
     * correct what was typed.
     */
    private void showEmailLoginDialog(String email, String password) {
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.triton_login_email);
        dialog.setTitle(mActivity.getString(R.string.tritonLogInFormat, mSiteName));

        // Handle back button from within
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Backing out during a session start returns to the welcome dialog; from the
                // drawer it only ends the login task.
                if (mTask == Task.START_SESSION) {
                    showLoginDialog();
                } else if (mTask == Task.LOG_IN) {
                    mTask = Task.NONE;
                }
            }
        });

        if (email != null) {
            ((EditText) dialog.findViewById(R.id.email)).setText(email);
        }
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
        }

        dialog.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // msg keeps the string resource ID of the failing check, and 0 means all checks
                // passed.
                int msg = 0;
                String email = ((EditText) dialog.findViewById(R.id.email)).getText().toString();
                String password = ((EditText) dialog.findViewById(R.id.password)).getText().toString();
                if (!validateEmail(email)) {
                    msg = R.string.tritonEnterValidEmail;
                } else if (password.length() == 0) {
                    msg = R.string.tritonEnterPassword;
                }
                // Validation errors show in an alert above this dialog, which stays open so the
                // user can correct the input.
                if (msg != 0) {
                    new AlertDialog.Builder(mActivity)
                        .setMessage(msg)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                } else {
                    dialog.dismiss();
                    // The dialog is dismissed before the call; on failure the verify callback
                    // reopens it with the same email and password.
                    callVerifyMemberCredentials(email, password);
                }
            }
        });
        dialog.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText emailView = (EditText) dialog.findViewById(R.id.email);
                // Passes the email field so a successfully submitted address is written back into
                // it.
                showRecoverPassword(emailView);
            }
        });
        dialog.findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IAppFeatureProvider) mActivity).tagEvent(R.string.localytics_triton_signup_email);
                dialog.dismiss();
                showSignUpDialog();
            }
        });
        dialog.show();
    }

    /**
     * Prompts for the address to recover, pre-filled from the login dialog, and sends
     * RecoverCredentials when it matches the email pattern; the login dialog stays open
     * underneath.
     */
    private void showRecoverPassword(final EditText email) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        alert.setTitle(R.string.tritonRecoverPassword);
        alert.setMessage(R.string.tritonRecoverPasswordMessage);

        final EditText input = new EditText(mActivity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (email.getText().length() > 0) {
            input.setText(email.getText().toString());
        }
        alert.setView(input);

        alert.setPositiveButton(R.string.tritonSendButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                dialog.dismiss();
                if (!validateEmail(value)) {
                    new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.tritonInvalidEmailTitle)
                        .setMessage(R.string.tritonInvalidEmailMessage)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                } else {
                    // Copies the address back into the login dialog before the request, so the
                    // user can log in with it after recovery.
                    email.setText(value);
                    callRecoverCredentials(value);
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss() so any cancel listener on the alert also runs.
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Email sign-up form, pre-filled from the mSignUp* values after a failed submission.
     * Cancelling clears those values and returns to the email login dialog while a login or
     * session start is in progress.
     */
    private void showSignUpDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.triton_signup_dialog);
        dialog.setTitle(mActivity.getString(R.string.tritonSignUpFormat, mSiteName));
        ((CheckBox) dialog.findViewById(R.id.checkReceiveEmails)).setText(
                mActivity.getString(R.string.tritonReceiveEmailFormat, mSiteName));

        // Handle back button from within
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                clearSignUpValues();
                if (mTask == Task.START_SESSION || mTask == Task.LOG_IN) {
                    showEmailLoginDialog();
                }
            }
        });

        final EditText emailField = (EditText) dialog.findViewById(R.id.email);
        if (mSignUpEmail != null) {
            emailField.setText(mSignUpEmail);
        }
        final EditText passwordField = (EditText) dialog.findViewById(R.id.password);
        final EditText confirmPasswordField = (EditText) dialog.findViewById(R.id.passwordConfirm);
        if (mSignUpPassword != null) {
            passwordField.setText(mSignUpPassword);
            confirmPasswordField.setText(mSignUpPassword);
        }
        final EditText zipField = (EditText) dialog.findViewById(R.id.zip);
        if (mSignUpZip != null) {
            zipField.setText(mSignUpZip);
        }
        final CheckBox mailingCheckBox = (CheckBox) dialog.findViewById(R.id.checkReceiveEmails);
        if (mSignUpMailings != null) {
            // Mailing preference is kept as the text "true" or "false", the same form sent in the
            // request.
            mailingCheckBox.setChecked("true".equals(mSignUpMailings));
        }
        final ToggleButton toggleFemale = (ToggleButton) dialog.findViewById(R.id.toggleFemale);
        final ToggleButton toggleMale = (ToggleButton) dialog.findViewById(R.id.toggleMale);
        // Makes the two toggles behave as a pair: checking one sets the other to the opposite.
        // forceCheck ignores the callback fired by the listener's own setChecked, so each user
        // change adjusts the other toggle once.
        CompoundButton.OnCheckedChangeListener toggleSex = new CompoundButton.OnCheckedChangeListener() {

            private boolean forceCheck = false;

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!forceCheck) {
                    forceCheck = true;
                    if (compoundButton == toggleFemale) {
                        toggleMale.setChecked(!isChecked);
                    } else {
                        toggleFemale.setChecked(!isChecked);
                    }
                    forceCheck = false;
                }
            }
        };
        toggleFemale.setOnCheckedChangeListener(toggleSex);
        toggleMale.setOnCheckedChangeListener(toggleSex);
        if (mSignUpGender != null) {
            // Restores the saved gender through the female toggle and lets the pair listener
            // adjust the male one.
            toggleFemale.setChecked("F".equals(mSignUpGender));
        }

        // The button text doubles as the stored date in the form "DOB: yyyy-MM-dd"; both the
        // picker and submit read it back with a regex.
        final Button setDOB = (Button) dialog.findViewById(R.id.setDOB);
        if (mSignUpDOB != null) {
            setDOB.setText("DOB: " + mSignUpDOB);
        }
        setDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                Pattern p = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
                Matcher m = p.matcher(setDOB.getText().toString());
                // With a date already chosen the picker opens on it, otherwise on today. Months
                // are converted to the 0-based index DatePickerDialog expects, so "07" opens at
                // index 6.
                if (m.matches()) {
                    try {
                        year = Integer.parseInt(m.group(1));
                        month = Integer.parseInt(m.group(2)) - 1;
                        day = Integer.parseInt(m.group(3));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "NumberFormatException parsing DOB.");
                    }
                }
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Adds 1 back to the 0-based month and zero-pads, so month index 6 and day
                        // 4 become "-07-04".
                        setDOB.setText(String.format("DOB: %04d-%02d-%02d", year, month + 1, day));
                    }
                };
                DatePickerDialog datePicker = new DatePickerDialog(mActivity, listener, year, month, day);
                datePicker.show();
            }
        });

        dialog.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks email, password, confirmation, five-digit zip and DOB in that order. Each
                // later check only runs while msg is 0, so the alert reports only the first
                // failure.
                String email, password, passwordConfirm, gender, zip, mailings, dob;
                int msg = 0;
                email = emailField.getText().toString();
                if (!validateEmail(email)) {
                    msg = R.string.tritonEnterValidEmail;
                }
                password = passwordField.getText().toString();
                if (msg == 0 && password.length() == 0) {
                    msg = R.string.tritonEnterPassword;
                }
                passwordConfirm = confirmPasswordField.getText().toString();
                if (msg == 0 && !password.equals(passwordConfirm)) {
                    msg = R.string.tritonPasswordMismatch;
                }
                // Gender is M unless the female toggle is checked.
                gender = toggleFemale.isChecked() ? "F" : "M";
                zip = zipField.getText().toString();
                // Exactly five digits are accepted: "12345" passes, while "1234" and "12345-6789"
                // fail.
                if (msg == 0 && !Pattern.matches("^\\d{5}$", zip)) {
                    msg = R.string.tritonEnterValidZip;
                }
                mailings = mailingCheckBox.isChecked() ? "true" : "false";
                dob = setDOB.getText().toString();
                // A button still showing its initial text fails this match and produces the
                // enter-DOB message.
                Pattern p = Pattern.compile("^DOB: (\\d{4}-\\d{2}-\\d{2})$");
                Matcher m = p.matcher(dob);
                if (m.matches()) {
                    // Strips the prefix so the request gets yyyy-MM-dd.
                    dob = m.group(1);
                } else if (msg == 0) {
                    msg = R.string.tritonEnterDOB;
                }

                if (msg != 0) {
                    new AlertDialog.Builder(mActivity)
                        .setMessage(msg)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                } else {
                    dialog.dismiss();

                    // Saved before the call so a failed creation can reopen this form pre-filled.
                    mSignUpEmail = email;
                    mSignUpPassword = password;
                    mSignUpGender = gender;
                    mSignUpZip = zip;
                    mSignUpMailings = mailings;
                    mSignUpDOB = dob;

                    callCreateUpdateMember(email, password, gender, zip, mailings, dob);
                }
            }
        });
        dialog.show();
    }

    private void clearSignUpValues() {
        mSignUpEmail = null;
        mSignUpPassword = null;
        mSignUpGender = null;
        mSignUpZip = null;
        mSignUpMailings = null;
        mSignUpDOB = null;
    }

    /**
     * Facebook version of the sign-up form, shown when a Facebook profile lacked a value needed
     * for automatic registration. It pre-fills what was found, has no password fields, and submits
     * with a generated 8-character password and the Facebook ID.
     */
    private void showFacebookSignUpDialog(String facebookId, String fbEmail, String fbGender, String fbZip, String fbBirthday) {
        final String fbId = facebookId;
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.triton_facebook_signup);
        dialog.setTitle(mActivity.getString(R.string.tritonSignUpFormat, mSiteName));
        ((CheckBox) dialog.findViewById(R.id.checkReceiveEmails)).setText(
                mActivity.getString(R.string.tritonReceiveEmailFormat, mSiteName));

        // Handle back button from within
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Backing out during a session start returns to the welcome dialog; from the
                // drawer it only ends the login task.
                if (mTask == Task.START_SESSION) {
                    showLoginDialog();
                } else if (mTask == Task.LOG_IN) {
                    mTask = Task.NONE;
                }
            }
        });

        if (fbEmail.length() > 0) {
            ((EditText) dialog.findViewById(R.id.email)).setText(fbEmail);
        }
        if (fbZip.length() > 0) {
            ((EditText) dialog.findViewById(R.id.zip)).setText(fbZip);
        }
        final ToggleButton toggleFemale = (ToggleButton) dialog.findViewById(R.id.toggleFemale);
        final ToggleButton toggleMale = (ToggleButton) dialog.findViewById(R.id.toggleMale);
        CompoundButton.OnCheckedChangeListener toggleSex = new CompoundButton.OnCheckedChangeListener() {

            private boolean forceCheck = false;

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!forceCheck) {
                    forceCheck = true;
                    if (compoundButton == toggleFemale) {
                        toggleMale.setChecked(!isChecked);
                    } else {
                        toggleFemale.setChecked(!isChecked);
                    }
                    forceCheck = false;
                }
            }
        };
        toggleFemale.setOnCheckedChangeListener(toggleSex);
        toggleMale.setOnCheckedChangeListener(toggleSex);
        // Anything other than "M" checks the female toggle, matching facebookRegistration, which
        // maps every gender other than "male" to F.
        if ("M".equals(fbGender)) {
            toggleMale.setChecked(true);
        } else {
            toggleFemale.setChecked(true);
        }

        final Button setDOB = (Button) dialog.findViewById(R.id.setDOB);
        // The birthday arrives already converted to yyyy-MM-dd, or empty when it could not be
        // converted.
        if (fbBirthday.length() > 0) {
            setDOB.setText("DOB: " + fbBirthday);
        }
        setDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                Pattern p = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
                Matcher m = p.matcher(setDOB.getText().toString());
                if (m.matches()) {
                    try {
                        year = Integer.parseInt(m.group(1));
                        month = Integer.parseInt(m.group(2)) - 1;
                        day = Integer.parseInt(m.group(3));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "NumberFormatException parsing DOB.");
                    }
                }
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        setDOB.setText(String.format("DOB: %04d-%02d-%02d", year, month + 1, day));
                    }
                };
                DatePickerDialog datePicker = new DatePickerDialog(mActivity, listener, year, month, day);
                datePicker.show();
            }
        });

        dialog.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email, gender, zip, mailings, dob;
                int msg = 0;
                // Email and zip are read back from the fields, so the user may change the
                // pre-filled Facebook values.
                email = ((EditText) dialog.findViewById(R.id.email)).getText().toString();
                if (!validateEmail(email)) {
                    msg = R.string.tritonEnterValidEmail;
                }
                gender = toggleFemale.isChecked() ? "F" : "M";
                zip = ((EditText) dialog.findViewById(R.id.zip)).getText().toString();
                if (msg == 0 && !Pattern.matches("^\\d{5}$", zip)) {
                    msg = R.string.tritonEnterValidZip;
                }
                mailings = ((CheckBox) dialog.findViewById(R.id.checkReceiveEmails)).isChecked() ? "true" : "false";
                dob = ((Button) dialog.findViewById(R.id.setDOB)).getText().toString();
                Pattern p = Pattern.compile("^DOB: (\\d{4}-\\d{2}-\\d{2})$");
                Matcher m = p.matcher(dob);
                if (m.matches()) {
                    dob = m.group(1);
                } else if (msg == 0) {
                    msg = R.string.tritonEnterDOB;
                }

                if (msg != 0) {
                    new AlertDialog.Builder(mActivity)
                        .setMessage(msg)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                } else {
                    dialog.dismiss();
                    // Facebook members never type a password; this one is 8 characters from the
                    // 36-character alphabet.
                    String password = generateRandomPassword(8);
                    callCreateUpdateMember(fbId, email, password, gender, zip, mailings, dob);
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the redeem or club page in WebActivity. A logged-in member first gets an auth token so
     * the page can sign them in; a guest goes straight to the plain URL.
     */
    private void redeemPoints() {
        if (mMemberId == null) {
            continueRedeemPoints(null, null);
        } else {
            callGetSFLoginAuthToken();
        }
    }

    private void continueRedeemPoints(String siteDomain, String authToken) {
        String url;
        // Any missing or empty piece falls back to the plain page on the station's login domain.
        // Otherwise the format resource receives the returned domain, the token and the
        // URL-encoded target page on that domain, in that order.
        if (siteDomain == null || siteDomain.length() <= 0 || authToken == null || authToken.length() <= 0) {
            url = "http://" + mLoginDomain +
                mActivity.getString(_isFanClub ? R.string.tritonClubUrl : R.string.tritonRedeemUrl);
        } else {
            url = mActivity.getString(R.string.tritonAuthtokenFormat,
                siteDomain,
                authToken,
                Uri.encode("http://" + siteDomain + mActivity.getString(
                    _isFanClub ? R.string.tritonClubUrl : R.string.tritonRedeemUrl)));
        }
        Intent i = new Intent(mActivity, WebActivity.class);
        // WebActivity reads the URL from the "link" extra.
        i.putExtra("link", url);
        mActivity.startActivity(i);
    }

    /**
     * Stores noon today plus the given number of days. continueStartSession hides the welcome
     * dialog until a day's noon is later than this value, so remindLater(30) hides it through day
     * 30 and shows it from day 31.
     */
    private void remindLater(int days) {
        Calendar remindTime = noonToday();
        remindTime.add(Calendar.DATE, days);
        new SharedPreferencesEditorWrapper(mSharedPreferences.edit()).putLong(
            PREFS_REMINDER, remindTime.getTimeInMillis()).apply();
    }

    /**
     * Common end of every successful login, whether by email verify, sign-up or Facebook lookup.
     * It stores the member in memory and preferences, updates the drawer, starts a fresh countdown
     * and finishes whichever task was running.
     */
    private void userLogin(String memberId, String email, String password, String totalPoints, boolean facebookLogin) {
        int intTotalPoints = 0;
        try {
            // A total that does not parse, such as an empty string, is logged and shown as 0.
            intTotalPoints = Integer.parseInt(totalPoints);
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException converting total points at login: " + totalPoints);
        }
        mMemberId = memberId;
        mIsFromFacebook = facebookLogin;
        // The password argument is never stored, and any previously stored password is removed.
        new SharedPreferencesEditorWrapper(mSharedPreferences.edit())
            .putString(PREFS_MEMBER_ID, memberId)
            .putString(PREFS_EMAIL, email)
            .remove(PREFS_PASSWORD)
            .putBoolean(PREFS_LOGIN_TYPE, facebookLogin)
            .putInt(PREFS_TOTAL_POINTS, intTotalPoints).apply();

        updatePointsView(intTotalPoints);
        updateCurrentUserView(email, facebookLogin);

        // Recreated when endSession has cleared it.
        if (mTimer == null) {
            mTimer = new Timer(TAG);
        }
        // The new task reads the countdown position saved under this member's key, so a member who
        // returns resumes where they stopped.
        mCounter = new TritonTimerTask();
        if (!_isFanClub) {
            mTimer.scheduleAtFixedRate(mCounter, 1000, 1000);
        }

        // START_SESSION means the login came from the welcome dialog, so the start must still be
        // reported to the StartHandler; LOG_IN came from the drawer and just ends.
        switch (mTask) {
            default:
                Log.w(TAG, "User logged in during an unknown or unexpected task.");
                break;
            case LOG_IN:
                mTask = Task.NONE;
                break;
            case START_SESSION:
                finishStartSession(true);
                break;
        }
    }

    /**
     * Flips the drawer back to the login view and cancels the countdown, which saves its position
     * under the member's key for a later login. The stored member ID is blanked and the reminder
     * reset to 0, so the next session start shows the welcome dialog again.
     */
    private void userLogout() {
        mMemberId = null;

        ViewFlipper topFlipper = (ViewFlipper) mTritonDrawer.findViewById(R.id.topFlipper);
        topFlipper.setDisplayedChild(0);
        mCounter.cancel();
        mCounter = null;

        resetCounterViews();

        new SharedPreferencesEditorWrapper(mSharedPreferences.edit())
                .putString(PREFS_MEMBER_ID, "")
                .putLong(PREFS_REMINDER, 0).apply();

        // Facebook logins also clear the Facebook token and replace the active session with a new,
        // unopened one for the same app ID, so a later facebookStartLogin opens a new session.
        if (mIsFromFacebook) {
            mIsFromFacebook = false;
            Session activeSession = Session.getActiveSession();
            if (activeSession != null) {
                String appId = activeSession.getApplicationId();
                activeSession.closeAndClearTokenInformation();
                Session.setActiveSession(new Session.Builder(mActivity).setApplicationId(appId).build());
            }
        }
    }

    public boolean isLoggedIn() {
        // Only tests the in-memory member ID, which continueStartSession or userLogin sets and
        // userLogout or endSession clears.
        return (mMemberId != null);
    }

    /**
     * Makes sure an open Facebook session holds FACEBOOK_PERMISSIONS, then hands over to
     * facebookContinueLogin. An open session with all permissions continues at once, an open one
     * missing some requests them, and a session that is not open is opened for read, after being
     * rebuilt if it was closed. On failure the dialog is dismissed and a session start returns to
     * the welcome dialog; with no active session nothing happens.
     */
    private void facebookStartLogin(final Dialog dialog) {
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            if (activeSession.isOpened()) {
                if (isSubsetOf(FACEBOOK_PERMISSIONS, activeSession.getPermissions())) {
                    Log.d(TAG, "Facebook session had requested permissions.");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    facebookContinueLogin();
                } else {
                    Log.d(TAG, "Facebook session did not have requested permissions, requesting now...");
                    activeSession.requestNewReadPermissions(new Session.NewPermissionsRequest(mActivity, FACEBOOK_PERMISSIONS)
                            .setCallback(new Session.StatusCallback() {
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                    // OPENED_TOKEN_UPDATED is the state reported once the extra
                                    // permissions are granted; other states without an exception
                                    // are ignored and leave the dialog open.
                                    if (state == SessionState.OPENED_TOKEN_UPDATED) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        facebookContinueLogin();
                                    } else if (exception != null) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        Log.e(TAG, "Error while authorizing with Facebook: " + exception.getMessage(), exception);
                                        if (mTask == Task.START_SESSION) {
                                            showLoginDialog();
                                        }
                                    }
                                }
                            }));
                }
            } else {
                // A closed session cannot be reopened, so a new one with the same app ID replaces
                // it before openForRead.
                if (activeSession.isClosed()) {
                    activeSession = new Session.Builder(mActivity).setApplicationId(activeSession.getApplicationId()).build();
                    Session.setActiveSession(activeSession);
                }
                activeSession.openForRead(new Session.OpenRequest(mActivity)
                        .setPermissions(FACEBOOK_PERMISSIONS)
                        .setCallback(new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                // The callback can fire for intermediate states; only an opened
                                // session or an exception leads anywhere.
                                if (session.isOpened()) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    facebookContinueLogin();
                                } else if (exception != null) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    Log.e(TAG, "Error while opening Facebook session: " + exception.getMessage(), exception);
                                    if (mTask == Task.START_SESSION) {
                                        showLoginDialog();
                                    }
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Fetches the user's profile with a /me request while the progress dialog shows, then passes
     * it to callLookUpSocialAccount. A missing user or a request error shows a failure alert that
     * returns to the welcome dialog or ends the login.
     */
    private void facebookContinueLogin() {
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            mLoading.show();
            Request.newMeRequest(activeSession, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser graphUser, Response response) {
                    FacebookRequestError error = response.getError();
                    if (graphUser != null && error == null) {
                        callLookUpSocialAccount(graphUser);
                    } else {
                        Log.e(TAG, "Error getting user data from Facebook: " + (error != null ? error.getErrorMessage() : "no error message"));
                        mLoading.dismiss();
                        new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.tritonFacebookFailed)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (mTask == Task.START_SESSION) {
                                        showLoginDialog();
                                    } else if (mTask == Task.LOG_IN) {
                                        mTask = Task.NONE;
                                    }
                                }
                            }).show();
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Derives a zip code from the Facebook location name using two Google geocoding requests: the
     * name is turned into lat,lng, then that point is reverse-geocoded and the first address
     * component typed postal_code is taken. Any failure continues registration with no zip, which
     * leads to the Facebook sign-up form.
     */
    private void facebookZipcode(final GraphUser facebookData) {
        final GraphPlace location = facebookData.getLocation();
        // A profile without a location, or with an empty name, skips geocoding altogether.
        String locationName = location != null ? (String) location.getProperty("name") : null;
        if (TextUtils.isEmpty(locationName)) {
            facebookRegistration(facebookData, null);
        } else {
            mLoading.show();
            String urlStreet = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(locationName) + "&sensor=false";
            new UrlLoadTask(urlStreet, new UrlLoadHandler() {
                @Override
                public void onUrlLoaded(String result) {
                    String latLng = "";
                    try {
                        JSONObject jObject = new JSONObject(result);
                        if ("OK".equals(jObject.getString("status"))) {
                            // Only the first result is used; its lat and lng are joined as
                            // "lat,lng" for the reverse lookup.
                            JSONObject jLocation = jObject.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                            latLng = jLocation.getString("lat") + "," + jLocation.getString("lng");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error getting results > 0 > geometry > location from map data.");
                    }

                    // latLng stays empty when the status was not OK or the JSON lacked a field,
                    // and registration then goes on without a zip.
                    if (latLng.length() == 0) {
                        facebookRegistration(facebookData, null);
                    } else {
                        String urlLatLng = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng + "&sensor=false";
                        new UrlLoadTask(urlLatLng, new UrlLoadHandler() {
                            @Override
                            public void onUrlLoaded(String result) {
                                String postalCode = null;

                                try {
                                    JSONObject jObject = new JSONObject(result);
                                    if ("OK".equals(jObject.getString("status"))) {
                                        JSONArray addressComponents = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                                        // Both loops stop at the first postal_code found, and its
                                        // short_name becomes the zip.
                                        for (int i = 0; i < addressComponents.length() && postalCode == null; i++) {
                                            JSONObject addressComponent = addressComponents.getJSONObject(i);
                                            JSONArray addressTypes = addressComponent.getJSONArray("types");
                                            for (int j = 0; j < addressTypes.length() && postalCode == null; j++) {
                                                if ("postal_code".equals(addressTypes.getString(j))) {
                                                    postalCode = addressComponent.getString("short_name");
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error getting results > 0 > address_components with type postal_code from map data.");
                                }
                                facebookRegistration(facebookData, postalCode);
                            }

                            @Override
                            public void onNetworkError() {
                                Log.e(TAG, "Network error geocoding lat lng zip.");
                                facebookRegistration(facebookData, null);
                            }
                        }).execute();
                    }
                }

                @Override
                public void onNetworkError() {
                    // Dismissed here because registration without a zip leads to the sign-up form;
                    // facebookRegistration also dismisses the dialog before showing that form.
                    mLoading.dismiss();
                    Log.e(TAG, "Network error geocoding location name.");
                    facebookRegistration(facebookData, null);
                }
            }).execute();
        }
    }

    /**
     * Converts Facebook fields to the service's formats, then either creates the member directly
     * when every value is present or shows the Facebook sign-up form to collect the rest.
     */
    private void facebookRegistration(final GraphUser facebookData, String zip) {
        if (zip == null) {
            zip = "";
        }
        String fbId = facebookData.getId();
        String fbEmail = (String) facebookData.getProperty("email");
        String fbBirthday = facebookData.getBirthday();
        String fbGender = (String) facebookData.getProperty("gender");

        // Reformat the birthday so Triton likes it
        if (fbBirthday != null && fbBirthday.length() == 10) {
            // Facebook gives a full birthday as MM/dd/yyyy, which becomes yyyy-MM-dd. The
            // 10-character check turns shorter forms, such as a year-less MM/dd, into an empty DOB
            // that the sign-up form asks for.
            String[] birthdayParts = fbBirthday.split("/");
            if (birthdayParts.length == 3) {
                fbBirthday = birthdayParts[2] + "-" + birthdayParts[0] + "-" + birthdayParts[1];
            } else {
                fbBirthday = "";
            }
        } else {
            fbBirthday = "";
        }

        // Reformat the gender so Triton likes it
        if ("male".equals(fbGender)) {
            fbGender = "M";
        } else {
            fbGender = "F";
        }

        // The gender mapping above always leaves a value, so the ID, email, birthday and zip
        // decide between automatic creation and the form.
        if (fbId.length() > 0 && fbEmail.length() > 0 && fbBirthday.length() > 0 && fbGender.length() > 0 && zip.length() > 0) {
            // Use the random Facebook password
            String fbMailing = "true";
            String fbPassword = generateRandomPassword(8);
            // Automatic registrations opt into mailings without asking.
            callCreateUpdateMember(fbId, fbEmail, fbPassword, fbGender, zip, fbMailing, fbBirthday);
        } else {
            if (mLoading.isShowing()) {
                mLoading.dismiss();
            }
            showFacebookSignUpDialog(fbId, fbEmail, fbGender, zip, fbBirthday);
        }
    }

    /**
     * First call of every session: a GET whose token covers the site ID alone. It stores the site
     * name, points title and login domain and turns on fan-club mode when AppProfileName is "FC".
     */
    private void callGetStationInfo() {
        String urlString = "GetStationInfo/" + mSiteId + "/" + mPartnerName + "/" + getToken(mSiteId);
        TritonXmlHandler xmlHandler = new TritonXmlHandler(STATION_INFO_TAGS);
        call(urlString, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                mSiteName = xmlHandler.getValue(TAG_SITE_NAME);
                mPointsTitle = xmlHandler.getValue(TAG_POINTS_TITLE);
                mLoginDomain = xmlHandler.getValue(TAG_STATIONINFO_LOGIN_DOMAIN);
                _isFanClub = "FC".equals(xmlHandler.getValue(TAG_PROFILE_NAME));
                // Only a session start continues from here; otherwise the values are stored and a
                // warning is logged.
                if (mTask == Task.START_SESSION) {
                    continueStartSession();
                } else {
                    Log.w(TAG, "GetStationInfo was called without a known or expected task set.");
                }
            }

            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                switch (mTask) {
                    case START_SESSION:
                        if (mStartHandler != null) {
                            // A service error passes its text, which can be null when the reply
                            // had no messageText, to the handler; network and parse failures get
                            // the generic resource string.
                            if (xmlHandler.isError()) {
                                mStartHandler.onError(xmlHandler.getErrorMessage());
                            } else {
                                mStartHandler.onError(mActivity.getString(R.string.tritonGetStationInfoError));
                            }
                        }
                        break;
                    default:
                        if (xmlHandler.isError()) {
                            Log.e(TAG, "An unknown or unexpected task was set and the API called returned this error message: " + xmlHandler.getErrorMessage());
                        } else {
                            Log.e(TAG, "An error occurred and furthermore data was loaded without a known or expected task being set.");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Requests a token that lets the web page sign the member in. The token hash covers site ID,
     * member ID, partner name and timestamp in that order, and the same timestamp is sent as the
     * last path segment.
     */
    private void callGetSFLoginAuthToken() {
        if (mMemberId == null) {
            Log.e(TAG, "Call to GetSFLoginAuthToken with no member ID set.");
            return;
        }
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
        final String timestamp = getTimestamp();
        String urlString = "GetSFLoginAuthToken/" + mSiteId + "/" + mMemberId + "/" + mPartnerName + "/" +
            getToken(mSiteId + mMemberId + mPartnerName + timestamp) + "/" + timestamp;
        TritonXmlHandler xmlHandler = new TritonXmlHandler(AUTHTOKEN_TAGS);
        call(urlString, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();

                String siteDomain = null;
                String authToken = null;
                String msg = xmlHandler.getValue(TAG_AUTHTOKEN_MESSAGE);
                String status = xmlHandler.getValue(TAG_AUTHTOKEN_STATUS);
                if ("SUCCESS".equals(status)) {
                    if (msg != null) {
                        // The message is expected as domain|token, so "d|t" gives domain "d" and
                        // token "t". Fewer than two parts leaves both null and redeem falls back
                        // to the plain URL.
                        String[] parts = msg.split("\\|");
                        if (parts.length > 1) {
                            siteDomain = parts[0];
                            authToken = parts[1];
                        }
                    }
                    if (siteDomain == null) {
                        Log.e(TAG, "Message not in expected format while getting auth token: " + msg);
                    }
                } else {
                    Log.e(TAG, "Did not receive SUCCESS while getting auth token: " + msg);
                }
                // Redeem goes ahead in every case; only whether the page opens signed in depends
                // on the reply.
                continueRedeemPoints(siteDomain, authToken);
            }

            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();

                String msg;
                if (xmlHandler.isError()) {
                    msg = "Error getting auth token: " + xmlHandler.getErrorMessage();
                } else {
                    msg = "IO or parse error while getting auth token.";
                }
                Log.e(TAG, msg);
                // A failed request still opens the redeem page, just without sign-in.
                continueRedeemPoints(null, null);
            }
        });
    }

    /**
     * Awards mPointsToCredit points and shows the new total. The token hash joins member ID,
     * partner code, points, "0", site ID and timestamp, and the path carries the same values, so
     * 10 points gives ".../10/0/<site>/<timestamp>".
     */
    private void callCredit() {
        if (mMemberId == null) {
            Log.e(TAG, "Call to Credit with no member ID set.");
            return;
        }
        final String timestamp = getTimestamp();
        String urlString = "Credit/" + mMemberId + "/" + mCode + "/" + mPartnerName + "/" +
            getToken(mMemberId + mCode + mPointsToCredit + "0" + mSiteId + timestamp) + "/" +
            mPointsToCredit + "/0/" + mSiteId + "/" + timestamp;
        TritonXmlHandler xmlHandler = new TritonXmlHandler(CREDIT_TAGS);
        call(urlString, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                int intTotalPoints = 0;
                try {
                    // A total that does not parse is shown and stored as 0.
                    intTotalPoints = Integer.parseInt(xmlHandler.getValue(TAG_CREDIT_TOTAL_POINTS));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException converting total points after call to Credit.");
                }
                updatePointsView(intTotalPoints);
                new SharedPreferencesEditorWrapper(mSharedPreferences.edit())
                    .putInt(PREFS_TOTAL_POINTS, intTotalPoints).apply();
            }

            // Credit failures are only logged; the countdown has already restarted, so that
            // period's points are not requested again.
            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                String error;
                if (xmlHandler.isError()) {
                    error = xmlHandler.getErrorMessage();
                } else {
                    error = "IO or parse error";
                }

                Log.e(TAG, "Error while calling Credit: " + error);
            }
        });
    }

    /**
     * Asks the service to send the member's credentials to the given email. The email is
     * URL-encoded in the query but hashed raw together with the site ID.
     */
    private void callRecoverCredentials(String email) {
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
        String urlString = "RecoverCredentials/?email=" + Uri.encode(email) + "&siteID=" + mSiteId +
            "&partnerName=" + mPartnerName + "&token=" + getToken(email + mSiteId);
        TritonXmlHandler xmlHandler = new TritonXmlHandler(RECOVER_CREDENTIALS_TAGS);
        call(urlString, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();
                new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.tritonRecoverSentTitle)
                    .setMessage(R.string.tritonRecoverSentMessage)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).show();
            }

            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();

                String error;
                if (xmlHandler.isError()) {
                    error = xmlHandler.getErrorMessage();
                } else {
                    error = mActivity.getString(R.string.tritonRecoverFailed);
                }

                new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.tritonRecoverNotSent)
                    .setMessage(error)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).show();
            }
        });
    }

    /**
     * Email login: username and password go as query parameters with a token over email, password
     * and site ID. Success logs in through userLogin; failure shows the service's message or a
     * generic invalid-login text and, during a login or session start, reopens the email dialog
     * pre-filled.
     */
    private void callVerifyMemberCredentials(final String email, final String password) {
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
        String urlString = "VerifyMemberCredentials/?username=" + Uri.encode(email) + "&pw=" + Uri.encode(password) +
            "&siteID=" + mSiteId + "&partnerName=" + mPartnerName + "&token=" + getToken(email + password + mSiteId);
        TritonXmlHandler xmlHandler = new TritonXmlHandler(VERIFY_CREDENTIALS_TAGS);
        call(urlString, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();
                userLogin(xmlHandler.getValue(TAG_MEMBER_ID), email, password, xmlHandler.getValue(TAG_TOTAL_POINTS), false);
            }

            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();

                String error;
                if (xmlHandler.isError()) {
                    error = xmlHandler.getErrorMessage();
                } else {
                    error = mActivity.getString(R.string.tritonInvalidLogin);
                }

                switch (mTask) {
                    case LOG_IN:
                    case START_SESSION:
                        new AlertDialog.Builder(mActivity)
                            .setMessage(error)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                    showEmailLoginDialog(email, password);
                                }
                            }).show();
                        break;
                    default:
                        Log.w(TAG, "Unknown or unexpected task with an error in VerifyMemberCredentials: " + error);
                        break;
                }
            }
        });
    }

    /**
     * Checks whether the Facebook ID is already linked to a member. A non-empty MemberID logs in
     * at once and then fetches the real point total, because userLogin is given "0"; an empty one
     * starts registration through facebookZipcode. A profile with no email cannot continue and
     * shows the failure alert.
     */
    private void callLookUpSocialAccount(final GraphUser facebookData) {
        final String facebookId = facebookData.getId();
        final String facebookEmail = (String) facebookData.getProperty("email");

        if (TextUtils.isEmpty(facebookEmail)) {
            if (mLoading.isShowing()) {
                mLoading.dismiss();
            }
            Log.e(TAG, "Missing email property in Facebook data.");
            new AlertDialog.Builder(mActivity)
                .setMessage(R.string.tritonFacebookFailed)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mTask == Task.START_SESSION) {
                            showLoginDialog();
                        } else if (mTask == Task.LOG_IN) {
                            mTask = Task.NONE;
                        }
                    }
                }).show();
        } else {
            // autoLink is sent in the query but is not part of the token, which covers site ID,
            // provider ID 1, Facebook ID and email.
            String autoLink = "false";

            String urlString = "LookUpSocialAccount/?siteID=" + mSiteId +
                    "&socialProviderID=1&socialID=" + facebookId +
                    "&email=" + Uri.encode(facebookEmail) + "&partnerName=" +
                    mPartnerName + "&token=" +
                    getToken(mSiteId + "1" + facebookId + facebookEmail) + "&autoLink=" + autoLink;
            TritonXmlHandler xmlHandler = new TritonXmlHandler(LOOKUP_SOCIAL_TAGS);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            call(urlString, xmlHandler, new TritonLoadHandler() {
                @Override
                public void onLoadComplete(TritonXmlHandler xmlHandler) {
                    String memberId = xmlHandler.getValue(TAG_LOOKUP_SOCIAL_MEMBER_ID);
                    // The handler starts every expected tag empty, so a reply without MemberID
                    // yields "" here and goes to registration.
                    if (memberId.length() > 0) {
                        mLoading.dismiss();
                        userLogin(memberId, facebookEmail, "", "0", true);
                        callGetMemberInfo(memberId);
                    } else {
                        facebookZipcode(facebookData);
                    }
                }

                @Override
                public void onLoadError(TritonXmlHandler xmlHandler) {
                    mLoading.dismiss();

                    String msg;
                    if (xmlHandler.isError()) {
                        msg = "Triton error in callLookUpSocialAccount: " + xmlHandler.getErrorMessage();
                    } else {
                        msg = "Network or parse error in callLookUpSocialAccount.";
                    }
                    Log.e(TAG, msg);

                    new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.tritonCreateFailed)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (mTask == Task.START_SESSION) {
                                    showLoginDialog();
                                } else if (mTask == Task.LOG_IN) {
                                    mTask = Task.NONE;
                                }
                            }
                        }).show();
                }
            });
        }
    }

    /**
     * Refreshes the stored and shown total for a member. Unlike callCredit, a total that does not
     * parse leaves the previous value untouched.
     */
    private void callGetMemberInfo(String memberId) {
        String urlString = "GetMemberInfo/" + memberId + "/" + mSiteId + "/" + mPartnerName + "/" + getToken(memberId + mSiteId);
        TritonXmlHandler xmlHandler = new TritonXmlHandler(GETMEMBERINFO_TAGS);
        call(urlString, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                int intTotalPoints;
                try {
                    intTotalPoints = Integer.parseInt(xmlHandler.getValue(TAG_GETMEMBERINFO_TOTAL_POINTS));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException converting total points after call to GetMemberInfo.");
                    return;
                }
                new SharedPreferencesEditorWrapper(mSharedPreferences.edit()).putInt(PREFS_TOTAL_POINTS, intTotalPoints).apply();
                updatePointsView(intTotalPoints);
            }

            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                String msg;
                if (xmlHandler.isError()) {
                    msg = "Triton error in GetMemberInfo: " + xmlHandler.getErrorMessage();
                } else {
                    msg = "Network or parse error in GetMemberInfo.";
                }
                Log.e(TAG, msg);
            }
        });
    }

    /**
     * Email sign-up path; the null Facebook ID selects the plain XML template.
     */
    private void callCreateUpdateMember(String email, String password, String gender, String zip, String mailings, String dob) {
        callCreateUpdateMember(null, email, password, gender, zip, mailings, dob);
    }

    /**
     * Creates the member with an XML POST. Success clears the saved sign-up values and logs in
     * with 0 points. Failures show a message and then route by task and path: email sign-ups
     * reopen the sign-up form, while Facebook ones return to the welcome dialog during a session
     * start or end the login task.
     */
    private void callCreateUpdateMember(final String facebookId, final String email, final String password, String gender, String zip, String mailings, String dob) {
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
        // Reduces the device's short standard-time zone name to two letters by dropping the middle
        // one, so "EST" becomes "ET" and "PST" becomes "PT". Two-letter names pass through, and
        // any other length, such as "GMT+05:00", falls back to "ET".
        String timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        if (timezone.length() == 3) {
            timezone = "" + timezone.charAt(0) + timezone.charAt(2);
        } else if (timezone.length() != 2) {
            Log.w(TAG, "Got time zone with unexpected format: " + timezone);
            timezone = "ET";
        }
        final String timestamp = getTimestamp();
        String postUrl = "CreateUpdateMember";
        String postBody;
        if (facebookId == null) {
            // The token hashes site ID, email twice, as user name and email, password and
            // timestamp, all raw, while the body carries the HTML-encoded values.
            postBody = String.format(CREATE_REGISTER_FORMAT, // username, password, email, gender, zip, siteId, timezone, mailings, dob, token, partnerCode, timestamp
                TextUtils.htmlEncode(email), TextUtils.htmlEncode(password), TextUtils.htmlEncode(email),
                TextUtils.htmlEncode(gender), TextUtils.htmlEncode(zip), mSiteId, timezone,
                TextUtils.htmlEncode(mailings), TextUtils.htmlEncode(dob),
                getToken(mSiteId + email + email + password + timestamp), mPartnerName, timestamp);
        } else {
            postBody = String.format(CREATE_REGISTER_FACEBOOK_FORMAT, // username, password, email, gender, zip, siteId, timezone, mailings, dob, facebookId, token, partnerCode, timestamp
                TextUtils.htmlEncode(email), TextUtils.htmlEncode(password), TextUtils.htmlEncode(email),
                TextUtils.htmlEncode(gender), TextUtils.htmlEncode(zip), mSiteId, timezone,
                TextUtils.htmlEncode(mailings), TextUtils.htmlEncode(dob), TextUtils.htmlEncode(facebookId),
                getToken(mSiteId + email + email + password + timestamp), mPartnerName, timestamp);
        }
        TritonXmlHandler xmlHandler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
        callPost(postUrl, postBody, xmlHandler, new TritonLoadHandler() {
            @Override
            public void onLoadComplete(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();
                final String status = xmlHandler.getValue(TAG_CREATE_MEMBER_STATUS);
                if ("SUCCESS".equals(status)) {
                    clearSignUpValues();
                    final String memberId = xmlHandler.getValue(TAG_CREATE_MEMBER_ID);
                    // A Facebook ID marks the login as a Facebook one, which userLogout later uses
                    // to clear the Facebook session.
                    userLogin(memberId, email, password, "0", facebookId != null);
                } else {
                    String errorMsg = xmlHandler.getValue(TAG_CREATE_MEMBER_MESSAGE);
                    // An empty message from the service is replaced by the generic create-failed
                    // text.
                    if (errorMsg != null && errorMsg.length() == 0) {
                        errorMsg = mActivity.getString(R.string.tritonCreateFailed);
                    }
                    new AlertDialog.Builder(mActivity)
                        .setMessage(errorMsg)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (mTask == Task.START_SESSION) {
                                    if (facebookId == null) {
                                        showSignUpDialog();
                                    } else {
                                        showLoginDialog();
                                    }
                                } else if (mTask == Task.LOG_IN) {
                                    if (facebookId == null) {
                                        showSignUpDialog();
                                    } else {
                                        mTask = Task.NONE;
                                    }
                                } else {
                                    Log.e(TAG, "Failure in CreateUpdateMember with unknown or unexpected task.");
                                }
                            }
                        }).show();
                }
            }

            @Override
            public void onLoadError(TritonXmlHandler xmlHandler) {
                mLoading.dismiss();
                String errorMsg;
                if (xmlHandler.isError()) {
                    errorMsg = xmlHandler.getErrorMessage();
                } else {
                    errorMsg = mActivity.getString(R.string.tritonCreateFailed);
                }
                new AlertDialog.Builder(mActivity)
                    .setMessage(errorMsg)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mTask == Task.START_SESSION) {
                                if (facebookId == null) {
                                    showSignUpDialog();
                                } else {
                                    showLoginDialog();
                                }
                            } else if (mTask == Task.LOG_IN) {
                                if (facebookId == null) {
                                    showSignUpDialog();
                                } else {
                                    mTask = Task.NONE;
                                }
                            } else {
                                Log.e(TAG, "Load error with CreateUpdateMember and unknown or unexpected task.");
                            }
                        }
                    }).show();
            }
        });
    }

    /**
     * Appends a fixed salt to the data, digests its UTF-8 bytes with MD5 and returns 32 uppercase
     * hex characters; a digest starting with bytes 0x0A and 0xFF gives "0AFF...". Any exception is
     * logged and returns an empty string, which is still placed in the request.
     */
    private static String getToken(String data) {
        final String salt = "TRITON_TOKEN_SALT";
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update((data + salt).getBytes("UTF-8"));
            final byte[] bytes = digester.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder(32);
            for (int i = 0; i < bytes.length; i++) {
                // %02X keeps leading zeros, and because the argument is a byte, negative values
                // print as their unsigned two-digit form, so -1 becomes "FF".
                hexString.append(String.format("%02X", bytes[i]));
            }
            return hexString.toString();
        } catch(Exception e) {
            Log.e(TAG, "Exception while generating token: " + e.getMessage());
            return "";
        }
    }

    /**
     * GET requests: appends the function path and its parameters to the service base URL and runs
     * XmlLoadTask with the two handlers.
     */
    private static void call(String functionAndParams, TritonXmlHandler xmlHandler,
                             TritonLoadHandler loadHandler) {
        String urlString = "https://api.enticent.com/Subscriptions.svc/" + functionAndParams;
        new XmlLoadTask(urlString, xmlHandler, loadHandler).execute();
    }

    /**
     * POSTs an XML body on a background thread and parses the reply with a namespace-aware SAX
     * parser. onPostExecute then reports on the UI thread: IO failures as network errors, parser
     * failures as parse errors, and everything else through onXmlLoaded.
     */
    private static void callPost(String functionAndParams, final String postBody, final TritonXmlHandler xmlHandler,
                                 final TritonLoadHandler loadHandler) {
        final String urlString = "https://api.enticent.com/Subscriptions.svc/" + functionAndParams;
        new AsyncTask<Void, Void, Void>() {
            private boolean isNetworkError = false;
            private boolean isParseError = false;

            @Override
            protected Void doInBackground(Void... params) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(urlString);
                try {
                    post.setHeader("Content-Type", "application/xml; charset=utf-8");
                    StringEntity entity = new StringEntity(postBody, "UTF-8");
                    post.setEntity(entity);
                    HttpResponse response = client.execute(post);
                    // Buffers the whole response entity before parsing.
                    BufferedHttpEntity result = new BufferedHttpEntity(response.getEntity());
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // Namespace awareness matters because TritonXmlHandler matches localName,
                    // which SAX leaves empty when namespace processing is off.
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xmlr = sp.getXMLReader();
                    xmlr.setContentHandler(xmlHandler);
                    xmlr.parse(new InputSource(result.getContent()));
                } catch (IOException e) {
                    isNetworkError = true;
                } catch (ParserConfigurationException | SAXException e) {
                    isParseError = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (loadHandler != null) {
                    if (isNetworkError) {
                        loadHandler.onNetworkError(xmlHandler);
                    } else if (isParseError) {
                        loadHandler.onParseError(xmlHandler);
                    } else {
                        loadHandler.onXmlLoaded(xmlHandler);
                    }
                }
            }
        }.execute();
    }

    /**
     * Today at 12:00:00.000 in the default time zone; the reminder logic compares against and adds
     * days to this value.
     */
    private static Calendar noonToday() {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Current UTC time as 14 digits, yyyyMMddHHmmss, used both inside tokens and as a request
     * value; Locale.US keeps the digits ASCII.
     */
    private static String getTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    private static boolean validateEmail(String value) {
        // Uses the platform's email pattern, so the whole input must match it.
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * Each character is drawn uniformly from the 36-character alphabet by SecureRandom.nextInt.
     */
    private String generateRandomPassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            sb.append(passwordChars[mRandom.nextInt(passwordChars.length)]);
        }
        return sb.toString();
    }

    /**
     * Only the first character changes; null and empty input are returned as they are.
     */
    private static String upperCaseFirstLetter(String value) {
        if (value == null || value.length() == 0) {
            return value;
        } else {
            char[] pieces = value.toCharArray();
            pieces[0] = Character.toUpperCase(pieces[0]);
            return new String(pieces);
        }
    }

    /**
     * True when every element of check is in against; an empty check always returns true.
     */
    private static boolean isSubsetOf(Collection<String> check, Collection<String> against) {
        for (String c : check) {
            if (!against.contains(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * SAX handler that collects the text of a fixed set of element names and detects service
     * errors. mCurrentElement follows the most recent start tag and is not reset at end tags, so
     * any text between a closing tag and the next opening tag is appended to the previous element.
     */
    private static class TritonXmlHandler extends DefaultHandler {

        private String[] mExpectedTags;
        /**
         * Keyed by local name, so namespace prefixes in the reply do not affect lookups.
         */
        private HashMap<String, StringBuilder> mCollectedTags;
        private String mCurrentElement = "";
        private boolean mIsSyncError = false;
        private StringBuilder mErrorMessage;

        public TritonXmlHandler(String[] expectedTags) {
            super();
            mExpectedTags = expectedTags;
            mCollectedTags = new HashMap<String, StringBuilder>(expectedTags.length);
        }

        public boolean isError() {
            // True once a SynchError element has been seen in the current document.
            return mIsSyncError;
        }

        public String getErrorMessage() {
            // Null when no messageText arrived or its text was empty.
            return (mErrorMessage == null || mErrorMessage.length() <= 0) ? null : mErrorMessage.toString();
        }

        /**
         * Returns "" for an expected tag that never appeared once a parse has started, and null
         * for a tag outside the expected list.
         */
        public String getValue(String tag) {
            StringBuilder tagValue = mCollectedTags.get(tag);
            return tagValue != null ? tagValue.toString() : null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // messageText is checked first, so its text goes only to the error buffer, which
            // startElement creates when that element opens.
            if (TAG_ERROR_MESSAGE.equals(mCurrentElement)) {
                mErrorMessage.append(ch, start, length);
            } else if (mCollectedTags.containsKey(mCurrentElement)) {
                mCollectedTags.get(mCurrentElement).append(ch, start, length);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // Start every expected tag with an empty value
            mIsSyncError = false;
            // These empty builders are why getValue returns "" rather than null for expected tags
            // the reply lacks.
            for (int i = 0; i < mExpectedTags.length; i++) {
                mCollectedTags.put(mExpectedTags[i], new StringBuilder());
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            mCurrentElement = localName;
            // A SynchError element anywhere marks the whole reply as failed, and each new
            // messageText element restarts the error text.
            if (TAG_SYNC_ERROR.equals(localName)) {
                mIsSyncError = true;
            } else if (TAG_ERROR_MESSAGE.equals(localName)) {
                mErrorMessage = new StringBuilder();
            }
        }
    }
}
