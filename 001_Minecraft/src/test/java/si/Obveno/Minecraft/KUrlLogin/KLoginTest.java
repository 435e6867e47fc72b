/*
 * Runs the KUrlLogin plugin on the stub server through console lines and checks what is printed:
 * login, failed-login warnings, kicks and IP bans, lockdown before login and after logout, reload
 * and base64. A line opening with "[to NAME]" is a message sent to that player. "cancelled" and
 * "allowed" tell whether a handler cancelled the events of one action.
 */
package si.Obveno.Minecraft.KUrlLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.bukkit.entity.Player;
import org.junit.Test;

import standin.ServerFixture;

public class KLoginTest extends ServerFixture {
	/**
	 * Most tests call this; the base64 test calls site(true) and load itself.
	 */
	private void start(String... replacements) throws Exception {
		site(false);
		load("KUrlLogin", replacements);
	}

	@Test
	public void rightPasswordLogsInAndPutsBackWhatWasSavedAtJoin() throws Exception {
		start();
		assertPrinted(run("join alice"), "[to alice] Please log in with /login PASSWORD.");
		Player alice = server.getOnlinePlayers().get(0);
		// Fire and a stack of item 4 are added after join but before login; once she is logged in,
		// alice is expected back at fire 0 with an empty inventory.
		alice.setFireTicks(100);
		run("alice give 4 10");
		assertPrinted(login("alice", "right", "alice logged in."), "[to alice] Checking your password...", "[to alice] You are logged in.");
		assertEquals(0, alice.getFireTicks());
		assertEquals("[to alice] <alice> hi\n[to alice] /kul reload\nalice at world 0.0 64.0 0.0, food 20, exhaustion 0.0, inventory []\n",
				run("alice say hi", "alice /kul", "alice look"));
	}

	@Test
	public void wrongPasswordsKickAndWithKicksOffBan() throws Exception {
		start();
		run("op bob", "join bob");
		login("bob", "secret", "bob logged in.");
		run("join alice 127.0.0.5");
		assertPrinted(login("alice", "wrong", "(1 attempts)"), "[to alice] Login failed.", "[to bob] Warning: alice failed to log in 1 times.");
		login("alice", "wrong", "(2 attempts)");
		assertPrinted(login("alice", "wrong", "alice kicked"), "alice is kicked after 3 failed logins.", "alice kicked: Too many failed logins.");
		// With this switched off, the third failure no longer kicks: the count starts again at 1
		// and the fifth wrong password bans 127.0.0.5.
		writeConfig("Enabled: true\n  Number: 3", "Enabled: false\n  Number: 3");
		run("kul reload", "join alice 127.0.0.5");
		for (int i = 1; i < 5; i++) {
			login("alice", "wrong", "(" + i + " attempts)");
		}
		assertPrinted(login("alice", "wrong", "alice kicked"), "[to alice] Too many failed logins, your IP is banned.", "Banned IP 127.0.0.5");
		// The stub server's own ban list refuses her, and it is checked before any plugin sees the
		// login.
		assertPrinted(run("join alice 127.0.0.5"), "alice refused: your IP address is banned");
	}

	@Test
	public void playerNotLoggedInIsLockedDown() throws Exception {
		start();
		run("join alice");
		String printed = run("alice say hi", "alice drop", "alice pickup", "alice interact", "alice use", "alice hurt", "alice hit", "alice /kul");
		// One line per action: say and interact each raise two events, but the stub prints
		// cancelled once per action.
		assertEquals(8, printed.lines().filter("cancelled"::equals).count());
		run("alice move 5 64 5");
		// Alice moved to 5 64 5 while locked; within 40 ticks she is expected back at spawn, 0 64
		// 0.
		server.getScheduler().tick(40);
		assertPrinted(run(), "alice teleported to world 0.0 64.0 0.0");
		assertEquals("allowed\n", run("mob interact"));
	}

	@Test
	public void withoutPasswordCheckAKnownNameIsLoggedInAtJoinAndAnUnknownOneKicked() throws Exception {
		start("CheckPassword: true", "CheckPassword: false", "PreLoginCheck: true", "PreLoginCheck: false",
				"login?user={user}&pass={pass}", "exists?user={user}");
		assertFalse(run("join alice").contains("kicked"));
		assertPrinted(run("alice say hi"), "[to alice] <alice> hi");
		// Kicked, not refused: a kick comes after joining, whereas a refusal is printed when the
		// login event is cancelled.
		assertPrinted(run("join carol"), "carol kicked: Login failed.");
	}

	@Test(timeout = 20000)
	public void aSiteThatDoesNotAnswerRefusesTheJoinInsteadOfHangingTheServer() throws Exception {
		// Accepts connections (backlog 50) but never answers; the 20-second timeout fails the test
		// instead of letting it hang.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			load("KUrlLogin", "localhost:8080", "127.0.0.1:" + silent.getLocalPort());
			assertPrinted(run("join alice"), "alice refused: This name has no account.");
		}
	}

	@Test
	public void loginChecksRefuseBadNamesSecondLoginsAndNamesNeverSeen() throws Exception {
		start();
		// seventeen_chars__ is 17 characters long and bad-name holds a hyphen.
		assertPrinted(run("join bad-name", "join seventeen_chars__"), "bad-name refused: Names hold", "seventeen_chars__ refused: Names hold");
		assertPrinted(run("join nobody"), "nobody refused: This name has no account.");
		run("join alice");
		login("alice", "right", "alice logged in.");
		assertPrinted(run("join alice"), "alice refused: This name is logged in already.");
	}

	@Test
	public void logoutLocksDownWhereThePlayerLoggedOut() throws Exception {
		start();
		run("join alice");
		login("alice", "right", "alice logged in.");
		// She logs out at 5 64 5, so the ticks below should bring her back there, not to spawn.
		run("alice move 5 64 5", "alice /logout", "alice move 9 64 9");
		assertPrinted(run("alice say hi"), "cancelled");
		server.getScheduler().tick(40);
		assertPrinted(run(), "alice teleported to world 5.0 64.0 5.0");
	}

	@Test
	public void consoleReloadReadsTheChangedConfig() throws Exception {
		start();
		writeConfig("Success: '&aYou are logged in.'", "Success: Welcome back.");
		assertPrinted(run("kul reload"), "KUrlLogin Reloaded");
		run("join alice");
		assertPrinted(login("alice", "right", "alice logged in."), "[to alice] Welcome back.");
	}

	@Test
	public void base64SendsNameAndPasswordEncoded() throws Exception {
		site(true);
		load("KUrlLogin", "base64: false", "base64: true");
		assertPrinted(run("join nobody"), "nobody refused");
		run("join alice");
		assertPrinted(login("alice", "right", "alice logged in."), "[to alice] You are logged in.");
	}
}
