/*
 * Drives the plug-in's reload commands end to end, by typing console lines and player chat into a
 * server that writes everything it shows into a buffer. Each test then advances ticks and compares
 * the captured text. Steve is an operator and Alex is not, so the two players test the permission
 * check. Each test starts in a fresh temporary folder, so config edits and the server's reload
 * count never carry over between tests.
 */
package me.Fennemex.ReloadTimer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bukkit.Server;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReloadTimerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private Server server;
	private Path config;

	@Before
	public void start() throws Exception {
		// Autoflush on the print stream makes each message appear in the buffer as soon as it is
		// printed.
		server = new Server(folder.getRoot(), new PrintStream(shown, true), "Steve:op", "Alex");
		// Loading also enables the plug-in, which the first test shows has written config.yml into
		// plugins/ReloadTimer by this point.
		server.load(new File("target/classes"));
		config = folder.getRoot().toPath().resolve("plugins/ReloadTimer/config.yml");
	}

	//What the server shows while the ticks run
	private String run(int ticks) {
		for(int i = 0; i < ticks; i++) server.tick();
		String text = shown.toString();
		// Clearing the buffer makes each call return only what appeared since the previous call.
		shown.reset();
		return text;
	}

	private String type(String line, int ticks) {
		server.type(line);
		return run(ticks);
	}

	//A broadcast reaches every online player and the console
	private static String all(String message) {
		// The order matches broadcastMessage: players in the order they were given, then the
		// console with no name prefix.
		return "[Steve] " + message + "\n[Alex] " + message + "\n" + message + "\n";
	}

	private static String countdown(String seconds) {
		return all("The server reloads in " + seconds + ".");
	}

	//Changes a line of the data folder's config.yml, then reloads the config
	private String configure(String line, String changed) throws IOException {
		// The replace works on the whole file text, so a line that is not found leaves the file
		// unchanged without any error.
		Files.write(config, new String(Files.readAllBytes(config)).replace(line, changed).getBytes());
		return type("reload reload", 0);
	}

	@Test
	public void enableWritesTheDefaultConfigAndAnnouncesNoReload() throws IOException {
		assertEquals(new String(Files.readAllBytes(Paths.get("target/classes/config.yml"))), new String(Files.readAllBytes(config)));
		assertEquals("", run(5));
	}

	@Test
	public void reloadReloadsNowAndAnnouncesWhenDone() {
		for(String command : new String[] {"reload", "RL", "bukkit:Reload"}) {
			// Under the default config the reload happens at once and is told only to the console,
			// while the finished broadcast arrives one tick later.
			assertEquals("Reloading the server now.\n", type(command, 0));
			assertEquals(all("The server has finished reloading."), run(1));
		}
		assertEquals(3, server.reloadCount);
	}

	@Test
	public void playersNeedThePermission() {
		// Alex lacks the permission, so the event stays uncancelled and the server replies with
		// the command minus its slash.
		assertEquals("[Alex] Unknown command: rl\n", type("Alex: /rl", 1));
		assertEquals(0, server.reloadCount);
		assertEquals("[Steve] Reloading the server now.\n", type("Steve: /rl", 0));
		assertEquals(1, server.reloadCount);
	}

	@Test
	public void countdownAnnouncesEachIntervalThenReloads() {
		// Three seconds counted in one-second steps gives an announcement now and after 20 and 40
		// ticks, then the reload after 60 ticks.
		assertEquals("Reload countdown started.\n" + countdown("3.0 seconds"), type("reload 3 1", 1));
		assertEquals(countdown("2.0 seconds"), run(20));
		assertEquals(countdown("1.0 second"), run(20));
		assertEquals(0, server.reloadCount);
		assertEquals(all("The server is reloading now."), run(20));
		assertEquals(1, server.reloadCount);
	}

	@Test
	public void cancelOrANewCountdownStopsTheRunningOne() {
		assertEquals("No reload countdown is running.\n", type("reload cancel", 0));
		type("reload 3 1", 1);
		// The 100 ticks after cancelling show that no announcement or reload follows.
		assertEquals("The reload countdown was cancelled.\n", type("reload cancel", 100));
		type("reload 3 1", 1);
		assertEquals("Reload countdown started.\n" + all("The previous reload countdown was cancelled.") + countdown("5.0 seconds"), type("reload 5 1", 1));
		assertEquals(countdown("4.0 seconds"), run(20));
		assertEquals(0, server.reloadCount);
	}

	@Test
	public void reloadReloadAppliesTheChangedConfig() throws IOException {
		configure("ReloadTimeCountdownSeconds: 0", "ReloadTimeCountdownSeconds: 2");
		//An interval of 0 counts by 1 second
		assertEquals("ReloadTimer config reloaded.\n", configure("CountdownIntervalSeconds: 1", "CountdownIntervalSeconds: 0"));
		assertEquals(countdown("2.0 seconds"), type("reload", 1));
		assertEquals(countdown("1.0 second"), run(20));
	}

	@Test
	public void wrongNumbersAreReportedAndFallBack() throws IOException {
		configure("ReloadTimeCountdownSeconds: 0", "ReloadTimeCountdownSeconds: 4");
		configure("CountdownIntervalSeconds: 1", "CountdownIntervalSeconds: 2");
		// The unreadable seconds fall back to the configured 4, and the configured 2-second
		// interval puts the next announcement 40 ticks later.
		assertEquals("abc is not a number.\nReload countdown started.\n" + countdown("4.0 seconds"), type("reload abc", 1));
		assertEquals(countdown("2.0 seconds"), run(40));
		type("reload cancel", 0);
		assertEquals("x is not a number.\nReload countdown started.\n" + countdown("5.0 seconds"), type("reload 5 x", 1));
		assertEquals(countdown("3.0 seconds"), run(40));
		// An interval of 0 steps by one second, so 2 seconds becomes 1 second after 20 ticks.
		type("reload 2 0", 1);
		assertEquals(countdown("1.0 second"), run(20));
	}
}
