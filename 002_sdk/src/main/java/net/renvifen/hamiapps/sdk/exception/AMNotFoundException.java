/*
 * Thrown, per the tests, when no App Manager is installed at all.
 */
package net.renvifen.hamiapps.sdk.exception;

public class AMNotFoundException extends Exception {
}
