/*
 * Callback pair: one method receives a phone number, the other takes no arguments.
 */
package com.quavatia.ituranbaseproj.utils;

public interface GraphicInterface {
    void call(String phone);
    void dicline();
}
