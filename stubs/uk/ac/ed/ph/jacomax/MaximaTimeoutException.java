/*
 * Stand-in for the outside library uk.ac.ed.ph.jacomax (Maxima connector), which no registry
 * here serves: only the members that daten.math.CalcMaxima calls.
 */
package uk.ac.ed.ph.jacomax;

/** Maxima did not answer a call within the time limit. */
public class MaximaTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public MaximaTimeoutException(int timeoutSeconds) {
		super("Maxima hat nicht innerhalb von " + timeoutSeconds + " s geantwortet");
	}
}
