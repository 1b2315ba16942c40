/*
 * Shows friend groups as expandable cards whose children are friend avatars. The static
 * mItemExpanded holds the parent-list index of the open group: onListItemExpanded collapses the
 * previously recorded group before storing the new one, and onListItemCollapsed clears it. Bind
 * methods store each row's flattened adapter position in its holder, and the holders' onClick
 * methods turn it back into group and child indexes with mItemExpanded before calling the caller's
 * OnClickListener. Static helpers set card and avatar elevation for the selected and default
 * states.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.valdador.android.utils.Converter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.models.GroupFriend;
import com.taldavia.shield.client.utils.ImageHelper;
import com.pkmmte.view.CircularImageView;

import java.util.List;

public class ExpandableFriendsAdapter extends
		ExpandableRecyclerAdapter<ExpandableFriendsAdapter.GroupViewHolder, ExpandableFriendsAdapter.ChildFriendViewHolder>
		implements ExpandableRecyclerAdapter.ExpandCollapseListener {
	public static final String TAG = ExpandableFriendsAdapter.class.getSimpleName();
	/**
	 * The field is static, so every instance of this adapter shares one expanded index. -1 means
	 * no group is expanded, as in a new adapter.
	 */
	private static int mItemExpanded = -1;
	private Context mContext;
	private OnClickListener mOnClickListener;

	public ExpandableFriendsAdapter(Context context, List parentItemlist, OnClickListener onClickListener) {
		super(parentItemlist);
		mContext = context;
		mOnClickListener = onClickListener;
		// Resets the shared index, since a value left by an earlier instance would refer to a
		// different parent list.
		mItemExpanded = -1;
		setExpandCollapseListener(this);
	}

	@Override
	public GroupViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
		View groupView = LayoutInflater.from(mContext).inflate(R.layout.layout_group, parentViewGroup, false);
		return new GroupViewHolder(groupView, mOnClickListener);
	}

	@Override
	public ChildFriendViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
		View childView = LayoutInflater.from(mContext).inflate(R.layout.layout_child, childViewGroup, false);
		return new ChildFriendViewHolder(childView, mOnClickListener);
	}

	@Override
	public void onBindParentViewHolder(GroupViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
		// Apply default state for group view
		resetGroupView(mContext, parentViewHolder);

		GroupFriend friendGroup = (GroupFriend) parentListItem;
		if(friendGroup != null) {
            Bitmap groupImage;
			// The add-group placeholder gets a "+" drawn at size 24; other groups get their name
			// drawn at size 12.
			if(friendGroup.getGroupName().equals(GroupFriend.ADD_GROUP_PLACEHOLDER)) {
				groupImage = ImageHelper.drawImage(mContext, mContext.getResources().getColor(R.color.PFO_DARK_GRAY),
                        "+", 24, false);
			} else {
				groupImage = ImageHelper.drawImage(mContext, mContext.getResources().getColor(R.color.PFO_DARK_GRAY),
						friendGroup.getGroupName(), 12, true);
			}
            parentViewHolder.mImage.setImageBitmap(groupImage);

            // position counts groups plus the children of the open group, not just groups;
            // GroupViewHolder.onClick converts it back.
            parentViewHolder.mGroupPosition = position;

			// Remember how many child rows of an expanded group above this one shift its position
			if(mItemExpanded > -1 && mItemExpanded < position) {
				// Example: groups G0, G1 (open, 3 children), G2 sit at positions 0, 1, children 2
				// to 4, and 5; for G2, 1 < 5 gives mChildSize 3, so a click reports 5 - 3 = 2. G0
				// and G1 keep 0.
				GroupFriend lastFriendGroup = (GroupFriend) this.getParentItemList().get(mItemExpanded);
				parentViewHolder.mChildSize = lastFriendGroup.getChildItemList().size();
			} else {
				parentViewHolder.mChildSize = 0;
			}

		}
	}

	@Override
	public void onBindChildViewHolder(ChildFriendViewHolder childViewHolder, int position, Object childListItem) {
		// Apply default state for child view
		resetChildView(mContext, childViewHolder);

		if(childListItem != null) {
			Friend friend = (Friend) childListItem;
			if (friend != null) {
                Bitmap placeholderPhoto = null;
				// Real friends get a monogram from first and last name, which also serves as the
				// image for an empty picture URI below.
				if (friend.getId().equals(Friend.ADD_FRIEND_PLACEHOLDER)) {
					placeholderPhoto = ImageHelper.drawImage(mContext, ContextCompat.getColor(mContext,
							R.color.PFO_GRAYISH_BLUE), "+", 24, false);
				} else {
					placeholderPhoto = ImageHelper.drawMonogram(mContext,
							ContextCompat.getColor(mContext, R.color.PFO_GRAYISH_BLUE), friend.getFirstName(),
							friend.getLastName(), 20, false);
				}
                // Setting the drawn bitmap first replaces any photo left from this holder's
                // previous row.
                childViewHolder.mImage.setImageBitmap(placeholderPhoto);

                childViewHolder.mChildPosition = position;

                // RGB_565 takes two bytes per pixel and has no alpha channel.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(new BitmapDrawable(mContext.getResources(), placeholderPhoto))
                        .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

                ImageLoader.getInstance().displayImage(friend.getPicture(), childViewHolder.mImage, options);

			}
		}
	}

	@Override
	public void onListItemExpanded(int position) {
		// Collapsing and notifying the earlier group lets its card rebind to the default state;
		// the new index is stored only afterwards because collapseParent needs the old one.
		if(mItemExpanded > -1) {
			collapseParent(mItemExpanded);
			notifyParentItemChanged(mItemExpanded);
		}
		mItemExpanded = position;
	}

	@Override
	public void onListItemCollapsed(int position) {
		// Cleared before the notification so that, when the card rebinds, no group counts as open.
		mItemExpanded = -1;
		notifyParentItemChanged(position);
	}

	public static class GroupViewHolder extends ParentViewHolder implements View.OnClickListener {
		public CardView mCard;
		public ImageView mImage;
        private OnClickListener mOnClickListener;
		/**
		 * Flattened position from the last bind, and the child count of an open group above it or
		 * 0.
		 */
		private int mGroupPosition;
		private int mChildSize;

		public GroupViewHolder(View view, OnClickListener onClickListener) {
			super(view);
			mOnClickListener = onClickListener;
			mCard = (CardView) view.findViewById(R.id.cardGroup);
			mImage = (ImageView) view.findViewById(R.id.imageGroup);
			view.setOnClickListener(this);
		}

		@Override
		public void onExpansionToggled(boolean expanded) {
			super.onExpansionToggled(expanded);
		}

		@Override
        public void onClick(View view) {
			super.onClick(view);
            if (mOnClickListener != null) {
				int pos = (mGroupPosition - mChildSize);
				// Falls back to the raw position when the difference is negative, so the listener
				// never gets a negative index.
				if( pos < 0) pos = mGroupPosition;
				mOnClickListener.onGroupClick(this, pos);
			}
		}
	}

	public static class ChildFriendViewHolder extends ChildViewHolder implements View.OnClickListener {
		/**
		 * Static, so it holds the child index of the last click across all holders; -1 until a
		 * child is clicked.
		 */
		public static int sLastSelectedPosition = -1;
        public CircularImageView mImage;
        private OnClickListener mOnClickListener;
        private int mChildPosition;

        public ChildFriendViewHolder(View view, OnClickListener onClickListener) {
            super(view);
			mOnClickListener = onClickListener;
			mImage = (CircularImageView) view.findViewById(R.id.imageChild);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if(mOnClickListener != null) {
				// With one group open, no children precede it, so its flattened position equals
				// its group index; subtracting that and 1 gives the index within the group.
				// Example: G1 open, its first child at position 2 gives 2 - 1 - 1 = 0.
				int pos = (mChildPosition - mItemExpanded) - 1;
				mOnClickListener.onChildClick(this, mItemExpanded, pos);
				sLastSelectedPosition = pos;
			}
		}
	}


	/**
	 * Raises the card to 10dp elevation and moves it down 5 pixels; resetGroupView, called on
	 * every group bind, restores 5dp and no offset.
	 */
	public static void selectGroupView(Context context, GroupViewHolder groupViewHolder) {
		float elevation = Converter.convertDpToPixels(context, 10.0f);
		float translationY = 5.0f;
		groupViewHolder.mCard.setCardElevation(elevation);
		groupViewHolder.mCard.setTranslationY(translationY);
	}

	public static void resetGroupView(Context context, GroupViewHolder groupViewHolder) {
		float elevation = Converter.convertDpToPixels(context, 5);
		float translationY = 0.0f;
		groupViewHolder.mCard.setCardElevation(elevation);
		groupViewHolder.mCard.setTranslationY(translationY);
	}

	/**
	 * Gives the avatar 3dp elevation and no offset, applied on every child bind.
	 */
	public static void resetChildView(Context context, ChildFriendViewHolder childViewHolder) {
		float elevation = Converter.convertDpToPixels(context, 3);
		float translationY = 0.0f;
		ViewCompat.setElevation(childViewHolder.mImage, elevation);
		childViewHolder.mImage.setTranslationY(translationY);
	}

    /**
     * Groups report their parent-list index; children report the open group's index and their
     * index within it.
     */
    public interface OnClickListener {
        void onGroupClick(GroupViewHolder holder, int position);
        void onChildClick(ChildFriendViewHolder holder, int groupPosition, int childPosition);
    }
}
