/*
 * Shows a paged grid of videos above a pager of ads, fetched through VideoApi, and falls back to
 * the last saved JSON body when a request fails. HTTP callbacks pass the raw JSON to a worker
 * looper thread. That thread parses it, merges in download rows and on-disk checks, refills the
 * shared AllFileList, and posts the finished lists back to uiHandler on the main thread. Message
 * codes tie the two handlers together: 1 and 2 carry videos and ads, 4 redraws the grid, 8 and 16
 * end a pull-up, and 16 sent to the worker fetches the next page. The worker is started in
 * onCreate ahead of the first requests, and its looper is quit in onDestroy.
 */
package com.syvarix.skywing.video;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.VideoAdapter;
import com.syvarix.skywing.api.VideoApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.downloads.ui.DownloadManagerActivity;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.JsonAdvertiseMentInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshGridView;
import com.syvarix.skywing.widget.viewpager.VideoAdsFragmentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频（废弃）
 */
@Deprecated
public class VideoActivity extends BaseActivity implements View.OnClickListener {

    private VideoApi videoApi;

    /**
     * Pull-to-refresh wrapper around the grid. A pull-up asks for the next page, and uiHandler
     * codes 8 and 16 both end its refresh.
     */
    PullToRefreshGridView refreshGrid;
    /**
     * Inner GridView of refreshGrid. It is moved to its end when a later page arrives.
     */
    private GridView gridView;
    VideoAdapter adapter;
    VideoAdsFragmentAdapter adsAdapter;

    @ViewInjector(id = R.id.head_title)
    private TextView $head_title;

    @ViewInjector(id = R.id.head_back, click = true)
    private View $head_back;

    @ViewInjector(id = R.id.head_back_text, click = true)
    private View mHeadBackTxt;

    @ViewInjector(id = R.id.head_right_image, click = true)
    private Button mHeadRightBtn;

    /**
     * Number of videos requested per page.
     */
    int pageSize = 9;
    /**
     * Current page, starting at 1. The worker raises it before each pull-up fetch, and onFailure
     * lowers it again when that fetch fails.
     */
    int pageNumber = 1;
    /**
     * Total video count from the last successful list response. The pull-up handler compares the
     * adapter count against it to decide whether more pages exist.
     */
    int totalCount = 0;

    /**
     * True after a live response and false after a failure that falls back to the cache. It
     * decides whether parsed data is saved back to the cache and whether cached earlier pages are
     * put in front of a new page.
     */
    boolean loaded;

    /**
     * Both back views close the screen, and the right header image opens the download manager.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_back:
            case R.id.head_back_text:
                finish();
                break;

            case R.id.head_right_image:
                Intent intent = new Intent(this, DownloadManagerActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity. The worker posts here so that views are only touched on that thread.
     */
    Handler uiHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    List<FileInfo> videos = (List<FileInfo>) msg.obj;
                    showVideos(videos);
                    break;

                case 2:
                    if (adsAdapter != null) {
                        List<AdsImageInfo> ads = (List<AdsImageInfo>) msg.obj;
                        adsAdapter.setAds(ads);
                    }
                    break;

                // Posted after markLocalVideos has run, so the grid redraws with the checked
                // download state.
                case 4:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;

                // Arrives 500 ms after a pull-up when every page is already shown.
                case 8:
                    showMsg(getString(R.string.no_more_data));
                    refreshGrid.onRefreshComplete();
                    break;

                // Sent by the worker once it has issued the next page request. The spinner stops
                // before that page's data comes back.
                case 16:
                    refreshGrid.onRefreshComplete();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Searches with an empty keyword. The reply goes to a type-1 handler, which routes it to the
     * worker as a video message.
     */
    final void loadVideos(int pageSize, int pageNumber) {
        HttpResponseHandler response = new HttpResponseHandler(1);
        videoApi.searchVideos("", pageNumber, pageSize, response);
    }

    /**
     * Bridges VideoApi callbacks to the worker thread. It uses the request type (1 for videos, 2
     * for ads) as the message code.
     */
    private class HttpResponseHandler extends JsonHttpResponseHandler {

