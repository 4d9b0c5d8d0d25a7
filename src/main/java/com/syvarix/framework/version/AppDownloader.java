/*
 * Downloads a file into a public external-storage directory through the system DownloadManager and
 * reports the result to one AppDownloadListener. The id of the queued download is kept in
 * SharedPreferences, not in a field. That lets download() cancel the previous one, and lets
 * onReceive find it when a completion broadcast arrives. Only one download is tracked at a time.
 */
package com.syvarix.framework.version;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

@SuppressLint("NewApi")
public final class AppDownloader extends BroadcastReceiver{
    private DownloadManager manager;
    private Context ctx;
    
    private SharedPreferences prefs;
    /**
     * Preference key under which the current download id is kept.
     */
    static final String DOWNLOAD_ID = "DOWNLOAD_ID";
    
    private AppDownloadListener listener;
    
    /**
     * Registers this object at construction time for every download-complete broadcast, so
     * completions of unrelated downloads arrive here too.
     */
    @SuppressLint("NewApi")
    public AppDownloader(Context context) {
        this.ctx = context;
        prefs = context.getSharedPreferences("DOWNLOAD_DATA_STORE", Context.MODE_PRIVATE);
        
        manager = (DownloadManager)this.ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        this.ctx.registerReceiver(this, new IntentFilter(DownloadManager .ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * Returns true if the directory already exists or mkdirs creates it, and false otherwise.
     */
    private boolean createDir(String dirName){
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(dirName );
        if(externalStoragePublicDirectory.exists() && externalStoragePublicDirectory.isDirectory())
            return true;
        else
            return externalStoragePublicDirectory.mkdirs();
    }
    
    public void download(String dirName , String fileName , String url){
        // A download started earlier is removed from DownloadManager and forgotten before the new
        // one is queued.
        if(prefs.contains(DOWNLOAD_ID)){
            manager.remove(prefs.getLong(DOWNLOAD_ID, 0));
            prefs.edit().remove(DOWNLOAD_ID).commit();
        }
            
        Uri uri=Uri.parse(url);
        Request request = new Request(uri);
        
        request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);

        // On failure the listener gets an error and nothing is queued; the earlier download has
        // already been cancelled.
        if(!createDir(dirName)) {
            if(listener!=null)
                listener.onFail(new Exception("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
            return;
        }
        request.setDestinationInExternalPublicDir(dirName, fileName);
        
        long enqueue = manager.enqueue(request);
        // Saving the id is what lets onReceive match a later completion to this request.
        prefs.edit().putLong(DOWNLOAD_ID, enqueue).commit();
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long id = prefs.getLong(DOWNLOAD_ID, 0);
            Query query=new Query();
            query.setFilterById(id);
            Cursor cur=manager.query(query);
            if(cur.moveToFirst()) {
                int columnIndex=cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status=cur.getInt(columnIndex);
                switch(status){
                       case DownloadManager.STATUS_SUCCESSFUL:
                            // The id is cleared before the callback, so a later broadcast will not
                            // report the same success again.
                            prefs.edit().remove(DOWNLOAD_ID).commit();
                            if(listener!=null)
                                listener.onSuccess(manager.getUriForDownloadedFile(id));
                        break;
                       case DownloadManager.STATUS_FAILED:
                           if(listener!=null)
                               listener.onFail(new Exception());
                           // A failed download is removed from DownloadManager and the id is
                           // forgotten, so the next download() starts fresh.
                           manager.remove(prefs.getLong(DOWNLOAD_ID, 0));
                           prefs.edit().remove(DOWNLOAD_ID).commit();
                       break;
                       // Other statuses leave the stored id in place and wait for a later
                       // broadcast.
                       case DownloadManager.STATUS_PAUSED:
                       case DownloadManager.STATUS_PENDING:
                       case DownloadManager.STATUS_RUNNING:
                       default:
                }
            }
        } catch (Exception e) {
        }
    }

    public void setAppDownloadListener(AppDownloadListener listener) {
        this.listener = listener;
    }
}
