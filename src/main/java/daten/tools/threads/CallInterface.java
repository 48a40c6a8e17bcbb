package daten.tools.threads;

/**
 * Single untyped callback; callers and implementations must agree on argument order and types.
 */
public interface CallInterface {
	
	/**
	 * Ruft die Methode, welche man braucht auf und übergibt die nötigen Objekte
	 * @param Parameter
	 * @return Falls nötig ein Object
	 */
	Object callMethode(Object ... Parameter);
}
