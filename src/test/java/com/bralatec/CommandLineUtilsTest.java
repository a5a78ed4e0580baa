/*
 * Tests for CommandLineUtils. They cover running a built argument array and getting its output and
 * exit code, splitting a command string into program and arguments, a timeout that stops a long
 * process and throws TimeoutException, and getting null when the program cannot be started.
 */
package com.bralatec;

import static org.junit.Assert.*;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

import com.bralatec.CommandLineUtils.CommandLineArgsBuilder;
import com.bralatec.CommandLineUtils.ExecuteProcessResult;

public class CommandLineUtilsTest {

	@Test
	public void runsBuiltCommandLineAndGivesOutputAndExitCode() {
		// The integer 3 follows the script, and sh binds it to $0, so the script exits with 3.
		String[] cmd = new CommandLineArgsBuilder("sh").add("-c").add("echo one; echo two; exit $0").add(3).getArgs();
		ExecuteProcessResult result = CommandLineUtils.executeProcessSynch(cmd);
		assertEquals("one\ntwo\n", result.output);
		assertEquals(3, result.exitCode);
	}

	@Test
	public void splitsCommandLineStringIntoProgramAndArguments() throws Exception {
		// "echo a b" becomes echo with two arguments, which echo joins with one space.
		ExecuteProcessResult result = CommandLineUtils.executeProcessSynch("echo a b", 10000);
		assertEquals("a b\n", result.output);
		assertEquals(0, result.exitCode);
	}

	@Test
	public void timeoutStopsTheCommand() throws Exception {
		long sleepMillis = 30000;
		long start = System.currentTimeMillis();
		try {
			CommandLineUtils.executeProcessSynch(new String[] { "sleep", String.valueOf(sleepMillis / 1000) }, 500);
			fail("no TimeoutException");
		} catch (TimeoutException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[sleep, 30]"));
		}
		// Staying under half the sleep time shows the process was stopped rather than waited for.
		assertTrue(System.currentTimeMillis() - start < sleepMillis / 2);
	}

	@Test
	public void missingProgramGivesNull() {
		// A program that cannot be found gives null instead of throwing.
		assertNull(CommandLineUtils.executeProcessSynch(new String[] { "no-such-program-bralatec" }));
	}
}
