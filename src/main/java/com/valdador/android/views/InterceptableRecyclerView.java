/*
 * A recycler view that also feeds each touch event it receives to an optional ViewPager, so the
 * pager can react to swipes that start over the list.
 */
package com.valdador.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

public class InterceptableRecyclerView extends ObservableRecyclerView {

	private ViewPager mPager;

	public InterceptableRecyclerView(Context context) {
        super(context);
    }

    public InterceptableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

     public void setPager(ViewPager pager) {
    	this.mPager = pager;
    }
     
     @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	 if (mPager != null) {
    		 // The pager's return value is ignored; whether the event counts as handled is decided
    		 // only by the normal dispatch below.
    		 mPager.onTouchEvent(ev);
     	}
    	 return super.dispatchTouchEvent(ev);
    }
}
