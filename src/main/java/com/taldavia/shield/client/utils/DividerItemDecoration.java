package com.taldavia.shield.client.utils;

import android.content.Context;

/**
 * The theme's list divider between the rows of a vertical list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        // The orientation is fixed to vertical; a horizontal list needs the support class
        // directly.
        super(context, VERTICAL);
    }
}
