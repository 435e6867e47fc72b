// Stand-in for the login website that the login plugins ask: java -cp stubs.jar standin.LoginSite PORT ACCOUNTS_FILE [base64].
// ACCOUNTS_FILE holds a line "name password" an account, read at each request. On 127.0.0.1 it answers
// GET /login?user=U&pass=P with 1 when that account has that password, GET /exists?user=U with 1 when it exists, else 0.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class LoginSite {
	public static void main(String[] args) throws IOException {
		HttpServer site = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 && args[2].equals("base64"));
		System.out.println("Login site on http://127.0.0.1:" + site.getAddress().getPort());
	}

	/** Starts the site on port (0: a free one); with base64, user and pass come Base64-encoded. */
	public static HttpServer start(int port, Path accounts, boolean base64) throws IOException {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		site.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
				query.put(kv[0], base64 ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value);
			}
			String password = null;
			for (String line : Files.readAllLines(accounts)) {
				String[] account = line.trim().split("\\s+", 2);
				if (account.length == 2 && account[0].equalsIgnoreCase(query.get("user"))) {
					password = account[1];
				}
			}
			String path = exchange.getRequestURI().getPath();
			boolean yes = password != null && (path.equals("/exists") || path.equals("/login") && password.equals(query.get("pass")));
			byte[] body = (yes ? "1" : "0").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		return site;
	}
}
