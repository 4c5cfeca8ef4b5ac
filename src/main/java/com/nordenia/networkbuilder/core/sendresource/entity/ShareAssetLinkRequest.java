/*
 * Body of a share-link request, holding the sender, the recipient's mail, whether to send a push
 * notification and the files; @Expose marks the fields Gson writes when it is set to exclude
 * unannotated fields.
 */
package com.nordenia.networkbuilder.core.sendresource.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the company for download links of files to share; it answers [{filename, url}].
 */
public class ShareAssetLinkRequest {
	@Expose
	private String From;

	@Expose
	private String ToMail;

	@Expose
	private boolean SendPushNotification;

	/**
	 * Starts as an empty list, so a request never given files sends an empty array.
	 */
	@Expose
	private List<Resource> Files = new ArrayList<Resource>();

	public void setFrom(String from) {
		From = from;
	}

	public void setToMail(String toMail) {
		ToMail = toMail;
	}

	public void setSendPushNotification(boolean sendPushNotification) {
		SendPushNotification = sendPushNotification;
	}

	public void setFiles(List<Resource> files) {
		Files = files;
	}
}
