package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Utils for handling device id.
 */
class DeviceIdUtils {


	private File vIdFile;
	private File vIdFileDir;

	public DeviceIdUtils(){
		// The path is fixed when the object is built, so a storage change later does not move
		// where the id is read or written.
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		vIdFileDir = new File(sdcard, "garrotor");
		vIdFile = new File(vIdFileDir, "vid");
	}

	public String getGoogleAdvertisingIdFromPref(SharedPreferences pref){
		return pref.getString("g_id", null);
	}

	public void setGoogleAdvertisingIdToPref(SharedPreferences pref, String id){
		// commit() writes synchronously, so the value is on disk before this returns.
		pref.edit().putString("g_id", id).commit();
	}

	public boolean getGoogleAdvertisingIsLATFromPref(SharedPreferences pref){
		return pref.getBoolean("g_isLAT", false);
	}

	public void setGoogleAdvertisingIsLATToPref(SharedPreferences pref, boolean isLimitAdTracking){
		pref.edit().putBoolean("g_isLAT", isLimitAdTracking).commit();
	}

	public String getVerveAdvertisingIdFromPref(SharedPreferences pref){
		return pref.getString("v_id", null);
	}

	public void setVerveAdvertisingIdToPref(SharedPreferences pref, String id){
		pref.edit().putString("v_id", id).commit();
	}

	/**
	 * Returns null when Play services cannot be reached, is missing, or needs repair; callers must
	 * handle null.
	 */
	public AdvertisingIdClient.Info getGoogleAdvertisingIdInfo(Context context){
		AdvertisingIdClient.Info result = null;

		try {
			result = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IOException e) {
			// Problem connecting to Google Play services
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available
		} catch (GooglePlayServicesRepairableException e) {
			// Google Play services is not available, but it can be fixed by the user
		}

		return result;
	}

	/**
	* Check if there is Verve advertising Id in shared preferences or in external storage
	* and save it or create new one if not found. Return a verve advertising Id.
	*
	* @param context   Android application context.
	*
	* @return an Verve advertising id string.
	*/
	public String loadOrCreateVerveAdvertisingId(Context context, SharedPreferences pref) {
		Logger.logDebug("Loading VerveAdvertisingId from SharedPreferences and file.");
		String prefVId = getVerveAdvertisingIdFromPref(pref);
		String fileVId = getVerveAdvertisingIdFromExternalStorage();
		String ret = null;

		if (prefVId != null) {
			if (fileVId != null) {
				if (prefVId.equals(fileVId)) {
					Logger.logDebug("VerveAdvertisingId found in SharedPreferences and file ("
								+ prefVId + ").");
					ret = prefVId;
				} else {
					Logger.logDebug("VerveAdvertisingId found in SharedPreferences ("
								+ prefVId + ") but not the same as in file (" + fileVId
								+ "). Updating SharedPreferences.");
					// The file copy is taken as the id here and preferences are overwritten with
					// it.
					ret = fileVId;
					setVerveAdvertisingIdToPref(pref, ret);
				}
			} else {
				Logger.logDebug("VerveAdvertisingId found in SharedPreferences ("
							+ prefVId + ") but not in file. Saving it to file.");
				ret = prefVId;
				// If the file cannot be written, the preference value is still returned; the next
				// load will try the write again.
				saveVerveAdvertisingIdToExternalStorage(ret);
			}
		} else if (fileVId != null) {
			Logger.logDebug("VerveAdvertisingId not found in SharedPreferences but found in file ("
						+ fileVId + "). Updating SharedPreferences.");
			ret = fileVId;
			setVerveAdvertisingIdToPref(pref, ret);
		} else {
			Logger.logDebug("VerveAdvertisingId not found.");
			ret = UUID.randomUUID().toString();
			Logger.logDebug("New random VerveAdvertisingId (" + ret
						+ ") created. Updating SharedPreferences and saving it to file.");
			setVerveAdvertisingIdToPref(pref, ret);
			saveVerveAdvertisingIdToExternalStorage(ret);
		}

		return ret;
	}

	/**
	* Try to load Verve Advertising Id from external storage.
	*
	* @return an Verve advertising id or null if not available.
	*/
	private String getVerveAdvertisingIdFromExternalStorage() {
		String ret = null;

		if (vIdFile.exists()) {
			RandomAccessFile input = null;

			try {
				input = new RandomAccessFile(vIdFile, "r");
				// The whole file is read as the id, with no trimming; an empty file gives an empty
				// string, which counts as a found id.
				byte[] data = new byte[(int)input.length()];
				input.readFully(data);
				// Decoded with the platform default charset, the same one getBytes() uses when
				// saving.
				ret = new String(data);
			} catch (FileNotFoundException e) {
				Logger.logWarning("File cannot be opened.", e);
			} catch (IOException e) {
				Logger.logWarning("I/O error.", e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		return ret;
	}

	/**
	* Try to save Verve Advertising Id to external storage.
	*
	* @param vId Verve advertising id.
	*/
	private void saveVerveAdvertisingIdToExternalStorage(String vId) {

		// mkdirs() runs only when the folder is missing; if it fails nothing is written and no
		// error reaches the caller.
		if (vIdFileDir.exists() || vIdFileDir.mkdirs()) {
			FileOutputStream out = null;

			try {
				// Creates or truncates the file, so an older id is replaced.
				out = new FileOutputStream(vIdFile);
				out.write(vId.getBytes());
			} catch (FileNotFoundException e) {
				Logger.logWarning("File cannot be opened.", e);
			} catch (IOException e) {
				Logger.logWarning("I/O error.", e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		} else {
			Logger.logDebug("Cannot create directory on external storage.");
		}
	}
}
