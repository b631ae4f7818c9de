/*
 * Drives MainActivity under Robolectric through its navigation strip and the "More" list to test
 * the alarm clock and the record-and-send screens. Every test calls start first; it stores the
 * activity in a field that the helpers open, click, player, content and picker all read. Alarms
 * are checked on the shadow AlarmManager and fired by passing the scheduled intent to
 * AlarmReceiver by hand. Recordings use the microphone shadow named in @Config. LDR uploads are
 * checked by reading the files the server wrote under target/stubs/ldr. Time passes only when a
 * test advances the main looper.
 */
package com.talvetix.entercomtemplate;

import static com.talvetix.entercomtemplate.MainActivityTest.strip;
import static com.talvetix.entercomtemplate.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvetix.core.AlarmFragment;
import com.talvetix.core.AlarmReceiver;
import com.talvetix.core.LandingFragment;
import com.talvetix.core.PlayerFragment;
import com.talvetix.core.RecordFragment;
import com.talvetix.media.MediaService;
import com.talvetix.view.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Alarm clock and record-and-send from the launcher; the LDR upload goes to stubs/server/LdrStandIn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.StandInMicrophone.class)
public class AlarmRecordTest {
    /**
     * Set by start and read by every helper, so helpers fail with a NullPointerException if called
     * before start.
     */
    private MainActivity _activity;

