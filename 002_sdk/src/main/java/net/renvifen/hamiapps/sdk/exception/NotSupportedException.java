/*
 * Checked exception whose only state is the message handed to Exception.
 */
package net.renvifen.hamiapps.sdk.exception;

public class NotSupportedException extends Exception {
	public NotSupportedException(String message) {
		super(message);
	}
}
