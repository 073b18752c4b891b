/*
 * Thrown when a cancel stops the installer's size or unzip loop.
 */
package info.fenrivio.mobile.services;

public class UserAbortException extends Exception {}
