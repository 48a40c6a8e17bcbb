/*
 * Loads the Deskriptoren and Lehrinhalte of one Gegenstand in the parent's Dorreza, for all
 * Jahrgaenge or for one, and sorts them into one LehrzieleProSchulstufe per Jahrgang in
 * descriptorMap. A Lehrinhalt without Deskriptoren lands in its Jahrgang's default Deskriptor; one
 * that has Deskriptoren is reached through its first Deskriptor. The sorted Jahrgang keys and a
 * flat per-Jahrgang list of Lehrinhalte are derived lazily and cached. The index-based
 * getLehrinhalt and setLehrinhalt work on positions in those two derived lists.
 */
package dorreza;

import daten.database.Deskriptor;
import daten.database.Gegenstand;
import daten.database.Lehrinhalt;
import daten.database.DorrezaComp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Groups the Deskriptoren and Lehrinhalte of one Gegenstand within the current Dorreza by
 * Jahrgang.
 */
public class SelectedLehrinhalte {

	/**
	 * Flattened view of descriptorMap, built by buildJahrgMap. Null means stale, and
	 * getLehrinhalte then rebuilds it.
	 */
	private Map<Integer, List<Lehrinhalt>> jahrgMap = new HashMap<Integer, List<Lehrinhalt>>();

	/**
	 * Holds the Deskriptoren of one Jahrgang plus a default Deskriptor that gathers Lehrinhalte
	 * with no Deskriptor. getDeskriptoren always puts the default first.
	 */
	public class LehrzieleProSchulstufe {
		private List<Deskriptor> deskriptoren = new ArrayList<>();
		/**
		 * Package access lets put replace this generated default with a loaded Deskriptor whose id
		 * is 0.
		 */
		Deskriptor defaultDeskriptor = new Deskriptor();

		public LehrzieleProSchulstufe(int schulstufe) {
			defaultDeskriptor.setDeskriptor("Nicht zugeordneter Desktriptor");
			defaultDeskriptor.setKurzbezeichnung("Keine Zuordnung");
			defaultDeskriptor.setKompetenzbereich("Nicht zugeordneter Kompetenzbereich");
			defaultDeskriptor.setJahrgang(schulstufe);
		}

		public void add(Deskriptor d) {
			if (!deskriptoren.contains(d))
				deskriptoren.add(d);
		}

		public void removeDeskriptor(Deskriptor d) {
			deskriptoren.remove(d);
		}

		public List<Deskriptor> getDeskriptoren() {
			// A new list is built on each call, so changing the list does not change this object;
			// the Deskriptoren inside it are shared.
			List<Deskriptor> erg = new ArrayList<Deskriptor>();
			erg.add(defaultDeskriptor);
			erg.addAll(deskriptoren);
			return erg;
		}
	}

	private Map<Integer, LehrzieleProSchulstufe> descriptorMap = new HashMap<Integer, LehrzieleProSchulstufe>();

	/**
	 * Built on the first call to getJahrgaenge. Reset when a new Jahrgang is added.
	 */
	private List<Integer> jahrgList = null;

	private Gegenstand selGegenstand = null;

	public SelectedLehrinhalte(DorrezaBean parent, Gegenstand gegenstand, EntityManager em) {
		init(parent, gegenstand, em, -1);
	}

	public SelectedLehrinhalte(DorrezaBean parent, Gegenstand gegenstand, int jahrgang, EntityManager em) {
		init(parent, gegenstand, em, jahrgang);
	}

