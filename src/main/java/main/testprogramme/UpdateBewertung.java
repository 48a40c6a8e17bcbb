/*
 * Maintenance routines for grading types: main prints the symbol that the default configuration's
 * first Beurteilungsart gives for a list of percentages. The doUpdate methods create or change
 * BeurteilungsartGlobal rows through upd, assign them to tests through getMode and find, copy
 * configuration entries through insertBewertung and merge duplicate global types, splitting their
 * work into several begin/commit pairs on the given UserTransaction.
 */
package main.testprogramme;

import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.transaction.UserTransaction;

public class UpdateBewertung {

	public static String database = "localhost";

	public static void main(String[] args) throws Exception {
		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}

		EntityManager em = LettoDatabase.em();

		// The configuration is looked up with a null user parameter, and getSingleResult throws
		// unless exactly one row matches.
		BeurteilungsConfig conf = em.createNamedQuery("BeurteilungsConfig.findDefault", BeurteilungsConfig.class)
				.setParameter("user", null).getSingleResult();
		Beurteilungsart ba = conf.getBeurteilungsarten().get(0);

		test(ba, 51.56);
		test(ba, 51.57);
		test(ba, 54.68);
		test(ba, 54.69);
		test(ba, 57.81);
		test(ba, 57.82);
		test(ba, 60.93);
		test(ba, 60.94);
		test(ba, 64.06);
		test(ba, 64.07);
		test(ba, 85.93);
		test(ba, 85.94);
		test(ba, 89.06);
		test(ba, 89.07);
		test(ba, 92.18);
		test(ba, 92.19);

