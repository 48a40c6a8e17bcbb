package letto;

import daten.database.Activity;
import daten.database.Answer;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.SQMODE;
import daten.database.Score;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;
import daten.math.VarHash;
import daten.plugins.PluginHandlerInput;
import daten.plugins.PluginInfo;
import daten.plugins.QuestionPluginJSF;
import daten.tools.threads.LettoTimer;
import daten.tools.threads.TimerCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

/**
 * Tests der Schüler und Vorschau einer Frage im Editor: lädt einen Test, startet und öffnet
 * Testversuche, zeigt die Fragen eines Versuchs mit ihren Datensätzen, speichert und beurteilt
 * die Antworten und zeigt die Ergebnisse.
 */
@Named("test")
@SessionScoped
public class TestHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	/** normal: Test einer Klasse; fragesammlung: Übungstest (Schuljahr immer gültig); lokal: wird nie beendet */
	public enum LocalMode { normal, fragesammlung, lokal }

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private Login login;

	@Inject
	private moodle m;

	private LocalMode localMode = LocalMode.normal;

	/** Aktivität und Test, der gerade bearbeitet wird */
	private Activity a;
	private List<TestVersuch> versuche = new ArrayList<>();
	private TestVersuch testVersuch;
	/** aktuell angezeigte Frage des Versuchs (oder der Vorschau) */
	private TestDetail detail;
	private Question q;
	/** 1: Eingabe der Antworten, 2: Anzeige der Lösungen */
	private int showMode = 1;
	private int dataset = 0;
	private int dialogWidth = 700, dialogHeight = 400;
	private boolean copyDialog = false;
	private boolean scoreNotStartedTests = false;
	private boolean validation = true;
	/** Versuche aller Schüler für die Ergebnistabelle */
	private List<TestVersuch> ergebnisse = new ArrayList<>();
	/** die letzte Antwort wurde beurteilt und gespeichert */
	private boolean answerSaved = false;

	/**
	 * Ruft die Methode method von target mit den Argumenten args in einem eigenen Thread auf und
	 * wartet höchstens timer ms. Liefert das Ergebnis oder null bei einer Zeitüberschreitung; eine
	 * Ausnahme der Methode wird weitergegeben.
	 */
	public static Object execWithTimer(Object target, int timer, String method, Object... args) {
		TimerCall.CallResult ret = TimerCall.exec(target, timer, method, args);
		switch (ret.status) {
		case OK:
			return ret.getResult();
		case RUNTIMEEXCEPTION:
			throw ret.getRuntimeException();
		case EXCEPTION:
			throw new RuntimeException(ret.getException());
		case ERROR:
			throw ret.getError();
		default:
			return null;
		}
	}

	// ---------- Vorschau einer Frage

	/**
	 * Zeigt die Frage mit dem Datensatz ds (leer: Datensatz Nummer dataset) ohne Antworten. Sie
	 * hängt an einem TestDetail, das nicht gespeichert wird, damit sie wie im Test beantwortet und
	 * beurteilt werden kann.
	 */
	public Question selQuestionPreview(Question quest, String ds) {
		clearQuestion();
		if (quest == null)
			return null;
		TestFrage f = new TestFrage();
		f.setQuestion(quest);
		f.setPoints(quest.getPunkte());
		TestDetail d = new TestDetail();
		d.setFrage(f);
		d.setUser(login.getUser());
		d.setDataset(ds == null ? "" : ds);
		d.setSelektor(dataset);
		d.setTestAntworten(new ArrayList<>());
		selQuestion(d, false);
		return q;
	}

	public Question selQuestionPreview(long id, String ds) {
		em.getEntityManagerFactory().getCache().evictAll();
		return selQuestionPreview(em.find(Question.class, id), ds);
	}

	/** Lädt die Vorschau mit dem Datensatz Nummer nr neu, zur neuen Eingabe. */
	public void setDataset(int nr) {
		dataset = nr;
		if (detail != null && detail.getTestVersuch() == null) {
			showMode = 1;
			detail.setDataset("");
			detail.setSelektor(nr);
			detail.getTestAntworten().clear();
			selQuestion(detail, false);
		}
	}

	/** Größe des Vorschaudialogs nach der Anzahl der Teilfragen */
	public void setDialogSize() {
		int n = q == null ? 0 : q.getSubQuestions().size();
		dialogWidth = 700;
		dialogHeight = Math.min(300 + 60 * n, 800);
	}

	public void clearQuestion() {
		q = null;
		detail = null;
	}

	/** Beim Bearbeiten einer Testfrage wird kein Testversuch bearbeitet. */
	public void initBeispielsammlung() {
		clearTestVersuch();
		showMode = 1;
	}

	// ---------- Tests

	/**
	 * Lädt die Aktivität mit ihrem Test und die Versuche des angemeldeten Benutzers.
	 */
	public Activity loadTest(long id) {
		clearTest();
		em.getEntityManagerFactory().getCache().evictAll();
		a = em.find(Activity.class, (int) id);
		loadVersuche();
		return a;
	}

	private void loadVersuche() {
		versuche = new ArrayList<>();
		if (getTest() != null)
			versuche = em.createNamedQuery("TestVersuch.find", TestVersuch.class)
					.setParameter("idTest", getTest().getId()).setParameter("idUser", login.getUser().getId())
					.getResultList();
	}

	/** Klasse und Gegenstand des Tests, auch bei einem Test einer (Klassen-)Beurteilung */
	private LehrerKlasse getLehrerKlasse() {
		KlassenBeurteilung kb = a.getKlassenBeurteilung();
		if (kb != null)
			return kb.getParent() != null ? kb.getParent().getLehrerKlasse() : kb.getLehrerKlasse();
		if (a.getBeurteilung() != null)
			return a.getBeurteilung().getLehrerKlasse();
		return a.getLehrerKlasse();
	}

	/**
	 * Ein Schüler bearbeitet nur sichtbare Tests seiner Klasse innerhalb ihres Zeitfensters; Lehrer
	 * alle.
	 */
	public boolean isErlaubt() {
		if (a == null || getTest() == null)
			return false;
		User u = login.getUser();
		if (u.getIsTeacher())
			return true;
		if (!a.isVisible() || !getTest().isOffen(new Date()))
			return false;
		return !em.createNamedQuery("SchuelerKlasse.find").setParameter("klasse", getLehrerKlasse().getKlasse()).setParameter("schueler", u)
				.getResultList().isEmpty();
	}

	/**
	 * Legt einen neuen Versuch des Benutzers für die Testgruppe g an: je Fragengruppierung werden
	 * Fragen mit einem Zufallsdatensatz gezogen, die Reihenfolge wird (außer bei fixer
	 * Reihenfolge) gemischt. Danach wird die erste Frage angezeigt.
	 */
	public void startTest(TestGruppe g) {
		if (!isErlaubt()) {
			Msg.warn("Test", "Dieser Test ist für Sie nicht freigegeben!");
			return;
		}
		TestVersuch v = new TestVersuch();
		v.setTest(getTest());
		v.setGruppe(g);
		v.setUser(login.getUser());
		v.setStartdatum(new Date());
		v.adaptTo(g);
		for (TestDetail d : v.getTestDetails())
			d.setUser(login.getUser());
		v.defineReihenfolge(!getTest().isFixReihenfolge());
		v = speichern(v, false);
		if (v == null)
			return;
		versuche.add(v);
		openTestVersuch(v);
	}

	/** Öffnet einen Versuch: ein beendeter zeigt die Lösungen, ein offener die erste Frage. */
	public void openTestVersuch(TestVersuch v) {
		testVersuch = v;
		detail = null;
		q = null;
		v.setStart(new Date());
		showMode = v.isFinished() ? 2 : 1;
		try {
			selQuestionBereich(0, 0);
			m.setViewName("tests/testfrage", "form_breadcrumbs,navigation_test", "test", "openTestVersuch", v);
		} catch (Exception e) {
			Msg.err("Frage", e.getMessage());
			m.setViewName("tests/testQuestionError", "form_breadcrumbs,navigation_test", "test", "openTestVersuch", v);
		}
	}

	/** Wählt die Frage nr im Bereich bereich (in der Reihenfolge des Versuchs). */
	public void selQuestionBereich(int bereich, int nr) {
		List<List<TestDetail>> bereiche = new ArrayList<>(testVersuch.getTestDetailsSortedBereiche().values());
		selQuestion(bereiche.get(bereich).get(nr), false);
	}

	/**
	 * Zeigt die Frage des Details d mit seinem Datensatz und seiner letzten Antwort. Eine offene
	 * Antwort der bisherigen Frage des Versuchs wird vorher gespeichert. Mit neuerDatensatz bekommt
	 * das Detail einen neuen Zufallsdatensatz. Ist die Lösung nicht berechenbar, wird eine
	 * RuntimeException geworfen.
	 */
	public void selQuestion(TestDetail d, boolean neuerDatensatz) {
		if (detail != null && detail != d && isOffen())
			saveAnswer(TestDetail.AnswerMode.nichtBeurteilen);
		// nach dem Speichern gilt das Detail des gespeicherten Versuchs
		if (testVersuch != null && d.getTestVersuch() != null && d.getTestVersuch() != testVersuch) {
			int i = testVersuch.getTestDetails().indexOf(d);
			if (i >= 0)
				d = testVersuch.getTestDetails().get(i);
		}
		Question quest = d.getFrage().getQuestion();
		if (neuerDatensatz) {
			d.setSelektor((int) (Math.random() * 40));
			d.setDataset(quest.getTestDataset());
		}
		detail = d;
		boolean ok = execWithTimer(d, LettoTimer.getParserTimer(), "getFrageMitLoesungen", true) != null;
		q = d.getFrageMitAntworten(quest);
		for (SubQuestion sq : q.getSubQuestions()) {
			// die Ansicht eines Plugins bearbeitet die Antwort in seinem Handler
			PluginHandlerInput h = handler(sq);
			if (h != null) {
				h.setPluginDef(((QuestionPluginJSF) sq.getPlugin()).getPluginParams());
				h.setAnswer(sq.getFirstAnswerText());
			}
			for (Answer an : sq.getAnswers())
				if (an.getErg() == null && sq.getMode() == SQMODE.CALCULATED)
					ok = false;
		}
		if (ok)
			return;
		String msg = "Die Lösung der Frage " + quest.getName() + " kann nicht berechnet werden!";
		if (d.getTestVersuch() != null)
			throw new RuntimeException(msg);
		Msg.err("Vorschau", msg);
	}

	/** Der Versuch ist offen und gehört dem angemeldeten Benutzer. */
	private boolean isOffen() {
		return testVersuch != null && !testVersuch.isFinished() && testVersuch.equals(detail.getTestVersuch())
				&& testVersuch.getUser().equals(login.getUser());
	}

	/** Speichert und beurteilt die Eingaben der angezeigten Frage (Schaltfläche "Antwort prüfen"). */
	public void antwort() {
		if (!validation || detail == null)
			return;
		if (detail.getTestVersuch() != null && !isOffen())
			return;
		if (detail.getTestVersuch() != null && !isErlaubt()) {
			Msg.warn("Test", "Die Zeit für diesen Test ist abgelaufen!");
			return;
		}
		saveAnswer(TestDetail.AnswerMode.beurteilen);
		if (answerSaved)
			showMode = 2;
	}

	/** Weiter zur nächsten Frage des Versuchs, die Antwort wird gespeichert. */
	public void next(int schritt) {
		List<TestDetail> l = testVersuch.getTestDetailsSorted();
		int i = l.indexOf(detail) + schritt;
		if (i >= 0 && i < l.size()) {
			if (!testVersuch.isFinished())
				showMode = 1;
			selQuestion(l.get(i), false);
		}
	}

	/** Handler der Eingabe eines JSF-Plugins der Teilfrage; null, wenn sie keinen hat */
	private PluginHandlerInput handler(SubQuestion sq) {
		return sq.isPluginJSF() && !sq.getAnswers().isEmpty() ? ((QuestionPluginJSF) sq.getPlugin()).getPluginHandler() : null;
	}

	private void saveAnswer(TestDetail.AnswerMode mode) {
		answerSaved = false;
		for (SubQuestion sq : q.getSubQuestions())
			if (handler(sq) != null)
				sq.getAnswers().get(0).setServerTXT(handler(sq).getAnswer());
		try {
			detail.saveAnswer(mode, q, false);
		} catch (RuntimeException e) {
			Msg.warn("Antwort", e.getMessage());
			return;
		}
		answerSaved = detail.getTestVersuch() == null;
		if (detail.getTestVersuch() == null)
			return;
		testVersuch.calcPoints();
		TestVersuch v = speichern(testVersuch, false);
		if (v == null)
			return;
		// weiter mit dem gespeicherten Detail
		detail = v.getTestDetails().get(testVersuch.getTestDetails().indexOf(detail));
		testVersuch = v;
		replaceVersuch(v);
		answerSaved = true;
	}

	/**
	 * Speichert den Versuch (beim Beenden wird der beste Versuch der Gruppierung markiert) und liest
	 * ihn neu, damit alle Teile ihre ids haben und auf denselben Versuch zeigen. null bei einem
	 * Fehler.
	 */
	private TestVersuch speichern(TestVersuch v, boolean markieren) {
		try {
			utx.begin();
			v = em.merge(v);
			if (markieren)
				v.markTestVersuch(em);
			utx.commit();
		} catch (Exception e) {
			rollback();
			Msg.err("Test", "Der Testversuch konnte nicht gespeichert werden: " + e.getMessage());
			return null;
		}
		return TestVersuch.find(v.getId(), em);
	}

	private void replaceVersuch(TestVersuch v) {
		int i = versuche.indexOf(v);
		if (i >= 0)
			versuche.set(i, v);
	}

	/**
	 * Beendet den Versuch: alle noch nicht beurteilten Antworten werden beurteilt (eine fehlende
	 * zählt 0 Punkte), die Punkte summiert, der beste Versuch markiert.
	 */
	public void endTest() {
		if (testVersuch == null || testVersuch.isFinished())
			return;
		if (detail != null && isOffen())
			saveAnswer(TestDetail.AnswerMode.nichtBeurteilen);
		TestVersuch v = testVersuch;
		for (TestDetail d : v.getTestDetails()) {
			TestAntwort last = d.getLastAnswer();
			if (last == null || last.getBewertung() == Score.NotScored)
				try {
					d.saveAnswer(TestDetail.AnswerMode.beurteilen);
				} catch (Exception e) {
					// die Frage zählt 0 Punkte
				}
		}
		String fehler = v.rescore(true, false);
		v = speichern(v, true);
		if (v == null)
			return;
		if (!fehler.isEmpty())
			Msg.warn("Test", fehler);
		replaceVersuch(v);
		testVersuch = v;
		showMode = 2;
		detail = null;
		q = null;
		m.setViewName("tests/testEnd", "form_breadcrumbs,navigation_test", "", "", (Object[]) null);
	}

	/** Ergebnisse eines Tests: die Versuche aller Schüler */
	public void showErgebnisse(Activity act) {
		if (act == null)
			return;
		if (a == null || a.getId() != act.getId())
			loadTest(act.getId());
		ergebnisse = em.createQuery("select v from TestVersuch v where v.test = :test order by v.user.name, v.id", TestVersuch.class)
				.setParameter("test", getTest()).getResultList();
	}

	/** Lehrer sehen die Versuche aller Schüler, Schüler ihre eigenen */
	public List<TestVersuch> getErgebnisse() {
		if (!login.getUser().getIsTeacher())
			return versuche;
		if (ergebnisse.isEmpty() && a != null)
			showErgebnisse(a);
		return ergebnisse;
	}

	/** Lehrer: zeigt einen Versuch eines Schülers mit den Lösungen */
	public void showVersuch(TestVersuch v) {
		testVersuch = v;
		showMode = 2;
		detail = null;
		try {
			selQuestionBereich(0, 0);
			m.setViewName("tests/testfrage", "form_breadcrumbs,navigation_test", "test", "showVersuch", v);
		} catch (Exception e) {
			Msg.err("Frage", e.getMessage());
			m.setViewName("tests/testQuestionError", "form_breadcrumbs,navigation_test", "test", "showVersuch", v);
		}
	}

	private void rollback() {
		try {
			utx.rollback();
		} catch (Exception e1) {
		}
	}

	public void clearTest() {
		a = null;
		versuche = new ArrayList<>();
		ergebnisse = new ArrayList<>();
		clearTestVersuch();
	}

	/** Schließt den angezeigten Versuch; ein offener Versuch des Benutzers beim gewählten Test bleibt geöffnet. */
	public void clearTestVersuch() {
		testVersuch = null;
		detail = null;
		q = null;
		if (a != null)
			for (TestVersuch v : versuche)
				if (!v.isFinished())
					testVersuch = v;
	}

	/** Fragetext mit den Werten des Datensatzes an Stelle der Variablen {name} */
	public String getFrageText() {
		return getFrageText(q);
	}

	/** Fragetext für das Web: Bilder [IMGn] und Plugins [PIG ...], [PIT ...] dargestellt, Variablen {name} mit ihren Werten */
	public String getFrageText(Question q) {
		if (q == null)
			return "";
		String s = q.getQuestionText().getText();
		List<PluginInfo> plugins = PluginInfo.searchForPlugins(s, q);
		for (int i = plugins.size() - 1; i >= 0; i--)
			if (plugins.get(i).typ.matches("PI[GT]"))
				s = s.substring(0, plugins.get(i).posStart) + plugins.get(i).toHtml(q, false) + s.substring(plugins.get(i).posEnd);
		List<MoodleFile> files = q.getQuestionText().getFiles();
		for (int i = 0; i < files.size(); i++)
			s = s.replace("[IMG" + i + "]", files.get(i).getImageWeb(null, true));
		VarHash vars = q.getVars();
		for (String key : vars.keySet())
			s = s.replace("{" + key + "}", vars.getString(key));
		return s;
	}

	// ---------- Getter und Setter

	public Test getTest() {
		return a == null ? null : a.getTest();
	}

	public Activity getA() {
		return a;
	}

	public void setA(Activity a) {
		this.a = a;
	}

	public List<TestVersuch> getVersuche() {
		return versuche;
	}

	public TestVersuch getTestVersuch() {
		return testVersuch;
	}

	public void setTestVersuch(TestVersuch testVersuch) {
		this.testVersuch = testVersuch;
	}

	public TestDetail getDetail() {
		return detail;
	}

	public void setDetail(TestDetail detail) {
		testVersuch = detail.getTestVersuch();
		selQuestion(detail, false);
	}

	public Question getQ() {
		return q;
	}

	public void setQ(Question q) {
		this.q = q;
	}

	public LocalMode getLocalMode() {
		return localMode;
	}

	public void setLocalMode(LocalMode localMode) {
		this.localMode = localMode;
	}

	public int getShowMode() {
		return showMode;
	}

	public void setShowMode(int showMode) {
		this.showMode = showMode;
	}

	public int getDataset() {
		return dataset;
	}

	public int getDialogWidth() {
		return dialogWidth;
	}

	public int getDialogHeight() {
		return dialogHeight;
	}

	public boolean isCopyDialog() {
		return copyDialog;
	}

	public void setCopyDialog(boolean copyDialog) {
		this.copyDialog = copyDialog;
	}

	public boolean isScoreNotStartedTests() {
		return scoreNotStartedTests;
	}

	public void setScoreNotStartedTests(boolean scoreNotStartedTests) {
		this.scoreNotStartedTests = scoreNotStartedTests;
	}

	public boolean isValidation() {
		return validation;
	}

	public void setValidation(boolean validation) {
		this.validation = validation;
	}
}
