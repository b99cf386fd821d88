package zalmelia.com.babyincar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

// What the tests do as the user and the system would: open the app, press its buttons,
// detect activities through the Play services stand-in, start the service and fire the alarm.
final class App {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Baby_in_car open() {
        // setup() runs create, start, resume and visible, so everything the activity does on
        // opening (prefs, shortcut, permission request) has already happened on return.
        return Robolectric.buildActivity(Baby_in_car.class).setup().get();
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Matches the view's text case-insensitively as a substring and presses the first match;
        // throws IndexOutOfBoundsException when nothing shows the text.
        found.get(0).performClick();
    }

    static void startWatching() {
        // Each call opens a fresh activity, so it also repeats the activity's opening work.
        open().findViewById(R.id.play_stop).performClick();
    }

    static void detect(int type, int confidence) throws Exception {
        ActivityRecognition.ActivityRecognitionApi.detected(app(), new DetectedActivity(type, confidence));
        // Sending the service PendingIntent only records the start here, so the service is built
        // from that recorded intent and its onStartCommand is run by hand. Each call takes one
        // recorded start.
        Robolectric.buildService(Sensore.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }

    // The log's lines; readings within one second share its key, so a test reads them after each.
    static Collection<?> logged() {
        return prefs("log").getAll().values();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static MyBroadcastReceiver fireAlarm() {
        // The alarm is only peeked, not removed, and a null alarm gives a NullPointerException.
        // The receiver is run directly rather than broadcast.
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        MyBroadcastReceiver receiver = new MyBroadcastReceiver();
        receiver.onReceive(app(), alarm);
        return receiver;
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // The alert overlay over other apps, or null when there is none.
    static View alert() {
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        // The view holding closeit is taken as the alert.
        return windows.getViews().stream().filter(v -> v.findViewById(R.id.closeit) != null).findFirst().orElse(null);
    }
}
