package com.nordenia.leaplibrary.virtualtables;

import com.nordenia.leaplibrary.api.Module;

/**
 * Virtual Tables Module Manager
 *
 * <p>Functions in this module are used to manage the Virtual Tables Service.
 */
public interface VirtualTablesModuleManager extends Module {
	/**
	 * Returns this module's service. The implementation creates it once and then reuses it.
	 */
	public VirtualTablesService getVirtualTablesService();
}
