package com.taldavia.shield.client.locations;

import android.content.Context;

import com.taldavia.shield.client.models.DeviceData;
import com.taldavia.shield.client.utils.Constants;
import com.valdador.android.utils.SerializeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every location fix in the private file Constants.SER_LOCATIONS_FILE until DataSender has
 * uploaded it. The fixes are also held in memory, so a fix costs one write of the file.
 *
 * A successful upload deletes the whole file (ResponseHandlers), while new fixes may have been
 * added during the upload. So the fixes handed to DataSender are counted, and when the file turns
 * out to be deleted only those are dropped; the newer ones are written again.
 */
public class LocationsBackup {

    /**
     * Guards the fixes and their file: fixes arrive on the main thread, DataSender takes them on
     * its own thread.
     */
    private static final Object LOCK = new Object();
    /**
     * The kept fixes, oldest first; read from the file on first use.
     */
    private static ArrayList<DeviceData> sLocations;
    /**
     * How many of the first kept fixes were last handed to DataSender.
     */
    private static int sSentCount;

    /**
     * Keeps the fix until it is uploaded.
     */
    public static void storeLocation(Context context, DeviceData deviceData) {
        synchronized (LOCK) {
            // This may first drop fixes the server already has, before the new one is added.
            List<DeviceData> locations = getLocations(context);
            locations.add(deviceData);
            // The whole list is rewritten each time, so the cost of a write grows with the number
            // of fixes kept.
            SerializeHelper.writeObject(context, sLocations, Constants.SER_LOCATIONS_FILE);
        }
    }

    /**
     * A copy of all kept fixes for an upload. They stay kept until the upload succeeds.
     */
    static List<DeviceData> getLocationsToSend(Context context) {
        synchronized (LOCK) {
            List<DeviceData> locations = getLocations(context);
            // The count is taken before copying. Fixes added later fall beyond it and survive the
            // deletion.
            sSentCount = locations.size();
            // This is a copy, so fixes stored while the upload runs do not change the request
            // body.
            return new ArrayList<>(locations);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<DeviceData> getLocations(Context context) {
        // On first use in this process the list is loaded from the file. Anything that is not an
        // ArrayList, null included, starts an empty list.
        if (sLocations == null) {
            Object kept = SerializeHelper.readObject(context, Constants.SER_LOCATIONS_FILE);
            sLocations = kept instanceof ArrayList ? (ArrayList<DeviceData>) kept : new ArrayList<DeviceData>();
        } else if (sSentCount > 0 && !context.getFileStreamPath(Constants.SER_LOCATIONS_FILE).exists()) {
            // The server has the fixes that were sent: drop them and keep the newer ones.
            sLocations = new ArrayList<>(sLocations.subList(Math.min(sSentCount, sLocations.size()), sLocations.size()));
            // The count is reset so that the still-missing file does not drop fixes a second time.
            sSentCount = 0;
            // With no newer fixes the file stays deleted; the next stored fix creates it again.
            if (!sLocations.isEmpty()) {
                SerializeHelper.writeObject(context, sLocations, Constants.SER_LOCATIONS_FILE);
            }
        }
        return sLocations;
    }
}
