package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.utils.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends' avatars in the map's bottom panel, ending with an add-friend entry. The selected friend
 * is outlined; a friend with an alarm on is outlined in red.
 */
public class MainFriendsAdapter extends RecyclerView.Adapter<MainFriendsAdapter.FriendViewHolder> {

    public static final String TAG = MainFriendsAdapter.class.getSimpleName();

    private Context mContext;
    private List<Friend> mFriends;
    private int mSelectedPosition;
    private OnClickListener mListener;

    /**
     * The add-friend entry is appended to the given list itself, so a position here is the same
     * position in the caller's list.
     */
    public MainFriendsAdapter(Context context, List<Friend> friends, int selectedPosition, OnClickListener listener) {
        mContext = context;
        mFriends = addPlaceholder(friends);
        mSelectedPosition = selectedPosition;
        mListener = listener;
    }

    private static List<Friend> addPlaceholder(List<Friend> friends) {
        if (friends == null) {
            friends = new ArrayList<>();
        }
        // A list read back from the cache may already end with the entry
        if (friends.isEmpty() || !Friend.ADD_FRIEND_PLACEHOLDER.equals(friends.get(friends.size() - 1).getId())) {
            friends.add(Friend.newFriendPlaceholder());
        }
        return friends;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_main_friend, parent, false);
        return new FriendViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position) {
        Friend friend = mFriends.get(position);
        int color = ContextCompat.getColor(mContext, R.color.PFO_GRAYISH_BLUE);

        // A recycled holder may still be loading another friend's picture
        ImageLoader.getInstance().cancelDisplayTask(holder.mImage);

        if (Friend.ADD_FRIEND_PLACEHOLDER.equals(friend.getId())) {
            holder.mImage.setImageBitmap(ImageHelper.drawImage(mContext, color, "+", 24, false));
            holder.mName.setText(R.string.main_add_friend);
        } else {
            Bitmap monogram = ImageHelper.drawMonogram(mContext, color, friend.getFirstName(), friend.getLastName(), 20, false);
            BitmapDrawable placeholder = new BitmapDrawable(mContext.getResources(), monogram);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(placeholder)
                    .showImageForEmptyUri(placeholder)
                    .showImageOnFail(placeholder)
                    .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().displayImage(friend.getPicture(), holder.mImage, options);
            holder.mName.setText(friend.getFirstName());
        }

        boolean isSelected = position == mSelectedPosition;
        if (isAlarmOn(friend)) {
            holder.mImage.setBorderColor(ContextCompat.getColor(mContext, R.color.red));
        } else {
            holder.mImage.setBorderColor(isSelected ? ContextCompat.getColor(mContext, R.color.PFO_CYAN)
                    : ContextCompat.getColor(mContext, R.color.white));
        }
        holder.itemView.setAlpha(isSelected ? 1f : 0.7f);
    }

    private static boolean isAlarmOn(Friend friend) {
        if (friend.getDevices() != null) {
            for (Devices device : friend.getDevices()) {
                if (device.getAlarm() != null && device.getAlarm().isTriggered()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mFriends.size();
    }

    public void updateFriends(List<Friend> friends) {
        mFriends = addPlaceholder(friends);
        notifyDataSetChanged();
    }

    public void selectFriend(int position) {
        int previous = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    /**
     * @return the friends shown, the add-friend entry last
     */
    public List<Friend> getFriends() {
        return mFriends;
    }

    public static class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircularImageView mImage;
        public TextView mName;
        private OnClickListener mListener;

        public FriendViewHolder(View view, OnClickListener listener) {
            super(view);
            mListener = listener;
            mImage = (CircularImageView) view.findViewById(R.id.imageMainFriend);
            mName = (TextView) view.findViewById(R.id.textMainFriend);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onClick(this, getAdapterPosition());
            }
        }
    }

    public interface OnClickListener {
        void onClick(FriendViewHolder holder, int position);
    }
}
