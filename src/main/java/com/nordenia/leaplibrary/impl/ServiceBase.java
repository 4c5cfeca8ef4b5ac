/*
 * Base for service classes that turns numeric codes into LeapError or LeapException objects, each
 * carrying a domain and a description looked up in the LocalizedString given to the constructor.
 * The int overloads take the domain from that table. The object overloads keep the object's own
 * code and domain, fill in its description and return the same object. A code-0 object with an
 * attached cause uses the cause's message instead, but exceptions only do this in the LeapCentral
 * domain.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

public class ServiceBase {

	private LocalizedString localizedString;

	public ServiceBase(LocalizedString localizedString) {
		super();
		this.localizedString = localizedString;
	}
	
	public LeapError processError(int code) {
		String domain = localizedString.getDomain();
		LeapError error = new LeapError(code,domain);
		error.description = localizedString.valueForCode(code, domain);
		return error;
	}

	public LeapError processError(LeapError error) {
		int code = error.code;
		String domain = error.domain;
		Exception ex = error.exception;
		if (code == 0 && ex != null) {
			error.description = ex.getMessage();
		} else {
			error.description = localizedString.valueForCode(code, domain);
		}
		return error;
	}	
	
	public LeapException processException(int code) {
		String domain = localizedString.getDomain();
		LeapException exception = new LeapException(code, domain);
		exception.description = localizedString.valueForCode(code, domain);
		return exception;
	}

	public LeapException processException(LeapException exception) {
		int code = exception.code;
		String domain = exception.domain;
		Exception ex = exception.exception;
		if (code == 0 && domain.equals("LeapCentral") && ex!=null) {
			exception.description = ex.getMessage();
		} else {
			exception.description = localizedString.valueForCode(code, domain);
		}
		return exception;
	}
}