		System.out.println("Done");
	}

	public static void test(Beurteilungsart ba, double proz) {
		// %.1f rounds to one decimal, so 51.56 and 51.57 both print as 51.6% even if their symbols
		// differ.
		System.out.printf("%.1f%% -- %s\n", proz, ba.getSymbol(proz));
	}

	public static void doUpdate15(EntityManager em, UserTransaction utx) throws Exception {
		// Ordering by abk and then id, both descending, puts the row with the highest abk, and
		// after that the highest id, first in each name group; that row is kept.
		List<BeurteilungsartGlobal> ba = em
				.createQuery("select b from BeurteilungsartGlobal b order by b.abk desc, b.id desc",
						BeurteilungsartGlobal.class)
				.getResultList();
		HashMap<String, List<BeurteilungsartGlobal>> map = new HashMap<>();
		for (BeurteilungsartGlobal b : ba) {
			System.out.println(b.getName());
			if (!map.containsKey(b.getName()))
				map.put(b.getName(), new ArrayList<>());
			List<BeurteilungsartGlobal> l = map.get(b.getName());
			// contains uses equals, so a row listed twice is added only once.
			if (!l.contains(b))
				l.add(b);
		}
		utx.begin();
		for (String k : map.keySet()) {
			if (map.get(k).size() > 1) {
				List<BeurteilungsartGlobal> w = map.get(k);
				BeurteilungsartGlobal soll = w.get(0);

				// Walking from the end down to index 1 removes every row but the first; for ids 9,
				// 7 and 3 with equal abk, 3 and then 7 are removed and 9 remains.
				for (int i = w.size() - 1; i > 0; i--) {
					BeurteilungsartGlobal del = w.get(i);
					// The four bulk updates repoint Beurteilung, Beurteilungsart,
					// KlassenBeurteilung and Test.mode from the row being removed to the kept one
					// before it is deleted.
					em.createQuery("update Beurteilung b set b.beurteilungsartGlobal = :n where b.beurteilungsartGlobal = :g").setParameter("n", soll).setParameter("g", del).executeUpdate();
					em.createQuery("update Beurteilungsart b set b.beurteilungsart = :n where b.beurteilungsart = :g").setParameter("n", soll).setParameter("g", del).executeUpdate();
					em.createQuery("update KlassenBeurteilung b set b.beurteilungsartGlobal = :n where b.beurteilungsartGlobal = :g").setParameter("n", soll).setParameter("g", del).executeUpdate();
					em.createQuery("update Test b set b.mode = :n where b.mode = :g").setParameter("n", soll).setParameter("g", del).executeUpdate();
					
					// remove needs a managed instance, so the row is merged first and the returned
					// copy is removed.
					del = em.merge(del);
					em.remove(del);
				}
			}
		}
		utx.commit();
	}

	public static void doUpdate14(EntityManager em, UserTransaction utx) throws Exception {
		utx.begin();

		upd("Summe", "Summe", false, 1, false, false, em);
		// We need ruMode
		List<BeurteilungsartGlobal> onlineTests = em
				.createNamedQuery("BeurteilungsartGlobal.findOnlineTests", BeurteilungsartGlobal.class)
				.getResultList();
		BeurteilungsartGlobal ruMode = getMode(2, onlineTests);

		insertBewertung("SMÜ", "Rechenübung", 1d, ruMode, em);
		utx.commit();

		utx.begin();

		// No new percentage equals an old one matched by a later update, so the five updates give
		// the same result in any order; for example, 100 becomes 93.75.
		em.createQuery("update Bewertungen set prozent = 93.75 where prozent = 100 ").executeUpdate();
		em.createQuery("update Bewertungen set prozent = 81.25 where prozent = 81.0 ").executeUpdate();
		em.createQuery("update Bewertungen set prozent = 68.75 where prozent = 69.0 ").executeUpdate();
		em.createQuery("update Bewertungen set prozent = 56.25 where prozent = 57.0 ").executeUpdate();
		em.createQuery("update Bewertungen set prozent = 43.75 where prozent = 42.0 ").executeUpdate();

		utx.commit();
	}

	public static void doUpdate(EntityManager em, UserTransaction utx) throws Exception {
		System.out.println("Start");

		utx.begin();

		// Beurteilungen
		upd("Test", "T", false, 1, false, true, em);
		upd("Schularbeit", "SA", false, 1, false, true, em);
		upd("SMÜ", "SMÜ", false, 1, false, true, em);

		upd("Hausübung", "HÜ", true, 0, true, true, em);
		upd("Rechenübung", "RÜ", true, 0, true, true, em);
		utx.commit();

		List<BeurteilungsartGlobal> onlineTests = em
				.createNamedQuery("BeurteilungsartGlobal.findOnlineTests", BeurteilungsartGlobal.class)
				.getResultList();

		utx.begin();
		List<Test> tests = em.createNamedQuery("Test.findAll", Test.class).getResultList();
		for (Test t : tests) {
			BeurteilungsartGlobal b = getMode(t.getModus(), onlineTests);
			// A Test whose modus has no matching type prints ERROR and keeps its current mode.
			if (b == null) {
				System.out.println("ERROR");
				continue;
			}
			t.setMode(b);
			try {
				// Failures while reading the activity name are ignored, so one test cannot stop
				// the loop.
				System.out.println(t.getActivity().getNameDate());
			} catch (Exception e) {
			}
		}
		utx.commit();

		BeurteilungsartGlobal ruMode = getMode(2, onlineTests);
		BeurteilungsartGlobal saMode = getMode(5, onlineTests);

		utx.begin();
		insertBewertung("SMÜ", "Rechenübung", 1d, ruMode, em);
		insertBewertung("T", "Schularbeit", 5d, saMode, em);
		utx.commit();

		utx.begin();

		// The per-user rows named angezeigteBeurteilungen are deleted, and the global row of that
		// name gets the new list text.
		em.createQuery("delete from ConfigUser c where c.name like 'angezeigteBeurteilungen'").executeUpdate();
		em.createQuery(
				"update GlobalConfig set text = '[SMÜ, Test, Hausübung, Schularbeit, Rechenübung, Mahnung, Noten]' where name like 'angezeigteBeurteilungen'")
				.executeUpdate();
		utx.commit();
	}

	public static void insertBewertung(String abk, String name, double gew, BeurteilungsartGlobal mode,
			EntityManager em) {
		// Find first
		List<Beurteilungsart> hu = em.createQuery(
				"SELECT ba FROM BeurteilungsConfig b join b.beurteilungsarten ba where ba.beurteilungsart.abk like :abk"
						+ " and b.user = null and b.defaultSchema = true ",
				Beurteilungsart.class).setParameter("abk", abk).getResultList();
		// Without a matching template entry in the user-less default schema, nothing is changed.
		if (hu.size() > 0) {
			Beurteilungsart cp = hu.get(0);

			List<BeurteilungsConfig> bcs = em.createQuery("SELECT b FROM BeurteilungsConfig b",
					BeurteilungsConfig.class).getResultList();

			for (BeurteilungsConfig bc : bcs) {
				// Any entry that getBeurteilungsart(mode, name, false) finds in this configuration
				// is removed before a new copy of the template is made with cp.clone(bc).
				Beurteilungsart bn = bc.getBeurteilungsart(mode, name, false);
				if (bn != null)
					bc.getBeurteilungsarten().remove(bn);

				Beurteilungsart ru = cp.clone(bc);
				// The copy gets an empty Bezeichnung, the target global type and the weight gew,
				// and then the configuration is merged.
				ru.setBezeichnung("");
				ru.setBeurteilungsart(mode);
				ru.setGewichtung(gew);
				em.merge(bc);
			}
		}
	}

	public static BeurteilungsartGlobal getMode(int testmode, List<BeurteilungsartGlobal> onlineTests) {
		// Modus values 1 and 4 both map to "Test", and any value outside 0 to 5 gives null.
		switch (testmode) {
		case 0:
			return find("Hausübung", onlineTests);
		case 1:
			return find("Test", onlineTests);
		case 2:
			return find("Rechenübung", onlineTests);
		case 3:
			return find("SMÜ", onlineTests);
		case 4:
			return find("Test", onlineTests);
		case 5:
			return find("Schularbeit", onlineTests);
		}
		return null;
	}

	public static BeurteilungsartGlobal find(String name, List<BeurteilungsartGlobal> onlineTests) {
		// Names are compared exactly and case-sensitively; the first match wins, and null means
		// there is none.
		for (BeurteilungsartGlobal x : onlineTests)
			if (x.getName().equals(name))
				return x;
		return null;
	}

	public static void upd(String name, String abk, boolean checkPossible, int versuchsAnz, boolean visible,
			boolean online, EntityManager em) {
		BeurteilungsartGlobal b = null;
		try {
			// Any failure of the lookup, including no match or several matches, creates a new row
			// instead, which merge below then inserts.
			b = em.createQuery("select b from BeurteilungsartGlobal b where b.name like :name",
					BeurteilungsartGlobal.class).setParameter("name", name).getSingleResult();
		} catch (Exception e) {
			b = new BeurteilungsartGlobal();
		}

		b.setName(name);
		b.setOnline(online);
		b.setAbk(abk);
		b.setCheckPossible(checkPossible);
		b.setErlaubteVersuche(versuchsAnz);
		b.setVisible(visible);

		em.merge(b);
	}
}
