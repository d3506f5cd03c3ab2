/*
 * Runs the plug-in end to end: each test builds a StandInServer from players written as "name" or
 * "name:node,...", loads the plug-in through the test class loader, then types lines as a player
 * or the console and checks what was printed. All output goes into one UTF-8 buffer, which type
 * empties before each line, so out and the told and cleared checks only see the effects of the
 * last typed line. Calls must come in order: start, then type, then the checks.
 */
package cjg.alphaclearchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.StandInServer;

/** Each job typed into the stand-in server, which loads the plug-in from its plugin.yml. */
public class MainTest {
	/**
	 * The plug-in starts each of its own replies with this prefix, so told matches only what the
	 * plug-in sent, never plain chat lines.
	 */
	static final String ACC = "\u00A73[\u00A7fACC\u00A73] \u00A7f";
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	StandInServer server;
	String out;

	void start(String... players) throws Exception {
		// The same charset is used when type reads the buffer back, so the section-sign codes
		// compare equal.
		server = new StandInServer(new PrintStream(bytes, true, "UTF-8"), players);
		server.load(getClass().getClassLoader());
	}

	/** Types the line and keeps what it printed: one "[recipient] message" each. */
	String type(String line) throws Exception {
		// Reset first, or output left from an earlier line could satisfy a later assertion.
		bytes.reset();
		server.handle(line);
		return out = bytes.toString("UTF-8");
	}

	boolean told(String who, String message) {
		return out.contains("[" + who + "] " + ACC + message);
	}

	/** Only a clear starts its message with the blank lines. */
	boolean cleared(String who) {
		return out.contains("[" + who + "] \n");
	}

	@Test
	public void help() throws Exception {
		// alice holds a node because a player with none, like bob in
		// permissionGateAndUnknownArgument, is refused even help.
		start("alice:acc.lockunlock");
		for (String line : new String[] {"alice: /acc", "alice: /acc help", "alice: /alphaclearchat help"}) {
			type(line);
			assertTrue(told("alice", "V1.0 commands\n"));
		}
	}

	@Test
	public void clearSelf() throws Exception {
		start("alice:acc.clear.self", "bob");
		type("alice: /acc clear self");
		assertTrue(cleared("alice") && out.contains("Personal chat cleared."));
		assertTrue(out.contains("[CONSOLE] \u00A73[\u00A7fACC\u00A73] \u00A7balice\u00A7f cleared their personal chat."));
		assertFalse(out.contains("[bob]"));
		// Without a "name: " part the console sends this, and the plug-in won't clear the
		// console's own chat.
		type("acc clear self");
		assertTrue(told("CONSOLE", "Can't clear Console"));
	}

	@Test
	public void clearGlobalSparesSenderAndImmuneUnlessConsoleClears() throws Exception {
		start("alice:acc.clear.global", "bob", "carol:acc.clearimmune", "dave:acc.*");
		// Only bob, with no node, gets blank lines; the sender, the immune player, the acc.*
		// holder and the console get the notice instead.
		type("alice: /acc clear global");
		assertTrue(cleared("bob"));
		for (String spared : new String[] {"alice", "carol", "dave", "CONSOLE"}) {
			assertTrue(told(spared, "Global chat has been cleared by \u00A7balice"));
		}
		// From the console no one is spared, immune players included.
		type("/acc clear global");
		for (String player : new String[] {"alice", "bob", "carol", "dave"}) {
			assertTrue(cleared(player));
		}
	}

	@Test
	public void clearPlayer() throws Exception {
		start("alice:acc.clear.others", "bob", "carol:acc.clearimmune");
		// Upper-case BOB still reaches bob, so targets are matched ignoring case.
		type("alice: /acc clear BOB");
		assertTrue(cleared("bob") && told("CONSOLE", "bob's chat has been cleared by \u00A7balice"));
		type("alice: /acc clear carol");
		assertTrue(!cleared("carol") && told("alice", "You can't clear that person's chat."));
		// The console clears carol despite her immunity.
		type("acc clear carol");
		assertTrue(cleared("carol"));
		// Naming oneself works with acc.clear.others alone, though alice lacks acc.clear.self.
		type("alice: /acc clear alice");
		assertTrue(cleared("alice"));
		type("alice: /acc clear nobody");
		assertTrue(told("alice", "Invalid target."));
		type("alice: /acc clear");
		assertTrue(told("alice", "Please specify a target to clear."));
	}

	@Test
	public void lockOnce() throws Exception {
		start("alice:acc.lockunlock", "bob", "carol:acc.lockimmune");
		type("alice: /alphaclearchat lock");
		assertTrue(told("bob", "Global chat has been \u00A7clocked\u00A7f."));
		for (String named : new String[] {"alice", "carol", "CONSOLE"}) {
			assertTrue(told(named, "Global chat has been \u00A7clocked \u00A7fby \u00A7balice"));
		}
		// The whole output is compared, so a repeated lock must answer only alice and broadcast
		// nothing.
		assertEquals("[alice] " + ACC + "Chat is already locked.  Use \u00A7b/alphaclearchat unlock \u00A7fto unlock it.\n",
				type("alice: /alphaclearchat lock"));
	}

	@Test
	public void unlockOnlyLockedChat() throws Exception {
		start("alice:acc.lockunlock", "bob");
		type("alice: /acc unlock");
		assertTrue(told("alice", "Global chat is already unlocked."));
		type("alice: /acc lock");
		type("alice: /acc unlock");
		assertTrue(told("bob", "Global chat has been \u00A7aunlocked\u00A7f."));
		assertTrue(told("CONSOLE", "Global chat was \u00A7aunlocked \u00A7fby \u00A7balice"));
	}

	@Test
	public void lockedChatReachesNobodyButHolders() throws Exception {
		start("alice:acc.lockunlock", "bob", "carol:acc.lockimmune", "dave:acc.*");
		type("/acc lock");
		// While locked, bob's chat is cancelled and reaches no one, not even the console.
		assertEquals("", type("bob: hi"));
		for (String holder : new String[] {"alice", "carol", "dave"}) {
			// Holders can still chat, and bob still receives what they say.
			assertTrue(type(holder + ": hi").contains("[bob] <" + holder + "> hi"));
		}
		type("/acc unlock");
		// The order is the one StandInServer prints in: players as passed to start, then CONSOLE.
		assertEquals("[alice] <bob> hi\n[bob] <bob> hi\n[carol] <bob> hi\n[dave] <bob> hi\n[CONSOLE] <bob> hi\n", type("bob: hi"));
	}

	@Test
	public void accStarClearsEveryWay() throws Exception {
		start("admin:acc.*", "bob");
		type("admin: /acc clear self");
		assertTrue(cleared("admin") && out.contains("Personal chat cleared."));
		type("admin: /acc clear global");
		assertTrue(cleared("bob"));
		type("admin: /acc clear bob");
		assertTrue(cleared("bob"));
	}

	@Test
	public void permissionGateAndUnknownArgument() throws Exception {
		start("alice:acc.clear.self", "bob");
		for (String line : new String[] {"bob: /acc help", "alice: /acc lock", "alice: /acc clear global"}) {
			type(line);
			// The text before the colon names the sender, who is also the one refused.
			assertTrue(told(line.substring(0, line.indexOf(':')), "You don't have permission."));
		}
		type("alice: /acc foo");
		assertTrue(told("alice", "Invalid argument."));
	}
}
