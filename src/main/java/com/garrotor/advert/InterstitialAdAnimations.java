/*
 * Animates interstitial overlay views: a 500 ms fade-in for the MRAID close button, and slide-up
 * and slide-down transitions for the navigation panel that move its bottom margin inside a
 * RelativeLayout. Each public method cancels the view's running animation, starts a new one, and
 * attaches a listener. The listener makes the view visible when a show starts, or removes it from
 * layout when a hide ends.
 */
package com.garrotor.advert;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Provides support for interstitial ads animations
 */
public class InterstitialAdAnimations {
	
	/**
	 * Shared base for the two slides. It reports that it changes bounds because its subclasses
	 * move the view by editing layout params rather than by transforming the drawing.
	 */
	private class BaseAnimation extends Animation {
		
		protected View view;
		protected int height;
		
		public BaseAnimation(View view, int height) {
			this.view = view;
			this.height = height;
		}
		
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	private class SlideUp extends BaseAnimation {
		
		public SlideUp(View view, int height) {
			super(view, height);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// The margin runs from -height at the start to 0 at the end, so with height 200 and
			// interpolatedTime 0.25 it is -150. The view must sit in a RelativeLayout or the cast
			// above fails.
			lp.bottomMargin = (int) ((1.0f - interpolatedTime) * height * -1.0f);
			
			// Without a layout pass the new margin would not be applied on this frame.
			view.requestLayout();
		};		
	}
	
	private class SlideDown extends BaseAnimation {
				
		public SlideDown(View view, int height) {
			super(view, height);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Mirror of SlideUp: the margin runs from 0 down to -height, pushing the panel below
			// its parent's bottom edge.
			lp.bottomMargin = (int) ((interpolatedTime) * height * -1.0f);
			
			view.requestLayout();
		};		
	}
	
	/**
	 * Use animation to transition the MRAID close button to visible state
	 * 
	 * @param view
	 */
	public void mraidCloseButtonShow(View view) {
		view.clearAnimation();
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setAnimationListener(createShowAnimationListener(view));
		
		anim.setDuration(500);
		view.startAnimation(anim);
	}
	
	/**		 
	 * Use animation to transition the navigation panel to visible state
	 * @param view
     */
	public void navigationShow(View view, int height) {
		view.clearAnimation();
				
		Animation anim = new SlideUp(view, height);				
		anim.setAnimationListener(createShowAnimationListener(view));
		
		anim.setDuration(500);
		view.startAnimation(anim);
	}

	/**		 
	 * Use animation to transition the navigation panel to hidden state
	 * @param view
     */
	public void navigationHide(View view, int height) {
		view.clearAnimation();
		
		Animation anim = new SlideDown(view, height);		
		anim.setAnimationListener(createHideAnimationListener(view));
		
		anim.setDuration(500);
		view.startAnimation(anim);
	}

	private Animation.AnimationListener createShowAnimationListener(final View view) {
		return new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		};
	}

	private Animation.AnimationListener createHideAnimationListener(final View view) {
		return new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		};
	}
}
