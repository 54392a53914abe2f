package org.zkoss.zul.persian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class PersianDateBoxTest {

	@Test
	public void convertsBothWays() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		PersianDateBox box = new PersianDateBox(f.parse("2024/03/20 10:30"));
		assertEquals("1403/01/01", box.getValueAsSolar());
		assertEquals(f.parse("2024/03/20 00:00"), box.getValue());
		box.setText("1402/10/11");
		assertEquals(f.parse("2024/01/01 00:00"), box.getValue());
	}

	@Test
	public void emptyBoxGivesNow() {
		PersianDateBox box = new PersianDateBox(new Date(0));
		box.setValue(null);
		assertEquals("", box.getValueAsSolar());
		Date before = new Date();
		assertFalse(box.getValue().before(before));
	}

	@Test(expected = PersianDateException.class)
	public void malformedDate() {
		PersianDateBox box = new PersianDateBox();
		box.setText("1403/13/40");
		box.getValue();
	}
}
