/*
 * Groups the app's fixed configuration as constants nested in one interface: a company block whose
 * two static getters read the taxi and country strings from the given Context's resources, two
 * integer trip timing values, and the set of trip status codes as plain strings.
 */
package com.zenvobex.android.genericpassenger;

import android.content.Context;

public interface Settings
{
	public class COMPANY
	{
		public final static String bugsense = "YOUR_BUGSENSE_API_KEY";

		public static String getRtaxi(Context context)
		{
			return context.getString(R.string.rtaxi);
		}

		public static String getCountry(Context context)
		{
			return context.getString(R.string.country);
		}

	}

	interface CONFIG {
		public final static Integer TIME_DEAD_TRIP = 40;
		public final static Integer TIME_TO_PROG_TRIP = 14;
	}

	interface STATUS {
		String pending = "PENDING";
		String inTransaction = "INTRANSACTION";
		String completed = "COMPLETED";
		String canceled = "CANCELED";
		String canceledEmp = "CANCELED_EMP";
		String assignedRadioTaxi = "ASSIGNEDRADIOTAXI";
		String assignedTaxi = "ASSIGNEDTAXI";
		String programmed = "PROGRAMMED";
		String calificated = "CALIFICATED";
		String holdingUser = "HOLDINGUSER";
		String inTransactionTaxi = "INTRANSACTIONRADIOTAXI";
	}
}
