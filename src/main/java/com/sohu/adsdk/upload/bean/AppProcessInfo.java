/*
 * Equality and hash depend only on processName. Two instances with null names are equal, and a
 * null name hashes to 0, which keeps equals and hashCode consistent.
 */
package com.sohu.adsdk.upload.bean;

import android.text.TextUtils;

/**
 * 应用进程信息，进程名相同即为同一个
 */
public class AppProcessInfo {
    private String processName;

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppProcessInfo && TextUtils.equals(processName, ((AppProcessInfo) o).processName);
    }

    @Override
    public int hashCode() {
        return processName == null ? 0 : processName.hashCode();
    }
}
