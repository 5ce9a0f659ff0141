/*
 * Mutable model of a driver: first and last name, driver ID, managed code and customer driver ID.
 * As a SafetyDataHelper it reports one ID, preferring the driver ID over the managed code, and a
 * name built from the name parts. doesDriverIdMatch accepts input equal to either ID.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class UserDriver implements SafetyDataHelper{
    private String FirstName;
    private String LastName;
    private String DriverId;
    private String DriverManagedCode;
    private String CustomerDriverID;

    public void setCustomerDriverID(String customerDriverID) {
        CustomerDriverID = customerDriverID;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getDriverId() {
        return DriverId;
    }

    public void setDriverId(String driverId) {
        DriverId = driverId;
    }


    public void setDriverManagedCode(String driverManagedCode) {
        DriverManagedCode = driverManagedCode;
    }


    /**
     *
     * @param driverId A driver ID provided from the user
     * @return true if the driverId matches this driver, false otherwise
     */
    public boolean doesDriverIdMatch(String driverId){
        // A null input never matches. Comparison is exact and case-sensitive, so 0123 does not
        // match 123.
        if(driverId == null)
            return false;

        // Try by real driver ID
        if(driverId.equals(DriverId))
            return true;

        // Try by managed code ID
        if(driverId.equals(DriverManagedCode))
            return true;

        // Nothing worked
        return false;
    }

    @Override
    public String getDriverID() {
        String driverID;

        // The text -1 is treated as no ID. Driver ID 57 gives 57. Driver ID -1 with managed code
        // AB1 gives AB1. Both -1 gives null. Both fields must be set beforehand, because equals is
        // called on them.
        if (!DriverId.equals("-1")) {
            driverID = DriverId;
        } else if (!DriverManagedCode.equals("-1")) {
            driverID = DriverManagedCode;
        } else {
            driverID = null;
        }

        return driverID;
    }

    @Override
    public String getName() {
        String name;

        // With no first name, only the last name is returned, which may be null. Otherwise a null
        // last name prints as text, so first name A gives A null.
        if (FirstName == null) {
            name = LastName;
        } else {
            name = FirstName + " " + LastName;
        }

        return name;
    }
}
