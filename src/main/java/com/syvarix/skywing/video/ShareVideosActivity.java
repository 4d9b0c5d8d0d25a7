/*
 * Shows a paged list of shared videos from the server, marks each entry with its local download
 * state, and passes download actions on to a shared download helper. onCreate asks for page 1. The
 * HTTP handler passes the JSON reply, or on failure the cached JSON string, to a JsonTask. That
 * task parses in the background, puts earlier pages from the cache in front when loading more, and
 * joins the list with download rows by file URL. It saves the merged reply back to the cache, then
 * pushes the list to the adapter on the UI thread. The fields pageNumber, totalCount and
 * loadedFromNetwork are shared by the pull-up listener, the network callbacks and both background
 * tasks.
 */
package com.syvarix.skywing.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.api.ShareVideoApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.downloads.IDownloader;
import com.syvarix.skywing.downloads.ui.DownloadListActivity;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.ShareVideoResult;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the header buttons and as the IDownloader the adapter calls
 * back into, so each download action goes straight to the DownloadHelper.
 */
public class ShareVideosActivity extends BaseActivity implements View.OnClickListener, IDownloader {

    @ViewInjector(id = R.id.head_title)
    private TextView $head_title;

    @ViewInjector(click = true, id = R.id.head_back)
    private View $head_back;

    @ViewInjector(click = true, id = R.id.head_back_text)
    private View mHeadBackTxt;

    @ViewInjector(click = true, id = R.id.head_right_image)
    private Button mHeadRightBtn;

    PullToRefreshListView refreshListView;

    private ShareVideoApi shareVideoApi;

    private UpdateReceiver updateReceiver;

    private ListView listView;
    ShareVideoAdapter adapter;

    private DownloadHelper downloadHelper;
    private Cursor downloadCursor;
    private DownloadManager downloadManager;

    /**
     * Pages hold 10 items and are counted from 1. pageNumber is raised by GetDataTask, lowered
     * again in onFailure, and read by JsonTask to decide whether to merge cached items and whether
     * to scroll to the end.
     */
    private int pageSize = 10;
    private int pageNumber = 1;

    /**
     * Holds the server's "total" count. JsonTask writes it on a background thread and the pull-up
     * listener reads it. It stays 0 until a successful reply, so pulling up before then shows the
     * no-more-data message.
     */
    int totalCount = 0;

    /**
     * Always searches with an empty keyword and request type 1, which routes the reply to the
     * share-list parsing and cache file.
     */
    private void requestVideos(int pageSize, int pageNumber) {
        shareVideoApi.searchVideos("", pageNumber, pageSize,
                new VideoHttpResponseHandler(1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        $head_title.setText(getString(R.string.user_share));
        mHeadRightBtn.setVisibility(View.VISIBLE);

        downloadHelper = DownloadHelper.getInstance(getApplicationContext());
        downloadManager = downloadHelper.getDownloadManager();
        downloadCursor = downloadManager
                .query(new DownloadManager.Query());

        // The API and the adapter are created before the first request, so the reply has a list to
        // fill.
        shareVideoApi = new ShareVideoApi();
        initViews();
        requestVideos(pageSize, pageNumber);
        // The receiver redraws the list whenever a "com.syvarix.skywing.ContentChange" broadcast
        // arrives.
        registerUpdateReceiver();
    }

    private void initViews() {
        adapter = new ShareVideoAdapter(ShareVideosActivity.this, this);
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listView = refreshListView.getRefreshableView();
        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Loads another page only while fewer rows are shown than the server
                        // total. For example, with a total of 25 and 20 rows shown it fetches page
                        // 3; with 25 shown it posts message 1 after 500 ms, which shows the
                        // no-more-data text and ends the refresh spinner.
                        if (adapter.getCount() < totalCount) {
                            new GetDataTask().execute();
                        } else {
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                    }
                });
        listView.setAdapter(adapter);
        initEmptyView();
    }

