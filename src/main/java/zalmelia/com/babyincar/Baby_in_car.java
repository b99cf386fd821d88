/*
 * Toggles monitoring on and off through a "started" flag, yes or no, kept in the "basic"
 * preferences. Starting connects a Google activity recognition client, whose onConnected callback
 * asks for updates to go to the Sensore service, then posts an ongoing notification and closes the
 * screen. Stopping clears the flag, removes all notifications and cancels the alarm that Sensore
 * schedules, matched by request code 15015. onResume redraws the button from the flag and, when it
 * reads yes, reconnects and reposts the notification. First launch also seeds preferences, adds a
 * launcher shortcut and asks for the overlay permission that MyBroadcastReceiver's floating alert
 * needs.
 */
package zalmelia.com.babyincar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class Baby_in_car extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    ImageButton startButton;
    public GoogleApiClient mApiClient;
    ImageView runningImg;
    SharedPreferences mainShared;
    SharedPreferences.Editor editBasic;
    SharedPreferences.Editor editalarmIDs;
    SharedPreferences alarmIDs;
    Context context = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_in_car);


        runningImg= findViewById(R.id.imagerun);
        // Callbacks go to this activity: onConnected registers for activity updates and
        // onConnectionFailed only logs. connect() is called later by startRecognition, not here.
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mainShared = context.getSharedPreferences("basic",MODE_PRIVATE);
        editBasic=mainShared.edit();


        alarmIDs=getSharedPreferences("IDs", MODE_PRIVATE);
        editalarmIDs=alarmIDs.edit();
        // Seeds LastID with 100 only when the key is absent, so later launches keep whatever value
        // is stored.
        if(!alarmIDs.contains("LastID"))editalarmIDs.putInt("LastID",100).commit();
        
        startButton=findViewById(R.id.play_stop);
        // A missing "started" key marks the first launch. The flag starts at no and the shortcut
        // is added once; later launches skip this because the key then exists.
        if(!mainShared.contains("started")){
            editBasic.putString("started","no").commit();
            addShortcutIcon();
        }
        checkDrawOverlayPermission();



    }
    @Override
    protected void onResume() {
        super.onResume();
        // getString defaults to an empty string, so a flag that is neither yes nor no leaves the
        // button and image as they are.
        if(mainShared.getString("started","").equals("no")){
            startButton.setImageResource(R.drawable.play_up);
            runningImg.setVisibility(View.INVISIBLE);
        }

        else if(mainShared.getString("started","").equals("yes")){
            startButton.setImageResource(R.drawable.stop_up);
            runningImg.setVisibility(View.VISIBLE);
            // Resuming while started reconnects the client and reposts the notification, which
            // showNotification rebuilds after cancelling everything the app has posted.
            startRecognition(true);
            showNotification(this);
        }

    }

    private void startRecognition(boolean run){
        if(run){Log.d("--Press--", "service running"); mApiClient.connect();}

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("--Press--", "Connected");
        Intent intent = new Intent(context, Sensore.class);
        // Request code 0 with FLAG_UPDATE_CURRENT resolves to the same PendingIntent for Sensore
        // on every connection instead of creating a second target.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Updates are asked for every Sensore.detectInterval, 1000*60*2 = 120000 ms, that is two
        // minutes.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mApiClient, Sensore.detectInterval, pendingIntent);

    }

    @Override
    public void onConnectionSuspended(int i) {
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("--Press--", "Connection failed");
    }


    /**
     * Click handler for the play/stop button. It flips the flag read by Sensore and by onResume,
     * then closes the screen in both branches.
     */
    public void starter(View v){
        Log.d("--Press--","pressed-");

        if(mainShared.getString("started","").equals("no")){
                // commit writes synchronously, so the flag is stored before Sensore can read it.
                editBasic.putString("started","yes").commit();
                startButton.setImageResource(R.drawable.stop_up);
                ((ImageButton)v).setImageResource(R.drawable.stop_up);
                runningImg.setVisibility(View.VISIBLE);
                Log.d("--Press--","started...");
                //here call the activity recognition
                startRecognition(true);
                showNotification(this);
            finish();
            }else if(mainShared.getString("started","").equals("yes")){
                // No call here removes activity updates; Sensore's handleDetectedActivities
                // ignores results while this flag reads no.
                editBasic.putString("started","no").commit();
                startButton.setImageResource(R.drawable.play_up);
                ((ImageButton)v).setImageResource(R.drawable.play_up);
            Log.d("--Press--","stopped");
            runningImg.setVisibility(View.INVISIBLE);
            hideNotification(this);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent is built like the one Sensore schedules, with the same receiver
            // class and request code 15015, so cancel finds the pending alarm.
            alarmManager.cancel(PendingIntent.getBroadcast(this, 15015, new Intent(this, MyBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            finish();

            }

    }




    /**
     * From Android M on, drawing over other apps needs a grant from the system settings screen;
     * older versions skip the check. Request code 1012 ties the result to onActivityResult.
     */
    public  void checkDrawOverlayPermission() {
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // if not construct intent to request permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // request permission via start activity for result
                startActivityForResult(intent, 1012);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 1012){
            if (Settings.canDrawOverlays(this)) {


            }
        }
    }


    /**
     * Static so it can be called with any Context. cancelAll first clears every notification the
     * app has posted, including the 501 alert from MyBroadcastReceiver. It then posts one ongoing,
     * not auto-cancelled notification under tag bby and id 11011 that opens this activity when
     * tapped and stays until hideNotification runs.
     */
    public static void showNotification(Context con) {
        NotificationManager mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();


        int NOTIFICATION_ID = 11011;
        String msg = "Running";

        Intent notificationIntent = new Intent(con, Baby_in_car.class);
        PendingIntent contentIntent = PendingIntent.getActivity(con, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(con)
                        .setSmallIcon(R.mipmap.ic_logo)
                        .setContentTitle(msg)
                        .setContentText("Baby in car is running")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(false)
                        .setOngoing(true);
        Notification notification=mBuilder.build();

        mNotificationManager.notify("bby", NOTIFICATION_ID, notification);
    }

    /**
     * Removes all of the app's notifications, not only the 11011 one; Sensore's onDestroy calls it
     * too.
     */
    public static void hideNotification(Context ctx) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    //testing
    private void testWindow(){
        // Shows the floating alert and its sound directly, without waiting for an alarm.
        MyBroadcastReceiver bc=new MyBroadcastReceiver();
        bc.ShowFloating(this);
    }


    public void runSemu(View v){
        testWindow();
    }

    public void testnoty(View v){
        // Posts the 501 notification with the ringring sound, the same call onReceive makes when
        // prev matches the checked activity.
        MyBroadcastReceiver bc=new MyBroadcastReceiver();
        bc.doNotify("just test", true,this);

    }



    public void closeApp(View v){
        finish();
    }

    /**
     * Sends the launcher's INSTALL_SHORTCUT broadcast for a shortcut named Bb vehicle that opens
     * this activity; onCreate calls it only on first launch.
     */
    private void addShortcutIcon(){
        Intent shortcutIntent = new Intent(getApplicationContext(),
                Baby_in_car.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("duplicate", false);
        Intent addIntent = new Intent();

        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Bb vehicle");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_logo));
        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext()
                .sendBroadcast(addIntent);
    }
}
