package org.zkoss.zul.persian.api;

import java.util.Date;
import java.util.TimeZone;

public interface PersianDateBox  {


	/**
	 * Returns whether the popup button is visible.
	 */
	boolean isButtonVisible();

	/**
	 * Sets whether the popup button is visible.
	 */
	void setButtonVisible(boolean visible);

	/**
	 * Returns the date in the text box (never null). If the value is empty
	 * (i.e., never assigned or is assigned of a empty value (such as
	 * ""), a date of current time is assumed.
	 *  <br>if have a valid date value return it as a Date date
	 * <p>
	 * Default: current time.
	 */
	Date getValue();

	/**
	 * Returns the time zone ({@link TimeZone}) used by this component.
	 * <p>
	 * Default: null.
	 */
	TimeZone getTimeZone();

	/**
	 * Sets the time zone ({@link TimeZone}) of this component.
	 * <p>
	 * Default: null.
	 */
	void setTimeZone(TimeZone tzone);
	
	/**
	 * Returns the displayed Solar text as it is, without converting it to Date.
	 */
	String getValueAsSolar();
	/**
	 * Null clears the value. A non-null date is stored as Solar text.
	 */
	void setValue(Date value);
}
