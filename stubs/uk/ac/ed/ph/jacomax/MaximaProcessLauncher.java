/*
 * Stand-in for the outside library uk.ac.ed.ph.jacomax (Maxima connector), which no registry
 * here serves: only the members that daten.math.CalcMaxima calls.
 */
package uk.ac.ed.ph.jacomax;

import java.io.IOException;

/** Starts the Maxima executable of the configuration as an interactive process. */
public class MaximaProcessLauncher {
	private final MaximaConfiguration configuration;

	public MaximaProcessLauncher(MaximaConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Starts Maxima and reads its banner up to the first input prompt "(%i1) ".
	 */
	public MaximaInteractiveProcess launchInteractiveProcess() throws IOException, MaximaTimeoutException {
		ProcessBuilder pb = new ProcessBuilder(configuration.getMaximaExecutablePath());
		pb.redirectErrorStream(true);
		MaximaInteractiveProcess p = new MaximaInteractiveProcess(pb.start(), configuration.getDefaultCallTimeout());
		try {
			p.readToPrompt(configuration.getDefaultCallTimeout());
		} catch (IOException | MaximaTimeoutException | RuntimeException e) {
			p.terminate();
			throw e;
		}
		return p;
	}
}
