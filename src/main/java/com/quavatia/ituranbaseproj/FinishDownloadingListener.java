/*
 * Single-method callback that an implementer uses to enable its search buttons.
 */
package com.quavatia.ituranbaseproj;

public interface FinishDownloadingListener {
    void enableSearchButtons();
}
