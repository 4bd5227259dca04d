/*
 * Shows a list of TimingData entries, one row each, with the entry's time text and a check icon
 * that is visible only when the entry is marked selected. The list passed in is handed to
 * ArrayAdapter and is also kept in items, and getItem and getView read it from items. Row views
 * are recycled through a ViewHolder stored as the view's tag. Selection state lives in the
 * TimingData objects themselves, so a caller changes isSelected and then calls
 * notifyDataSetChanged to redraw.
 */
package com.renranor.datalock_bt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renranor.datalock_bt.R;
import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.ArrayList;

public class TimingAdapter extends ArrayAdapter<TimingData> {


    ArrayList<TimingData> items = new ArrayList<>();
    Context mContext;


    public TimingAdapter(Context context, int textViewResourceId, ArrayList<TimingData> objects) {
        super(context, textViewResourceId, objects);
        mContext=context;
        // Keeps the same list the super constructor received, so getCount from the superclass and
        // getItem here index one list.
        items = objects;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public TimingData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot and not the entry when the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_timing, null);
            holder = new ViewHolder();

            holder.tv_timing = convertView.findViewById(R.id.tv_timing);
            holder.iv_selected = convertView.findViewById(R.id.iv_selected);
            holder.ll_row_root = convertView.findViewById(R.id.ll_row_root);


            // The default tag holds the whole holder for reuse; the keyed tags below also expose
            // each child view by its own view id.
            convertView.setTag(holder);
            convertView.setTag(R.id.tv_timing, holder.tv_timing);
            convertView.setTag(R.id.iv_selected, holder.iv_selected);
            convertView.setTag(R.id.ll_row_root, holder.ll_row_root);
        } else {
            // A recycled view already carries its holder, so no findViewById lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows move between positions, so the position tags are refreshed on every call.
        holder.tv_timing.setTag(position);
        holder.iv_selected.setTag(position);


        holder.tv_timing.setText(items.get(position).getTimeString());

        AppLog.e("TAG", "getView: .." + items.get(position).isSelected() + position);
        // Both branches set visibility because a recycled row may still show the icon from the
        // entry it showed before.
        if (items.get(position).isSelected()) {
            holder.iv_selected.setVisibility(View.VISIBLE);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
        }
        return convertView;

    }

    static class ViewHolder {
        LinearLayout ll_row_root;
        TextView tv_timing;
        ImageView iv_selected;
    }


}
