package com.taldavia.shield.client.interfaces;

/**
 * Informs the implementer when a user has tapped a drawer item.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Callback method
     *
     * @param position position of drawer item
     */
    void onNavigationDrawerItemSelected(int position);
}
