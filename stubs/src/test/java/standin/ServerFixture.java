// Shared by the plugins' tests: the stand-in server in a temporary folder, loading the module's own plugin from
// target/classes, the login site stand-in beside it, and what the server prints read back.
package standin;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public abstract class ServerFixture {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Server server;
	private HttpServer site;
	private String plugin;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private int read;

	/** Starts the login site stand-in on a free port with the accounts alice (password right) and bob (secret). */
	protected void site(boolean base64) throws IOException {
		Path accounts = folder.newFile("accounts.txt").toPath();
		Files.writeString(accounts, "alice right\nbob secret\n");
		site = LoginSite.start(0, accounts, base64);
	}

	/** Writes the plugin's config.yml, then the server loads the plugin; answers what that printed. */
	protected String load(String name, String... replacements) throws Exception {
		plugin = name;
		writeConfig(replacements);
		System.setOut(new PrintStream(out, true));
		server = new Server(folder.getRoot());
		server.load(new File("target/classes"));
		return printed();
	}

	/** Writes the module's config.yml into the plugin's data folder, pointed at the site, each pair of strings replaced. */
	protected void writeConfig(String... replacements) throws IOException {
		String config = Files.readString(Path.of("target/classes/config.yml"));
		if (site != null) {
			config = config.replace("localhost:8080", "127.0.0.1:" + site.getAddress().getPort());
		}
		for (int i = 0; i < replacements.length; i += 2) {
			assertTrue(replacements[i], config.contains(replacements[i]));
			config = config.replace(replacements[i], replacements[i + 1]);
		}
		Path data = folder.getRoot().toPath().resolve("plugins/" + plugin);
		Files.createDirectories(data);
		Files.writeString(data.resolve("config.yml"), config);
	}

	/** Runs console lines; answers what the server printed since the last look. */
	protected String run(String... lines) {
		for (String line : lines) {
			server.dispatch(line);
		}
		return printed();
	}

	/** Waits, 5 s at the most, until the server prints text, as a login thread does; answers what it printed since the last look. */
	protected String await(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !out.toString().substring(read).contains(text); i++) {
			Thread.sleep(50);
		}
		return printed();
	}

	/** The player types /login PASSWORD; answers what was printed until awaited came. */
	protected String login(String player, String password, String awaited) throws InterruptedException {
		return run(player + " /login " + password) + await(awaited);
	}

	private String printed() {
		String all = out.toString();
		String recent = all.substring(read);
		read = all.length();
		return recent;
	}

	protected static void assertPrinted(String printed, String... texts) {
		for (String text : texts) {
			assertThat(printed, containsString(text));
		}
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
		if (site != null) {
			site.stop(0);
		}
		System.setOut(stdout);
	}
}
