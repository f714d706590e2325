/*
 * Shows each app in a RecyclerView row with its name, its icon and a lock state read from
 * SharedPreference by package name. onCreateViewHolder inflates a row, and ViewHolder looks up its
 * views once. onBindViewHolder then resets the five lock-type icons, marks locked apps with red
 * fake-bold text, and lights the icons that match the stored privacy type. Tapping a row stores
 * the package and an open-submenu flag in static ApplicationClass fields, then starts
 * ItemDetailActivity with the item id.
 */
package com.obriro.smartlock.applist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obriro.smartlock.ApplicationClass;
import com.obriro.smartlock.Constants;
import com.obriro.smartlock.ItemDetailActivity;
import com.obriro.smartlock.R;
import com.obriro.smartlock.SharedPreference;

import java.util.List;

public class PrivacyAppListAdapter extends RecyclerView.Adapter<PrivacyAppListAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so the row count and each bound row follow
     * whatever that list holds at call time.
     */
    public final List<PrivacyAppList.AppListItem> mValues;

    public PrivacyAppListAdapter(List<PrivacyAppList.AppListItem> items) {
        mValues = items;
    }

    @Override
    public PrivacyAppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PrivacyAppListAdapter.ViewHolder holder, int position) {
        // The item is kept on the holder because the click listener below reads holder.mItem when
        // the row is tapped, not the position given here.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).name);
        holder.mIconView.setImageDrawable(mValues.get(position).icon);

        // Every type icon starts unlocked, so a recycled row keeps none of its earlier icons.
        holder.mLockType1.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_always));
        holder.mLockType2.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_activity));
        holder.mLockType3.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_place));
        holder.mLockType4.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_time));
        holder.mLockType5.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_record));

        // The key is the bare package name, and a package with no stored value counts as unlocked
        // and takes the else branch.
        if(SharedPreference.getInstance().getValue(holder.mItem.pack,false)) {
            holder.mLockState.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock));
            holder.mNameView.setTextColor(Color.RED);
            // The flag is added with OR here and removed with AND NOT below, so other paint flags
            // survive and a recycled row never stays bold once its app is unlocked.
            holder.mNameView.setPaintFlags(holder.mNameView.getPaintFlags() |  Paint.FAKE_BOLD_TEXT_FLAG );
            // The privacy_type value, stored per package, picks 0, 1 or 2, and a missing value
            // counts as 0. Each branch sets only its own icons over the unlocked ones set above.
            if(SharedPreference.getInstance().getValue("privacy_type"+holder.mItem.pack,0)==Constants.PRIVACY_TYPE_ALWAYS){
                holder.mLockType1.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_always));
            }
            else if(SharedPreference.getInstance().getValue("privacy_type"+holder.mItem.pack,0)==Constants.PRIVACY_TYPE_SMART) {
                holder.mLockType1.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_always));

                // The defaults differ: with no stored values, a smart-locked app shows the
                // activity icon locked (default true) but the place and time icons unlocked
                // (default false).
                if(SharedPreference.getInstance().getValue("privacy_type_smart_activity"+holder.mItem.pack,true)){
                    holder.mLockType2.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_activity));
                }
                else {
                    holder.mLockType2.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_activity));
                }
                if(SharedPreference.getInstance().getValue("privacy_type_smart_place"+holder.mItem.pack,false)){
                    holder.mLockType3.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_place));
                }
                else {
                    holder.mLockType3.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_place));
                }
                if(SharedPreference.getInstance().getValue("privacy_type_smart_time"+holder.mItem.pack,false)){
                    holder.mLockType4.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_time));
                }
                else {
                    holder.mLockType4.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_time));
                }
            }
            else if(SharedPreference.getInstance().getValue("privacy_type"+holder.mItem.pack,0)==Constants.PRIVACY_TYPE_RECORD) {
                holder.mLockType5.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_record));
            }
        }
        else{
            holder.mLockState.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock));
            holder.mNameView.setTextColor(Color.BLACK);
            holder.mNameView.setPaintFlags(holder.mNameView.getPaintFlags() &  ~Paint.FAKE_BOLD_TEXT_FLAG);
        }

        // A new listener is set on each bind and replaces the one from the row's earlier item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped package and the submenu flag go into app-wide static fields, which
                // the next tap on any row overwrites.
                ApplicationClass.mSelectItem = holder.mItem.pack;
                ApplicationClass.mSubMenuOpen = true;

                Context context = v.getContext();
                Intent intent = new Intent(context, ItemDetailActivity.class);
                // The detail screen gets the item's id under the key item_id, not the package name
                // stored just above.
                intent.putExtra("item_id", holder.mItem.id);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up every row view once when the row is created, so onBindViewHolder only sets values
     * on these cached views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mLockState;
        public final TextView mNameView;
        public final ImageView mIconView;

        /**
         * The five type icons map in order to always, activity, place, time and record, as their
         * ids show.
         */
        public final ImageView mLockType1;
        public final ImageView mLockType2;
        public final ImageView mLockType3;
        public final ImageView mLockType4;
        public final ImageView mLockType5;

        /**
         * Not final, because onBindViewHolder replaces it each time the row is reused for another
         * app.
         */
        public PrivacyAppList.AppListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLockState = (ImageView)view.findViewById(R.id.imageview_app_lock_state);
            mNameView = (TextView) view.findViewById(R.id.textview_applist_name);
            mIconView = (ImageView) view.findViewById(R.id.imageview_applist_icon);

            mLockType1 = (ImageView) view.findViewById(R.id.imageview_applist_locktype_always);
            mLockType2 = (ImageView) view.findViewById(R.id.imageview_applist_locktype_activity);
            mLockType3 = (ImageView) view.findViewById(R.id.imageview_applist_locktype_place);
            mLockType4 = (ImageView) view.findViewById(R.id.imageview_applist_locktype_time);
            mLockType5 = (ImageView) view.findViewById(R.id.imageview_applist_locktype_record);
        }

        @Override
        public String toString() {
            // Adds the row's current name text to the default description.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
