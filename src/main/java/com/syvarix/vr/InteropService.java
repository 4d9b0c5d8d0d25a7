package com.syvarix.vr;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syvarix.skywing.R;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.downloads.DownloadHelper;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.DownloadDto;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.util.FileCategoryHelper;
import com.syvarix.skywing.util.FileSortHelper;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.lazyicon.FileCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class InteropService {

    private static final String ICON_FORMAT = ".jpeg";

    /**
     * Name of the fallback icon in "SdcardIcons", written by saveDeafaultImage and used by
     * getVideos when a video has no cached icon.
     */
    private static String mDefaultImageName = "skywing_default"+ICON_FORMAT;

    private static final int MICRO_KIND = MediaStore.Images.Thumbnails.MICRO_KIND;

    public static String getActviation() { // file://path;name;identity;group;roleId;file://categoryPath|
        List<VirtualActor> actors = AllFileList.getIns().getActors();
        StringBuilder activationName = new StringBuilder();
        for (VirtualActor actor : actors) {
            String path = actor.getAssetbundlePath();
            if ((VirtualActor.ACTIVITED.equals(actor.getEnabled()) && !TextUtils.isEmpty(path))
                    || (actor.getGroup() == VirtualActor.GROUP)) {
                activationName.append("file://").append(path).append(';').append(actor.getName())
                        .append(';').append(actor.getIdentity())
                        .append(';').append(actor.getGroup())
                        .append(';').append(actor.getRoleId())
                        .append(';').append("file://").append(actor.getCategoryPath())
                        .append('|');
            }
        }

        // Drops the trailing '|' left by the last entry, so two actors give "a|b". With no entries
        // the result is "".
        if (activationName.length() > 0) {
            activationName.deleteCharAt(activationName.length() - 1);
        }
        return activationName.toString();
    }

    public static String getCinemaActor() {
        List<VirtualActor> actors = AllFileList.getIns().getActors();
        StringBuilder cinemaName = new StringBuilder();
        int cinemaId = FileUtil.getInt("cinema_actor", 0);
        for (VirtualActor actor : actors) {
            String path = actor.getAssetbundlePath();
            if (!TextUtils.isEmpty(path) && actor.getId() == cinemaId) {
                cinemaName.append("file://").append(path);
                break;
            }
        }
        return cinemaName.toString();
    }

    public static String getCommandStr() {
        // The command is consumed on read, so a second call returns null until startUnityPlayer
        // stores a new one.
        return UnityPlayerNativeActivity.getCommandStr();
    }

    private static String getFileName(String filePath) {
        String fileName = "";
        if (!TextUtils.isEmpty(filePath)) {
            filePath = filePath.trim();
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    public static String getGames() {
        List<FileInfo> games = AllFileList.getIns().getGames();
        StringBuilder linkNames = new StringBuilder();
        FileCache fileCache = new FileCache(SkyWingApplication.getInstance2());
        for (FileInfo game : games) {
            if (DownloadManager.STATUS_SUCCESSFUL == game.getDownloadStatus()) {
                String url = game.getIconUrl();
                if (TextUtils.isEmpty(url)) {
                    url = game.getIconLargeUrl();
                }
                // A game with no cache file for its icon URL is skipped entirely.
                File cacheFile = fileCache.getCacheFile(url);
                if (cacheFile != null) {
                    // The APK is expected in the SkyWing directory under the last path segment of
                    // the game's file URL. Its package name is read from that file.
                    String apkPath = FileUtil.getSkyWingDir() + File.separator + getFileName(game.getFileUrl());
                    Map apkMap = FileUtil.getApkInfo(SkyWingApplication.getInstance2(), apkPath);
                    String pkgName = (String) apkMap.get("packageName");
                    if (FileUtil.isPackageInstalled(pkgName)) {
                        linkNames.append("file://").append(cacheFile.getAbsolutePath()).append(';')
                                .append("").append(";").append(pkgName).append('|');
                    }
                }
            }
        }
        if (linkNames.length() > 0) {
            linkNames.deleteCharAt(linkNames.length() - 1);
        }
        return linkNames.toString();
    }

    public static String getSdcardVideos() {
        StringBuilder names = new StringBuilder();
        FileCategoryHelper fileCategoryHelper = new FileCategoryHelper(SkyWingApplication.getInstance2());
        fileCategoryHelper.setCurrentCategory(FileCategoryHelper.FileCategory.Video);
        Cursor cursor = fileCategoryHelper.query(fileCategoryHelper.getCurrentCategory(), FileSortHelper.SortMethod.size);
        if (cursor != null && cursor.getCount() != 0) {
            String path = FileUtil.getSkyWingSubDir("SdcardIcons");
            if (cursor.moveToFirst()) {
                do {
                    String fileName = FileUtil.getFileName(cursor.getString(1));
                    // "clip.mp4" becomes "clip.jpeg" (and "clip" too), matching the names written
                    // by syncSdcardVideoThumbnail.
                    String iconName = (fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."))) + ICON_FORMAT;
                    // The icon path is built without checking that the file exists, so it only
                    // points to a real image after syncSdcardVideoThumbnail has written it.
                    File iconFile = new File(path, iconName);
                    if (iconFile != null && iconFile.getPath().endsWith(ICON_FORMAT)) {
                        names.append("file://").append(iconFile.getPath()).append(';')
                                .append("").append(";file://").append(cursor.getString(1)).append('|');
                    } else {
                        SkyWingLog.logError( "local video iconFile is null");
                    }
                } while (cursor.moveToNext());
            }
        } else {
            // A null or empty cursor yields "".
            SkyWingLog.logDebug(  "no sdcard video ");
        }
        if (names.length() > 0) {
            names.deleteCharAt(names.length() - 1);
        }
        return names.toString();
    }

    /**
     * Returns the MediaStore MICRO_KIND thumbnail for the given video id. Callers check the result
     * for null before saving it.
     */
    public static Bitmap getVideoThumbnail(long videoId) {
        ContentResolver cr = SkyWingApplication.getInstance2().getContentResolver();
        return MediaStore.Video.Thumbnails.getThumbnail(cr, videoId, MICRO_KIND, null);
    }

    public static String getVideos() {
        List<FileInfo> videos = AllFileList.getIns().getVideos();
        List<DownloadDto> list = DownloadHelper.getInstance(SkyWingApplication.getInstance2()).getDownloadDao().query(false, "", null, null, null, null);
        StringBuilder linkNames = new StringBuilder();
        String downloadDir = FileUtil.getSkyWingDir();
        FileCache fileCache = new FileCache(SkyWingApplication.getInstance2());
        for (DownloadDto dto : list) {
            if (dto.getTranslateStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                File file = null;
                // The loop does not stop at the first match. A later matching entry with an icon
                // URL overwrites the file found earlier.
                for (FileInfo fileInfo : videos) {
                    if (dto.getUri().equals(fileInfo.getFileUrl())) {
                        String url = fileInfo.getIconUrl();
                        if (TextUtils.isEmpty(url)) {
                            url = fileInfo.getIconLargeUrl();
                        }
                        if (!TextUtils.isEmpty(url)) {
                            file = fileCache.getCacheFile(url);
                        }
                    }
                }
                String filePath;
                // With no cached icon, the default image saved by saveDeafaultImage is used
                // instead.
                if (file == null) {
                    filePath = FileUtil.getSkyWingSubDir("SdcardIcons") + File.separator + mDefaultImageName;
                } else {
                    filePath = file.getAbsolutePath();
                }
                linkNames.append("file://").append(filePath).append(';').append(dto.getTitle())
                        .append(";file://").append(downloadDir + File.separator + getFileName(dto.getTitle())).append('|');
            }
        }
        if (linkNames.length() > 0) {
            linkNames.deleteCharAt(linkNames.length() - 1);
        }
        SkyWingLog.logDebug( "size=" + list.size() + ":length=" + linkNames.length());
        return linkNames.toString();
    }

    public static boolean isPlayStartAnimotion() {
        // True only when the "play_card_welcome" setting is exactly 1. The default 0 gives false.
        return (FileUtil.getInt("play_card_welcome", 0) == 1);
    }

    /**
     * Uses the static Unity activity, so it needs that activity to have been created. It does
     * nothing for a package that is not installed.
     */
    public static void launchApp(String pkgName) {
        if (FileUtil.isPackageInstalled(pkgName)) {
            Intent intent = UnityPlayerNativeActivity.instance.getPackageManager().getLaunchIntentForPackage(pkgName);
            UnityPlayerNativeActivity.instance.startActivity(intent);
        }
    }

    /**
     * Starts an installed package from ctx. Otherwise it opens the APK at appPath with the
     * package-archive MIME type so the system can offer to install it, and it only logs when
     * appPath is empty.
     */
    public static void launchApp(String pkgName, Context ctx, String appPath) {
        if (FileUtil.isPackageInstalled(pkgName)) {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
            ctx.startActivity(intent);
        } else {
            if (TextUtils.isEmpty(appPath)) {
                SkyWingLog.logError( "appPath=" + appPath);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(appPath));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                ctx.startActivity(intent);
            }
        }
    }

    public static void quitUnity() {
        UnityPlayerNativeActivity.exit();
    }

    /**
     * Decodes the bundled default drawable and writes it once. An existing file is left as it is.
     */
    private static void saveDeafaultImage() {
        String path = FileUtil.getSkyWingSubDir("SdcardIcons");
        File file = new File(path, mDefaultImageName);
        if (!file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeResource(SkyWingApplication.getInstance2().getResources(), R.drawable.ic_game_image_default);
            if (bitmap != null) {
                saveFile(bitmap, path, mDefaultImageName);
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 to path/name, replacing any existing file. I/O
     * errors are printed and not passed to the caller.
     */
    private static void saveFile(Bitmap bmp, String path, String name) {
        File file = new File(path, name);
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the default image, then saves a micro thumbnail as "<base name>.jpeg" for every
     * external video that has no icon yet. Existing icons are skipped, so repeated runs only fill
     * gaps. Two videos with the same base name share one icon, and the first one written is kept.
     */
    public static void syncSdcardVideoThumbnail() {
        saveDeafaultImage();
        // Queries only the "external" volume, with just the id (for the thumbnail) and the file
        // path (for the icon name).
        Uri uri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        final Cursor cursor = SkyWingApplication.getInstance2().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            String path = FileUtil.getSkyWingSubDir("SdcardIcons");
            int videoIdIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int srcIdIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (cursor.moveToFirst()) {
                do {
                    long videoId = cursor.getLong(videoIdIndex);
                    String srcPath = cursor.getString(srcIdIndex);
                    if (!TextUtils.isEmpty(srcPath)) {
                        String fileName = FileUtil.getFileName(srcPath);
                        String iconName = (fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."))) + ICON_FORMAT;
                        File file = new File(path, iconName);
                        if (!file.exists()) {
                            Bitmap bitmap = InteropService.getVideoThumbnail(videoId);
                            if (bitmap != null) {
                                saveFile(bitmap, path, iconName);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

}
