/*
 * Handles two broadcasts: boot completion and the alarm Sensore schedules after a change away from
 * the checked activity. On boot it resets the shared "basic" state to stopped and reopens
 * Baby_in_car. On the alarm it cancels the matching pending alarm, then either posts a
 * notification with sound, or, when the stored activity is no longer the checked one, posts a
 * silent notification and shows a full-screen overlay that plays an asset sound until closed.
 * Baby_in_car also creates instances directly for testing, so classContext is filled from the
 * first Context passed in.
 */
package zalmelia.com.babyincar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.IOException;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private Context classContext;
    private SharedPreferences mainShared;
    AlarmManager alarmManager;
    /**
     * One player per receiver instance, shared by playSound and the overlay's close button, which
     * stops it.
     */
    MediaPlayer mp=new MediaPlayer();
    WindowManager wm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction()!=null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
            mainShared = context.getSharedPreferences("basic",Context.MODE_PRIVATE);
            // All three edits go through the same editor, so the single commit on the last one
            // writes prev, last and started together.
            SharedPreferences.Editor editor=mainShared.edit();
            editor.putInt("prev",1);
            editor.putInt("last",1);
            editor.putString("started","no").commit();
            Intent Restart = new Intent(context, Baby_in_car.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's Context,
            // which is not an Activity.
            Restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Restart);

        }else {
            classContext = context;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mainShared = context.getSharedPreferences("basic", Context.MODE_PRIVATE);
            Log.d("--press--", "alarm Received ");
            // prev is the latest activity Sensore stored at confidence 75 or more; -1 if the key
            // is absent.
            int prev = mainShared.getInt("prev", -1);
            // Built like the PendingIntent Sensore schedules, with request code 15015, so cancel
            // matches it.
            PendingIntent alarm = PendingIntent.getBroadcast(context, 15015, new Intent(context, MyBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // Example: if prev is IN_VEHICLE again, only the sounding notification is posted; if
            // prev is STILL or WALKING, the silent notification and the overlay are shown.
            if (prev == Sensore.checked_activity) {
                alarmManager.cancel(alarm);
                doNotify("You have stopped, should you check on your child?", true, classContext);


            } else {
                alarmManager.cancel(alarm);
                doNotify("Check for child in the vehicle", false, classContext);
                ShowFloating(classContext);

            }
        }
    }


    public void ShowFloating(Context cont){
        if(classContext==null){ classContext=cont;}
        wm = (WindowManager) classContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Inflated with the application context because the view is attached to the window manager
        // rather than to an activity.
        final View lay=((LayoutInflater)classContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_alert_layout, null);
        RelativeLayout.LayoutParams layoutParameteres=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // Alpha 0 makes the background fully transparent, whatever the red value.
        lay.setBackgroundColor(Color.argb(0,255,0,0));
        lay.setLayoutParams(layoutParameteres);

        final ImageButton close=lay.findViewById(R.id.closeit);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeViewImmediate detaches the overlay at once; the player is stopped only if
                // it is still playing.
                wm.removeViewImmediate(lay);
                if(mp.isPlaying()){mp.stop();}

            }
        });

        // TYPE_PHONE draws above other apps and needs the overlay permission asked for in
        // Baby_in_car; FLAG_NOT_FOCUSABLE lets key input pass to the windows beneath.
        WindowManager.LayoutParams parameters=new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        parameters.gravity=Gravity.CENTER;
        parameters.x=0;
        parameters.y=0;
        parameters.windowAnimations = android.R.style.Animation_Translucent;
        wm.addView(lay,parameters);
        playSound();

    }

    private void playSound(){
        try {
            AssetFileDescriptor afd = classContext.getApplicationContext().getAssets().openFd("sound.mp3");
            // reset returns the shared player to idle, so setDataSource is allowed even after an
            // earlier play.
            mp.reset();
            // the descriptor covers the whole package, so the asset's range must be given
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("--press--","error "+ e.getMessage());
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
            }
        });
    }

    /**
     * Every call uses id 501, so a new alert replaces the previous one rather than stacking.
     */
    public void doNotify(String status,boolean sound,Context con){
        if(classContext==null){ classContext=con;}
        NotificationCompat.Builder builder = new NotificationCompat.Builder(classContext.getApplicationContext());

        builder.setContentText(status);
        if(sound){
            // The sound is the raw resource ringring, addressed by package name; when sound is
            // false no sound is set.
            Uri path = Uri.parse("android.resource://zalmelia.com.babyincar/raw/ringring");
            builder.setSound(path); }
        builder.setSmallIcon(R.drawable.bbface);
        builder.setContentTitle(classContext.getApplicationContext().getString(R.string.app_name));


        NotificationManagerCompat.from(classContext.getApplicationContext()).notify(501, builder.build());

    }
}
