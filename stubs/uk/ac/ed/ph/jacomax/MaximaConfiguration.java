/*
 * Stand-in for the outside library uk.ac.ed.ph.jacomax (Maxima connector), which no registry
 * here serves: only the members that daten.math.CalcMaxima calls.
 */
package uk.ac.ed.ph.jacomax;

/** Settings for starting Maxima: the executable and the time limit of each call in seconds. */
public class MaximaConfiguration {
	private String maximaExecutablePath = "maxima";
	private int defaultCallTimeout = 10;

	public String getMaximaExecutablePath() {
		return maximaExecutablePath;
	}

	public void setMaximaExecutablePath(String maximaExecutablePath) {
		this.maximaExecutablePath = maximaExecutablePath;
	}

	public int getDefaultCallTimeout() {
		return defaultCallTimeout;
	}

	public void setDefaultCallTimeout(int defaultCallTimeout) {
		this.defaultCallTimeout = defaultCallTimeout;
	}
}
