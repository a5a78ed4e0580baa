/*
 * Runs external commands and waits for them to finish, returning their standard output as text
 * along with the exit code. Each run schedules an InterruptTimerTask on one shared Timer; if the
 * timeout passes first, the task interrupts the calling thread and destroys the process, and the
 * wait then ends in a TimeoutException. Standard output is read to its end before waitFor is
 * called, so the timeout also covers a read that blocks.
 */
package com.bralatec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class CommandLineUtils {

	/**
	 * 1000*60 = 60,000 ms, so the default timeout is one minute.
	 */
	private static final long A_PRETTY_LONG_TIME_MILLIS =  1000*60;
	public static final String UTF_8 = "UTF-8";

	/**
	 * Collects an argument array whose first element is always the program name and whose other
	 * elements follow in the order they were added.
	 */
	public static class CommandLineArgsBuilder{
		List<String> args = new ArrayList<String>();
		
		public CommandLineArgsBuilder(String programName) {
			args.add(programName);
		}
		
		public CommandLineArgsBuilder add( String arg){
			args.add(arg);
			return this;
		}
		
		public String[] getArgs(){
			return args.toArray(new String[] {});			
		}

		public CommandLineArgsBuilder add(int arg) {
			args.add( String.valueOf( arg ) );
			return this;
		}
	}
	
	/**
	 * Holds the output text, with every line ending in "\n", and the value returned by
	 * Process.waitFor.
	 */
	public static class ExecuteProcessResult{
		public final String output;
		public final int exitCode;
		
		public ExecuteProcessResult(String output, int exitCode) {
			super();
			this.output = output;
			this.exitCode = exitCode;
		}
	} 

	public static class InterruptTimerTask extends TimerTask {

		/**
		 * The thread blocked on the process, usually the one that started it.
		 */
		Thread target = null; 
		Process process = null;
		
		public InterruptTimerTask( Thread target, Process process ) {
			this.target = target;
			this.process = process;
		}

		@Override
		public void run() {
			target.interrupt();
			//ends the process, and so the read of its output
			process.destroy();
		}
	}

	/**
	 * A single Timer thread is shared by every call; it is not a daemon thread, so it can keep the
	 * JVM running after main returns.
	 */
	private static final Timer s_timer = new Timer("cmd-line-timer");

	public static ExecuteProcessResult executeProcessSynch(String cmd){
		return executeProcessSynch(new String[]{cmd});
	}
	
	/**
	 * Uses the one-minute default and returns null, after printing the stack trace, when the
	 * command cannot start or times out.
	 */
	public static ExecuteProcessResult executeProcessSynch(String[] cmd){

		ExecuteProcessResult ret = null;
		try {
			ret = executeProcessSynch(cmd, A_PRETTY_LONG_TIME_MILLIS );
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static ExecuteProcessResult executeProcessSynch(String[] cmd, long timeoutMillis) throws IOException, TimeoutException {
		return executeProcessSynchInner(null, cmd, timeoutMillis);
	}

	public static ExecuteProcessResult executeProcessSynch(String cmd, int timeoutInMillis) throws IOException, TimeoutException{
		return executeProcessSynchInner( cmd, null, timeoutInMillis );
	}
	
	/**
	 * Exactly one of cmd and cmds is expected to be non-null; a non-null cmd goes to
	 * Runtime.exec(String), which splits the string on whitespace.
	 */
	private static ExecuteProcessResult executeProcessSynchInner(String cmd, String[] cmds, long timeoutMillis) throws IOException, TimeoutException {

		Runtime run = Runtime.getRuntime();
		Process process;
		
		if (cmd != null){
			process = run.exec( cmd );
		}
		else {
			process = run.exec( cmds );
		}
		
		//schedule kill action
		InterruptTimerTask task = new InterruptTimerTask(Thread.currentThread(), process);
		// Timer.schedule rejects a negative delay with IllegalArgumentException, and this happens
		// after the process has already started.
		s_timer.schedule( task , timeoutMillis);
		
		//read process stdout into string
		InputStream in = process.getInputStream();
		String output = readStringFromStream(in, UTF_8);

		ExecuteProcessResult processRunResult;
		try {
			//the process may be reaped already, so waitFor() would not see the interrupt
			if (Thread.interrupted()) throw new InterruptedException();
			int exitCode = process.waitFor();
			processRunResult = new ExecuteProcessResult(output, exitCode);
		} catch (InterruptedException e) {
			//interrupted the timer task
			Thread.interrupted();
			process.destroy();
			throw new TimeoutException("timeout reached when executing command "+ (cmd != null ? cmd : Arrays.toString(cmds)));
		}finally{
			// Cancelling stops a task that has not yet fired from interrupting the caller later,
			// after this method has returned.
			task.cancel();
		}

		return processRunResult;
	}
	
    /**
     * A null stream gives "". Otherwise every line, including the last one, ends in "\n", so
     * "a\nb" comes back as "a\nb\n".
     */
    public static String readStringFromStream(InputStream is, String encoding)
			throws IOException {

		if (is == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, encoding));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

}
