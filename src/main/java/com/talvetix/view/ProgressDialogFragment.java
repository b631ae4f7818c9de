/*
 * Non-cancelable dialog that shows a progress bar under a title given by a resource id in the
 * arguments. The setters can be called before or after the dialog is created. Each value is cached
 * in a field and also pushed straight to the bar once it exists. onCreateDialog applies the cached
 * values to the newly inflated bar.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

import com.talvetix.dialoglibrary.R;

public class ProgressDialogFragment extends DialogFragment  {
    public static ProgressDialogFragment newInstance(int stringIdTitle) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle bundle = new Bundle(1);
        
        bundle.putInt("title", stringIdTitle);
        
        dialog.setArguments(bundle);
        
        return dialog;
    }
    
    /**
     * The cached value is applied in onCreateDialog. While _progressBar is still null, only the
     * field changes.
     */
    public void setMax(int max) {
        _max = max;
        if (_progressBar != null) {
            _progressBar.setMax(max);
        }
    }
    
    public void setProgress(int progress) {
        _progress = progress;
        if (_progressBar != null) {
            _progressBar.setProgress(progress);
        }
    }
    
    public void setIndeterminate(boolean indeterminate) {
        _isIndeterminate = indeterminate;
        if (_progressBar != null) {
            _progressBar.setIndeterminate(indeterminate);
        }
    }
    
    /**
     * Defaults when no setter was called: a 0-to-100 determinate bar at 0.
     */
    private int _max = 100;
    private int _progress = 0;
    private boolean _isIndeterminate = false;
    private ProgressBar _progressBar;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The layout's root view must be a ProgressBar for this cast to succeed.
        _progressBar = (ProgressBar) getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_progress, null);
        
        _progressBar.setMax(_max);
        _progressBar.setProgress(_progress);
        _progressBar.setIndeterminate(_isIndeterminate);
        
        // Because the dialog is not cancelable, the caller has to dismiss the fragment when the
        // work ends.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(_progressBar)
            .setTitle(getArguments().getInt("title"))
            .setCancelable(false);
        
        return builder.create();
    }
}
