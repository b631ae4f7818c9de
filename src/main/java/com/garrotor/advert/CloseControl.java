/*
 * Full-size overlay layout holding one 50×50 dp close button, placed by a position name such as
 * "top-right" or "bottom-center". The public constructor stores the position, click listener and
 * indicator flag, then builds the button in init. Depending on the flag, the button shows a
 * bundled close icon or a transparent drawable, and the flag can be switched later.
 * calculateSelftPosition gives the button's top-left corner for the same names from a container
 * size, and returns the origin for unknown names.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CloseControl extends RelativeLayout {

	private String position;
	private OnClickListener onClickListener;
	private ImageView closeIndicator;
	private boolean showDefaultIndicator;
	/**
	 * Button size in dp. init converts it to pixels for layout, while calculateSelftPosition uses
	 * it as it is.
	 */
	private static final int WIDTH = 50; 
	private static final int HEIGHT = 50;
	
	/**
	 * The private view constructors leave position null and skip init, so only the public
	 * constructor builds a usable control.
	 */
	private CloseControl(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	private CloseControl(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	private CloseControl(Context context) {
	    super(context);
	}

	public CloseControl(Context context, String position, OnClickListener onClickListener, boolean showDefaultIndicator) {
		super(context);
		this.position = position;
		this.onClickListener = onClickListener;
		this.showDefaultIndicator = showDefaultIndicator;
		init();
	}

	public int getControlWidthDP() {
		return WIDTH;
	}
	
	public int getControlHeightDP() {
		return HEIGHT;
	}
	
	public boolean isShowDefaultIndicator() {
		return showDefaultIndicator;
	}

	public void setShowDefaultIndicator(boolean showDefaultIndicator) {
		this.showDefaultIndicator = showDefaultIndicator;
		setCloseIndicatorDrawable();
	}

	/**
	 * Requires a non-null position, or initPosition throws when it compares names.
	 */
	public void init() {
		Context context = getContext();
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		closeIndicator = new ImageView(context);
		// Runs after closeIndicator exists, so the null check in setCloseIndicatorDrawable lets
		// the drawable be set.
		setCloseIndicatorDrawable();
		int pixX = Utils.pixFromDip(context, WIDTH);
		int pixY = Utils.pixFromDip(context, HEIGHT);
		LayoutParams imgParams = new RelativeLayout.LayoutParams(pixX, pixY);

		initPosition(imgParams);
		
		closeIndicator.setLayoutParams(imgParams);
		addView(closeIndicator);
		// Raised above the children present at this point.
		closeIndicator.bringToFront();
		closeIndicator.setOnClickListener(onClickListener);
	}

	private void setCloseIndicatorDrawable() {
		// Before init creates the button, changing the flag only stores it.
		if (closeIndicator != null) {
			Resources res = getResources();
			Drawable d;
			if (showDefaultIndicator) {
				d = Utils.loadIcon(getContext().getApplicationContext(), "icon_close_mraid.png");
			} else {
				d = res.getDrawable(android.R.color.transparent);
			}
			closeIndicator.setImageDrawable(d);
			requestLayout();
		}
	}

	private void initPosition(LayoutParams imgParams) {
		//init close control
		if (position.equals("top-right")) {
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (position.equals("top-left")) {
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if (position.equals("center")) {
			imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
			imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (position.equals("bottom-left")) {
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if (position.equals("bottom-right")) {
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (position.equals("top-center")) {
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (position.equals("bottom-center")) {
			imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
	}

	public Point calculateSelftPosition(int containerWidth, int containerHeight) {
		// Example: a 320×480 container with "center" gives (135, 215), which is 160-25 and 240-25,
		// and "bottom-right" gives (270, 430).
		return (position.equals("top-right")) ? new Point(containerWidth - CloseControl.WIDTH, 0) : 
			(position.equals("top-left")) ? new Point(0, 0) : 
			(position.equals("center")) ? new Point(containerWidth/2 - CloseControl.WIDTH/2, containerHeight/2 - CloseControl.HEIGHT/2) : 
			(position.equals("bottom-left")) ? new Point(0, containerHeight - CloseControl.HEIGHT) : 
			(position.equals("bottom-right")) ? new Point(containerWidth - CloseControl.WIDTH, containerHeight - CloseControl.HEIGHT) : 
			(position.equals("top-center")) ? new Point(containerWidth/2 - CloseControl.WIDTH/2, 0) : 
			(position.equals("bottom-center")) ? new Point(containerWidth/2 - CloseControl.WIDTH/2, containerHeight - CloseControl.HEIGHT) : 
				new Point(0, 0);
	}
	
	}
