/*
 * Keeps one Serializable value cached in memory and in SharedPreferences, and refreshes it through
 * a caller-supplied network hook. getData answers from the cache when it can, and asks the network
 * when the value is missing or expired. The network side must answer by calling setNetworkData,
 * which stores the value and serves the queued listeners. isRequestNetwork allows only one request
 * between those two calls.
 */
package com.syvarix.framework.utility;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DataSynchronizer <T extends Serializable>{
    /**
     * Default lifetime of a fetched value: 1000 * 60 * 30 = 1,800,000 ms, thirty minutes.
     */
    private long expire = 1000 * 60 * 30;
    
    /**
     * Starts at 0, so the first getData that finds a stored value also starts a refresh.
     */
    private long timeToUpdate;
    
    private boolean isRequestNetwork;
    
    private boolean isLocalLoad;

    /**
     * Listeners that found no value and wait for setNetworkData; it clears the list once it has
     * served them.
     */
    private List <DataGetterListener <T>> listeners = new ArrayList < DataSynchronizer.DataGetterListener <T>>();
    
    private T localData;
    
    private SharedPreferences prefs;
    private String key;
    private DataSynchronizerNetwork api;
    
    public DataSynchronizer(SharedPreferences prefs , String key , DataSynchronizerNetwork api) {
        this.prefs = prefs;
        this.key = key;
        this.api = api;
    }
    
    /**
     * Reverses setHoldData: URL-decodes the string, turns each char back into one byte through
     * ISO-8859-1, then deserializes. Any failure, such as corrupt data, gives null with no error.
     */
    @SuppressWarnings("unchecked")
    private T getHoldData(String key){
        T result = null;
        String encodedString = prefs.getString(key, null);
        if(encodedString == null)
            return result;
        try{
            String decoded = URLDecoder .decode(encodedString , "UTF-8");
            
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded.getBytes("ISO-8859-1"));
            ObjectInputStream ois = new ObjectInputStream(bais);

            Object readObject = ois.readObject();
            ois.close();
            bais.close();
            result = (T) readObject;
        }catch (Exception e) {}
        return result;
    }
    
    /**
     * A null listener means a refresh that no caller waits on; the request itself still starts
     * only if none is outstanding.
     */
    private void requestNetworkData(DataGetterListener<T> listener){
        if(listener != null)
            listeners.add(listener);
        if(!isRequestNetwork){
            api.request();
            isRequestNetwork = true;
        }
    }
    
    /**
     * ISO-8859-1 maps every byte to exactly one char, so the serialized bytes survive the trip
     * through a String. URL encoding then makes that String plain text. On failure the trace is
     * printed and nothing is written.
     */
    private void setHoldData(String key ,T data){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(data);
            String toString = baos.toString("ISO-8859-1");
            oos.close();
            baos.close();
            String encodedString = URLEncoder.encode(toString , "UTF-8");
            prefs.edit().putString(key, encodedString).commit();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored copy is read only once per instance; after that only localData is checked.
     */
    public void getData(DataGetterListener<T> listener){
        if(!isLocalLoad){
            T holdData = getHoldData(key);
            if(holdData != null)
                this.localData = holdData;
            isLocalLoad = true;
        }
        if(localData != null){
            try {
                // A cache hit calls the listener right away, on the caller's thread. The refresh
                // started below does not call this listener again.
                listener.onComplete(localData);
            } catch (Exception e) {
            }
            // Example: setNetworkData at time t with the default expiry sets timeToUpdate to t +
            // 1,800,000, so only calls after that start a refresh.
            if(timeToUpdate < System.currentTimeMillis()){
                requestNetworkData(null);
            }
        }else{
            requestNetworkData(listener);
        }
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }
    
    /**
     * Persists the value, then notifies and clears the queue. Listener exceptions are swallowed so
     * one bad listener cannot stop the rest.
     */
    public void setNetworkData(T data){
        timeToUpdate = System.currentTimeMillis() + expire;
        isRequestNetwork = false;
        localData= data;
        setHoldData(key, data);
        for(DataGetterListener<T> listener:listeners){
            try {
                listener.onComplete(data);
            } catch (Exception e) {
            }
        }
        listeners.clear();
    }
    public interface DataGetterListener<T>{
        void onComplete(T result);
    }
    
    public interface DataSynchronizerNetwork{
        void request();
    }
    
}
