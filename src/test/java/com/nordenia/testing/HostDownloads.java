package com.nordenia.testing;

import android.app.DownloadManager;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part of Android's DownloadManager, which Robolectric leaves undone: an enqueued request is
 * fetched from its URL into its destination file at once, marked successful (failed when the fetch fails),
 * and the ACTION_DOWNLOAD_COMPLETE broadcast is sent. Used with @Config(shadows = HostDownloads.class).
 */
@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		// The id super.enqueue records is the one the download-complete broadcast carries.
		long id = super.enqueue(request);
		ShadowRequest download = Shadow.extract(request);
		int status = DownloadManager.STATUS_SUCCESSFUL;
		try {
			File file = new File(download.getDestination().getPath());
			InputStream in = new URL(download.getUri().toString()).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			download.setTotalSize(file.length());
			download.setBytesSoFar(file.length());
		} catch (Exception e) {
			status = DownloadManager.STATUS_FAILED;
		}
		download.setStatus(status);
		// Sent on success and on failure alike, so the app's receiver always sees the download
		// end.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		return id;
	}
}
