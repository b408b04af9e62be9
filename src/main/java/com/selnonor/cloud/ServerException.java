package com.selnonor.cloud;

/**
 * Thrown when the web server answers with a status other than HTTP 200; the message is that status and its reason, such as "500 Internal Server Error".
 */
public class ServerException extends Exception {
	public ServerException(String message) {
		// Register shows this message as is, for example "500 Internal Server Error".
		super(message);
	}
}
