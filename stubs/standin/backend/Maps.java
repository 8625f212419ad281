/*
 * Part of the backend stand-in (see BackendStandIn): a stand-in for Google's geocode and directions web APIs
 * (answers in Google's JSON shape, computed from the coordinates asked for), plus the stand-in's geometry,
 * fares, lenient JSON reading and the generated initials pictures.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Maps {

	/** Streets of the stand-in's city: long name, short name. */
	static final String[][] STREETS = {
			{"Avenida Corrientes", "Av. Corrientes"}, {"Avenida Santa Fe", "Av. Santa Fe"}, {"Avenida Rivadavia", "Av. Rivadavia"},
			{"Calle Florida", "Florida"}, {"Calle Lavalle", "Lavalle"}, {"Avenida Córdoba", "Av. Córdoba"},
			{"Calle Tucumán", "Tucumán"}, {"Calle Viamonte", "Viamonte"}, {"Avenida Belgrano", "Av. Belgrano"},
			{"Calle Defensa", "Defensa"}, {"Avenida de Mayo", "Av. de Mayo"}, {"Calle Uruguay", "Uruguay"}};
	static final double ROAD_FACTOR = 1.3; // road distance / great-circle distance
	static final Locale ES = new Locale("es", "AR");

	/*---------------------------------------------[ Geocode ]--------------------------------------------------------*/

	static JsonObject geocode(Map<String, String> p) {
		double[] at = latLng(p.get("latlng"));
		JsonObject r = new JsonObject();
		JsonArray results = new JsonArray();
		r.add("results", results);
		if (at == null) { r.addProperty("status", "INVALID_REQUEST"); return r; }
		// Google's reverse geocoding looks the point up in map data and can return several
		// results. Here there is always exactly one result. Its street, house number (1 to 4999)
		// and postal code are hashed from the rounded coordinates, so points that round to the
		// same thousandth of a degree share a street. For example, -34.6037,-58.3816 gives la
		// -34604 and lo -58382, and floorMod(-1131106, 12) = 2, which picks Avenida Rivadavia.
		long la = Math.round(at[0] * 1000), lo = Math.round(at[1] * 1000); // ~100 m blocks share a street
		String[] street = STREETS[(int) Math.floorMod(la * 31 + lo, (long) STREETS.length)];
		String number = String.valueOf(1 + Math.floorMod(Math.round(at[0] * 1e5) * 31 + Math.round(at[1] * 1e5), 4999L));
		String postal = "C" + (1000 + Math.floorMod(la * 7 + lo * 13, 500L));
		JsonArray parts = new JsonArray();
		parts.add(component(number, number, "street_number"));
		parts.add(component(street[0], street[1], "route"));
		parts.add(component("Buenos Aires", "Buenos Aires", "locality", "political"));
		parts.add(component("Ciudad Autónoma de Buenos Aires", "CABA", "administrative_area_level_1", "political"));
		parts.add(component(BackendStandIn.COMPANY.COUNTRY, BackendStandIn.COMPANY.COUNTRY_CODE, "country", "political"));
		parts.add(component(postal, postal, "postal_code"));
		JsonObject geometry = new JsonObject();
		geometry.add("location", point(at));
		geometry.addProperty("location_type", "ROOFTOP");
		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", street[1] + " " + number + ", " + postal + " CABA, " + BackendStandIn.COMPANY.COUNTRY);
		result.add("address_components", parts);
		result.add("geometry", geometry);
		result.add("types", strings("street_address"));
		results.add(result);
		r.addProperty("status", "OK");
		return r;
	}

	private static JsonObject component(String longName, String shortName, String... types) {
		JsonObject c = new JsonObject();
		c.addProperty("long_name", longName);
		c.addProperty("short_name", shortName);
		c.add("types", strings(types));
		return c;
	}

	/*---------------------------------------------[ Directions ]-----------------------------------------------------*/

	/** A city route: along the origin's street to halfway, across, then along the destination's street. */
	static JsonObject directions(Map<String, String> p) {
		// Only origin and destination are read, and only as "lat,lng". Google also accepts
		// addresses and honours mode, waypoints and alternatives; those are ignored here, and
		// exactly one route is returned.
		double[] o = latLng(p.get("origin")), d = latLng(p.get("destination"));
		JsonObject r = new JsonObject();
		JsonArray routes = new JsonArray();
		if (o == null || d == null) { r.add("routes", routes); r.addProperty("status", "INVALID_REQUEST"); return r; }
		double midLng = (o[1] + d[1]) / 2;
		List<double[]> pts = List.of(o, new double[] {o[0], midLng}, new double[] {d[0], midLng}, d);
		double sum = 0;
		for (int i = 1; i < pts.size(); i++) sum += km(pts.get(i - 1), pts.get(i));
		// The distance is the straight great-circle distance times ROAD_FACTOR, not a length along
		// streets. Each step gets a share of it in proportion to its own straight length, so the
		// rounded step metres need not add up to the leg total. Durations use a fixed KMH with no
		// traffic.
		int metres = (int) Math.round(roadKm(o[0], o[1], d[0], d[1]) * 1000);
		JsonArray steps = new JsonArray();
		for (int i = 1; i < pts.size(); i++) {
			int m = sum == 0 ? 0 : (int) Math.round(metres * km(pts.get(i - 1), pts.get(i)) / sum);
			JsonObject step = leg(m, pts.get(i - 1), pts.get(i));
			JsonObject line = new JsonObject();
			line.addProperty("points", polyline(pts.subList(i - 1, i + 1)));
			step.add("polyline", line);
			step.addProperty("html_instructions", i == 2 ? "Gire y continúe" : "Continúe recto");
			step.addProperty("travel_mode", "DRIVING");
			steps.add(step);
		}
		JsonObject leg = leg(metres, o, d);
		leg.addProperty("start_address", address(o));
		leg.addProperty("end_address", address(d));
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject overview = new JsonObject();
		overview.addProperty("points", polyline(pts));
		JsonObject route = new JsonObject();
		route.addProperty("summary", address(o).split(" \\d")[0]);
		route.add("legs", legs);
		route.add("overview_polyline", overview);
		routes.add(route);
		r.add("routes", routes);
		r.addProperty("status", "OK");
		return r;
	}

	private static JsonObject leg(int metres, double[] from, double[] to) {
		int seconds = (int) Math.round(metres / (PassengerSocket.KMH / 3.6));
		JsonObject distance = new JsonObject(), duration = new JsonObject(), leg = new JsonObject();
		distance.addProperty("text", metres < 1000 ? metres + " m" : String.format(ES, "%.1f km", metres / 1000.0));
		distance.addProperty("value", metres);
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		duration.addProperty("text", minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min");
		duration.addProperty("value", seconds);
		leg.add("distance", distance);
		leg.add("duration", duration);
		leg.add("start_location", point(from));
		leg.add("end_location", point(to));
		return leg;
	}

	private static String address(double[] at) {
		return geocode(Map.of("latlng", at[0] + "," + at[1])).getAsJsonArray("results").get(0).getAsJsonObject()
				.get("formatted_address").getAsString();
	}

	/** Google's encoded polyline algorithm (1e5 precision). */
	static String polyline(List<double[]> pts) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] pt : pts) {
			long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
			encode(lat - lastLat, sb);
			encode(lng - lastLng, sb);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encode(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	/*---------------------------------------------[ Geometry and fares ]---------------------------------------------*/

	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static double roadKm(double lat1, double lng1, double lat2, double lng2) {
		return km(new double[] {lat1, lng1}, new double[] {lat2, lng2}) * ROAD_FACTOR;
	}

	/** The point km kilometres away at a bearing (degrees), on a flat local approximation. */
	static double[] offset(double lat, double lng, double km, double bearing) {
		double b = Math.toRadians(bearing);
		double dLat = km * Math.cos(b) / 111.32;
		double dLng = km * Math.sin(b) / (111.32 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
		return new double[] {lat + dLat, lng + dLng};
	}

	static double fare(double roadKm) {
		return Math.round((BackendStandIn.COMPANY.BASE_FARE + BackendStandIn.COMPANY.FARE_PER_KM * roadKm) * 100) / 100.0;
	}

	/*---------------------------------------------[ Reading what the app sent ]--------------------------------------*/

	/** Parses JSON leniently (the app's addresses are single-quoted pseudo-JSON); anything else gives {}. */
	static JsonObject lenient(String s) {
		if (s == null) return new JsonObject();
		try {
			JsonElement e = JsonParser.parseString(s);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	static Double number(String s) {
		if (s == null) return null;
		try {
			double d = Double.parseDouble(s.trim().replace(',', '.'));
			return Double.isFinite(d) ? d : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "lat,lng" as sent to Google and the cost calculator. */
	static double[] latLng(String s) {
		String[] parts = s == null ? new String[0] : s.split(",");
		if (parts.length != 2) return null;
		Double lat = number(parts[0]), lng = number(parts[1]);
		return lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180 ? null : new double[] {lat, lng};
	}

	/** The lat/lng of an address the app sent; null when missing or 0,0 (no destination). */
	static double[] point(JsonObject address) {
		Double lat = number(str(address, "lat")), lng = number(str(address, "lng"));
		return lat == null || lng == null || (lat == 0 && lng == 0) ? null : new double[] {lat, lng};
	}

	static String street(JsonObject address) {
		String street = str(address, "street"), number = str(address, "number");
		return (street == null ? "" : street) + (number == null || number.isEmpty() || "null".equals(number) ? "" : " " + number);
	}

	private static JsonObject point(double[] at) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", at[0]);
		o.addProperty("lng", at[1]);
		return o;
	}

	private static JsonArray strings(String... values) {
		JsonArray a = new JsonArray();
		for (String v : values) a.add(v);
		return a;
	}

	/*---------------------------------------------[ Pictures ]-------------------------------------------------------*/

	/** A 128x128 PNG: a disc in a colour taken from the name, with the name's initials. */
	static byte[] badge(String name) {
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 128, 128);
		g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.55f, 0.8f));
		g.fillOval(4, 4, 120, 120);
		StringBuilder initials = new StringBuilder();
		for (String w : name.trim().split("\\s+")) if (!w.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(w.charAt(0)));
		try { // needs fonts; without any, the disc alone
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 52));
			int w = g.getFontMetrics().stringWidth(initials.toString());
			g.drawString(initials.toString(), 64 - w / 2, 82);
		} catch (Throwable fontsMissing) {
			// keep the plain disc
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
