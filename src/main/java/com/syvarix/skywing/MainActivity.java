/*
 * Runs the home screen: two view pagers for game ads and recommended games, two side ad images,
 * and buttons that open other screens. Game requests go out through GameApi. Each reply is posted
 * to a worker looper thread; on failure, the last cached reply string is posted instead. On that
 * thread ThreadHandler parses the reply, merges download-database and installed-package state into
 * the games, and caches fresh network replies. The parsed lists then go to uiHandler on the main
 * thread, which feeds the pager adapters, and message 16 carries ad lists for the side images.
 */
package com.syvarix.skywing;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.api.GameApi;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.downloads.ui.DownloadManagerActivity;
import com.syvarix.skywing.game.RecommendFragmentAdapter;
import com.syvarix.skywing.me.SettingsActivity;
import com.syvarix.skywing.model.AdsImageInfo;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.JsonAdvertiseMentInfo;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.LazyImageLoader;
import com.syvarix.skywing.video.VideoApiHelper;
import com.syvarix.skywing.vitualactor.ActivationActivity;
import com.syvarix.skywing.vitualactor.ActorGroupActivity;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Worker thread whose looper runs ThreadHandler; its handler field is set only once run() has
   * executed.
   */
  private LooperThread looperThread;

  @ViewInjector(click = true, id = R.id.head_back)
  private ImageView headBack;
  @ViewInjector(click = true, id = R.id.head_back_text)
  private TextView mHeadBackTxt;
  @ViewInjector(click = true, id = R.id.head_right_image)
  private Button mHeadRightImage;

  /**
   * When true, the right header button opens settings instead of activation, and the next back
   * press only closes the menu.
   */
  private boolean isMenuOpen = false;

  @ViewInjector(id = R.id.head_tittle_rl)
  private View mHeadTittleLayout;

  private GameApi gameApi;

  private VideoApiHelper videoApiHelper;

  /**
   * Toggled between 0 and 90 by the left header button.
   */
  private int headRotation;

  LazyImageLoader imageLoader;

  MainAdsFragmentAdapter adsAdapter;
  RecommendFragmentAdapter recommendAdapter;


  @ViewInjector(click = true, id = R.id.main_enter_magic_mirror)
  private Button mMagicSpaceBtn;

  /**
   * Set by the most recent HTTP callback: true after a network success, false after a failure. The
   * worker saves a cache file only while it is true.
   */
  public boolean hasNetworkData;

  @ViewInjector(click = true, id = R.id.main_ads_left_iv)
  ImageView mLeftAdsImage;

  @ViewInjector(click = true, id = R.id.main_ads_right_iv)
  ImageView mRightAdsImage;

  @ViewInjector(click = true, id = R.id.main_actor_iv)
  private ImageView mActorIv;

  @ViewInjector(click = true, id = R.id.main_download_iv)
  private ImageView mDownlistIv;

  /**
   * Created while the activity is constructed on the main thread, so its messages run there.
   * Message 1 carries recommended games, 2 pager ads and 16 side-image ads.
   */
  private Handler uiHandler = new Handler() {

    // Loads the picture lazily and tags the view with the game registered under the ad's resource
    // id. Without one, it tags a stub FileInfo whose URL is empty and whose vid is that id, so a
    // later click has a FileInfo to open.
    void showAdsImage(ImageView imageView, AdsImageInfo adsImage) {
      String iconUrl = adsImage.getUrl();

      imageLoader.displayImage(iconUrl, imageView);
      FileInfo info = AllFileList.getIns().getFileInfo(adsImage.getResourceId());
      if (info == null) {
        info = new FileInfo();
        info.setFileUrl("");
        info.setVid(adsImage.getResourceId());
      }
      imageView.setTag(info);
    }

    // Index 0 is not drawn here; index 1 fills the left image and index 2 the right. For example,
    // a two-item list sets only the left image and leaves the right one untagged.
    private void showAds(List<AdsImageInfo> adsInfo) {
      int adsSize = adsInfo.size();
      if (adsSize > 1) {
        showAdsImage(mLeftAdsImage, adsInfo.get(1));
      }
      if (adsSize > 2) {
        showAdsImage(mRightAdsImage, adsInfo.get(2));
      }

    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 16:
          List<AdsImageInfo> adsInfo = (List<AdsImageInfo>) msg.obj;
          showAds(adsInfo);

          break;
        case 1:
          if (recommendAdapter != null) {
            List<FileInfo> recommendList = (List<FileInfo>) msg.obj;
            recommendAdapter.setFiles(recommendList);
          }
          break;

        case 2:
          if (adsAdapter != null) {
            // This is the worker's own adsList instance, handed over by reference.
            List<AdsImageInfo> adsList = (List<AdsImageInfo>) msg.obj;
            adsAdapter.setAds(adsList);
          }
          break;
      }
    }

  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The worker must be running before any request goes out, since every reply is posted to its
    // handler.
    looperThread = new LooperThread();
    startLooperThread();
    gameApi = new GameApi();
    initViews();

    loadGameAds();
    // Asks for page 1 with 6 games.
    loadGameList(6, 1);
    videoApiHelper = new VideoApiHelper(uiHandler);
    // imageLoader must exist before loadAds, because the code-16 path calls
    // imageLoader.displayImage.
    imageLoader = new LazyImageLoader(this);
    videoApiHelper.loadAds();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The looper threads started in onCreate (its own and the video helper's) end with the
    // activity; its own handler is unset only if the thread has not run yet.
    if (looperThread.handler != null) {
      looperThread.handler.getLooper().quit();
    }
    videoApiHelper.quit();
  }

  /**
   * A null info means the ad image was clicked before any ad data tagged it; the click is logged
   * and ignored.
   */
  private void openVideoDetail(FileInfo info) {
    if (info == null) {
      SkyWingLog.logDebug("fileinfo == null");
      return;
    }
    Intent videoIntent = new Intent(getApplicationContext(), VideoDetailActivity.class);
    videoIntent.putExtra("fileInfo", info);
    startActivity(videoIntent);
  }

  private void openActivity(Class<?> cls) {
    Intent intent = new Intent(getApplicationContext(), cls);
    startActivity(intent);
  }

  /**
   * Ad images open the tagged game's video detail, and the other buttons open fixed screens. The
   * right header button picks settings or activation by isMenuOpen.
   */
  @Override
  public void onClick(View view) {

    switch (view.getId()) {
      case R.id.main_ads_left_iv:
        openVideoDetail((FileInfo) mLeftAdsImage.getTag());
        break;
      case R.id.main_ads_right_iv:
        openVideoDetail((FileInfo) mRightAdsImage.getTag());
        break;
      case R.id.main_actor_iv:
        openActivity(ActorGroupActivity.class);
        break;
      case R.id.main_enter_magic_mirror:
        openActivity(UnityPlayerNativeActivity.class);
        break;
      case R.id.main_download_iv:
        openActivity(DownloadManagerActivity.class);
        break;
      case R.id.head_back:
        headRotation = (headRotation == 0) ? 90 : 0;
        break;

      case R.id.head_right_image:
        if (isMenuOpen == true) {
          openActivity(SettingsActivity.class);
        } else {
          openActivity(ActivationActivity.class);
        }
        break;
    }
  }

  /**
   * Both pagers share the support fragment manager. Each adapter is kept in a field so uiHandler
   * can push new lists into it later.
   */
  private void initViews() {
    mHeadRightImage.setVisibility(View.VISIBLE);
    mHeadBackTxt.setText("");
    headBack.setBackgroundResource(R.drawable.ic_head_verital_menu_default);
    mHeadTittleLayout.setBackgroundColor(getResources().getColor(R.color.head_layout_gray));
    mHeadRightImage.setVisibility(View.VISIBLE);

    adsAdapter = new MainAdsFragmentAdapter(getSupportFragmentManager());
    ViewPager pager = (ViewPager) findViewById(R.id.market_pager);
    pager.setAdapter(adsAdapter);

    recommendAdapter = new RecommendFragmentAdapter(getSupportFragmentManager());
    pager = (ViewPager) findViewById(R.id.recommend_market_pager);
    pager.setAdapter(recommendAdapter);
  }

  /**
   * Searches with an empty keyword; the reply returns as type 1 and ends in the recommend pager.
   */
  private void loadGameList(final int pageSize, int pageIndex) {
    gameApi.searchApps("", pageIndex, pageSize, new GameHttpResponseHandler(1));
  }



  private void loadGameAds() {
    GameHttpResponseHandler handler = new GameHttpResponseHandler(2);
    // The ads reply is routed as type 2 to the ads pager.
    gameApi.getAds(AdsImageInfo.TYPE_GAME, handler);

  }

  /**
   * Starts the worker only when it is not alive yet; a null thread is only logged.
   */
  private void startLooperThread() {

    if (looperThread == null) {
      SkyWingLog.logError("mThread == null");
    } else {

      if (looperThread.isAlive() == false) {
        looperThread.start();
        SkyWingLog.logDebug("--------mainActivity Thread.start------");
      }
    }

  }



  /**
   * HTTP callback that forwards the reply to the worker, using requestType as the message code: 1
   * for the game list, 2 for ads.
   */
  private class GameHttpResponseHandler extends JsonHttpResponseHandler {

    int requestType;

    public GameHttpResponseHandler(int type) {
      requestType = type;
    }

    private void dispatchResult(JSONObject object) {
      looperThread.handler.obtainMessage(requestType, object).sendToTarget();
    }

    @Override
    public void onSuccess(JSONObject response) {
      hasNetworkData = true;
      dispatchResult(response);

    }


    /**
     * Sends the cached string instead of a JSONObject, and the worker's String branch parses it.
     * The keys match those saved after a network success, and clearing hasNetworkData keeps this
     * replay from being saved again.
     */
    @Override
    public void onFailure(Throwable e) {
      SkyWingLog.logError("login onFailure", e);
      // fall back to the last cached response
      String fileName =
          requestType == 2 ? "game_ads_list"
              : "game_recommend";
      hasNetworkData = false;
      String jsonResult = FileUtil.getString(fileName);
      looperThread.handler.obtainMessage(requestType, jsonResult).sendToTarget();
    }

  }

  /**
   * Prepares a looper, creates ThreadHandler on it, then blocks in Looper.loop until onDestroy
   * quits it.
   */
  class LooperThread extends Thread {
    public Handler handler;

    @Override
    public void run() {
      Thread.currentThread().setName("JsonTask");
      Looper.prepare();
      handler = new ThreadHandler();
      Looper.loop();
    }

  }

  /**
   * Runs on the worker looper. responseType is reset by each message, while fileList and adsList
   * persist between messages.
   */
  class ThreadHandler extends Handler {
    int responseType;
    List<AdsImageInfo> adsList = new ArrayList<AdsImageInfo>();
    List<FileInfo> fileList = new ArrayList<FileInfo>();

    /**
     * Success comes from returnDto.status and stays false when returnDto is missing. The list
     * handler still runs, and its list is still sent to the UI. A null response sends nothing.
     */
    private void handleResponse(JSONObject response) {
      if (response != null) {
        SkyWingLog.logDebug("game type=" + responseType + ":response.size=" + response.size());
        JSONObject returnObjt = response.getJSONObject("returnDto");
        String retMsg = getString(R.string.failed);
        boolean isuccess = false;

        if (returnObjt != null) {
          String retCode = returnObjt.getString("returnCode");
          retMsg = returnObjt.getString("returnDesc");

          SkyWingLog.logDebug("returnCode=" + retCode);
          isuccess = returnObjt.getBooleanValue("status");
        }

        switch (responseType) {
          case 1:
            handleGameList(isuccess, response);
            uiHandler.obtainMessage(1, fileList).sendToTarget();
            break;
          case 2:
            handleAdsList(isuccess, response);
            uiHandler.obtainMessage(2, adsList).sendToTarget();
        }

      }
    }

    /**
     * Replaces fileList only on success; otherwise the previous list is merged again. Each game is
     * then matched to download rows by URL and to installed packages by package name.
     */
    private void handleGameList(boolean isuccess, JSONObject response) {
      if (isuccess) {
        JSONObject resultObjt = response.getJSONObject("resultObj");
        int total = 0;
        if (resultObjt != null) {

          total = resultObjt.getIntValue("total");

          JSONArray listArray = resultObjt.getJSONArray("results");
          if (listArray != null) {
            fileList = JSON.parseArray(listArray.toJSONString(), FileInfo.class);

          }
        }
      }

      Cursor cursor = getContentResolver().query(Downloads.CONTENT_URI, null, null, null, null);

      // With no download rows, only installed packages are marked, with status 8.
      if (cursor == null || cursor.getCount() <= 0) {
        for (FileInfo info : fileList) {
          boolean isInstalled = FileUtil.isPackageInstalled(info.getAndroidPackName());
          if (isInstalled) {
            info.setInstalled(isInstalled);
            info.setDownloadStatus(8);
          }

        }
      } else {

        try {
          int idColumnIndex = cursor.getColumnIndexOrThrow("_id");

          int statusColumnIndex = cursor.getColumnIndexOrThrow("status");
          int fileSizeColumnIndex =
              cursor.getColumnIndexOrThrow("total_bytes");
          int currentSizeColumnIndex =
              cursor.getColumnIndexOrThrow("current_bytes");
          int downloadUriIndex = cursor.getColumnIndexOrThrow("uri");

          int descriptionIndex =
              cursor.getColumnIndexOrThrow("description");
          StringBuffer buffer = new StringBuffer();
          for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

            // Rows without a URI cannot match any game and are skipped.
            String downloadUri = cursor.getString(downloadUriIndex);

            if (TextUtils.isEmpty(downloadUri)) {
              continue;
            }

            int downloadstatus =
                AllFileList.getIns().translateStatus(cursor.getInt(statusColumnIndex));

            long filesize = cursor.getLong(fileSizeColumnIndex);
            long currentSize = cursor.getLong(currentSizeColumnIndex);
            String name = cursor.getString(descriptionIndex);
            long id = cursor.getLong(idColumnIndex);
            // Every game with the same file URL takes the row's size, status, bytes, name and id.
            for (FileInfo info : fileList) {
              if (downloadUri.equals(info.getFileUrl())) {
                info.setFileSize(filesize);
                info.setDownloadStatus(downloadstatus);
                info.setCurrentBytes(currentSize);
                info.setName(name);

                info.setDownloadId(id);
                info.setFileName(FileUtil.getFileName(info.getFileUrl()));
                // A status-8 row needs its file at the SkyWing directory plus the file name. If
                // that file exists, its path is recorded. If it is missing, the game gets status
                // 1, current bytes 0 and download id 0.
                if (info.getDownloadStatus() == 8) {
                  buffer.setLength(0);
                  buffer.append(FileUtil.getSkyWingDir()).append(File.separator).append(info.getFileName());
                  String filePath = buffer.toString();
                  if (FileUtil.fileExists(filePath)) {
                    info.setFilePath(filePath);
                  } else {
                    // set download default
                    info.setDownloadStatus(1);
                    info.setCurrentBytes(0L);
                    info.setName(name);

                    info.setDownloadId(0L);
                  }

                }
              }

            }

            // Runs after each row's merge, so an installed package always ends with status 8,
            // whatever a row set.
            for (FileInfo info : fileList) {
              boolean isInstalled = FileUtil.isPackageInstalled(info.getAndroidPackName());
              if (isInstalled) {
                info.setInstalled(isInstalled);
                info.setDownloadStatus(8);
              }
            }

          }
        } finally {
          cursor.close();
        }
      }

      // Registered so that the game ad pages find their game.
      AllFileList.getIns().addGameFile(fileList);

      // Only network replies with at least one game are cached, so a cached replay never rewrites
      // the saved file.
      if (hasNetworkData) {
        if (!fileList.isEmpty()){
          FileUtil.saveString("game_recommend", response.toJSONString());
        }
      }

    }

    /**
     * Each result becomes a game-type AdsImageInfo appended to adsList. A share-video entry with
     * no URL then goes in at index 0. For example, three results on an empty list give four
     * entries, with share-video as the pager's first page.
     */
    private void handleAdsList(boolean isuccess, JSONObject response) {
      if (isuccess) {
        JSONObject resultObjt = response.getJSONObject("resultObj");
        if (resultObjt != null) {
          JSONArray listArray = resultObjt.getJSONArray("results");
          if (listArray != null && !listArray.isEmpty()) {
            List<JsonAdvertiseMentInfo> tmpList =
                JSON.parseArray(listArray + "", JsonAdvertiseMentInfo.class);

            for (JsonAdvertiseMentInfo info : tmpList) {

              AdsImageInfo tmpInfo = new AdsImageInfo();
              tmpInfo.setUrl(info.getImgs());
              tmpInfo.setOutTime(info.getOutTime());
              tmpInfo.setRemark(info.getRemark());
              tmpInfo.setResourceId(info.getResourceId());
              tmpInfo.setResourceType(AdsImageInfo.TYPE_GAME);
              adsList.add(tmpInfo);
            }
            AdsImageInfo tmpInfo = new AdsImageInfo();
            tmpInfo.setResourceType(AdsImageInfo.TYPE_SHARE_VIDEO);
            adsList.add(0, tmpInfo);

            // Cached only when the reply came from the network.
            if (hasNetworkData) {
              if (!adsList.isEmpty()){
                FileUtil.saveString("game_ads_list", response.toJSONString());
              }
            }
          }
        }
      } else {
        SkyWingLog.logError("ads isuccess == false");
      }
    }

    /**
     * A JSONObject comes from a network success and a String from the cache fallback. Anything
     * else leaves response null.
     */
    @Override
    public void handleMessage(Message msg) {
      responseType = msg.what;
      JSONObject response = null;
      Object obj = msg.obj;
      if (obj instanceof JSONObject) {
        response = (JSONObject) obj;
      } else if (obj instanceof String) {
        response = JSONObject.parseObject((String) obj);
      }


      handleResponse(response);
    }

  }

  /**
   * Non-back keys and back releases go to super. A back press first closes an open menu; otherwise
   * two presses within two seconds finish the activity and exit the process.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (isMenuOpen == true) {
        isMenuOpen = false;
        mHeadRightImage.setBackgroundResource(R.drawable.main_qrcode_default);
        return result;
      }
    } else {
      return super.onKeyDown(keyCode, event);
    }
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
      // second back press within two seconds quits the app
      if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
        Toast.makeText(getApplicationContext(), getString(R.string.press_again_to_quit),
            Toast.LENGTH_SHORT).show();
        lastBackPressTime = System.currentTimeMillis();
        result = true;
      } else {
        finish();
        System.exit(0);
      }
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }


  /**
   * Starts at 0, so the first back press shows the toast.
   */
  private long lastBackPressTime = 0L;
}
