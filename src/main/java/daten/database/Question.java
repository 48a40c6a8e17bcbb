package daten.database;

import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.ParserCache;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.MoodleUnit;
import daten.moodle.ScoreInfo;
import daten.plugins.PluginInfo;
import daten.plugins.QuestionPlugin;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A question of the question collection. Its first MoodleText is the question text, which refers
 * to the subquestions as [name] and to files as &lt;IMGn&gt;. Dataset definitions give the
 * variables of a dataset; the Maxima code computes further variables from them, and the answers
 * of calculated subquestions are evaluated with these variables.
 */
@Entity
@Table(name = "question")
@NamedQueries({
	@NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
	// LIKE, as in Image.findMd5
	@NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")})
public class Question implements Serializable, Changeable, XMLsaveable {
	private static final long serialVersionUID = 1L;

	// Cloze fields such as {2:NUMERICAL:=5:0.1#gut~%50%4}
	private static final Pattern pCloze = Pattern.compile("\\{(\\d*):([A-Za-z_]+):((?:[^\\{\\}\\\\]|\\\\.)*)\\}");

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Column(length = 200)
	private String name = "";

	private QuestionType questionType = QuestionType.MoodleClozeCalc;

	private double punkte = 1;

	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<SubQuestion> subQuestions = new ArrayList<>();

	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<MoodleText> moodleTexte = new ArrayList<>();

	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idCategory")
	private Category category;

	// Former many-to-many relation to the categories, replaced by category.
	@ManyToMany
	private List<Category> categories = new ArrayList<>();

	private AntwortenMischen shuffleAnswers;

	@Column(length = 100)
	private String md5 = "";

	@Lob
	private String maxima = "";

	// Maxima definitions loaded before the Maxima code runs.
	@Lob
	private String maximaDefs = "";

	// Plugin definitions [PI name type "params"]
	@Lob
	private String plugins = "";

	// Deduction for a repeated answer in a test, e.g. "10%"; empty: no further attempt.
	@Column(length = 20)
	private String abzug = "";

	private boolean useSymbolicMode = true;

	/** Cache of solved equation systems for this question (used by the calculator). */
	@Transient
	public transient Hashtable<String, Object> SolveBuffer = new Hashtable<>();

	@Transient
	private transient VarHash vars, mVars;
	// Dataset number and text that vars were loaded for; loadedDataset is reset by changes.
	@Transient
	private transient String loadedDataset;
	@Transient
	private transient int datasetNr = 0;
	@Transient
	private transient String datasetText = "";
	@Transient
	private transient LinkedHashMap<String, QuestionPlugin> pluginList;
	@Transient
	private transient List<MoodleUnit> unitList = new ArrayList<>();
	@Transient
	private boolean changed = false;
	@Transient
	private boolean maximaChanged = false;

	public Question() {
	}

	public Question(QuestionType questionType) {
		this.questionType = questionType;
	}

	/**
	 * Reads the format written by toXML; a node other than &lt;question&gt; gives an empty question.
	 */
	public Question(Category category, Node n) {
		this.category = category;
		if (!n.getNodeName().equals("question"))
			return;
		Node typ = n.getAttributes().getNamedItem("type");
		if (typ != null)
			questionType = QuestionType.valueOf(typ.getNodeValue());
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			name = XMLnode.LettoImportCData(name, x, "name");
			punkte = XMLnode.NodeImportDouble(punkte, x, "punkte");
			maxima = XMLnode.LettoImportCData(maxima, x, "maxima");
			maximaDefs = XMLnode.LettoImportCData(maximaDefs, x, "maximaDefs");
			plugins = XMLnode.LettoImportCData(plugins, x, "plugins");
			abzug = XMLnode.LettoImportCData(abzug, x, "abzug");
			md5 = XMLnode.LettoImportCData(md5, x, "md5");
			useSymbolicMode = XMLnode.NodeImportBoolean(useSymbolicMode, x, "useSymbolicMode");
			if (x.getNodeType() != Node.ELEMENT_NODE)
				continue;
			switch (x.getNodeName()) {
			case "shuffleAnswers":
				shuffleAnswers = AntwortenMischen.valueOf(XMLnode.getStringNode(x).trim());
				break;
			case "text":
				moodleTexte.add(new MoodleText(this, x));
				break;
			case "subquestion":
				subQuestions.add(new SubQuestion(this, x));
				break;
			case "dataset":
				datasetDefinitions.add(new MoodleDatasetDefinition(this, x));
				break;
			}
		}
		changed = false;
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<question type=\"" + questionType.name() + "\">\n");
		xml.add(XMLnode.XMLCData(tabs + 1, "name", name));
		xml.add(XMLnode.XMLDouble(tabs + 1, "punkte", punkte));
		xml.add(XMLnode.XMLCData(tabs + 1, "maxima", maxima));
		xml.add(XMLnode.XMLCData(tabs + 1, "maximaDefs", maximaDefs));
		xml.add(XMLnode.XMLCData(tabs + 1, "plugins", plugins));
		xml.add(XMLnode.XMLCData(tabs + 1, "abzug", abzug));
		xml.add(XMLnode.XMLCData(tabs + 1, "md5", md5));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "useSymbolicMode", useSymbolicMode));
		if (shuffleAnswers != null)
			xml.add(XMLnode.XMLString(tabs + 1, "shuffleAnswers", shuffleAnswers.name()));
		for (int i = 0; i < moodleTexte.size(); i++)
			xml.add(moodleTexte.get(i).toLettoXML(tabs + 1, i == 0 ? "questiontext" : "text" + i));
		for (SubQuestion sq : subQuestions)
			xml.add(sq.toLettoXML(tabs + 1));
		for (MoodleDatasetDefinition d : datasetDefinitions)
			xml.add(d.toLettoXML(tabs + 1));
		xml.add(XMLnode.tab(tabs) + "</question>\n");
	}

	/**
	 * Copy without ids, with copies of texts, subquestions and datasets, in the same category.
	 */
	@Override
	public Question clone() {
		Question q = new Question(questionType);
		q.name = name;
		q.punkte = punkte;
		q.category = category;
		q.shuffleAnswers = shuffleAnswers;
		q.md5 = md5;
		q.maxima = maxima;
		q.maximaDefs = maximaDefs;
		q.plugins = plugins;
		q.abzug = abzug;
		q.useSymbolicMode = useSymbolicMode;
		for (MoodleText t : moodleTexte)
			q.moodleTexte.add(t.clone(q));
		for (SubQuestion sq : subQuestions)
			q.subQuestions.add(sq.clone(q));
		for (MoodleDatasetDefinition d : datasetDefinitions)
			q.datasetDefinitions.add(d.clone(q, false));
		return q;
	}

	public static String getListString(List<?> list) {
		String ret = "";
		for (Object o : list)
			ret += (ret.isEmpty() ? "" : ", ") + o;
		return "[" + ret + "]";
	}

	// ---------- Datensätze und Lösungen

	/**
	 * Loads the variables of a dataset: the values of dataset text (name:wert; as given by
	 * getTestDataset), else the nr-th dataset items; then the Maxima code computes getMVars. A
	 * negative nr keeps the dataset last loaded (the first one if none was), and loads it again
	 * after a change of the question.
	 */
	public void loadDataset(int nr, String dataset) {
		if (dataset == null)
			dataset = "";
		if (nr < 0 && dataset.isEmpty()) {
			if (vars != null && loadedDataset != null)
				return;
			nr = datasetNr;
			dataset = datasetText;
		}
		String key = Math.max(nr, 0) + "|" + dataset;
		if (vars != null && key.equals(loadedDataset))
			return;
		VarHash ds = dataset.isEmpty() ? null : new VarHash(dataset);
		VarHash v = new VarHash();
		for (MoodleDatasetDefinition d : datasetDefinitions) {
			String dn = d.getName().trim();
			if (ds != null && ds.containsKey(dn))
				d.setDatasetWert(ds.getString(dn), v);
			else
				d.getWerte(Math.max(nr, 0), v);
		}
		vars = mVars = v;
		datasetNr = Math.max(nr, 0);
		datasetText = dataset;
		loadedDataset = key;
		mVars = runMaxima(v);
	}

	private VarHash runMaxima(VarHash v) {
		VarHash ret = new VarHash();
		ret.addHashtableCalcErgebnis(v);
		if (maxima.trim().isEmpty())
			return ret;
		CalcMaxima m = new CalcMaxima(CalcMaxima.PARSER.INTERN, useSymbolicMode, this);
		try {
			m.addVars(v);
			m.execute(PluginInfo.reloadMaximaFull(this, maxima));
			ret = m.getVars();
		} catch (Exception e) {
			// Variablen ohne die Maxima-Ergebnisse
		} finally {
			m.close();
		}
		return ret;
	}

	/**
	 * Loads the dataset (see loadDataset) and evaluates the solutions of all calculated answers.
	 */
	public void loadQuestion(int selektor, String dataset) {
		loadDataset(selektor, dataset);
		for (SubQuestion sq : subQuestions)
			if (sq.getMode() == SQMODE.CALCULATED)
				for (Answer a : sq.getAnswers())
					a.setErg(calcAnswer(a));
	}

	/**
	 * Solution of an answer with the Maxima variables: the variable or formula in its maxima
	 * field, else its text. null when it cannot be computed.
	 */
	public CalcErgebnis calcAnswer(Answer a) {
		String f = a.getMaxima().trim().isEmpty() ? a.getText().trim() : a.getMaxima().trim();
		if (f.isEmpty())
			return null;
		try {
			return GetLoesung(getMVars(), f, a.getZielEinheit(), a.getToleranz());
		} catch (Exception e) {
			return null;
		}
	}

	public CalcErgebnis GetLoesung(VarHash vars, String text, ZielEinheit ze, CalcToleranz toleranz) throws Exception {
		CalcErgebnis erg = ParserCache.getCache().calculate(text, vars,
				new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG, toleranz, this));
		return ze == null ? erg : erg.setZielEinheit(ze);
	}

	/**
	 * A new random dataset in the form name:wert; for a test detail.
	 */
	public String getTestDataset() {
		VarHash v = new VarHash();
		for (MoodleDatasetDefinition d : datasetDefinitions) {
			CalcErgebnis w = d.getWert(-1);
			if (w != null)
				v.put(d.getName().trim(), w);
		}
		return v.toString();
	}

	public MoodleDatasetDefinition getDataset(String name) {
		for (MoodleDatasetDefinition d : datasetDefinitions)
			if (d.getName().trim().equals(name))
				return d;
		return null;
	}

	public VarHash getVars() {
		loadDataset(-1, "");
		return vars;
	}

	public VarHash getMVars() {
		loadDataset(-1, "");
		return mVars;
	}

	// ---------- Antworten der Schüler

	/**
	 * The inputs of all subquestions, in the order of their answers, separated by ";" (";" and
	 * "\" inside an input are escaped with "\").
	 */
	public String getAnswerText() {
		String ret = "";
		boolean first = true;
		for (SubQuestion sq : subQuestions)
			for (Answer a : sq.getAnswers()) {
				String s = sq.getMode() == SQMODE.ZUORDNUNG ? a.getAnswerServer() : a.getServerTXT();
				ret += (first ? "" : ";") + (s == null ? "" : s.replace("\\", "\\\\").replace(";", "\\;"));
				first = false;
			}
		return ret;
	}

	/**
	 * Puts the inputs of the answer (as written by getAnswerText) into the answers; null clears
	 * them.
	 */
	public void setAnswers(TestAntwort antwort) {
		List<String> werte = new ArrayList<>();
		if (antwort != null && antwort.getEingabe() != null) {
			String e = antwort.getEingabe();
			StringBuilder w = new StringBuilder();
			for (int i = 0; i < e.length(); i++) {
				char ch = e.charAt(i);
				if (ch == '\\' && i + 1 < e.length())
					w.append(e.charAt(++i));
				else if (ch == ';') {
					werte.add(w.toString());
					w.setLength(0);
				} else
					w.append(ch);
			}
			werte.add(w.toString());
		}
		int i = 0;
		for (SubQuestion sq : subQuestions)
			for (Answer a : sq.getAnswers()) {
				String w = i < werte.size() ? werte.get(i) : "";
				i++;
				if (sq.getMode() == SQMODE.ZUORDNUNG)
					a.setAnswerServer(w);
				else
					a.setServerTXT(w);
			}
	}

	/**
	 * Scores the current inputs (see setAnswers) of all subquestions and stores the results in the
	 * answer. The points are in the test's points of the question.
	 */
	public ScoreInfo score(TestAntwort a) {
		double korr = 1;
		try {
			TestFrage tf = a.getTestDetail().getFrage();
			if (punkte > 0)
				korr = tf.getPoints() / punkte;
		} catch (Exception e) {
		}
		VarHash schuelerErgebnisse = new VarHash();
		double summe = 0, soll = 0;
		Score status = null;
		boolean offen = false;
		for (SubQuestion sq : subQuestions) {
			ScoreInfo si = sq.score(a, schuelerErgebnisse, korr);
			summe += si.punkte;
			soll += si.grade;
			offen |= si.status == Score.NichtEntschieden && si.grade > 0;
			status = status == null || status == si.status ? si.status : Score.TEILWEISE_OK;
		}
		if (offen)
			status = Score.NichtEntschieden;
		else if (status == Score.TEILWEISE_OK || status == null)
			status = summe >= soll - 1e-9 && soll > 0 ? Score.OK : summe > 0 ? Score.TEILWEISE_OK : Score.FALSCH;
		return new ScoreInfo(null, null, summe * korr, soll * korr, status);
	}

	// ---------- Lückentext

	/**
	 * The question text with each [name] replaced by the cloze form of its subquestion.
	 */
	public String getTextWithAnswers() {
		String text = getQuestionText().getText();
		for (SubQuestion sq : subQuestions)
			text = text.replace("[" + sq.getName() + "]", sq.toClozeXML());
		return text;
	}

	/**
	 * Builds the subquestions Q1, Q2, ... from the cloze fields of text (existing ones are reused
	 * in order, surplus ones removed) and returns the text with [Q1], [Q2], ... in their place.
	 */
	public String setSubQuestionsFromText(String text) {
		Matcher m = pCloze.matcher(text);
		StringBuffer ret = new StringBuffer();
		int nr = 0;
		while (m.find()) {
			SubQuestion sq;
			if (nr < subQuestions.size()) {
				sq = subQuestions.get(nr);
				sq.getAnswers().clear();
			} else {
				sq = new SubQuestion(this, (Answer) null);
				subQuestions.add(sq);
			}
			nr++;
			sq.setName("Q" + nr);
			sq.setGrade(m.group(1).isEmpty() ? 1 : Integer.parseInt(m.group(1)));
			String typ = m.group(2).toUpperCase();
			boolean numerisch = typ.equals("NUMERICAL") || typ.equals("NM");
			sq.setMode(numerisch ? SQMODE.CALCULATED : typ.startsWith("MULTI") || typ.startsWith("MC") ? SQMODE.MULTICHOICE : SQMODE.TEXT);
			for (String teil : m.group(3).split("(?<!\\\\)~")) {
				String tol = null;
				Matcher mt = Pattern.compile("^(.*[^\\\\]):([^#:]*)(#.*)?$").matcher(teil);
				if (numerisch && mt.find()) {
					teil = mt.group(1) + (mt.group(3) == null ? "" : mt.group(3));
					tol = mt.group(2);
				}
				Answer a = new Answer(sq, teil);
				a.setAnswer(a.getText());
				if (tol != null)
					a.setTolerance(tol);
				sq.getAnswers().add(a);
			}
			m.appendReplacement(ret, Matcher.quoteReplacement("[" + sq.getName() + "]"));
		}
		m.appendTail(ret);
		while (subQuestions.size() > nr)
			subQuestions.remove(subQuestions.size() - 1);
		setChanged();
		return ret.toString();
	}

	// ---------- Plugins

	private LinkedHashMap<String, QuestionPlugin> pluginList() {
		if (pluginList == null)
			pluginList = PluginInfo.loadPlugins(plugins);
		return pluginList;
	}

	public QuestionPlugin getPlugin(String name) {
		return pluginList().get(name);
	}

	/**
	 * Adds a plugin of the type name under the same name, if such a type exists.
	 */
	public void addPlugin(String name) {
		try {
			QuestionPlugin p = QuestionPlugin.newPlugin(name, name, "");
			pluginList().put(name, p);
			plugins = (plugins == null ? "" : plugins) + "[PI " + name + " " + name + "]";
			setChanged();
		} catch (RuntimeException e) {
		}
	}

	public void setPlugins(String plugins) {
		if (!plugins.equals(this.plugins))
			setChanged();
		this.plugins = plugins;
		pluginList = null;
	}

	// ---------- Properties

	@Override
	public void setChanged() {
		changed = true;
		loadedDataset = null;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public QuestionType getQuestionType() {
		return questionType;
	}

	public double getPunkte() {
		return punkte;
	}

	public List<SubQuestion> getSubQuestions() {
		return subQuestions;
	}

	/**
	 * The first subquestion; a question without one gets one with an empty answer.
	 */
	public SubQuestion getFirstSubquestion() {
		if (subQuestions.isEmpty())
			subQuestions.add(new SubQuestion(this, new Answer()));
		return subQuestions.get(0);
	}

	public List<MoodleText> getMoodleTexte() {
		return moodleTexte;
	}

	/**
	 * The question text, the first MoodleText (created when missing).
	 */
	public MoodleText getQuestionText() {
		if (moodleTexte.isEmpty())
			moodleTexte.add(new MoodleText(this));
		return moodleTexte.get(0);
	}

	public List<MoodleDatasetDefinition> getDatasetDefinitions() {
		return datasetDefinitions;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		if (category != this.category)
			setChanged();
		this.category = category;
	}

	public List<Category> getCategoriesOld() {
		return categories;
	}

	public AntwortenMischen getShuffleAnswers() {
		return shuffleAnswers;
	}

	public String getMaxima() {
		return maxima;
	}

	public void setMaxima(String maxima) {
		if (!maxima.equals(this.maxima)) {
			setChanged();
			maximaChanged = true;
		}
		this.maxima = maxima;
	}

	public void setMaximaChanged(boolean maximaChanged) {
		this.maximaChanged = maximaChanged;
		if (maximaChanged)
			loadedDataset = null;
	}

	public String getMaximaDefs() {
		return maximaDefs;
	}

	public String getAbzug() {
		return abzug;
	}

	public boolean isUseSymbolicMode() {
		return useSymbolicMode;
	}

	public void setUnitList(List<MoodleUnit> unitList) {
		this.unitList = unitList;
		setChanged();
	}
}
