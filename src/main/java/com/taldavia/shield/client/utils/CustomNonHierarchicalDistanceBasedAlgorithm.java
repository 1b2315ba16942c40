package com.taldavia.shield.client.utils;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

/**
 * The map's clustering: markers closer on screen than the library's distance at the current zoom
 * join one cluster. The library algorithm already adds, removes and clears items, which is all the
 * map screen needs.
 */
public class CustomNonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem>
        extends NonHierarchicalDistanceBasedAlgorithm<T> {
}
