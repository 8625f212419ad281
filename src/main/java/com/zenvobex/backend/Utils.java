package com.zenvobex.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting helpers. None of them returns null: a null date gives "", and text that does not
 * parse comes back unchanged.
 */
public class Utils {

	/** The format dates are stored and sent in, e.g. 2024-05-31 18:45:00. */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String convertDateToString(Date date) {
		return convertDateToStringWithFormat(date, DATE_TIME_FORMAT);
	}

	public static String convertDateToStringWithFormat(Date date, String format) {
		if (date == null) return "";
		return new SimpleDateFormat(format, Locale.US).format(date);
	}

	/**
	 * Reads value in inFormat and writes it in outFormat (note the order: value, output, input).
	 * Text that does not match inFormat is returned as given.
	 */
	public static String convertStringToStringWithFormat(String value, String outFormat, String inFormat) {
		if (value == null) return "";
		SimpleDateFormat in = new SimpleDateFormat(inFormat, Locale.US);
		in.setLenient(false);
		try {
			return convertDateToStringWithFormat(in.parse(value), outFormat);
		} catch (ParseException e) {
			return value;
		}
	}

	/** The time as the time picker shows it, e.g. 9:05. */
	public static String convertDateToTimeString(Date date) {
		return convertDateToStringWithFormat(date, "H:mm");
	}

	/** The day as the date picker shows it, e.g. 5/1/2025. */
	public static String convertDateToDateString(Date date) {
		return convertDateToStringWithFormat(date, "d/M/yyyy");
	}
}
