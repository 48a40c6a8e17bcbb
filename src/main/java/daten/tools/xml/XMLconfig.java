package daten.tools.xml;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hilfsklasse zum Speichern von
 * Variablen für XMLfiles
 * 
 */
public class XMLconfig
{
	//Die beiden Variablen deren Namen und Wert speichern
	//im ersten Fall ist der Wert immer int für das
	//zweite Array benutzt man immer einen String
	//für Nullwerte benutzt man einen Leerstring
	//für einen Nullwert beim Int benutzt man 0
	private Hashtable<String, Integer> intWerte = new Hashtable<String,Integer>();
	private Hashtable<String, String> stringWerte = new Hashtable<String,String>();
	
	public void set(String name, int value)
	{
		intWerte.put(name,value);
	}
	
	public int getInt(String name)
	{
		// A missing name reads as 0, so a stored 0 and an absent entry look the same.
		if (intWerte.containsKey(name)) return intWerte.get(name);
		return 0;
	}
	
	public void set(String name, String value)
	{
		// Hashtable rejects null values, so null is stored as the empty string and getString never
		// returns null.
		if(value == null)value = "";
		stringWerte.put(name,value);
	}
	
	public String getString(String name)
	{
		if (stringWerte.containsKey(name)) return stringWerte.get(name);
		return "";
	}
	
	/**
	 * Returns a sorted copy of the names; changing it does not change the config.
	 */
	public Vector<String> getIntNames()
	{
		Vector<String> ret = new Vector<String>();
		ret.addAll(intWerte.keySet());
		Collections.sort(ret);
		return ret;
	}
	
	public Vector<String> getStringNames()
	{
		Vector<String> ret = new Vector<String>();
		ret.addAll(stringWerte.keySet());
		Collections.sort(ret);
		return ret;
	}
	
	/**
	 * Schreibt irgendwie den aktuellen Parameterinhalt
	 * evtl. nützlich für die Fehlersuche
	 */
	public String toString()
	{
		String ret = "";
		for(String n : getIntNames())
		{
			// The first entry opens the bracket and later ones are comma-separated, e.g.
			// XMLconfig[a=1,b=x].
			ret += ret.length() ==0 ? "XMLconfig[" : ",";
			ret += n + "=" + getInt(n);
		}
		for(String n : getStringNames())
		{
			ret += ret.length() ==0 ? "XMLconfig[" : ",";
			ret += n + "=" + getString(n);
		}
		// With no entries at all, the result is XMLconfig[].
		ret += ret.length() ==0 ? "XMLconfig[" : "";
		ret += "]";
		return ret;
	}
}
