/*
 * The start command's host part: starts the backend stand-in, points the JVM's HTTP proxy at it
 * (for the Google URLs fixed in the app), gives the device a location, then starts the app under
 * Robolectric from its MAIN/LAUNCHER activity and prints the screen it reaches.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.host;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Starts the backend stand-in once per JVM and routes the fixed Google URLs to it. */
	public static void startServers() {
		if (BackendStandIn.current() == null) {
			BackendStandIn.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("standin.httpPort", "8089"));
	}

	/** The device's own fix, as its GPS would report it. */
	public static void placeDevice(Host host, double lat, double lng) {
		LocationManager lm = (LocationManager) host.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(lm).simulateLocation(l);
	}

	@Test
	public void start() {
		startServers();
		Host host = new Host();
		placeDevice(host, -34.6037, -58.3816);
		host.launch();
		host.settle(2000);
		System.out.println("Screen reached: " + host.screen());
	}
}
