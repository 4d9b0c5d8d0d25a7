/*
 * Tracks newer app versions reported by an IVersionApi, records them, notifies the user, and
 * downloads and installs the package. The constructor registers for ACTION_TIME_TICK, so every
 * minute-tick delivered to it calls api.request(). The api answers through onReceive(int, ...),
 * which stores a newer version as a static VersionInfo and notifies at most once per 24 hours. The
 * static download() and install() methods then use that shared record. Its status moves from the
 * default 1 to STATUS_INCOMPLETE_DOWNLOAD on discovery, to STATUS_COMPLETE_DOWNLOAD after
 * download, and back to incomplete if launching the installer fails.
 */
package com.syvarix.framework.version;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.syvarix.framework.core.QApplication;
import com.syvarix.framework.io.SerializeHelper;

import java.io.Serializable;
import java.util.List;

public final class VersionManager extends BroadcastReceiver implements OnReceiveVersionListener{
    private Context ctx;
    private IVersionApi api;
    private Class<?> pending_intent_cls;
    /**
     * -1 means the installed version code has not been looked up yet.
     */
    private int version_code = -1;
    
    public final static int STATUS_INCOMPLETE_DOWNLOAD = 2;
    public final static int STATUS_COMPLETE_DOWNLOAD = 3;
    
    private static final String PREF_STORE = "qilong_version_pref";
    private static final String PREF_KEY_DATA = "qilong_version_key_DATA";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the minimum gap between reminders for the same
     * version.
     */
    private static final long NOFITY_EXPIRE = 1000 * 60 * 60 * 24;
    
    /**
     * A single record shared by every instance and by the static methods. It is loaded lazily from
     * preferences and replaced by setVersionInfo.
     */
    private static VersionInfo version_info;
    
