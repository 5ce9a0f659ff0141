/*
 * Holds the two answers of a two-line question dialog as plain strings; both stay null until their
 * setters are called.
 */
package com.quavatia.ituranbaseproj.dataHolder;

/**
 * The two answers of a two-line question dialog.
 */
public class AnswerFor2LineQuestion {

    private String line1;
    private String line2;

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }
}
