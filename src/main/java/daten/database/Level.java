/*
 * Parses a level name; unknown or null input falls back to Grundlagen.
 */
package daten.database;

public enum Level{Grundlagen,Erweiterungswissen;

public static Level getVal(String val){
	try{
		return valueOf(val);
	}catch(Exception e){
		return Grundlagen;
	}
}};
