/*
 * Holds a Gegenstand abbreviation paired with a Schulstufe, and builds equals and hashCode from
 * the same two fields so it can serve as a HashMap key or HashSet element.
 */
package dorreza;

import java.util.Objects;

public class GegenstandKlasse {
	
	private String gegenstandsAbk="";
	private int schulstufe;
	
	public GegenstandKlasse(String gegenstandsAbk, int schulstufe) {
		this.gegenstandsAbk = gegenstandsAbk;
		this.schulstufe = schulstufe;
	}
	
	@Override
	public boolean equals(Object gk) {
		if (!(gk instanceof GegenstandKlasse)) return false;
		GegenstandKlasse g = (GegenstandKlasse) gk;
		if (gegenstandsAbk.equals(g.gegenstandsAbk) && schulstufe==g.schulstufe) return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(gegenstandsAbk, schulstufe);
	}
	
	@Override
	public String toString() {
		// For example, abbreviation M with Schulstufe 3 gives "M -- 3".
		return gegenstandsAbk +  " -- "+schulstufe;
	}

}
