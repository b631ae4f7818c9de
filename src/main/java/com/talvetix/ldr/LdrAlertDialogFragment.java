/*
 * Shows a dialog that asks for a contact method (email, text or Twitter), a contact value and a
 * name, and hands the choice to an LdrAlertDialogListener. newInstance stores the starting values
 * in the fragment arguments, and onCreateDialog reads them back to fill the fields and check one
 * radio button. The view click handler keeps one button checked and the keyboard type in step with
 * it. Both dialog buttons end in the listener's onComplete, with NONE and null values for the
 * negative one.
 */
package com.talvetix.ldr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.talvetix.corelibrary.R;

public class LdrAlertDialogFragment extends DialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * NONE is what the negative button reports, and as a starting value it checks the email
     * button.
     */
    public enum ContactType { NONE, EMAIL, TEXT, TWITTER };

    private LdrAlertDialogListener _listener;
    private EditText _contactField;
    private EditText _nameField;
    private RadioButton _emailButton;
    private RadioButton _textButton;
    private RadioButton _twitterButton;

    /**
     * contactType must not be null, since its name() is stored; the string is turned back into the
     * enum with valueOf when the dialog is built.
     */
    public static LdrAlertDialogFragment newInstance(ContactType contactType,
                                                     String contactInfo, String name) {
        LdrAlertDialogFragment f = new LdrAlertDialogFragment();

        // Supply contact type input as an argument.
        Bundle args = new Bundle(3);
        args.putString("contactType", contactType.name());
        args.putString("contactInfo", contactInfo);
        args.putString("name", name);
        f.setArguments(args);

        return f;
    }

    public interface LdrAlertDialogListener {
        void onComplete(LdrAlertDialogFragment dialog, ContactType contactType,
                        String contactInfo, String name);
    }

    /**
     * Must be set before a dialog button is pressed; without a listener a button press only calls
     * dismiss.
     */
    public void setListener(LdrAlertDialogListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_ldr_record, null);

        // setup contact info fields
        ContactType contactType = ContactType.EMAIL;
        String contactInfo = "";
        String name = "";
        Bundle args = getArguments();
        if (args != null) {
            contactType = ContactType.valueOf(args.getString("contactType"));
            contactInfo = args.getString("contactInfo");
            name = args.getString("name");
        }

        _contactField = (EditText)dialogView.findViewById(R.id.contactField);
        _contactField.setText(contactInfo);
        _nameField = (EditText)dialogView.findViewById(R.id.nameField);
        _nameField.setText(name);

        _emailButton = (RadioButton)dialogView.findViewById(R.id.emailButton);
        _emailButton.setOnClickListener(this);
        // Email is checked for both EMAIL and NONE; text and Twitter also switch the contact
        // field's input type, while the email case leaves it as the layout sets it.
        _emailButton.setChecked((contactType == ContactType.EMAIL) || (contactType == ContactType.NONE));
        _textButton = (RadioButton)dialogView.findViewById(R.id.textButton);
        _textButton.setOnClickListener(this);
        if (contactType == ContactType.TEXT) {
            _textButton.setChecked(true);
            _contactField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        _twitterButton = (RadioButton)dialogView.findViewById(R.id.twitterButton);
        _twitterButton.setOnClickListener(this);
        if (contactType == ContactType.TWITTER) {
            _twitterButton.setChecked(true);
            _contactField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.record_ldr_title)
                .setPositiveButton(R.string.record_ldr_alert_me, this)
                .setNegativeButton(R.string.record_ldr_no_thanks, this);

        return builder.create();
    }

    /**
     * Handles clicks on the three radio buttons: a clicked button that ends up checked unchecks
     * the other two itself and picks the matching keyboard, email address text, phone digits, or
     * plain text for Twitter.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if ((viewId == R.id.emailButton) && _emailButton.isChecked()) {
            _textButton.setChecked(false);
            _twitterButton.setChecked(false);
            _contactField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        else if ((viewId == R.id.textButton) && _textButton.isChecked()) {
            _emailButton.setChecked(false);
            _twitterButton.setChecked(false);
            _contactField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if ((viewId == R.id.twitterButton) && _twitterButton.isChecked()) {
            _emailButton.setChecked(false);
            _textButton.setChecked(false);
            _contactField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (_listener != null) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                _listener.onComplete(this, ContactType.NONE, null, null);
            }
            else {
                // Any button other than the negative one reports the checked type and the current
                // text of both fields.
                _listener.onComplete(this, getSelectedContactType(), _contactField.getText().toString(), _nameField.getText().toString());
            }
        }
        else {
            dismiss();
        }
    }

    /**
     * Tests the buttons in the order email, text, Twitter and returns the first checked one, or
     * NONE when none is checked.
     */
    private ContactType getSelectedContactType() {
        return _emailButton.isChecked()
            ? ContactType.EMAIL
            : _textButton.isChecked()
                ? ContactType.TEXT
                : _twitterButton.isChecked()
                    ? ContactType.TWITTER
                    : ContactType.NONE;
    }
}
