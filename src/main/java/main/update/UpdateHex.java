/*
 * Converts answers written as hexadecimal or binary literals. Answers whose text starts with 0x,
 * and then those starting with 0b, are parsed by CalcErgebnis.parse in numeric solution mode. Each
 * that yields a CalcNumber gets einheit "=hex" or "=bin", tolerance "0", and its subquestion set
 * to SQMODE.CALCULATED. The hex and binary passes each run in their own transaction, and the hex
 * changes are committed before the binary query runs.
 */
package main.update;

import daten.database.Answer;
import daten.database.LettoDatabase;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumber;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateHex {

	
	public static String database = "localhost";
	
	public static void main(String[] args) throws Exception {
		
				
		try {
			LettoDatabase.initDatabase("create-or-extend-tables",database, "letto", "DB_PASSWORD");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " + e1.toString());
			return;
		} catch (daten.database.SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		EntityManager em = LettoDatabase.em();
		
		em.getTransaction();
		System.out.println("Start");
		
		// hexzahlen auf =hex konvertieren
			
		List<Answer> answ = em.createQuery("select a from Answer a where a.answer like '0x%' ").getResultList();
		
		em.getTransaction().begin();
		for (Answer a : answ) {
			// Answers that do not parse to a CalcNumber are left unchanged. Any exception while
			// parsing or while reaching the parent subquestion and question skips only that
			// answer.
			try {
				CalcErgebnis erg = CalcErgebnis.parse(a.getAnswer(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG) );
				if (erg instanceof CalcNumber) {
					a.setEinheit("=hex");
					if (a.getParent().getParent().checkType(QuestionType.MoodleCloze, QuestionType.MoodleNumerical))
						a.getParent().setMode(SQMODE.CALCULATED);
					else
						a.getParent().setMode(SQMODE.CALCULATED);
					a.setTolerance("0");
				}	
			} catch (Exception e) {}
		}
		System.out.println("Commit");
		em.getTransaction().commit();
		
		System.out.println("Umwandlung von 0b  = BINÄRZAHLEN");
		
		// bin
		
		answ = em.createQuery("select a from Answer a where a.answer like '0b%' ").getResultList();
		
		// This pass repeats the hex one with the 0b prefix. An answer can match only one of the
		// two LIKE patterns, so no answer is converted twice.
		em.getTransaction().begin();
		for (Answer a : answ) {
			try {
				CalcErgebnis erg = CalcErgebnis.parse(a.getAnswer(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG) );
				if (erg instanceof CalcNumber) {
					a.setEinheit("=bin");
					if (a.getParent().getParent().checkType(QuestionType.MoodleCloze, QuestionType.MoodleNumerical))
						a.getParent().setMode(SQMODE.CALCULATED);
					else
						a.getParent().setMode(SQMODE.CALCULATED);
					a.setTolerance("0");
				}	
			} catch (Exception e) {}
		}
		System.out.println("Commit");
		em.getTransaction().commit();
	
		System.out.println("Done");
		
		
		
	}

}
