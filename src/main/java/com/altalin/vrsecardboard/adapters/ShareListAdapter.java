/*
 * Shows a list of share targets as buttons and reports which one was tapped. Each `ResolveInfo` in
 * the dataset is bound to a `ViewHolder`, which shows the target's label on its button and points
 * its own `Intent` at that target's package and activity. Tapping the button passes that `Intent`
 * to the `OnItemClickListener` set through `setOnItemClickListener`. Only the target component is
 * set on the `Intent` here, so the listener must add any action or data.
 */
package com.altalin.vrsecardboard.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.altalin.vrsecardboard.R;

import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ViewHolder> {
    private final Context mContext;
    private final PackageManager mPackageManager;
    /**
     * The caller's list itself is held, not a copy, so changing it outside also changes what
     * `getItemCount` and binding see.
     */
    private List<ResolveInfo> mDataset;

    private OnItemClickListener itemClickListener;


    public interface OnItemClickListener {
        void onItemClick(Intent intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Button button;
        /**
         * One `Intent` per holder, reused across binds rather than rebuilt for each item.
         */
        private Intent intent;


        public ViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.itemShareBtn);
            button.setOnClickListener(this);
            intent = new Intent();
        }

        // OnClickListener of ViewHolder class (implements view.onclicklistener)
        @Override
        public void onClick(View v) {
            // Clicks made before a listener is set are dropped.
            if (itemClickListener != null) {
                // hands the intent of the chosen share target to the listener
                itemClickListener.onItemClick(intent);
            }
        }

        public void bindData(ResolveInfo resolveInfo) {
            button.setText(resolveInfo.loadLabel(mPackageManager));
            // `setClassName` replaces the previous component, so a recycled holder targets the
            // item it was last bound to.
            intent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
        }
    }

    public ShareListAdapter(Context context, List<ResolveInfo> dataset) {
        mContext = context;
        mDataset = dataset;
        // Cached once because `bindData` needs it to load each target's label.
        mPackageManager = mContext.getPackageManager();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // Passing `false` leaves attaching the row to the `RecyclerView`, which adds it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_share, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(ShareListAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