	private void init(DorrezaBean parent, Gegenstand gegenstand, EntityManager em, int jahrgang) {
		// Empties the whole second-level cache of the factory, not only this Gegenstand's entries,
		// so the queries below read from the database.
		em.getEntityManagerFactory().getCache().evictAll();
		setSelGegenstand(gegenstand);
		// Deskriptoren bauen
		String sql = "select d from Deskriptor d join d.dorreza lp join d.gegenstand g " + " where g = :g and lp = :lp ";
		// A negative jahrgang, as the first constructor passes, means every Jahrgang.
		if (jahrgang >= 0) {
			sql += " and d.jahrgang = :jahrg ";
		}
		sql += "order by d.semester ";
		if (jahrgang >= 0) {
			// The entry is created before any query so the requested Jahrgang shows up in
			// getJahrgaenge even when nothing is stored for it.
			initDeskriptorForJahrgang(jahrgang);
		}
		TypedQuery<Deskriptor> queryD = em.createQuery(sql, Deskriptor.class).setParameter("g", gegenstand).setParameter("lp",
				parent.getDorreza());
		if (jahrgang >= 0)
			queryD.setParameter("jahrg", jahrgang);
		List<Deskriptor> deskriptoren = queryD.getResultList();
		// Deskriptoren are put before Lehrinhalte. A later put of a Lehrinhalt's first Deskriptor
		// therefore replaces a copy already present instead of appending it again.
		deskriptoren.forEach(d -> put(d));

		// Lehrinhalte laden und einordnen
		sql = "select li from Lehrinhalt li join li.dorreza lp join li.gegenstand g " + " where g = :g and lp = :lp ";
		if (jahrgang >= 0) {
			sql += " and li.jahrgang = :jahrg ";
		}
		sql += "order by li.semester ";
		TypedQuery<Lehrinhalt> query = em.createQuery(sql, Lehrinhalt.class).setParameter("g", gegenstand).setParameter("lp",
				parent.getDorreza());
		if (jahrgang >= 0)
			query.setParameter("jahrg", jahrgang);
		List<Lehrinhalt> lehrinhalte = query.getResultList();
		lehrinhalte.forEach(li -> put(li));
	}

	/**
	 * Legt fuer den Jahrgang einen Eintrag mit Default-Deskriptor an, falls
	 * noch keiner existiert
	 */
	public void initDeskriptorForJahrgang(int jahrgang) {
		if (!descriptorMap.containsKey(jahrgang)) {
			LehrzieleProSchulstufe descr = new LehrzieleProSchulstufe(jahrgang);
			descriptorMap.put(jahrgang, descr);
			jahrgList = null;
		}
	}

	public void put(DorrezaComp o) {
		// Any insertion makes the flattened Lehrinhalt lists stale.
		jahrgMap = null;
		int j = o.getJahrgang();
		initDeskriptorForJahrgang(j);
		LehrzieleProSchulstufe lz = descriptorMap.get(j);
		if (o instanceof Deskriptor) {
			Deskriptor d = (Deskriptor) o;
			// A persisted Deskriptor already present is replaced at its position. Id 0 marks the
			// default Deskriptor, which takes the place of the generated one. Any other Deskriptor
			// is appended.
			if (d.getId() > 0 && lz.deskriptoren.contains(d)) {
				int pos = lz.deskriptoren.indexOf(d);
				lz.deskriptoren.set(pos, d);
			} else if (d.getId() == 0) {
				lz.defaultDeskriptor = d;
			} else
				lz.deskriptoren.add(d);
		} else if (o instanceof Lehrinhalt) {
			Lehrinhalt li = (Lehrinhalt) o;
			if (li.getDeskriptoren().size() > 0) {
				// The Lehrinhalt itself is not stored here. Its first Deskriptor is put under that
				// Deskriptor's own Jahrgang, and buildJahrgMap reaches the Lehrinhalt through that
				// Deskriptor's getLehrinhalte.
				put(li.getDeskriptoren().get(0));
			} else {
				// Lehrinhalte ohne Deskriptor werden dem
				// Default-Deskriptor des Jahrgangs zugeordnet
				List<Lehrinhalt> liList = lz.defaultDeskriptor.getLehrinhalte();
				// indexOf uses equals, so a reloaded copy of a Lehrinhalt replaces the old one
				// instead of being added twice.
				int pos = liList.indexOf(li);
				if (pos >= 0) {
					liList.set(pos, li);
				} else {
					liList.add(li);
				}
			}
		}
	}