        int requestType;

        public HttpResponseHandler(int requestType) {
            this.requestType = requestType;
        }

        @Override
        public void onSuccess(JSONObject data) {
            loaded = true;
            // The JSONObject goes to the worker, so all parsing happens off the main thread.
            looperThread.handler.obtainMessage(requestType, data).sendToTarget();
        }

        @Override
        public void onFailure(Throwable error) {
            SkyWingLog.logError("Video type=" + requestType, error);
            // A later video page that failed is asked for again by the next pull-up.
            if (requestType == 1 && pageNumber > 1) {
                pageNumber -= 1;
            }
            // Instead of the live body, the last saved body for this type is sent as a String. The
            // worker parses it the same way.
            String cacheKey;
            if (requestType == 2) {
                cacheKey = "video_ads_list";
            } else {
                cacheKey = "video_list";
            }
            // Cleared so that the cached body is neither saved again nor given cached earlier
            // pages in front of it.
            loaded = false;
            if (!TextUtils.isEmpty(cacheKey)) {
                String body = FileUtil.getString(cacheKey);
                looperThread.handler.obtainMessage(requestType, body).sendToTarget();
            }
        }

    }

    /**
     * Replaces the adapter data with the whole list. For later pages that list already holds the
     * earlier pages, so the selection moves to the end of the grid.
     */
    private void showVideos(List<FileInfo> videos) {
        if (adapter != null) {
            adapter.setFiles(videos);
            if (pageNumber > 1) {
                gridView.setSelection(adapter.getCount());
            }
        }
    }

    /**
     * Worker thread that runs a Looper. Its handler parses responses and does the provider query
     * and MD5 checks off the main thread. The videos and ads fields hold the lists built for the
     * latest message of each type.
     */
    class LooperThread extends Thread {
        public Handler handler;

        List<FileInfo> videos = new ArrayList<FileInfo>();

        List<AdsImageInfo> ads = new ArrayList<AdsImageInfo>();

