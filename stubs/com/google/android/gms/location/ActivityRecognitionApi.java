// Stand-in for Google Play services' activity recognition: it keeps what the app requested, and
// detected() plays the device's part, sending what it detected to the requested PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

public class ActivityRecognitionApi {
    public long interval;
    public PendingIntent callbackIntent;

    /**
     * The client is ignored here; Play services sends the request through it.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.interval = detectionIntervalMillis;
        this.callbackIntent = callbackIntent;
    }

    public void detected(Context context, DetectedActivity... activities) throws PendingIntent.CanceledException {
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(Arrays.asList(activities)));
        callbackIntent.send(context, 0, result);
    }
}
