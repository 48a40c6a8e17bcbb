/*
 * Unchecked exception with no members, so callers need not declare it.
 */
package daten.tools.threads;

public class TimerException extends RuntimeException{

	
	
}
