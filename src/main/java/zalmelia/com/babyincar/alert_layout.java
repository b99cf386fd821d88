/*
 * Shows the alert layout as a plain activity; MyBroadcastReceiver inflates the same layout for its
 * floating overlay.
 */
package zalmelia.com.babyincar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class alert_layout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