    /**
     * Runs the full create, start, postCreate and resume lifecycle, then polls until the player
     * has a current stream and the navigation strip has at least one column. Tests that open
     * screens or read the stream depend on both being ready.
     */
    private MainActivity start(Intent intent) throws Exception {
        _activity = Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player() != null && player().getCurrentStream() != null
                        && strip(_activity) != null && strip(_activity).getChildCount() > 0;
            }
        });
        return _activity;
    }

    private PlayerFragment player() {
        // The player fragment lives in its own container and stays there while the content area
        // changes.
        return (PlayerFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
    }

    private Fragment content() {
        // The fragment currently in the main content area; it changes after each open.
        return _activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Each strip column holds a clickable view at child 0 and its label TextView at child 1. When
     * no label matches, it opens "More" and looks for the name in the landing list instead. The
     * name must appear in one of the two places, because the list search has no bound.
     */
    private void open(String name) throws Exception {
        ViewGroup strip = strip(_activity);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup column = (ViewGroup) strip.getChildAt(i);
            if (name.equals(((TextView) column.getChildAt(1)).getText().toString())) {
                column.getChildAt(0).performClick();
                idle();
                return;
            }
        }
        open("More");
        // Read after open("More") has run, so it is the LandingFragment that just replaced the
        // content.
        final ListView landing = ((LandingFragment) content()).getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return landing.getCount() > 0;
            }
        });
        int position = 0;
        while (!name.equals(landing.getItemAtPosition(position).toString())) {
            position++;
        }
        // A null view is passed, and the position doubles as the row id.
        landing.performItemClick(null, position, position);
        idle();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper without moving the clock, so fragment
        // transactions and click results take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Looks the id up only in the current content fragment's view; ids in the player or the
        // strip are not reachable this way.
        content().getView().findViewById(id).performClick();
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE));
    }

    private Object picker() {
        // Date and time pickers are shown as a child DialogFragment tagged "picker" of the content
        // fragment; the cast expects one to be showing.
        return ((DialogFragment) content().getChildFragmentManager().findFragmentByTag("picker")).getDialog();
    }

    @Test
    public void alarmIsScheduledKeptOverARestartOfTheScreenAndCancelled() throws Exception {
        start(new Intent());
        open("Alarm");
        assertTrue(content() instanceof AlarmFragment);
        // Two days ahead keeps the alarm in the future at any time of day.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, 2);
        click(R.id.alarmSetDateButton);
        DatePickerDialog date = (DatePickerDialog) picker();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.alarmSetTimeButton);
        TimePickerDialog clock = (TimePickerDialog) picker();
        clock.updateTime(6, 45);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Picking a date and time alone schedules nothing; only the toggle does.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        click(R.id.alarmToggle);
        // The expected trigger is the chosen day at exactly 06:45:00.000 local time; seconds and
        // milliseconds are cleared to match the scheduled value.
        time.set(Calendar.HOUR_OF_DAY, 6);
        time.set(Calendar.MINUTE, 45);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().peekNextScheduledAlarm().type);
        assertEquals(time.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);

        // back home and to the alarm again: a new alarm screen (no recreate: see MainActivityTest.start)
        open("Listen");
        open("Alarm");
        assertTrue(content() instanceof AlarmFragment);
        // The new alarm screen reads the saved state: the toggle is still on and the time is shown
        // in 12-hour form.
        assertTrue(((ToggleButton) content().getView().findViewById(R.id.alarmToggle)).isChecked());
        assertEquals("6:45 AM", ((TextView) content().getView().findViewById(R.id.alarmTime)).getText().toString());
        // Reopening the screen neither adds a second alarm nor moves the trigger time.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(time.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);

        click(R.id.alarmToggle);
        // Turning the toggle off cancels the pending alarm instead of leaving it scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmStartsTheLauncherWithPlayNowWhichPlaysTheWakeUpCallThenTheStream() throws Exception {
        // Robolectric's MediaPlayer plays only what is registered: the stand-in wake-up call lasts 496 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://appdata.example/ldr/wakeup.mp3"),
                new ShadowMediaPlayer.MediaInfo(496, 0));
        start(new Intent());
        // The stream is stopped first, so streaming later can only come from the playNow launch.
        stopPlaying();
        String live = player().getCurrentStream().getUrl(false);
        open("Alarm");
        click(R.id.alarmToggle);
        // The intent saved inside the scheduled PendingIntent is handed straight to the receiver,
        // which stands for the alarm firing.
        Intent broadcast = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(_activity.getApplication(), broadcast);
        Intent launch = shadowOf(_activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("playNow", false));
        // The receiver passes the stream to play as a nested intent whose data is the live stream
        // URL.
        Intent playerIntent = launch.getParcelableExtra(AlarmReceiver.EXTRA_PLAYER_INTENT);
        assertEquals(live, playerIntent.getDataString());
        // The alarm is cancelled and the first activity finished before a second one starts with
        // the launch intent.
        click(R.id.alarmToggle);
        _activity.finish();

        start(launch);
        // The wake-up call plays first; the stream starts only after it ends.
        wakeUpCallPlays();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player().isStreaming();
            }
        });
        assertTrue(player().isStreaming());
        stopPlaying();

        // without a player intent the launcher plays the player's current stream
        start(new Intent().putExtra("playNow", true));
        wakeUpCallPlays();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player().isStreaming();
            }
        });
        assertTrue(player().isStreaming());
        stopPlaying();
    }

    @Test
    public void datePickerOpensOnAJanuaryAlarmDate() throws Exception {
        start(new Intent());
        open("Alarm");
        click(R.id.alarmSetDateButton);
        DatePickerDialog date = (DatePickerDialog) picker();
        // Calendar.JANUARY is 0, so this checks that a zero month chosen for next year is carried
        // into the reopened picker.
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.alarmSetDateButton);
        assertEquals(Calendar.JANUARY, ((DatePickerDialog) picker()).getDatePicker().getMonth());
    }

    /** The navigation's hidden wake-up item plays to its end. */
    private void wakeUpCallPlays() throws Exception {
        // The player status line names the current item; the wake-up item's title shows while it
        // plays.
        final TextView status = (TextView) _activity.findViewById(R.id.playerStatus);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Now playing: Morning Wake-Up".equals(status.getText().toString());
            }
        });
        assertEquals("Now playing: Morning Wake-Up", status.getText().toString());
        // Moving the looper clock 500 ms, just past the registered 496 ms, lets the clip run to
        // completion so the player can go on to the stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void stopPlaying() throws Exception {
        // stopPlayback is not immediate, so the state is polled afterwards.
        player().stopPlayback();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !player().isStreaming();
            }
        });
        assertFalse(player().isStreaming());
    }

    /**
     * Each press of the record button toggles recording, and the looper clock is moved the given
     * number of seconds in between. The file name depends on the RecordFragment's boolean "ldr"
     * argument: R.string.record_ldr_filename when true, R.string.record_filename otherwise. An
     * empty file fails the test here.
     */
    private File record(int seconds) {
        click(R.id.recordButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        click(R.id.recordButton);
        File file = new File(_activity.getExternalFilesDir(null), _activity.getString(
                ((RecordFragment) content()).getArguments().getBoolean("ldr") ? R.string.record_ldr_filename : R.string.record_filename));
        assertTrue(file.length() > 0);
        return file;
    }

    @Test
    public void recordingIsSentByEmailToTheItemsAddress() throws Exception {
        start(new Intent());
        open("Record");
        File file = record(2);
        // 2 s of AMR-NB: the file header and 100 frames of 20 ms
        assertEquals(6 + 100 * 13, file.length());
        click(R.id.sendButton);
        // Send starts a chooser that wraps the e-mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The address comes from the Record item's settings, and the recording is attached as a
        // file URI.
        assertArrayEquals(new String[] {"studio@appdata.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A message for " + _activity.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(file), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Fills in the LDR dialog (e-mail chosen) and presses "Alert me". */
    private void send(String contact, String name) {
        click(R.id.sendButton);
        // The contact dialog is a child DialogFragment tagged "alertOptions" of the record screen.
        DialogFragment dialog = (DialogFragment) content().getChildFragmentManager().findFragmentByTag("alertOptions");
        ((EditText) dialog.getDialog().findViewById(R.id.contactField)).setText(contact);
        ((EditText) dialog.getDialog().findViewById(R.id.nameField)).setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result, and the start of any upload, run before the caller
        // checks it.
        idle();
    }

    /** The upload that the stand-in kept for this name, or null. */
    private static Properties upload(String name) throws Exception {
        // The server writes each upload into its own directory holding fields.properties and the
        // file. listFiles returns null when the directory does not exist, which is treated as no
        // uploads. Each directory must contain fields.properties, or the load throws.
        File[] dirs = new File("target/stubs/ldr").listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            Properties fields = new Properties();
            try (FileInputStream in = new FileInputStream(new File(dir, "fields.properties"))) {
                fields.load(in);
            }
            if (name.equals(fields.getProperty("name"))) {
                // The directory is added to the returned fields so callers can find the uploaded
                // file next to them.
                fields.setProperty("dir", dir.getPath());
                return fields;
            }
        }
        return null;
    }

    private void waitForDialog(final int messageId) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf guards a dialog with no message; only the latest alert dialog is
                // compared.
                return alert != null && _activity.getString(messageId).equals(String.valueOf(shadowOf(alert).getMessage()));
            }
        });
        assertEquals(_activity.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void alertWithoutANegativeLabelShowsTheDefaultCancel() throws Exception {
        start(new Intent());
        open("Record");
        // A negative label of 0 asks for no specific label; the dialog must still show the
        // platform's Cancel text.
        AlertDialogFragment.newInstance(R.string.record_error, android.R.string.ok, 0).show(content().getChildFragmentManager(), "alert");
        idle();
        assertEquals(_activity.getString(android.R.string.cancel),
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void ldrContactFieldTakesAnEmailAddressAgainAfterTheTextChoice() throws Exception {
        start(new Intent());
        open("Open Mic");
        record(1);
        click(R.id.sendButton);
        Dialog dialog = ((DialogFragment) content().getChildFragmentManager().findFragmentByTag("alertOptions")).getDialog();
        // Choosing text and then e-mail must restore the e-mail address input type, not keep the
        // text one.
        dialog.findViewById(R.id.textButton).performClick();
        dialog.findViewById(R.id.emailButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) dialog.findViewById(R.id.contactField)).getInputType());
    }

    @Test
    public void ldrRecordingIsPostedWithContactAndNameToTheStation() throws Exception {
        start(new Intent());
        open("Open Mic");
        assertTrue(content() instanceof RecordFragment);
        // nanoTime makes the name unique, so uploads from earlier runs still under
        // target/stubs/ldr cannot match.
        String name = "Listener " + System.nanoTime();

        File file = record(3);
        // An empty contact stops the send with the incomplete message, and no upload directory
        // appears.
        send("", name);
        waitForDialog(R.string.record_ldr_incomplete);
        assertNull(upload(name));

        send("listener@mail.example", name);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return _activity.getString(R.string.record_ldr_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(_activity.getString(R.string.record_ldr_sent), ShadowToast.getTextOfLatestToast());
        // the upload's progress reached 100 percent: the bar waited for the reply, indeterminate
        ViewGroup progress = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        assertTrue(((ProgressBar) progress.getChildAt(0)).isIndeterminate());
        // The server records the chosen service, the contact and the file name; the stored bytes
        // must equal the local recording.
        Properties kept = upload(name);
        assertEquals("email", kept.getProperty("service"));
        assertEquals("listener@mail.example", kept.getProperty("contact"));
        assertEquals(file.getName(), kept.getProperty("file"));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(kept.getProperty("dir"), file.getName()).toPath()));

        // the stand-in refuses an e-mail contact that is no address: the error message shows
        String other = name + " again";
        record(1);
        // The e-mail choice stays selected from the dialog, so "no address" is sent as an e-mail
        // contact.
        send("no address", other);
        waitForDialog(R.string.record_ldr_error_sending);
        assertNull(upload(other));
    }
}
