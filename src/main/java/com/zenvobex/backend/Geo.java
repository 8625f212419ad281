/*
 * Geographic helpers built on android.location.Location. distanceBetween measures the distance in
 * metres between two coordinate pairs. pickBest keeps whichever of two location fixes isBetter
 * prefers, using time and accuracy thresholds supplied by the caller.
 */
package com.zenvobex.backend;

import android.location.Location;

public class Geo {

	public static float distanceBetween(float latFrom, float lngFrom,
			float latTo, float lngTo) {
		// Temporary Location objects are built only to reuse Location.distanceTo, which returns
		// metres.
		Location from = new Location("");
		Location to = new Location("");
		from.setLatitude(latFrom);
		from.setLongitude(lngFrom);
		to.setLatitude(latTo);
		to.setLongitude(lngTo);
		return from.distanceTo(to);
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	private static boolean isBetter(Location location, Location currentBestLocation, long significantTimeDelta, float significantAccuracyDelta) {
		boolean isBetterReading;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // With a 120000 ms threshold, a fix 150000 ms newer counts as significantly newer and one
	    // 150000 ms older as significantly older. Anything within 120000 ms either way is neither.
	    boolean isSignificantlyNewer = timeDelta > significantTimeDelta;
	    boolean isSignificantlyOlder = timeDelta < -significantTimeDelta;

	    // Check whether the new location fix is more or less accurate
	    float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
	    boolean isMoreAccurate = accuracyDelta < -significantAccuracyDelta;
	    boolean isSignificantlyLessAccurate = accuracyDelta > significantAccuracyDelta;

	    // Determine location quality using a combination of timeliness and accuracy
	    if (isSignificantlyNewer && !isSignificantlyLessAccurate) {
	        isBetterReading = true;
	    } else if (isMoreAccurate && !isSignificantlyOlder) {
	    	isBetterReading = true;
	    } else {
	    	isBetterReading = isSignificantlyNewer;
	    }

	    return isBetterReading;
	}

	/**
	 * Returns the new fix when it is judged better and otherwise the current one, so a null
	 * current fix always yields the new one.
	 */
	public static Location pickBest(Location location, Location currentBestLocation, long significantTimeDelta, float significantAccuracyDelta){
		return isBetter(location, currentBestLocation, significantTimeDelta, significantAccuracyDelta)? location : currentBestLocation;
	}
}
