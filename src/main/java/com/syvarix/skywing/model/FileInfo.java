/*
 * Serializable record for one downloadable item, carrying catalog details plus local download
 * state. AllFileList looks items up by fileUrl, vid, versionId or androidPackName, and writes
 * downloadStatus, currentBytes, downloadId, filePath and fileName as downloads progress. The
 * download state uses the 1/2/4/8/16 scale of AllFileList.translateStatus, with
 * STATUS_BEFORE_PENDING as an extra value.
 */
package com.syvarix.skywing.model;

import java.io.Serializable;

public class FileInfo implements Serializable {
	public static final int TYPE_3D = 2;
	public static final int TYPE_PANORAMA = 3;
	
	/**
	 * 17 is outside the values translateStatus returns; getDownBtnText shows the pending label for
	 * it.
	 */
	public static final int STATUS_BEFORE_PENDING = 17;

	/**
	 * Fixed serialization id; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 3005331467351546489L;
	
	private String fileName;
	/**
	 * Key for deduplication and URL lookups in AllFileList; listed entries are compared with
	 * equals on this value, so it must be non-null once an item is stored.
	 */
	private String fileUrl;
	/**
	 * Matched by AllFileList.getVideo(int) and getFileInfo(int); only positive values are
	 * searched.
	 */
	private int vid;
	private long fileSize;
	private String fileMd5;
	private String filePath;
	private int sort;
	private String name;
	private int control;
	
	private int devId;
	private int videoType;
	private String intro;
	private String iconUrl;
	private String iconLargeUrl;
	private long time;
	private int update;
	private String images;
	private float score;
	private int catId;
	private int appid;
	private String imgs;
	private String catName;
	private long commentTimes;
	private long downloadTimes;
	private int status;
	/**
	 * Id matched by AllFileList.getGame(int) and getFileInfo(int).
	 */
	private int versionId;
	/**
	 * Matched by handleUnInstall and getApkInfo to set or read the installed flag.
	 */
	private String androidPackName;
	
	private String mimeType = "";
	
	private boolean noLongerInDb = false;

	/**
	 * Id of the download task; 0 means none, only positive ids are handled on deletion, and
	 * clearDownInfo restores 0.
	 */
	private long downloadId;
	/**
	 * Bytes received so far, copied from the download record and reset to 0 when the task is
	 * deleted.
	 */
	private long currentBytes;
	// 1: not downloaded yet
	private int downloadStatus = 1;
	/**
	 * Only changes the button label for finished games, from install to open.
	 */
	private boolean isInstalled;

	public String getAndroidPackName() {	
		return androidPackName;
	}
	
	public int getAppid() {
		return appid;
	}

	public int getCatId() {
		return catId;
	}

	public String getCatName() {
		return catName;
	}

	public long getCommentsTimes() {
		return commentTimes;
	}

	public int getControl() {
		return control;
	}

	public long getCurrentBytes() {
		return currentBytes;
	}

	public int getDevId() {
		return devId;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public long getDownloadTimes() {
		return downloadTimes;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileUrl() {
		return fileUrl;
	}
	
	public String getIconLargeUrl() {
		return iconLargeUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getImages() {
		return images;
	}

	public String getImgs() {
		return imgs;
	}

	public String getIntro() {
		return intro;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public float getScore() {
		return score;
	}

	public long getTime() {
		return time;
	}

	public int getUpdate() {
		return update;
	}
	
	public int getVersionId() {
		return versionId;
	}

	public int getVid() {
		return vid;
	}

	public int getVideoType() {
		return videoType;
	}

	public boolean isInstalled() {
		return isInstalled;
	}

	public boolean isNoLongerInDb() {
		return noLongerInDb;
	}

	/**
	 * Builds a new instance from dto and ignores the object it is called on. A null dto yields the
	 * defaults: status 1, id 0 and zero bytes. Example: a dto whose status is STATUS_SUCCESS gives
	 * downloadStatus 8.
	 */
	public FileInfo newFileInfo(DownloadDto dto) {
		FileInfo fileInfo = new FileInfo();
		
		if (dto != null) {
			fileInfo.downloadId = dto.get_id();
			fileInfo.downloadStatus = dto.getTranslateStatus();
			fileInfo.currentBytes = dto.getCurrent_Bytes();
		}

		return fileInfo;
	}

	public void setAndroidPackName(String androidPackName) {
		this.androidPackName = androidPackName;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public void setCommentsTimes(long commentTimes) {
		this.commentTimes = commentTimes;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public void setCurrentBytes(long currentBytes) {
		this.currentBytes = currentBytes;
	}

	public void setDevId(int devId) {
		this.devId = devId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}
	
	/**
	 * No range check; any int is stored, and getDownBtnText gives an unknown value the same label
	 * as 1.
	 */
	public void setDownloadStatus(int newStatus) {
		this.downloadStatus = newStatus;
	}

	public void setDownloadTimes(long downloadTimes) {
		this.downloadTimes = downloadTimes;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	/**
	 * For games, updateGame writes the download title here on completion; clearDownInfo sets it to
	 * an empty string.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	
	public void setIconLargeUrl(String iconLargeUrl) {
		this.iconLargeUrl = iconLargeUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public void setImgs(String imgs) {
		this.imgs = imgs;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNoLongerInDb(boolean noLongerInDb) {
		this.noLongerInDb = noLongerInDb;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setUpdate(int update) {
		this.update = update;
	}
	
	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}
}
