/*
 * Thrown, per the tests, when the installed App Manager's version is too low.
 */
package net.renvifen.hamiapps.sdk.exception;

public class AMNeedUpdateException extends Exception {
}
