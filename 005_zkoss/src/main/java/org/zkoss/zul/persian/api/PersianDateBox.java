package org.zkoss.zul.persian.api;

import java.util.Date;
import java.util.TimeZone;

import org.zkoss.zk.ui.WrongValueException;

/**
 * A date box whose text holds a solar date. The value is read either as a Gregorian Date or as
 * that solar text.
 */
public interface PersianDateBox {

	public boolean isButtonVisible();

	/**
	 * Controls whether the clear button is shown.
	 */
	public void setButtonVisible(boolean visible);

	/**
	 * Returns the date of this calendar.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	public Date getValue() throws WrongValueException;

	/**
	 * Returns the time zone.
	 */
	public TimeZone getTimeZone();

	/**
	 * Sets the time zone.
	 */
	public void setTimeZone(TimeZone tzone);

	/**
	 * Returns the date of this calendar.
	 * 
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	public String getValueAsSolar() throws WrongValueException;

	/**
	 * Sets the date of this calendar.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	public void setValue(java.util.Date value) throws WrongValueException;

}
