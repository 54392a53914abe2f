package org.zkoss.zul.persian;

import com.omidbiz.persianutils.PersianDateConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.impl.FormatInputElement;

/**
 * A date box.
 * Holds its value as a Solar date string and converts to and from Date through pcal.
 * Gregorian dates are converted when set and when read.
 */
public class PersianDateBox extends FormatInputElement implements
		org.zkoss.zul.persian.api.PersianDateBox {
	private String _type = "text";
	/** The time zone. */
	private TimeZone _tzone;
	private List _dtzones;
	private boolean _compact;
	private boolean _btnVisible = true;
	private boolean _lenient = true;
	private boolean _dtzonesReadonly = false;
	private PersianDateConverter pcal = PersianDateConverter.getInstance();
	/** Default constructor. */
	public PersianDateBox() {
		super();
	}

	/** Constructor with an initial date. */
	public PersianDateBox(Date value) throws WrongValueException {
		super();
		setValue(value);
	}

	/** Returns the format used to format the value to the User Interface. */
	public String getFormat() {
		return getDefaultFormat();
	}

	/**
	 * A non-empty format is only passed to getDateFormat, which ignores it, so any non-empty
	 * string is accepted.
	 */
	public void setFormat(String format) throws WrongValueException {
		if (format == null || format.length() == 0)
			format = getDefaultFormat();
		else
			getDateFormat(format);

		super.setFormat(format);
	}

	/**
	 * Returns the default date format for this component (yyyy/MM/dd).
	 * <p>
	 * Default: "yyyy/MM/dd"
	 * 
	 */
	protected String getDefaultFormat() {
		return "yyyy/MM/dd";
	}

	/**
	 * Return the date format; never null. The specified format is ignored
	 * and "yyyy/MM/dd" is always used.
	 * 
	 * @param fmt
	 *            the format, such as "yyyy/MM/dd".
	 */
	protected DateFormat getDateFormat(String fmt) {
		return new SimpleDateFormat("yyyy/MM/dd");
	}

	/**
	 * Returns the date of this calendar.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	@Override
	public Date getValue() throws WrongValueException {
		try {
			// Null or blank text yields the current time rather than null, so each call can return
			// a different Date.
			if (getTargetValue() != null) {
				final String strTarget = String.valueOf(getTargetValue());
				if (strTarget.trim().length() > 0)
					// Reads the text as a solar date and converts it to a Gregorian Date.
					return pcal.SolarToGregorianAsDate(strTarget);
			}
			return new Date();
		} catch (Exception e) {
			// Conversion failures come out unchecked as PersianDateException.
			throw new PersianDateException(e);
		}
	}

	/**
	 * Return the date as solar string (in jalali calendar).
	 * 
	 * @throws WrongValueException
	 *             if the value is invalid
	 */
	public String getValueAsSolar() throws WrongValueException {
		try {
			return getText();
		} catch (Exception e) {
			throw new PersianDateException(e);
		}
	}

	/**
	 * Sets the date of this calendar.
	 * Stores the solar string from GregorianToSolar, not the Date, so the raw value is a solar
	 * string or null.
	 * 
	 * @exception WrongValueException
	 *                if user enters with a wrong value.
	 */
	@Override
	public void setValue(Date value) throws WrongValueException {
			// Validation runs before the null check, so null is validated too, and before anything
			// is stored: if it throws, the raw value stays unchanged.
			validate(value);
			if (value != null) {
				// Formats the date as Gregorian text with minutes and converts that to solar text. The
				// result is both stored and sent to the client.
				// This formatter uses the JVM default time zone.
				final String solarDate = pcal.GregorianToSolar(new SimpleDateFormat(
						"yyyy/MM/dd HH:mm").format(value));
				setRawValue(solarDate);
				smartUpdate("z.value", solarDate);
			} else {
				// Clearing sends no explicit client update here.
				setRawValue(value);
			}
	}

	/**
	 * Returns the given string as is, or null if it is null or empty.
	 * No date parsing happens here: non-empty text is kept as typed, so the raw value stays a
	 * solar string.
	 */
	@Override
	protected Object coerceFromString(String value) throws WrongValueException {
		// An empty string becomes null, so an empty box holds no value.
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	protected String coerceToString(Object value) {
		return value != null ? value.toString() : "";
	}

	// --Component--//
	public String getZclass() {
		return (this._zclass == null ? "z-pdatebox" : this._zclass);
	}

	/**
	 * Returns the time zone.
	 * <p>
	 * Default: null
	 */
	public TimeZone getTimeZone() {
		return this._tzone;
	}

	/**
	 * Always false, whatever setButtonVisible stored.
	 */
	@Override
	public boolean isButtonVisible() {
		return false;
	}

	/**
	 * Sets whether to show the button.
	 */
	@Override
	public void setButtonVisible(boolean visible) {
		// A client update is sent only when the flag changes.
		if (this._btnVisible != visible) {
			this._btnVisible = visible;
			smartUpdate("z.btnVisi", visible);
		}
	}

	/**
	 * Sets the time zone.
	 */
	public void setTimeZone(TimeZone tzone) {
		// Compares references, and any change re-renders the whole component.
		// With a _dtzones list, a zone not in it falls back to the list's first entry.
		if (this._tzone != tzone) {
			if (_dtzones != null) {
				_tzone = (_dtzones.contains(tzone)) ? tzone : (TimeZone) _dtzones
						.get(0);
			} else
				this._tzone = tzone;

			invalidate();
		}
	}

}
