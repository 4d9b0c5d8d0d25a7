/*
 * Loads a paged video list through VideoApi and posts FileInfo lists to a UI handler. Live
 * responses, or the last cached video JSON after any failure, go to a private looper thread as
 * message 1. The worker parses the videos and posts the list to uiHandler as 1. It then merges
 * download-manager rows and local file digests into the list, refills AllFileList, caches live
 * results and posts 4. checkLoadMore either asks the worker to advance pageIndex and fetch the
 * next page, or posts 8 to the UI after 500 ms when none remain. The Context supplies the content
 * resolver and download manager.
 */
package com.syvarix.skywing.video;

import android.content.ContentResolver;
import android.content.Context;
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
import com.syvarix.skywing.api.VideoApi;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFunc {
    /**
     * Page size sent with every request.
     */
    private int pageSize = 9;
    /**
     * pageIndex is 1-based, is advanced by message 16 and is stepped back when that page fails.
     */
    int pageIndex = 1;
    /**
     * Set from results.total of the last successful page; it starts at 0, so before one arrives
     * checkLoadMore always posts 8.
     */
    int totalCount;
    /**
     * Receives 1 with a List of FileInfo, 4 once download state and local files are merged, and 8
     * when checkLoadMore finds nothing more to load.
     */
    Handler uiHandler;
    /**
     * Supplies the content resolver for the Downloads query and the application context for the
     * download manager.
     */
    Context context;
    /**
     * True after a live response and false when the cached list is replayed; it gates the cache
     * write and the prepending of cached videos.
     */
    boolean networkLoaded;

    private VideoApi videoApi;
    private LooperThread looperThread;

    /**
     * Starts the worker at once; its messageHandler is assigned only once run() executes on that
     * thread.
     */
    public VideoFunc(Handler uiHandler, Context context) {
        this.context = context;
        this.uiHandler = uiHandler;
        videoApi = new VideoApi();
        looperThread = new LooperThread();
        startWorkerThread();
    }

    /**
     * 开启视频而开子线程
     */
    private void startWorkerThread() {
        if (looperThread == null) {
            SkyWingLog.logError("mThread == null");
        } else {
            // start() only runs while the thread is not alive, so a running worker is not started
            // twice.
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
        // Looper.quit drops queued messages, so a pending response is then never posted to
        // uiHandler.
        looperThread.messageHandler.getLooper().quit();
    }

    /**
     * 加载最后一次缓存
     */
    private void loadCachedList(int type) {
        // Cleared first so the worker neither rewrites the cache from this replay nor prepends
        // cached videos to it.
        networkLoaded = false;
        if (!TextUtils.isEmpty("video_list")) {
            String jsonStr = FileUtil.getString("video_list");
            // If FileUtil.getString yields null, parseMessageBody returns null and handleResponse
            // drops it, so the UI gets no message.
            looperThread.messageHandler.obtainMessage(type, jsonStr).sendToTarget();
        }
    }


    /**
     * 请求数据列表
     */
    public void requestVideoList() {
        // Asks for the page in pageIndex as it stands; the reply reaches the worker as message 1.
        HttpResponseHandler handler = new HttpResponseHandler(1);
        videoApi.searchVideos("", pageIndex, pageSize,
                handler
        );
    }

    /**
     * 上拉加载更多数据
     *
     * @param count 当前数目
     */
    public void checkLoadMore(int count) {
        // With totalCount 20, a count of 18 makes the worker fetch the next page, and a count of
        // 20 posts 8 to the UI after 500 ms.
        if (count < totalCount) {
            looperThread.messageHandler.obtainMessage(16).sendToTarget();
        } else {
            uiHandler.sendEmptyMessageDelayed(8, 500);
        }
    }

    private class HttpResponseHandler extends JsonHttpResponseHandler {
        int requestType;

        public HttpResponseHandler(int requestType) {
            this.requestType = requestType;
        }

        /**
         * Every failure falls back to the cached list as message 1, whatever requestType was.
         */
        @Override
        public void onFailure(Throwable throwable) {
            SkyWingLog.logError("Video type=" + requestType, throwable);
            // A later page that failed is asked for again by the next load-more.
            if (pageIndex > 1) {
                // If page 3 fails, pageIndex drops to 2 and the cached list is shown, so the next
                // load-more asks for page 3 again.
                --pageIndex;
            }
            //加载最后一次缓存
            loadCachedList(1);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Set before posting, so the worker treats this body as live.
            networkLoaded = true;
            looperThread.messageHandler.obtainMessage(requestType, response).sendToTarget();
        }
    }

    /**
     * videoList is filled only on this thread. Each pass starts a new list object, which is then
     * posted to uiHandler, so a list already posted is never emptied here.
     */
    class LooperThread extends Thread {
        /**
         * Assigned in run() on the worker thread; all posts to the worker, and quit, go through
         * it.
         */
        public Handler messageHandler;
        List<FileInfo> videoList = new ArrayList<FileInfo>();
        List<AdsImageInfo> adsList = new ArrayList<AdsImageInfo>();

        @Override
        public void run() {
            Thread.currentThread().setName("VideoThread");
            // prepare must come before the Handler below, whose no-argument constructor binds to
            // this thread's Looper.
            Looper.prepare();
            messageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 16 is a bare command; any other code is treated as a response body, either a
                    // live JSONObject or a cached String.
                    switch (msg.what) {
                        case 16:
                            requestNextPage();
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

                private void requestNextPage() {
                    // Advanced before the request; onFailure steps it back if the request fails.
                    ++pageIndex;
                    // requestVideoList reads the field just advanced.
                    requestVideoList();
                }

                // Success is returnDto.status, and a missing returnDto counts as failure. Only
                // code 1 is acted on: {"returnDto":{"status":false}} posts an empty list as 1,
                // empties AllFileList's videos and then posts 4.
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
                        case 1:
                            // A new list before parsing. If the status is false or the arrays are
                            // missing, this empty list is what gets posted.
                            videoList = new ArrayList<FileInfo>();
                            parseVideos(requestSuccess, response);
                            uiHandler.obtainMessage(what, videoList).sendToTarget();
                            break;
                    }
                    if (what == 1) {
                        // Runs after the list has been posted and edits the same FileInfo objects
                        // in place; message 4 follows once the merge and digest check are done.
                        restoreDownloadState(videoList);
                        AllFileList.getIns().clearVideos();
                        AllFileList.getIns().addVideoFile(videoList);
                        matchLocalFiles();
                        // Only a live, non-empty page with a positive total is cached; the saved
                        // text includes any cached videos prepended to this page.
                        if (networkLoaded && !videoList.isEmpty() && totalCount > 0) {
                            FileUtil.saveString("video_list", response.toJSONString());
                        }
                        uiHandler.obtainMessage(4).sendToTarget();
                    }
                }

                // Removes the download by id through the DownloadHelper manager built from the
                // application context.
                private void cancelDownload(long id) {
                    DownloadHelper.getInstance(context.getApplicationContext())
                            .getDownloadManager().remove(id);
                }

                /**
                 * 加载更多时, 将本地缓存的视频列表加到结果前面
                 */
                private void prependCachedVideos(JSONArray results) {
                    // Only a live page after the first is merged, inserting the cached array at
                    // index 0 from its last item back. Cached [A,B] and page [C] give [A,B,C].
                    // This edits the array inside response, so the saved cache grows page by page.
                    if (networkLoaded && pageIndex > 1) {
                        JSONArray cachedDownloadingVideos = loadCachedVideos();
                        if (cachedDownloadingVideos != null) {
                            for (int i = cachedDownloadingVideos.size() - 1; i >= 0; --i) {
                                results.add(0, cachedDownloadingVideos.get(i));
                            }
                        }
                    }
                }

                /**
                 * 从downloads 中查找对应的文件
                 * 并将videoList中的下载状态恢复成downloads中的状态
                 * 已下载完成但本地文件不存在的: status待下载, 并取消下载, 清空当前状态
                 *
                 * @param videoList 视频列表
                 */
                private void restoreDownloadState(List<FileInfo> videoList) {
                    //获取手机内容的 解析者
                    final ContentResolver resolver = context.getContentResolver();
                    //默认去downloads 当前下载总表  查询所有下载文件
                    Cursor cursor = resolver.query(Downloads.CONTENT_URI, null, null, null, null);
                    // Each non-empty uri row is matched to videos by exact file URL; when several
                    // rows share a URL, the last row read wins. getColumnIndexOrThrow throws on a
                    // missing column, and finally still closes the cursor.
                    if (cursor != null) {
                        try {
                            int columnId = cursor.getColumnIndexOrThrow("_id");
                            int columnStatus = cursor.getColumnIndexOrThrow("status");                                   //下载状态
                            int columnTotalBytes = cursor.getColumnIndexOrThrow("total_bytes");                          //文件总大小
                            int columnCurBytes = cursor.getColumnIndexOrThrow("current_bytes");                          //已经下载的大小
                            int columnUri = cursor.getColumnIndexOrThrow("uri");                                         //下载地址
                            int columnDescription = cursor.getColumnIndexOrThrow("description");                         //下载任务名字
                            StringBuffer sb = new StringBuffer();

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
                                        cursor.getInt(columnStatus));                 //将下载状态转为 AllFileList的状态
                                long totalBytes = cursor.getLong(columnTotalBytes);     //获得 总字节大小
                                long curBytes = cursor.getLong(columnCurBytes);         //当前下载中的大小
                                String description = cursor.getString(columnDescription);  //任务名称
                                long id = cursor.getLong(columnId);                        //ID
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
                                        // A status-8 entry is checked at the SkyWing dir plus the
                                        // URL's file name. A missing file resets the entry and
                                        // removes its download while the cursor is still open.
                                        if (fileInfo.getDownloadStatus()
                                                == 8) {
                                            sb.setLength(0);
                                            sb.append(FileUtil.getSkyWingDir())
                                                    .append(File.separator)
                                                    .append(fileInfo.getFileName());
                                            String fileName = sb.toString();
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

                /**
                 * 解析视频列表
                 *
                 * @param requestSuccess
                 * @param response
                 */
                private void parseVideos(boolean requestSuccess, JSONObject response) {
                    // Only fills videoList and totalCount; download state and AllFileList are
                    // handled after it in handleResponse. With a false status or no results, the
                    // empty list stays.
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
                }


                /**
                 * 检查本地是否已下载过
                 */
                private void matchLocalFiles() {
                    // Runs over AllFileList's videos, not videoList. An entry gets status 8 and
                    // its path only when the local file's digest is non-empty and equals fileMd5
                    // ignoring case.
                    final String dir = FileUtil.getSkyWingDir();
                    String fileName;
                    StringBuffer sb = new StringBuffer();
                    for (FileInfo fileInfo : AllFileList.getIns().getVideos()) {
                        //去除url 后的文件名
                        fileName = FileUtil.getFileName(fileInfo.getFileUrl());
                        fileInfo.setFileName(fileName);
                        sb.setLength(0);
                        //文件路径拼接
                        sb.append(dir).append(File.separator).append(fileName);
                        String localFile = sb.toString();
                        //通过文件的摘要  进行比对
                        String md5 = FileUtil.computeFileDigest(localFile);
                        if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(fileInfo.getFileMd5())) {
                            fileInfo.setFilePath(localFile);
                            fileInfo.setDownloadStatus(8);
                        }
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