    public VersionManager(IVersionApi api,Class<?> pending_intent_cls){
        this.pending_intent_cls = pending_intent_cls;
        ctx  = QApplication.getInstance();
        this.api =api;
        // Version reports from the api come back to onReceive(int, ...) on this object.
        this.api.setOnReceiveVersionListener(this);
        ctx.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    
    /**
     * Returns false without notifying while this app's package owns the top activity of the most
     * recent task. Otherwise it posts a notification that opens pending_intent_cls when tapped.
     * Any exception also returns false.
     */
    @SuppressWarnings("deprecation")
    private boolean _notify(){
        try {
            
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // If no task is reported, the notification is posted.
        if(!taskInfo.isEmpty()){
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(ctx.getPackageName())){
                return false;
            }
        }
        
        ApplicationInfo appInfo = ctx.getApplicationInfo();
        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(appInfo.icon,
                "" ,System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_SOUND |  Notification.DEFAULT_VIBRATE;
        Intent intent = new Intent(ctx , pending_intent_cls);
        PendingIntent piContenIntent = PendingIntent .getActivity(ctx, 0, intent, 0);
        n.setLatestEventInfo(ctx,"",
                "", piContenIntent);
        // A fixed notification id means each new reminder replaces the previous one.
        manager.notify(705214, n);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Status 2 starts a download to the public directory "qilongdownload", named after the package
     * and the version code, for example pkg_42.apk for version 42. Status 3 installs at once. No
     * record, or the default status, does nothing.
     */
    public static void download(){
        final VersionInfo newVersionInfo  = getNewVersionInfo();
        if(newVersionInfo != null)
            if(newVersionInfo.getStatus() == STATUS_INCOMPLETE_DOWNLOAD){
                AppDownloader appDownloader = new AppDownloader(QApplication.getInstance());
                appDownloader.setAppDownloadListener(new AppDownloadListener() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // Reads the shared record again instead of using newVersionInfo, since
                        // onReceive may have replaced it during the download.
                        VersionInfo versionInfo = getNewVersionInfo();
                        versionInfo.setLocalUri(uri);
                        versionInfo.setStatus(STATUS_COMPLETE_DOWNLOAD);
                        setVersionInfo(versionInfo);
                        VersionManager.install();
                    }
                    
                    // A failed download leaves status 2, so a later download() call tries again.
                    @Override
                    public void onFail(Throwable e) {}
                });
                appDownloader.download("qilongdownload", getPackageName()+"_"+newVersionInfo.getVersionCode()+".apk", newVersionInfo.getUrl());
            }else if(newVersionInfo.getStatus() == STATUS_COMPLETE_DOWNLOAD)
                VersionManager.install();
    }
    
    /**
     * Serves the in-memory record first. On first use it deserializes the stored string, giving
     * null if nothing is stored or decoding yields null.
     */
    public static  VersionInfo getNewVersionInfo(){
        if(version_info!=null){
            return version_info;
        }else{
            SharedPreferences sp = QApplication.getInstance().getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
            String string = sp.getString(PREF_KEY_DATA, null);
            if(string == null)
                return null;
            Object decodeSomething = SerializeHelper.deserialize(string, "UTF-8");
            if(decodeSomething == null)
                return null;
            version_info = (VersionInfo)decodeSomething;
            return version_info;
        }
    }
        
    /**
     * Gives the record at most once per 24 hours: it stamps lastNotify and persists it when it
     * returns the record, and otherwise returns null. A fresh record has lastNotify 0, so its
     * first call returns it. This timer is separate from lastNotification, which onReceive uses.
     */
    public static  VersionInfo getNewVersionInfoWithUpdateStatus(){
        VersionInfo result = getNewVersionInfo();
        if(result != null 
                && result.getLastNotify() + NOFITY_EXPIRE < System.currentTimeMillis()){
            result.setLastNotify(System.currentTimeMillis());
            setVersionInfo(result);
        }else{
            result = null;
        }
        return result;
    }
    
    private static String getPackageName(){
        return QApplication.getInstance().getPackageName();
    }
    
    /**
     * Acts only on status 3. The installer is started from the application context, so
     * FLAG_ACTIVITY_NEW_TASK is needed, and the process is then killed. If starting fails, status
     * drops back to 2, so the next download() fetches the file again.
     */
    public static void install(){
        VersionInfo info = getNewVersionInfo();
        if(info!=null && info.getStatus() == STATUS_COMPLETE_DOWNLOAD){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);  
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(info.getLocalUri(),  
                                    "application/vnd.android.package-archive");  
                QApplication.getInstance().startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid()); 
            } catch (Exception e) {
                info.setStatus(STATUS_INCOMPLETE_DOWNLOAD);
                setVersionInfo(info);
            }
        }
    }
    
    /**
     * The in-memory record is replaced even when serialization returns null; the stored copy then
     * keeps its older value.
     */
    static void setVersionInfo(VersionInfo versionInfo){
        version_info = versionInfo;
        String serialize = SerializeHelper.serialize(versionInfo, "UTF-8");
        if(serialize != null)
            QApplication.getInstance().getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
                .edit().putString(PREF_KEY_DATA, serialize).commit();
    }
    
    /**
     * Caches the installed versionCode after the first lookup and throws if the package cannot be
     * found.
     */
    public int getVersionCode() throws PackageManager.NameNotFoundException{
        if(version_code == -1 )
            version_code = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        return version_code;
    }
    
    @Override
    public void onReceive(int versionCode, String versionName , String url,String intro,boolean isForce) {
        try {
            if(getVersionCode() == versionCode)
                return;
        } catch (Exception e) {
            return;
        }

        VersionInfo oldVersion = getNewVersionInfo();
        // Example: stored 5 and reported 6 creates a fresh record with status 2 and notifies.
        // Reporting 5 again takes the else branch, which only re-notifies a day after the last
        // reminder.
        if(oldVersion == null || oldVersion.getVersionCode() < versionCode){
            VersionInfo newVersion = new VersionInfo();
            newVersion.setVersionCode(versionCode);
            newVersion.setStatus(STATUS_INCOMPLETE_DOWNLOAD);
            newVersion.setIsForce(isForce);
            newVersion.setUrl(url);
            newVersion.setIntro(intro);
            newVersion.setVersionCode(versionCode);
            newVersion.setVersionName(versionName);
            // Sets the starting point of the 24-hour reminder window checked in the else branch.
            newVersion.setLastNotification(System.currentTimeMillis());
            setVersionInfo(newVersion);
            _notify();
        }else{
            if(oldVersion.getLastNotification() + NOFITY_EXPIRE < System.currentTimeMillis()){
                oldVersion.setLastNotification(System.currentTimeMillis());
                setVersionInfo(oldVersion);
                _notify();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_TIME_TICK))
            api.request();
    }

    
    
    /**
     * The persisted version record. The fixed serialVersionUID keeps Java serialization from
     * rejecting stored data because of a computed id mismatch.
     */
    public static class VersionInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        
        /**
         * 1 matches neither status constant, so download() and install() ignore such a record.
         */
        private int status = 1;
        private int versionCode = -1;
        private String versionName;
        private String intro;
        /**
         * Kept as a String and parsed back into a Uri by getLocalUri.
         */
        private String localUri;
        private String url;
        /**
         * Reminder time used by onReceive.
         */
        private long lastNotification;
        /**
         * Time of the last hand-out by getNewVersionInfoWithUpdateStatus.
         */
        private long lastNotify;
        
        private boolean isForce;
        
        /**
         * @return the intro
         */
        public String getIntro() {
            return intro;
        }

        /**
         * @return the isForce
         */
        public boolean getIsForce() {
            return isForce;
        }

        /**
         * @return the lastNotification
         */
        public long getLastNotification() {
            return lastNotification;
        }

        /**
         * @return the lastNotify
         */
        public long getLastNotify() {
            return lastNotify;
        }

        /**
         * @return the localUri
         */
        public Uri getLocalUri() {
            return localUri == null? null : Uri.parse(localUri);
        }

        public int getStatus() {
            return status;
        }
        
        /**
         * @return the url
         */
        public String getUrl() {
            return url;
        }
    
        /**
         * @return the versionCode
         */
        public int getVersionCode() {
            return versionCode;
        }
        /**
         * @return the versionName
         */
        public String getVersionName() {
            return versionName;
        }
        /**
         * @param intro
         *            the intro to set
         */
        public void setIntro(String intro) {
            this.intro = intro;
        }
        /**
         * @param isForce
         *            the isForce to set
         */
        public void setIsForce(boolean isForce) {
            this.isForce = isForce;
        }

        /**
         * @param lastNotification the lastNotification to set
         */
        public void setLastNotification(long lastNotification) {
            this.lastNotification = lastNotification;
        }

        /**
         * @param lastNotify the lastNotify to set
         */
        public void setLastNotify(long lastNotify) {
            this.lastNotify = lastNotify;
        }

        /**
         * @param localUri the localUri to set
         */
        public void setLocalUri(Uri localUri) {
            this.localUri = localUri.toString();
        }

        public void setStatus(int status) {
            this.status = status;
        }
    
        /**
         * @param url the url to set
         */
        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * @param versionCode
         *            the versionCode to set
         */
        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        /**
         * @param versionName
         *            the versionName to set
         */
        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }
    }
}
