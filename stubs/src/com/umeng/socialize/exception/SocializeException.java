/*
 * Stand-in for com.umeng.socialize.exception.SocializeException (share SDK, not served): an
 * authorization error as UMAuthListener.onError receives it.
 */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

	public SocializeException(String message) {
		super(message);
	}
}
