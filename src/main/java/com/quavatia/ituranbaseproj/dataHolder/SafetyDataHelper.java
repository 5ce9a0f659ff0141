/*
 * Common view implemented by both Platform and UserDriver, giving a driver ID and a display name
 * as strings.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public interface SafetyDataHelper {
    public String getDriverID();
    public String getName();
}
