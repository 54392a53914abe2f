package org.zkoss.zul.persian;

import com.omidbiz.persianutils.PersianDateConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.zkoss.zul.impl.FormatInputElement;

/**
 * Holds its value as a Solar date string and converts to and from Date through pcal.
 */
public class PersianDateBox extends FormatInputElement implements
		org.zkoss.zul.persian.api.PersianDateBox {
	/** The time zone. */
	private TimeZone _tzone;
	private boolean _btnVisible = true;
	private PersianDateConverter pcal = PersianDateConverter.getInstance();
	/** Default constructor. */
	public PersianDateBox() {
	}

	/** Constructor with an initial date. */
	public PersianDateBox(Date value) {
		setValue(value);
	}

	/** Returns the format used to format the value to the User Interface. */
	public String getFormat() {
		return getDefaultFormat();
	}

	/**
	 * Returns the default date format for this component (yyyy/MM/dd).
	 */
	protected String getDefaultFormat() {
		return "yyyy/MM/dd";
	}

	/**
	 * Returns the date format used to format this input element. The given
	 * format is ignored; yyyy/MM/dd is always used.
	 */
	protected DateFormat getDateFormat(String fmt) {
		fmt = "yyyy/MM/dd";
		final DateFormat df = new SimpleDateFormat(fmt);
		return df;
	}

	@Override
	public Date getValue() {
		try {
			// Null or blank text yields the current time rather than null, so each call can return
			// a different Date.
			if (getTargetValue() != null) {
				final String strTarget = String.valueOf(getTargetValue());
				if (strTarget.trim().length() > 0)
					return pcal.SolarToGregorianAsDate(strTarget);
			}
			return new Date();
		} catch (Exception e) {
			// Conversion failures come out unchecked as PersianDateException.
			throw new PersianDateException(e);
		}
	}

	public String getValueAsSolar() {
		try {
			return getText();
		} catch (Exception e) {
			throw new PersianDateException(e);
		}
	}

	@Override
	public void setValue(Date value) {
			// Validation runs before the null check, so null is validated too.
			validate(value);
			if (value != null) {
				// This formatter uses the JVM default time zone.
				final String gDate = pcal.GregorianToSolar(new SimpleDateFormat(
						"yyyy/MM/dd HH:mm").format(value));
				setRawValue(gDate);
				smartUpdate("z.value", gDate);
			} else {
				// Clearing sends no explicit client update here.
				setRawValue(value);
			}
	}

	/**
	 * Returns the given string as is, or null if it is null or empty.
	 */
	@Override
	protected Object coerceFromString(String value) {
		// An empty string becomes null, so an empty box holds no value.
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	protected String coerceToString(Object value) {
		return value != null ? value.toString() : "";
	}

	public String getZclass() {
		return (this._zclass == null ? "z-pdatebox" : this._zclass);
	}

	public TimeZone getTimeZone() {
		return this._tzone;
	}

	@Override
	public boolean isButtonVisible() {
		return false;
	}

	@Override
	public void setButtonVisible(boolean visible) {
		// A client update is sent only when the flag changes.
		if (this._btnVisible != visible) {
			this._btnVisible = visible;
			smartUpdate("z.btnVisi", visible);
		}
	}

	public void setTimeZone(TimeZone tzone) {
		// Compares references, and any change re-renders the whole component.
		if (this._tzone != tzone) {
			this._tzone = tzone;
			invalidate();
		}
	}

}
