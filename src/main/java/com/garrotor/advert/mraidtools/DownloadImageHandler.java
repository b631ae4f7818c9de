/*
 * Runs one picture download and mirrors its progress as a system notification. startDownload
 * launches a DownloadImageTask into the external Downloads directory with this handler as its
 * callback. The task's progress, success and failure calls become notifications under this
 * instance's id, so each one replaces the previous one. On success the file is also media-scanned
 * and the weakly held listener is told the outcome.
 */
package com.garrotor.advert.mraidtools;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.garrotor.advert.Strings;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadImageHandler implements DownloadImageTask.DownloadImageTaskListener {
	
	/**
	 * Incremented once per handler so that concurrent downloads get separate notification ids.
	 */
	private static int ID_COUNTER = 0;
	
	/**
	 * Weak, so notifyListener silently skips the callback once the listener has been collected.
	 */
	private WeakReference<DownloadImageHandlerListener> listener;
	private Context context;
	private String url;
	private DownloadImageTask downloadTask;
	/**
	 * Reused as the notification time on every progress update so the timestamp stays fixed while
	 * the text changes.
	 */
	private long timeCreated;
	private int id;
	private int notIconDownloadProgress;
	private int notIconDownloadFinished;
	private int notIconDownloadFailed;

	public interface DownloadImageHandlerListener {
		public void onCompleted(String url);
		public void onFail(String url);
	}

	public DownloadImageHandler(DownloadImageHandlerListener weakListener, Context context, String url) {
		listener = new WeakReference<DownloadImageHandlerListener>(weakListener);
		this.context = context;
		this.url = url;
		this.timeCreated = System.currentTimeMillis();
		this.id = ID_COUNTER;
		ID_COUNTER++;
		
		initNotificationIcons();
	}

	/**
	 * Each probe looks up a system drawable and, when the lookup throws NotFoundException, falls
	 * back to the application's own icon.
	 */
	private void initNotificationIcons() {
		try {
			context.getResources().getDrawable(android.R.drawable.stat_sys_download);
			notIconDownloadProgress = android.R.drawable.stat_sys_download;
		} catch (Resources.NotFoundException e) {
			notIconDownloadProgress = context.getApplicationInfo().icon;
		}
		try {
			context.getResources().getDrawable(android.R.drawable.stat_sys_download_done);
			notIconDownloadFinished = android.R.drawable.stat_sys_download_done;
		} catch (Resources.NotFoundException e) {
			notIconDownloadFinished = context.getApplicationInfo().icon;
		}
		try {
			context.getResources().getDrawable(android.R.drawable.stat_sys_download_done);
			notIconDownloadFailed = android.R.drawable.stat_sys_warning;
		} catch (Resources.NotFoundException e) {
			notIconDownloadFailed = context.getApplicationInfo().icon;
		}
	}

	/**
	 * On HONEYCOMB and later, executeOnExecutor with the thread pool lets downloads run in
	 * parallel instead of queuing on the serial default executor.
	 */
	@SuppressLint("NewApi")
	public void startDownload() {
		downloadTask = new DownloadImageTask(url, getPicturesDirectory(), this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downloadTask.execute();
		}
		// Progress -1.0 with max 0.0 yields no percentage and an indeterminate bar, because max
		// differs from -1.0 but progress does not.
		showDownloadProgress(Strings.MRAID_STORE_PICTURE_PREPARING_DOWNLOAD, url, -1.0, 0.0);
	}

	private void notifyListener(boolean successful) {
		DownloadImageHandlerListener l = listener.get();
		if ( l != null ) {
			if ( successful ) {
				l.onCompleted(url);
			} else {
				l.onFail(url);
			}
		}
	}

	/**
	 * Example: "/storage/Download/cat.png" gives "cat.png"; a path without '/' gives lastIndexOf
	 * -1, and the whole string is returned.
	 */
	private String getFilename(String path) {
		return path.substring(path.lastIndexOf('/') + 1, path.length());
	}
		
	private File getPicturesDirectory() {
		return new File(android.os.Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
	}
	
	private void addToGallery(String imageFullPath) {
		FileMediaScan mediaScan = new FileMediaScan(context, imageFullPath);
		mediaScan.connect();
	}
	
	@Override
	public void failed(String url) {
		showFailedStatus(url);
		notifyListener(false);
	}
	
	@Override
	public void successful(String imageFullPath) {
		// The scan is started before the listener and the notification are updated, and its
		// completion is not awaited.
		addToGallery(imageFullPath);
		notifyListener(true);
		showSuccessfulStatus(imageFullPath);
	}
	
	@Override
	public void progressUpdate(ProgressUpdate update) {
		showDownloadProgress(update.getFileName(), update.getHost(), update.getCurrent(), update.getTotalLength());
	}
	
	/**
	 * setProgress(0, 0, false) removes the progress bar left by earlier updates under the same id.
	 */
	private void showFailedStatus(String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(Strings.MRAID_STORE_PICTURE_DOWNLOAD_FAILED);
		builder.setContentText(text);
		
		builder.setProgress(0, 0, false);
		builder.setSmallIcon(notIconDownloadFailed);
		builder.setOngoing(false);
		builder.setAutoCancel(true);

		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
	
	/**
	 * Not ongoing, so the user can dismiss it; tapping it opens the saved file with any image
	 * viewer.
	 */
	private void showSuccessfulStatus(String imageFullPath) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentText(Strings.MRAID_STORE_PICTURE_DOWNLOAD_FINISHED);
		builder.setContentTitle(getFilename(imageFullPath));
		
		builder.setSmallIcon(notIconDownloadFinished);
		builder.setOngoing(false);

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(imageFullPath)), "image/*");
		// FLAG_ACTIVITY_NEW_TASK is needed when the pending intent starts an activity from outside
		// an activity task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
	
	/**
	 * Sends new notification about download progress
	 * 
	 * @param title title of notification
	 * @param text text of notification
	 * @param progress downloaded bytes
	 * @param max total bytes of image
	 */
	@SuppressWarnings("deprecation")
	private void showDownloadProgress(String title, String text, double progress, double max) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(title);
		builder.setSmallIcon(notIconDownloadProgress);
		builder.setOngoing(true);
		builder.setWhen(timeCreated);
		builder.setAutoCancel(true);
		
		// Example: max 2000 and progress 500 give percent 20.0, and 500 / 20.0 yields "25%"; a max
		// of 0 skips the division and leaves the text empty.
		String contentInfo = "";
		if ( max > -1.0 ) {
			double percent = max / 100.0;
			if ( percent > 0 ) {
				contentInfo = ((int)(progress / percent)) + "%"; 
			} 
		}
		// From ICE_CREAM_SANDWICH on, a real bar is drawn, with progress capped at max; earlier
		// systems get the percentage in the text only.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) { 
			if ( max != -1.0 && progress != -1.0 ) {
				builder.setProgress((int) max, Math.min((int) progress, (int) max), (progress == -1.0) );
			} else {
				builder.setProgress(1, 0, true);
			}
			builder.setContentText(text);
			builder.setContentInfo(contentInfo);
		} else {
			if ( max != -1.0 && progress != -1.0 ) {
				builder.setContentText(String.format(Strings.MRAID_STORE_PICTURE_DOWNLOAD_PROGRESS, contentInfo));
			} else {
				builder.setContentText(Strings.MRAID_STORE_PICTURE_DOWNLOADING);
			}
		}

		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}

}
