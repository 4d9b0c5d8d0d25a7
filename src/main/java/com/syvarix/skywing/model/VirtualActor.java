/*
 * Serializable model of one virtual actor: identity, role and group data, asset and category
 * locations with byte counts, status codes, and a list of integer children. Most members are plain
 * get/set. The exceptions all touch the childs list: add, both removes, setChild, setEnabled and
 * setSeparate change it, and getGroupChild hands it out directly. Because setEnabled("0") appends
 * while setChild and setSeparate clear, the final list depends on the order these setters run.
 */
package com.syvarix.skywing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @虚拟天使实体
 */
public class VirtualActor implements Serializable {
	private static final long serialVersionUID = -4726780781110751907L;
	public static final int GROUP = 1;
	/** 主界面更新该类型生变，channelFragement更新界面 */
	public static final int STATUS_UPDATE = 99;
	/**
	 * Same literal that setEnabled tests, but that check uses "0" directly, so editing this
	 * constant does not change it.
	 */
	public static final String ACTIVITED = "0";
	private String activationCode;
	private String androidAssetsUrl;
	private String assetbundlePath;
	private String categoryAndroidUrl;
	/**
	 * Starts at 1, as does downloadStatus, so a new instance reports 1 for both until a setter
	 * runs.
	 */
	private int categoryDownStatus = 1;
	private String categoryPath;
	/**
	 * Shared by reference: getGroupChild returns this very list and setGroupChild replaces it, so
	 * outside changes show up here.
	 */
	private List<Integer> childs = new ArrayList<Integer>();// 下面的序列子
	private long currentBytes;
	private int downloadStatus = 1;
	private int enableDouble;
	private String enabled;
	private int group;
	private String groupName;
	private int id;
	private int identity;
	private String imgsUrl;
	private boolean isSeparate;// 是否独立显示
	private String name;
	private String notes;
	private int roleId;
	private String roleName;
	private long sizeBytes;
	private int status;// 0 未激活 1已激活 2未下载 3下载中 4 下载成功 5下载失败
	private long time;
	
	private int imageResId;// 如果为程序内置的图片则直接加载本地资源

	public void add(Integer integer) {
		childs.add(integer);
	}

	public String getActivationCode() {
		return activationCode;
	}

	public String getAndroidAssetsUrl() {
		return androidAssetsUrl;
	}

	public String getAssetbundlePath() {
		return assetbundlePath;
	}

	public String getCategoryAndroidUrl() {
		return categoryAndroidUrl;
	}

	public int getCategoryDownStatus() {
		return categoryDownStatus;
	}

	public String getCategoryPath() {
		return categoryPath;
	}

	/**
	 * Throws IndexOutOfBoundsException when i is negative or not less than getChildSize().
	 */
	public Integer getChild(int i) {
		return childs.get(i);
	}

	public int getChildSize() {
		return childs.size();
	}

	public long getCurrentBytes() {
		return currentBytes;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public int getEnableDouble() {
		return enableDouble;
	}

	public String getEnabled() {
		return enabled;
	}

	public int getGroup() {
		return group;
	}

	public List<Integer> getGroupChild() {
		return childs;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getId() {
		return id;
	}

	public int getIdentity() {
		return identity;
	}

	public int getImageResId() {
		return imageResId;
	}

	public String getImgsUrl() {
		return imgsUrl;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public int getRoleId() {
		return roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public long getSizeBytes() {
		return sizeBytes;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

	public boolean isSeparate() {
		return isSeparate;
	}

	/**
	 * Removes by position, so with [5, 7], remove(1) leaves [5].
	 */
	public void remove(int i) {
		childs.remove(i);
	}

	/**
	 * Removes the first element equal by value, so with [5, 7], remove(Integer.valueOf(7)) leaves
	 * [5]. An absent value changes nothing. A plain int argument picks the positional overload
	 * instead.
	 */
	public void remove(Integer integer) {
		childs.remove(integer);
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public void setAndroidAssetsUrl(String androidAssetsUrl) {
		this.androidAssetsUrl = androidAssetsUrl;
	}

	public void setAssetbundlePath(String assetbundlePath) {
		this.assetbundlePath = assetbundlePath;
	}

	public void setCategoryAndroidUrl(String categoryAndroidUrl) {
		this.categoryAndroidUrl = categoryAndroidUrl;
	}

	public void setCategoryDownStatus(int categoryDownStatus) {
		this.categoryDownStatus = categoryDownStatus;
	}

	public void setCategoryPath(String categoryPath) {
		this.categoryPath = categoryPath;
	}

	/**
	 * Replaces all children with the single value i, so setChild(3) on [5, 7] gives [3].
	 */
	public void setChild(int i) {
		childs.clear();
		add(i);
	}

	public void setCurrentBytes(long currentBytes) {
		this.currentBytes = currentBytes;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public void setEnableDouble(int enableDouble) {
		this.enableDouble = enableDouble;
	}

	/**
	 * Each call with "0" appends another 0, so two calls give [0, 0]. Other values, including
	 * null, leave the children untouched.
	 */
	public void setEnabled(String enabled) {
		this.enabled = enabled;
		if ("0".equals(enabled)) {
			add(0);
		}
	}

	public void setGroup(int group) {
		this.group = group;
	}

	/**
	 * Keeps the given list itself. After passing null, later add, getChild and getChildSize throw
	 * NullPointerException.
	 */
	public void setGroupChild(List<Integer> childs) {
		this.childs = childs;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}

	public void setImgsUrl(String imgsUrl) {
		this.imgsUrl = imgsUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Clears the children whether the flag is true or false. setEnabled("0") followed by
	 * setSeparate ends empty, while the reverse order keeps [0].
	 */
	public void setSeparate(boolean isSeparate) {
		this.isSeparate = isSeparate;
		childs.clear();
	}

	public void setSizeBytes(long sizeBytes) {
		this.sizeBytes = sizeBytes;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
