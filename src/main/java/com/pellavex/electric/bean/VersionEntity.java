/*
 * Immutable result of one version check: the offered version number, its description text and the
 * download address, built by UpdateVersion from the JSON answer.
 */
package com.pellavex.electric.bean;

/**
 * The newest version that the version service offers.
 */
public class VersionEntity {
	private final int versionNum;
	private final String versionInfo;
	private final String downloadUrl;

	public VersionEntity(int versionNum, String versionInfo, String downloadUrl) {
		this.versionNum = versionNum;
		this.versionInfo = versionInfo;
		this.downloadUrl = downloadUrl;
	}

	public int getVersionNum() {
		return versionNum;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
