/*
 * Builds a simple alert dialog from values that the static factories store in the fragment's
 * argument Bundle, and onCreateDialog reads those values back. The title and the message each come
 * either from a string resource id or from a plain string. A plain string wins when it is
 * non-null, and an id of 0 means "none". Button labels default to the platform OK and Cancel
 * strings. Button clicks go to an optional listener held in a field, not in the arguments; when no
 * listener is set, a click only dismisses the fragment.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Message-only overload: it passes 0 as the title id, so onCreateDialog sets no title.
     */
    public static AlertDialogFragment newInstance(int stringIdMessage, boolean showCancel) {
        return newInstance(0, stringIdMessage, showCancel);
    }

    /**
     * Stores no button label ids, so onCreateDialog uses the platform OK label and, when
     * showCancel is true, the platform Cancel label.
     */
    public static AlertDialogFragment newInstance(int stringIdTitle, int stringIdMessage, boolean showCancel) {
        AlertDialogFragment alert = new AlertDialogFragment();
        Bundle bundle = new Bundle(3);

        bundle.putInt("titleResource", stringIdTitle);
        bundle.putInt("messageResource", stringIdMessage);
        bundle.putBoolean("showCancel", showCancel);

        alert.setArguments(bundle);
        
        return alert;
    }
    
    /**
     * Always shows the negative button. A 0 for either label id is later replaced by the matching
     * platform label.
     */
    public static AlertDialogFragment newInstance(int stringIdMessage, int positiveButtonStringId, int negativeButtonStringId) {
        AlertDialogFragment alert = new AlertDialogFragment();
        Bundle bundle = new Bundle(5);

        bundle.putInt("titleResource", 0);
        bundle.putInt("messageResource", stringIdMessage);
        bundle.putBoolean("showCancel", true);
        bundle.putInt("positiveResource", positiveButtonStringId);
        bundle.putInt("negativeResource", negativeButtonStringId);

        alert.setArguments(bundle);
        
        return alert;
    }
    
    /**
     * The negative button appears only for a non-zero negativeButtonStringId. For example, (title,
     * message, okId, 0) gives a dialog with a single positive button.
     */
    public static AlertDialogFragment newInstance(int stringIdTitle, int stringIdMessage, int positiveButtonStringId, int negativeButtonStringId) {
        AlertDialogFragment alert = new AlertDialogFragment();
        Bundle bundle = new Bundle(5);

        bundle.putInt("titleResource", stringIdTitle);
        bundle.putInt("messageResource", stringIdMessage);
        bundle.putBoolean("showCancel", (negativeButtonStringId != 0));
        bundle.putInt("positiveResource", positiveButtonStringId);
        bundle.putInt("negativeResource", negativeButtonStringId);

        alert.setArguments(bundle);
        
        return alert;
    }
    
    /**
     * String overload with no title: the null title, together with the absent title resource (read
     * as 0), leaves the title unset.
     */
    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        return newInstance(null, message, showCancel);
    }
    
    /**
     * Stores no resource ids. onCreateDialog then reads them as 0, so only these strings can
     * supply the title and message, and a null message gives a dialog with no message text.
     */
    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        AlertDialogFragment alert = new AlertDialogFragment();
        Bundle bundle = new Bundle(3);

        bundle.putString("titleString", title);
        bundle.putString("messageString", message);
        bundle.putBoolean("showCancel", showCancel);

        alert.setArguments(bundle);
        
        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every factory sets arguments, so the fragment must be created through one of them for
        // args to be non-null here.
        Bundle args = getArguments();
        int title = args.getInt("titleResource");
        String titleString = args.getString("titleString");
        int message = args.getInt("messageResource");
        String messageString = args.getString("messageString");
        boolean showCancel = args.getBoolean("showCancel");
        // The default covers factories that never stored the key. The zero check below covers the
        // overloads that stored a 0.
        int positiveButtonText = args.getInt("positiveResource", android.R.string.ok);

        if (positiveButtonText == 0) {
            positiveButtonText = android.R.string.ok;
        }

        AlertDialog.Builder builder =
            new AlertDialog.Builder(getActivity()).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int which) {
                    // With a listener set, the listener alone handles the click. Otherwise the
                    // fragment just dismisses itself.
                    if (_listener != null) {
                        _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                    } else {
                        dismiss();
                    }
                }
            });

        // A non-null string takes precedence over the resource id. For example, newInstance("Hi",
        // "Body", false) stores no titleResource, so title is 0 and only titleString matters.
        if (titleString != null) {
            builder.setTitle(titleString);
        } else if (title != 0) {
            builder.setTitle(title);
        }
        
        if (messageString != null) {
            builder.setMessage(messageString);
        } else if (message != 0) {
            builder.setMessage(message);
        }
        
        if (showCancel) {
            // Falls back to the platform cancel label when no negative resource, or 0, was stored.
            int negativeButtonText = args.getInt("negativeResource", android.R.string.cancel);
            if (negativeButtonText == 0) {
                negativeButtonText = android.R.string.cancel;
            }
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    } else {
                        dismiss();
                    }
                }
            });
        }

        return builder.create();
    }

    /**
     * Lets the host react to either button with a reference to the dialog that was clicked, so one
     * listener can serve several alerts.
     */
    public interface AlertDialogFragmentListener {
        public void onAlertDialogPositiveButton(AlertDialogFragment alert);
        public void onAlertDialogNegativeButton(AlertDialogFragment alert);
    }

    /**
     * Set through the setter after the factory call. It is not part of the arguments, so a
     * fragment rebuilt from its arguments starts with no listener.
     */
    private AlertDialogFragmentListener _listener;

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }
}
