/*
 * Contract for sending the software inventory and reporting OK, ERROR or UPTODATE.
 */
package com.syvetra.corporatecommons;

public interface StatusProvider {
    public enum Status {
        OK,
        ERROR,
        UPTODATE
    }
    Status sendSoftwareInventory();
}
