package com.nordenia.networkbuilder.ui.widget;

/**
 * Shows a card number with asterisks but for its last four digits.
 */
public class AsteriskCardPasswordTransformationMethod extends AsteriskPasswordTransformationMethod {

	public AsteriskCardPasswordTransformationMethod() {
		super(false);
	}
}
