/*
 * Runnable whose run does nothing; Progress returns one before account changes.
 */
package com.draberen.notes.sync;

public class NotesRunnable implements Runnable {

	@Override
	public void run() {
	}

}
