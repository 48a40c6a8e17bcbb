/*
 * Searches questions with a JPQL query built from up to three text fields: title, question text
 * and competence. Each field is split into words joined by that field's own and/or choice. The
 * field groups are joined by the overall choice and limited to the selected question types.
 * doSearch resets the shared sql, connector and parameter list before calling addSql once per
 * field, and addSql relies on that state. In and-mode the results are also filtered in memory by
 * category path; loadQuestion opens a chosen result in the injected tree.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.neu.Tree;

@SuppressWarnings("serial")
@Named("search")
@ViewScoped
public class SearchDialog implements Serializable {

	private Logik logik = Logik.UND; // Gesamt-Logik
	
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;
	
	@Inject Tree tree;
	
	private String title = "";
	private Logik   titelLogik = Logik.UND;
	private String kompetenz = "";
	private Logik kompetenzLogik = Logik.UND;
	private String text = "";
	private Logik textLogik = Logik.UND;
	private String user = "";
	private String category = "";
	private List<Question> result = null;
	private List<QuestionType> selTypen = new ArrayList<>();
	/**
	 * Question types offered in the dialog; init preselects all of them by sharing this list as
	 * selTypen.
	 */
	private List<QuestionType> frageTypen = Arrays.asList(QuestionType.MoodleClozeCalc,
 			QuestionType.MoodleMatching, QuestionType.MoodleMultichoice ,
 			QuestionType.MoodleEssay, QuestionType.MoodleCalculated,
 			QuestionType.MoodleCloze);
 	
 	
	/**
	 * Built up by doSearch and addSql together; verkn is the overall connector that addSql puts
	 * before each non-empty field group.
	 */
	private String sql = "";
	private String verkn = "";
	// Werte der like-Parameter :p0, :p1, ... in der Reihenfolge ihres Auftretens im sql
	private Vector<String> sqlParams = new Vector<>();
	
    public List<Logik> getLogikValues() {
    	return Arrays.asList(Logik.values());
    }
	
    
    public List<QuestionType> getFrageTypen() {
		return frageTypen;
	}

	public void setFrageTypen(List<QuestionType> frageTypen) {
		this.frageTypen = frageTypen;
	}

	
	@PostConstruct
	public void init() {
		selTypen = frageTypen;
	}
	
	
	private String getLogikSql(Logik logik) {
		String verkn = "";
		switch (logik) {
		case UND: verkn= " and ";break;
		case ODER : verkn = " or ";break;
		}
		return verkn;
	}
	
	
	public void doSearch() {
		sql = "";
		verkn = "";
		sqlParams.clear();
		verkn = getLogikSql(logik);
		
		// Category and user alone do not start a search, since they only filter the query results
		// afterwards.
		if (kompetenz.isEmpty() && text.isEmpty() && title.isEmpty()) {
			Msg.err("Alle Suchfelder sind leer", "Geben Sie bitte ihre Suchbegriffe in die Suchfelder ein und starten Sie dann die Suchee erneut");
			return;
		}
		// The neutral start term lets every field group be appended with the same connector,
		// because 1=1 and X equals X and 1=0 or X equals X. Example: in and-mode, a title of "ohm,
		// gesetz" with or gives (1=1  and (q.name like :p0  or q.name like :p1 ) ), with p0 =
		// %ohm% and p1 = %gesetz%.
		sql = "select distinct q from Question q left join q.subQuestions sq join q.moodleTexte t left join q.categories c "
				+ "left join sq.kompetenzenLink kl left join kl.kompetenz k where q.questionType in :qTyp and ("
				+ (logik == Logik.UND ? "1=1 " : "1=0 ");
		addSql("q.name", title, titelLogik);
		addSql("t.text", text, textLogik);
		addSql("k.kompetenz", kompetenz, kompetenzLogik);
		sql += ") ";
		
		Vector<QuestionType> typen = new Vector<>();
		for (QuestionType t:selTypen) typen.add(t);
		TypedQuery<Question> query = em.createQuery(sql, Question.class).
				setParameter("qTyp",typen);
		// Parameter names match the :pN placeholders that addSql generated, by position in
		// sqlParams.
		for (int p = 0; p < sqlParams.size(); p++) query.setParameter("p" + p, sqlParams.get(p));
		result = query.getResultList();
		
		
		if (!category.isEmpty() || !user.isEmpty()) {
			 
			// Runs only in and-mode; in or-mode category and user are ignored. Words from both
			// fields are pooled and each is matched as a substring of the question's category
			// path, so one match keeps the question. Questions without a category are removed.
			if (logik == Logik.UND) {
				String[] t = (category+","+user).replaceAll(",", " ").split(" ");
				Iterator<Question> i = result.iterator();
				while (i.hasNext()) {
					Question q = i.next();
					boolean found = false;
					Category c = q.getCategory();
					if (c != null) {
						for (String x:t) {
							x = x.trim();
							if (x.isEmpty()) continue;
							String path = c.getCategoryPath();
							if (path != null && path.contains(x)) {
								found = true; break;
							}
						}
					}
					
					if (!found) {
						i.remove();
					}
				}

			}

			
		}
		
		if (result.size() == 0) {
			Msg.warn("Es konnten mit den definierten Suchkriterien keine Fragen gefunden werden.",
					"Ändern Sie bitte die Suchkriterien!");
		}
		
	}
	
	
	/**
	 * Appends one bracketed group for a field, or nothing when the value holds only commas and
	 * blanks. Each word becomes a like condition on a new numbered parameter wrapped in %
	 * wildcards, so it matches anywhere in the field. The text is bound as a parameter, not
	 * written into the query.
	 */
	private void addSql(String feld,String param,Logik verknuepfungIntern) {
		if (param.replaceAll(",", " ").trim().isEmpty()) return;
		sql += verkn;
		boolean firstText = true;
		sql += "(";
		String[] words = param.replaceAll(",", " ").split(" ");
		for (String x:words) {
			x = x.trim();
			if (x.isEmpty()) continue;
			sql += (firstText?"" : getLogikSql(verknuepfungIntern));
			sql += feld+" like :p"+sqlParams.size()+" ";
			sqlParams.add("%"+x+"%");
			firstText = false;
		}
		sql += ") ";

	}

	
	/**
	 * A question without a category cannot be located in the tree, so it is rejected with a
	 * message.
	 */
	public void loadQuestion(Question q) {
		if (q.getCategory()  == null) {
			Msg.err("Abbruch", "Diese Frage wurde in keiner User-Kategorie gefunden");
			return;
		}
		tree.selectNodeQuestion(q.getCategory(),q);
	}

	

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(String kompetenz) {
		this.kompetenz = kompetenz;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Question> getResult() {
		return result;
	}

	public void setResult(List<Question> result) {
		this.result = result;
	}


	public String getUser() {
		return user;
	}


	public void setUser(String user) {
		this.user = user;
	}


	public String getCategory() {
		return category;
	}


	public void setCategory(String category) {
		this.category = category;
	}


	public Logik getLogik() {
		return logik;
	}


	public void setLogik(Logik logik) {
		this.logik = logik;
	}


	public Logik getTextLogik() {
		return textLogik;
	}


	public void setTextLogik(Logik textLogik) {
		this.textLogik = textLogik;
	}


	public Logik getKompetenzLogik() {
		return kompetenzLogik;
	}


	public void setKompetenzLogik(Logik kompetenzLogik) {
		this.kompetenzLogik = kompetenzLogik;
	}


	public Logik getTitelLogik() {
		return titelLogik;
	}


	public void setTitelLogik(Logik titelLogik) {
		this.titelLogik = titelLogik;
	}


	public List<QuestionType> getSelTypen() {
		return selTypen;
	}


	public void setSelTypen(List<QuestionType> selTypen) {
		this.selTypen = selTypen;
	}
	
	
	
	/**
	 * Overall and per-field combination mode; getText returns the constant name and getId its
	 * ordinal for selection lists.
	 */
	public enum Logik implements Selectable {
		UND,ODER;
		public String getText() {
			return this.toString();
		}


		public int getId() {
			return this.ordinal();
		}
	};



}
