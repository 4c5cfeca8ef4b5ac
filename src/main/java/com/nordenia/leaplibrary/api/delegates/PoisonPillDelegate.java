package com.nordenia.leaplibrary.api.delegates;

/**
 * The Poison Pill delegate interface.
 * 
 *
 */
public interface PoisonPillDelegate {

	/**
	 * Executes the poison pill.
	 * @param title The title to display with the dialog that will appear prior to pulling the pill.
	 * @param message The message to display with the dialog that will appear prior to pulling the pill.
	 */
	void execute(String title, String message);
}
