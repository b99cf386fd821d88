// Stand-in for Google Play services' ActivityRecognitionResult: the activities that the device
// detected, carried in the intent sent to the app.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable here, where Play services' class is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {
    static final String EXTRA = "com.google.android.gms.location.ActivityRecognitionResult";
    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
