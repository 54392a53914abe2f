/*
 * Unchecked exception whose constructors all pass their arguments straight to RuntimeException.
 */
package org.zkoss.zul.persian;

public class PersianDateException extends RuntimeException {
	public PersianDateException() {
		super();
	}

	public PersianDateException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public PersianDateException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersianDateException(String message) {
		super(message);
	}

	/**
	 * PersianDateBox.getValue and getValueAsSolar use this constructor to wrap any exception they
	 * catch.
	 */
	public PersianDateException(Throwable cause) {
		super(cause);
	}
}
