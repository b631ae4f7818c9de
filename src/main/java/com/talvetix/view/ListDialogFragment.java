/*
 * Shows a list of strings, either as plain items that report a single tap or as checkboxes with an
 * OK button. Factories store the items and options in the argument Bundle. onCreateDialog reads
 * them and records the mode and the starting checked indexes in fields. The two onClick methods
 * use that state, so clicks only work correctly after onCreateDialog has run. Tapped items, OK and
 * the selected indexes go to listeners held in fields. The Cancel button dismisses, while a cancel
 * by back key or outside touch goes to a separate cancel listener.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    /**
     * Single-choice variant. It stores no "multiChoice" key, so onCreateDialog reads false and
     * each tap reports one index.
     */
    public static ListDialogFragment newInstance(int stringIdTitle, String[] items, boolean showCancel) {
        ListDialogFragment alert = new ListDialogFragment();
        Bundle bundle = new Bundle(3);

        bundle.putInt("titleResource", stringIdTitle);
        bundle.putStringArray("items", items);
        bundle.putBoolean("showCancel", showCancel);

        alert.setArguments(bundle);
        
        return alert;
    }
    
    /**
     * selectedItems may be null, which means nothing starts checked.
     */
    public static ListDialogFragment newMultiChoiceInstance(int stringIdTitle, String[] items, boolean[] selectedItems, boolean showCancel) {
        ListDialogFragment alert = new ListDialogFragment();
        Bundle bundle = new Bundle(5);

        bundle.putInt("titleResource", stringIdTitle);
        bundle.putStringArray("items", items);
        bundle.putBoolean("showCancel", showCancel);
        bundle.putBoolean("multiChoice", true);
        bundle.putBooleanArray("checkedItems", selectedItems);
        
        alert.setArguments(bundle);
        
        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Kept in a field because onClick must tell an item tap from the OK button in multi-choice
        // mode.
        _isMultiChoice = args.getBoolean("multiChoice", false);
        
        int title = args.getInt("titleResource");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (_isMultiChoice) {
            boolean[] checkedItems = args.getBooleanArray("checkedItems");
            String[] liItems = args.getStringArray("items");
            
            // Seeds the selection from the initial checks. For example, {false, true, true} gives
            // [1, 2]. Later checks are appended, so the list reflects the order of clicks and is
            // not sorted.
            _selectedItems = new ArrayList<Integer>(liItems.length);
            if (checkedItems != null) {
                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        _selectedItems.add(i);
                    }
                }
            }
            
            // The fragment itself handles both checkbox toggles (the three-argument onClick) and
            // the OK button (the two-argument onClick).
            builder.setMultiChoiceItems(liItems, checkedItems, this).setPositiveButton(android.R.string.ok, this);
        } else {
            builder.setItems(args.getStringArray("items"), this);
        }

        if (title != 0) {
            builder.setTitle(title);
        }

        if (args.getBoolean("showCancel")) {
            builder.setNegativeButton(android.R.string.cancel, this);
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        
        if (_cancelListener != null) {
            _cancelListener.onCancel(this);
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the negative button constant for Cancel. Otherwise it is the positive button in
        // multi-choice mode, or the tapped item's index in single-choice mode.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dismiss();
        } else {
            if (_isMultiChoice) {
                if (_multiChoiceListener != null) {
                    // Passes the same list the fragment keeps updating, so a listener that holds
                    // on to it will see later toggles.
                    _multiChoiceListener.onListItemsSelected(this, _selectedItems);
                } else {
                    dismiss();
                }
            } else {
                if (_listener != null) {
                    _listener.onListItemSelected(this, which);
                } else {
                    dismiss();
                }
            }
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The value is boxed so that remove(Object) runs instead of remove(int index). For
        // example, with [0, 5], unchecking 5 must remove the value 5, not the element at position
        // 5.
        if (isChecked) {
            _selectedItems.add(which);
        } else {
            _selectedItems.remove(Integer.valueOf(which));
        }
    }

    /**
     * Receives the index of a tapped item in single-choice mode.
     */
    public interface ListDialogFragmentListener {
        public void onListItemSelected(ListDialogFragment alert, int position);
    }
    /**
     * Receives the checked indexes when OK is pressed in multi-choice mode.
     */
    public interface ListDialogFragmentMultiChoiceListener {
        public void onListItemsSelected(ListDialogFragment alert, List<Integer> positions);
    }
    /**
     * Called from onCancel, not from the Cancel button, which only dismisses.
     */
    public interface ListDialogCancelListener {
        public void onCancel(ListDialogFragment alert);
    }

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;
    private ListDialogCancelListener _cancelListener;
    private boolean _isMultiChoice;
    /**
     * Null until onCreateDialog runs in multi-choice mode. It holds the indexes that are currently
     * checked.
     */
    private ArrayList<Integer> _selectedItems;

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    public void setListDialogFragmentCancelListener(ListDialogCancelListener cancelListener) {
        _cancelListener = cancelListener;
    }
}
