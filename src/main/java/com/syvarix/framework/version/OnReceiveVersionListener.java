/*
 * Receives one version report from an IVersionApi.
 */
package com.syvarix.framework.version;

public interface OnReceiveVersionListener {
    void onReceive(int versionCode, String versionName , String url,String intro,boolean isForce);
}
