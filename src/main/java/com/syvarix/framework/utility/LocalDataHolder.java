/*
 * Stores any Serializable value in SharedPreferences under a caller-chosen key, and reads it back
 * as an Object. It uses the same ISO-8859-1 plus URL-encoding scheme as DataSynchronizer, so
 * strings written by either class decode the same way.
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

public class LocalDataHolder {
    private SharedPreferences prefs;

    public LocalDataHolder(SharedPreferences prefs) {
        this.prefs = prefs;
    }
    
    /**
     * Returns null when the key is absent or the stored string no longer decodes or deserializes.
     * Failures are not reported.
     */
    public Object getHoldData(String key){
        Object result = null;
        String encodedString = prefs.getString(key, null);
        if(encodedString == null)
            return result;
        try{
            String decoded = URLDecoder.decode(encodedString , "UTF-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded.getBytes("ISO-8859-1"));
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object readObject = ois.readObject();
            ois.close();
            bais.close();
            result = readObject;
        }catch (Exception e) {}
        return result;
    }
    
    /**
     * Each byte becomes one ISO-8859-1 char, which is URL-encoded into a plain string. Errors are
     * printed and leave the previous value untouched.
     */
    public void setHoldData(String key ,Serializable data){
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
}
