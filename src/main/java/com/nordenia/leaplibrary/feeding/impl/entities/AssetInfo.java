/*
 * Holds the metadata of one stored asset of a document feed in public fields that the getters and
 * setters read and write directly, so setting a field either way has the same effect. toInfoVO
 * hands out the object itself under its AssetInfoVO interface rather than a copy, so anyone
 * holding the VO sees later changes to these fields.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;

import java.util.Date;

/**
 * The description of a stored asset of a document feed.
 */
public class AssetInfo implements AssetInfoVO {

	public String assetId;
	public String name;
	public String extension;
	/**
	 * Kept as text, not a number; nothing in this class parses or checks it.
	 */
	public String size;
	public String autor;
	public String source;
	public Date creationDate;
	/**
	 * Separate from creationDate; no code here keeps the two dates in order.
	 */
	public Date updateAt;
	public String version;
	public String tags;
	public boolean confidential;
	public boolean otd;
	public String category;
	public String contentPath;
	public boolean download;
	public boolean onDemand;

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public Date getUpdateAt() {
		return updateAt;
	}

	public void setUpdateAt(Date updateAt) {
		this.updateAt = updateAt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getAutor() {
		return autor;
	}

	public void setAutor(String autor) {
		this.autor = autor;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isOtd() {
		return otd;
	}

	public void setOtd(boolean isOtd) {
		this.otd = isOtd;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public void setConfidential(boolean isConfidential) {
		this.confidential = isConfidential;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean isDownload) {
		this.download = isDownload;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public void setOnDemand(boolean isOnDemand) {
		this.onDemand = isOnDemand;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Returns this same instance, not a snapshot, so a setter called afterwards is visible through
	 * the returned AssetInfoVO.
	 */
	public AssetInfoVO toInfoVO() {
		return this;
	}

	@Override
	public String toString() {
		// Only the name is shown, so two assets with the same name print alike, and the result is
		// null when no name was set.
		return name;
	}
}
