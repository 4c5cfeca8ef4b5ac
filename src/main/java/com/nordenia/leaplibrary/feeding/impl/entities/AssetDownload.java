/*
 * Mutable record of one asset download, held in public fields with no checks or defaults beyond
 * Java's zero values.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

public class AssetDownload {
	public String feedEntry;
	public long checkIn;
	public int failedCount;
	public String url;
	public int onDemand;
	public int onlyWifi;
	public boolean downloable;
	public boolean optimized;
	public String assetId;
	public String feedId;
	public String subscriberId;
	public long downloadManagerId;
	public long size;
	public String checksum;
	public String clearances;

	/**
	 * The text leaves out feedEntry, feedId, downloadManagerId and clearances, so two records can
	 * print the same yet differ.
	 */
	@Override
	public String toString() {
		return "AssetDownload [assetId=" + assetId + ", subscriberId=" + subscriberId + ", checkIn=" + checkIn + ", failedCount=" + failedCount
				+ ", url=" + url + ", onDemand=" + onDemand + ", onlyWifi=" + onlyWifi + ", downloable=" + downloable + ", optimized="
				+ optimized + ", size=" + size + ", checksum=" + checksum + "]";
	}

}
