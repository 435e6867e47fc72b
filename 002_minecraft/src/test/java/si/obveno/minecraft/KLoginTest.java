/*
 * Checks the KUrlLogin plugin on the stub server from console lines: login, warnings to ops, a
 * kick and then an IP ban, lockdown before login, logout, reload and base64. Output lines
 * beginning "[to NAME]" went to that player; the rest are server prints.
 */
package si.obveno.minecraft;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import standin.ServerFixture;

public class KLoginTest extends ServerFixture {
	private void start(String... replacements) throws Exception {
		site(false);
		load("KUrlLogin", replacements);
	}

	@Test
	public void rightPasswordLogsInAndFreesThePlayer() throws Exception {
		start();
		assertPrinted(run("join alice"), "[to alice] [KUrlLogin] Please log in with /login PASSWORD.");
		assertPrinted(login("alice", "right", "alice logged in."), "[to alice] Checking your password...", "[to alice] You are logged in.");
		// Once alice is logged in, chat, dropping and /kul all go through with no cancelled line.
		assertEquals("[to alice] <alice> hi\nallowed\n[to alice] /kul reload\n", run("alice say hi", "alice drop", "alice /kul"));
	}

	@Test
	public void wrongPasswordsWarnOpsThenKickAndBan() throws Exception {
		start();
		run("op bob", "join bob");
		login("bob", "secret", "bob logged in.");
		run("join alice 127.0.0.5");
		assertPrinted(login("alice", "wrong", "(1 attempts)"), "[to alice] Login failed.", "[to bob] Warning: alice failed to log in 1 times.");
		login("alice", "wrong", "(2 attempts)");
		assertPrinted(login("alice", "wrong", "alice kicked"), "alice is kicked after 3 failed logins.", "alice kicked: Too many failed logins.");
		// Rejoining keeps the count, so the next failure is the fourth and the fifth bans
		// 127.0.0.5.
		run("join alice 127.0.0.5");
		login("alice", "wrong", "(4 attempts)");
		assertPrinted(login("alice", "wrong", "alice kicked"), "[to alice] Too many failed logins, your IP is banned.", "Banned IP 127.0.0.5");
		assertPrinted(run("join alice 127.0.0.5"), "alice refused: your IP address is banned");
	}

	@Test
	public void playerNotLoggedInIsLockedDown() throws Exception {
		start();
		run("join alice");
		String printed = run("alice say hi", "alice drop", "alice pickup", "alice interact", "alice use", "alice hurt", "alice hit", "alice /kul");
		// Eight actions give eight cancelled lines, though say and interact each raise two events.
		assertEquals(8, printed.lines().filter("cancelled"::equals).count());
		run("alice move 5 64 5");
		server.getScheduler().tick(40);
		// After 40 ticks alice, who moved to 5 64 5, is expected back at spawn.
		assertPrinted(run(), "alice teleported to world 0.0 64.0 0.0");
		assertEquals("allowed\n", run("mob interact"));
	}

	@Test
	public void withoutPasswordCheckAKnownNameIsLoggedInAtJoinAndAnUnknownOneKicked() throws Exception {
		start("CheckPassword: true", "CheckPassword: false", "PreLoginCheck: true", "PreLoginCheck: false",
				"login?user={user}&pass={pass}", "exists?user={user}");
		// The whole output is the server's join line: no message asks alice for a password and
		// nothing kicks her.
		assertEquals("alice joined from 127.0.0.1\n", run("join alice"));
		assertPrinted(run("alice say hi"), "[to alice] <alice> hi");
		// A kick comes after joining; a refusal is printed when the login event is cancelled.
		assertPrinted(run("join carol"), "carol kicked: Login failed.");
	}

	@Test(timeout = 20000)
	public void aSiteThatDoesNotAnswerRefusesTheJoinInsteadOfHangingTheServer() throws Exception {
		// Accepts connections but never answers, so only a timeout ends the plugin's wait; the
		// test's 20 s limit turns a hang into a failure.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			load("KUrlLogin", "localhost:8080", "127.0.0.1:" + silent.getLocalPort());
			assertPrinted(run("join alice"), "alice refused: This name has no account.");
		}
	}

	@Test
	public void loginChecksRefuseBadNamesSecondLoginsAndUnknownNames() throws Exception {
		start();
		// One name holds a hyphen and the other is 17 characters long.
		assertPrinted(run("join bad-name", "join seventeen_chars__"), "bad-name refused: Names hold", "seventeen_chars__ refused: Names hold");
		run("join alice");
		login("alice", "right", "alice logged in.");
		assertPrinted(run("join alice"), "alice refused: This name is logged in already.");
		assertPrinted(run("join nobody"), "nobody refused: This name has no account.");
	}

	@Test
	public void logoutLocksDownAgainAndKeepsTheInventory() throws Exception {
		start();
		run("join alice");
		login("alice", "right", "alice logged in.");
		run("alice give 4 10", "alice /logout");
		// In the stub, give changes the inventory directly and raises no event, so the item 1
		// stack lands even while chat is cancelled.
		assertPrinted(run("alice give 1 5", "alice say hi"), "cancelled");
		login("alice", "right", "alice logged in.");
		// A single stack is expected: the item 1 stack given while alice was locked is gone after
		// she logs back in.
		assertPrinted(run("alice look"), "inventory [4x10]");
	}

	@Test
	public void consoleReloadReadsTheChangedConfig() throws Exception {
		start();
		writeConfig("Success: You are logged in.", "Success: Welcome back.");
		assertPrinted(run("kul reload"), "KUrlLogin Reloaded");
		run("join alice");
		assertPrinted(login("alice", "right", "alice logged in."), "[to alice] Welcome back.");
	}

	@Test
	public void base64SendsNameAndPasswordEncoded() throws Exception {
		// Used in place of start(), before base64 is switched on.
		site(true);
		load("KUrlLogin", "base64: false", "base64: true");
		assertPrinted(run("join nobody"), "nobody refused");
		run("join alice");
		assertPrinted(login("alice", "right", "alice logged in."), "[to alice] You are logged in.");
	}
}
