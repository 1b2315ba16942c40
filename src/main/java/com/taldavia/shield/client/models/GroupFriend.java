/*
 * Holds a named list of Friend items as a parent row for the expandable RecyclerView library. Each
 * group always starts collapsed. newGroupPlaceholder builds a placeholder group whose name marks
 * an add-group slot.
 */
package com.taldavia.shield.client.models;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.ArrayList;
import java.util.List;

public class GroupFriend implements ParentListItem {

    public static final String TAG = GroupFriend.class.getSimpleName();

    private List<Friend> mChildItemList;
    private String mGroupName;
    /**
     * Set only in the constructor and has no setter. The placeholder group uses -1.
     */
    private int mPosition;

    public GroupFriend(List<Friend> childItemList, String groupName, int position) {
        mChildItemList = childItemList;
        mGroupName = groupName;
        mPosition = position;
    }

    /**
     * Returns the list that was passed in, not a copy, so later changes to that list show up in
     * the group's children.
     */
    @Override
    public List<Friend> getChildItemList() {
        return mChildItemList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public int getPosition() {
        return mPosition;
    }

    public final static String ADD_GROUP_PLACEHOLDER = "ADD_GROUP";

    public static final GroupFriend newGroupPlaceholder() {
        return new GroupFriend(new ArrayList<Friend>(), ADD_GROUP_PLACEHOLDER, -1);
    }
}
