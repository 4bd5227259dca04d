/*
 * Shows an options screen with a version label, a support link and a privacy-policy link, and
 * closes itself when the device it was opened for disconnects or locks. onCreate only sets the
 * layout and binds BluetoothScanQueueService. The views are looked up, filled and given listeners
 * in onServiceConnected, after the device list and the "Mac" extra are stored. The broadcast
 * receiver is registered in onStart and unregistered in onDestroy, and it compares each
 * broadcast's address with that stored one.
 */
package com.renranor.datalock_bt;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class HelpActivity extends AppCompatActivity {
    private static final String TAG = HelpActivity.class.getName();
    TextView privacyPoliciesUrl;
    LinearLayout ll_Privecy_Policy, ll_PrivacyPolicies, ll_Support;
    Context mContext = this;
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * Address of the device this screen belongs to, from the "Mac" extra; broadcasts naming other
     * addresses are ignored.
     */
    private String Mac;
    private Toolbar toolbar;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private TextView tv_title, tv_versionValue, tv_webURL;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "onServiceConnected: .......................");
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            mBluetoothLeService = binder.getService();
            deviceList = mBluetoothLeService.getDeviceList();
            try {
                // Read here rather than in onCreate, so Mac stays unset until the service
                // connects; if reading fails it becomes an empty string.
                Mac = getIntent().getStringExtra("Mac");
            } catch (Exception e) {
                Mac = "";
            }
            // Views are found and wired only after binding, so until then the layout shows but its
            // links do nothing.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Finishes only for this screen's device. A missing address makes equals throw,
                // and the catch then finishes the screen anyway.
                try {
                    final String macAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (macAddress.equals(Mac)) {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                // For this device's status updates, the screen closes once the entry at its list
                // position reports locked. Exceptions here are only logged, so the screen stays
                // open.
                try {
                    final String macAddress = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    if (macAddress.equals(Mac)) {
                        int position = mBluetoothLeService
                                .getGattObjectPosition(Mac);
                        if (deviceList.get(position).isDeviceLocked()) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
               finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_help);
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Looks up every view the later steps use, then fills them through setControls. setListeners
     * runs afterwards and relies on these fields being set.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_versionValue = findViewById(R.id.tv_versionValue);
        tv_webURL = findViewById(R.id.tv_webURL);
        ll_Support = findViewById(R.id.ll_Website);
        ll_PrivacyPolicies = (findViewById(R.id.ll_privacy_policies));
        ll_PrivacyPolicies = findViewById(R.id.ll_privacy_policies);
        privacyPoliciesUrl = findViewById(R.id.tv_privacy_policies_url);
        setControls();
    }

    private void setControls() {
        tv_title.setText(R.string.Options_title);
        toolbar.inflateMenu(R.menu.menu_help);
        tv_versionValue.setText("1.27");
        // The privacy link's URL lives in this TextView's text, which the privacy click handler
        // reads back and trims.
        privacyPoliciesUrl.setText(getString(R.string.privacy_policies_url_main));
    }

    private void setListeners() {
        ll_Support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the support URL only if some activity can handle ACTION_VIEW for it;
                // otherwise a toast says no browser is present.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        ll_PrivacyPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPoliciesUrl.getText().toString().trim()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Only menu_close acts; every item click is reported handled by returning true.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_close:
                        onBackPressed();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts delivery of disconnect, status and close-other-apps broadcasts to the receiver
        // above.
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors from unregistering or unbinding are printed instead of propagating out of
        // onDestroy.
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lists both close-other-apps actions alongside disconnect and status updates, covering every
     * branch of the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }
}
