/*
 * Module that exposes a LiteContentMService through its single accessor.
 */
package com.nordenia.leaplibrary.litecontent.api;

import com.nordenia.leaplibrary.api.Module;

public interface LiteContentMModuleManager extends Module {
	public LiteContentMService getLiteContentMService();

}
