/*
 * Fetches pages of a video list and a set of video ads through VideoApi and turns the JSON into
 * FileInfo and AdsImageInfo lists for a UI handler. HTTP callbacks pass the live response to a
 * private looper thread under code 8 for videos or 16 for ads, or pass the last cached JSON string
 * after a failure. The worker parses the body, merges download-manager rows and local file digests
 * into the videos, and refills AllFileList. It then caches live results and posts each list to
 * uiHandler under the same code, with 32 after the video digest check. Worker message 128 advances
 * pageIndex and requests the next page.
 */
package com.syvarix.skywing.video;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.api.VideoApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.JsonAdvertiseMentInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class VideoApiHelper {
    /**
     * Page size sent with every request; requestNextPage passes this field, so changing it affects
     * only later pages.
     */
    int pageSize = 9;
    /**
     * 1-based page number, advanced only by worker message 128 and never stepped back, even after
     * a failed page.
     */
    int pageIndex = 1;
    /**
     * Set from results.total of the last successful video page by parseVideos; stays 0 until one
     * arrives.
     */
    int totalCount = 0;
    /**
     * Receives code 8 with a List of FileInfo, 16 with a List of AdsImageInfo, 32 once local files
     * are matched, and 128 once the next page has been asked for.
     */
    Handler uiHandler;
    private VideoApi videoApi;
    private LooperThread looperThread;

    /**
     * The worker starts at once, but its messageHandler is assigned inside run() on that thread,
     * so it is set only after the worker has begun running.
     */
    public VideoApiHelper(Handler uiHandler) {
        this.uiHandler = uiHandler;
        videoApi = new VideoApi();
        looperThread = new LooperThread();
        startWorkerThread();
    }
    /**
     * True after a live response and false after a failure, and set before the body is posted to
     * the worker. It gates both cache writes and the prepending of cached videos, so replayed
     * cache data is not written back or merged again.
     */
    boolean networkLoaded;

    /**
     * Searches with an empty keyword; the parameters shadow the fields of the same name, and the
     * response reaches the worker under code 8.
     */
    final void requestVideoPage(int pageSize, int pageIndex) {
        HttpResponseHandler handler = new HttpResponseHandler(8);
        videoApi.searchVideos("", pageIndex, pageSize,
                handler
        );
    }

    /**
     * start() only runs while the thread is not alive, so a running worker is not started a second
     * time.
     */
    private void startWorkerThread() {
        if (looperThread == null) {
            SkyWingLog.logError("mThread == null");
        } else {
            if (!looperThread.isAlive()) {
                looperThread.start();
                SkyWingLog.logDebug("--------Video Thread.start------");
            }
        }
    }

    /**
     * Ends the worker looper and so its thread. The screen that made this instance calls it when it
     * is destroyed.
     */
    public void quit() {
        // Looper.quit drops any messages still queued, so a pending cached or live body is then
        // never posted to uiHandler.
        looperThread.messageHandler.getLooper().quit();
    }

    /**
     * The ads response goes to the worker under code 16, where parseAds builds the list later
     * posted to uiHandler under 16.
     */
    public void loadAds() {
        HttpResponseHandler handler = new HttpResponseHandler(16);
        videoApi.getAds(2, -1, handler);
    }

    /**
     * requestType doubles as the message code the worker switches on.
     */
    private class HttpResponseHandler extends JsonHttpResponseHandler {
        int requestType;

        public HttpResponseHandler(int requestType) {
            this.requestType = requestType;
        }

        @Override
        public void onFailure(Throwable throwable) {
            SkyWingLog.logError("Video type=" + requestType, throwable);

            String cacheFileName = null;
            // Code 16 replays the ads cache; any other code, such as 8, replays the video list
            // cache.
            if (requestType == 16) {
                cacheFileName = "video_ads_list";
            } else {
                cacheFileName = "video_list";
            }
            // Cleared before posting, so the worker skips cache writes and prepending for the
            // cached body. The message queue orders this write before the handler reads it.
            networkLoaded = false;
            if (!TextUtils.isEmpty(cacheFileName)) {
                String jsonStr = FileUtil.getString(cacheFileName);
                // If FileUtil.getString yields null, parseMessageBody returns null and
                // handleResponse drops the message, so nothing reaches uiHandler.
                looperThread.messageHandler.obtainMessage(requestType, jsonStr).sendToTarget();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Set before posting, so the worker treats this body as live and may cache it.
            networkLoaded = true;
            looperThread.messageHandler.obtainMessage(requestType, response).sendToTarget();
        }
    }

    /**
     * videoList and adsList are filled only on this thread. Each pass starts new list objects, so a
     * list already posted to uiHandler is never changed here.
     */
    class LooperThread extends Thread {
        /**
         * Assigned in run() on the worker thread; every post to the worker, and quit, go through
         * it.
         */
        public Handler messageHandler;
        List<FileInfo> videoList = new ArrayList<FileInfo>();
        List<AdsImageInfo> adsList = new ArrayList<AdsImageInfo>();

        @Override
        public void run() {
            Thread.currentThread().setName("VideoThread");
            // prepare must come before the Handler below, whose no-argument constructor binds to
            // the current thread's Looper.
            Looper.prepare();
            messageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 128 is a bare command; every other code is treated as a response body,
                    // either a live JSONObject or a cached String.
                    switch (msg.what) {
                        case 128:
                            requestNextPage();
                            // Posted as soon as the request is issued; the page itself arrives
                            // later as code 8.
                            uiHandler.obtainMessage(128).sendToTarget();
                            break;
                        default:
                            JSONObject bodyModel = parseMessageBody(msg.obj);
                            handleResponse(msg.what, bodyModel);
                            break;
                    }
                }

                // A live body passes through, a cached string is parsed, and any other value,
                // including null, yields null.
                private JSONObject parseMessageBody(Object body) {
                    JSONObject model = null;
                    if (body instanceof JSONObject) {
                        model = (JSONObject) body;
                    } else if (body instanceof String) {
                        model = JSONObject.parseObject((String) body);
                    }
                    return model;
                }

                // The one-second sleep blocks the worker, so responses already queued wait behind
                // it; an interrupt is ignored and the page is still requested.
                private void requestNextPage() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {

                    }
                    ++pageIndex;
                    requestVideoPage(pageSize, pageIndex);
                }

                // Success is returnDto.status, and a missing returnDto counts as failure, yet a
                // list is still posted. For example {"returnDto":{"status":false}} under code 8
                // posts an empty list, refills AllFileList with nothing and then posts 32. A code
                // other than 8 or 16 posts nothing.
                private void handleResponse(int what, JSONObject response) {
                    if (response == null) {
                        return;
                    }
                    boolean requestSuccess = false;
                    JSONObject returnDto = response.getJSONObject("returnDto");
                    if (returnDto != null) {
                        String returnCode = returnDto.getString("returnCode");
                        SkyWingLog.logDebug("returnCode=" + returnCode
                                + ":thread=" + Thread.currentThread().getName()
                        );
                        requestSuccess = returnDto.getBooleanValue("status");
                    }
                    switch (what) {
                        case 8:
                            // A new list before parsing. If the status is false or the arrays are
                            // missing, this empty list is what gets published.
                            videoList = new ArrayList<FileInfo>();
                            parseVideos(requestSuccess, response);
                            uiHandler.obtainMessage(what, videoList).sendToTarget();
                            break;
                        case 16:
                            // A failed or empty ads response publishes this empty list, as with
                            // videos.
                            adsList = new ArrayList<AdsImageInfo>();
                            parseAds(requestSuccess, response);
                            uiHandler.obtainMessage(what, adsList).sendToTarget();
                            break;
                    }
                    // 32 comes only after the digest check over AllFileList's videos, which can
                    // give entries status 8 and a local path after the list went out under code 8.
                    if (what == 8) {
                        matchLocalFiles();
                        uiHandler.obtainMessage(32).sendToTarget();
                    }
                }

                // Removes the download by its id through the DownloadHelper manager.
                private void cancelDownload(long id) {
                    DownloadHelper.getInstance(SkyWingApplication.getInstance2().getApplicationContext())
                            .getDownloadManager().remove(id);
                }

                // Only a live page after the first is merged: the cached array is inserted at
                // index 0 from its last item back, which keeps its order. Cached [A,B] and page
                // [C] give [A,B,C]. Because this edits the array inside response, the saved cache
                // grows, so after page 3 it holds pages 1 to 3.
                private void prependCachedVideos(JSONArray results) {
                    if (networkLoaded && pageIndex > 1) {
                        JSONArray cachedDownloadingVideos = loadCachedVideos();
                        if (cachedDownloadingVideos != null) {
                            for (int i = cachedDownloadingVideos.size() - 1; i >= 0; --i) {
                                results.add(0, cachedDownloadingVideos.get(i));
                            }
                        }
                    }
                }

                // Matches each non-empty uri row in the Downloads table to videos with an equal
                // file URL and copies id, sizes, translated status and description onto them. When
                // several rows share a URL, the last row read wins. A status-8 row whose file is
                // missing from the SkyWing dir is reset to status 1 with no bytes or id, and its
                // download is removed.
                private void restoreDownloadState(List<FileInfo> videoList) {
                    final ContentResolver resolver = SkyWingApplication.getInstance2()
                            .getContentResolver();
                    Cursor cursor = resolver.query(Downloads.CONTENT_URI, null, null, null, null);
                    if (cursor != null) {
                        try {
                            // getColumnIndexOrThrow throws if a column is missing; the finally
                            // block still closes the cursor.
                            int columnId = cursor.getColumnIndexOrThrow("_id");
                            int columnStatus = cursor.getColumnIndexOrThrow("status");
                            int columnTotalBytes = cursor.getColumnIndexOrThrow("total_bytes");
                            int columnCurBytes = cursor.getColumnIndexOrThrow("current_bytes");
                            int columnUri = cursor.getColumnIndexOrThrow("uri");
                            int columnDescription = cursor.getColumnIndexOrThrow("description");
                            // One buffer is reused for every path and cleared with setLength(0)
                            // before each build.
                            StringBuffer sb = new StringBuffer();
                            String fileName = null;
                            for (cursor.moveToFirst();
                                 !cursor.isAfterLast();
                                 cursor.moveToNext()
                                    ) {
                                //uri 列是视频地址
                                String fileUri = cursor.getString(columnUri);
                                if (TextUtils.isEmpty(fileUri)) {
                                    continue;
                                }
                                int status = AllFileList.getIns().translateStatus(
                                        cursor.getInt(columnStatus)
                                );
                                long totalBytes = cursor.getLong(columnTotalBytes);
                                long curBytes = cursor.getLong(columnCurBytes);
                                String description = cursor.getString(columnDescription);
                                long id = cursor.getLong(columnId);
                                for (FileInfo fileInfo : videoList) {
                                    if (fileUri.equals(fileInfo.getFileUrl())) {
                                        fileInfo.setDownloadId(id);
                                        fileInfo.setFileSize(totalBytes);
                                        fileInfo.setDownloadStatus(status);
                                        fileInfo.setCurrentBytes(curBytes);
                                        fileInfo.setName(description);
                                        fileInfo.setFileName(
                                                FileUtil.getFileName(fileInfo.getFileUrl())
                                        );
                                        // The expected path is the SkyWing dir, a separator and
                                        // the name taken from the file URL.
                                        if (fileInfo.getDownloadStatus()
                                                == 8) {
                                            sb.setLength(0);
                                            sb.append(FileUtil.getSkyWingDir())
                                                    .append(File.separator)
                                                    .append(fileInfo.getFileName());
                                            fileName = sb.toString();
                                            // 去本地找文件
                                            if (FileUtil.fileExists(fileName)) {
                                                fileInfo.setFilePath(fileName);
                                            } else {
                                                //没有找到 取消下载 显示待下载状态
                                                fileInfo.setDownloadStatus(
                                                        1
                                                );
                                                fileInfo.setCurrentBytes(0);
                                                fileInfo.setName(description);
                                                fileInfo.setDownloadId(0);
                                                // The download is removed while this cursor is still
                                                // open over the same table.
                                                cancelDownload(id);
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // On failure, or when resultObj.results is absent, it returns before the
                // placeholder step, so the posted list stays empty.
                private void parseAds(boolean requestSuccess, JSONObject response) {
                    if (!requestSuccess) {
                        SkyWingLog.logError("load video ads failed");
                        return;
                    }
                    JSONObject resultObj = response.getJSONObject("resultObj");
                    JSONArray results = null;
                    if (resultObj != null) {
                        results = resultObj.getJSONArray("results");
                    }
                    if (results == null) {
                        return;
                    }
                    // The array is turned to text and parsed again to get typed
                    // JsonAdvertiseMentInfo objects.
                    List<JsonAdvertiseMentInfo> infos = JSON.parseArray(
                            "" + results, JsonAdvertiseMentInfo.class
                    );
                    boolean hasAvr = false;
                    for (JsonAdvertiseMentInfo info : infos) {
                        /**
                         * 遍历广告列表
                         * 根据图片数量发送多张广告
                         */
                        String[] imgs = info.getImgs().split(",");
                        // Each comma-separated image becomes its own entry sharing the ad's
                        // outTime, remark and resourceId; imgs "a.jpg,b.jpg" gives two entries.
                        for (int j = 0; j < imgs.length; j++) {
                            AdsImageInfo image = new AdsImageInfo();
                            image.setUrl(imgs[j]);
                            image.setOutTime(info.getOutTime());
                            image.setRemark(info.getRemark());
                            image.setResourceId(info.getResourceId());
                            image.setResourceType(AdsImageInfo.TYPE_VIDEO);
                            // An entry whose remark equals the avr_ads string goes to the front,
                            // so with several such entries the one inserted last comes first: X
                            // then Y yields [Y, X, ...].
                            if (SkyWingApplication.getInstance2()
                                    .getString(R.string.avr_ads).equals(image.getRemark())) {
                                hasAvr = true;
                                adsList.add(0, image);
                                // The type changes after insertion; the list holds the same
                                // object, so it sees the change.
                                image.setResourceType(AdsImageInfo.TYPE_VIRTUAL_ACTOR);
                            } else {
                                adsList.add(image);

                            }
                        }
                    }
                    // Checked before the placeholder is added, so only live data with at least one
                    // real image is cached.
                    if (networkLoaded && !adsList.isEmpty()) {
                        FileUtil.saveString("video_ads_list", response.toJSONString());
                    }
                    // Without any avr_ads entry, a placeholder with the VIRTUAL_ACTOR url is put
                    // first, so a parsed list always starts with a virtual-actor entry.
                    if (!hasAvr) {
                        AdsImageInfo virtual = new AdsImageInfo();
                        virtual.setUrl(AdsImageInfo.VIRTUAL_ACTOR);
                        virtual.setResourceType(AdsImageInfo.TYPE_VIRTUAL_ACTOR);//虚拟角色
                        adsList.add(0, virtual);
                    }
                }

                /**
                 * 检查本地是否已下载过
                 */
                private void matchLocalFiles() {
                    // Runs over AllFileList's videos, not videoList. An entry gets status 8 and
                    // its path only when the local file's digest is non-empty and equals fileMd5
                    // ignoring case; otherwise the state from restoreDownloadState stays.
                    final String dir = FileUtil.getSkyWingDir();
                    String fileName;
                    StringBuffer sb = new StringBuffer();
                    for (FileInfo fileInfo : AllFileList.getIns().getVideos()) {
                        fileName = FileUtil.getFileName(fileInfo.getFileUrl());
                        fileInfo.setFileName(fileName);
                        sb.setLength(0);
                        sb.append(dir).append(File.separator).append(fileName);
                        String localFile = sb.toString();
                        String md5 = FileUtil.computeFileDigest(localFile);
                        if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(fileInfo.getFileMd5())) {
                            fileInfo.setFilePath(localFile);
                            fileInfo.setDownloadStatus(8);
                        }
                    }
                }

                /**
                 * 解析视频列表
                 *
                 * @param requestSuccess
                 * @param response
                 */
                private void parseVideos(boolean requestSuccess, JSONObject response) {
                    // totalCount and videoList change only for a successful response with results.
                    // restoreDownloadState and the AllFileList refill run in every case, so a
                    // failed status empties AllFileList's videos.
                    if (requestSuccess) {
                        JSONObject results = response.getJSONObject("results");
                        if (results != null) {
                            totalCount = results.getIntValue("total");
                            JSONArray videoRes = results.getJSONArray("videoResults");
                            if (videoRes != null) {
                                prependCachedVideos(videoRes);
                                // Replaces the empty list with the parsed one.
                                videoList = JSON.parseArray(videoRes.toJSONString(), FileInfo.class);
                            }
                        }
                    }
                    restoreDownloadState(videoList);
                    AllFileList.getIns().clearVideos();
                    AllFileList.getIns().addVideoFile(videoList);
                    // Only live, non-empty lists are cached; the saved text includes any cached
                    // videos prepended to this page.
                    if (networkLoaded && !videoList.isEmpty()) {
                        FileUtil.saveString("video_list", response.toJSONString());
                    }
                }

                /**
                 * 加载本地缓存的视频列表json
                 */
                private JSONArray loadCachedVideos() {
                    // Returns an empty array when the saved text parses to null. Otherwise it
                    // returns the cache's videoResults, which is null when that key is missing, so
                    // the caller checks for null.
                    String saved = FileUtil.getString("video_list");
                    JSONObject lastObj = JSONObject.parseObject(saved);
                    JSONArray cachedVideos = new JSONArray();
                    if (lastObj != null) {
                        JSONObject lastRes = lastObj.getJSONObject("results");
                        if (lastRes != null) {
                            cachedVideos = lastRes.getJSONArray("videoResults");
                        }
                    }
                    return cachedVideos;
                }
            };
            // Blocks, running handleMessage for each message, until quit() stops this looper.
            Looper.loop();
        }

    }
}
