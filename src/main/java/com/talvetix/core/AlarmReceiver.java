/*
 * Handles the alarm broadcast by waking the screen and bringing the app's launch activity to the
 * front, flagged with "playNow" and carrying any forwarded player intent. AlarmWakeLock keeps at
 * most one wake lock in a static field; acquiring is a no-op while it is held, and releaseCpuLock
 * must be called to let the device sleep again.
 */
package com.talvetix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_PLAYER_INTENT = "playerIntent";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = null;
        // Any exception leaves launchIntent null, and the broadcast is then ignored.
        try {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } catch (Exception e) {
        }
        if (launchIntent != null){
            // Wake up device. Needs to be released later
            AlarmWakeLock.acquireCpuWakeLock(context);

            // Bring the launch activity to the front, clearing activities above it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            launchIntent.putExtra("playNow", true);
            if (intent.hasExtra(EXTRA_PLAYER_INTENT)) {
                launchIntent.putExtra(EXTRA_PLAYER_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_PLAYER_INTENT));
            }
            context.startActivity(launchIntent);
        }
    }

    public static class AlarmWakeLock {
        /**
         * Static, so it is shared by every call within the process.
         */
        private static PowerManager.WakeLock sCpuWakeLock;

        @SuppressWarnings("deprecation")
        public static void acquireCpuWakeLock(Context context) {
            if (sCpuWakeLock != null) {
                return;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and keyboard bright, ACQUIRE_CAUSES_WAKEUP turns the
            // screen on at acquire time, and ON_AFTER_RELEASE keeps it lit briefly after release.
            sCpuWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "okTag");
            sCpuWakeLock.acquire();
        }

        public static void releaseCpuLock() {
            // The null check makes repeated release calls harmless.
            if (sCpuWakeLock != null) {
                sCpuWakeLock.release();
                sCpuWakeLock = null;
            }
        }
    }
}
