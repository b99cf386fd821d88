/*
 * Receives activity recognition results and records each detected activity with its confidence in
 * the "log" preferences. The latest confident activity is tracked as prev, and the one before it
 * as last, in "basic". When prev was the checked activity, IN_VEHICLE, and a new confident reading
 * is something else, an exact alarm is set alarmafter ms ahead to wake MyBroadcastReceiver.
 * onStartCommand sets up the preferences, the alarm PendingIntent and the label table before
 * handling the result, and the handling methods depend on those fields. Nothing is processed while
 * the "started" flag reads no.
 */
package zalmelia.com.babyincar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

public class Sensore extends IntentService {
    SharedPreferences mainShared;
    public static Context context;
    //for setting alarm
    public static Intent stIntent ;
    public static PendingIntent pendingIntent;
    AlarmManager alarmManager;

    /**
     * 120000 ms, two minutes, between recognition updates, requested in Baby_in_car.onConnected.
     */
    public static  long detectInterval=1000*60*2;

    /**
     * 300000 ms, five minutes, from leaving the checked activity until the alarm fires.
     */
    public static  long alarmafter=1000*60*5;


    SharedPreferences.Editor editBasic;
    /**
     * Labels indexed by DetectedActivity type code and filled in onStartCommand, so types[type] in
     * registerActivityRec and compare needs that to have run.
     */
    String[] types=new String[9] ;

