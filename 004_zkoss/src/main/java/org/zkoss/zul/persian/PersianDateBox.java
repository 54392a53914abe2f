package org.zkoss.zul.persian;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.persian.PersianCalendar;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.impl.FormatInputElement;

/**
 * A date box.
 */
public class PersianDateBox extends FormatInputElement implements
		org.zkoss.zul.persian.api.PersianDateBox {
	private String _type = "text";
	private java.util.TimeZone _tzone;
	private List _dtzones;
	private boolean _compact;
	private boolean _btnVisible = true;
	private boolean _lenient = true;
	private boolean _dtzonesReadonly = false;
	private PersianCalendar pcal = new PersianCalendar();

	public PersianDateBox() {
		super();
	}

	public PersianDateBox(Date value) throws WrongValueException {
		super();
		setValue(value);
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
	 * Returns the default format.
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
		fmt = "yyyy/MM/dd";
		DateFormat df = new SimpleDateFormat(fmt);
		return df;
	}

	/**
	 * The raw value is a solar "yyyy/MM/dd" string; it is converted to a Gregorian string and then
	 * parsed. Null or empty text yields the current date, never null.
	 */
	public Date getValue() throws WrongValueException, ParseException {
		if (getTargetValue() != null) {
			String strTarget = getTargetValue().toString();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			if (strTarget.length() > 0) {
				String pdate = new PersianCalendar()
						.SolarToGregorian(strTarget);
				return df.parse(pdate);
			}
			return new Date();
		}
		return new Date();

	}

	/**
	 * Return the date as solar string (in jalali calendar).
	 * 
	 * @throws WrongValueException
	 *             if the value is invalid
	 */
	public String getValueAsSolar() throws WrongValueException {
		return getText();
	}

	/**
	 * Stores the solar string from GregorianToSolar, not the Date, so the raw value is a solar
	 * string or null.
	 */
	public void setValue(Date value) throws WrongValueException {
		validate(value);
		setRawValue(value != null ? new PersianCalendar()
				.GregorianToSolar(value.toString()) : value);
	}

	/**
	 * No date parsing happens here: non-empty text is kept as typed, so the raw value stays a
	 * solar string.
	 */
	protected Object coerceFromString(String value) throws WrongValueException {
		if (value == null || value.length() == 0)
			return null;
		return value;
	}

	protected String coerceToString(Object value) {
		return value != null ? value.toString() : "";
	}

	// --Component--//
	public String getZclass() {
		return _zclass == null ? "z-pdatebox" : _zclass;
	}

	public java.util.TimeZone getTimeZone() {
		return _tzone;
	}

	/**
	 * Always false, whatever setButtonVisible stored.
	 */
	public boolean isButtonVisible() {
		return false;
	}

	public void setButtonVisible(boolean visible) {
		if (_btnVisible != visible) {
			_btnVisible = visible;
			smartUpdate("z.btnVisi", visible);
		}
	}

	public void setTimeZone(java.util.TimeZone tzone) {
		// With a _dtzones list, a zone not in it falls back to the list's first entry.
		if (_tzone != tzone) {
			if (_dtzones != null) {
				_tzone = (_dtzones.contains(tzone)) ? tzone : (TimeZone) _dtzones
						.get(0);
			} else
				_tzone = tzone;

			invalidate();
		}
	}
}
