package org.zkoss.zul.persian;

import java.text.SimpleDateFormat;

/**
 * Sets a Gregorian date into a Persian date box and reads it back as Solar text and as a date.
 */
public class PersianDateBoxExample {

	public static void main(String[] args) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		PersianDateBox box = new PersianDateBox();
		box.setValue(f.parse("2024/03/20 10:30"));
		System.out.println("set (Gregorian): 2024/03/20 10:30");
		System.out.println("getValueAsSolar: " + box.getValueAsSolar());
		System.out.println("getValue:        " + f.format(box.getValue()));
	}
}
