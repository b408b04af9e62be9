package com.selnonor.cloud;

/**
 * Thrown when the web server answers with a status other than HTTP 200; the message is that status.
 */
public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}
}
