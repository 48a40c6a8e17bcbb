/*
 * Replaces the grading setup with a fixed default schema in two transactions. The first deletes
 * every BeurteilungsConfig and every BeurtGruppenDef. The second inserts, by native SQL with fixed
 * IDs, one beurteilungsconfig row named default, nine beurteilungsart rows and three beurtGruppe
 * rows. If the first transaction fails it is rolled back and printed, and the second still runs.
 * BeurteilungsartGlobal rows are only loaded and printed.
 */
package main.update;

import daten.database.BeurtGruppenDef;
import daten.database.BeurteilungsConfig;
import daten.database.BeurteilungsartGlobal;
import daten.database.LettoDatabase;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import letto.components.Msg;

public class UpdateBewertung {

	// Anpassung für neue Bewertung
	
	public static String database = "localhost";

	public static void main(String[] args) throws Exception {
		
		
		try {
			LettoDatabase.initDatabase("create-or-extend-tables",database, "lettoschoolb", "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (daten.database.SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		System.out.println("DB OK!");
		EntityManager em = LettoDatabase.em();
		
		List<BeurteilungsConfig> beurteilungsSchemen = em.createQuery("SELECT b FROM BeurteilungsConfig b", BeurteilungsConfig.class).getResultList();
		List<BeurteilungsartGlobal> beurteilungsarten = em.createNamedQuery("BeurteilungsartGlobal.findAll", BeurteilungsartGlobal.class).getResultList();
		
		List<BeurtGruppenDef> beurteilungsGruppen = em.createQuery("select b from BeurtGruppenDef b", BeurtGruppenDef.class).getResultList();
		
		System.out.println(beurteilungsarten);
		
		EntityTransaction utx = em.getTransaction();
		
		try {
			utx.begin();
			for (Iterator<BeurteilungsConfig> i = beurteilungsSchemen.iterator(); i.hasNext();) {
				BeurteilungsConfig c = i.next();
				// merge returns the managed instance, and remove needs a managed entity, so the
				// returned object is removed rather than the loaded one; i.remove also drops it
				// from the in-memory list.
				c = em.merge(c);
				em.remove(c);
				i.remove();
			}
			
			for (Iterator<BeurtGruppenDef> i = beurteilungsGruppen.iterator(); i.hasNext();) {
				BeurtGruppenDef c = i.next();
				c = em.merge(c);
				em.remove(c);
				i.remove();
			}
			
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception ex) {
				// ex ignorieren
			}
			e.printStackTrace();
		}
		
		try {
			utx.begin();
			
			// hier erzeugen wir ein default schema
		String sql = "";
		// The config row gets ID 6167759. Every beurteilungsart row below uses it as idConfig and
		// every beurtGruppe row uses it as BEURTEILUNGSCONFIG_ID, which ties the inserted rows
		// into one schema.
		sql = "INSERT INTO `beurteilungsconfig` (`ID`, `BESCHREIBUNG`, `CALCNOTE`, `DEFAULTSCHEMA`, `GEGENSTAENDE`, `GEWICHTUNGHUE`, `GEWICHTUNGRUE`, `GEWICHTUNGSMUE`, `GEWICHTUNGSCHULARBEIT`, `GEWICHTUNGTESTS`, `GEWICHTUNGSSTRING`, `NAME`, `SCHULSTUFEN`, `USEDMODES`, `idUser`, `ANZEIGEKATALOG`, `SCHOWNOTENSCHUELER`, `MINPROZENT`) VALUES\r\n(6167759, '', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'default', NULL, '[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Mahnung, Noten]', NULL, 0, 0, 37.5);";
		em.createNativeQuery(sql).executeUpdate();
		
		// Each non-null BEURTGRUPPE_ID is one of the three beurtGruppe IDs inserted next, 7768342
		// to 7768344, and the row with NULL belongs to no group. The beurteilungsarten_ORDER
		// values run from 0 to 8, one per row.
		sql = "INSERT INTO `beurteilungsart` (`ID`, `GEWICHTUNG`, `PROZANZEIGE`, `PROZVISIBLE`, `SUBBEURTEILUNGEN`, `ZWISCHENNOTEN`, `idConfig`, `idBeurteilungsart`, `beurteilungsarten_ORDER`, `BEZEICHNUNG`, `BEURTGRUPPE_ID`) VALUES\r\n"
				+ "(6167760, 5, 0, 1, '', 1, 6167759, 6167751, 1, '', 7768343),\r\n"
				+ "(6167766, 1, 0, 1, '', 0, 6167759, 6167752, 2, '', 7768342),\r\n"
				+ "(6167780, 1, 0, 0, '', 0, 6167759, 6167755, 3, '', 7768344),\r\n"
				+ "(6167785, 2, 0, 1, 'Prüfung,Mitarbeit,!Protokoll', 1, 6167759, 6167756, 4, '', 7768343),\r\n"
				+ "(6167792, 0, 0, 0, '', 1, 6167759, 6167757, 5, '', NULL),\r\n"
				+ "(6167799, 3, 0, 1, 'Mitarbeit, !Protokoll', 1, 6167759, 6167758, 6, '', 7768342),\r\n"
				+ "(6671147, 1, 0, 1, '', 1, 6167759, 6167759, 0, '', 7768343),\r\n"
				+ "(8237106, 2, 0, 1, '', 0, 6167759, 6167753, 7, '', 7768342),\r\n"
				+ "(8237114, 5, 0, 1, '', 1, 6167759, 6167754, 8, '', 7768343);\r\n";
		em.createNativeQuery(sql).executeUpdate();
		
		// The three groups have GEWICHTUNG 2, 5 and 1 and point at BeurtGruppenDef IDs 7768329,
		// 7768330 and 7768331.
		sql = "INSERT INTO `beurtGruppe` (`ID`, `GEWICHTUNG`, `BEURTGRUPPENDEF_ID`, `BEURTEILUNGSCONFIG_ID`) VALUES\r\n"
				+ "(7768342, 2, 7768329, 6167759),\r\n"
				+ "(7768343, 5, 7768330, 6167759),\r\n"
				+ "(7768344, 1, 7768331, 6167759);\r\n";
		em.createNativeQuery(sql).executeUpdate();
		
		sql = "";
		if (!sql.isEmpty()) em.createNativeQuery(sql).executeUpdate();
		
		sql = "";
		if (!sql.isEmpty()) em.createNativeQuery(sql).executeUpdate();

		sql = "";
		if (!sql.isEmpty()) em.createNativeQuery(sql).executeUpdate();
		
		sql = "";
		if (!sql.isEmpty()) em.createNativeQuery(sql).executeUpdate();
			
		utx.commit();
		} catch (Exception e) {
			
			// Any failure in this block is reached before the commit, so the transaction is
			// rolled back and none of the inserts are committed.
			try {
				// rollback throws IllegalStateException when no transaction is active, for example
				// when begin itself failed, so it is only called on an active one.
				if (utx.isActive()) utx.rollback();
			} catch (Exception ex) {
				// ex ignorieren
			}
			e.printStackTrace();
			Msg.err("Fehler beim Import", e.toString());
		}
	}

}
