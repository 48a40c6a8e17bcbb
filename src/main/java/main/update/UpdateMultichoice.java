/*
 * Repairs the database in three stages that share one EntityManager and one transaction held in
 * static fields. First, Kompetenz rows with the same text, school type and department are folded
 * into one kept row: assessment links, subquestion links and Lehrinhalt links are moved onto it
 * and the others are removed. Next, the answer and text fields of multichoice answers in
 * MoodleClozeCalc questions are filled from each other. Last, for each Dorreza that has a
 * department and a school type, every Kompetenz of its Lehrinhalte that belongs elsewhere is
 * replaced by a copy bound to the Dorreza's department and type.
 */
package main.update;

import daten.database.Abteilung;
import daten.database.Answer;
import daten.database.Beurteilung;
import daten.database.Category;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.KompetenzSubquestion;
import daten.database.Lehrinhalt;
import daten.database.Dorreza;
import daten.database.LettoDatabase;
import daten.database.QuestionType;
import daten.database.SQLException;
import daten.database.SQMODE;
import daten.database.SchulTyp;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class UpdateMultichoice {
	public static String database="localhost";

	private static EntityManager em;
	/**
	 * Every write below is wrapped in its own utx.begin()/commit() pair, so the stages commit
	 * piecewise rather than all at once.
	 */
	private static EntityTransaction utx;
	public static void main(String[] args) throws Exception {
		// Zugriff auf Datenbank 
		try {
			LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD_PLACEHOLDER");
		} catch (PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: " +e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		em = LettoDatabase.em();
		utx = em.getTransaction();
		System.out.println("DB OK");
		
		// Doppelte Kompetenzen auflösen
		if (true) {
			// Each result row is one duplicated key, returned as an Object[] in select order:
			// text, school type id, department id.
			String s="select kompetenz, idSchultyp, idAbteilung from kompetenz \n" + 
				"group by kompetenz, idSchultyp, idAbteilung \n" + 
				"having count(*) > 1";
			List<?> res = em.createNativeQuery(s).getResultList();
		
			for(Object line  : res) {

				Object[] el = (Object[])line;
				String k = (String)el[0];
				int idTyp=(int) el[1];
				int idAbt=(int) el[2];

				// Kompetenzen mit beurteilungen finden!
				
				List<Kompetenz> doubleKomp = em.createQuery("select k from Kompetenz k where k.kompetenz = :komp and k.abteilung.id = :a and k.schultyp.id = :typ ", 
						Kompetenz.class).
					setParameter("komp", k).
					setParameter("a", idAbt).
					setParameter("typ", idTyp).
					getResultList();
				// Picks the row to keep. Trace with duplicates A (no links), B (subquestion links)
				// and C (assessment links): A changes nothing; B becomes the keeper and hits
				// continue; C's assessment links are moved to B. So B survives.
				Kompetenz noDel = null;
				for(Kompetenz k1 : doubleKomp) {
					if (k1.getBeurteilungsLink().size() > 0) {
						if (noDel != null) {
							for(KompetenzBeurteilung bl : k1.getBeurteilungsLink()) {
								Beurteilung b = bl.getBeurteilung();
								System.out.printf("B: %s, %s , %s, %s", b.getLehrerKlasse().getKlasse().getName(), b.getLehrerKlasse().getGegenstand().getKuerzel(), b.getUser(), k1.getKompetenz());
								bl.setKompetenz(noDel);
								if(!noDel.getBeurteilungsLink().contains(bl)) 
									noDel.getBeurteilungsLink().add(bl);
							}
							k1.getBeurteilungsLink().clear();
						} else
							noDel = k1;
						
					}
					if (k1.getSubQuestionsLink().size() > 0) {
						if (noDel == null || noDel == k1) {
							noDel = k1;
							continue;
						}
						for(KompetenzSubquestion bl : k1.getSubQuestionsLink()) {
							bl.setKompetenz(noDel);
							if(!noDel.getSubQuestionsLink().contains(bl)) 
								noDel.getSubQuestionsLink().add(bl);
						}
						k1.getSubQuestionsLink().clear();
					}
				}
				// If no duplicate has links, the first row is kept. The query matches k
				// itself, and the group has at least two such rows, so get(0) exists.
				if (noDel == null)
					noDel = doubleKomp.get(0);
				// There is one transaction per duplicate group, and the link moves made above on
				// managed entities are flushed by this commit too.
				utx.begin();
				if (noDel != null) {
					for(Kompetenz k1 : doubleKomp) {
						if (!k1.equals(noDel)) {
							String inhalt="";
							// The Lehrinhalt link is updated on both sides, so neither the
							// Lehrinhalt nor the keeper still refers to the removed row. The
							// inhalt string is only used for the console output.
							for (Lehrinhalt li : k1.getLehrinhalte()) {
								if (inhalt.length() > 0)
									inhalt += ",";
								inhalt += String.format("%s,%s,%s,%s\n       ", li.getGegenstand().getKuerzel(), li.getJahrgang(), li.getSemester(), li.getLehrinhalt());
								if (!noDel.getLehrinhalte().contains(li))
									noDel.getLehrinhalte().add(li);
								li.getKompetenzen().remove(k1);
								if (!li.getKompetenzen().contains(noDel))
									li.getKompetenzen().add(noDel);
							}
							k1.getLehrinhalte().clear();
							System.out.printf("*** %s --- %s", inhalt, k1.getKompetenz());
							// merge returns the managed instance, and remove is applied to that
							// instance.
							k1 = em.merge(k1);
							em.remove(k1);
						}
	
					}
				}
				// The keeper is merged so the links collected onto it are carried into the commit.
				em.merge(noDel);
				utx.commit();
				
			}
		}
		
		utx.begin();
		String sql="select a from Question q join q.subQuestions sq join sq.answers a where q.questionType = :typ and sq.mode = :mode";
		List<Answer> answers = em.createQuery(sql, Answer.class).
				setParameter("typ", QuestionType.MoodleClozeCalc).
				setParameter("mode", SQMODE.MULTICHOICE).
				getResultList();
		// If one of answer and text is empty, it is copied from the other; for example, answer ""
		// with text "A" gives answer "A". When both are set and differ, the pair is only printed.
		// When both are empty, nothing happens.
		for(Answer a : answers) {
			if (a.getAnswer().isEmpty() && !a.getText().isEmpty()) {
				a.setAnswer(a.getText());
			} else {
				if (a.getText().isEmpty() && !a.getAnswer().isEmpty())
					a.setText(a.getAnswer());
				else if (!a.getText().equals(a.getAnswer())){
					System.out.println(a.getAnswer() + " --- " + a.getText() + " --- " + a.getParent().getParent().getName());
				}
			}
		}
		utx.commit();
		
		List<Dorreza>lehrpl = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
		for (Dorreza lp :  lehrpl) {
			if ((lp.getAbteilung() == null) || (lp.getSchultyp() == null))
				continue;
			for(Lehrinhalt li : lp.getLehrinhalte()) {
				// A ListIterator lets a foreign Kompetenz be swapped in place: remove and then add
				// put the copy at the same position, and next() does not return the inserted copy.
				ListIterator<Kompetenz> iterKomp = li.getKompetenzen().listIterator();
				while (iterKomp.hasNext()) {
					Kompetenz k = iterKomp.next();
					// A missing department or school type is first taken from the Dorreza, so such
					// a Kompetenz is adopted rather than copied.
					if (k.getAbteilung() == null)
						k.setAbteilung(lp.getAbteilung());
					if (k.getSchultyp() == null)
						k.setSchultyp(lp.getSchultyp());
					// Matching ids mean the Kompetenz already belongs to this Dorreza and stays in
					// the list unchanged.
					if ((k.getAbteilung().getId() == lp.getAbteilung().getId()) &&
						(k.getSchultyp().getId() == lp.getSchultyp().getId()))
						continue;
					// The copy keeps the text, the Basiswissen, the Erweiterungswissen and,
					// further down, the categories of the original.
					Kompetenz newKomp = new Kompetenz(k.getKompetenz(), lp.getAbteilung(), lp.getSchultyp());
					newKomp.setBasiswissen( k.getBasiswissen() );
					newKomp.setErweiterungswissen( k.getErweiterungswissen() );
					newKomp.setAbteilung(lp.getAbteilung()); 
					newKomp.setSchultyp(lp.getSchultyp()); 
					iterKomp.remove();
					k.getLehrinhalte().remove(li);
	
					newKomp.getLehrinhalte().add(li);
					iterKomp.add(newKomp);
					// An assessment link stays on the old Kompetenz when its class's department
					// and school type are the same objects, compared by identity. Any other link
					// is cloned onto the copy with the same level and dropped from both the old
					// Kompetenz and the Beurteilung.
					Iterator<KompetenzBeurteilung> iter = k.getBeurteilungsLink().iterator();
					while (iter.hasNext()) {
						KompetenzBeurteilung link  = iter.next();
						Abteilung a = link.getBeurteilung().getLehrerKlasse().getKlasse().getAbteilung();
						SchulTyp typ = link.getBeurteilung().getLehrerKlasse().getKlasse().getSchultyp();
						if ((k.getAbteilung() == a) && (k.getSchultyp() == typ))
							continue;
						Beurteilung beurteilung = link.getBeurteilung();
						KompetenzBeurteilung clone = new KompetenzBeurteilung();
						clone.setLevel(link.getLevel());
						clone.setBeurteilung(beurteilung);
						clone.setKompetenz(newKomp);
						newKomp.getBeurteilungsLink().add(clone);
						beurteilung.getKompetenzenLink().remove(link);
						iter.remove();
					}
	
					
					// The copy joins the same categories, and it is added on both sides of the
					// relation.
					newKomp.getKompetenzCategories().addAll(k.getKompetenzCategories());
					for (Category cat : k.getKompetenzCategories()) {
						cat.getKompetenzen().add(newKomp);
					}
	
				}
				// Each Lehrinhalt is merged in its own transaction, and then the Dorreza is
				// merged.
				utx.begin();
				em.merge(li);
				utx.commit();
	
			}
			utx.begin();
			em.merge(lp);
			utx.commit();
		}
		System.out.println("Korrektur OK");
	}
	
	
}
