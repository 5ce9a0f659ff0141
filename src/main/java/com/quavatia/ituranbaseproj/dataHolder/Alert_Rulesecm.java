/*
 * Mutable pair of ints, AlgoritemId and Ecmcode, that fills AlertData's rulesstatuses list. Both
 * start at 0 and are returned exactly as set.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class Alert_Rulesecm {
    private int AlgoritemId;
    private int Ecmcode;

    public int getAlgoritemId() {
        return AlgoritemId;
    }

    public void setAlgoritemId(int algoritemId) {
        AlgoritemId = algoritemId;
    }

    public int getEcmcode() {
        return Ecmcode;
    }

    public void setEcmcode(int ecmcode) {
        Ecmcode = ecmcode;
    }
}
