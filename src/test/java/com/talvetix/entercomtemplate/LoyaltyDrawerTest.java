/*
 * Drives the launcher's loyalty drawer end to end under Robolectric, through e-mail log-in,
 * sign-up, password recovery, social log-in, log-out and live play. Dialogs are reached through
 * the latest shown dialog, and the drawer's labels are checked against rows read straight from the
 * local station database. Waiting is done by polling: the helpers idle the paused main looper and
 * sleep until a condition holds, so that loader results and network replies can land. The activity
 * field is set by start and read by the view helpers and by the teardown, which stops the media
 * service so that no stream outlives a test.
 */
package com.talvetix.entercomtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.StandInSettings;
import com.localytics.android.LocalyticsAmpSession;
import com.talvetix.activity.WebActivity;
import com.talvetix.media.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

/** The loyalty points drawer (TritonClient) from the launcher, against the stand-in loyalty API (stubs/up.sh). */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyDrawerTest {
    /**
     * Set by start and null until then, which is why the teardown checks it before sending the
     * stop command.
     */
    private MainActivity activity;

    /** Starts the launcher; the client greets a member who is not logged in with its log-in dialog. */
    private Dialog start() throws Exception {
        // MainActivityTest.start returns once the navigation strip has buttons or the switched-off
        // message shows, but the log-in dialog may still be on its way, hence the wait that
        // follows.
        activity = MainActivityTest.start();
        return dialog(R.id.loginWithEmail);
    }

    /**
     * Runs after every test, failed ones included, so a stream started by one test does not keep
     * the media service playing into the next.
     */
    @After
    public void stopPlaying() {
        if (activity != null) {
            activity.startService(new Intent(activity, MediaService.class).putExtra(MediaService.EXTRA_STREAM_COMMAND, MediaService.STREAM_COMMAND_STOP));
        }
    }

    /**
     * Polls for up to 20 seconds and fails with "timed out" once the deadline passes. The
     * condition is checked before the first idle, so a condition that already holds returns
     * without running the looper at all.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper is paused under Robolectric, so posted callbacks such as loader
            // results run only when it is idled here; the sleep gives background threads time to
            // post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits for the latest shown dialog to hold the view. */
    private static Dialog dialog(final int viewId) throws Exception {
        // Requiring the view, not just any showing dialog, tells successive dialogs apart, for
        // example the first log-in choice from the e-mail form that replaces it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert with the message, and dismisses it with its button. */
    private static void alert(final String message) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The message goes through String.valueOf, so a null message reads as "null" and never
            // matches; an earlier alert with another message keeps the loop waiting.
            return d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the neutral button is pressed, so each alert checked here must carry one; idling
        // afterwards lets its listener run before the test types again.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that handlers the click posts have run before the next step reads
     * the screen.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the view up in the activity, not in a dialog, so it serves only views of the main
     * layout such as the drawer's labels.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForText(final int id, final String text) throws Exception {
        waitFor(() -> text.equals(text(id)));
    }

    /**
     * Index of the child the flipper shows; as these tests expect it, 0 comes with the log-in
     * buttons and 1 after a log-in.
     */
    private int shown(int flipperId) {
        return ((ViewFlipper) activity.findViewById(flipperId)).getDisplayedChild();
    }

    /**
     * Waits for the e-mail form by its password field, so it also works when called again after a
     * failed attempt's alert has been dismissed.
     */
    private void logIn(String email, String password) throws Exception {
        Dialog login = dialog(R.id.password);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login);
    }

    /**
     * Runs a one-parameter query and returns the first column of the first row, or null when no
     * row matches; try-with-resources closes the connection, the statement and the result set.
     */
    private static String db(String sql, String value) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/station", "station", "station");
             PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, value);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * A wrong password comes first, and its alert must be dismissed before the second attempt,
     * since logIn waits on the same form.
     */
    @Test
    public void emailLogInShowsPointsInTheDrawerAndRedeemOpensTheLink() throws Exception {
        click(start(), R.id.loginWithEmail);
        logIn("sam.member@example.com", "wrong");
        alert("Invalid e-mail address or password.");
        logIn("sam.member@example.com", "listen123");

        SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.tritonDrawer);
        waitFor(() -> drawer.getVisibility() == View.VISIBLE);
        drawer.open();
        // Opening the drawer must tag an analytics event, read back from the session's recorded
        // tags.
        assertTrue(LocalyticsAmpSession.taggedEvents().contains("Rewards: Drawer Opened"));
        assertEquals(1, shown(R.id.topFlipper));
        assertEquals("Logged in to WWWL as", text(R.id.loggedInAsLabel));
        assertEquals("sam.member@example.com", text(R.id.loggedInAs));
        // Points are compared with the database value instead of a fixed number, because the
        // live-listening test credits points to the same member.
        assertEquals(db("SELECT total_points FROM loyalty_members WHERE email = ?", "sam.member@example.com"), text(R.id.points));

        activity.findViewById(R.id.redeem).performClick();
        // Redeem starts the web activity asynchronously, so the test peeks until an intent is
        // there before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String link = web.getStringExtra("link");
        // The link must carry a token of 32 upper-case hex characters and a URL-encoded redirect;
        // passing the link as the message shows the actual value on failure.
        assertTrue(link, link.matches("http://rewards\\.example/login\\?token=[0-9A-F]{32}&redirect=http%3A%2F%2Frewards\\.example%2Frewards"));
    }

    @Test
    public void emailLogInKeepsNoPasswordInThePreferences() throws Exception {
        click(start(), R.id.loginWithEmail);
        logIn("sam.member@example.com", "listen123");
        waitForText(R.id.loggedInAs, "sam.member@example.com");
        // The preference file is read directly: after a log-in it must hold no key named Password.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE).contains("Password"));
    }

    @Test
    public void signUpStopsOnMismatchOrBadZipThenCreatesTheMember() throws Exception {
        // A time-based address keeps each run's sign-up distinct, since the member row stays in
        // the database between runs.
        String email = "new" + System.currentTimeMillis() + "@example.com";
        click(start(), R.id.loginWithEmail);
        // Sign-up is reached from the e-mail log-in form, and the new form is recognized by its
        // password-confirm field.
        click(dialog(R.id.password), R.id.signUp);
        Dialog signUp = dialog(R.id.passwordConfirm);
        type(signUp, R.id.email, email);
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.passwordConfirm, "secret2");
        type(signUp, R.id.zip, "627");
        click(signUp, R.id.setDOB);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months passed to updateDate are zero-based, so 1 is February, and the stored date must
        // read 1990-02-03, as the last assertion checks.
        picker.updateDate(1990, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both inputs are wrong at first: the password mismatch is reported before the ZIP, and
        // the three-digit ZIP is reported only once the passwords agree.
        click(signUp, R.id.submit);
        alert("The passwords do not match.");
        type(signUp, R.id.passwordConfirm, "secret1");
        click(signUp, R.id.submit);
        alert("Please enter a 5-digit ZIP code.");
        type(signUp, R.id.zip, "62701");
        click(signUp, R.id.submit);

        waitForText(R.id.loggedInAs, email);
        // A newly created member starts with zero points.
        assertEquals("0", text(R.id.points));
        assertEquals("1990-02-03", db("SELECT dob FROM loyalty_members WHERE email = ?", email));
    }

    @Test
    public void recoverSendsForAKnownEmailOnly() throws Exception {
        click(start(), R.id.loginWithEmail);
        Dialog login = dialog(R.id.password);
        // The same form is reused for an unknown address and then a known one; only the address
        // starting with "sam" is expected to get the sent title.
        for (String email : new String[] {"nobody@example.com", "sam.member@example.com"}) {
            type(login, R.id.email, email);
            click(login, R.id.forgotPassword);
            // Forgot-password first asks for confirmation, which is taken to be the latest dialog
            // right after the click.
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final boolean known = email.startsWith("sam");
            waitFor(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                // The reply is told apart from the confirmation by identity and by its title, and
                // a null title is skipped before toString.
                return d != ask && d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle() != null
                        && shadowOf((AlertDialog) d).getTitle().toString().equals(known ? "E-mail sent" : "E-mail not sent");
            });
            // Dismissed directly rather than by a button, so the next pass starts again from the
            // same log-in form.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void facebookLogInFindsOrCreatesTheMemberAndLogOutReturnsToLogIn() throws Exception {
        // Skips the log-in choice, so the drawer opens on the logged-out panel with the social
        // log-in button.
        click(start(), R.id.letMeListen);
        SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.tritonDrawer);
        waitFor(() -> drawer.getVisibility() == View.VISIBLE);
        drawer.open();
        assertEquals(0, shown(R.id.topFlipper));
        activity.findViewById(R.id.loginWithFacebook).performClick();
        // Waiting on the points label covers both the log-in and the points fetch for the default
        // social profile.
        waitForText(R.id.points, "40");
        assertEquals("pat.listener@example.com (Facebook)", text(R.id.loggedInAs));

        // Log-out switches back without any wait: the flipper and the reset points are checked
        // right after the click.
        activity.findViewById(R.id.logout).performClick();
        assertEquals(0, shown(R.id.topFlipper));
        assertEquals("0", text(R.id.points));

        String id = String.valueOf(System.currentTimeMillis());
        // Fresh id and e-mail values make the next social log-in find no member, so one must be
        // created. put returns the previous values, and the finally block restores them so that
        // later tests see the default profile.
        Object oldId = StandInSettings.ME.put("id", id);
        Object oldEmail = StandInSettings.ME.put("email", "fb" + id + "@example.com");
        try {
            activity.findViewById(R.id.loginWithFacebook).performClick();
            waitForText(R.id.loggedInAs, "fb" + id + "@example.com (Facebook)");
        } finally {
            StandInSettings.ME.put("id", oldId);
            StandInSettings.ME.put("email", oldEmail);
        }
        // The created row is looked up by the social id, and it must hold ZIP 62701 although
        // nothing was typed for it.
        assertEquals("62701", db("SELECT zip FROM loyalty_members WHERE social_id = ?", id));
    }

    @Test
    public void liveListeningCreditsPointsWhenTheCountRunsOut() throws Exception {
        // The count that the client keeps per member: two seconds of live play left.
        RuntimeEnvironment.getApplication().getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE).edit()
                .putInt("Current Count 1001", 2).commit();
        click(start(), R.id.loginWithEmail);
        logIn("sam.member@example.com", "listen123");
        waitForText(R.id.loggedInAs, "sam.member@example.com");
        // Read after log-in and before play, so the expected total is whatever the member had,
        // plus 5.
        int before = Integer.parseInt(db("SELECT total_points FROM loyalty_members WHERE email = ?", "sam.member@example.com"));

        // Pressing play spends the two seconds preset above; the test then waits until the points
        // label shows the old total plus 5.
        activity.findViewById(R.id.playerPlayButton).performClick();
        waitForText(R.id.points, String.valueOf(before + 5));
        // The two leading digits may be 14 or 15, so the check does not hang on exactly when the
        // label is read.
        assertTrue(text(R.id.counter).matches("1[45]:\\d\\d"));
    }
}
