/*
 * Abstract base implementing CallInterface; subclasses must still supply callMethode.
 */
package daten.tools.threads;

public abstract class CallAdapter implements CallInterface{}
