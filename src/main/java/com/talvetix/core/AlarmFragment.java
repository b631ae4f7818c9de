/*
 * Shows an alarm date and time with an on/off toggle, lets the user change them through date and
 * time picker dialogs, and schedules or cancels a wakeup broadcast to AlarmReceiver. onCreate
 * builds the broadcast PendingIntent and restores a saved alarm time from the "alarm" preferences,
 * treating it as on only if it still lies in the future. The picker callbacks and the toggle all
 * mutate the shared _alarmTime calendar; updateViews then redraws the labels and updateAlarm
 * persists and schedules. onCreate must have run before onCreateView, because the views read state
 * built there.
 */
package com.talvetix.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvetix.corelibrary.R;
import com.talvetix.util.SharedPreferencesEditorWrapper;
import com.talvetix.view.DatePickerFragment;
import com.talvetix.view.TimePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class AlarmFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerFragment.DatePickerFragmentListener, TimePickerFragment.TimePickerFragmentListener {
    /**
     * Locale.US keeps month names and AM/PM markers in English whatever the device locale is.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    private static final String ARG_INTENT = "intent";

    /**
     * Both colors stay 0 until onCreate loads them from resources.
     */
    private int _offColor = 0;
    private int _onColor = 0;
    private boolean _isAlarmOn = false;
    /**
     * Single calendar shared by the pickers, the labels and scheduling; it is changed in place
     * rather than replaced.
     */
    private Calendar _alarmTime;
    private TextView _dateLabel, _timeLabel;
    private Button _setDateButton, _setTimeButton;
    private ToggleButton _alarmToggle;
    private SharedPreferences _sharedPreferences;
    private AlarmManager _alarmManager;
    /**
     * Built once in onCreate; set and cancel in updateAlarm both use this same object, so
     * cancelling removes what was scheduled.
     */
    private PendingIntent _alarmIntent;

    /**
     * The player intent goes into the arguments bundle so it survives fragment recreation;
     * onCreate later copies it into the broadcast intent.
     */
    public static AlarmFragment newInstance(Intent playerIntent) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable(ARG_INTENT, playerIntent);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _offColor = getResources().getColor(R.color.alarm_text_off);
        _onColor = getResources().getColor(R.color.alarm_text_on);
        _alarmManager = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);

        Intent broadcastIntent = new Intent(getActivity(), AlarmReceiver.class);
        Bundle arguments = getArguments();
        // Without this argument the broadcast carries no player intent, and AlarmReceiver then
        // skips forwarding that extra.
        if (arguments != null && arguments.containsKey(ARG_INTENT)) {
            broadcastIntent.putExtra(AlarmReceiver.EXTRA_PLAYER_INTENT, (Parcelable) arguments.getParcelable(ARG_INTENT));
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // newer player intent also applies to an alarm that is already scheduled.
        _alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        _sharedPreferences = getActivity().getSharedPreferences("alarm", Activity.MODE_PRIVATE);

        // The default of 0 is always earlier than now, so a missing value takes the else branch
        // below.
        long savedAlarmTime = _sharedPreferences.getLong("alarmTime", 0);
        _alarmTime = Calendar.getInstance();

        // A saved time that has already passed counts as expired, so the alarm starts off and a
        // fresh time is proposed.
        if (savedAlarmTime > _alarmTime.getTimeInMillis()) {
            _alarmTime.setTimeInMillis(savedAlarmTime);
            _isAlarmOn = true;
        } else {
            // Rounds up to the next whole minute, e.g. 10:15:42.300 becomes 10:16:00.000.
            _alarmTime.set(Calendar.MILLISECOND, 0);
            _alarmTime.set(Calendar.SECOND, 0);
            _alarmTime.add(Calendar.MINUTE, 1);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);

        // consume all touch events on the root view
        rootView.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { return true; } });

        _setDateButton = (Button) rootView.findViewById(R.id.alarmSetDateButton);
        _setDateButton.setOnClickListener(this);

        _setTimeButton = (Button) rootView.findViewById(R.id.alarmSetTimeButton);
        _setTimeButton.setOnClickListener(this);

        _dateLabel = (TextView) rootView.findViewById(R.id.alarmDate);
        _dateLabel.setOnClickListener(this);

        _timeLabel = (TextView) rootView.findViewById(R.id.alarmTime);
        _timeLabel.setOnClickListener(this);

        _alarmToggle = (ToggleButton) rootView.findViewById(R.id.alarmToggle);
        _alarmToggle.setOnCheckedChangeListener(this);

        // CompoundButton.setChecked notifies onCheckedChanged when it changes the toggle's state,
        // which then persists and schedules the restored alarm again.
        updateViews(true);

        return rootView;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _isAlarmOn = isChecked;
        // Passes false because the toggle already shows the new state.
        updateViews(false);
        updateAlarm();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.alarmSetDateButton || id == R.id.alarmDate) {
            doSetDate();
        } else if (id == R.id.alarmSetTimeButton || id == R.id.alarmTime) {
            doSetTime();
        }
    }
    
    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        // Only hour and minute change; seconds and milliseconds keep their earlier values. While
        // the alarm is off the new time is only displayed, and it is scheduled once the toggle is
        // turned on.
        _alarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        _alarmTime.set(Calendar.MINUTE, minute);
        updateViews(false);
        if (_isAlarmOn) {
            updateAlarm();
        }
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        // Calendar.set(year, month, day) leaves the time of day untouched; the month is
        // zero-based, matching the Calendar.MONTH value doSetDate seeds the picker with.
        _alarmTime.set(year, monthOfYear, dayOfMonth);
        updateViews(false);
        if (_isAlarmOn) {
            updateAlarm();
        }
    }

    private void doSetDate() {
        // The picker opens on the current alarm date and reports back through onDateSet.
        DatePickerFragment newFragment = DatePickerFragment.newInstance(0, _alarmTime.get(Calendar.YEAR), _alarmTime.get(Calendar.MONTH), _alarmTime.get(Calendar.DAY_OF_MONTH));
        newFragment.setDatePickerFragmentListener(this);
        newFragment.show(getChildFragmentManager(), "picker");
    }

    private void doSetTime() {
        // The picker opens on the current alarm time and reports back through onTimeSet.
        TimePickerFragment newFragment = TimePickerFragment.newInstance(0, _alarmTime.get(Calendar.HOUR_OF_DAY), _alarmTime.get(Calendar.MINUTE));
        newFragment .setTimePickerFragmentListener(this);
        newFragment.show(getChildFragmentManager(), "picker");
    }

    /**
     * checkToggle is true only when the toggle must be synced to _isAlarmOn; callers reacting to
     * the toggle itself pass false.
     */
    private void updateViews(boolean checkToggle) {
        if (checkToggle) {
            _alarmToggle.setChecked(_isAlarmOn);
        }
        Date date = _alarmTime.getTime();
        _dateLabel.setText(DATE_FORMAT.format(date));
        _timeLabel.setText(TIME_FORMAT.format(date));
        if (_isAlarmOn) {
            _dateLabel.setTextColor(_onColor);
            _timeLabel.setTextColor(_onColor);
        } else {
            _dateLabel.setTextColor(_offColor);
            _timeLabel.setTextColor(_offColor);
        }
    }

    private void updateAlarm() {
        if (_isAlarmOn) {
            // The time is saved before scheduling so that onCreate can restore it later.
            new SharedPreferencesEditorWrapper(_sharedPreferences.edit()).putLong("alarmTime", _alarmTime.getTimeInMillis()).apply();
            // RTC_WAKEUP uses wall-clock time and wakes the device; setting with the same
            // PendingIntent replaces any earlier alarm.
            _alarmManager.set(AlarmManager.RTC_WAKEUP, _alarmTime.getTimeInMillis(), _alarmIntent);
        } else {
            // clear() empties the whole "alarm" preferences file, not just the alarmTime key.
            new SharedPreferencesEditorWrapper(_sharedPreferences.edit()).clear().apply();
            _alarmManager.cancel(_alarmIntent);
        }
    }

}
