/*
 * Checks that RemovePrefs.main deletes the bralatec preferences node and its websync child, and
 * prints exactly one result line.
 */
package com.bralatec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import org.junit.Test;

public class RemovePrefsTest {

	@Test
	public void mainRemovesBralatecNodeWithItsChildren() throws Exception {
		Preferences bralatec = Preferences.userRoot().node("bralatec");
		bralatec.put("user", "someone");
		bralatec.node("websync").put("deleteClientContentUrl", "http://127.0.0.1/delete");
		bralatec.flush();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output, and the finally block restores it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			RemovePrefs.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		// trim drops the trailing line separator.
		assertEquals("removeBralatecPrefs()==true", printed.toString().trim());
		assertFalse(Preferences.userRoot().nodeExists("bralatec"));
	}
}
