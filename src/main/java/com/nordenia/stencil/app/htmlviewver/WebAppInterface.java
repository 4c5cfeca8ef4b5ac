/*
 * Bridges page JavaScript to Java: processSKU, callable from script, lowercases the string it gets
 * and forwards it to the registered WebNotification, doing nothing if none is set.
 */
package com.nordenia.stencil.app.htmlviewver;

import android.webkit.JavascriptInterface;

public class WebAppInterface {
	
	private WebNotification notification;
	
    @JavascriptInterface
    public void processSKU(String parameters) {
    	if (notification != null)
    		notification.notify(parameters.toLowerCase());
    }
    
    public void setNotification(WebNotification notification) {
		this.notification = notification;
	}
    
    public interface WebNotification {
    	public void notify(String parameters);
    }
}
