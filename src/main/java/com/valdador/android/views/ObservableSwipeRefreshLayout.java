/*
 * A swipe-refresh layout that reports each vertical shift of its own position to one optional
 * listener.
 */
package com.valdador.android.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;

public class ObservableSwipeRefreshLayout extends SwipeRefreshLayout {

    public ObservableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ObservableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OffsetListener {
        void onOverScroll(int offset);
    }

    private OffsetListener mOffsetListener;

    @Override
    public void offsetTopAndBottom(int offset){
        // The move happens before the listener call, so the listener sees the view already offset;
        // the offset is a pixel delta, not a new position.
        super.offsetTopAndBottom(offset);
        Log.d(ObservableSwipeRefreshLayout.class.getSimpleName(), "OFFSET " + offset);
        if(mOffsetListener != null) {
            mOffsetListener.onOverScroll(offset);
        }

    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOffsetListener(OffsetListener listener) {
        mOffsetListener = listener;
    }


}
