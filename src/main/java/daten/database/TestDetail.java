/*
 * Keeps one student's handling of one test question within a test attempt, and computes scores for
 * it. The answers are kept as a history in testAntworten, ordered newest first when loaded.
 * saveAnswer loads the Question for this detail's selector and dataset, puts the last stored
 * answer back into it, then either reuses that answer or starts a new one, scores it through the
 * Question, and stamps it. getPoints scales the TestFrage points by the test group's area share,
 * and setAnswerDetails spreads the result across sub-questions. Equality uses the database id once
 * one is assigned.
 */
package daten.database;

import daten.moodle.ScoreInfo;
import daten.tools.Cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "testDetails")
@NamedQueries({
	@NamedQuery(name = "TestDetail.findAll", query = "SELECT t FROM TestDetail t"),
	@NamedQuery(name = "TestDetail.find", query = "SELECT t FROM TestDetail t where t.id = :id")
})
public class TestDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idTestVersuch")
	private TestVersuch testVersuch;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name="question")
	private TestFrage frage;

	public enum AnswerMode { beurteilen, nichtBeurteilen, reScore}

	// Because of the ordering by timestamp DESC, index 0 is the newest answer, and getLastAnswer
	// and setLastAnswer rely on that.
	@OneToMany(mappedBy="testDetail", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderBy("timestamp DESC")
	private List<TestAntwort> testAntworten = new ArrayList<TestAntwort>();

	@Column(name = "Selektor")
	private int selektor;

	@Lob
	private String dataset;

	@Lob
	@Column(name = "individualFeedback")
	private String individualFeedback = "";

	// Not persisted; set only when setIndividualFeedback receives a different text, so callers can
	// see whether the feedback needs saving.
	@Transient
	private boolean changed = false;

	@ElementCollection
	@CollectionTable(name = "FilesForTestDetails")
	private List<String> files = new ArrayList<String>();

	// Joins the base path, the school year name with each "/" replaced by "-" (so "A/B" becomes
	// "A-B"), the class, the subject and the activity path, then passes the result through
	// Cmd.renamePath. Any exception along the chain, such as a missing link, returns "".
	public String getFilePath(String pathProjektAbgaben) {
		try {
			Activity a = getTestVersuch().getTest().getActivity();
			LehrerKlasse lk = a.getLehrerKlasse();
			Klasse k = lk.getKlasse();
			String path = pathProjektAbgaben +
					k.getSchuljahr().getName().replaceAll("\\/", "-") + "/" +
					k.getName()+  "/" +
					lk.getGegenstand().getName() + "/" +
					a.getNamePath(false);
			path = Cmd.renamePath(path);
			return path;
		} catch (Exception e) {
			return "";
		}
	}
	// Builds "question_username_id_", taking the user from the test attempt rather than from the
	// user field, and passes it through Cmd.renameFile. Returns "" on any exception.
	public String getFileNamePrefix() {
		try {
			String name = frage.getQuestion().getName() + "_" +
					testVersuch.getUser().getName() + "_" + id + "_";
			return Cmd.renameFile(name);
		} catch (Exception e) {
			return "";
		}
	}
	public TestDetail() {}

	public TestDetail( TestFrage frage, TestVersuch v) {
		this.frage = frage;
		testVersuch = v;
	}

	// v must not be null, because this detail is added to v's detail list before the null check on
	// q. Points are copied from q only when q exists.
	public TestDetail( Question q, User u, TestVersuch v) {
		TestFrage f = new TestFrage();
		f.setQuestion(q);
		setFrage(f);
		this.setUser(u);
		this.setTestVersuch(v);
		v.getTestDetails().add(this);

		if ( q == null) return;

		f.setPoints( q.getPunkte());
	}

	// Clears the whole second-level cache of the factory first, so the entity is read fresh from
	// the database. getSingleResult throws if no row matches.
	static public TestDetail find(long id, EntityManager em) {
		em.getEntityManagerFactory().getCache().evictAll();
		return (TestDetail) em.createNamedQuery(
			"TestDetail.find").setParameter("id", id).getSingleResult();
	}

	// Wraps each stored path in a FileOnFileSystem tied to this detail. The result is empty when
	// there are no files.
	public List<FileOnFileSystem> getFilesForQuestion(){
		List<FileOnFileSystem> filesOnFilesystem = new ArrayList<>();
		for(String p : this.files){
			filesOnFilesystem.add(
				new FileOnFileSystem(p, this)
			);
		}
		return filesOnFilesystem;
	}

	public TestAntwort saveAnswer(AnswerMode mode) {
		return saveAnswer(mode, false);
	}

	/**
	 * @param mode
	 * @param clearLehrerBeurteilung: hebt eine manuelle Lehrer-Beurteilung der letzten Antwort auf,
	 * damit diese neu gespeichert bzw. bewertet werden kann
	 */
	public TestAntwort saveAnswer(AnswerMode mode, boolean clearLehrerBeurteilung) {
		// Loads the question content for this selector and dataset, then writes the last stored
		// answer and its sub-question scores back into it before saving.
		Question q = getFrageMitLoesungen( true);
		getFrageMitAntworten( q);
		return saveAnswer( mode, q, clearLehrerBeurteilung);
	}

	/**
	 * erstellt, bzw aktualisiert die TestAntwortSubquestions für eine gegebene TestAntwort
	 */
	static public TestAntwort setAnswerDetails( TestAntwort a, boolean force) {
		Question q = a.getTestDetail().getFrage().getQuestion();
		int anzSubQuest = q.getSubQuestions().size();
		if ( a.getAntwortenSubquestions().size() == anzSubQuest) {
			if (!force)
				return a;
		}
		double ist = a.getPoints();
		double soll = a.getTestDetail().getPoints();
		double fakt= q.getPunkte()>0?soll/q.getPunkte():0;
		double proz = (ist/soll)*fakt;
		a.getAntwortenSubquestions().clear();
		for (SubQuestion sq : q.getSubQuestions()) {
			TestAnswerSubQuestion addAnsw = new TestAnswerSubQuestion(sq.getGrade()*fakt, sq.getGrade()*proz, sq,a);
			a.getAntwortenSubquestions().add(addAnsw);
		}
		return a;
	}

	// A missing answer text, or one that throws, becomes an empty string and is then trimmed.
	public TestAntwort saveAnswer(AnswerMode mode, Question q, boolean clearLehrerBeurteilung) {
		String answerString = null;
		try {
			answerString = q.getAnswerText();
		} catch (Exception e) {
			// ignored
		}
		answerString = answerString == null ? "" : answerString;
		answerString = answerString.trim();

		// An empty answer that is only being stored, not scored, is not saved when the test order
		// is not fixed, and null is returned.
		if (answerString.length() == 0 &&
			mode == AnswerMode.nichtBeurteilen &&
			!testVersuch.getTest().isFixReihenfolge()
			) return null; // nicht am Ende unbeantwortete Fragen speichern

		Test t = getTestVersuch() != null ?
			getTestVersuch().getTest() : null;

		int erlaubteVersuche = t != null ?
			t.getErlaubteVersuche() : 0;

		// Reuses the newest stored answer, or creates the first one when there are none.
		int anz = getTestAntworten().size();
		TestAntwort a = anz != 0 ?
			getLastAnswer() : new TestAntwort( this);

		// Clearing the manual flag lets the answer be scored again. Otherwise, a manually scored
		// answer is returned unchanged below.
		if(a.isManellScored() && clearLehrerBeurteilung){
			a.setManellScored(false);
		}
		a = setAnswerDetails( a, false);
		if(a.isManellScored()){
			return a;
		}
		// When the input is unchanged, plain storing does nothing, and scoring does nothing if a
		// rating already exists. reScore always continues.
		if(a.getEingabe().equals(answerString)) {
			if(mode == AnswerMode.nichtBeurteilen){
				// nichts ändern usw.
				return a;
			}
			if(mode == AnswerMode.beurteilen && a.getBewertung() != Score.NotScored){
				return a;
			}
		}

		// A scored answer is not overwritten except by reScore. A new answer is started unless
		// attempts are used up, and an erlaubteVersuche of 0 means no limit. Example: with a limit
		// of 2 and 2 stored answers, a new answer is allowed only if the test deducts points for
		// repeat answers and the question has a deduction. Otherwise a RuntimeException is thrown.
		if ( mode != AnswerMode.reScore &&
			a.getBewertung() != Score.NotScored) {
			if ( anz >= erlaubteVersuche  &&
				erlaubteVersuche != 0
				) {
				if ( t.isAbzugBeiMehrfachantwort() && !q.getAbzug().isEmpty())
					a = new TestAntwort( this);
				else
					throw( new RuntimeException( "Antwort kann nicht mehr gespeichert werden, weil die maximale Anzahl an Versuchen überschritten wurde."));
		} else a = new TestAntwort( this);
		}

		a.setEingabe( answerString);
		a.storeAntworten(q);

		// Only beurteilen and reScore call q.score. Storing alone leaves the answer NotScored with
		// 0 points.
		ScoreInfo scoreInfo =  (mode == AnswerMode.beurteilen || mode == AnswerMode.reScore) ?  q.score(a) : null;

		double punkte = 0.0;
		if ( scoreInfo == null) {
			a.setBewertung(Score.NotScored);
		} else {
			punkte = scoreInfo.punkte;
			a.setBewertung(scoreInfo.status);
		}
		a.setTimestamp( new Date());
		a.setPoints( punkte);
		a.setBewertung(scoreInfo != null ?
			scoreInfo.status: Score.NotScored);
		a.setTestDetail( this);

		return a;
	}

	// The TestFrage points are scaled by the area percentage over the group's test sum. Example: 5
	// points, an area of 40 and a sum of 20 give 5*2 = 10. Without an area, or if the scaling
	// throws, the unscaled points are returned.
	public double getPoints() {
		double points = frage.getPoints();
		try {
			TestGruppe bereich = frage.getBereich();
			if ( bereich != null) {
				points *= bereich.getProzentBereich() / bereich.calcTestSum();
			}
		} catch (Exception e) {
			// ignored
		}
		return points;
	}
	// Returns the Question object held by the TestFrage after loading it in place with this
	// detail's selector and dataset.
	public Question getFrageMitLoesungen(Boolean recalc) {
		Question q =
			getFrage().getQuestion();

		  q.loadQuestion( getSelektor(),
			getDataset());
		  return q;
	}
	// Sets the newest answer on q and gives each matching sub-question (found by equals) its
	// stored score info. With no answers, the answers on q are cleared.
	public Question getFrageMitAntworten(Question q) {
		if (getTestAntworten().size() > 0) {
			TestAntwort a = getLastAnswer();
			q.setAnswers( a);
			for ( TestAnswerSubQuestion tas:a.getAntwortenSubquestions()) {
				int i = q.getSubQuestions().indexOf( tas.getSubQuestion());
				if (i>=0) {
					SubQuestion sq = q.getSubQuestions().get( i);
					sq.setScoreInfo( tas.getScoreInfo());
				}
			}
			return q;
		} else {
			q.setAnswers( null);
			return q;
		}
	}
	public Question getFrageMitAntworten( TestAntwort a) {

		Question q =
			frage.getQuestion();
		q.setAnswers( a);
		return q;
	}

	// An argument without a database id (0) is equal only to itself. Otherwise the ids are
	// compared, which matches hashCode.
	@Override
	public boolean equals(final Object obj) {
	    if (obj == null) {
	        return false;
	    }
	    if (getClass() != obj.getClass()) {
	        return false;
	    }
	    final TestDetail d = (TestDetail) obj;
	    if ( d.id == 0) return super.equals(obj);
	    return d.getId() == this.id;

	}

	@Override
	public int hashCode() {
	    return id == 0 ? super.hashCode() : id;
	}

	// Clears the input text of every stored answer but keeps the answers themselves.
	public void resetAnswers() {
		for ( TestAntwort ta:this.testAntworten) ta.setEingabe("");
	}
	public TestAntwort getLastAnswer() {
		return getTestAntworten().size() > 0 ?
			getTestAntworten().get(0) : null;
	}
	// Copies a's content into the newest stored answer instead of replacing the list entry.
	public void setLastAnswer(TestAntwort a) {
		if (testAntworten.size() == 0) new TestAntwort( this);
		TestAntwort x = getTestAntworten().get(0);
		x.copyContent(a);
	}

	// Returns null when there is no answer, no points or no rating. Otherwise the image is chosen
	// from the rating and the scaled maximum points.
	public String getBewertungsImg(){
		TestAntwort a = getLastAnswer();
		if (a == null) return  null;
		if(a.getPoints() == null) return null;
		if ( a.getBewertung() == null) return null;
		double points = a.getTestDetail().getPoints();
		return ScoreInfo.getImageName( a.getBewertung(), points);
	}

	public String getBewertungsText(){
		TestAntwort a = getLastAnswer();
		if (a == null) return  null;
		if(a.getPoints() == null) return null;
		if ( a.getBewertung() == null) return null;
		double points = a.getTestDetail().getPoints();
		return ScoreInfo.getBewertungsString( a.getBewertung(), points);
	}
	// Unlike the two methods above, this does not return null for a missing rating; it is passed
	// on to ScoreInfo.
	public String getColorClass() {
		TestAntwort a = getLastAnswer();
		if (a == null) return  null;
		if(a.getPoints() == null) return null;
		double points = a.getTestDetail().getPoints();
		return ScoreInfo.getColorClassString( a.getBewertung(), points);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSelektor() {
		return selektor;
	}

	public void setSelektor(int selektor) {
		this.selektor = selektor;
	}

	public TestVersuch getTestVersuch() {
		return testVersuch;
	}

	public void setTestVersuch(TestVersuch testVersuch) {
		this.testVersuch = testVersuch;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<TestAntwort> getTestAntworten() {
		return testAntworten;
	}

	public void setTestAntworten(List<TestAntwort> testAntworten) {
		this.testAntworten = testAntworten;
	}

	// Uses the feedback color of the newest answer, or "" when there is none.
	public String getColor() {
		if ( testAntworten.size() > 0)
			return getLastAnswer().getFeedbackColor();
		else return("");
	}

	public TestFrage getFrage() {
		return frage;
	}

	public void setFrage( TestFrage frage) {
		this.frage = frage;
	}

	public String getDataset() {
		return dataset;
	}

	public void setDataset(String dataset) {
		this.dataset = dataset;
	}

	public String getIndividualFeedback() {
		return individualFeedback;
	}

	// A null current value is treated as "". The changed flag is set only when the new text
	// differs.
	public void setIndividualFeedback(String individualFeedback) {
		if ( this.individualFeedback == null)
			this.individualFeedback = "";
		if ( ! individualFeedback.equals( this.individualFeedback)) {
			setChanged( true);
			this.individualFeedback = individualFeedback;
		}
	}
	// The background color is darkest when any sub-question links a competence at
	// Erweiterungswissen, lighter when any competence is linked, and white otherwise. The loops
	// stop at the first Erweiterungswissen link.
	public String getKompetenzColor() {
		boolean kompetenz = false;
		boolean extendedLevel = false;

		for(SubQuestion sq : getFrage().getQuestion().getSubQuestions()) {
			for(KompetenzSubquestion kl : sq.getKompetenzenLink()) {
				kompetenz = true;
				if(kl.level == Level.Erweiterungswissen) {
					extendedLevel = true;
					break;
				}
			}
			if(extendedLevel) break;
		}

		if(extendedLevel)
			return "#CCDDCC";
		else if(kompetenz)
			return "#EEF5EE";
		return "#FFFFFF";
	}
	/**
	 * @return the changed
	 */
	public boolean isChanged() {
		return changed;
	}
	/**
	 * @param changed the changed to set
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}
}
