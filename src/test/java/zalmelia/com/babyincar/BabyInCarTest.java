/*
 * Drives the main screen and its buttons, checking what each user action leaves behind: the stored
 * preferences, the play/stop image and running indicator, the overlay-permission request, the
 * launcher shortcut broadcast, the ongoing notification and the activity-recognition request. Each
 * test opens a fresh activity through App's helpers and reads the results back through Robolectric
 * shadows, so a test depends only on the state reset before it and on what its own steps write.
 */
package zalmelia.com.babyincar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalmelia.com.babyincar.App.*;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BabyInCarTest {
    @Before
    public void setUp() {
        // The recognition API object is held in a static field, so the PendingIntent kept by an
        // earlier test would otherwise survive into this one; clearing it lets
        // openingWhileWatchingResumesIt prove that the activity made the request itself.
        ActivityRecognition.ActivityRecognitionApi.callbackIntent = null;
        // Gives every media source a 1000 ms duration and no preparation delay, so any sound the
        // app plays is known to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Reads back which drawable resource the play/stop button was last given, using the id the
     * shadow recorded when the drawable was created, so tests compare R.drawable ids rather than
     * Drawable objects.
     */
    private static int shownImage(Baby_in_car activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.play_stop)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts the install-shortcut broadcasts named "Bb vehicle" among all broadcasts sent during
     * this test; counting rather than checking presence lets openingTheApp catch a second shortcut
     * on a second launch.
     */
    private static long shortcuts() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())
                        && "Bb vehicle".equals(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)))
                .count();
    }

    @Test
    public void openingTheApp() {
        // The controller is kept so the same activity instance can be paused and resumed later in
        // this test.
        ActivityController<Baby_in_car> opened = Robolectric.buildActivity(Baby_in_car.class).setup();
        Baby_in_car activity = opened.get();
        // The defaults passed here, null and 0, make these asserts fail if the first start wrote
        // nothing.
        assertEquals("no", prefs("basic").getString("started", null));
        assertEquals(100, prefs("IDs").getInt("LastID", 0));
        assertEquals(1, shortcuts());
        assertEquals(R.drawable.play_up, shownImage(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imagerun).getVisibility());
        // ShadowSettings reports no overlay permission unless told otherwise, so the first launch
        // asks for it with request code 1012.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals(1012, ask.requestCode);
        // getNextStartedActivityForResult consumed the request above, so a second request made on
        // resume would show up here.
        opened.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With permission granted, a second launch neither asks again nor broadcasts another
        // shortcut, so the count stays at 1 across both openings.
        ShadowSettings.setCanDrawOverlays(true);
        Baby_in_car again = open();
        assertEquals(1, shortcuts());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void playButtonStartsWatching() {
        Baby_in_car activity = open();
        activity.findViewById(R.id.play_stop).performClick();

        assertEquals("yes", prefs("basic").getString("started", null));
        assertEquals(R.drawable.stop_up, shownImage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagerun).getVisibility());
        // Updates are requested every two minutes, and the callback targets Sensore, the service
        // that detect() later delivers readings to.
        assertEquals(2 * 60 * 1000, ActivityRecognition.ActivityRecognitionApi.interval);
        assertEquals(Sensore.class.getName(), shadowOf(ActivityRecognition.ActivityRecognitionApi.callbackIntent).getSavedIntent().getComponent().getClassName());
        // The running notification is posted with tag "bby" and id 11011, and its content intent
        // reopens the main screen.
        Notification running = notifications().getNotification("bby", 11011);
        assertEquals("Running", shadowOf(running).getContentTitle());
        assertEquals("Baby in car is running", shadowOf(running).getContentText());
        assertEquals(Baby_in_car.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingWhileWatchingResumesIt() {
        // With started already set to yes before launch, opening alone must resume watching,
        // leaving the same state as pressing play.
        prefs("basic").edit().putString("started", "yes").commit();
        Baby_in_car activity = open();

        assertEquals(R.drawable.stop_up, shownImage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagerun).getVisibility());
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.callbackIntent);
        assertEquals("Running", shadowOf(notifications().getNotification("bby", 11011)).getContentTitle());
    }

    @Test
    public void playButtonStopsWatching() throws Exception {
        // A vehicle reading followed by a still one schedules an alarm, so stopping is checked
        // against both a live notification and a pending alarm.
        startWatching();
        detect(DetectedActivity.IN_VEHICLE, 90);
        detect(DetectedActivity.STILL, 80);
        Baby_in_car activity = open();
        activity.findViewById(R.id.play_stop).performClick();

        assertEquals("no", prefs("basic").getString("started", null));
        assertEquals(R.drawable.play_up, shownImage(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imagerun).getVisibility());
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testButtonsShowTheAlertAndTheNotification() {
        Baby_in_car activity = open();
        // click finds a button by its visible label, so renaming a label breaks these tests.
        click(activity, "Test alert");
        assertNotNull(alert());

        click(activity, "Test notification");
        // The test notification uses id 501 and its sound is the raw ringring resource, addressed
        // by an android.resource URI built from the package name.
        Notification test = notifications().getNotification(501);
        assertEquals("just test", shadowOf(test).getContentText());
        assertEquals(Uri.parse("android.resource://zalmelia.com.babyincar/raw/ringring"), test.sound);
    }

    @Test
    public void closeButtonClosesTheScreen() {
        Baby_in_car activity = open();
        click(activity, "Close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertScreenShowsTheAlertLayout() {
        // Started on its own, without the main screen, to check that its layout holds the closeit
        // view that App.alert() looks for among the overlays.
        alert_layout activity = Robolectric.buildActivity(alert_layout.class).setup().get();
        assertNotNull(activity.findViewById(R.id.closeit));
    }
}
