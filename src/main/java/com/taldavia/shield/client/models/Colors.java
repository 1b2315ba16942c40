/*
 * Enum pairing each of eight colour choices with a fixed index and an Android color resource id.
 */
package com.taldavia.shield.client.models;

import com.taldavia.shield.client.R;

public enum Colors {
    ORANGE(0, R.color.static_orange),
    RED(1, R.color.static_red),
    GREEN(2, R.color.static_green),
    BLUE(3, R.color.static_blue),
    PURPLE(4, R.color.static_purple),
    PINK(5, R.color.static_pink),
    GREY(6, R.color.static_grey),
    BLACK(7, R.color.static_black);

    /**
     * Index values run from 0 to 7 in declaration order, so they match ordinal().
     */
    public int index;
    public int value;

    Colors(int index, int colorValue) {
        this.index = index;
        this.value = colorValue;
    }
}
