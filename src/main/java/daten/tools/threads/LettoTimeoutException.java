package daten.tools.threads;

/**
 * Wird geworfen, wenn ein Mutex nicht mehr frei wird
 * 
 *
 */
public class LettoTimeoutException extends Error{

	
	
}
