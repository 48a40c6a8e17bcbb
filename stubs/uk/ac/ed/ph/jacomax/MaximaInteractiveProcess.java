/*
 * Stand-in for the outside library uk.ac.ed.ph.jacomax (Maxima connector), which no registry
 * here serves: only the members that daten.math.CalcMaxima calls.
 */
package uk.ac.ed.ph.jacomax;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * A running Maxima process. Each call is sent as one input line; Maxima runs every command on it
 * and then prints the next input prompt "(%iN) ", so the answer is everything up to and including
 * that prompt, e.g. "\n(%o2) 3\n(%i3) ".
 */
public class MaximaInteractiveProcess {
	private static final Pattern PROMPT = Pattern.compile("\\(%i\\d+\\) ");
	private final Process process;
	private final Reader in;
	private final Writer out;
	private final int callTimeout;

	MaximaInteractiveProcess(Process process, int callTimeout) {
		this.process = process;
		this.callTimeout = callTimeout;
		in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
		out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * Sends the call (commands ended by ';' or '$') and returns Maxima's output. A call that runs
	 * longer than the time limit is interrupted, so the session stays usable, and then throws.
	 */
	public String executeCall(String call) throws MaximaTimeoutException {
		try {
			out.write(call.replaceAll("[\\r\\n]+", " ") + "\n");
			out.flush();
			return readToPrompt(callTimeout);
		} catch (MaximaTimeoutException e) {
			interrupt();
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException("Maxima-Prozess antwortet nicht: " + e.getMessage(), e);
		}
	}

	public void terminate() {
		process.destroy();
	}

	/** Reads the output up to the next input prompt. */
	String readToPrompt(int timeoutSeconds) throws IOException, MaximaTimeoutException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (true) {
			if (in.ready()) {
				int n = in.read(buf);
				if (n < 0)
					throw new IOException("Maxima wurde beendet");
				sb.append(buf, 0, n);
				int lineStart = sb.lastIndexOf("\n") + 1;
				if (PROMPT.matcher(sb.substring(lineStart)).matches())
					return sb.toString();
			} else if (!process.isAlive()) {
				throw new IOException("Maxima wurde beendet: " + sb);
			} else if (System.currentTimeMillis() > deadline) {
				throw new MaximaTimeoutException(timeoutSeconds);
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new MaximaTimeoutException(timeoutSeconds);
				}
			}
		}
	}

	/**
	 * Stops the running command with SIGINT, after which Maxima prints a new prompt; a process
	 * that does not come back is ended.
	 */
	private void interrupt() {
		try {
			new ProcessBuilder("kill", "-INT", Long.toString(process.pid())).start().waitFor();
			readToPrompt(5);
		} catch (Exception e) {
			terminate();
		}
	}
}
