/*
 * Source of version checks that reports results to a listener.
 */
package com.syvarix.framework.version;

public interface IVersionApi {
    void setOnReceiveVersionListener(OnReceiveVersionListener listener);
    void request();
}
