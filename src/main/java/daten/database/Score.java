/*
 * Enumerates the possible scoring outcomes; the constants carry no data or behaviour beyond their
 * names and order.
 */
package daten.database;

public enum Score{ 
	NotScored,
	OK,
	FALSCH,
	TEILWEISE_OK,
	EINHEITENFEHLER,
	
	OK_Lehrer,
	FALSCH_Lehrer,
	TEILWEISE_OK_Lehrer,
	EINHEITENFEHLER_Lehrer,
	
	ANGABEFEHLER_EH,
	PARSERFEHLER_SYSTEM,
	NichtEntschieden,
	
	MEHRFACHANTWORT_OK,
	MEHRFACHANTWORT_OK_LEHRER,
	MEHRFACHANTWORT_TW_RICHTIG,
	MEHRFACHANTWORT_TW_RICHTIG_LEHRER,

};
