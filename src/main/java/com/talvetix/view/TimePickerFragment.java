/*
 * Shows a time picker dialog that opens at the hour and minute stored by newInstance, using the
 * current time for either value when it is -1. The chosen time is passed to the listener set
 * through setTimePickerFragmentListener.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
		OnTimeSetListener {

	public interface TimePickerFragmentListener {
		public void onTimeSet(int hourOfDay, int minute);
	}

	private TimePickerFragmentListener _listener;

	/**
	 * Both hour and minute are always stored, so the fallback only applies when a caller passes
	 * -1. For example, newInstance(0, -1, 30) opens at the current hour and minute 30, with no
	 * title.
	 */
	public static TimePickerFragment newInstance(int titleResource, int hour,
			int minute) {
		final TimePickerFragment tpf = new TimePickerFragment();
		final Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putInt("hour", hour);
		args.putInt("minute", minute);
		tpf.setArguments(args);
		return tpf;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int titleResource = args.getInt("titleResource");
		int hour = -1;
		if (args.containsKey("hour")) {
			hour = args.getInt("hour");
		}
		int minute = -1;
		if (args.containsKey("minute")) {
			minute = args.getInt("minute");
		}
		final Calendar c = Calendar.getInstance();
		if (hour == -1) {
			hour = c.get(Calendar.HOUR_OF_DAY);
		}
		if (minute == -1) {
			minute = c.get(Calendar.MINUTE);
		}
		// The 12- or 24-hour display follows the device setting.
		final TimePickerDialog tpd = new TimePickerDialog(getActivity(), this,
				hour, minute, DateFormat.is24HourFormat(getActivity()));
		if (titleResource != 0) {
			tpd.setTitle(titleResource);
		}
		return tpd;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The dialog is dismissed first; without a listener the chosen time is simply dropped.
		dismiss();
		if (_listener != null) {
			_listener.onTimeSet(hourOfDay, minute);
		}
	}

	public void setTimePickerFragmentListener(TimePickerFragmentListener l) {
		_listener = l;
	}

}
