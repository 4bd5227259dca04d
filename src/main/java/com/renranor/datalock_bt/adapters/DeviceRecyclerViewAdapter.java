/*
 * Binds a shared list of DeviceData into swipeable rows, using both the DeviceData flags and a
 * per-address SettingsDataManager to choose icons, status text and which swipe actions are
 * allowed. A row tap runs a decision tree in onClick that opens the settings, unlock or
 * create-password screen, or hands off to 2FA or a remote-wipe check. Swipe buttons and 2FA are
 * left to abstract hooks that a subclass implements. The inherited mItemManger tracks open rows by
 * position and keeps at most one row open at a time.
 */
package com.renranor.datalock_bt.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.CreatePasswordActivity;
import com.renranor.datalock_bt.DeviceScanActivity;
import com.renranor.datalock_bt.R;
import com.renranor.datalock_bt.SettingsActivity;
import com.renranor.datalock_bt.UnlockActivity;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceRecyclerViewAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewAdapter.DeviceViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy, so removals made in onClick are seen by
     * whoever passed the list in. Those removals are also written back to preferences.
     */
    private CopyOnWriteArrayList<DeviceData> mDataset;
    private Context mContext;
    private ProgressDialog progress;
    private SwipeLayout preswipes = null;

    /**
     * Builds a non-cancelable loading dialog from the given context's resources at construction
     * time.
     */
    public DeviceRecyclerViewAdapter(Context mContext, CopyOnWriteArrayList<DeviceData> myDataset) {
        this.mContext = mContext;
        this.mDataset = myDataset;
        progress = new ProgressDialog(this.mContext);
        progress.setMessage(this.mContext.getResources().getString(R.string.Loading));
        progress.setCancelable(false);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_devices, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {

        final DeviceData info = mDataset.get(position);
        String devName = info.getDeviceName();
        final SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, mDataset.get(position).getDeviceAddress());
        if (devName != null && devName.length() > 0) {
            holder.tv_DeviceName.setText(AppConstants.getDisplayableName(devName));
        } else {
            holder.tv_DeviceName.setText(R.string.unknown_device);
        }
        holder.tv_DeviceAddress.setText(info.getDeviceAddress());
        // getLockStatus holds a string resource id, and 0 means no status. For example,
        // R.string.Status_Disconnected shows that string's text, while 0 shows an empty label.
        holder.tv_Status.setText((info.getLockStatus() == 0) ? "" : mContext.getString(info.getLockStatus()));
        holder.sl_SwipeLayout.setSwipeEnabled(true);

        // Rows are recycled, so both icons are reset here before the branches below decide whether
        // to show them.
        holder.iv_Inactivity.setVisibility(View.INVISIBLE);
        holder.iv_Proximity.setVisibility(View.INVISIBLE);
        // A disconnected row hides all status indicators. It offers the remote-wipe button only
        // when this address's settings have wipe status set, and every other row hides that
        // button.
        if (info.getLockStatus() == R.string.Status_Disconnected) {
            holder.iv_Status.setVisibility(View.INVISIBLE);
            holder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            holder.iv_Inactivity.setVisibility(View.INVISIBLE);
            holder.iv_Paired.setVisibility(View.INVISIBLE);
            holder.tv_Encryption.setVisibility(View.INVISIBLE);
            if (settingsDataManager.getRemoteWipeStatus()) {
                holder.remoteWipeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.remoteWipeLayout.setVisibility(View.GONE);
            }
        } else {
            holder.remoteWipeLayout.setVisibility(View.GONE);
            holder.iv_Status.setVisibility(View.VISIBLE);
            holder.iv_ReadOnly.setVisibility(View.VISIBLE);
            holder.iv_Inactivity.setVisibility(View.VISIBLE);
            holder.iv_Paired.setVisibility(View.VISIBLE);
        }
        // Once status is found, the branches below override the visibilities set above. For
        // example, iv_ReadOnly ends up VISIBLE only when isReadOnly() is true, even for a
        // connected row.
        if (info.isStatusFound()) {

            SettingsDataManager otherAppSettingsDataManager = SettingsDataManager.getInstance(mContext, info.getDeviceAddress());

            if (otherAppSettingsDataManager.is2FAEnabled()) {
                holder.iv_2FA.setVisibility(View.VISIBLE);
            } else {
                holder.iv_2FA.setVisibility(View.GONE);
            }

            // The proximity icon shows when either the stored prohibition is set or the per-device
            // preference is true. That preference key is "BOOL_PROXIMITY_AUTOLOCK_" plus the
            // address passed through AppConstants.removeCollons.
            if (settingsDataManager.getStepAwayAutoLockProhibited()) {
                holder.iv_Proximity.setVisibility(View.VISIBLE);
            } else if (Preferences.getBoolean(mContext, "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(info.getDeviceAddress()))) {
                holder.iv_Proximity.setVisibility(View.VISIBLE);
            } else {
                holder.iv_Proximity.setVisibility(View.INVISIBLE);
            }

            if (info.isReadOnly()) {
                holder.iv_ReadOnly.setVisibility(View.VISIBLE);
            } else {
                holder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            }

            // Right swipe is allowed only for an authenticated device. The locked branch below
            // turns it off again, so a locked drive never gets it.
            if (info.isAuthenticated()) {
                holder.iv_Paired.setVisibility(View.VISIBLE);
                holder.sl_SwipeLayout.setRightSwipeEnabled(true);
            } else {
                holder.iv_Paired.setVisibility(View.INVISIBLE);
                holder.sl_SwipeLayout.setRightSwipeEnabled(false);
            }

            if (info.isInActivityAutoLocked()) {
                holder.iv_Inactivity.setVisibility(View.VISIBLE);
            } else {
                holder.iv_Inactivity.setVisibility(View.INVISIBLE);
            }

            holder.tv_Status.setVisibility(View.VISIBLE);
            // Blank is checked before locked, so a drive reporting both gets the blank icon and
            // text.
            if (info.isBlank()) {
                holder.iv_Status.setImageResource(R.drawable.ic_blank);
                holder.iv_Paired.setVisibility(View.INVISIBLE);
                holder.tv_Status.setText(R.string.Status_Blank);

            } else if (info.isDeviceLocked()) {
                holder.iv_Status.setImageResource(R.drawable.ic_locked);
                holder.sl_SwipeLayout.setRightSwipeEnabled(false);
                holder.iv_Paired.setVisibility(View.INVISIBLE);
                holder.tv_Status.setVisibility(View.VISIBLE);
                holder.tv_Status.setText(R.string.Status_Locked);
            } else {

                holder.iv_Status.setImageResource(R.drawable.ic_unlocked);
                holder.tv_Status.setVisibility(View.VISIBLE);
                holder.tv_Status.setText(R.string.Status_Unlocked);
            }
        } else {
            // setImageResource(0) clears the status image, and right swipe stays off until a
            // status is known.
            holder.iv_Status.setImageResource(0);
            holder.sl_SwipeLayout.setRightSwipeEnabled(false);
            holder.iv_Paired.setVisibility(View.INVISIBLE);
            holder.iv_Inactivity.setVisibility(View.INVISIBLE);
            holder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            holder.iv_Proximity.setVisibility(View.INVISIBLE);
        }

        // Listeners are set again on each bind and capture this bind's position, so a recycled row
        // acts on the item it now shows.
        holder.remoteWipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.sl_SwipeLayout.close(true);
                remoteWipe(position, holder);
            }
        });

        // The per-device preferences are read through mDataset.get(position) before deleteDevice
        // runs. Running the subclass hook first could remove the item and shift or break that
        // lookup.
        holder.fl_DeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.clearItem(mContext, "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(mDataset.get(position).getDeviceAddress()));
                Preferences.clearItem(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(mDataset.get(position).getDeviceAddress()));
                Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(mDataset.get(position).getDeviceAddress()), "");
                settingsDataManager.deleteDevice();
                holder.sl_SwipeLayout.close(true);
                deleteDevice(position, holder);
            }
        });

        // getDeviceSerialNumber must not return null here. The label is cleared while no serial
        // number is known, so a recycled row shows no other drive's number.
        String deviceSLNo = SettingsDataManager.getInstance(mContext, mDataset.get(position).getDeviceAddress()).getDeviceSerialNumber();
        if (!deviceSLNo.isEmpty()) {
            String serialNoStr = mContext.getResources().getString(R.string.lbl_SerialNumber, deviceSLNo);
            holder.tv_SecureSerialNo.setText(serialNoStr);

        } else {
            holder.tv_SecureSerialNo.setText("");
        }

        // Taps are ignored with a toast while the subclass reports a connection in progress. A
        // drive with wipe status set needs internet before it can proceed. The scan activity's
        // remote-wipe check runs only when that activity exists and the device requires a reset;
        // every other case falls through to onClick.
        holder.ll_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDeviceConnecting()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (settingsDataManager.getRemoteWipeStatus()) {
                    if (AppConstants.isInternetAvailable(5000)) {
                        if (DeviceScanActivity.getInstance() != null) {
                            if (info.isRemoteResetRequire()) {
                                DeviceScanActivity.getInstance().checkRemoteWipe(info);
                            } else {
                                DeviceRecyclerViewAdapter.this.onClick(info, position);
                            }
                        } else {
                            DeviceRecyclerViewAdapter.this.onClick(info, position);
                        }
                    } else {
                        AppConstants.ShowAlertWithOneButton(mContext.getResources().getString(R.string.Alert_Connection_Error_Title),
                                mContext.getResources().getString(R.string.Alert_No_Internet_Message),
                                mContext.getResources().getString(R.string.Alert_Ok), false, mContext);
                    }
                } else {
                    DeviceRecyclerViewAdapter.this.onClick(info, position);
                }
            }

        });

        // Closes the swipe first and then leaves the lock action to the subclass.
        holder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.sl_SwipeLayout.close(true);
                onLockDevice(position);
            }
        });


        holder.sl_SwipeLayout.setClickToClose(true);


        // Both starting to open and releasing the finger close every other row, so only the row
        // being dragged stays open.
        holder.sl_SwipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                mItemManger.closeAllExcept(layout);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                mItemManger.closeAllExcept(layout);
            }

        });

        // Registers this view with the item manager at this position so that it can restore or
        // close the open state when the row is recycled.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Nothing happens until the secure query has been performed: before that, a please-wait toast
     * shows. After it, a missing serial number shows a toast, and an unknown status is silently
     * ignored. A remote-managed drive gets a dialog and leaves the list. Otherwise the blank,
     * unlocked and locked states lead to the create-password, settings or unlock screens, each
     * given the device address under "Mac".
     */
    public void onClick(DeviceData selectedDeviceData, int itemPosition) {
        if (selectedDeviceData.isSecureQueryPerformed()) {
            if (!selectedDeviceData.isDeviceIDFetched()) {
                Toast.makeText(mContext, "Fetching Serial No.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!selectedDeviceData.isStatusFound()) {
                return;
            }
            // Remote management is active: inform the user and drop the device from the list
            if (selectedDeviceData.isRemoteMgmt()) {
                AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
                bld.setTitle(mContext.getResources().getString(R.string.Alert_title));
                bld.setMessage(mContext.getResources().getString(R.string.Alert_Unlock_DataLock_Plus_Message));
                bld.setCancelable(false).setPositiveButton(mContext.getResources().getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Removes by the index captured at bind time and saves the shortened list
                        // under "DeviceList". notifyItemRangeChanged then rebinds the later rows
                        // so that their listeners capture the shifted positions. For example,
                        // removing index 1 of 3 rebinds the old index 2 as index 1.
                        mDataset.remove(itemPosition);
                        SharedPrefsUtils.setArraylistDevicePreference(mContext, "DeviceList", mDataset);
                        notifyItemRemoved(itemPosition);
                        notifyItemRangeChanged(itemPosition, getItemCount());
                    }
                });
                AlertDialog alert = bld.create();
                alert.show();

            } else if (!selectedDeviceData.isBlank()) {
                // An unlocked drive goes to settings only when authenticated. Otherwise, 2FA takes
                // priority, then a consumer drive with no password goes to password creation, and
                // the rest open UnlockActivity with isUnlock false.
                if (selectedDeviceData.isDeviceUnLocked()) { // Device is Not Locked
                    if (selectedDeviceData.isAuthenticated()) {
                        Intent settings = new Intent(mContext,
                                SettingsActivity.class);
                        settings.putExtra("Mac", selectedDeviceData.getDeviceAddress());
                        mContext.startActivity(settings);
                    } else {
                        SettingsDataManager settingsDataManager = SettingsDataManager
                                .getInstance(mContext, selectedDeviceData.getDeviceAddress());
                        if (settingsDataManager.is2FAEnabled()) {
                            on2FAUnlock(itemPosition);
                        } else if (selectedDeviceData.isConsumerDrive() && !selectedDeviceData.isConsumerDriveWithPassword()) {

                            Intent createPasswordIntent = new Intent(mContext,
                                    CreatePasswordActivity.class);
                            createPasswordIntent.putExtra("Mac", selectedDeviceData.getDeviceAddress());
                            mContext.startActivity(createPasswordIntent);

                        } else {
                            Intent unlockActivity = new Intent(mContext,
                                    UnlockActivity.class);
                            unlockActivity.putExtra("Mac", selectedDeviceData.getDeviceAddress());
                            unlockActivity.putExtra("isUnlock", false);
                            mContext.startActivity(unlockActivity);
                        }

                    }

                } else if (selectedDeviceData.isBlank()) {
                    Intent createPasswordIntent = new Intent(
                            mContext, CreatePasswordActivity.class);
                    createPasswordIntent.putExtra("Mac", selectedDeviceData.getDeviceAddress());
                    mContext.startActivity(createPasswordIntent);
                } else if (selectedDeviceData.isDeviceLocked()) {
                    // Ask for unlock password or 2FA unlock
                    SettingsDataManager settingsDataManager = SettingsDataManager
                            .getInstance(mContext, selectedDeviceData.getDeviceAddress());
                    // A locked drive goes to the 2FA hook when 2FA is enabled for its address, and
                    // otherwise opens UnlockActivity with isUnlock true.
                    if (settingsDataManager.is2FAEnabled()) {
                        on2FAUnlock(itemPosition);
                    } else {
                        Intent unlockActivity = new Intent(
                                mContext, UnlockActivity.class);
                        unlockActivity.putExtra("Mac", selectedDeviceData.getDeviceAddress());
                        unlockActivity.putExtra("isUnlock", true);
                        mContext.startActivity(unlockActivity);
                    }
                }
            } else {
                // Blank drives are sent to password creation.
                Intent createPasswordIntent = new Intent(
                        mContext, CreatePasswordActivity.class);
                createPasswordIntent.putExtra("Mac", selectedDeviceData.getDeviceAddress());
                mContext.startActivity(createPasswordIntent);
            }
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ViewHolder class
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_DeviceName;
        public TextView tv_DeviceAddress;
        public TextView tv_Status;
        public TextView btn_connect;
        public ImageView iv_Status;
        public ImageView iv_Paired;
        public TextView tv_Encryption;
        public LinearLayout ll_cv;
        public TextView tv_SecureSerialNo;
        public ImageView iv_ReadOnly;
        public ImageView iv_Inactivity;
        public ImageView iv_Proximity;
        public ImageView iv_2FA;
        private SwipeLayout sl_SwipeLayout;
        private FrameLayout fl_LockDevice;
        private FrameLayout fl_DeleteDevice;
        private FrameLayout remoteWipeLayout;


        /**
         * Looks up each row view once. It sets the swipe layout to PullOut mode and attaches
         * bottom_wrapper as the view dragged from the left edge, which holds the lock and delete
         * buttons.
         */
        public DeviceViewHolder(View itemView) {
            super(itemView);
            tv_DeviceName = itemView.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = itemView.findViewById(R.id.tv_DeviceAddress);
            tv_Status = itemView.findViewById(R.id.tv_Status);
            tv_Encryption = itemView.findViewById(R.id.tv_Encryption);
            iv_Status = itemView.findViewById(R.id.iv_Status);
            iv_Paired = itemView.findViewById(R.id.iv_Paired);
            tv_SecureSerialNo = itemView.findViewById(R.id.tv_new_serial_no);
            iv_Inactivity = itemView.findViewById(R.id.iv_Inactivity);
            iv_Proximity = itemView.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = itemView.findViewById(R.id.iv_ReadOnly);
            iv_2FA = itemView.findViewById(R.id.iv_2FA);
            ll_cv = itemView.findViewById(R.id.ll_cv);
            sl_SwipeLayout = itemView.findViewById(R.id.sl_SwipeLayout);
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Left, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));
            fl_LockDevice = itemView.findViewById(R.id.fl_LockDevice);
            fl_DeleteDevice = itemView.findViewById(R.id.fl_DeleteDevice);
            remoteWipeLayout = itemView.findViewById(R.id.remote_wipe_layout_row_device);
            btn_connect = itemView.findViewById(R.id.btn_connect);
        }
    }

    /**
     * The hooks below receive the adapter position captured when the row was bound. They are
     * called after the row's swipe has been told to close, or from onClick for 2FA.
     */
    protected abstract void onLockDevice(int position);

    protected abstract void deleteDevice(int position, DeviceViewHolder holder);

    protected abstract void remoteWipe(int position, DeviceViewHolder holder);

    protected abstract void on2FAUnlock(int position);

    /**
     * Checked on every row tap; while it returns true, taps only show a please-wait toast.
     */
    protected abstract boolean isDeviceConnecting();

    /**
     * Every row uses the same swipe layout id, which the item manager uses to find the swipe
     * layout inside each row view.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_SwipeLayout;
    }
}
