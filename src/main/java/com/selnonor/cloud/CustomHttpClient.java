package com.selnonor.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Sends form POST requests to the web server.
 */
public class CustomHttpClient {
	/** Time in milliseconds to wait for a connection and for each read. */
	private static final int TIMEOUT_MILLISEC = 30 * 1000;

	/**
	 * POSTs the parameters form-encoded to the url and returns the response body.
	 *
	 * @throws java.net.SocketTimeoutException when the server does not answer in time
	 * @throws ServerException when the server answers with a status other than HTTP 200; its message is that status and its reason
	 */
	public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws IOException, ServerException {
		// Pairs are joined with '&' only between them, so two pairs give "a=1&b=2" with no leading
		// or trailing separator.
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : postParameters) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			// A null value is sent as the bare name and '=', for example "username=" when no login
			// is stored.
			if (pair.getValue() != null) {
				form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		// After URL-encoding, the text is plain ASCII, so its byte count equals its character
		// count.
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLISEC);
			connection.setReadTimeout(TIMEOUT_MILLISEC);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// With a fixed length, Content-Length is sent and the body is streamed without
			// buffering; writing any other number of bytes than body.length fails.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// The status is read before getInputStream, which throws IOException for error
			// statuses and would hide the ServerException message.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServerException(status + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is read to end of stream and held in memory.
			for (int n; (n = in.read(buffer)) != -1;) {
				response.write(buffer, 0, n);
			}
			in.close();
			return response.toString("UTF-8");
		} finally {
			// Runs on every path, including the ServerException throw.
			connection.disconnect();
		}
	}
}
