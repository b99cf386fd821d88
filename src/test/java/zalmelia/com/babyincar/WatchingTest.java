/*
 * Follows the watching cycle after play has been pressed: readings sent to the Sensore service,
 * the lines it logs, the alarm it schedules on leaving a vehicle, and what MyBroadcastReceiver
 * does when that alarm fires. Each test starts from setUp's running state and feeds readings
 * through detect(), which delivers one reading and runs one start command of the service, so the
 * preferences it writes build up in call order.
 */
package zalmelia.com.babyincar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalmelia.com.babyincar.App.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WatchingTest {
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test begins already watching, so the recognition callback exists before detect() is
        // first called.
        startWatching();
    }

    /**
     * The default of -1 matches no DetectedActivity type, so an unwritten value cannot pass for a
     * real one.
     */
    private static int prev() {
        return prefs("basic").getInt("prev", -1);
    }

    private static MyBroadcastReceiver alarmAfterLeaving() throws Exception {
        detect(DetectedActivity.IN_VEHICLE, 90);
        detect(DetectedActivity.STILL, 80);
        Sensore.pendingIntent = null; // the app's process was gone by the time the alarm fired
        return fireAlarm();
    }

    @Test
    public void leavingTheVehicleSetsTheAlarm() throws Exception {
        detect(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(logged().contains("Driving : 90"));
        // A second vehicle reading in a row schedules nothing; only the change to still below
        // does.
        detect(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Taken before the reading, so the trigger time, at least five minutes later, is checked
        // against a lower bound the app cannot precede.
        long before = System.currentTimeMillis();
        detect(DetectedActivity.STILL, 80);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 5 * 60 * 1000);
        assertEquals(MyBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // After the still reading, prev holds STILL (3) and last holds IN_VEHICLE (0), the state
        // that was left.
        assertEquals(DetectedActivity.STILL, prev());
        assertEquals(DetectedActivity.IN_VEHICLE, prefs("basic").getInt("last", -1));
        assertTrue(logged().contains("Still : 80"));
        // Only the key's shape is checked, a two-digit time followed by a dotted date, because the
        // clock is real.
        assertTrue(prefs("log").getAll().keySet().iterator().next().matches("\\d\\d:\\d\\d:\\d\\d - \\d\\d\\.\\d\\d\\.\\d{4}"));
    }

    @Test
    public void weakUnknownStoppedAndEmptyReadingsMoveNothing() throws Exception {
        detect(DetectedActivity.IN_VEHICLE, 90);
        // Still at 60 and unknown at 90 are both logged, but neither changes prev, while still at
        // 80 in the test above did.
        detect(DetectedActivity.STILL, 60);
        assertTrue(logged().contains("Still : 60"));
        detect(DetectedActivity.UNKNOWN, 90);
        assertTrue(logged().contains("unknown : 90"));
        assertEquals(DetectedActivity.IN_VEHICLE, prev());

        prefs("log").edit().clear().commit();
        // A start command whose intent carries no recognition result must log nothing; clearing
        // the log first makes that checkable.
        Robolectric.buildService(Sensore.class, new Intent(app(), Sensore.class)).create().startCommand(0, 1);
        // With started set to no, even a strong still reading is neither logged nor acted on.
        prefs("basic").edit().putString("started", "no").commit();
        detect(DetectedActivity.STILL, 90);
        assertTrue(logged().isEmpty());
        assertEquals(DetectedActivity.IN_VEHICLE, prev());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmAfterLeavingWarnsWithOverlayAndSound() throws Exception {
        // Firing while the last reading is still clears the alarm, posts a silent notification
        // with the bbface icon and shows the overlay, with the receiver's player sounding instead.
        MyBroadcastReceiver receiver = alarmAfterLeaving();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Notification warning = notifications().getNotification(501);
        assertEquals("Baby in car", shadowOf(warning).getContentTitle());
        assertEquals("Check for child in the vehicle", shadowOf(warning).getContentText());
        assertEquals(R.drawable.bbface, warning.icon);
        assertNull(warning.sound);
        assertNotNull(alert());
        assertTrue(receiver.mp.isPlaying());
    }

    @Test
    public void closingTheAlertRemovesItAndStopsTheSound() throws Exception {
        MyBroadcastReceiver receiver = alarmAfterLeaving();

        // Tapping closeit both removes the overlay window and stops the player that the receiver
        // started.
        alert().findViewById(R.id.closeit).performClick();
        assertNull(alert());
        assertFalse(receiver.mp.isPlaying());
    }

    @Test
    public void alarmWhileDrivingAgainOnlyNotifiesWithSound() throws Exception {
        detect(DetectedActivity.IN_VEHICLE, 90);
        detect(DetectedActivity.STILL, 80);
        // Back in the vehicle before the alarm fires, the receiver only posts a notification that
        // carries the ringring sound, and shows no overlay.
        detect(DetectedActivity.IN_VEHICLE, 90);
        fireAlarm();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Notification warning = notifications().getNotification(501);
        assertEquals("You have stopped, should you check on your child?", shadowOf(warning).getContentText());
        assertEquals(Uri.parse("android.resource://zalmelia.com.babyincar/raw/ringring"), warning.sound);
        assertNull(alert());
    }

    @Test
    public void phoneRestartResetsAndOpensTheApp() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is queued on the main looper; idling it runs the receiver before the
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, prev());
        assertEquals(1, prefs("basic").getInt("last", -1));
        assertEquals("no", prefs("basic").getString("started", null));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Baby_in_car.class.getName(), opened.getComponent().getClassName());
        // The screen is started from a receiver context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void destroyingTheServiceCancelsNotifications() {
        // Destroying the service must also remove the running notification that setUp posted.
        Robolectric.buildService(Sensore.class).create().destroy();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
