/*
 * Shows the friends screen as one flat RecyclerView list. updateFriends hands a FriendsResponse to
 * getDataSet, which lays out three sections: invitations, active friends and pending requests.
 * Each non-empty section is a placeholder Friend marking the header, followed by the section's
 * sorted members, and every entry's userType string carries one of the six TYPE constants.
 * getItemViewType parses that string back, onCreateViewHolder picks a header or person layout, and
 * onBindViewHolder fills the row according to the holder's stored type. Taps on a person row's
 * action buttons are matched by their label text, and removals pass through a yes/no dialog before
 * the server request.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdador.android.utils.Converter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.taldavia.shield.client.MainActivity;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.interfaces.OnPFOItemClickListener;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.FriendsResponse;
import com.taldavia.shield.client.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * getDataSet writes these six values as strings into each Friend's userType, and
     * getItemViewType parses them back, so both sides must use the same numbers.
     */
    public static final int TYPE_INVITATIONS_HEADER = 0; // this is a header
    public static final int TYPE_INVITATIONS = 1; // this is a list item
    public static final int TYPE_ACTIVE_FRIENDS_HEADER = 2;
    public static final int TYPE_ACTIVE_FRIENDS = 3;
    public static final int TYPE_PENDING_HEADER = 4;
    public static final int TYPE_PENDING_REQUESTS = 5;

    public static final String TAG = FriendsAdapter.class.getSimpleName();

    private Context mContext = null;
    /**
     * Holds the flattened rows built by getDataSet, including header placeholders, so adapter
     * positions index straight into it; it is null until updateFriends gets a non-null response,
     * and again after a null one.
     */
    private List<Friend> mFriends;
    /**
     * Only the last response passed to updateFriends; its lists are sorted and retyped in place by
     * getDataSet.
     */
    private FriendsResponse mFriendsResponse = null;
    /**
     * Passed to every holder; it receives whole-row clicks and edit-button clicks with the holder
     * and a position.
     */
    private OnPFOItemClickListener mListener;

    public FriendsAdapter(Context context, OnPFOItemClickListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    /**
     * The three header types share layout_friends_header with VHHeader, and the three person types
     * share layout_friends with VHFriends. mType is stored on each holder so that onBindViewHolder
     * branches on the holder rather than on the position.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        BaseHolder baseHolder;
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if(viewType == TYPE_INVITATIONS_HEADER)
        {
            v = inflater.inflate(R.layout.layout_friends_header, viewGroup, false);
            baseHolder = new VHHeader(v, mListener);
            baseHolder.mType = viewType;
            viewHolder = baseHolder;
        }
        else if(viewType == TYPE_INVITATIONS)
        {
            v = inflater.inflate(R.layout.layout_friends, viewGroup, false);
            baseHolder = new VHFriends(mContext, v, mListener);
            baseHolder.mType = viewType;
            viewHolder = baseHolder;
        }
        else if(viewType == TYPE_ACTIVE_FRIENDS_HEADER)
        {
            v = inflater.inflate(R.layout.layout_friends_header, viewGroup, false);
            baseHolder = new VHHeader(v, mListener);
            baseHolder.mType = viewType;
            viewHolder = baseHolder;
        }
        else if(viewType == TYPE_ACTIVE_FRIENDS)
        {
            v = inflater.inflate(R.layout.layout_friends, viewGroup, false);
            baseHolder = new VHFriends(mContext, v, mListener);
            baseHolder.mType = viewType;
            viewHolder = baseHolder;
        }
        else if(viewType == TYPE_PENDING_HEADER)
        {
            v = inflater.inflate(R.layout.layout_friends_header, viewGroup, false);
            baseHolder = new VHHeader(v, mListener);
            baseHolder.mType = viewType;
            viewHolder = baseHolder;
        }
        else if(viewType == TYPE_PENDING_REQUESTS)
        {
            v = inflater.inflate(R.layout.layout_friends, viewGroup, false);
            baseHolder = new VHFriends(mContext, v, mListener);
            baseHolder.mType = viewType;
            viewHolder = baseHolder;
        }
        else
        {
            // getItemViewType maps any unknown userType to TYPE_INVITATIONS_HEADER, so only a
            // viewType from outside that method can reach this branch.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure you're using types correctly");
        }

        return viewHolder;
    }

    /**
     * Binds by the holder's type. Header placeholders are fetched as well, but their branches read
     * no person fields, so their empty names and emails are never used.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {
        BaseHolder holder = (BaseHolder)viewHolder;
        // Recycled holders move between rows, so the position that the row click listener reports
        // must be rewritten on every bind.
        holder.position = i;
        Friend user = mFriends.get(i);

        if (holder.mType == TYPE_INVITATIONS_HEADER)
        {
            VHHeader holderHeader = (VHHeader)holder;
            holderHeader.header.setText(mContext.getString(R.string.requests_header));
        }
        else if (holder.mType == TYPE_INVITATIONS)
        {
            VHFriends holderInvitations = (VHFriends)holder;
            // Invitation and pending rows hide the edit button; the active-friend branch leaves
            // its visibility as it is.
            holderInvitations.mButtonEditFriend.setVisibility(View.GONE);
            // Email is set only when it is non-null, so clearing first stops a recycled holder
            // from showing the previous person's email.
            resetTheViewHolder(holderInvitations);
            setPicture(holderInvitations ,i);
            // The display name is the first name plus the last name when that exists: "Ana" and
            // "Ruiz" give "Ana Ruiz", and a null last name gives "Ana".
            String name = user.getFirstName();
            if (user.getLastName() != null)
            {
                name += " " + user.getLastName();
            }
            holderInvitations.textFriendName.setText(name);
            if (user.getEmail() != null)
            {
                holderInvitations.textFriendEmail.setText(user.getEmail());
            }
            // These labels also act as action keys, because VHFriends.onClick compares the tapped
            // button's text with the same confirm and decline strings.
            holderInvitations.rightButton.setText(mContext.getString(R.string.confirm));
            holderInvitations.leftButton.setText(mContext.getString(R.string.decline));
            // Holders are recycled only within their own view type, so hiding the cancel layout
            // here never affects a pending-request row.
            holderInvitations.cancelLayout.setVisibility(View.GONE);
            // The id and first name are kept on the holder for onClick's server request and for
            // its dialog message.
            holderInvitations.userId = user.getId();
            holderInvitations.firstName = user.getFirstName();
        }
        else if (holder.mType == TYPE_ACTIVE_FRIENDS_HEADER)
        {
            VHHeader friendsHeader = (VHHeader)holder;
            friendsHeader.header.setText(mContext.getString(R.string.friends_header));
        }
        else if (holder.mType == TYPE_ACTIVE_FRIENDS)
        {
            VHFriends holderFriends = (VHFriends)holder ;
            resetTheViewHolder(holderFriends);
            setPicture(holderFriends, i);
            String name = user.getFirstName();
            if (user.getLastName() != null)
            {
                name += " " + user.getLastName();
            }
            holderFriends.textFriendName.setText(name);
            if (user.getEmail() != null)
            {
                holderFriends.textFriendEmail.setText(user.getEmail());
            }
            holderFriends.rightButton.setText(mContext.getString(R.string.follow));
            holderFriends.leftButton.setText(mContext.getString(R.string.follows_me));
            // Both action buttons are hidden after their labels are set, so an active-friend row
            // is reached only through its row click or its edit button.
            holderFriends.rightButton.setVisibility(View.GONE);
            holderFriends.leftButton.setVisibility(View.GONE);
            holderFriends.cancelLayout.setVisibility(View.GONE);
            holderFriends.userId = user.getId();
            holderFriends.firstName = user.getFirstName();
        }
        else if (holder.mType == TYPE_PENDING_HEADER)
        {
            VHHeader friendsHeader = (VHHeader)holder;
            friendsHeader.header.setText(mContext.getString(R.string.pending_header));
        }
        else if (holder.mType == TYPE_PENDING_REQUESTS)
        {
            VHFriends holderPending = (VHFriends)holder;
            holderPending.mButtonEditFriend.setVisibility(View.GONE);
            resetTheViewHolder(holderPending);
            setPicture(holderPending, i);
            String name = user.getFirstName();
            if (user.getLastName() != null)
            {
                name += " " + user.getLastName();
            }
            holderPending.textFriendName.setText(name);
            if (user.getEmail() != null)
            {
                holderPending.textFriendEmail.setText(user.getEmail());
            }
            // Unlike the other person rows, pending rows leave cancelLayout as inflated. Its
            // cancel button is then handled by the cancel branch of onClick whenever its text
            // matches R.string.cancel.
            holderPending.rightButton.setVisibility(View.GONE);
            holderPending.leftButton.setVisibility(View.GONE);
            holderPending.userId = user.getId();
            holderPending.firstName = user.getFirstName();
        }
    }

    /**
     * Blanks the name and email before each bind, so that values set only conditionally do not
     * carry over from the row the holder showed before.
     */
    private void resetTheViewHolder(VHFriends holder)
    {
        if (holder instanceof VHFriends)
        {
            holder.textFriendName.setText("");
            holder.textFriendEmail.setText("");
        }
    }

    /**
     * Shows the default photo at once and tags the ImageView with this Friend. It asks the shared
     * ImageLoader for a bitmap only when the picture URL is non-null and non-empty. The requested
     * size comes from the friend_picture width and height dimensions, each passed through
     * Converter.convertDpToPixels.
     */
    private void setPicture(final VHFriends holder ,int i)
    {
        final User user = mFriends.get(i);
        holder.mImageFriendPic.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_user_photo));
        holder.mImageFriendPic.setTag(user);
        if (user.getPicture() != null && !user.getPicture().equals(""))
        {
            float dpWidth  = mContext.getResources().getDimension(R.dimen.friend_picture_width);
            float dpHeight  = mContext.getResources().getDimension(R.dimen.friend_picture_height);
            // The listener writes to the holder captured here, and only while its tag is still
            // this friend: a holder rebound before loading finishes keeps its new row's picture.
            ImageLoader.getInstance().loadImage(user.getPicture(), new ImageSize((int)Converter.convertDpToPixels(mContext, dpWidth),
                            (int)Converter.convertDpToPixels(mContext, dpHeight)),
                    MainApplication.getDisplayImageLoaderOptions(mContext), new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            // The test uses reference identity, so after updateFriends swaps in
                            // new Friend objects, a load started for an older object is discarded
                            // even when its data matches.
                            if (holder.mImageFriendPic.getTag() == user)
                            {
                                holder.mImageFriendPic.setImageBitmap(loadedImage);
                            }
                        }
                    }
            );
        } else {
            holder.mImageFriendPic.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_user_photo));
        }

    }

    @Override
    public int getItemCount()
    {
        // A null list yields zero rows, so the bind and type methods are never asked about
        // positions before updateFriends runs.
        return mFriends != null ? mFriends.size() : 0 ;
    }

    /**
     * Parses the row's userType with Integer.valueOf and returns the matching constant; for
     * example "3" gives TYPE_ACTIVE_FRIENDS and "9" falls back to TYPE_INVITATIONS_HEADER. A null
     * or non-numeric userType throws NumberFormatException.
     */
    @Override
    public int getItemViewType(int position)
    {
        return Integer.valueOf(mFriends.get(position).getUserType()) == TYPE_INVITATIONS_HEADER ? TYPE_INVITATIONS_HEADER :
                TYPE_INVITATIONS == Integer.valueOf(mFriends.get(position).getUserType()) ? TYPE_INVITATIONS :
                        TYPE_ACTIVE_FRIENDS_HEADER == Integer.valueOf(mFriends.get(position).getUserType()) ? TYPE_ACTIVE_FRIENDS_HEADER :
                                TYPE_ACTIVE_FRIENDS == Integer.valueOf(mFriends.get(position).getUserType()) ? TYPE_ACTIVE_FRIENDS :
                                        TYPE_PENDING_HEADER == Integer.valueOf(mFriends.get(position).getUserType()) ? TYPE_PENDING_HEADER :
                                                TYPE_PENDING_REQUESTS == Integer.valueOf(mFriends.get(position).getUserType()) ? TYPE_PENDING_REQUESTS : TYPE_INVITATIONS_HEADER;
    }

    /**
     * Base for both holder kinds. It adds a position field that onBindViewHolder writes, and a
     * whole-row click listener that reports that position. The listener also goes to
     * DevicesAdapter.BaseHolder's constructor.
     */
    public abstract static class BaseHolder extends DevicesAdapter.BaseHolder implements View.OnClickListener
    {

        /**
         * The value from the most recent onBindViewHolder call, read when the row is clicked.
         */
        public int position;

        public BaseHolder(View itemView, final OnPFOItemClickListener listener)
        {
            super(itemView, listener);
            // A whole-row tap passes the clicked view, this holder and the last bound position;
            // when the listener is null, taps are ignored.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onItemClick(v, BaseHolder.this, BaseHolder.this.position);
                    }
                }
            });
        }

    }

    /**
     * Section title row; onBindViewHolder chooses its text from string resources according to the
     * header type.
     */
    public static class VHHeader extends BaseHolder
    {
        public TextView header;

        public VHHeader(View itemView, OnPFOItemClickListener listener)
        {
            super(itemView, listener);
            header = (TextView)itemView.findViewById(R.id.headers);
        }

        /**
         * Sends the same values as the row listener: the view, this holder and the bound position.
         */
        @Override
        public void onClick(View view)
        {
            if (mListener != null)
            {
                mListener.onItemClick(view, this, position);
            }
        }
    }


    /**
     * Person row used by all three item types. It looks up its child views once and registers
     * itself on the edit, cancel, right and left buttons. onBindViewHolder then sets their labels
     * and visibility for each bound friend.
     */
    public static class VHFriends extends BaseHolder {

        public ImageView mImageFriendPic;
        public TextView textFriendName;
        public TextView textFriendEmail;
        public CheckedTextView rightButton;
        public CheckedTextView leftButton;
        public CheckedTextView cancelButton;
        public Button mButtonEditFriend;
        public LinearLayout cancelLayout;
        public String userId;
        public String firstName;

        /**
         * Used to resolve the label strings that clicks are compared against, and passed to the
         * server requests and the dialog.
         */
        private Context context;

        public VHFriends(Context context, View itemView, OnPFOItemClickListener listener) {
            super(itemView, listener);
            this.context = context;

            rightButton = (CheckedTextView) itemView.findViewById(R.id.rightButton);
            leftButton = (CheckedTextView) itemView.findViewById(R.id.leftButton);
            cancelButton = (CheckedTextView) itemView.findViewById(R.id.cancel);
            mImageFriendPic = (ImageView) itemView.findViewById(R.id.friendPicture);
            textFriendName = (TextView) itemView.findViewById(R.id.textFriendName);
            textFriendEmail = (TextView) itemView.findViewById(R.id.textFriendEmail);
            mButtonEditFriend = (Button) itemView.findViewById(R.id.buttonEditFriend);
            mButtonEditFriend.setOnClickListener(this);

            cancelButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);
            leftButton.setOnClickListener(this);

            cancelLayout = (LinearLayout) itemView.findViewById(R.id.cancelLayout);
        }

        /**
         * Edit-button taps go to the listener with getLayoutPosition. Any other registered view is
         * read as a CheckedTextView, and its text is compared, ignoring case, with the confirm,
         * decline, cancel, follow and follows-me strings, in that order.
         */
        @Override
        public void onClick(View v) {

            // Among the views registered here, only mButtonEditFriend is a Button; the other three
            // are CheckedTextViews, which extend TextView and not Button.
            if (v instanceof Button) {
                Log.d(FriendsAdapter.TAG, "view instanceof Button");
                if (mListener != null) {
                    mListener.onItemClick(v, this, getLayoutPosition());
                    return;
                }
            }

            // The label set in onBindViewHolder picks the action. For example, an invitation's
            // right button labelled R.string.confirm sends confirmFriend for that row's userId.
            String buttonText = ((CheckedTextView) v).getText().toString();
            Log.d(FriendsAdapter.TAG, "button text : " + buttonText);
            if (buttonText.equalsIgnoreCase(context.getString(R.string.confirm))) {
                // confirm
                ServerRequests.confirmFriend(context, userId, Constants.FRAGMENT_FRIENDS_CONFIRM);
            } else if (buttonText.equalsIgnoreCase(context.getString(R.string.decline))) {
                // decline friend
                String message;
                // A missing or empty first name is replaced by the literal "friend" in the
                // message, so "Ana" gives a personal message and null gives a generic one.
                if (firstName != null && !firstName.isEmpty())
                {
                    message = context.getString(R.string.friends_message_decline_friend, firstName);
                }
                else
                {
                    message = context.getString(R.string.friends_message_decline_friend, "friend");
                }
                // Declining does not call the server directly; confirmDeleteFriend asks first and
                // sends removeFriendRequest only on Yes.
                FriendsAdapter.confirmDeleteFriend(context,
                        context.getString(R.string.friends_title_decline_friend),
                        message,
                        userId,
                        Constants.FRAGMENT_FRIENDS_REMOVE);
            } else if (buttonText.equalsIgnoreCase(context.getString(R.string.cancel))) {
                // cancel friend
                String message;
                if (firstName != null && !firstName.isEmpty())
                {
                    message = context.getString(R.string.friends_message_cancel_friend, firstName);
                }
                else
                {
                    message = context.getString(R.string.friends_message_cancel_friend, "friend");
                }
                // Cancelling uses the same removal request and fragment tag as declining; only the
                // dialog title and message differ.
                FriendsAdapter.confirmDeleteFriend(context,
                        context.getString(R.string.friends_title_cancel_friend),
                        message,
                        userId,
                        Constants.FRAGMENT_FRIENDS_REMOVE);
            } else if (buttonText.equalsIgnoreCase(context.getString(R.string.follow))) {
                // follow
            } else if (buttonText.equalsIgnoreCase(context.getString(R.string.follows_me))) {
                // follows me
            }
        }

    }

    /**
     * Returns the adapter's own list, header placeholders included, so its indexes match adapter
     * positions.
     */
    public List<Friend> getFriendsList()
    {
        return mFriends;
    }
    /**
     * Replaces every row and redraws the whole list; a null response empties it.
     */
    public void updateFriends(FriendsResponse friendsResponse)
    {
        Log.d(TAG, "updateFriends");
        mFriendsResponse = friendsResponse;
        if (friendsResponse != null)
        {
            mFriends = getDataSet(mFriendsResponse);
        }
        else
        {
            mFriends = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the invitations, friends and pending sections in that order, each only when its list
     * is non-null and non-empty, as a header placeholder followed by the sorted members. For
     * example, 2 invitations, no friends and 1 pending request give [invitations header, inv, inv,
     * pending header, pending], which is 5 rows.
     */
    private List<Friend> getDataSet(FriendsResponse friends)
    {
        List<Friend> dataSet = new ArrayList<>();
        if (friends.getInvitations() != null && friends.getInvitations().size() >= 1)
        {
            Friend user = new Friend();
            user.setUserType(String.valueOf(TYPE_INVITATIONS_HEADER));
            dataSet.add(user);
            // Retypes the response's own Friend objects in place rather than copies.
            addTypeToUsers(friends.getInvitations(), String.valueOf(TYPE_INVITATIONS));

            // The cast requires the response list to be an ArrayList, and sorting reorders that
            // list in place by Friend's natural ordering, so the response changes too.
            ArrayList<Friend> sortedList = (ArrayList<Friend>) friends.getInvitations() ;
            Collections.sort(sortedList);
            dataSet.addAll(sortedList);
        }

        if (friends.getFriends() != null && friends.getFriends().size() >= 1)
        {
            Friend user = new Friend();
            user.setUserType(String.valueOf(TYPE_ACTIVE_FRIENDS_HEADER));
            dataSet.add(user);
            addTypeToUsers(friends.getFriends(), String.valueOf(TYPE_ACTIVE_FRIENDS));

            ArrayList<Friend> sortedList = (ArrayList<Friend>) friends.getFriends() ;
            Collections.sort(sortedList);
            dataSet.addAll(sortedList);
        }

        if (friends.getPendingRequests() != null && friends.getPendingRequests().size() >= 1)
        {
            Friend user = new Friend();
            user.setUserType(String.valueOf(TYPE_PENDING_HEADER));
            dataSet.add(user);
            addTypeToUsers(friends.getPendingRequests(), String.valueOf(TYPE_PENDING_REQUESTS));

            ArrayList<Friend> sortedList = (ArrayList<Friend>) friends.getPendingRequests() ;
            Collections.sort(sortedList);
            dataSet.addAll(sortedList);
        }
        Log.d(TAG, "Data Set prepared : " + dataSet);
        Log.d(TAG, "Data Set Size : " + dataSet.size());
        return dataSet;
    }

    /**
     * Overwrites userType on every element of the list.
     */
    private void addTypeToUsers(List<Friend> users, String type)
    {
        for (int i = 0; i < users.size(); i++)
        {
            users.get(i).setUserType(type);
        }
    }

    public void storeFriends(FriendsResponse friendsResponse)
    {
    }

    /**
     * Shows a yes/no dialog with the given title and text. Only Yes calls removeFriendRequest with
     * friendID and fragmentTag, while No runs an empty listener.
     */
    public static void confirmDeleteFriend(final Context context, String title, String content, final String friendID, final String fragmentTag)
    {
        DialogFragment dialogFragment = DialogFragment.newInstance(title, content, true, R.string.yes, R.string.no)
                .setPositiveButtonListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ServerRequests.removeFriendRequest(context, friendID, fragmentTag);
            }
        }).setNegativeButtonListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        // The context must be a MainActivity, because the dialog is shown through its support
        // FragmentManager; any other Context makes this cast throw.
        dialogFragment.show(((MainActivity)context).getSupportFragmentManager(), DialogFragment.TAG);
    }


}
