/*
 * Posts form-encoded parameters to a gateway URL on a background thread and parses the XML reply
 * into a ResponseGateway. Through RoboAsyncTask, onPreExecute runs first and creates the progress
 * dialog, call runs the request, and then either onSuccess or onException runs. Both outcomes hand
 * the same dialog back to the listener for dismissal. The typeMessage given at construction is
 * passed back unchanged, so one listener can tell several requests apart.
 */
package com.nordenia.networkbuilder.core.cashcarry.task;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.RoboAsyncTask;

public class GatewayTask extends RoboAsyncTask<ResponseGateway> {

	private List<BasicNameValuePair> params;
	private String url;
	private String typeMessage;
	private GatewayListener mGatewayListener;
	private DialogFragment progress;

	public GatewayTask(Context context, GatewayListener gatewayListener, String typeMessage, String url, List<BasicNameValuePair> params) {
		super(context);
		mGatewayListener = gatewayListener;
		this.typeMessage = typeMessage;
		this.url = url;
		this.params = params;
	}

	/**
	 * Builds the parser before sending the request, so a parser setup failure stops the call
	 * before anything is posted. The response body stream is fed straight to the parser.
	 */
	private ResponseGateway doPost(String link, List<BasicNameValuePair> pairs) {

		ResponseGateway gatewayResponse = null;
		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser myparser = xmlFactoryObject.newPullParser();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(link);
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			// Namespace processing is turned off, so element names are matched exactly as written
			// in the reply.
			myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser work out the character set from the stream itself.
			myparser.setInput(is, null);
			gatewayResponse = Utils.parseAuthXML(myparser);

		} catch (UnsupportedEncodingException e) {
			// Each checked exception is rethrown unchecked with its message kept, so that it
			// reaches onException and that message is what the error dialog shows.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
		return gatewayResponse;
	}

	@Override
	public ResponseGateway call() throws Exception {
		// Runs on the background thread; whatever doPost throws is routed to onException rather
		// than onSuccess.
		return doPost(url, params);
	}

	@Override
	protected void onPreExecute() {
		// The dialog must be created here, before call runs, because both onSuccess and
		// onException dismiss this same instance.
		progress = MyProgressDialogFragment.newInstance("");
		mGatewayListener.onDialogShow(progress);
	}

	@Override
	protected void onSuccess(ResponseGateway authResponse) {
		// The dialog is dismissed before the response is delivered, so the listener's handling
		// runs with the progress dialog already gone.
		mGatewayListener.onDialogDismis(progress);
		mGatewayListener.onResponse(typeMessage, authResponse);
	}

	@Override
	protected void onException(Exception e) {
		mGatewayListener.onDialogDismis(progress);
		// Shows the exception text in a plain alert with a single OK button; the listener's
		// onResponse is not called on failure.
		new AlertDialog.Builder(getContext()).setMessage(e.getMessage()).setTitle(R.string.stencil__dialog_Error).setPositiveButton(android.R.string.ok, null).show();;
	}

}
