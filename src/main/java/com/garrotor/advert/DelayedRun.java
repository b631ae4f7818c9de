/*
 * Runs task on the view's handler 300 ms after call and ignores further calls until it has run.
 * Nothing happens if the view is gone or has no handler.
 */
package com.garrotor.advert;

import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;

abstract class DelayedRun {

	private WeakReference<View> view;
	private boolean inProgress = false;
	
	public DelayedRun(View view) {
		this.view = new WeakReference<View>(view);
	}

	public void call() {
		if (inProgress) return;
		View v = view.get();
		if (v == null) return;
		final Handler h = v.getHandler();
		if (h == null) return;
		inProgress = true;
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				task();
				// Cleared only after task returns, so a call made from inside task is ignored.
				inProgress = false;
			}
		}, 300);
	}

	protected abstract void task();

}
