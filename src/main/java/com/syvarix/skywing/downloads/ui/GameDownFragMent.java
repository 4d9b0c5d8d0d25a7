/*
 * Shows a list of download entries through a DownlistAdapter, with a "no data" view when it is
 * empty, and refreshes that list when an app package is installed or removed. onCreateView builds
 * a fresh adapter and registers an AppInstallReceiver. Each broadcast updates AllFileList and
 * posts message 2 to a GameDownFragMentHandler, which calls refresh. onPause unregisters the
 * receiver and onResume registers it again. title and downloadManager are static, so every
 * instance sees the values set by the most recent constructor call.
 */
package com.syvarix.skywing.downloads.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvarix.skywing.R;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class GameDownFragMent extends Fragment {
    /**
     * Set by the constructor as "第" followed by the type, so type 2 gives "第2"; saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private static String title;

    private DownlistAdapter adapter;
    private ListView listView;

    /**
     * Static, so it holds whichever manager was passed to the last constructor call, for all
     * instances.
     */
    private static DownloadManager downloadManager;

    /**
     * Bound to the Looper of the thread that constructs the fragment; the install receiver posts
     * message 2 through it to call refresh.
     */
    private Handler handler = new GameDownFragMentHandler(this);
    private AppInstallReceiver installReceiver;
    private View rootView;
    /**
     * Handed to every adapter built in onCreateView; it stays null when the no-argument
     * constructor is used.
     */
    private DownlistAdapter.OnCompClickListener compClickListener;

    /**
     * Used when the system recreates the fragment: the statics keep their values, and the click
     * listener stays unset.
     */
    public GameDownFragMent() {
    }

    public GameDownFragMent(DownloadManager downloadManager, int type,
            DownlistAdapter.OnCompClickListener listener) {
        // A null manager is only logged; it is still stored below.
        if (downloadManager == null) {
            SkyWingLog.logError("downloadManager is null");
        }

        GameDownFragMent.downloadManager = downloadManager;
        title = "第" + type;
        compClickListener = listener;
    }

    /**
     * Maps ACTION_PACKAGE_ADDED to an install and ACTION_PACKAGE_REMOVED to an uninstall with a
     * toast, then reports to AllFileList and posts a refresh for either action.
     */
    private class AppInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isInstall = false;
            String action = intent.getAction();
            Uri uri = intent.getData();
            // Package broadcasts carry a URI such as "package:com.example.game", whose
            // scheme-specific part is the package name "com.example.game".
            String packageName = uri.getSchemeSpecificPart();

            SkyWingLog.logDebug("packageName=" + packageName);
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                isInstall = true;
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                isInstall = false;
                Toast.makeText(context, "卸载成功" + packageName,
                        Toast.LENGTH_LONG).show();
            }
            AllFileList.getIns().handleUnInstall(packageName, isInstall);
            handler.obtainMessage(2).sendToTarget();
        }
    }

    private void registerInstallReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so the filter matches them only when
        // this scheme is declared.
        intentFilter.addDataScheme("package");
        getActivity().registerReceiver(installReceiver, intentFilter);
    }

    private void unregisterInstallReceiver() {
        // The null check makes repeated calls do nothing until the receiver is registered again.
        if (installReceiver != null) {
            getActivity().unregisterReceiver(installReceiver);
            // registered again in onResume
            installReceiver = null;
        }
    }

    private void setupEmptyView() {
        View view = rootView.findViewById(R.id.empty_view_rl);
        TextView textView = (TextView) rootView.findViewById(R.id.empty_txt);
        textView.setText(getString(R.string.no_data));
        // The list then shows empty_view_rl whenever the adapter has no rows.
        listView.setEmptyView(view);
    }

    public void refresh() {
        // Before onCreateView has built the adapter there is nothing to refresh, so the call is
        // skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    public void setInfos(final List<FileInfo> infos) {
        // infos must not be null, because its size is read before anything else; a call made
        // before onCreateView is logged and the list is dropped.
        SkyWingLog.logDebug("game infos.size=" + infos.size());
        if (adapter == null) {
            SkyWingLog.logError("adapter == null");
            return;
        }
        adapter.setInfos(infos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SkyWingLog.logDebug("GameDownFragMent");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkyWingLog.logDebug("GameDownFragMent");
        // Restores the title under the same key that onSaveInstanceState writes.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("GameDownFragMent")) {
            title = savedInstanceState.getString("GameDownFragMent");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        SkyWingLog.logDebug("onCreateView");

        // The inflated view is kept across view recreations. A reused view can still be attached
        // to its old container, so it is detached first, because adding a view that already has a
        // parent throws.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.down_task_fragement,
                    container, false);
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // A new adapter is built on every view creation and is not given the list passed earlier
        // to setInfos.
        adapter = new DownlistAdapter(getActivity(), compClickListener);
        listView = (ListView) rootView.findViewById(R.id.down_task_listview);
        listView.setAdapter(adapter);
        setupEmptyView();

        installReceiver = new AppInstallReceiver();
        // Paired with the unregister in onPause; onResume registers it again after a pause.
        registerInstallReceiver();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DownloadFragMent");
        unregisterInstallReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("DownloadFragMent");
        // After the first onCreateView the receiver is already registered, so a new one is made
        // only after onPause has cleared it.
        if (installReceiver == null) {
            installReceiver = new AppInstallReceiver();
            registerInstallReceiver();
        }
        // Redraws rows that may have changed while the fragment was paused.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("GameDownFragMent", title);
    }
}
