/*
 * Stand-in for the Play billing sample helper's IabException (com.example.android.trivialdrivesample.util),
 * written from its callers in this project; see IabHelper.
 */
package com.example.android.trivialdrivesample.util;

/** A billing operation that failed; carries its result. */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	public IabException(IabResult result) {
		super(result.toString());
	}
}
