/*
 * Shows a splash layout for three seconds and then replaces itself with DeviceScanActivity, unless
 * another instance already runs this task. On creation it broadcasts this app's close action so
 * sibling apps can close. From onStart it listens for the sibling apps' close actions and finishes
 * when one arrives. onStart also gets the Mixpanel instance and logs an open event. onDestroy
 * flushes that instance, unregisters the receiver and cancels the timer, so the scan screen is not
 * launched after the splash is gone.
 */
package com.renranor.datalock_bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalock_resources.utils.Preferences;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set only in onStart, so it stays null when onCreate finishes early; onDestroy checks for
     * that.
     */
    MixpanelAPI mixpanel;
    Context mContext = this;

    /**
     * The interval equals the total of 3000 ms, so onTick does no work and onFinish fires once
     * after three seconds. Finishing there keeps the splash off the back stack.
     */
    CountDownTimer startDevScan = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            startActivity(new Intent(mContext, DeviceScanActivity.class));
            finish();
        }
    };

    //Broadcast Receivers (Start)
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    private static IntentFilter makeCloseAppsIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    private void closeOtherApps() {
        // Sends this app's own action, which the receiver above does not listen for, so the splash
        // does not close itself.
        sendBroadcast(new Intent("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Check this is only activity instance
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        setContentView(R.layout.activity_splash_bt);
        Preferences.setValue(mContext, "STR_IDENTIFIER", "com.datalockbt.renranor");
        startDevScan.start();

        // Close other open apps
        closeOtherApps();

    }

    @Override
    protected void onDestroy() {
        if (mixpanel != null)
            mixpanel.flush();
        super.onDestroy();
        // A finish() inside onCreate skips onStart, so the receiver may never have been registered
        // and unregistering would then throw; the catch absorbs that.
        try {
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startDevScan.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_app_id_bt));
        mixpanel.track("Open App");
        // Receiving broadcasts from other Apps
        registerReceiver(mUIUpdateReceiver, makeCloseAppsIntentFilter());
    }
}
