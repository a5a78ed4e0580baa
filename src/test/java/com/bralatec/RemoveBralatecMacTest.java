/*
 * Runs RemoveBralatecMac in its own JVM and checks what it leaves behind. setUp creates three
 * Bralatec folders and starts a local HTTP server that counts requests to /delete. Each test
 * stores that server's URL in the bralatec/websync preferences node before starting the
 * uninstaller. Success means exit code 0, the done message, the folders and the bralatec prefs
 * folder all gone, and, where asserted, exactly one delete request.
 */
package com.bralatec;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RemoveBralatecMacTest {

	// surefire points user.home at a folder under target/; the uninstaller runs with the same home
	private final String home = System.getProperty("user.home");
	/**
	 * setUp creates each entry as a directory, and assertUninstalled requires each one to be gone.
	 */
	private final File[] bralatecFiles = {
			new File(home, "Library/Application Support/Bralatec"),
			new File(home, "Library/Preferences/com.bralatec.settings.plist"),
			new File(home, "Library/Application Support/Mozilla/Extensions/{ec8030f7-c20a-464f-9b0e-13a3a9e97384}/personalization_sensor@bralatec.com") };
	/**
	 * Atomic because the server's handler thread increments it while the test thread reads it.
	 */
	private final AtomicInteger deleteRequests = new AtomicInteger();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which storeDeleteUrl reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/delete", exchange -> {
			deleteRequests.incrementAndGet();
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		for (File f : bralatecFiles) {
			f.getParentFile().mkdirs();
			// mkdir returns false when the folder already exists, so a leftover from an earlier
			// run fails setUp.
			assertTrue(f.mkdir());
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void storeDeleteUrl(String path) throws Exception {
		Preferences websyncPrefs = Preferences.userRoot().node("bralatec/websync");
		websyncPrefs.put("deleteClientContentUrl", "http://127.0.0.1:"+ server.getAddress().getPort() + path);
		// Flushing writes the node to the backing store before the separate uninstaller JVM
		// starts.
		websyncPrefs.flush();
	}

	private Process startUninstaller(String... args) throws Exception {
		// It uses the same java binary, classpath and user.home, so the child sees this test's
		// preferences and folders.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home="+ home,
				"-cp", System.getProperty("java.class.path"), RemoveBralatecMac.class.getName());
		pb.command().addAll(Arrays.asList(args));
		// The stubs folder goes first on PATH, so a program there runs instead of a system command
		// with the same name.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.redirectErrorStream(true).start();
	}

	private String assertUninstalled(Process uninstaller) throws Exception {
		// Reads all output up to end of stream before waitFor, so the child never blocks on a full
		// pipe.
		String output = CommandLineUtils.readStringFromStream(uninstaller.getInputStream(), CommandLineUtils.UTF_8);
		assertEquals(output, 0, uninstaller.waitFor());
		assertTrue(output, output.contains("...Done uninstalling Bralatec for Mac"));
		for (File f : bralatecFiles) {
			assertFalse(f.getPath(), f.exists());
		}
		assertFalse(new File(home, ".java/.userPrefs/bralatec").exists());
		return output;
	}

	@Test
	public void uninstallsWithoutDialogs() throws Exception {
		storeDeleteUrl("/delete");
		String output = assertUninstalled(startUninstaller("-q"));
		assertEquals(1, deleteRequests.get());
		assertTrue(output, output.contains("sendDeleteClientContentToServer()==true"));
	}

	@Test
	public void uninstallsWhenServerDoesNotAnswer200() throws Exception {
		// No context matches /unknown, so the server answers 404 instead of 200.
		storeDeleteUrl("/unknown");
		String output = assertUninstalled(startUninstaller("-q"));
		assertTrue(output, output.contains("sendDeleteClientContentToServer()==false"));
	}

	@Test
	public void uninstallsWithDialogsAnsweredByEnter() throws Exception {
		storeDeleteUrl("/delete");
		Process uninstaller = startUninstaller();
		Robot robot = new Robot();
		// Presses Enter once a second for up to 60 seconds while the uninstaller runs, answering
		// its dialogs in turn.
		for (int i = 0; i < 60 && !uninstaller.waitFor(1, TimeUnit.SECONDS); i++) {
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		assertFalse("the dialogs were not answered", uninstaller.isAlive());
		String output = assertUninstalled(uninstaller);
		assertEquals(1, deleteRequests.get());
		assertTrue(output, output.contains("open: http://www.uninstall-page.example/uninstall"));
	}
}
