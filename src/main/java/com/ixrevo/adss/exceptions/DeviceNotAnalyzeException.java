/*
 * Checked exception with a message and an optional cause, so callers must declare or catch it.
 */
package com.ixrevo.adss.exceptions;

public class DeviceNotAnalyzeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotAnalyzeException(String detailMessage) {
		super(detailMessage);
	}

	public DeviceNotAnalyzeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
