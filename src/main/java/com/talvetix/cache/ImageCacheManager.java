package com.talvetix.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.talvetix.util.SharedPreferencesEditorWrapper;
import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * This class manages a two-level image cache, one in memory and one on disk. 
 * On close it checks for and clears the disk cache if it is past the timeout.
 * After an image is downloaded it is stored in both caches. On reload the
 * cache will be checked in the order of memory then disk then network download.
 * 
 * You can pass a density value for images loaded from disk. This allows you
 * to prevent the system from automatically scaling a higher resolution image.
 * When BitmapDrawable.setTargetDensity() is not called by the end user the system
 * will usually scale down an image designed for a higher-density screen. By 
 * setting the requested density value when the bitmap is read from disk we
 * can prevent this scaling.
 * 
 * Using this class is simple, just init then loadImage(). An easy way to make
 * sure the disk cache is cleared when possible is to always match close to
 * create calls in your Activity, or if using a Loader, in your Loader. 
 * 
 */
public class ImageCacheManager {
	
	private final static String TAG = ImageCacheManager.class.getSimpleName();
	
	private final static String PREFS_NAME = "imageCachePrefs";
	private final static String PREFS_LAST_IMAGE_CACHE_PURGE = "lastImageCachePurge";

	private final static String DISK_IMAGE_CACHE_NAME = "imagecache";

	/**
	 * Used as "not given" for width and height; a real size is never negative, so this value
	 * cannot clash with one.
	 */
	public final static int LOAD_IMAGE_FULLSIZE = -15;
	public final static int LOAD_DENSITY_DEFAULT = -1;
	private final static int DOWNLOAD_BUFFER_SIZE = 1024;

	/**
	 * allocate 10MB for image disk cache 
	 */
	private static final int DISK_IMAGE_CACHE_SIZE = 10 * 1024 * 1024; 
	
	private static final int DISK_IMAGE_CACHE_COMPRESS_QUALITY = 70;
	private static final Bitmap.CompressFormat DISK_IMAGE_CACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

	/**
	 * disk cache timeout 5 days
	 */
	private static final long DISK_IMAGE_CACHE_EXPIRES = 5 * 24 * 60 * 60 * 1000; 
	
	private static final int MEMORY_IMAGE_CACHE_FRACTION = 6;
	
	public interface ImageCacheLoadListener {
		void onImageLoaded(BitmapDrawable loadedDrawable);
	}
	
	private final Resources _resources;
	private final SharedPreferences _sharedPreferences;
	private final LruCache<String,BitmapDrawable> _imageMemoryCache;
	private final DiskLruImageCache _imageDiskCache;
	private final Bitmap _placeHolderBitmap;

	public ImageCacheManager(Context context) {

		_resources = context.getResources();
		_sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// use one sixth the available memory for our memory cache (sizes in kilobytes)
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();
		// Sizes are in kilobytes to match sizeOf; a memory class of 48 MB gives 48 * 1024 / 6 =
		// 8192 KB.
		int memoryCacheKbSize = memoryClass * 1024 / MEMORY_IMAGE_CACHE_FRACTION;
		Log.d(TAG, "Memory Class: " + memoryClass 
				+ " Cache Size: " + memoryCacheKbSize +"k");
		// Computed only for the log below; the cache size uses the memory class.
		int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int betterMemoryCacheKbSize = maxMemoryKb / MEMORY_IMAGE_CACHE_FRACTION;
		Log.d(TAG, "Max memory: " + maxMemoryKb + "k Cache Size would be: "
				+ betterMemoryCacheKbSize + "k");
		
		_imageMemoryCache = new LruCache<String,BitmapDrawable>(memoryCacheKbSize) {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			protected int sizeOf(final String key, final BitmapDrawable bitmapDrawable) {
				final Bitmap bitmap = bitmapDrawable.getBitmap();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// Divided by 1024 so each entry is counted in the same kilobyte units as the
					// cache's maximum size.
					return bitmap.getByteCount() / 1024;
				} else {
					// Pre HC-MR1
					int bytesPerPixel = 4;
					switch(bitmap.getConfig()) {
					case ALPHA_8:
						bytesPerPixel = 1;
						break;
					case RGB_565:
					case ARGB_4444:
						bytesPerPixel = 2;
						break;
					case ARGB_8888:
					default:
						bytesPerPixel = 4;
						break;
					}
					final int height = bitmap.getHeight();
					final int width = bitmap.getWidth();
					// Estimate for older platforms that lack getByteCount: a 100 x 100 ARGB_8888
					// bitmap counts as 100 * 100 * 4 / 1024 = 39 KB.
					return height * width * bytesPerPixel / 1024;
				}
			}

		};
		
