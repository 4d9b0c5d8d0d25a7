/*
 * Watches connectivity broadcasts and tells registered listeners whether a network is connected.
 * The single instance registers its receiver on the supplied Context when it is first created.
 * Every matching broadcast makes onChange query the active network and call either onConnect with
 * its type or onDisConnet on each listener. destoryInstance unregisters the receiver and drops the
 * instance, so the next getInstance builds and registers a new one.
 */
package com.syvarix.framework.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <网络变化观察者>
 * 
 */
public class NetworkObserver {

    private List<OnNetworkListener> onNetworkListeners;
    private ConnectivityManager manager;
    private static NetworkObserver instance;
    private NetworkStateReceiver networkStateReceiver;
    private Context ctx;

    private class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * Same string as ConnectivityManager.CONNECTIVITY_ACTION.
         */
        public static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ACTION))
                onChange();
        }
    };

    private NetworkObserver(Context ctx) {
        this.ctx = ctx;
        onNetworkListeners = new ArrayList<OnNetworkListener>();
        manager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 网络变化广播接收类
        networkStateReceiver = new NetworkStateReceiver();
        // 注册网络变化广播接收类
        ctx.registerReceiver(networkStateReceiver, new IntentFilter(
                NetworkStateReceiver.ACTION));
    }

    public static void destoryInstance() {
        if (instance != null) {
            instance.cancel();
            instance = null;
        }
    }

    private void cancel() {
        // 取消网络变化广播接收类
        ctx.unregisterReceiver(networkStateReceiver);
        networkStateReceiver = null;
        manager = null;
        onNetworkListeners.clear();
        // A reference held past destoryInstance has no listener list, so callers should fetch a
        // new instance through getInstance.
        onNetworkListeners = null;
    }

    public static NetworkObserver getInstance(Context ctx) {
        if (instance == null) {
            instance = new NetworkObserver(ctx);
        }
        return instance;
    }

    private void onChange() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected, or no active network at all, counts as
        // disconnected.
        if (info != null && info.isConnected()) {
            for (OnNetworkListener l : onNetworkListeners) {
                l.onConnect(info.getType());
            }
        } else {
            for (OnNetworkListener l : onNetworkListeners) {
                l.onDisConnet();
            }
        }
    }

    public void registerOnNetworkListener(OnNetworkListener onNetworkListener) {
        // Duplicates are kept, so a listener added twice is notified twice and needs two removals.
        onNetworkListeners.add(onNetworkListener);
    }

    public void unregisterOnNetworkListener(OnNetworkListener onNetworkListener) {
        onNetworkListeners.remove(onNetworkListener);
    }
}
