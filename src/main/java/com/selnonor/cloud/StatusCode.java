package com.selnonor.cloud;

/**
 * Holds the general exception message and the error codes and messages.
 */
public class StatusCode {

	/**
	 * Static, so every StatusCode instance reads and writes the same message.
	 */
	private static String general_exception;

	public void setGeneral_exception(String general_exception) {
		StatusCode.general_exception = general_exception;
	}

	public String getGeneral_exception() {

		return general_exception;
	}

	/**
	 * These static string classes hold the error message code
	 */
	public static final class Codes {

		public static final String EXCEPTION = "0";

		public static final String IO_EXCEPTION = "1";

		public static final String SOCKET_TIMEOUT_EXCEPTION = "2";

		public static final String JSON_EXCEPTION = "3";

		public static final String NO_NETWORK_CONNECTION = "4";

		public static final String SERVER_EXCEPTION = "5";
		
		public static final String IS_NETWORK_AVAILABLE = "6";

	}

	/**
	 * These static string classes hold the error message
	 */
	public static final class Msg {

		public static String NO_NETWORK = "An internet connection is required to use this application. Please verify network connectivity and restart the application.";

		/**
		 * Copied from general_exception when Msg is first loaded. A later setGeneral_exception
		 * call does not change it, and it stays null if nothing was set before that.
		 */
		public static String SOCKET_IO_EXCEPTION = general_exception;

		public static String GENERAL_EXCEPTION = general_exception;


	}

}
