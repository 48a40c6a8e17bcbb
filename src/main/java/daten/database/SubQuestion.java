package daten.database;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.ScoreInfo;
import daten.plugins.QuestionPlugin;
import daten.plugins.QuestionPluginJSF;
import daten.tools.html.HTMLParser;
import daten.tools.tex.Tex;
import daten.tools.xml.XMLnode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Part of a question that is answered and scored on its own. The question text refers to it by
 * its name as [name]. Depending on the mode the student's input lies in the first answer
 * (serverTXT), in every answer (multiple choice: "1" checked) or in answerServer (matching).
 */
@Entity
@Table(name = "subquestion")
public class SubQuestion implements Serializable, Changeable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "parent_id")
	@CascadeOnDelete
	private Question parent;

	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<Answer> answers = new ArrayList<>();

	@OneToMany(mappedBy = "subQuestion", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<KompetenzSubquestion> kompetenzenLink = new ArrayList<>();

	// Answers of students to this subquestion; a subquestion that has some can't be deleted.
	@OneToMany(mappedBy = "subQuestion")
	private List<TestAnswerSubQuestion> antwortenSubquestions = new ArrayList<>();

	@Column(length = 40)
	private String name = "";

	private double grade = 1;

	private SQMODE mode = SQMODE.CALCULATED;

	// Unit of older data, which main.update.QuestionUpdate copies into the answers.
	private String einheit;

	private Schwierigkeit schwierigkeit = Schwierigkeit.Normal;

	private AntwortenMischen shuffleAnswers;

	// Plugin that takes the input of a PLUGIN subquestion, as "name:config".
	@Lob
	private String pluginInfo = "";

	// Result of the last scoring, or the stored result set by setScoreInfo.
	@Transient
	private Score scored = Score.NotScored;
	@Transient
	private String scoreText = "";
	@Transient
	private String scoreInfo = "";

	public SubQuestion() {
	}

	public SubQuestion(Question parent, Answer answer) {
		this.parent = parent;
		if (answer != null) {
			answer.setParent(this);
			answers.add(answer);
		}
	}

	// Reads the format written by toLettoXML.
	public SubQuestion(Question parent, Node n) {
		this.parent = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			name = XMLnode.LettoImportCData(name, x, "name");
			grade = XMLnode.NodeImportDouble(grade, x, "grade");
			pluginInfo = XMLnode.LettoImportCData(pluginInfo, x, "pluginInfo");
			if (x.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String v = XMLnode.getStringNode(x).trim();
			switch (x.getNodeName()) {
			case "mode":
				mode = SQMODE.valueOf(v);
				break;
			case "schwierigkeit":
				schwierigkeit = v.isEmpty() ? null : Schwierigkeit.valueOf(v);
				break;
			case "shuffleAnswers":
				shuffleAnswers = v.isEmpty() ? null : AntwortenMischen.valueOf(v);
				break;
			case "answer":
				answers.add(new Answer(this, x));
				break;
			}
		}
	}

	public String toLettoXML(int tabs) {
		String ret = XMLnode.tab(tabs) + "<subquestion>\n";
		ret += XMLnode.XMLCData(tabs + 1, "name", name);
		ret += XMLnode.XMLDouble(tabs + 1, "grade", grade);
		ret += XMLnode.XMLString(tabs + 1, "mode", mode.name());
		ret += XMLnode.XMLCData(tabs + 1, "pluginInfo", pluginInfo);
		ret += XMLnode.XMLString(tabs + 1, "schwierigkeit", schwierigkeit == null ? "" : schwierigkeit.name());
		ret += XMLnode.XMLString(tabs + 1, "shuffleAnswers", shuffleAnswers == null ? "" : shuffleAnswers.name());
		for (Answer a : answers)
			ret += a.toLettoXML(tabs + 1);
		ret += XMLnode.tab(tabs) + "</subquestion>\n";
		return ret;
	}

	// Copy for the question parent, without ids; answers and competence links are copied too.
	public SubQuestion clone(Question parent) {
		return clone(parent, false);
	}

	// With cloneIDs the copy and its answers and competence links keep their ids.
	public SubQuestion clone(Question parent, boolean cloneIDs) {
		SubQuestion ret = new SubQuestion(parent, (Answer) null);
		if (cloneIDs)
			ret.id = id;
		ret.name = name;
		ret.grade = grade;
		ret.mode = mode;
		ret.schwierigkeit = schwierigkeit;
		ret.shuffleAnswers = shuffleAnswers;
		ret.pluginInfo = pluginInfo;
		for (Answer a : answers)
			ret.answers.add(a.clone(ret, cloneIDs));
		for (KompetenzSubquestion k : kompetenzenLink)
			ret.kompetenzenLink.add(k.clone(ret, cloneIDs));
		return ret;
	}

	/**
	 * Scores the current input against the answers, stores the result in the entry of the
	 * TestAntwort for this subquestion (points scaled by korr to the test's points) and returns it
	 * in the question's points. The parsed input is kept in schuelerErgebnisse under the name.
	 */
	public ScoreInfo score(TestAntwort a, VarHash schuelerErgebnisse, double korr) {
		ScoreInfo si = score(schuelerErgebnisse);
		si.sq = this;
		scored = si.status;
		scoreText = ScoreInfo.getBewertungsString(si.status, grade) + " (" + Math.round(si.punkte * korr * 100) / 100. + "/"
				+ Math.round(grade * korr * 100) / 100. + ")";
		if (a != null) {
			a.getAntwortenSubquestions();
			TestAnswerSubQuestion tas = a.getAntwortenSubquestionsForSq(this);
			tas.setSoll(grade * korr);
			tas.setIst(si.punkte * korr);
			tas.setScored(si.status);
			tas.setScoreText(scoreText);
			tas.setAnswer(getFirstAnswerText());
		}
		return si;
	}

	private ScoreInfo score(VarHash schuelerErgebnisse) {
		switch (mode) {
		case CALCULATED:
			return scoreCalculated(schuelerErgebnisse);
		case MULTICHOICE:
		case ZUORDNUNG:
			return scoreChoice();
		case TEXT:
		case REGEXP:
			return scoreText();
		case PLUGIN:
			return scorePlugin();
		default: // Bilder beurteilt die Lehrkraft
			return new ScoreInfo(new CalcString(getFirstAnswerText()), null, 0, grade, Score.NichtEntschieden);
		}
	}

	// The plugin named in pluginInfo scores the input against the first answer; without a plugin
	// or an answer the teacher decides.
	private ScoreInfo scorePlugin() {
		QuestionPlugin p = getPlugin();
		Answer a = answers.isEmpty() ? null : answers.get(0);
		if (p == null || a == null)
			return new ScoreInfo(new CalcString(getFirstAnswerText()), null, 0, grade, Score.NichtEntschieden);
		return p.score(getFirstAnswerText(), a.getToleranz(), a, grade);
	}

	/** The plugin of a PLUGIN subquestion, named in pluginInfo ("name:config"); null if there is none. */
	public QuestionPlugin getPlugin() {
		if (mode != SQMODE.PLUGIN || parent == null || pluginInfo == null || pluginInfo.isEmpty())
			return null;
		int i = pluginInfo.indexOf(':');
		return parent.getPlugin(i < 0 ? pluginInfo : pluginInfo.substring(0, i));
	}

	/** True if the input of this subquestion is taken by the view of a JSF plugin. */
	public boolean isPluginJSF() {
		return getPlugin() instanceof QuestionPluginJSF;
	}

	// Share of the grade that an answer gives. When no answer has a positive fraction, every
	// answer is a correct solution.
	private double anteil(Answer a) {
		for (Answer x : answers)
			if (x.getFraction() > 0)
				return Math.max(a.getFraction(), 0) / 100;
		return 1;
	}

	// The input is compared with every answer; the best match counts.
	private ScoreInfo scoreCalculated(VarHash schuelerErgebnisse) {
		String input = getFirstAnswerText().trim();
		ScoreInfo best = null;
		for (Answer a : answers) {
			CalcErgebnis wert = a.getErg() != null ? a.getErg() : parent.calcAnswer(a);
			ScoreInfo si = scoreAnswer(input, wert, a.getEinheit(), schuelerErgebnisse, grade * anteil(a), a.getToleranz());
			si.grade = grade;
			if (best == null || si.punkte > best.punkte)
				best = si;
		}
		if (best == null)
			best = new ScoreInfo(new CalcString(input), null, 0, grade, Score.FALSCH);
		if (schuelerErgebnisse != null && best.erg != null && name.length() > 0)
			schuelerErgebnisse.put(name, best.erg);
		return best;
	}

	/**
	 * Scores an input against the solution wert with the tolerance: equal gives grade, equal with
	 * a wrong unit (or, with "=", not exactly the target unit) half of it; an input that breaks the
	 * unit's search pattern or complex form, cannot be read, or a missing solution nothing.
	 */
	public ScoreInfo scoreAnswer(String antwort, CalcErgebnis wert, String einheit, VarHash vars, double grade, CalcToleranz toleranz) {
		ZielEinheit ze;
		try {
			ze = new ZielEinheit(einheit == null ? "" : einheit, parent.getDatasetDefinitions());
		} catch (Exception e) {
			ze = new ZielEinheit();
		}
		if (antwort == null || antwort.trim().isEmpty())
			return new ScoreInfo(new CalcString(""), ze, 0, grade, Score.FALSCH);
		if (wert == null)
			return new ScoreInfo(new CalcString(antwort), ze, 0, grade, Score.ANGABEFEHLER_EH);
		CalcErgebnis s = CalcErgebnis.parse(antwort, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG, toleranz, parent));
		CalcBewertung.EQUAL_WITH_EH eq;
		try {
			eq = wert.equals(s, toleranz);
		} catch (Exception e) {
			eq = CalcBewertung.EQUAL_WITH_EH.Error;
		}
		switch (eq) {
		case Equal:
			// the rules of the unit: the pattern after #, the form of a complex value, "=" demands exactly this unit
			if (ze.isSuchMuster() && !ze.testSchuelereingabeSuchmuster(antwort.trim())
					|| ze.getComplexMode() != ZielEinheit.COMPLEXMODE.standard && !ze.checkComplexMode(s))
				return new ScoreInfo(s, ze, 0, grade, Score.FALSCH);
			if (ze.isForcemodeForce() && (s.getOriginalEinheit() == null || !s.getOriginalEinheit().equals(ze.getEinheit())))
				return new ScoreInfo(s, ze, grade / 2, grade, Score.EINHEITENFEHLER);
			return new ScoreInfo(s, ze, grade, grade, Score.OK);
		case EinheitenErr:
			return new ScoreInfo(s, ze, grade / 2, grade, Score.EINHEITENFEHLER);
		default:
			return new ScoreInfo(s, ze, 0, grade, Score.FALSCH);
		}
	}

	/**
	 * Multiple choice (checked answers) and matching (chosen partner): Streng gives points only
	 * when all answers are right, Normal takes the right ones less the wrong ones, Mild counts the
	 * right ones.
	 */
	private ScoreInfo scoreChoice() {
		int ok = 0;
		for (Answer a : answers)
			if (mode == SQMODE.ZUORDNUNG ? a.isAnswerMatchingOK() : a.isAnswerOK())
				ok++;
		int n = answers.size();
		double anteil;
		if (n == 0)
			anteil = 0;
		else if (schwierigkeit == Schwierigkeit.Streng)
			anteil = ok == n ? 1 : 0;
		else if (schwierigkeit == Schwierigkeit.Mild)
			anteil = (double) ok / n;
		else
			anteil = Math.max(0, (double) (ok - (n - ok)) / n);
		return new ScoreInfo(new CalcString(getFirstAnswerText()), null, grade * anteil, grade, status(anteil));
	}

	/**
	 * Text: the input must equal an answer text (case ignored); regular expression: the input must
	 * match the answer text. Without any answer text the teacher scores.
	 */
	private ScoreInfo scoreText() {
		String input = getFirstAnswerText().trim();
		double anteil = 0;
		boolean leer = true;
		for (Answer a : answers) {
			String t = HTMLParser.removeHTMLTags(a.getText()).trim();
			if (t.isEmpty())
				continue;
			leer = false;
			boolean match;
			try {
				match = mode == SQMODE.REGEXP ? input.matches(t) : input.equalsIgnoreCase(t);
			} catch (PatternSyntaxException e) {
				match = false;
			}
			if (match)
				anteil = Math.max(anteil, anteil(a));
		}
		if (leer)
			return new ScoreInfo(new CalcString(input), null, 0, grade, Score.NichtEntschieden);
		return new ScoreInfo(new CalcString(input), null, grade * anteil, grade, status(anteil));
	}

	private static Score status(double anteil) {
		return anteil >= 0.999 ? Score.OK : anteil > 0 ? Score.TEILWEISE_OK : Score.FALSCH;
	}

	/**
	 * Check of an input before it is stored: a calculated subquestion needs an input that the
	 * calculator can read. Returns the error message, or "" when the input is valid.
	 */
	public String validate(String wert) {
		if (mode != SQMODE.CALCULATED || wert == null || wert.trim().isEmpty())
			return "";
		CalcErgebnis e = CalcErgebnis.parse(wert, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG, parent));
		return e instanceof CalcString ? "Die Eingabe \"" + wert + "\" ist kein gültiger Wert!" : "";
	}

	/**
	 * The student's input of this subquestion: the first answer's input, for matching its chosen
	 * partner.
	 */
	public String getFirstAnswerText() {
		if (answers.isEmpty())
			return "";
		Answer a = answers.get(0);
		String s = mode == SQMODE.ZUORDNUNG ? a.getAnswerServer() : a.getServerTXT();
		return s == null ? "" : s;
	}

	/**
	 * Moodle cloze form, e.g. {2:NUMERICAL:=5:0.1#gut~%50%4}.
	 */
	public String toClozeXML() {
		String typ = mode == SQMODE.CALCULATED ? "NUMERICAL" : mode == SQMODE.MULTICHOICE ? "MULTICHOICE" : "SHORTANSWER";
		String ret = "{" + (int) Math.round(grade) + ":" + typ + ":";
		for (int i = 0; i < answers.size(); i++) {
			Answer a = answers.get(i);
			String s = a.toXML();
			// an absolute tolerance follows the value: =5:0.1#feedback
			if (mode == SQMODE.CALCULATED && a.gettolerancetype() == Answer.TOL_NOM) {
				int h = s.indexOf('#');
				s = h < 0 ? s + ":" + a.getTolerance() : s.substring(0, h) + ":" + a.getTolerance() + s.substring(h);
			}
			ret += (i > 0 ? "~" : "") + s;
		}
		return ret + "}";
	}

	// XHTML input element for the standard export; multiple choice lists its answers.
	public String toXHTML(String tag) {
		if (mode != SQMODE.MULTICHOICE)
			return "<input type=\"text\" name=\"" + HTMLParser.StringToXML(tag) + "\"/>";
		String ret = "<ul>";
		for (Answer a : answers)
			ret += "<li><input type=\"checkbox\" name=\"" + HTMLParser.StringToXML(tag) + "\"/>" + HTMLParser.StringToXML(a.getText()) + "</li>";
		return ret + "</ul>";
	}

	// LaTeX of the answers (with results when the print mode asks for them).
	public String toTex(Tex.PRINTMODE printmode, VarHash vars) {
		String ret = "";
		for (Answer a : answers) {
			if (mode == SQMODE.MULTICHOICE)
				ret += a.toTEX(printmode, true) + "\n\n";
			else
				ret += a.toTEX(-1, printmode, parent.getQuestionType(), a.getEinheit()) + "\n\n";
		}
		return ret;
	}

	@Override
	public void setChanged() {
		if (parent != null)
			parent.setChanged();
	}

	/**
	 * Level of the competence k in this subquestion, null when it is not linked.
	 */
	public Level containsKompetenz(Kompetenz k) {
		for (KompetenzSubquestion ks : kompetenzenLink)
			if (ks.kompetenz != null && ks.kompetenz.equals(k))
				return ks.level == null ? Level.Grundlagen : ks.level;
		return null;
	}

	/**
	 * Solution of the first answer for the loaded dataset (see Question.calcResults).
	 */
	public CalcErgebnis getErg() {
		return answers.isEmpty() ? null : answers.get(0).getErg();
	}

	public List<TestAnswerSubQuestion> getAntwortenSubquestions() {
		return antwortenSubquestions;
	}

	public void setParent(Question parent) {
		this.parent = parent;
	}

	public Question getParent() {
		return parent;
	}

	public Answer getFirstAnswer() {
		return answers.isEmpty() ? null : answers.get(0);
	}

	public String getPluginInfo() {
		return pluginInfo;
	}

	public void setPluginInfo(String pluginInfo) {
		this.pluginInfo = pluginInfo == null ? "" : pluginInfo;
	}

	/** The plugin's config from pluginInfo ("name:config"). */
	public String getPluginParams() {
		int i = pluginInfo == null ? -1 : pluginInfo.indexOf(':');
		return i < 0 ? "" : pluginInfo.substring(i + 1);
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public List<KompetenzSubquestion> getKompetenzenLink() {
		return kompetenzenLink;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!name.equals(this.name))
			setChanged();
		this.name = name;
	}

	public double getGrade() {
		return grade;
	}

	public void setGrade(double grade) {
		if (grade != this.grade)
			setChanged();
		this.grade = grade;
	}

	public SQMODE getMode() {
		return mode;
	}

	public void setMode(SQMODE mode) {
		if (mode != this.mode)
			setChanged();
		this.mode = mode;
	}

	public void setSchwierigkeit(Schwierigkeit schwierigkeit) {
		this.schwierigkeit = schwierigkeit;
	}

	public void setShuffleAnswers(AntwortenMischen shuffleAnswers) {
		this.shuffleAnswers = shuffleAnswers;
	}

	public Score getScored() {
		return scored;
	}

	public String getScoreText() {
		return scoreText;
	}

	public void setScoreInfo(String scoreInfo) {
		this.scoreInfo = scoreInfo;
	}
}
