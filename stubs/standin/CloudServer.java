/*
 * Stand-in for the app's web server (cloud-one.example, cloud-two.example, cloud-backup.example),
 * which can't be had here. One HTTP server on this machine plays all three hosts; the JVM's
 * http.proxyHost/http.proxyPort settings (set by start) send the app's requests to it. Users are
 * kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final List<String> sentMails = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> backups = new ConcurrentHashMap<String, String>();

	public CloudServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// userlogin.php: registers a new user; 0 when the name is taken.
		server.createContext("/userlogin.php", new FormHandler() {
			String answer(Map<String, String> form) {
				return passwords.putIfAbsent(form.get("username"), form.get("password")) == null ? "1" : "0";
			}
		});
		// login.php: 1 when the password is the user's.
		server.createContext("/login.php", new FormHandler() {
			String answer(Map<String, String> form) {
				String password = passwords.get(form.get("username"));
				return password != null && password.equals(form.get("password")) ? "1" : "0";
			}
		});
		// mail.php: sends a registered user the password reminder; here the mail is only recorded.
		server.createContext("/mail.php", new FormHandler() {
			String answer(Map<String, String> form) {
				String email = form.get("email");
				if (!passwords.containsKey(email)) {
					return "0";
				}
				sentMails.add(email);
				return "1";
			}
		});
		// backup.php: keeps a registered user's contacts (JSON), replacing the last backup.
		server.createContext("/backup.php", new FormHandler() {
			String answer(Map<String, String> form) {
				String username = form.get("username");
				if (username == null || !passwords.containsKey(username) || form.get("contacts") == null) {
					return "0";
				}
				backups.put(username, form.get("contacts"));
				return "1";
			}
		});
	}

	/** Starts the server and points the JVM's HTTP requests at it. */
	public void start() {
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** The addresses that a password mail was sent to, oldest first. */
	public List<String> getSentMails() {
		return sentMails;
	}

	/** The contacts (JSON) that the user's last backup sent, or null. */
	public String getBackup(String username) {
		return backups.get(username);
	}

	/** Answers a form POST with the text that answer() gives; other methods get 405. */
	private abstract static class FormHandler implements HttpHandler {
		abstract String answer(Map<String, String> form);

		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(405, -1);
					return;
				}
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : body.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			} finally {
				exchange.close();
			}
		}
	}
}
