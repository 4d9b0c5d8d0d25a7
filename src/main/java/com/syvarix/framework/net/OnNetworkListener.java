/*
 * Callbacks from NetworkObserver: the connected network's type, or the loss of connectivity.
 */
package com.syvarix.framework.net;

/**
 * <网络变化监听事件>
 * 
 */
public interface OnNetworkListener {
    public void onConnect(int type);

    public void onDisConnet();
}
