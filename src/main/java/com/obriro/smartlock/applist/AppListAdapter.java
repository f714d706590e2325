/*
 * Binds the installed-app list to RecyclerView rows showing name, icon, a lock icon and five
 * lock-type icons. onBindViewHolder reads each row's lock state from SharedPreference under keys
 * built from the package name, styles locked rows red and bold, and lights the type icons that
 * match the stored privacy type. A row tap records the package in ApplicationClass state and opens
 * ItemDetailActivity with the item's id. ViewHolder looks up each row's views once, so binding
 * only sets them.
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

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, so the rows follow that list's current contents and size.
     */
    public final List<AppList.AppListItem> mValues;

    public AppListAdapter(List<AppList.AppListItem> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // mItem is kept on the holder so the click listener reads the app bound last, not a stale
        // position.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).name);
        holder.mIconView.setImageDrawable(mValues.get(position).icon);

        // Every type icon starts unlocked, so a recycled row keeps none of its earlier icons.
        holder.mLockType1.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_always));
        holder.mLockType2.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_activity));
        holder.mLockType3.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_place));
        holder.mLockType4.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_time));
        holder.mLockType5.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_record));

        // The package name alone is the lock flag key, default false, so an app with no stored
        // value shows as unlocked.
        if (SharedPreference.getInstance().getValue(holder.mItem.pack, false)) {
            holder.mLockState.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock));

            holder.mNameView.setTextColor(Color.RED);

            // Both branches set colour and the bold flag explicitly, since a recycled row keeps
            // the last row's text paint; the OR here adds fake bold and the AND with its
            // complement below clears it.
            holder.mNameView.setPaintFlags(holder.mNameView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

            // Lock type 0, 1 or 2 shows a different set of icons.
            if (SharedPreference.getInstance().getValue("privacy_type" + holder.mItem.pack, 0) == Constants.PRIVACY_TYPE_ALWAYS) {
                holder.mLockType1.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_always));
            }
            else if (SharedPreference.getInstance().getValue("privacy_type" + holder.mItem.pack, 0) == Constants.PRIVACY_TYPE_SMART) {
                // Smart mode keeps icon 1 unlocked and sets icons 2 to 4 from their flags;
                // activity defaults to on and place and time to off, so a smart app with no stored
                // flags shows only the activity icon locked.
                holder.mLockType1.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_always));

                if (SharedPreference.getInstance().getValue("privacy_type_smart_activity" + holder.mItem.pack, true)) {
                    holder.mLockType2.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_activity));
                } else {
                    holder.mLockType2.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_activity));
                }

                if (SharedPreference.getInstance().getValue("privacy_type_smart_place" + holder.mItem.pack, false)) {
                    holder.mLockType3.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_place));
                } else {
                    holder.mLockType3.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_place));
                }

                if (SharedPreference.getInstance().getValue("privacy_type_smart_time" + holder.mItem.pack, false)) {
                    holder.mLockType4.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_time));
                } else {
                    holder.mLockType4.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock_type_time));
                }
            }
            else if (SharedPreference.getInstance().getValue("privacy_type" + holder.mItem.pack, 0) == Constants.PRIVACY_TYPE_RECORD) {
                // Record mode lights only the fifth icon.
                holder.mLockType5.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_lock_type_record));
            }
        }
        else {
            // Unlocked rows keep every type icon in the reset state set above.
            holder.mLockState.setImageDrawable(ApplicationClass.getContext().getResources().getDrawable(R.drawable.ic_unlock));

            holder.mNameView.setTextColor(Color.BLACK);

            holder.mNameView.setPaintFlags(holder.mNameView.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
        }

        // A new listener is set on each bind, replacing the one from the row's previous item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package goes into static shared state before the activity starts, and
                // item_id carries the AppList id, the app's position in the installed-package
                // list.
                ApplicationClass.mSelectItem = holder.mItem.pack;
                ApplicationClass.mSubMenuOpen = true;

                Context context = v.getContext();
                Intent intent = new Intent(context, ItemDetailActivity.class);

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
     * Looks up each row's views once at creation; the five lock-type views are, in order, always,
     * activity, place, time and record.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final ImageView mIconView;
        public final ImageView mLockState;
        public final ImageView mLockType1;
        public final ImageView mLockType2;
        public final ImageView mLockType3;
        public final ImageView mLockType4;
        public final ImageView mLockType5;

        /**
         * Set in onBindViewHolder and replaced whenever the row is bound again.
         */
        public AppList.AppListItem mItem;

        public ViewHolder(View view) {
            super(view);

            mView = view;
            mLockState = (ImageView) view.findViewById(R.id.imageview_app_lock_state);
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
            // Appends the row's current name text in quotes to the default description.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
