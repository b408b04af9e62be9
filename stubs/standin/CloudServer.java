/*
 * Stand-in for the app's web server (cloud-one.example, cloud-two.example, cloud-backup.example),
 * which can't be had here. One HTTPS server on this machine plays all three hosts, with a
 * certificate that keytool makes for their names. It sits behind a small proxy that only tunnels
 * (CONNECT) and refuses plain HTTP; start() points the JVM's proxy settings at that proxy and makes
 * HTTPS trust the certificate. Users are kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CloudServer {
	private static SSLContext serverTls, clientTls;
	private final HttpsServer server;
	private final ServerSocket proxy;
	private volatile int failure;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final List<String> sentMails = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> backups = new ConcurrentHashMap<String, String>();

	public CloudServer() throws Exception {
		makeCertificate();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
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

	/** Makes the certificate for the three host names once, and the TLS settings of both ends. */
	private static synchronized void makeCertificate() throws Exception {
		if (serverTls != null) {
			return;
		}
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "EC", "-dname", "CN=cloud-backup.example",
				"-ext", "SAN=dns:cloud-one.example,dns:cloud-two.example,dns:cloud-backup.example",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		serverTls = SSLContext.getInstance("TLS");
		serverTls.init(keyManagers.getKeyManagers(), null, null);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		clientTls = SSLContext.getInstance("TLS");
		clientTls.init(null, trustManagers.getTrustManagers(), null);
	}

	/** Starts the server and its proxy, points the JVM's HTTP and HTTPS requests at the proxy and trusts the server. */
	public void start() {
		server.start();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					Thread tunnel = new Thread(() -> tunnel(client));
					tunnel.setDaemon(true);
					tunnel.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getLocalPort()));
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	/** From now on every page answers with this HTTP status and an empty body, as a failing server does. */
	public void failWith(int status) {
		failure = status;
	}

	/** Reads a proxy request: CONNECT gets a tunnel to the HTTPS server, plain HTTP gets 403. */
	private void tunnel(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Thread upload = new Thread(() -> {
					try {
						in.transferTo(https.getOutputStream());
					} catch (IOException closed) {
					}
				});
				upload.setDaemon(true);
				upload.start();
				https.getInputStream().transferTo(out);
			}
		} catch (IOException closed) {
		}
	}

	/** The addresses that a password mail was sent to, oldest first. */
	public List<String> getSentMails() {
		return sentMails;
	}

	/** The contacts (JSON) that the user's last backup sent, or null. */
	public String getBackup(String username) {
		return backups.get(username);
	}

	/** Answers a form POST with the text that answer() gives, unless failWith() was called; other methods get 405. */
	private abstract class FormHandler implements HttpHandler {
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
				byte[] reply = failure != 0 ? new byte[0] : answer(form).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(failure != 0 ? failure : 200, reply.length > 0 ? reply.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			} finally {
				exchange.close();
			}
		}
	}
}