	public void removeDeskriptor(Deskriptor d) {
		// Throws NullPointerException when the Deskriptor's Jahrgang has no entry.
		descriptorMap.get(d.getJahrgang()).removeDeskriptor(d);
	}

	public void removeLehrinhaltFromDefault(Lehrinhalt li) {
		int j = li.getJahrgang();
		// Creates the entry first so the removal below never runs on null.
		initDeskriptorForJahrgang(j);
		LehrzieleProSchulstufe lz = descriptorMap.get(j);
		lz.defaultDeskriptor.getLehrinhalte().remove(li);
	}

	public List<Integer> getJahrgaenge() {
		if (jahrgList == null) {
			if (descriptorMap == null)
				return null;
			jahrgList = new ArrayList<Integer>(descriptorMap.keySet());
			Collections.sort(jahrgList);
		}
		return jahrgList;
	}

	public List<Deskriptor> getDeskriptoren(int jahrgang) {
		try {
			// An unknown Jahrgang makes get return null, and the exception that follows is turned
			// into a null result.
			return descriptorMap.get(jahrgang).getDeskriptoren();
		} catch (Exception e) {
			return null;
		}
	}

	public Deskriptor getDefaultDeskriptor(int jahrgang) {
		try {
			return descriptorMap.get(jahrgang).defaultDeskriptor;
		} catch (Exception e) {
			return null;
		}
	}

	public List<Lehrinhalt> getLehrinhalte(int jahrgang) {
		if (jahrgMap == null) {
			buildJahrgMap();
		}
		// Returns null for a Jahrgang without an entry.
		return jahrgMap.get(jahrgang);
	}

	/**
	 * jahr ist der Index in der sortierten Liste der Jahrgaenge, liNr der
	 * Index des Lehrinhalts in diesem Jahrgang
	 */
	public Lehrinhalt getLehrinhalt(int jahr, int liNr) {
		try {
			// For example, with Jahrgaenge [2020, 2022], jahr 1 and liNr 0 give the first
			// Lehrinhalt of 2022, in default-first Deskriptor order.
			return getLehrinhalte(getJahrgaenge().get(jahr)).get(liNr);
		} catch (Exception e) {
			return null;
		}
	}

	public void setLehrinhalt(int jahr, int liNr, Lehrinhalt li) {
		try {
			int j = getJahrgaenge().get(jahr);
			// The cached flat list is updated first. The same flat index is then mapped to the
			// owning Deskriptor's list.
			getLehrinhalte(j).set(liNr, li);
			int pos = liNr;
			// Walks the Deskriptoren in the default-first order buildJahrgMap used. For example,
			// if the default holds 2 Lehrinhalte and the next Deskriptor holds 3, liNr 3 becomes
			// position 1 in the second Deskriptor.
			for (Deskriptor d : descriptorMap.get(j).getDeskriptoren()) {
				List<Lehrinhalt> l = d.getLehrinhalte();
				if (pos < l.size()) {
					l.set(pos, li);
					break;
				}
				pos -= l.size();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Concatenates each Jahrgang's Deskriptor lists, default first. This fixes the flat index
	 * order that getLehrinhalt and setLehrinhalt rely on.
	 */
	private void buildJahrgMap() {
		jahrgMap = new HashMap<Integer, List<Lehrinhalt>>();
		for (Integer j : descriptorMap.keySet()) {
			List<Lehrinhalt> liList = new ArrayList<Lehrinhalt>();
			descriptorMap.get(j).getDeskriptoren().forEach(d -> {
				liList.addAll(d.getLehrinhalte());
			});
			jahrgMap.put(j, liList);
		}
	}

	public Gegenstand getSelGegenstand() {
		return selGegenstand;
	}

	public void setSelGegenstand(Gegenstand selGegenstand) {
		this.selGegenstand = selGegenstand;
	}
}
