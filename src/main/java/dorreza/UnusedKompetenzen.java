/*
 * Collects Kompetenzen grouped by Gegenstand Kuerzel and then by Jahrgang, with no duplicates in
 * any list, for a tabbed view with one tab per Gegenstand. The sorted Kuerzel list and one
 * Gegenstand's sorted Jahrgang list are cached and cleared by add. getKomp and removeKomp find a
 * Kompetenz by tab position, Jahrgang position and list position in those sorted lists. Choosing a
 * tab passes the Gegenstand to the parent DorrezaBean.
 */
package dorreza;

import daten.database.Gegenstand;
import daten.database.Kompetenz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UnusedKompetenzen {

	private HashMap<String, Map<Integer, List<Kompetenz>>> gegenstaende = new HashMap<>();
	private DorrezaBean parent;

	// sortierte Zwischenlisten; die Daten werden eigentlich in gegenstaende
	// gehalten
	private List<String> gegenstList = null;
	private List<Integer> jahrgList = null;
	private String jahrgGegenstand = null;
	private String selGegenstand="";

	public UnusedKompetenzen(DorrezaBean parent) {
		this.parent = parent;
	}

	public void add(Gegenstand g, int jahrgang, Kompetenz k) {
		String geg = g.getKuerzel();
		if (!gegenstaende.containsKey(geg)) {
			HashMap<Integer, List<Kompetenz>> jahrgMap = new HashMap<>();
			gegenstaende.put(geg, jahrgMap);
		}
		// The cast holds because add is the only code that puts maps into gegenstaende, and it
		// always puts a HashMap.
		HashMap<Integer, List<Kompetenz>> jahrgMap = (HashMap<Integer, List<Kompetenz>>) gegenstaende.get(geg);
		if (!jahrgMap.containsKey(jahrgang)) {
			List<Kompetenz> kompList = new ArrayList<>();
			jahrgMap.put(jahrgang, kompList);
		}
		List<Kompetenz> kompList = jahrgMap.get(jahrgang);
		if (!kompList.contains(k))
			kompList.add(k);
		// Both sorted caches are dropped so the next read includes a new Gegenstand or Jahrgang.
		gegenstList = null;
		jahrgList = null;
	}

	public List<String> getGegenstaende() {
		if (gegenstList == null) {
			// Arrays.asList gives a fixed-size list, which can be sorted in place but not resized.
			gegenstList = Arrays.asList(gegenstaende.keySet().toArray(new String[] {}));
			Collections.sort(gegenstList);
		}
		return gegenstList;
	}

	/**
	 * Cached for the last Gegenstand asked. A call for another Gegenstand rebuilds the list,
	 * and add resets it.
	 */
	public List<Integer> getJahrgaenge(String gegenstand) {
		// Objects.equals covers a null gegenstand. Asking for a different Gegenstand rebuilds the
		// cache, so alternating between two Gegenstaende rebuilds it each time.
		if (jahrgList == null || !Objects.equals(jahrgGegenstand, gegenstand)) {
			Map<Integer, List<Kompetenz>> x = gegenstaende.get(gegenstand);
			// An unknown Gegenstand returns null and leaves the current cache as it is.
			if (x == null)
				return null;
			jahrgList = new ArrayList<Integer>(x.keySet());
			jahrgGegenstand = gegenstand;
			Collections.sort(jahrgList);
		}
		return jahrgList;
	}

	public List<Kompetenz> getKompetenzen(String gegenstand, int jahrgang) {
		try {
			return gegenstaende.get(gegenstand).get(jahrgang);
		} catch (Exception e) {
			return null;
		}
	}

	public Kompetenz removeKomp(int geg, int jahr, int k) {
		try {
			String g = getGegenstaende().get(geg);
			Integer j = getJahrgaenge(g).get(jahr);
			// remove(int) removes by position. A Jahrgang whose last Kompetenz is removed keeps
			// its empty list, so it stays in getJahrgaenge.
			return gegenstaende.get(g).get(j).remove(k);
		} catch (Exception e) {
			return null;
		}
	}

	public Kompetenz getKomp(int geg, int jahr, int k) {
		try {
			String g = getGegenstaende().get(geg);
			Integer j = getJahrgaenge(g).get(jahr);
			return gegenstaende.get(g).get(j).get(k);
		} catch (Exception e) {
			return null;
		}
	}
	
	public int getActiveViewIndex() {
		int pos = getGegenstaende().indexOf(selGegenstand);
		// Falls back to the last tab set when selGegenstand is not a known Kuerzel, as with its
		// initial empty value.
		return pos == -1 ? tabIndex : pos;
	}

	private int tabIndex=0;
	public void setActiveViewIndex(int index) {
		tabIndex=index;
		// tabIndex is updated before the lookup, so an out-of-range index still changes it before
		// get throws IndexOutOfBoundsException.
		String g = getGegenstaende().get(index);
		parent.selectGegenstand(g);
	}

	public void setSelGegenstand(String selGegenstand) {
		this.selGegenstand = selGegenstand;
	}
}
