package org.zkoss.zul.persian;

import com.omidbiz.persianutils.PersianDateConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.impl.FormatInputElement;

/**
 * Holds the solar date as text. Gregorian dates are converted when set and when read.
 */
public class PersianDateBox extends FormatInputElement implements
		org.zkoss.zul.persian.api.PersianDateBox {
	private TimeZone _tzone;

	private boolean _btnVisible = true;
	private PersianDateConverter pcal = PersianDateConverter.getInstance();

	public PersianDateBox() {
	}

	public PersianDateBox(Date value) throws WrongValueException {
		setValue(value);
	}

	public String getFormat() {
		return getDefaultFormat();
	}

	protected String getDefaultFormat() {
		return "yyyy/MM/dd";
	}

	@SuppressWarnings("deprecation")
	protected DateFormat getDateFormat(String fmt) {
		fmt = "yyyy/MM/dd";
		DateFormat df = new SimpleDateFormat(fmt);
		return df;
	}

	/**
	 * Returns the date of this calendar.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	public java.util.Date getValue() throws WrongValueException {
		// Null or blank text yields the current date, so this never returns null.
		if (getTargetValue() != null) {
			String strTarget = String.valueOf(getTargetValue());
			if (strTarget.trim().length() > 0) {
				// Reads the text as a solar date and converts it to a Gregorian Date.
				return pcal.SolarToGregorianAsDate(strTarget);
			}
		}
		return new Date();
	}

	public String getValueAsSolar() throws WrongValueException {
		return getText();
	}

	/**
	 * Sets the date of this calendar.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	public void setValue(java.util.Date value) throws WrongValueException {
		// Validation runs before anything is stored. If it throws, the raw value stays unchanged.
		validate(value);
		if (value != null) {
			// Formats the date as Gregorian text with minutes and converts that to solar text. The
			// result is both stored and sent to the client.
			String gDate = pcal.GregorianToSolar(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(value));
			setRawValue(gDate);
			smartUpdate("z.value", gDate);
		} else
			setRawValue(value);
	}

	protected Object coerceFromString(String value) throws WrongValueException {
		// Empty input maps to null, so a cleared box holds no value.
		if (value == null || value.length() == 0) {
			return null;
		}
		return value;
	}

	protected String coerceToString(Object value) {
		return value != null ? value.toString() : "";
	}

	public String getZclass() {
		return _zclass == null ? "z-pdatebox" : _zclass;
	}

	/**
	 * Returns the time zone.
	 * <p>
	 * Default: null
	 */
	public TimeZone getTimeZone() {
		return _tzone;
	}

	public boolean isButtonVisible() {
		return false;
	}

	/**
	 * Sets whether to show the button.
	 */
	public void setButtonVisible(boolean visible) {
		if (_btnVisible != visible) {
			_btnVisible = visible;
			smartUpdate("z.btnVisi", visible);
		}
	}

	/**
	 * Sets the time zone.
	 */
	public void setTimeZone(TimeZone tzone) {
		// Compares by reference. Any other instance, even an equal zone, triggers a full redraw.
		if (_tzone != tzone) {
			_tzone = tzone;

			invalidate();
		}
	}
}
