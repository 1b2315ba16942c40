/*
 * Click callback that passes the clicked view along with its item position.
 */
package com.taldavia.shield.client.interfaces;

import android.view.View;

public interface OnClickListener {
    public void onClick(View view, int position);
}
