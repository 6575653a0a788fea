package com.bumptech.glide;

import android.content.Context;

import app.archive.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// App code under this name (not Glide): the photo quota helpers and the video time text.
public final class d_2 {
    // Unlimited photos: VIP or an active rewarded unlock.
    public static boolean L(Context context) {
        return c_2.x0(context);
    }

    // Photos taken today; the count starts again on a new day.
    public static int z(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        Integer count = store.getInt("PHOTO_COUNT_TODAY");
        // A count saved under an earlier day reads as 0, so a new day restarts the quota with no
        // reset step.
        return count != null && today().equals(store.getString("PHOTO_COUNT_DAY")) ? count : 0;
    }

    // Called by the camera for each saved photo.
    public static void countPhoto(Context context) {
        // Going through z means the first photo of a new day stores 1, not yesterday's total plus
        // one.
        int count = z(context) + 1;
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.putString("PHOTO_COUNT_DAY", today());
        store.putInt(count, "PHOTO_COUNT_TODAY");
    }

    public static String formatTime(int ms) {
        int s = ms / 1000;
        // Example: 125000 ms gives "02:05". Minutes are not capped, so one hour shows as "60:00".
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private static String today() {
        // The device's default time zone decides when the day changes.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
