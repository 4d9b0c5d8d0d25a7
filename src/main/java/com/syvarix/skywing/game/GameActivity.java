/*
 * Shows a paged list of games with an advertisement pager above it, loaded through GameApi and
 * kept current by broadcast receivers. onCreate requests the first page and the ads, each with a
 * GameHttpResponseHandler whose type (1 for the game list, 2 for ads) is carried into a JsonTask;
 * on failure the handler falls back to the last response saved under that type's cache key.
 * JsonTask parses on a background thread, overlays rows from the Downloads provider and
 * installed-package state onto the FileInfo list, stores the list in AllFileList, and then hands
 * it to the list or ad adapter on the UI thread. Pulling up runs GetDataTask, which raises page
 * and requests the next page; the shared fields page, total and dataLoaded tie these steps
 * together. Package and content-change broadcasts post messages to the handler, which redraws the
 * list.
 */
package com.syvarix.skywing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.GameAdapter;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.downloads.ui.DownloadManagerActivity;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.JsonAdvertiseMentInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;
import com.syvarix.skywing.widget.viewpager.GameAdsFragmentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 软件的加载主界面
 * 
 */
public class GameActivity extends BaseActivity implements View.OnClickListener {

    @ViewInjector(id = R.id.head_title)
    private TextView headTitle;

    /**
     * The three fields flagged click = true are the views whose ids onClick handles.
     */
    @ViewInjector(click = true, id = R.id.head_back)
    private View headBack;

    @ViewInjector(click = true, id = R.id.head_right_image)
    private Button mHeadRightBtn;

    @ViewInjector(click = true, id = R.id.head_back_text)
    private View mHeadBackTxt;

    // 这些应用的下载信息
    private static DownloadManager downloadManager;
    GameAdapter adapter;
    PullToRefreshListView refreshListView;
    private ListView listView;

    private GameApi gameApi;

    private boolean dataLoaded;
    private GameAdsFragmentAdapter adsAdapter;

    private AppInstallReceiver installReceiver;
    private UpdateReceiver updateReceiver;

    /**
     * Rows asked for per request; the first page and every load-more page use the same size.
     */
    private int pageSize = 10;
    /**
     * Starts at 1, is raised by GetDataTask before each load-more request and lowered again when
     * that request fails. Pages above 1 turn on cache merging and scroll-to-end.
     */
    private int page = 1;
    
    /**
     * Row count reported by the server, set in parseGames; onPullUpToRefresh compares the adapter
     * count with it, so while it is still 0 no load-more request is started.
     */
    int total = 0;
    
    /**
     * Created with the activity on the UI thread, so messages posted from receivers or delayed
     * posts reach the adapter there. what 1 ends a pull that found no more rows; 2 (package added
     * or removed) and 3 (download content change, with the count in obj) only redraw the list.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showMsg(getString(R.string.no_more_data));
                refreshListView.onRefreshComplete();
            } else if(msg.what == 2) { // 应用安装或卸载
                refreshAdapter();
            } else if(msg.what == 3) { // 下载内容变化
                refreshAdapter();
            }
        };
    };

    /**
     * 加载列表
     * 
     * @param pagesize
     * @param pageIndex
     */
    private void loadPage(int pagesize, int pageIndex) {
        // The empty first argument goes to searchApps as the search text; the response arrives in
        // a type-1 handler, which routes it to game-list parsing.
        gameApi.searchApps("", pageIndex, pagesize,
                new GameHttpResponseHandler(1));
    }

    private void registerReceivers() {
        registerInstallReceiver();
        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        // Custom action; UpdateReceiver checks the same string before acting on a broadcast.
        filter.addAction("com.syvarix.skywing.ContentChange");
        registerReceiver(updateReceiver, filter);
    }

