/*
 * Single-method callback that receives a server response wrapped in an Android Message.
 */
package com.quavatia.ituranbaseproj.network;

import android.os.Message;

public interface NetworkResponse {
    void handleServerResponse(Message msg);
}
