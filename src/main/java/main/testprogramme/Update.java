/*
 * Batch program that, for the ET department and the school year from Schuljahr.current, collects
 * subjects taught in classes that have no Lehrinhalt for that subject, class grade and the class's
 * dorreza, grouped by name and kuerzel into ImportGegenstand objects. updateTestversuche
 * separately rescores test attempts after a cutoff date and stores those whose points changed.
 */
package main.testprogramme;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.SchulTyp;
import daten.database.Schuljahr;
import daten.database.TestVersuch;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import dorreza.ImportGegenstand;

public class Update {

	public static String database = "localhost";

	public static boolean eq(double z1, double z2) {
		// Values within 0.00001 count as equal, so eq(2.0, 2.000005) is true and eq(2.0, 2.0001)
		// is false.
		return Math.abs(z1 - z2) < 0.00001;
	}

	public static void main(String[] args) throws Exception {
		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}

		System.out.println("DB OK!");
		EntityManager em = LettoDatabase.em();
		// getSingleResult throws if no department, or more than one, has this abbreviation.
		Abteilung a = em.createNamedQuery("Abteilung.Kurzbez", Abteilung.class).setParameter("kurzbezeichnung", "ET")
				.getSingleResult();
		SchulTyp typ = em.createNamedQuery("SchulTyp.find", SchulTyp.class).setParameter("name", "Fachschule")
				.getSingleResult();

		List<?> list = em
				.createQuery(
						"select distinct g, k from Klasse k join k.lehrerKlasses lk join lk.gegenstand g join k.dorreza lp "
								+ "where k.abteilung = :abteilung and k.schuljahr = :schuljahr and "
								+ "NOT EXISTS (select lii from Lehrinhalt lii "
								+ "    where lii.gegenstand = g and lii.jahrgang = k.schulstufe    and lii.dorreza = lp) "
								+ "order by g, k.schulstufe")
				.setParameter("abteilung", a).setParameter("schuljahr", Schuljahr.current(em)).getResultList();

		HashMap<String, ImportGegenstand> notFound = new HashMap<>();

		for (Object x : list) {
			Object[] line = (Object[]) x;
			Gegenstand g = (Gegenstand) line[0];
			Klasse k = (Klasse) line[1];

			// Subjects with an empty kuerzel are skipped; the others are keyed as "Name
			// (Kuerzel)", with the first row creating the entry and later rows adding their
			// schulstufe.
			if (!g.getKuerzel().isEmpty()) {
				String key = g.getName() + " (" + g.getKuerzel() + ")";
				if (!notFound.containsKey(key))
					notFound.put(key, new ImportGegenstand(key, k.getSchulstufe()));
				else
					notFound.get(key).addSchulstufe(k.getSchulstufe());
			}
		}
		System.out.println("DONE");
		System.exit(0);

		int schulstufe = 10;
		String fach = "BPG_AUTIWP";
		int pos = fach.indexOf("_");
		fach = fach.substring(pos + 1);
		
		String fach1 = fach;
		// With fach "BPG_AUTIWP", the text after the first underscore is "AUTIWP", and fach1
		// becomes "AUTIWP,AUTIWP\_[0-9]", which the split turns into two LIKE patterns.
		fach1 += "," + fach + "\\_[0-9]";
		
		String[] faecher = fach1.split(",");
		String sql = "select distinct g from Klasse k  join k.lehrerKlasses lk join lk.gegenstand g "
				+ " where k.schuljahr =:sj and k.schulstufe = :schulstufe and k.schultyp = :schultyp and k.abteilung = :abt and (";
		int i = 0;
		for (String f : faecher) {
			if (i > 0)
				sql += " or ";
			// Patterns are joined with "or" inside the parentheses, giving g.kuerzel like 'AUTIWP'
			// or g.kuerzel like 'AUTIWP\_[0-9]'.
			sql += "g.kuerzel like '" + f + "'";
			i++;
		}
		sql += ")";
		sql = "select g from Gegenstand g where g.kuerzel like 'AUTI\\_%'";
		em.createQuery(sql).getResultList();

		System.out.println("DONE");
	}

	public static void updateTestversuche(EntityManager em) {
		String sql = "select v from TestVersuch v where v.startdatum > :date ";

		Calendar myCal = Calendar.getInstance();

		myCal.set(Calendar.YEAR, 2017);
		// Calendar months are zero-based, so 7 is the eighth month; the time of day stays the one
		// set by getInstance().
		myCal.set(Calendar.MONTH, 07);
		myCal.set(Calendar.DATE, 01);

		Date dat = myCal.getTime();
		List<TestVersuch> res = em.createQuery(sql, TestVersuch.class).setParameter("date", dat).getResultList();

		int i = 1;
		// i counts the attempts reported as changed, and j counts the attempts processed so far.
		int j = 1;
		for (TestVersuch v : res) {
			boolean changed = false;
			// The points from before rescoring are kept in ist and soll to detect whether rescore
			// changed them.
			Double ist = v.getPunkteIst();
			Double soll = v.getPunkteSoll();

			v.rescore(false, false);
			try {
				if (v != null && (!eq(v.getPunkteIst(), ist) || !eq(v.getPunkteSoll(), soll))) {
					System.out.println("****** found ******" + (i++) + "/" + j);

					em.getTransaction().begin();
					em.merge(v);
					em.getTransaction().commit();
					changed = true;
				}

				if (v != null && v.getPunkteSoll() < v.getPunkteIst()) {
					System.out.println("##### IST > SOLL ####" + (i++) + "/" + j);
					v.rescore(false, false);
					em.getTransaction().begin();
					em.merge(v);
					em.getTransaction().commit();
					changed = true;
				}
				// Marking the test's attempts runs in its own transaction, and a failure there is
				// rolled back without undoing the merges already committed.
				if (changed) {
					try {
						em.getTransaction().begin();
						v.getTest().markTestVersuche(em, false);
						em.getTransaction().commit();
					} catch (Exception e) {
						if (em.getTransaction().isActive())
							em.getTransaction().rollback();
					}
				}
			} catch (Exception e) {
				// Rolling back an active transaction lets the next attempt's begin() run, since
				// begin() on an active transaction throws.
				if (em.getTransaction().isActive())
					em.getTransaction().rollback();
			}
			j++;
		}

	}
}
