/*
 * Stands in for the outside Persian date library's converter that the Persian date box
 * (persian-datebox) calls: Gregorian "yyyy/MM/dd HH:mm" text to Solar Hijri "yyyy/MM/dd" text, and
 * Solar "yyyy/MM/dd" text back to a Date, both computed with ICU4J's Persian calendar in the
 * JVM's default time zone.
 */
package com.omidbiz.persianutils;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;

import java.text.ParseException;
import java.util.Date;

public class PersianDateConverter {

	private static final PersianDateConverter INSTANCE = new PersianDateConverter();

	public static PersianDateConverter getInstance() {
		return INSTANCE;
	}

	/** Gregorian "yyyy/MM/dd HH:mm" to the Solar date "yyyy/MM/dd". */
	public String GregorianToSolar(String gregorian) {
		return solarFormat().format(parse(gregorianFormat(), gregorian));
	}

	/** Solar "yyyy/MM/dd" to the Date at the start of that day. */
	public Date SolarToGregorianAsDate(String solar) {
		return parse(solarFormat(), solar);
	}

	private static DateFormat gregorianFormat() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", ULocale.ENGLISH);
	}

	private static DateFormat solarFormat() {
		return new SimpleDateFormat("yyyy/MM/dd", new ULocale("en@calendar=persian"));
	}

	private static Date parse(DateFormat format, String text) {
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text, e);
		}
	}
}
