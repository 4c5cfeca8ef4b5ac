/*
 * Masks a field's text with asterisks. getTransformation wraps the source in a view that shows '*'
 * for each character before the last four, or for every character when hideAll is set. The wrapper
 * reads the source on each call, so later edits show up without building a new transformation.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows a secret field with asterisks: every character (a security code), or all but the last four
 * (a card number).
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

	private static final int LAST_UNMASKED_CHARS = 4;

	private final boolean hideAll;

	public AsteriskPasswordTransformationMethod(boolean hideAll) {
		this.hideAll = hideAll;
	}

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		// Zero unmasked characters means every position is starred.
		return new AsteriskCharSequence(source, hideAll ? 0 : LAST_UNMASKED_CHARS);
	}

	private static class AsteriskCharSequence implements CharSequence {

		private final CharSequence source;
		private final int unmasked;

		AsteriskCharSequence(CharSequence source, int unmasked) {
			this.source = source;
			this.unmasked = unmasked;
		}

		@Override
		public char charAt(int index) {
			// For example, with 16 characters and 4 unmasked, indices 0 to 11 read '*' and 12 to
			// 15 show the source.
			return index < source.length() - unmasked ? '*' : source.charAt(index);
		}

		@Override
		public int length() {
			return source.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			// Built through charAt, so subSequence and toString give the masked text, never the
			// source.
			StringBuilder sb = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				sb.append(charAt(i));
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return subSequence(0, length()).toString();
		}
	}
}