    private void registerInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);
    }

    /**
     * A receiver that was never created is skipped rather than unregistered.
     */
    private void unregisterReceivers() {
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    private void initViews() {
        // downloadManager must already be set here, which onCreate does just before calling this
        // method.
        adapter = new GameAdapter(this,downloadManager);
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listView = refreshListView.getRefreshableView();
        
     // Set a listener to be invoked when the list should be refreshed.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            
            // Pull-down does nothing; only pull-up loads more data.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with 10 rows shown and total 25, GetDataTask requests the next page;
                // with 25 of 25, message 1 is posted after 500 ms to show the no-more-data text
                // and end the refresh animation.
                if (adapter.getCount() < total) {
                    new GetDataTask().execute();
                } else {
                    // 没有更多数据
                    handler.sendEmptyMessageDelayed(1, 500);
                }
            }
            
        });
        listView.setAdapter(adapter);
        initEmptyView();
    }
    
    /**
     * The ListView shows this view whenever the adapter has no rows, for example before the first
     * page arrives.
     */
    private void initEmptyView() {
        View emptyView=findViewById(R.id.empty_view_rl);
        TextView txt=(TextView) findViewById(R.id.empty_txt);
        txt.setText(getString(R.string.no_data));
        listView.setEmptyView(emptyView);
    }

    /**
     * Only redraws the rows the adapter already holds; nothing is reloaded, and a null adapter
     * (before initViews) is ignored.
     */
    public void refreshAdapter() {
        if(adapter != null) {
            SkyWingLog.logDebug("");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
            case R.id.head_back_text:
                finish();
                break;
            case R.id.head_right_image:
                startActivity(new Intent(this, DownloadManagerActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headTitle.setText(getString(R.string.game));
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setBackgroundResource(R.drawable.head_down_default);
        
        // gameApi and downloadManager must exist before initViews and loadPage use them.
        gameApi = new GameApi();
        // downloadManager is static, so every instance of this activity shares the value assigned
        // last.
        downloadManager = DownloadHelper.getInstance(this).getDownloadManager();
        initViews();
        adsAdapter = new GameAdsFragmentAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.market_pager)).setAdapter(adsAdapter);
        // 加载数据
        loadPage(pageSize, page);
        // The ads request is sent without waiting for the first page; each response is parsed by
        // its own JsonTask.
        gameApi.getAds(AdsImageInfo.TYPE_GAME, new GameHttpResponseHandler(2));
        
        // Receivers are created and registered only after the views exist; onDestroy unregisters
        // them.
        installReceiver = new AppInstallReceiver();
        updateReceiver = new UpdateReceiver();
        registerReceivers();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * type tells what the response is: 1 for a game-list page, 2 for ads. It picks both the cache
     * key used on failure and the parser in JsonTask.
     */
    private class GameHttpResponseHandler extends JsonHttpResponseHandler {
        int type;
        
        public GameHttpResponseHandler(int type) {
            super();
            this.type = type;
        }

        private void parseResponse(JSONObject response) {
            new JsonTask(type).execute(response);
        }

        @Override
        public void onFailure(Throwable error) {
            SkyWingLog.logError("login onFailure", error);
            // These are the same keys parseAds and parseGames save under, so the fallback replays
            // the last saved response of that kind.
            String cacheKey=type==2?"game_ads_list":"game_list";
            // With dataLoaded false, JsonTask neither saves the replayed copy again nor prepends
            // cached rows to it.
            dataLoaded = false;
            // A failed load-more page is asked for again on the next pull.
            if (type == 1 && page > 1) {
                page--;
            }
            // The cached text is parsed later, in JsonTask.doInBackground, off the UI thread.
            String response=FileUtil.getString(cacheKey);
            new JsonTask(type).execute(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // With dataLoaded true, JsonTask may save this response and, for pages above 1, put
            // the cached rows in front of it.
            dataLoaded = true;
            parseResponse(response);
        }
    }

    /**
     * Updates install state in AllFileList for the added or removed package, then asks the handler
     * to redraw the list.
     */
    private class AppInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean install = false;
            String action = intent.getAction();
            // For a package: URI the scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            SkyWingLog.logDebug("packageName=" + packageName);
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // 安装
                install = true;
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // 卸载
                Toast.makeText(context, "卸载成功" + packageName, Toast.LENGTH_LONG).show();
                install = false;
            }
            AllFileList.getIns().handleUnInstall(packageName, install);
            handler.obtainMessage(2).sendToTarget();
        }
    }
    
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SkyWingLog.logDebug("threadName="+Thread.currentThread().getName());
            if("com.syvarix.skywing.ContentChange".equals(action)) {
                // count travels to the handler as msg.obj, where message 3 only triggers a redraw.
                int count = intent.getIntExtra("count", 0);
                handler.obtainMessage(3, count).sendToTarget();
            }
        }
    }

    /**
     * Parses one response, a JSONObject from the network or a cached String, off the UI thread,
     * fills files or adsImages according to type, and hands them to the adapters in
     * onProgressUpdate. Both lists start empty, so a response that yields nothing clears the
     * adapter's rows.
     */
    private class JsonTask extends AsyncTask<Object, Integer, Void> {
        List<FileInfo> files;
        List<AdsImageInfo> adsImages;
        private int type;

        public JsonTask(int type) {
            SkyWingLog.logDebug("name=" + Thread.currentThread().getName());
            this.type = type;
            files = new ArrayList<FileInfo>();
            adsImages=new ArrayList<AdsImageInfo>();
        }
        
        /**
         * Reads the last saved game-list response and returns its resultObj.results, or an empty
         * array when resultObj is missing.
         */
        private JSONArray loadLocalList() {
            String response=FileUtil.getString("game_list");
            JSONObject jObj=JSONObject.parseObject(response);
            JSONObject resultObj=jObj.getJSONObject("resultObj");
            JSONArray results=new JSONArray();
            if (resultObj!=null) {
                results=resultObj.getJSONArray("results");
            }
            return results;
        }

        private void cancelDownload(long downloadId) {
            if (downloadManager != null) {
                downloadManager.remove(downloadId);
            }
        }
        
        /**
         * For a fresh network page above 1, puts the saved rows in front of the new page so the
         * list keeps the earlier pages. Walking the cache from its end and inserting each row at
         * index 0 keeps its order: cache [a, b] and page [c] become [a, b, c].
         */
        private void mergeLocalCache(final JSONArray results) {
            if (dataLoaded && page>1) {
                JSONArray localResults=loadLocalList();
                if (localResults!=null) {
                    int pos=localResults.size()-1;
                    for (int i = pos; i >=0; i--) {
                        results.add(0, localResults.get(i));
                    }
                }
            }
        }
        /**
         * isuccess comes from returnDto.status and stays false when returnDto is missing; a null
         * response is skipped, and a type other than 1 or 2 parses nothing.
         */
        private void handleResult(JSONObject response) {
            if (response != null) {
                SkyWingLog.logDebug("game type=" + type + ":response.size=" + response.size());
                JSONObject jReturnDto = response.getJSONObject("returnDto");
                String msg = getString(R.string.failed);
                boolean isuccess = false;
                if (jReturnDto != null) {
                    String returnCode = jReturnDto.getString("returnCode");
                    msg = jReturnDto.getString("returnDesc");
                    SkyWingLog.logDebug("returnCode=" + returnCode);
                    isuccess = jReturnDto.getBooleanValue("status");
                }
                switch (type) {
                    case 1:
                        parseGames(isuccess, response);
                        break;
                    case 2:
                        parseAds(isuccess, response);
                        break;
                }
            }
        }

        /**
         * An advertisement entry may list several comma-separated image URLs, and each URL becomes
         * its own AdsImageInfo copying the entry's outTime, remark and resourceId. Example: imgs
         * "u1,u2" yields two images; an empty imgs yields none.
         */
        private void parseAds(boolean isuccess, final JSONObject response) {
            if (isuccess) {
                JSONObject jResultObj = response.getJSONObject("resultObj");
                if (jResultObj != null) {
                    JSONArray results = jResultObj.getJSONArray("results");
                    if (results != null && !results.isEmpty()) {
                        List<JsonAdvertiseMentInfo> advertiseMents = JSON.parseArray(results + "", JsonAdvertiseMentInfo.class);
                        for (JsonAdvertiseMentInfo info : advertiseMents) {
                            String imgUrls=info.getImgs();
                            String[] urls=new String[0];
                            if (!TextUtils.isEmpty(imgUrls)) {
                                urls=imgUrls.split(",");
                            }
                            for (int i = 0; i < urls.length; i++) {
                                AdsImageInfo adsImageInfo=new AdsImageInfo();
                                adsImageInfo.setUrl(urls[i]);
                                adsImageInfo.setOutTime(info.getOutTime());
                                adsImageInfo.setRemark(info.getRemark());
                                adsImageInfo.setResourceId(info.getResourceId());
                                adsImageInfo.setResourceType(AdsImageInfo.TYPE_GAME);
                                adsImages.add(adsImageInfo);
                            }
                        }
                        // Only a network response that produced at least one image is saved, so a
                        // cached replay or an empty result never overwrites the saved copy.
                        if (dataLoaded && !adsImages.isEmpty()) {
                            FileUtil.saveString("game_ads_list", response.toJSONString());
                        }
                    }
                }
            } else {
                SkyWingLog.logError("ads isuccess == false");
            }
        }

        /**
         * Builds files from the page, overlays each matching download row and the installed state,
         * and replaces AllFileList's games with the result. When isuccess is false, files stays
         * empty and AllFileList's games are still cleared.
         */
        private void parseGames(boolean isuccess, final JSONObject response) {
            if (isuccess) {
                JSONObject jResultObj = response.getJSONObject("resultObj");
                if (jResultObj != null) {
                    // total feeds the pull-up check in onPullUpToRefresh.
                    total = jResultObj.getIntValue("total");
                    JSONArray results = jResultObj.getJSONArray("results");
                    if (results != null) {
                        mergeLocalCache(results);
                        files = JSON.parseArray(results.toJSONString(), FileInfo.class);

                    }
                }
            }
            // Every row of the Downloads provider is read and matched to list items by download
            // URL.
            Cursor cursor = getContentResolver().query(Downloads.CONTENT_URI, null, null, null, null);
            // 正在下载的应用
            if(cursor != null && cursor.getCount() > 0) {
                try {
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    int statusIndex = cursor.getColumnIndexOrThrow("status");
                    int totalIndex = cursor.getColumnIndexOrThrow("total_bytes");
                    int currIndex = cursor.getColumnIndexOrThrow("current_bytes");
                    int uriIndex = cursor.getColumnIndexOrThrow("uri");
                    int nameIndex = cursor.getColumnIndexOrThrow("description");
                    StringBuffer sb = new StringBuffer();
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        String uri = cursor.getString(uriIndex);
                        // A row without a URI cannot match any item and is skipped.
                        if(!TextUtils.isEmpty(uri)) {
                            int	downloadstatus = AllFileList.getIns().translateStatus(cursor.getInt(statusIndex));
                            // This local total hides the activity field of the same name; it holds
                            // the download's byte size.
                            long total = cursor.getLong(totalIndex);
                            long currBytes = cursor.getLong(currIndex);
                            String name = cursor.getString(nameIndex);
                            long downId = cursor.getLong(idIndex);
                            for (FileInfo f : files) {
                                if(uri.equals(f.getFileUrl())) {
                                    f.setFileSize(total);
                                    f.setDownloadStatus(downloadstatus);
                                    f.setCurrentBytes(currBytes);
                                    f.setName(name);
                                    f.setDownloadId(downId);
                                    f.setFileName(FileUtil.getFileName(f.getFileUrl()));
                                    // For status 8 the APK is looked for in the SkyWing directory
                                    // under the file name taken from the URL; if it is gone, the
                                    // item is reset to status 1 with no bytes and no download id,
                                    // and its download row is removed.
                                    if(f.getDownloadStatus() == 8) {
                                        sb.setLength(0);
                                        sb.append(FileUtil.getSkyWingDir()).append(File.separator).append(f.getFileName());
                                        String apkPath = sb.toString();
                                        if(FileUtil.fileExists(apkPath)) {
                                            f.setFilePath(apkPath);
                                        } else {
                                            // 不存在相应的安装文件，可能文件已经被删除
                                            f.setDownloadStatus(1);
                                            f.setCurrentBytes(0);
                                            f.setName(name);
                                            f.setDownloadId(0);
                                            cancelDownload(downId);
                                        }
                                    }
                                }
                                // 已安装的应用
                                boolean installed = FileUtil.isPackageInstalled(f.getAndroidPackName());
                                if(installed) {
                                    f.setInstalled(installed);
                                    f.setDownloadStatus(8);
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    // The cursor is closed even if a column lookup throws.
                    cursor.close();
                }
            } else {
                // With no download rows, only the installed state is applied.
                for (FileInfo f : files) {
                    // 只是设置已安装的应用信息
                    boolean installed = FileUtil.isPackageInstalled(f.getAndroidPackName());
                    if(installed) {
                        f.setInstalled(installed);
                        f.setDownloadStatus(8);
                    }
                }
            }
            // The game list is replaced, not appended to; after a merge, files already holds the
            // earlier pages.
            AllFileList.getIns().clearGames();
            SkyWingLog.logDebug("gameSize=" + files.size());
            AllFileList.getIns().addGameFile(files);
            // Only a network response with at least one game is saved, so a cached replay or an
            // empty page keeps the saved copy.
            if (dataLoaded && !files.isEmpty()) {
                FileUtil.saveString("game_list", response.toJSONString());
            }
        }

        /**
         * Accepts a JSONObject from onSuccess or a String from the cache; any other value leaves
         * object null, which handleResult skips, yet progress is still published so the adapter
         * receives the empty lists.
         */
        @Override
        protected Void doInBackground(Object... response) {
            if (response != null && response.length != 0) {
                Object obj=response[0];
                JSONObject object=null;
                if (obj instanceof JSONObject) {
                    object=(JSONObject) obj;
                } else if (obj instanceof String) {
                    object=JSONObject.parseObject((String)obj);
                }
                handleResult(object);
                // Publishing the type moves delivery to onProgressUpdate, which runs on the UI
                // thread where adapters may be touched.
                this.publishProgress(type);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int type = values[0];
            if (type == 1) {
                if (adapter != null) {
                    adapter.setFiles(files);
                    // For pages above 1 the selection moves to the position equal to the count,
                    // scrolling the list to its end where the new rows are.
                    if (page>1) {
                        listView.setSelection(adapter.getCount());
                    }
                }
            } else if (type == 2) {
                if (adsAdapter != null) {
                    adsAdapter.setAdsInfos(adsImages);
                }
            }
        };
    }

    /**
     * Runs one load-more: waits one second off the UI thread, raises page and sends the request,
     * then ends the pull animation. The animation ends once the request is sent, before its
     * response is parsed by a GameHttpResponseHandler and JsonTask.
     */
    class GetDataTask extends AsyncTask<Void, Void, Void> {

        protected Void loadMore(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // page is raised before the request; onFailure lowers it again for a failed type-1
            // response.
            page++;
            loadPage(pageSize, page);
            return null;
        }

        protected void onLoadDone(Void result) {
            // Call onRefreshComplete when the list has been refreshed.
            refreshListView.onRefreshComplete();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadMore(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadDone(result);
        }
    }

}
