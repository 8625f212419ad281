package com.elvavo;

/**
 * Unchecked exceptions thrown by the service layer.
 */
public class Exceptions {

	/** A service call failed; the cause says why. */
	public static class ServiceException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ServiceException(Throwable cause) {
			super(cause);
		}

		public ServiceException(String message) {
			super(message);
		}
	}

	/** The server answered with a status other than success. */
	public static class ResponseStatusException extends ServiceException {
		private static final long serialVersionUID = 1L;

		public int status;

		public ResponseStatusException(int status) {
			super("Server answered with status " + status);
			this.status = status;
		}
	}

	/** A call needs a session, and there are neither a session nor credentials to log in with. */
	public static class NotLoggedInException extends ServiceException {
		private static final long serialVersionUID = 1L;

		public NotLoggedInException() {
			super("Not logged in");
		}
	}
}
