/*
 * Mutable holder for one command entry: a label and a name as strings, and a method ID and message
 * type as ints. Getters return what the setters stored, with strings null and ints 0 until set.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class CommandData {
    private String MethodLabel;
    private String MethodName;
    private int MethodId;
    private int MessageType;

    public String getMethodLabel() {
        return MethodLabel;
    }

    public void setMethodLabel(String methodLabel) {
        MethodLabel = methodLabel;
    }

    public String getMethodName() {
        return MethodName;
    }

    public void setMethodName(String methodName) {
        MethodName = methodName;
    }

    public int getMethodId() {
        return MethodId;
    }

    public void setMethodId(int methodId) {
        MethodId = methodId;
    }

    public int getMessageType() {
        return MessageType;
    }

    public void setMessageType(int messageType) {
        MessageType = messageType;
    }
}
