/*
 * Holds in-memory lists of game files, video files, shared videos, virtual actors and actor groups
 * behind one instance that getIns creates on first use. Download progress reaches the lists
 * through updateFileInfo (from a DownloadInfo) or updateStatus (from a URL and a status). Both
 * search games, then videos, then shared videos, and stop at the first list that holds the URL.
 * translateStatus maps raw download codes to 1, 2, 4, 8 or 16, and getDownBtnText turns those
 * values into a button label resource. When a download task is removed, handleDownloadTaskDeleted
 * resets the matching entry and tells the registered TaskDeleteListener.
 */
package com.syvarix.skywing.model;

import android.text.TextUtils;

import com.syvarix.skywing.R;
import com.syvarix.skywing.downloads.DownloadInfo;
import com.syvarix.skywing.downloads.Downloads;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllFileList {

	/**
	 * Copy-on-write, so iteration walks a snapshot and does not throw if another thread adds a
	 * video meanwhile; the other lists are plain ArrayLists.
	 */
	private CopyOnWriteArrayList<FileInfo> mVideoFiles = new CopyOnWriteArrayList<FileInfo>();
	private List<ShareVideoResult> mShareVideos = new ArrayList<ShareVideoResult>();
	private ArrayList<FileInfo> mGameFiles = new ArrayList<FileInfo>();
	
	private List<VirtualActor> mVirtualActors = new ArrayList<VirtualActor>();
	
	private List<ActorGroup> mActorGroups = new ArrayList<ActorGroup>();
	
	private static AllFileList mIns;
	
	/**
	 * Only one listener is kept; setTaskDeleteListener replaces it, and null turns notification
	 * off.
	 */
	private TaskDeleteListener mDeleteListener; 
	
	/**
	 * Empties games and videos but leaves shared videos, actors and groups as they are.
	 */
	private void clear() {
		clearGames();
		clearVideos();
	}
	

	private AllFileList() {
		
	}
	
	public static AllFileList getIns() {
		if (mIns == null) {
			mIns = new AllFileList();
		}
		return mIns;
	}
	
	public interface TaskDeleteListener {
		void onDeleteListener(String url, long downloadId);
	}
	
	public void setTaskDeleteListener(TaskDeleteListener listener) {
		mDeleteListener = listener;
	}
	
	/**
	 * Sets the status on the first game with this URL; url must be non-null, which updateStatus
	 * ensures before calling.
	 */
	private boolean updateGameStatus(final String url, int status) {
		for (FileInfo game : mGameFiles) {
			if (url.equals(game.getFileUrl())) {
				game.setDownloadStatus(status);
				return true;
			}
		}
		return false;
	}
	
	private boolean updateShareVideoStatus(final String url, int status) {
		for (FileInfo video : mShareVideos) {
			if (url.equals(video.getFileUrl())) {
				video.setDownloadStatus(status);
				return true;
			}
		}
		return false;
	}
	
	private boolean updateVideoStatus(final String url, int status) {
		for (FileInfo video : mVideoFiles) {
			if (url.equals(video.getFileUrl())) {
				video.setDownloadStatus(status);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies status, byte count and download id from v onto every stored video with the same URL;
	 * v itself is not added when nothing matches.
	 */
	public void updateVideo(FileInfo v) {
		if (v == null) {
			return;
		}
		for (FileInfo video : mVideoFiles) {
			if (video.getFileUrl().equals(v.getFileUrl())) {
				video.setDownloadStatus(v.getDownloadStatus());
				video.setCurrentBytes(v.getCurrentBytes());
				video.setDownloadId(v.getDownloadId());
			}
		}
	}
	
	/**
	 * Returns false for a null or empty url. Example: a URL held by both a game and a video only
	 * updates the game, because the later lists are searched only after a miss.
	 */
	public boolean updateStatus(final String url, int status) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		boolean succeed = updateGameStatus(url, status);
		if (!succeed) {
			succeed = updateVideoStatus(url, status);
		}
		if (!succeed) {
			succeed = updateShareVideoStatus(url, status);
		}
		return succeed;
	}
	
    /**
     * Returns true once the first shared video whose URL equals info.mUri is updated; filePath is
     * taken from info.mFileName only when the translated status is 8.
     */
    private boolean updateShareVideo(DownloadInfo info) {
    	
    	if (info == null) {
    		return false;
    	}
    	
		boolean succeed = false;
		for (FileInfo video : mShareVideos) {
			if (video.getFileUrl().equals(info.mUri)) {
				video.setDownloadStatus(translateStatus(info.mStatus));
				video.setCurrentBytes(info.mCurrentBytes);
				video.setDownloadId(info.mId);
				succeed = true;
				// 8: download finished
				if (video.getDownloadStatus() == 8) {
					video.setFilePath(info.mFileName);
					break;
				} else {
					break;
				}
			}
		}
		return succeed;
	}
	
	/**
	 * Same steps as updateShareVideo, applied to mVideoFiles.
	 */
	private boolean updateVideo(DownloadInfo info) {
    	
    	if (info == null) {
    		return false;
    	}
    	
		boolean succeed = false;
		for (FileInfo video : mVideoFiles) {
			if (video.getFileUrl().equals(info.mUri)) {
				video.setDownloadStatus(translateStatus(info.mStatus));
				video.setCurrentBytes(info.mCurrentBytes);
				video.setDownloadId(info.mId);
				succeed = true;
				// 8: download finished
				if (video.getDownloadStatus() == 8) {
					video.setFilePath(info.mFileName);
					break;
				} else {
					break;
				}
			}
		}
		return succeed;
	}
	
	/**
	 * Unlike the video variants, a finished game also takes info.mTitle as its file name along
	 * with the path.
	 */
	public boolean updateGame(DownloadInfo info) {
    	
    	if (info == null) {
    		return false;
    	}

		for (FileInfo game : mGameFiles) {
			if (game.getFileUrl().equals(info.mUri)) {
				game.setDownloadStatus(translateStatus(info.mStatus));
				game.setCurrentBytes(info.mCurrentBytes);
				game.setDownloadId(info.mId);
				// 8: download finished
				if (game.getDownloadStatus() == 8) {
					game.setFileName(info.mTitle);
					game.setFilePath(info.mFileName);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false for null info or when no list holds info.mUri; the search order matches
	 * updateStatus.
	 */
	public boolean updateFileInfo(DownloadInfo info) {
    	if (info == null) {
    		return false;
    	}
    	
    	boolean succeed = updateGame(info);
    	if (!succeed) {
    		succeed = updateVideo(info);
    	}
    	if (!succeed) {
    		succeed = updateShareVideo(info);
    	}
    	return succeed;
	}
	
	// Maps a download provider status code to the list status:
	// 1 not started, 2 downloading, 4 paused/waiting, 8 finished, 16 failed
	public int translateStatus(int status) {
		switch(status){
			case Downloads.STATUS_PENDING:
				status = 1;
				break;
			case Downloads.STATUS_RUNNING:
				status = 2;
				break;
			case Downloads.STATUS_PAUSED_BY_APP:
			// These codes and STATUS_PAUSED_BY_APP all map to 4, so getDownBtnText shows the same
			// resume label for each of them.
			case 194:
			case 195:
			case 196:
				status = 4;
				break;
			case Downloads.STATUS_SUCCESS:
				status = 8;
				break;
			default:
				// The assert runs only when assertions are enabled; otherwise every unmatched
				// code, error or not, becomes 16.
				assert Downloads.isStatusError(status);
				status = 16;
				break;
		} 
		return status;
	}
	
	/**
	 * Ignores null and any game whose URL is already listed, so the first copy added stays and is
	 * never replaced.
	 */
	public void addGameFile(FileInfo game) {
		if (game == null) {
			return;
		}
		boolean hadAdd = false;
		for (FileInfo g : mGameFiles) {
			if (g.getFileUrl().equals(game.getFileUrl())) {
				hadAdd = true;
				break;
			}
		}
		if (!hadAdd) {
			mGameFiles.add(game);
		}
	}
	
	/**
	 * Each element goes through the single-item overload, so duplicates inside the given list are
	 * dropped too.
	 */
	public void addGameFile(List<FileInfo> games) {
		for (FileInfo g : games) {
			addGameFile(g);
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers alter the shared state.
	 */
	public List<FileInfo> getGames() {
		return mGameFiles;
	}
	
	public void clearGames() {
		mGameFiles.clear();
	}
	
	public void addVideoFile(FileInfo video) {
		if (video == null) {
			return;
		}
		boolean hadAdd = false;
		for (FileInfo v : mVideoFiles) {
			if (v.getFileUrl().equals(video.getFileUrl())) {
				hadAdd = true;
				break;
			}
		}
		if (!hadAdd) {
			mVideoFiles.add(video);
		}
	}
	
	public void addVideoFile(List<FileInfo> videos) {
		for (FileInfo g : videos) {
			addVideoFile(g);
		}
	}
	
	/**
	 * A null argument leaves the current list untouched; otherwise the contents are replaced in
	 * place, so a list obtained earlier from getShareVideo sees the new items.
	 */
	public void setShareVideo(List<ShareVideoResult> shareVideos) {
		if (shareVideos != null) {
			mShareVideos.clear();
			mShareVideos.addAll(shareVideos);
		}
	}
	
	public List<ShareVideoResult> getShareVideo() {
		return mShareVideos;
	}
	
	public void clearVideos() {
		mVideoFiles.clear();
	}
	
	public List<FileInfo> getVideos() {
		return mVideoFiles;
	}
	
	/**
	 * Sets the installed flag, true or false, on the first game whose package name matches; an
	 * unknown package changes nothing.
	 */
	public void handleUnInstall(String packName, boolean isInstalled) {
		if (TextUtils.isEmpty(packName)) {
			return;
		}
		FileInfo file;
		for (Iterator<FileInfo> it = mGameFiles.iterator(); it.hasNext();) {
			file = it.next();
			if (packName.equals(file.getAndroidPackName())) {
				file.setInstalled(isInstalled);
				break;
			}
		}
	}

	/**
	 * Ids of 0 or less are ignored. Videos are tried first, and games only when no video had this
	 * download id.
	 */
	public void handleDownloadTaskDeleted(String fileUrl, long downloadId) {
		if (downloadId > 0 && !clearDownInfo(fileUrl, downloadId, mVideoFiles)) {
			clearDownInfo(fileUrl, downloadId, mGameFiles);
		}
	}
	
    /**
     * Resets the first entry with this download id to status 1, zero bytes, an empty file name and
     * id 0. The listener is called whenever the id is positive and the list non-null, even with no
     * match, in which case it gets the caller's fileUrl instead of the stored one.
     */
    private boolean clearDownInfo(String fileUrl, long downloadId, List<FileInfo> fileInfos) {
        boolean res = false;
        if (downloadId > 0 && fileInfos != null) {
            String url = fileUrl;
            for (FileInfo file : fileInfos) {
                if (file.getDownloadId() == downloadId) {
                    SkyWingLog.logDebug("mId=" + downloadId + " had delete upadte");

                    // back to "not downloaded"
                    file.setDownloadStatus(1);
                    file.setCurrentBytes(0L);
                    file.setFileName("");
                    file.setDownloadId(0L);
                    url = file.getFileUrl();
                    res = true;
                    break;
                }
            }

            if (mDeleteListener != null) {
                mDeleteListener.onDeleteListener(url, downloadId);
            }
        }
        return res;
    }

	public FileInfo getVideo(String fileUrl) {
		FileInfo res = null;
		if (!TextUtils.isEmpty(fileUrl)) {
			for (FileInfo video : mVideoFiles) {
				if (video.getFileUrl().equals(fileUrl)) {
					res = video;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Matches on vid; ids of 0 or less return null without searching, so an unset vid of 0 never
	 * matches.
	 */
	public FileInfo getVideo(int vid) {
		FileInfo res = null;
		if (vid > 0) {
			for (Iterator<FileInfo> it = mVideoFiles.iterator(); it.hasNext(); ) {
				FileInfo video = it.next();
				SkyWingLog.logDebug("vid="+video.getVid());
				if (vid == video.getVid()) {
					res = video;
					break;
				}
			}
		}
		return res;
	}
	
	public FileInfo getGame(String fileUrl) {
		FileInfo res = null;
		if (!TextUtils.isEmpty(fileUrl)) {
			for (FileInfo game : mGameFiles) {
				if (game.getFileUrl().equals(fileUrl)) {
					res = game;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Matches the argument against each game's versionId.
	 */
	public FileInfo getGame(int fileId) {
		FileInfo res = null;
		if (fileId > 0) {
			for (Iterator<FileInfo> it = mGameFiles.iterator(); it.hasNext(); ) {
				FileInfo game = it.next();
				SkyWingLog.logDebug("versionid="+game.getVersionId());
				if (fileId == game.getVersionId()) {
					res = game;
					break;
				}
			}
		}
		return res;
	}
	
	public ShareVideoResult getShareVideo(String fileUrl) {
		ShareVideoResult res = null;
		if (!TextUtils.isEmpty(fileUrl)) {
			for (ShareVideoResult game : mShareVideos) {
				if (game.getFileUrl().equals(fileUrl)) {
					res = game;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Searches videos, then games, then shared videos; the first hit wins.
	 */
	public FileInfo getFileInfo(String fileUrl) {
		FileInfo res = null;
		if (!TextUtils.isEmpty(fileUrl)) {
			res = getVideo(fileUrl);
			if (res == null) {
				res = getGame(fileUrl);
			}
			if (res == null) {
				res = getShareVideo(fileUrl);
			}
		}
		return res;
	}
	
	/**
	 * Tries vid among videos, then versionId among games; shared videos are not searched by id.
	 */
	public FileInfo getFileInfo(int resId) {
		FileInfo res = null;
		SkyWingLog.logDebug("resourceId="+resId);
		if (resId > 0) {
			res = getVideo(resId);
			if (res == null) {
				res = getGame(resId);
			}
		}
		return res;
	}
	
	/**
	 * Matches androidPackName; returns null for an empty name or no match.
	 */
	public FileInfo getApkInfo(String packName) {
		FileInfo res = null;
		if (!TextUtils.isEmpty(packName)) {
			for (Iterator<FileInfo> it = mGameFiles.iterator(); it.hasNext();) {
				FileInfo apk = it.next();
				if (apk.getAndroidPackName().equals(packName)) {
					res = apk;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Keeps the caller's list itself, so later addActor calls modify that same list; null is
	 * ignored.
	 */
	public void setActor(List<VirtualActor> actors) {
		if (actors != null) {
			mVirtualActors = actors;
		}
	}
	
	/**
	 * Duplicates are judged by VirtualActor's equals through contains.
	 */
	public void addActor(VirtualActor actor) {
		if (actor != null && !mVirtualActors.contains(actor)) {
			mVirtualActors.add(actor);
		}
	}
	
	public List<VirtualActor> getActors() {
		return mVirtualActors;
	}
	
	/**
	 * Stores the given reference as it is, null included.
	 */
	public void setActorGroups(List<ActorGroup> groups) {
		this.mActorGroups = groups;
	}
	
	public List<ActorGroup> getActorGroups() {
		return mActorGroups;
	}
	
	/**
	 * Status values are those of translateStatus plus STATUS_BEFORE_PENDING. When isGame is
	 * true, a finished item shows Install until isInstalled is set. Failed (16) and unknown
	 * statuses fall back to Download.
	 */
	public int getDownBtnText(int status, boolean isInstalled, boolean isGame) {
		int resId = R.string.download;
		// Example: a running download translates to 2, which gives the pause label; a finished
		// game with isInstalled false gives install, and after installation open.
		switch (status) {
		case 1:
			resId = R.string.download;
			break;
		case 8:
			if (isGame) {
				if (isInstalled) {
					resId = R.string.open;
				} else {
					resId = R.string.install;
				}
			} else {
				resId = R.string.open;
			}
			break;
		case 2:
			resId = R.string.pause;
			break;
		case 4:
			resId = R.string.resume_download;
			break;
		case FileInfo.STATUS_BEFORE_PENDING:
			resId = R.string.pending;
			break;
		default :
			resId = R.string.download;
		break;
		}
		return resId;
	}
	
	/**
	 * Sets the enabled value of every actor in every group to "-1"; groups whose actor list is
	 * null are skipped.
	 */
	public void clearActivation() {
		List<VirtualActor> g;
		for (ActorGroup group : mActorGroups) {
			g = group.getGroups();
			if (g != null) {
				for (VirtualActor a : g) {
					a.setEnabled("-1");
				}
			}
		}
	}
}
