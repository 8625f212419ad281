package com.zenvobex.android.genericpassenger.payment;

import java.util.Currency;
import java.util.Locale;

/**
 * Finds a Locale that formats amounts in a given currency.
 */
public class CurrencyLocalizer {

	/**
	 * The device's own locale when its currency is the one asked for, else the first available
	 * locale whose currency it is, else the device's locale.
	 */
	public static Locale getLocale(String currencyCode) {
		Locale fallback = Locale.getDefault();
		if (currencyCode == null) {
			return fallback;
		}
		if (hasCurrency(fallback, currencyCode)) {
			return fallback;
		}
		for (Locale locale : Locale.getAvailableLocales()) {
			if (hasCurrency(locale, currencyCode)) {
				return locale;
			}
		}
		return fallback;
	}

	private static boolean hasCurrency(Locale locale, String currencyCode) {
		if (locale.getCountry().length() == 0) {
			return false;
		}
		try {
			Currency currency = Currency.getInstance(locale);
			return currency != null && currency.getCurrencyCode().equalsIgnoreCase(currencyCode.trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