    private void initEmptyView() {
        View emptyView = findViewById(R.id.empty_view_rl);
        TextView emptyShowText = (TextView) findViewById(R.id.empty_txt);
        emptyShowText.setText(getString(R.string.no_data));
        listView.setEmptyView(emptyView);
    }

    /**
     * Sends the next page request from its background thread. onPostExecute ends the pull-up
     * spinner once the request has been sent, not when the reply arrives.
     */
    class GetDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs on the background thread after a one-second pause. Page numbers start at 1, and
            // each pull-up asks for the next page (a failed one is stepped back in onFailure).
            pageNumber++;
            requestVideos(pageSize, pageNumber);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Call onRefreshComplete when the list has been refreshed.
            refreshListView.onRefreshComplete();
        }
    }

    private void registerUpdateReceiver() {
        updateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvarix.skywing.ContentChange");
        registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * The null check covers a destroy before registration, since unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterUpdateReceiver();
    }

    /**
     * Both outcomes go through a JsonTask. A success passes the parsed JSONObject, and a failure
     * passes the cached JSON string for the same request type.
     */
    private class VideoHttpResponseHandler extends
            JsonHttpResponseHandler {

        int requestType;

        public VideoHttpResponseHandler(int requestType) {
            this.requestType = requestType;
        }

        private void startTask(JSONObject result) {
            JsonTask jsonTask = new JsonTask(
                    requestType);
            jsonTask.execute(result);
        }

        @Override
        public void onFailure(Throwable error) {
            SkyWingLog.logError("login onFailure", error);
            // A later page that failed is asked for again by the next pull-up.
            if (pageNumber > 1) {
                pageNumber--;
            }
            // Only request type 1 has a cache file, "share_video_list", the same name that
            // parseResults writes to.
            String cacheFile = "";
            switch (requestType) {
                case 1:
                    cacheFile = "share_video_list";
                    break;
            }
            // Clearing the flag before the task runs stops the task from merging cached items into
            // the cached reply and from saving it back over itself.
            loadedFromNetwork = false;
            String cachedResult = FileUtil.getString(cacheFile);
            JsonTask jsonTask = new JsonTask(
                    requestType);
            jsonTask.execute(cachedResult);
        }

        @Override
        public void onSuccess(
                final JSONObject result) {
            loadedFromNetwork = true;
            startTask(result);
        }

    }

    /**
     * Set by the response handler before each JsonTask starts and read by that task. It marks
     * whether the reply came from the network or from the cache.
     */
    private boolean loadedFromNetwork;

    private class JsonTask extends
            AsyncTask<Object, Integer, Void> {

        private int requestType;

        public JsonTask(int type) {
            SkyWingLog.logDebug("name=" + Thread.currentThread().getName());
            this.requestType = type;
        }

        /**
         * Returns an empty array when the cached object has no "results".
         */
        private JSONArray readCachedArray() {
            String cachedResult = FileUtil.getString("share_video_list");
            JSONObject result = JSONObject.parseObject(cachedResult);
            JSONObject resultObject = result.getJSONObject("results");
            JSONArray results = new JSONArray();
            if (resultObject != null) {
                results = resultObject.getJSONArray("results");
            }
            return results;
        }

        /**
         * Starts empty, so a reply that has no status, no "results", or fails to parse still gives
         * the adapter an empty list rather than null.
         */
        List<ShareVideoResult> results = new ArrayList<ShareVideoResult>();

        /**
         * Reads "returnDto.status". When returnDto is missing, status stays false and parseResults
         * skips the server items, but still runs the download-table pass over an empty list.
         */
        private void handleResponse(JSONObject response) {
            if (response != null) {

                SkyWingLog.logDebug("sharevideo type=" + requestType + ":response.size="
                        + response.size());
                JSONObject returnDto = response.getJSONObject("returnDto");

                boolean status = false;

                if (returnDto != null) {
                    String returnCode = returnDto.getString("returnCode");
                    SkyWingLog.logDebug("returnCode=" + returnCode);

                    status = returnDto.getBooleanValue("status");
                }

                switch (requestType) {
                    case 1:
                        parseResults(status, response);
                        break;
                }

            }
        }

        /**
         * Fills results from "results.results", then walks every row of the downloads content
         * provider. Each row whose uri matches an item's file URL copies its size, status, bytes,
         * description and id onto that item.
         */
        private void parseResults(boolean status , JSONObject response) {
            if (status) {
                JSONObject resultObj = response.getJSONObject("results");
                if (resultObj != null) {
                    totalCount = resultObj.getIntValue("total");
                    JSONArray contents = resultObj.getJSONArray("results");
                    if (contents != null) {

                        // 把缓存中的数据放在结果前面
                        mergeCachedResults(contents);

                        results = JSON.parseArray(contents.toJSONString(),
                                ShareVideoResult.class);

                    }
                }
            }

            Cursor cursor = getContentResolver().query(
                    Downloads.CONTENT_URI, null, null, null, null);
            // A null or empty cursor skips the download join, leaving the items with whatever
            // download fields they were parsed with.
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    int idIndex = cursor
                            .getColumnIndexOrThrow("_id");
                    int statusColumnId = cursor
                            .getColumnIndexOrThrow("status");
                    int fileSizeIdx = cursor
                            .getColumnIndexOrThrow("total_bytes");
                    int currentBytesIdx = cursor
                            .getColumnIndexOrThrow("current_bytes");
                    int fileUrlIdx = cursor
                            .getColumnIndexOrThrow("uri");

                    int nameIdx = cursor
                            .getColumnIndexOrThrow("description");

                    // One buffer is reused for every matched row and cleared with setLength(0)
                    // before each path is built.
                    StringBuffer skyWingFilePath = new StringBuffer();

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String fileUrl = cursor.getString(fileUrlIdx);
                        // The cursor must advance before continue, or a row without a uri would
                        // repeat forever.
                        if (TextUtils.isEmpty(fileUrl)) {
                            cursor.moveToNext();
                            continue;
                        }

                        int downloadStatus = AllFileList.getIns().translateStatus(
                                cursor.getInt(statusColumnId));
                        long fileSize = cursor.getLong(fileSizeIdx);
                        long currentBytes = cursor.getLong(currentBytesIdx);
                        String name = cursor.getString(nameIdx);
                        long downloadId = cursor.getLong(idIndex);

                        // Every item with the same URL gets the row's values, so duplicate entries
                        // in the server list all show the same download state.
                        for (FileInfo fileInfo : results) {
                            if (fileUrl.equals(fileInfo.getFileUrl())) {
                                fileInfo.setFileSize(fileSize);
                                fileInfo.setDownloadStatus(downloadStatus);
                                fileInfo.setCurrentBytes(currentBytes);
                                fileInfo.setName(name);
                                fileInfo.setDownloadId(downloadId);
                                fileInfo
                                        .setFileName(FileUtil.getFileName(fileInfo
                                                .getFileUrl()));

                                // For status 8 the file is looked for under the SkyWing directory
                                // by its URL file name. If it is missing, the item is reset to
                                // status 1, 0 bytes and no download id, and the download record is
                                // removed so the stale entry does not come back.
                                if (fileInfo.getDownloadStatus() == 8) {
                                    skyWingFilePath.setLength(0);
                                    skyWingFilePath.append(FileUtil.getSkyWingDir()).append(File.separator).append(fileInfo.getFileName());
                                    String filePath = skyWingFilePath.toString();
                                    if (FileUtil.fileExists(filePath)) {
                                        fileInfo.setFilePath(filePath);
                                    } else {
                                        // 出现了文件被删除或者不在但是下载资源库中还标记为下载完成，此时应该让它显示为“”开始下载
                                        fileInfo.setDownloadStatus(1);
                                        fileInfo.setCurrentBytes(0);
                                        fileInfo.setName(name);
                                        fileInfo.setDownloadId(0);
                                        removeDownload(downloadId);
                                    }
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
            // Saves only network replies that produced items, so a cached fallback or an empty
            // page never overwrites the cache.
            if (loadedFromNetwork && !results.isEmpty()) {
                FileUtil.saveString("share_video_list",
                        response.toJSONString());
            }
        }

        private void removeDownload(long downloadId) {
            if (downloadManager != null) {

                downloadManager.remove(downloadId);

            }
        }

        // 加载更多时，把缓存中的数据放在结果前面
        private void mergeCachedResults(JSONArray contents) {
            // Merges only when a later page came from the network. Page 1, and any reply read back
            // from the cache, use the contents as they are.
            if (loadedFromNetwork && pageNumber > 1) {
                JSONArray cachedResults = readCachedArray();
                if (cachedResults != null) {
                    // Goes backwards and inserts at index 0 to keep the cached order. For example,
                    // cached [a,b] and page [c] give [b,c] after the first insert and [a,b,c]
                    // after the second.
                    for (int i = cachedResults.size() - 1; i >= 0; i--) {
                        contents.add(0, cachedResults.get(i));
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            // Accepts a JSONObject from the network or a String from the cache. Any other type
            // leaves response null, so handleResponse does nothing, yet progress is still
            // published and the adapter gets the empty list.
            Object obj = params[0];
            JSONObject response = null;
            if (obj instanceof JSONObject) {
                response = (JSONObject) obj;
            } else if (obj instanceof String) {
                response = JSONObject.parseObject((String) obj);
            }
            handleResponse(response);

            publishProgress(requestType);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            // Runs on the UI thread. After a later page it scrolls to the last row so the newly
            // added items come into view.
            if (integers[0] == 1) {
                if (adapter != null) {
                    adapter.setResults(results);

                    if (pageNumber > 1) {
                        listView.setSelection(adapter.getCount());
                    }

                }

                SkyWingLog.logDebug("share=" + results.size());
                // Also publishes the same list to the shared AllFileList.
                AllFileList.getIns().setShareVideo(results);

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both back views close the screen, and the right header button opens the download list.
        switch (v.getId()) {
            case R.id.head_back:
            case R.id.head_back_text:
                finish();
                break;
            case R.id.head_right_image:
                startActivity(new Intent(this, DownloadListActivity.class));
                break;
            default:
                break;
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvarix.skywing.ContentChange".equals(action)) {
                notifyUpdate();
            }
        }

        /**
         * Posts message 3 instead of touching the adapter here, so the redraw runs on the main
         * thread that the handler was created on.
         */
        private void notifyUpdate() {
            handler.sendEmptyMessage(3);

        }
    }

    /**
     * Message 1 ends a pull-up with nothing more to load. Messages 2 and 3 both only redraw the
     * current rows.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                showMsg(getString(R.string.no_more_data));
                refreshListView.onRefreshComplete();
            } else if (msg.what == 2) {
                refreshList();
            } else if (msg.what == 3) {
                refreshList();
            }
        }

    };

    /**
     * Only redraws the rows already in the adapter. It does not reload data from the server or the
     * download table.
     */
    public void refreshList() {
        if (adapter != null) {
            SkyWingLog.logDebug("");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void startDownload(String fileUrl, String name, String downloadFileName, String downId) {
        downloadHelper.startDownload(fileUrl, name, downloadFileName, downId);

    }

    @Override
    public void pauseDownload(long downloadId) {
        downloadHelper.pauseDownload(downloadId);

    }

    @Override
    public void resumeDownload(long downloadId) {
        downloadHelper.resumeDownload(downloadId);
    }

    @Override
    public void cancelDownload(long downloadId) {
        // Cancelling is done by removing the download through the helper.
        downloadHelper.removeDownload(downloadId);
    }

    @Override
    public void openFile(Context context, String filePath) {
        UnityPlayerNativeActivity.startUnityPlayer(this, "VIDEO",
                "file://" + filePath);

    }

}
