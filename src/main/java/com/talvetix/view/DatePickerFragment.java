package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date dialog whose starting date comes from the arguments; a zero year or day, or a negative month,
 * falls back to today's.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * The month is passed straight to DatePickerDialog, which counts months from 0.
     */
    public static DatePickerFragment newInstance(int stringIdTitle, int year, int month, int day) {
        DatePickerFragment dialog = new DatePickerFragment();
        Bundle bundle = new Bundle(4);
        
        bundle.putInt("titleResource", stringIdTitle);
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);
        
        dialog.setArguments(bundle);
        
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int titleId = args.getInt("titleResource");
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");

        DatePickerDialog dialog;
        
        Calendar cal = Calendar.getInstance();
        
        // A 0 in the year or day means "use today's value"; the month counts from 0 (January), so
        // there a negative value means it.
        if (year == 0) {
            year = cal.get(Calendar.YEAR);
        }
        if (month < 0) {
            month = cal.get(Calendar.MONTH);
        }
        if (day == 0) {
            day = cal.get(Calendar.DAY_OF_MONTH);
        }
        
        dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        
        if (titleId != 0) {
            dialog.setTitle(titleId);
        }
        
        return dialog;
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Dismisses before notifying, so the listener sees the dialog already closing.
        dismiss();

        if (_listener != null) {
            _listener.onDateSet(year, month, day);
        }
    }

    public interface DatePickerFragmentListener {
        public void onDateSet(int year, int month, int day);
    }

    private DatePickerFragmentListener _listener;
    
    public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
        _listener = listener;
    }
}
