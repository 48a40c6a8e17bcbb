/*
 * Marks stored answers written as hexadecimal ("0x…") or binary ("0b…") literals so that they
 * carry a hex or binary unit, tolerance "0" and the calculated subquestion mode. Each of the two
 * passes loads the Answer rows whose text starts with the prefix and parses each one with
 * CalcErgebnis in numeric solution mode. Only answers that parse to a CalcNumber are changed. The
 * changes are written when that pass's single transaction commits, and the hex pass commits before
 * the binary query runs.
 */
package main.update;

import daten.database.Answer;
import daten.database.LettoDatabase;
import daten.database.QuestionType;
import daten.database.SQLException;
import daten.database.SQMODE;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumber;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateHexChangePlugin {
	public static String database="localhost";
	
	public static void main(String[] args) throws Exception {
		// Zugriff auf Datenbank 
		try {
			// A PersistenceException ends main quietly, while an SQLException prints its trace and
			// stops the JVM.
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD_PLACEHOLDER");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " +e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		EntityManager em = LettoDatabase.em();
		em.getTransaction();
		
		System.out.println("Start");
		// The query runs before begin(), but the returned entities stay managed, so setter calls
		// made inside the transaction are flushed at commit.
		List<Answer> answ = em.createQuery("select a from Answer a where a.answer like '0x%' ").getResultList();
		em.getTransaction().begin();
		for(Answer a : answ) {
			try {
			// Parse errors jump to the catch and leave that answer untouched. Results that are not
			// a CalcNumber are also left as they were.
			CalcErgebnis erg = CalcErgebnis.parse(a.getAnswer(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG));
			if (erg instanceof CalcNumber) {
				a.setEinheit("=hex");
				if (a.getParent().getParent().checkType(QuestionType.MoodleCloze, QuestionType.MoodleNumerical)) {
					a.getParent().setMode(SQMODE.CALCULATED);
				}
				else {
					a.getParent().setMode(SQMODE.CALCULATED);
				}
				a.setTolerance("0");
			} 

			} catch (Exception e) {
				// nicht auswertbare Antworten werden übersprungen
			}
		}
		System.out.println("Commit");
		em.getTransaction().commit();
		System.out.println("Umwandlung von 0b  = BINÄRZAHLEN");
		
		// This is the same procedure for binary literals, using the unit "=bin".
		answ = em.createQuery("select a from Answer a where a.answer like '0b%' ").getResultList();
		em.getTransaction().begin();
		for(Answer a : answ) {
			try {
			CalcErgebnis erg = CalcErgebnis.parse(a.getAnswer(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG));
			if (erg instanceof CalcNumber) {
				a.setEinheit("=bin");
				if (a.getParent().getParent().checkType(QuestionType.MoodleCloze, QuestionType.MoodleNumerical)) {
					a.getParent().setMode(SQMODE.CALCULATED);
				}
				else {
					a.getParent().setMode(SQMODE.CALCULATED);
				}
				a.setTolerance("0");
			} 

			} catch (Exception e) {
				// nicht auswertbare Antworten werden übersprungen
			}
		}
		System.out.println("Commit");
		em.getTransaction().commit();
		System.out.println("Done");
	}
}
