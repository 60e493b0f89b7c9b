/*
 * Checked exception without message or fields; its type alone carries the meaning.
 */
package net.renvifen.hamiapps.sdk.exception;

public class NoIMEIException extends Exception {
}
