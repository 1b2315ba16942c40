/*
 * An IconGenerator whose setStyle uses the style value as a colour and always applies the light
 * bubble text appearance.
 */
package com.taldavia.shield.client.utils;

import android.content.Context;

import com.google.maps.android.ui.IconGenerator;
import com.taldavia.shield.client.R;

public class PFOIconGenerator extends IconGenerator {

    private Context mContext;

    public PFOIconGenerator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setStyle(int style) {
        // Any call made before mContext is assigned, including one from the superclass
        // constructor, finds it null and does nothing.
        if (mContext != null) {
            setColor(style);
            setTextAppearance(mContext, R.style.Bubble_TextAppearance_Light);
        }
    }
}
