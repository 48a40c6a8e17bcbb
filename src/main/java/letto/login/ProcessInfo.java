/*
 * Mutable holder of two long counters, a percentage, a message and an error flag, with no logic.
 */
package letto.login;

public class ProcessInfo {
	public long fileSize , done;
	public int proz_done;
	public String importMessage;
	public boolean error = false;
}