    /**
     * Leaving this activity triggers the alarm; MyBroadcastReceiver compares prev against it when
     * the alarm fires.
     */
    public static int checked_activity=DetectedActivity.IN_VEHICLE;




/**
 * The system builds services through the no-argument constructor; the empty string becomes the
 * worker thread name.
 */
public Sensore(){
super("");
}

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    public Sensore(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("--Press--","onHandleIntent started");
        // hasResult skips intents that carry no recognition result.
        if(ActivityRecognitionResult.hasResult(intent)) {
            // Get the list of the probable activities associated with the current state of the
            // device. Each activity is associated with a confidence level, which is an int between
            // 0 and 100.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            handleDetectedActivities(result.getProbableActivities());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        // Each start refreshes the fields that handleDetectedActivities, writeCurrent and
        // scheduleAlarm read.
        context = getApplicationContext();
        mainShared= getSharedPreferences("basic",MODE_PRIVATE);
        editBasic=mainShared.edit();


        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        stIntent=new Intent(getApplicationContext(), MyBroadcastReceiver.class);
        // Request code 15015 with FLAG_UPDATE_CURRENT; MyBroadcastReceiver and Baby_in_car rebuild
        // the same PendingIntent to cancel this alarm.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 15015, stIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        types[0]="Driving";
        types[1]="bicycle";
        types[2]="foot";
        types[3]="Still";
        types[4]="unknown";
        types[5]="tilting";
        types[6]="...";
        types[7]="walking";
        types[8]="running";


        Log.d("--Press--","service started!!");

        if(ActivityRecognitionResult.hasResult(intent)) {
            // Get the list of the probable activities associated with the current state of the
            // device. Each activity is associated with a confidence level, which is an int between
            // 0 and 100.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            handleDetectedActivities(result.getProbableActivities());
        }



        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void printIntent(Intent intent){
       Set<String> keys=intent.getExtras().keySet();

        for (String k : keys) {
            Log.d("--Press--", intent.getExtras().get(k).toString());
        }
    }




    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        // Any value other than no, including a missing key read as empty, lets processing run.
        if(!mainShared.getString("started","").equals("no")){



        // Every probable activity is logged, but only those at confidence 75 or more update prev.
        // With IN_VEHICLE at 40 and STILL at 90, only STILL is compared and written.
        for( DetectedActivity activity: probableActivities) {
            switch(activity.getType()) {

                case DetectedActivity.IN_VEHICLE: {
                    registerActivityRec(DetectedActivity.IN_VEHICLE,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        int prev=getPrev();

                        // compare must run before writeCurrent, because it needs prev from before
                        // this reading overwrites it.
                        compare(DetectedActivity.IN_VEHICLE,prev,activity);
                        writeCurrent(DetectedActivity.IN_VEHICLE);
                        Log.d("ActivityRecogition", "In Vehicle: " + activity.getConfidence());
                    }
                    break;
                }
                case DetectedActivity.ON_BICYCLE: {
                    registerActivityRec(DetectedActivity.ON_BICYCLE,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        Log.d("ActivityRecogition", "On Bicycle: " + activity.getConfidence());
                        int prev=getPrev();

                        compare(DetectedActivity.ON_BICYCLE,prev,activity);
                        writeCurrent(DetectedActivity.ON_BICYCLE);
                    }
                    break;
                }
                case DetectedActivity.ON_FOOT: {
                    registerActivityRec(DetectedActivity.ON_FOOT,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        Log.d("ActivityRecogition", "On Foot: " + activity.getConfidence());
                        int prev=getPrev();

                        compare(DetectedActivity.ON_FOOT,prev,activity);
                        writeCurrent(DetectedActivity.ON_FOOT);
                    }
                    break;
                }
                case DetectedActivity.STILL: {
                    registerActivityRec(DetectedActivity.STILL,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        int prev=getPrev();
                        Log.d("ActivityRecogition", "Still: " + activity.getConfidence());
                        compare(DetectedActivity.STILL,prev,activity);
                        writeCurrent(DetectedActivity.STILL);

                    }
                    break;
                }
                case DetectedActivity.UNKNOWN: {
                    // UNKNOWN is logged but never compared or written, so it never changes prev.
                    if(activity.getConfidence()>=75){
                    Log.d("ActivityRecogition", "Unknown: " + activity.getConfidence());
                    }
                    registerActivityRec(DetectedActivity.UNKNOWN,System.currentTimeMillis(),activity.getConfidence());
                    break;
                }
                case DetectedActivity.TILTING: {
                    registerActivityRec(DetectedActivity.TILTING,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        int prev=getPrev();
                        Log.d("ActivityRecogition", "Tilting: " + activity.getConfidence());

                        compare(DetectedActivity.TILTING,prev,activity);
                        writeCurrent(DetectedActivity.TILTING);
                    }
                    break;
                }

                case DetectedActivity.WALKING: {
                    registerActivityRec(DetectedActivity.WALKING,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        Log.d("ActivityRecogition", "Walking: " + activity.getConfidence());
                        int prev=getPrev();

                        compare(DetectedActivity.WALKING,prev,activity);
                        writeCurrent(DetectedActivity.WALKING);
                    }
                    break;
                }
                case DetectedActivity.RUNNING: {
                    registerActivityRec(DetectedActivity.RUNNING,System.currentTimeMillis(),activity.getConfidence());
                    if(activity.getConfidence()>=75) {
                        Log.d("ActivityRecogition", "Running: " + activity.getConfidence());
                        int prev=getPrev();
                        compare(DetectedActivity.RUNNING,prev,activity);
                        writeCurrent(DetectedActivity.RUNNING);

                    }
                    break;
                }




            }
        }
        }
    }

    private void registerActivityRec(int type,long time,int Confidence){
        // The key is the time to the second, so two records in the same second share a key and the
        // later value replaces the earlier.
        SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
        String date=ft.format(time);
        SharedPreferences logs=getSharedPreferences("log",MODE_PRIVATE);
        SharedPreferences.Editor editor=logs.edit();
        // Example: STILL at 82 is stored as "Still : 82" under the current time.
        editor.putString(date,types[type]+" : "+Confidence).commit();
    }

    private void writeCurrent(int current){
        // Shifts the stored prev into last and stores current as the new prev; if prev was absent,
        // last becomes -1.
        if(current!=DetectedActivity.UNKNOWN){
            int previus=mainShared.getInt("prev",-1);
            editBasic.putInt("last",previus).commit();
            editBasic.putInt("prev",current).commit();}

    }


    private void compare(int current,int prev,DetectedActivity activity){
        Log.d("--ActivityRecogition--","comparing...");
        // -1 means no confident activity has been stored yet, so the first reading is never
        // compared.
        if(!(prev==-1 || current==-1)){
        // Example: prev IN_VEHICLE and current STILL schedules the alarm. prev STILL with current
        // STILL, or prev WALKING with current IN_VEHICLE, only logs.
        if((prev==checked_activity) && !(current==checked_activity)){
            scheduleAlarm();
        }else Log.d("--ActivityRecogition--","will not schedule..."+"prev= "+types[prev]+" current "+types[current]);}
    }


    /**
     * Returns -1 when prev has never been written.
     */
    public int getPrev(){
        int result;
       if(mainShared.contains("prev")){
           result=mainShared.getInt("prev",-1);
       }else result =-1;

        return result;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("--ActivityRecogition--", "SEOPPED!!!");
        // Clears all of the app's notifications, including the ongoing one posted when monitoring
        // started.
        Baby_in_car.hideNotification(this);


    }
    /**
     * The PendingIntent is the same each time, so scheduling again replaces a pending alarm and
     * the five minutes restart from the latest change.
     */
    private void scheduleAlarm() {
        Log.d("--ActivityRecogition--","scheduleAlarm() called");
        // setExact exists from KitKat on, where plain set may be deferred; the exact call keeps
        // the alarm at alarmafter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +alarmafter,pendingIntent);
            Log.d("--ActivityRecogition--","----Alarm set----");

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  alarmafter, pendingIntent);
            Log.d("--ActivityRecogition--","----Alarm setExact----");
        }
    }

}
