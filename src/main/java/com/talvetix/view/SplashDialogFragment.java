/*
 * Full-screen, non-cancelable splash screen shown through a dialog fragment. Factories store a
 * background color, and optionally an image resource id and a loading-text color. onCreate picks a
 * full-screen theme for the running platform version. onCreateView chooses a layout with loading
 * text only when a text color was stored, and it consumes every touch. It fills the image from the
 * stored resource or, when none was stored, from the hosting activity, which then must implement
 * the provider interface. onStart applies the window animation style.
 */
package com.talvetix.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.dialoglibrary.R;

public class SplashDialogFragment extends DialogFragment {
    /**
     * Argument keys. The presence of a key, not its value, decides which layout and image source
     * are used.
     */
    private static final String ARG_LOADING_COLOR = "loadingColor";
    private static final String ARG_IMAGE_RESOURCE = "imageResource";
    private static final String ARG_BACKGROUND_COLOR = "backgroundColor";

    /**
     * Without an image resource, the hosting activity must supply the drawable through
     * SplashDialogFragmentDrawableProvider.
     */
    public static SplashDialogFragment newInstance(int backgroundColor) {
        SplashDialogFragment dialog = new SplashDialogFragment();
        Bundle bundle = new Bundle(1);
        
        bundle.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
        
        dialog.setArguments(bundle);
        
        return dialog;
    }
    
    public static SplashDialogFragment newInstance(int imageResourceId, int backgroundColor) {
        SplashDialogFragment dialog = new SplashDialogFragment();
        Bundle bundle = new Bundle(2);
        
        bundle.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
        bundle.putInt(ARG_IMAGE_RESOURCE, imageResourceId);
        
        dialog.setArguments(bundle);
        
        return dialog;
    }
    
    /**
     * The only factory that selects the layout with loading text.
     */
    public static SplashDialogFragment newInstance(int imageResourceId, int backgroundColor, int loadingTextColor) {
        SplashDialogFragment dialog = new SplashDialogFragment();
        Bundle bundle = new Bundle(3);
        
        bundle.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
        bundle.putInt(ARG_IMAGE_RESOURCE, imageResourceId);
        bundle.putInt(ARG_LOADING_COLOR, loadingTextColor);
        
        dialog.setArguments(bundle);

        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        int theme;
        
        // Newer platforms get a light Holo full-screen theme, Honeycomb gets the dark Holo one,
        // and older versions get the classic light full-screen theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            theme = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_NoActionBar_Fullscreen;
        } else {
            theme = android.R.style.Theme_Light_NoTitleBar_Fullscreen;
        }
        
        // No frame plus a full-screen theme makes the splash cover the screen, and
        // setCancelable(false) keeps the back key from closing it.
        setStyle(DialogFragment.STYLE_NO_FRAME, theme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view;
        
        // containsKey is used because any int, 0 included, is a valid color.
        if (args.containsKey(ARG_LOADING_COLOR)) {
            view = inflater.inflate(R.layout.dialog_splash_loading, container, false);

            TextView tv = (TextView) view.findViewById(R.id.dialogSplashLoading);
            tv.setTextColor(args.getInt(ARG_LOADING_COLOR));
        } else {
            view = inflater.inflate(R.layout.dialog_splash, container, false);
        }
        
        // Returning true consumes every touch on the splash, so taps do nothing while it is shown.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        view.setBackgroundColor(args.getInt(ARG_BACKGROUND_COLOR));
        
        if (args.containsKey(ARG_IMAGE_RESOURCE)) {
            final ImageView iv = (ImageView) view.findViewById(R.id.splashImage);
            iv.setImageResource(args.getInt(ARG_IMAGE_RESOURCE));
        } else {
            try {
                final ImageView iv = (ImageView) view.findViewById(R.id.splashImage);
                // A host that does not implement the provider makes this cast fail. The exception
                // is re-thrown with a message naming the activity.
                final SplashDialogFragmentDrawableProvider splashProvider = (SplashDialogFragmentDrawableProvider) getActivity();
                final Drawable splashDrawable = splashProvider.getSplashDialogFragmentDrawable();
                iv.setImageDrawable(splashDrawable);
            } catch (final ClassCastException e) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement SplashDialogFragmentDrawableProvider.");
            }
        }

        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown embedded as a plain view rather than as a
        // dialog, so there is no window to animate.
        if (dialog != null) {
            dialog.getWindow().setWindowAnimations(R.style.SplashDialogAnimationStyle);
        }
    }
    
    /**
     * Implemented by the hosting activity when no image resource id is passed in the arguments.
     */
    public interface SplashDialogFragmentDrawableProvider {
        public Drawable getSplashDialogFragmentDrawable();
    }
}