        @Override
        public void run() {
            Thread.currentThread().setName("VideoThread");
            // The looper must be prepared before the Handler is created, so that the Handler binds
            // to this thread. Looper.loop() then blocks and runs messages until onDestroy quits
            // the looper.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int type = msg.what;
                    // Code 16 comes from a pull-up. The one-second pause runs on this thread, and
                    // the page number is raised before the request so the request uses the new
                    // page.
                    if (type == 16) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException error) {
                        }
                        pageNumber += 1;
                        loadVideos(pageSize, pageNumber);
                        uiHandler.obtainMessage(16).sendToTarget();
                        return;
                    }
                    // Live callbacks pass a JSONObject and cache fallbacks pass a String. Anything
                    // else gives null, and handleResponse then drops the message.
                    JSONObject json = parseMessageBody(msg.obj);
                    handleResponse(type, json);
                }

                private JSONObject parseMessageBody(Object object) {
                    JSONObject json = null;
                    if (object instanceof JSONObject) {
                        json = (JSONObject) object;
                    } else if (object instanceof String) {
                        json = JSONObject.parseObject((String) object);
                    }
                    return json;
                }

                private void handleResponse(int type, JSONObject json) {
                    if (null == json) {
                        return;
                    }
                    // A missing returnDto or a false status counts as failure, and the parse
                    // methods then leave their lists empty.
                    JSONObject returnDto = json.getJSONObject("returnDto");
                    boolean success = false;
                    if (null != returnDto) {
                        String code = returnDto.getString("returnCode");
                        SkyWingLog.logDebug("returnCode=" + code + ":thread=" + Thread.currentThread().getName());
                        success = returnDto.getBooleanValue("status");
                    }
                    switch (type) {
                        case 1:
                            // Each message gets a fresh list, so a list already posted to the UI
                            // is not changed later by this thread.
                            videos = new ArrayList<FileInfo>();
                            parseVideos(success, json);
                            uiHandler.obtainMessage(type, videos).sendToTarget();
                            break;

                        case 2:
                            ads = new ArrayList<AdsImageInfo>();
                            parseAds(success, json);
                            uiHandler.obtainMessage(type, ads).sendToTarget();
                            break;

                        default:
                            break;
                    }
                    // Code 4 asks the grid to redraw after the disk checks below have updated the
                    // shared videos.
                    if (type == 1) { // 檢查視頻是否被下载過
                        markLocalVideos();
                        uiHandler.obtainMessage(4).sendToTarget();
                    }
                }

                /**
                 * @param json 在線或緩存的廣告數據
                 */
                private void parseAds(boolean success, JSONObject json) {
                    // Each advert's imgs string is split on commas, and every URL becomes one
                    // entry. Example: advert A with imgs a,b and another remark, then advert B
                    // with imgs c and the avr_ads remark, gives [c, a, b], with c typed as virtual
                    // actor. When no entry matches, a virtual-actor placeholder goes first
                    // instead.
                    if (success) {
                        JSONObject result = json.getJSONObject("resultObj");
                        boolean matchAVR = false; // 線上是否有avr_ads廣告
                        if (null != result) {
                            JSONArray items = result.getJSONArray("results");
                            if (null != items) {
                                List<JsonAdvertiseMentInfo> adsJsonList = JSON.parseArray("" + items, JsonAdvertiseMentInfo.class);
                                for (JsonAdvertiseMentInfo advert : adsJsonList) {
                                    String imgs = advert.getImgs();
                                    String[] urlArr = imgs.split(",");
                                    for (int i = 0; i < urlArr.length; i++) {
                                        AdsImageInfo ads = new AdsImageInfo();
                                        ads.setUrl(urlArr[i]);
                                        ads.setOutTime(advert.getOutTime());
                                        ads.setRemark(advert.getRemark());
                                        ads.setResourceId(advert.getResourceId());
                                        ads.setResourceType(AdsImageInfo.TYPE_VIDEO);
                                        if (getString(R.string.avr_ads).equals(ads.getRemark())) {
                                            matchAVR = true;
                                            LooperThread.this.ads.add(0, ads); // 放在第一位，保證avr_ads廣告顯示在第一个
                                            ads.setResourceType(AdsImageInfo.TYPE_VIRTUAL_ACTOR); // avr_ads廣告類型
                                        } else {
                                            LooperThread.this.ads.add(ads);
                                        }
                                    }
                                }
                                // This is checked before the placeholder is added, so an online
                                // response with no adverts is not cached.
                                if (loaded && !LooperThread.this.ads.isEmpty()) {
                                    FileUtil.saveString("video_ads_list", json.toJSONString()); // 緩存線上廣告數據
                                }
                                if (!matchAVR) {
                                    AdsImageInfo ads = new AdsImageInfo();
                                    ads.setUrl(AdsImageInfo.VIRTUAL_ACTOR);
                                    ads.setResourceType(AdsImageInfo.TYPE_VIRTUAL_ACTOR); // avr_ads廣告類型
                                    LooperThread.this.ads.add(0, ads); // 放在第一位
                                }
                            }
                        }
                    } else {
                        SkyWingLog.logError("load video ads failed");
                    }
                }

                /**
                 * 檢查視頻文件是否存在
                 */
                private void markLocalVideos() {
                    // Works on the shared AllFileList videos. A file counts as present only if its
                    // MD5 under the SkyWing directory matches fileMd5, compared
                    // case-insensitively; it then gets its path and status 8. Videos that don't
                    // match keep the status set earlier.
                    List<FileInfo> videos = AllFileList.getIns().getVideos();
                    String rootPath = FileUtil.getSkyWingDir();
                    StringBuffer sb = new StringBuffer();
                    for (FileInfo video : videos) {
                        video.setFileName(FileUtil.getFileName(video.getFileUrl()));
                        sb.setLength(0);
                        sb.append(rootPath).append(File.separator).append(video.getFileName());
                        String filePath = sb.toString(); // 完整文件路径
                        String md5Code = FileUtil.computeFileDigest(filePath); // 用md5校验文件正确性
                        if (!TextUtils.isEmpty(md5Code) && md5Code.equalsIgnoreCase(video.getFileMd5())) {
                            video.setFilePath(filePath);
                            video.setDownloadStatus(8);
                        }
                    }
                }

                private void parseVideos(boolean success, JSONObject json) {
                    if (success) {
                        JSONObject result = json.getJSONObject("results");
                        if (null != result) {
                            // totalCount only changes on success with a results object.
                            totalCount = result.getIntValue("total");
                            JSONArray video = result.getJSONArray("videoResults");
                            if (null != video) {
                                // For later live pages, the cached list of earlier pages goes in
                                // front of this page's items. Because video is the array held in
                                // json, the json saved below then holds every page so far.
                                // Example: page 1 saves 9 items, and page 2 adds 9 more, so 18 are
                                // shown and 18 saved.
                                prependCachedVideos(video);
                                // This replaces the empty list with a new one, and that new list
                                // is what handleResponse posts to the UI. On failure, or when a
                                // field is missing, the list stays empty, and AllFileList is still
                                // emptied below.
                                videos = JSON.parseArray(video.toJSONString(), FileInfo.class);
                            }
                        }
                    }
                    // Download rows are merged before the list replaces the contents of the shared
                    // AllFileList.
                    matchDownloadStatus(videos);
                    AllFileList.getIns().clearVideos();
                    AllFileList.getIns().addVideoFile(videos);
                    if (loaded && !videos.isEmpty()) { // 緩存線上數據
                        FileUtil.saveString("video_list", json.toJSONString());
                    }
                }

                private void prependCachedVideos(JSONArray video) {
                    // Cached data is never stacked onto cached data, and page 1 needs nothing in
                    // front of it.
                    if (!loaded) { // 無線上數據
                        return;
                    }
                    if (pageNumber <= 1) { // 第一頁
                        return;
                    }
                    JSONArray items = loadCachedVideos();
                    if (null != items) {
                        int size = items.size();
                        // Walking backwards while inserting at index 0 keeps the cached order.
                        // Cached [a, b] before new [c] gives [b, c], then [a, b, c].
                        for (int position = size - 1; position >= 0; position--) {
                            video.add(0, items.get(position)); // 插入在第一位
                        }
                    }
                }

                // Returns an empty array when the cached body parses to null, and null when the
                // cached results lack videoResults. The caller checks for null.
                private JSONArray loadCachedVideos() {
                    JSONArray array = new JSONArray();
                    String body = FileUtil.getString("video_list");
                    JSONObject json = JSONObject.parseObject(body);
                    if (null != json) {
                        JSONObject result = json.getJSONObject("results");
                        if (null != result) {
                            array = result.getJSONArray("videoResults");
                        }
                    }
                    return array;
                }

                /**
                 * 下载状态对照 videos：视频列表
                 */
                private void matchDownloadStatus(List<FileInfo> videos) {
                    // Every download row is read and matched to videos by exact URL.
                    // getColumnIndexOrThrow throws if any of these columns is absent, and the
                    // finally block still closes the cursor.
                    Cursor cursor = getContentResolver().query(Downloads.CONTENT_URI, null, null, null, null);
                    if (null != cursor) {
                        try {
                            int idIndex = cursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID);
                            int statusIndex = cursor.getColumnIndexOrThrow("status");
                            int totalSizeIndex = cursor.getColumnIndexOrThrow("total_bytes");
                            int currentSizeIndex = cursor.getColumnIndexOrThrow("current_bytes");
                            int urlIndex = cursor.getColumnIndexOrThrow("uri");
                            int nameIndex = cursor.getColumnIndexOrThrow("description");
                            StringBuffer sb = new StringBuffer();
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                String url = cursor.getString(urlIndex); // UM-S129.rmvb的下載地址
                                // Rows with no uri cannot match a video, so they are skipped.
                                if (TextUtils.isEmpty(url)) {
                                    continue;
                                }
                                int status = cursor.getInt(statusIndex);
                                status = AllFileList.getIns().translateStatus(status); // 轉換成內部的下载状态
                                long totalSize = cursor.getLong(totalSizeIndex);
                                long currentSize = cursor.getLong(currentSizeIndex);
                                String saveName = cursor.getString(nameIndex); // saveName为UM-S129.rmvb
                                long downloadId = cursor.getLong(idIndex);
                                // A URL can match more than one video, and each match takes this
                                // row's values. A later row with the same URL overwrites an
                                // earlier one.
                                for (FileInfo video : videos) {
                                    if (url.equals(video.getFileUrl())) {
                                        video.setDownloadId(downloadId);
                                        video.setFileSize(totalSize);
                                        video.setDownloadStatus(status);
                                        video.setCurrentBytes(currentSize);
                                        video.setName(saveName); // 重置为UM-S129.rmvb
                                        video.setFileName(FileUtil.getFileName(video.getFileUrl()));
                                        // A row at status 8 whose file is missing is reset to
                                        // status 1 with no progress and no id, and its download
                                        // record is removed.
                                        if (video.getDownloadStatus() == 8) { // 可能被誤刪除了
                                            sb.setLength(0);
                                            sb.append(FileUtil.getSkyWingDir());
                                            sb.append(File.separator);
                                            sb.append(video.getFileName());
                                            String filePath = sb.toString();
                                            if (FileUtil.fileExists(filePath)) {
                                                video.setFilePath(filePath);
                                                // This continue moves on to the next video, and the
                                                // row's status is kept.
                                                continue;
                                            }
                                            video.setDownloadStatus(1);
                                            video.setCurrentBytes(0);
                                            video.setName(saveName); // 重置為UM-S129.rmvb
                                            video.setDownloadId(0);
                                            cancelDownload(downloadId); // 刪除下載紀錄
                                        }
                                    }
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // Removes the record from the download manager by its id.
                private void cancelDownload(long id) {
                    DownloadHelper.getInstance(getApplicationContext()).getDownloadManager().remove(id);
                }

            };
            Looper.loop();
        }
    };

    LooperThread looperThread;

    private void initViews() {
        refreshGrid = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        gridView = refreshGrid.getRefreshableView();
        refreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Example: with totalCount 20 and 18 items shown, the worker fetches the next
                // page. At 20 or more, the no-more-data notice shows after 500 ms.
                if (adapter.getCount() < totalCount) {
                    // Sent to the worker so the pause and the page increment happen off the main
                    // thread.
                    looperThread.handler.obtainMessage(16).sendToTarget();
                } else {
                    uiHandler.sendEmptyMessageDelayed(8, 500);
                }
            }

        });
        initEmptyView();
    }

    /**
     * Puts the no-data text into the empty view and hands that view to refreshGrid.
     */
    private void initEmptyView() {
        View empty = findViewById(R.id.empty_view_rl);
        String message = getString(R.string.no_data);
        TextView text = (TextView) findViewById(R.id.empty_txt);
        text.setText(message);
        refreshGrid.setEmptyView(empty);
    }

    /**
     * Starts the worker only if it is not already running. A null field is only logged.
     */
    private void startLooperThread() {
        if (null == looperThread) {
            SkyWingLog.logError("mThread == null");
        } else {
            if (!looperThread.isAlive()) {
                looperThread.start();
                SkyWingLog.logDebug("--------Video Thread.start------");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        $head_title.setText(getString(R.string.video));
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setBackgroundResource(R.drawable.head_down_default);

        // The worker is started before the first requests, whose callbacks post to its handler.
        looperThread = new LooperThread();
        startLooperThread();

        videoApi = new VideoApi();

        adapter = new VideoAdapter(this);
        initViews();
        gridView.setAdapter(adapter);
        adsAdapter = new VideoAdsFragmentAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.market_pager)).setAdapter(adsAdapter);

        // Both first requests go out here: page 1 of the videos and the ad list. Each reply
        // reaches the worker with its own code.
        loadVideos(pageSize, pageNumber);
        videoApi.getAds(2, -1, new HttpResponseHandler(2));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the worker looper, so its thread stops and lets go of this screen.
        looperThread.handler.getLooper().quit();
    }

}
