/*
 * Lists discovered Bluetooth devices in a RecyclerView whose rows are swipe layouts. The caller
 * owns the CopyOnWriteArrayList, and the count and each bind read it live, so after changing it
 * the caller must notify the adapter. Binding shows the device name (or a fallback) and address,
 * hides every status indicator, turns swiping off, and sends taps on the row to the abstract
 * onDeviceSelected, which a concrete subclass supplies. The swipe library's item manager is told
 * about each bound row so it can track open and closed swipe state per position.
 */
package com.renranor.datalock_bt.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_bt.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceRecyclerViewForScanAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewForScanAdapter.DeviceViewHolder> {

    /**
     * Shared by reference with the caller, who may change it while the list is shown; a
     * copy-on-write list lets binding read while the caller writes.
     */
    private CopyOnWriteArrayList<DeviceData> mDataset;
    private Activity mContext;
    public static ProgressDialog dialog;


    private int dialogPos = -1;




    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_DeviceName, tv_DeviceAddress, tv_Status, tv_encryption;
        public ImageView iv_Status, iv_Paired;
        public ImageView iv_Inactivity, iv_Proximity, iv_ReadOnly;
        public LinearLayout ll_cv;
        private LinearLayout parent_layout;
        private SwipeLayout sl_SwipeLayout;

        private FrameLayout fl_LockDevice;

        public DeviceViewHolder(View v) {

            super(v);

            tv_DeviceName = v.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = v.findViewById(R.id.tv_DeviceAddress);

            tv_Status = v.findViewById(R.id.tv_Status);
            tv_encryption = v.findViewById(R.id.tv_Encryption);

            // Hidden once when the holder is created; onBindViewHolder never resets it, so it
            // stays hidden on every recycled row.
            tv_encryption.setVisibility(View.GONE);

            iv_Status = v.findViewById(R.id.iv_Status);
            iv_Paired = v.findViewById(R.id.iv_Paired);
            parent_layout = v.findViewById(R.id.parent_layout);
            // Like the encryption label, this stays hidden for the life of the holder because no
            // bind path shows it again.
            iv_Paired.setVisibility(View.GONE);

            iv_Inactivity = v.findViewById(R.id.iv_Inactivity);
            iv_Proximity = v.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = v.findViewById(R.id.iv_ReadOnly);


            ll_cv = v.findViewById(R.id.ll_cv);

            sl_SwipeLayout = v.findViewById(R.id.sl_SwipeLayout);
            // Swiping is switched on here, but onBindViewHolder turns it off for every row it
            // binds, so the bind setting is the one that shows.
            sl_SwipeLayout.setSwipeEnabled(true);
            // Dragging from the right edge reveals the bottom_wrapper child, and LayDown mode
            // keeps it fixed while the surface slides over it.
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Right, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);


            fl_LockDevice = v.findViewById(R.id.fl_LockDevice);
        }


    }


    public DeviceRecyclerViewForScanAdapter(Activity mContext, CopyOnWriteArrayList<DeviceData> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }


    @Override
    public int getItemCount() {
        // Read on every call, so adds and removes in the caller's list show up at the next layout
        // pass.
        return this.mDataset.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_devices, parent, false);

        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {


        DeviceData data = mDataset.get(position);

        String deviceName = data.getDeviceName();

        // A null or empty name such as "" falls through to the unknown-device string; any other
        // name goes through the display formatter first.
        if (deviceName != null && deviceName.length() > 0) {


            holder.tv_DeviceName.setText(AppConstants.getDisplayableName(deviceName));

        } else {

            holder.tv_DeviceName.setText(R.string.unknown_device);

        }

        holder.tv_DeviceAddress.setText(data.getDeviceAddress());

        // INVISIBLE keeps these icons' space in the row so the layout does not shift, while the
        // status views below use GONE and give up their space.
        holder.iv_Inactivity.setVisibility(View.INVISIBLE);
        holder.iv_ReadOnly.setVisibility(View.INVISIBLE);
        holder.iv_Proximity.setVisibility(View.INVISIBLE);


        holder.iv_Status.setVisibility(View.GONE);
        holder.tv_Status.setVisibility(View.GONE);

        // Binding disables swiping, which overrides the true set in the holder's constructor.
        holder.sl_SwipeLayout.setSwipeEnabled(false);

        // The listener captures the position as it was at bind time; both the content area and the
        // swipe container report the same index.
        holder.ll_cv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onDeviceSelected(position);

            }
        });

        holder.sl_SwipeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onDeviceSelected(position);

            }
        });



        holder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



            }
        });


        // Called on every bind so the swipe item manager can match this recycled view to its
        // position and restore or close its swipe state.
        mItemManger.bindView(holder.itemView, position);

    }

    /**
     * The subclass decides what selecting a row does; it gets an index into the dataset, not the
     * DeviceData itself.
     */
    public abstract void onDeviceSelected(int position);


    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The item manager uses this id to find the SwipeLayout inside each row view.
        return R.id.sl_SwipeLayout;
    }
}