		_imageDiskCache = new DiskLruImageCache( context, DISK_IMAGE_CACHE_NAME,
				DISK_IMAGE_CACHE_SIZE, DISK_IMAGE_CACHE_COMPRESS_FORMAT, DISK_IMAGE_CACHE_COMPRESS_QUALITY);
		
		// A 1x1 bitmap lets AsyncDrawable act as a BitmapDrawable while showing next to nothing
		// until the real image arrives.
		_placeHolderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	}

	/**
	 * Loads an image at full or default size or loads from cache if available.
	 * Image will automatically be set to the ImageView and the loaded image
	 * will be cached at the full or default size. Cache at loaded size is not
	 * available when updating an ImageView.
	 * 
	 * @param imageLink
	 * @param imageView
	 */
	public void loadImage(String imageLink, ImageView imageView) {
		loadImage(imageLink, imageView, LOAD_IMAGE_FULLSIZE, LOAD_IMAGE_FULLSIZE,
				LOAD_DENSITY_DEFAULT, null);
	}

	/**
	 * Loads an image at full or default size or loads from cache if available.
	 * Image will automatically be set to the ImageView and the loaded image
	 * will be cached at the full or default size. Cache at loaded size is not
	 * available when updating an ImageView.
	 * 
	 * @param imageLink
	 * @param imageView
	 * @param requestedDensity The density to set when generating a Bitmap 
	 * from bytes on disk, use this to prevent down-scaling of high resolution
	 * images.
	 */
	public void loadImage(String imageLink, ImageView imageView, int requestedDensity) {
		loadImage(imageLink, imageView, LOAD_IMAGE_FULLSIZE, LOAD_IMAGE_FULLSIZE,
				requestedDensity, null);
	}

	/**
	 * Loads an image (or caches an image available) at requested width and
	 * height. Image will be cached for this size. Automatically sets ImageView
	 * with image.
	 * 
	 * @param imageLink
	 * @param imageView
	 * @param requestedWidth
	 * @param requestedHeight
	 */
	public void loadImage(String imageLink, ImageView imageView, int requestedWidth,
			int requestedHeight) {
		loadImage(imageLink, imageView, requestedWidth, requestedHeight, LOAD_DENSITY_DEFAULT, null);
	}

	/**
	 * Loads an image at full or default size or loads from cache if available.
	 * Useful when you only need a callback and don't need to automatically set
	 * an ImageView.
	 * 
	 * @param imageLink
	 * @param loadListener
	 */
	public void loadImage(String imageLink, ImageCacheLoadListener loadListener) {
		loadImage(imageLink, null, LOAD_IMAGE_FULLSIZE, LOAD_IMAGE_FULLSIZE, 
				LOAD_DENSITY_DEFAULT, loadListener);
	}

	/**
	 * Loads an image at full or default size or loads from cache if available.
	 * Image will automatically be set to the ImageView if not null and the
	 * loadListener will be called. Load listener will have Bitmap in
	 * BitmapDrawable form as callback so it can most easily be used with
	 * ImageView's setImageDraweble(Drawable dravable).
	 * 
	 * @param imageLink
	 * @param imageView
	 * @param loadListener
	 */
	public void loadImage(String imageLink, ImageView imageView,
			ImageCacheLoadListener loadListener) {
		loadImage(imageLink, imageView, LOAD_IMAGE_FULLSIZE, LOAD_IMAGE_FULLSIZE, 
				LOAD_DENSITY_DEFAULT, loadListener);
	}

	/**
	 * Loads an image (or caches an image available) at requested width and
	 * height. Image will be cached for this size and passed to loadListener.
	 * 
	 * @param imageLink
	 * @param requestedWidth
	 * @param requestedHeight
	 * @param loadListener
	 */
	public void loadImage(String imageLink, int requestedWidth, int requestedHeight,
			ImageCacheLoadListener loadListener) {
		loadImage(imageLink, null, requestedWidth, requestedHeight, 
				LOAD_DENSITY_DEFAULT, loadListener);
	}

	/**
	 * Loads an image (or caches an image available) at requested width and
	 * height. Image will be cached for this size. Automatically sets ImageView
	 * with image if imageView is not null and passes created BitmapDrawable to
	 * loadListener which is also not required to be not null.
	 * 
	 * @param imageLink
	 * @param imageView
	 * @param requestedWidth
	 * @param requestedHeight
	 * @param loadListener
	 */
	public void loadImage(String imageLink, ImageView imageView, int requestedWidth,
			int requestedHeight, ImageCacheLoadListener loadListener) {
		loadImage(imageLink, imageView, requestedWidth, requestedHeight, LOAD_DENSITY_DEFAULT, loadListener);
	}

	/**
	 * Loads an image (or caches an image available) at requested width and
	 * height. Image will be cached for this size. Automatically sets ImageView
	 * with image if imageView is not null and passes created BitmapDrawable to
	 * loadListener which is also not required to be not null.
	 * 
	 * @param imageLink
	 * @param imageView
	 * @param requestedWidth
	 * @param requestedHeight
	 * @param loadListener
	 * @param requestedDensity The density to set when generating a Bitmap 
	 * from bytes on disk, use this to prevent down-scaling of high resolution
	 * images.
	 */
	public void loadImage(String imageLink, ImageView imageView, int requestedWidth,
			int requestedHeight, int requestedDensity,
			ImageCacheLoadListener loadListener) {

		// A memory hit is handed back at once on the calling thread; a miss loads from disk or
		// network in a background task.
		BitmapDrawable cachedDrawable = getDrawableFromMemoryCache(getKeyForMemoryCache(imageLink, requestedWidth, requestedHeight));

		if (cachedDrawable == null) {

			if (imageView != null) {
				
				// check for existing load task running on ImageView
				if (cancelPotentialWork(imageLink, imageView)) {
					DrawableLoaderTask task = new DrawableLoaderTask(imageLink, imageView, 
							requestedWidth, requestedHeight, requestedDensity);
					
			        // The placeholder goes on the view before execute, so a second request for the
			        // same view right away already finds this task through getDrawableLoaderTask.
			        final AsyncDrawable asyncDrawable =
			                new AsyncDrawable(_resources, _placeHolderBitmap, task);
			        
			        imageView.setImageDrawable(asyncDrawable);
					task.setImageCacheLoadListener(loadListener);
					task.execute();
				}
			}
			else {
				DrawableLoaderTask task = new DrawableLoaderTask(imageLink, null, 
						requestedWidth, requestedHeight, requestedDensity);
				// With no view there is nothing to cancel, so every call here starts its own task,
				// even for a link already loading.
				task.setImageCacheLoadListener(loadListener);
				task.execute();
				
			}

		}
		else {
			if (imageView != null) {
				imageView.setImageDrawable(cachedDrawable);
			}

			if (loadListener != null) {
				loadListener.onImageLoaded(cachedDrawable);
			}
		}
	}


	
	/**
	 * Clears the disk cache if it is past the timeout, otherwise closes it.
	 */
	public void close() {
		if(_imageDiskCache != null) {
			long now = System.currentTimeMillis();
			long lastClean = _sharedPreferences.getLong(PREFS_LAST_IMAGE_CACHE_PURGE, 0);
			// A missing preference reads as 0, so the first close after install always clears the
			// disk cache and records the time.
			if (now > lastClean + DISK_IMAGE_CACHE_EXPIRES) {
				(new SharedPreferencesEditorWrapper(_sharedPreferences.edit()))
					.putLong(PREFS_LAST_IMAGE_CACHE_PURGE,now).apply();
				// The purge time is stored before clearing, so a failing clear is not retried on
				// every close.
				_imageDiskCache.clearCache();
			}
			else {
				_imageDiskCache.close();	
			}
		}
	}
	
	
	
	private void addDrawableToMemoryCache(final String cacheKey, final BitmapDrawable drawable) {
		_imageMemoryCache.put(cacheKey, drawable);
	}

	private BitmapDrawable getDrawableFromMemoryCache(final String cacheKey) {
		return _imageMemoryCache.get(cacheKey);
	}
	
	private BitmapDrawable getDrawableFromDiskCache(final String imageLink, 
			final int requestedWidth, final int requestedHeight, final int requestedDensity) {
		
		String key = getKeyForDiskCache(imageLink);
		Bitmap bitmap;
		
		// Scaled reads happen only when both width and height are given; if either is
		// LOAD_IMAGE_FULLSIZE the full image is decoded, matching getKeyForMemoryCache.
		if (requestedWidth != LOAD_IMAGE_FULLSIZE && requestedHeight != LOAD_IMAGE_FULLSIZE) {
			bitmap = _imageDiskCache.getBitmap(key, requestedWidth, requestedHeight);
		}
		else {
			bitmap = _imageDiskCache.getBitmap(key);
		}
		
		if(bitmap == null) {
			return null;
		}
		else {
			if(requestedDensity != LOAD_DENSITY_DEFAULT) {
				bitmap.setDensity(requestedDensity);
			}
			
			return new BitmapDrawable(_resources, bitmap);
		}
		
	}

	private static String getKeyForMemoryCache(String imageLink, int requestedWidth, int requestedHeight) {
		// Sized entries get keys like "200x150|" followed by the link, so the same link at
		// different sizes is cached separately; full size uses the link itself.
		if (requestedWidth != LOAD_IMAGE_FULLSIZE && requestedHeight != LOAD_IMAGE_FULLSIZE)
			return new StringBuilder(String.valueOf(requestedWidth))
					.append("x")
					.append(requestedHeight)
					.append("|")
					.append(imageLink)
					.toString();
		else
			return imageLink;
	}
	
	private static String getKeyForDiskCache(String original) {
		String cacheKey;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(original.getBytes());
			cacheKey = toHexString(digest.digest());
		} catch (final NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException getting hash for key.", e);
			// Fallback only if SHA-1 is missing; the 32-bit hashCode can collide, and two links
			// would then share one disk entry.
			cacheKey = String.valueOf(original.hashCode());
		}
		return cacheKey;
	}
	private final static char[] HEXCHARS = {
		'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	private static String toHexString(byte[] byteBuffer) {
		char[] chars = new char[byteBuffer.length * 2];
		for (int i = 0; i < byteBuffer.length; i ++) {
			// Masking with 0xFF turns the signed byte into 0..255, so value / 16 and value % 16
			// both index HEXCHARS in range; for example byte -1 becomes 255, written "ff".
			int value = (byteBuffer[i] & 0xFF);
			chars[i * 2] = HEXCHARS[value / 16];
			chars[i*2 + 1] = HEXCHARS[value % 16];
		}
		return new String(chars);
	}

	/**
	 * Returns true when the caller should start a new load: no task is attached, or the attached
	 * task was for a different link and has just been cancelled. Returns false when the same link
	 * is already loading into this view, so a duplicate request does nothing. imageLink must not
	 * be null.
	 */
	public static boolean cancelPotentialWork(String imageLink, ImageView imageView) {
		boolean retval = true;
		final DrawableLoaderTask loaderTask = getDrawableLoaderTask(imageView);

		if (loaderTask != null) {
			final String taskImageLink = loaderTask.getImageLink();
			if (!imageLink.equals(taskImageLink)) {
				// Cancel previous task
				loaderTask.cancel(true);
			} else {
				retval = false;
			}
		}
		return retval;
	}

	private static DrawableLoaderTask getDrawableLoaderTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable != null && drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getLoaderTask();
			}
		}
		return null;
	}
	
	
    /**
     * A placeholder Drawable that will be attached to the imageView while the 
     * load is in progress.
     *
     * <p>Contains a reference to the actual loader task, so that a load 
     * task can be stopped if a new binding is required, and makes sure that 
     * only the last started load process can bind its result, independently 
     * of the load finish order.</p>
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the placeholder on a view does not keep a finished or abandoned task
         * reachable.
         */
        private final WeakReference<DrawableLoaderTask> _loaderTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, 
        		DrawableLoaderTask loaderTask) {
            super(res, bitmap);
            _loaderTaskReference = new WeakReference<DrawableLoaderTask>(loaderTask);
        }

        public DrawableLoaderTask getLoaderTask() {
            return _loaderTaskReference.get();
        }
    }
	

	public class DrawableLoaderTask extends AsyncTask<Void,Void,BitmapDrawable> {

		private final String TAG = ImageCacheManager.TAG + "_DrawableLoaderTask";
		
		private final String _imageLink;
		private final int _requestedWidth;
		private final int _requestedHeight;
		private final int _requestedDensity;
		/**
		 * Held weakly so a pending download does not keep a destroyed view, and its Activity, in
		 * memory; when it is gone the result is still cached in memory.
		 */
		private final WeakReference<ImageView> _imageViewReference;
		private ImageCacheLoadListener _listener;

		public DrawableLoaderTask(String imageLink, ImageView imageView, 
				int requestedWidth, int requestedHeight, int requestedDensity) {
			_imageLink = imageLink;
			_requestedWidth = requestedWidth;
			_requestedHeight = requestedHeight;
			_requestedDensity = requestedDensity;
			
			if(imageView != null) {
				_imageViewReference = new WeakReference<ImageView>(imageView);
			}
			else {
				_imageViewReference = null;
			}
		}

		public String getImageLink() {
			return _imageLink;
		}

		public void setImageCacheLoadListener(ImageCacheLoadListener listener) {
			_listener = listener;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {

			BitmapDrawable retval;
			
			// The disk cache is keyed only by the link, so one stored copy serves every requested
			// size; scaling happens when it is read.
			retval = getDrawableFromDiskCache(_imageLink, _requestedWidth, 
					_requestedHeight, _requestedDensity);
			if (retval == null) {
				
				DiskLruCache.Editor editor = _imageDiskCache.getEditorForOutput(
						getKeyForDiskCache(_imageLink));
				if (editor == null) {
					Log.e(TAG,"Failed to get cache editor " + _imageLink);
					retval = null;
				}
				else {
					InputStream input = null;
					OutputStream output = null;
					try {
						
						input = new BufferedInputStream(new URL(_imageLink).openStream());
						output = new BufferedOutputStream(editor.newOutputStream(0));
						
						byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
						int size;
						// read returns -1 only at end of stream, so a zero-length read keeps
						// looping instead of ending the copy early.
						while((size = input.read(buffer,0,buffer.length)) >= 0) {
							output.write(buffer,0,size);
						}
						
					} catch (MalformedURLException e) {
	                    Log.e(TAG, "MalformedURLException saving file to cache: " 
	                    		+ _imageLink, e);
	                    try {
							editor.abort();
						} catch (IOException e1) {
							Log.e(TAG,"IOException aborting cache editor",e1);
						}
	                    return null;
	                    
					} catch (IOException e) {
	                    Log.e(TAG, "IOException saving file to cache: " + e.getMessage()
	                    		+ " - " + _imageLink, e);
	                    try {
							editor.abort();
						} catch (IOException e1) {
							Log.e(TAG,"IOException aborting cache editor",e1);
						}
	                    return null;
	                    
					} finally {
						// Output is closed before commit below so buffered bytes reach the
						// editor's file; committing first could store a truncated image.
						if(output != null) {
							try {
								output.close();
							} catch (IOException e) {
								Log.e(TAG,"IOException closing output file",e);
							}
						}
						if(input != null) {
							try {
								input.close();
							} catch (IOException e) {
								Log.e(TAG,"IOException closing input file",e);
							}
						}
					}
					
					// Commit runs only after the copy succeeded; both catch branches abort the
					// editor and return, so a failed download never leaves a partial entry under
					// this key.
					try {
						editor.commit();
					} catch (IOException e) {
						Log.e(TAG, "IOException committing cache edit",e);
						return null;
					}
					// if successful, pull down again
					if(!isCancelled()) {
						retval = getDrawableFromDiskCache(_imageLink, _requestedWidth, 
								_requestedHeight, _requestedDensity);	
					}
				}
			}

			return retval;
		}

		@Override
		protected void onPostExecute(BitmapDrawable bitmap) {

			// A cancelled task still reaches here with whatever doInBackground returned; nulling
			// it keeps a cancelled load out of the memory cache and off the view, though the
			// listener is still called with null.
			if(isCancelled()) {
				bitmap = null;
			}
			
			if (_imageViewReference != null && bitmap != null) {
				addDrawableToMemoryCache(
						getKeyForMemoryCache(_imageLink, _requestedWidth, _requestedHeight), bitmap);
				final ImageView imageView = _imageViewReference.get();
				// The view is looked up again through its current drawable, because a recycled
				// ImageView may since have been given a newer AsyncDrawable; only the task that
				// drawable points to may set the result, so an older load that finishes late does
				// not overwrite a newer image.
				final DrawableLoaderTask loaderTask = getDrawableLoaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (this == loaderTask && imageView != null) {
					imageView.setImageDrawable(bitmap);
				}
			}
			else if (bitmap != null) {
				addDrawableToMemoryCache(
						getKeyForMemoryCache(_imageLink, _requestedWidth, _requestedHeight), bitmap);
			}

			if (_listener != null) {
				_listener.onImageLoaded(bitmap);
			}
		}

	}
	
}
