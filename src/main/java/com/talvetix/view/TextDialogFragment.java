/*
 * Prompts for text in an EditText inflated from a layout, under a title given by a resource id in
 * the arguments. OK passes the field's text, read at click time, to the listener. Both the Cancel
 * button and a cancel by back key or outside touch report cancellation to the same listener.
 * Without a listener, the buttons still close the dialog but nothing is reported.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.talvetix.dialoglibrary.R;

public class TextDialogFragment extends DialogFragment {
    public static TextDialogFragment newInstance(int stringIdTitle) {
        TextDialogFragment dialog = new TextDialogFragment();
        Bundle bundle = new Bundle(1);
        
        bundle.putInt("title", stringIdTitle);
        
        dialog.setArguments(bundle);
        
        return dialog;
    }
    
    public interface TextDialogFragmentListener {
        public void onTextDialogComplete(TextDialogFragment alert, String inputText);
        public void onTextDialogCancelled(TextDialogFragment alert);
    }
    
    private EditText _textField;
    
    private TextDialogFragmentListener _listener;

    /**
     * Returns this so the call can be chained, for example newInstance(id).setListener(l) before
     * the fragment is shown.
     */
    public TextDialogFragment setListener(TextDialogFragmentListener listener) {
        _listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root must be an EditText. It is kept in a field so the OK handler can read
        // its text.
        _textField = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_text, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(_textField)
            .setTitle(getArguments().getInt("title"))
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onTextDialogCancelled(TextDialogFragment.this);
                    }
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        // The text is read when OK is clicked, so it is whatever the user typed
                        // last.
                        _listener.onTextDialogComplete(TextDialogFragment.this, _textField.getText().toString());
                    }
                }
            });
        
        return builder.create();
    }
    
    /**
     * Covers cancellation by back key or outside touch, which the button handlers never see.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        
        if (_listener != null) {
            _listener.onTextDialogCancelled(TextDialogFragment.this);
        }
    }
}
