package org.zkoss.zul.persian.api;

import java.util.Date;
import java.util.TimeZone;

import org.zkoss.zk.ui.WrongValueException;

/**
 * A date box whose text holds a solar date. The value is read either as a Gregorian Date or as
 * that solar text.
 */
public interface PersianDateBox  {


	/**
	 * Returns whether the popup button is visible.
	 */
	boolean isButtonVisible();

	/**
	 * Sets whether the popup button is visible.
	 * Controls whether the clear button is shown.
	 */
	void setButtonVisible(boolean visible);

	/**
	 * Returns the date in the text box (never null). If the value is empty
	 * (i.e., never assigned or is assigned of a empty value (such as
	 * ""), a date of current time is assumed.
	 *  <br>if have a valid date value return it as a Date date
	 * <p>
	 * Default: current time.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	Date getValue() throws WrongValueException;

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
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	String getValueAsSolar() throws WrongValueException;
	/**
	 * Null clears the value. A non-null date is stored as Solar text.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	void setValue(Date value) throws WrongValueException;
}
