package com.taldavia.shield.client.interfaces;

import android.view.View;

import com.taldavia.shield.client.adapters.DevicesAdapter;

/**
 * Receives a click on a view of a list row, with the row's holder and its position.
 */
public interface OnPFOItemClickListener {
    /**
     * The holder and the position come with the clicked view, so one listener can serve every row
     * and every view within it.
     */
    public void onItemClick(View view, DevicesAdapter.BaseHolder holder, int position);
}
