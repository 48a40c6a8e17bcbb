/*
 * Session bean that edits which competences, with levels, are assigned to one question, several
 * questions, or one subquestion. set or setSubQuestion builds zuordnungen, one Item per competence
 * of the category, whose state is "0" not assigned, "1" assigned with a level, or "2" mixed.
 * onClick, onMultipleZuordnung and saveKompetenzSingleQuestion write these states into
 * subquestions through setKompetenz. cat must be set, by set or setCat, before setSubQuestion,
 * which otherwise returns early.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.database.Kompetenz;
import daten.database.KompetenzSubquestion;
import daten.database.Level;
import daten.database.Question;
import daten.database.SubQuestion;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;
import melnoRa.neu.Toolbar;

@Named(value = "kompQ")
@SessionScoped
public class KompetenzQuestionZuordnung implements Serializable {

	private static final long serialVersionUID = -1L;

	private Question[] quest;
	
	@PersistenceContext
	private EntityManager em;
	@Resource
    private UserTransaction utx;
	@Inject
	private LettoWeb moodleWeb;
	@Inject
	private Toolbar tb;


	
	/**
	 * Only read through its getter here.
	 */
	private boolean force;

	/**
	 * One row of the assignment table. set is "0", "1" or "2", and level is null for "0" and "2".
	 * Rows sort by competence name.
	 */
	public class Item implements Comparable<Item> {
		private String set;
		private Kompetenz kompetenz;
		private Level level;
		
		
		public String getSet() {
			return set;
		}

		public void setSet(String set) {
			this.set = set;
		}

		public String getName() {
			return kompetenz.getKompetenz();
		}
		
		public Item(String set, Kompetenz k) {
			this(set,k,Level.Grundlagen);
		}
		
		public Item(String set, Kompetenz k,Level level) {
			this.set = set;
			this.kompetenz = k;
			this.level = level;
		}

		@Override
		public int compareTo(Item item) {
			return this.kompetenz.getKompetenz()
					.compareTo(item.kompetenz.getKompetenz());
		}

		@Override
		public String toString() {
			return kompetenz.getKompetenz();
		}

		public Level getLevel() {
			return level;
		}

		public void setLevel(Level level) {
			this.level = level;
		}

		public Kompetenz getKompetenz() {
			return kompetenz;
		}

		public void setKompetenz(Kompetenz kompetenz) {
			this.kompetenz = kompetenz;
		}
	}

	
	private Vector<Item> zuordnungen = new Vector<>();
	/**
	 * Level given to "1" items that have none when they are written.
	 */
	private Level selLevel = Level.Grundlagen;

	private SubQuestion subQuest;
	private Category cat;
	
	public KompetenzQuestionZuordnung() {
	}

	@PostConstruct
	public void init() {
	}

	/**
	 * The toolbar selection "subquest" is cleared even when the method returns early. Rows reflect
	 * only this subquestion's levels, and quest becomes a one-element array holding its parent.
	 */
	public void setSubQuestion(SubQuestion subQuest) {
		tb.setSelection("subquest", null);
		if (cat == null) return; 
		if (subQuest == null) {
			Msg.warn("Subquestion ist NULL","");
			return;
		}
		this.subQuest = subQuest;
		quest = new Question[1];
		quest[0] = subQuest.getParent();
		
		zuordnungen = new Vector<>();
		List<Kompetenz> komp = searchKompetenzen(cat);
		if (komp == null) return;
		
		for (Kompetenz k : komp) {
			Level l = subQuest.containsKompetenz(k);
			if (l == null) zuordnungen.addElement(new Item("0", k,null));
			else zuordnungen.addElement(new Item("1", k,l));
		}
	}

	private List<Kompetenz> searchKompetenzen(Category c) {
		List<Kompetenz> list = null;
		list = c.searchKompetenzen();
		return list;
	}

	public void set(Question q,Category c) {
		quest = new Question[1];
		quest[0] = q;
		set(quest,c);
	}
	
	
	/**
	 * Passing null quest leaves zuordnungen empty. For one question, each row comes straight from
	 * equalKompetenzen. For several, the first question's row is kept unless a later question
	 * differs in state or level, which makes it "2". Example: A has k at Grundlagen and B lacks k,
	 * giving "1" versus "0", so the row becomes "2".
	 */
	public void set(Question[] quest,Category c) {
		this.quest = quest;
		this.cat = c;
		subQuest = null;
		zuordnungen = new Vector<>();
		if (quest == null) return;
		
		List<Kompetenz> list = searchKompetenzen(c);
		if (list == null) return;

		for (Kompetenz k : list) {
			if (!isMultiple()) {
				Question q = quest[0];
				zuordnungen.addElement(equalKompetenzen(q, k));
			} else {
				int i = 0;
				Item item = null;
				for (Question q : quest) {
					if (i++ == 0) {
						item = equalKompetenzen(q, k);
						if (item.set == "2")
							break;
					}
					else {
						Item item2 = equalKompetenzen(q, k);
						if ((item.set != item2.set) || (item.level != item2.level)) {
							item = new Item("2", k,null);
							break;
						}
					}
				}
				zuordnungen.addElement(item);
			}
		}
	}

	/**
	 * No subquestions gives "0". With several subquestions, the result is "2" unless all report
	 * the same level, in which case it is "1" with that level, or "0" when every level is null.
	 * Example: levels Grundlagen and null give "2".
	 */
	private Item equalKompetenzen(Question q, Kompetenz k) {
		// vergleiche Kompetenzen von q mit k und erzeuge daraus eine Item
		
		if (q.getSubQuestions().size() == 0) return new Item("0",k,null);
		if (q.getSubQuestions().size() > 1) {
			Level l;
			Level lev = l = q.getSubQuestions().get(0).containsKompetenz(k);
			for (int i = 1; i<q.getSubQuestions().size(); i++) {
				lev = q.getSubQuestions().get(i).containsKompetenz(k);
				if (l != lev) return new Item("2",k,null);
			}
			return (l != null) ? new Item("1", k,l) : new Item("0",k,null);
		}
		
		Level l =q.getSubQuestions().get(0).containsKompetenz(k); 
		if (l == null) return new Item("0",k, null);
		return new Item("1", k, l);
	}

	/**
	 * Applies the rows to every subquestion of every question in quest and merges each question
	 * within one transaction. After the commit, the same rows are also applied to the subquestions
	 * of moodleWeb.getQ(). Any failure rolls back and shows the stack trace.
	 */
	public void onMultipleZuordnung() {
		try {
			utx.begin();
			for (Question q : quest) {
				for (SubQuestion sq : q.getSubQuestions()) 
					setKompetenz(sq);
				em.merge(q);
			}
			utx.commit();
			for (SubQuestion sq : moodleWeb.getQ().getSubQuestions()) 
				setKompetenz(sq);
			Msg.info("Kompetenzen wurden für alle ausgewählte Fragen gesetzt!", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) { }
			Msg.err("Fehler beim Zuordnen der Kompetenzen", Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only in question mode, with exactly one question whose id equals q's. It writes no
	 * transaction, and exceptions are swallowed.
	 */
	public void saveKompetenzSingleQuestion(Question q) {
		try {
			if ((subQuest == null) && 
				(quest != null) && (quest.length == 1) && 
				(quest[0].getId() == q.getId())) {
				for (SubQuestion sq : q.getSubQuestions()) 
					setKompetenz(sq);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Normalizes the rows before writing: in subquestion mode "2" becomes "0", so mixed
	 * competences are removed, and "1" rows without a level receive selLevel. Only subquestion
	 * mode persists here; single-question mode just marks the question changed, and several
	 * questions get no write.
	 */
	public void onClick() {

		for (Item item : zuordnungen) {
			switch (item.set) {
			case "2":
				if (subQuest != null)
					item.set = "0";
				break;
			case "1":
				if (item.level == null) item.level = selLevel;
				break;
			}
		}
		try {			
			if (subQuest != null) { 
				utx.begin();
				setKompetenz(subQuest);
				em.merge(subQuest);
				utx.commit();
			}
			else {
				if ((quest != null) && (quest.length == 1)) {
					quest[0].setChanged();
				}
			}
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) { }
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	/**
	 * Removes duplicate links first, as judged by KompetenzSubquestion.equals. It then drops links
	 * whose competence is in a "0" row, and adds a link for each "1" row or replaces an equal
	 * existing link at its position so the level updates. Competences in "2" rows are left as they
	 * are.
	 */
	private void setKompetenz(SubQuestion sq) {
		Vector<Kompetenz> set = new Vector<>();
		Vector<Kompetenz> del = new Vector<>();
		Vector<Kompetenz> unchanged = new Vector<>();
		
		// doppelte Verknüpfungen entfernen
		Vector<KompetenzSubquestion> links = new Vector<>();
		Iterator<KompetenzSubquestion> iter = sq.getKompetenzenLink().iterator();  
		while (iter.hasNext()) {
		  	KompetenzSubquestion l = iter.next();
		  	if (links.contains(l)) iter.remove();
		  	else links.add(l);
		 }
		
		for (Item item : zuordnungen) {
			switch (item.set) {
			case "0":
				del.add(item.kompetenz);
				break;
			case "2":
				unchanged.add(item.kompetenz);
				break;
			case "1":
				set.add(item.kompetenz);
				break;
			}
		}
		
		iter = sq.getKompetenzenLink().iterator();  
		while (iter.hasNext()) {
		    KompetenzSubquestion l = iter.next();
		    if (del.contains(l.kompetenz))  iter.remove();
		 }

		for (Kompetenz r : set) {
			
			Item i = find(r);
			if (i!=null) {
				Level lev = ((i.level != null)?i.level:selLevel);
				KompetenzSubquestion l = new KompetenzSubquestion(sq, r,lev);
				
				if (!sq.getKompetenzenLink().contains(l)) sq.getKompetenzenLink().add(l);
				else {
					int pos = sq.getKompetenzenLink().indexOf(l);
					sq.getKompetenzenLink().set(pos,l);
				}
			}
		}

	}

	/**
	 * Returns the first row whose competence equals k, or null.
	 */
	private Item find(Kompetenz k) {
		for (Item i : zuordnungen) 
			if (i.kompetenz.equals(k)) return i;
		return null;
	}

	/**
	 * False for null; true for any length other than 1, including an empty array.
	 */
	public boolean isMultiple() {
		if (quest == null) return false;
		return (quest.length != 1);
	}
	/**
	 * @return the force
	 */
	public boolean isForce() {
		return force;
	}

	/**
	 * @param force
	 *            the force to set
	 */
	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isSubQuestMode() {
		return (subQuest != null);
	}

	public SubQuestion getSubQuest() {
		return subQuest;
	}

	public void setSubQuest(SubQuestion subQuest) {
		this.subQuest = subQuest;
	}
	
	public Vector<Item> getZuordnungen() {
		return zuordnungen;
	}

	public void setZuordnungen(Vector<Item> zuordnungen) {
		this.zuordnungen = zuordnungen;
	}

	public Question[] getQuest() {
		return quest;
	}

	public void setQuest(Question[] quest) {
		this.quest = quest;
	}

	public Level[] getLevels() {
		return Level.values();
	}
	
	public Level getSelLevel() {
		return selLevel;
	}

	public void setSelLevel(Level selLevel) {
		this.selLevel = selLevel;
	}

	public Category getCat() {
		return cat;
	}

	public void setCat(Category cat) {
		this.cat = cat;
	}

}
