package com.elvavo;

import com.google.gson.Gson;

/**
 * JSON decoding and input validation errors.
 */
public class Format {

	private static final Gson GSON = new Gson();

	/**
	 * Decodes json into a new instance of type; JSON keys map to field names, unknown keys are
	 * ignored and missing ones leave the field at its default. A null json gives null.
	 */
	public static <T> T fromJSON(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	/** Input failed validation; code tells which check failed. */
	public static class ValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public int code;

		public ValidationException(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
