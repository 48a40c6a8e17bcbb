/*
 * Collects, for one Gegenstand abbreviation, the Schulstufen it occurs in. The list starts with
 * the constructor's value and grows through addSchulstufe without duplicates. Equality and hash
 * take the abbreviation and the list in order, so [1, 2] and [2, 1] are not equal.
 */
package dorreza;

import java.util.Objects;
import java.util.Vector;

/**
 * Gegenstandskuerzel mit den Schulstufen, in denen er vorkommt
 *
 */
public class ImportGegenstand {

	private String gegenstandsAbk = "";
	private Vector<Integer> schulstufen = new Vector<>();

	public ImportGegenstand(String gegenstandsAbk, Integer schulstufe) {
		this.gegenstandsAbk = gegenstandsAbk;
		schulstufen = new Vector<Integer>();
		this.schulstufen.add(schulstufe);
	}
	
	public void addSchulstufe(Integer schulstufe) {
		// contains compares with Integer.equals, so a value already in the list is skipped even
		// when it arrives as a different boxed object.
		if (!schulstufen.contains(schulstufe)) schulstufen.add(schulstufe);
	}

	@Override
	public boolean equals(Object gk) {
		if (!(gk instanceof ImportGegenstand))
			return false;
		ImportGegenstand g = (ImportGegenstand) gk;
		if (gegenstandsAbk.equals(g.gegenstandsAbk) && schulstufen.equals(g.schulstufen))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// The hash changes whenever a Schulstufe is added, so an instance that already sits in a
		// hashed collection must not be extended.
		return Objects.hash(gegenstandsAbk, schulstufen);
	}

	@Override
	public String toString() {
		return gegenstandsAbk + " -- " + schulstufen;
	}

	public String getGegenstandsAbk() {
		return gegenstandsAbk;
	}

	public void setGegenstandsAbk(String gegenstandsAbk) {
		this.gegenstandsAbk = gegenstandsAbk;
	}

	public Vector<Integer> getSchulstufen() {
		// Returns the live Vector, so values a caller adds through it skip the duplicate check in
		// addSchulstufe.
		return schulstufen;
	}

	public void setSchulstufen(Vector<Integer> schulstufen) {
		this.schulstufen = schulstufen;
	}

}
