package daten.database;

import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.ParserCache;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.PhysicalDimension;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.MoodleUnit;
import daten.moodle.ScoreInfo;
import daten.plugins.PluginInfo;
import daten.plugins.QuestionPlugin;
import daten.tools.EH_Erg;
import daten.tools.Variable;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintContext;
import daten.tools.tex.TexPrintable;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLfile;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;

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
public class Question implements Serializable, Changeable, XMLsaveable, TexPrintable {
	private static final long serialVersionUID = 1L;

	// Cloze fields such as {2:NUMERICAL:=5:0.1#gut~%50%4}
	private static final Pattern pCloze = Pattern.compile("\\{(\\d*):([A-Za-z_]+):((?:[^\\{\\}\\\\]|\\\\.)*)\\}");

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Column(length = 200)
	private String name = "";

	@Converter(name = "questionType", converterClass = QuestionTypeConverter.class)
	@Convert("questionType")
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

	// Owner of the question, and the revision numbers of the local and the server copy.
	private int idUser;

	private int revNrLocal;

	private int revNrServer;

	/** State of the synchronisation with the question server (SQLSyncInfo). */
	@Transient
	public transient SQLSyncInfo sqlSynchronized = new SQLSyncInfo(SQLSyncInfo.NoSync, 0, "");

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
		return copy(false);
	}

	/**
	 * Copy with the same ids, owner and revisions (the working copy of the editor).
	 */
	public Question cloneComplete() {
		return copy(true);
	}

	private Question copy(boolean complete) {
		Question q = new Question(questionType);
		if (complete) {
			q.id = id;
			q.idUser = idUser;
			q.revNrLocal = revNrLocal;
			q.revNrServer = revNrServer;
			q.categories = categories;
			q.datasetNr = datasetNr;
		}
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
			q.moodleTexte.add(t.clone(q, complete));
		for (SubQuestion sq : subQuestions)
			q.subQuestions.add(sq.clone(q, complete));
		for (MoodleDatasetDefinition d : datasetDefinitions)
			q.datasetDefinitions.add(d.clone(q, complete));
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
	 * Loads the dataset (see loadDataset) and evaluates the solutions of all calculated and plugin answers.
	 */
	public void loadQuestion(int selektor, String dataset) {
		loadDataset(selektor, dataset);
		for (SubQuestion sq : subQuestions)
			if (sq.getMode() == SQMODE.CALCULATED || sq.getMode() == SQMODE.PLUGIN)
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

	/**
	 * Adds the dataset definition name with the range (e.g. "E12:1k-5k") that a plugin needs,
	 * unless the question has one of that name already.
	 */
	public void addDataset(String name, String zahlenbereich, String einheit) {
		if (getDataset(name) != null)
			return;
		datasetDefinitions.add(new MoodleDatasetDefinition(this, name, zahlenbereich, einheit));
		loadedDataset = null;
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
			if (punkte > 0)
				korr = a.getTestDetail().getFrage().getPoints() / punkte;
		} catch (Exception e) {
		}
		VarHash schuelerErgebnisse = new VarHash();
		double summe = 0, soll = 0;
		Score status = null;
		boolean offen = false;
		HashMap<SubQuestion, ScoreInfo> subInfo = new HashMap<>();
		for (SubQuestion sq : subQuestions) {
			ScoreInfo si = sq.score(a, schuelerErgebnisse, korr);
			subInfo.put(sq, si);
			summe += si.punkte;
			soll += si.grade;
			offen |= si.status == Score.NichtEntschieden && si.grade > 0;
			status = status == null || status == si.status ? si.status : Score.TEILWEISE_OK;
		}
		if (offen)
			status = Score.NichtEntschieden;
		else if (status == Score.TEILWEISE_OK || status == null)
			status = summe >= soll - 1e-9 && soll > 0 ? Score.OK : summe > 0 ? Score.TEILWEISE_OK : Score.FALSCH;
		ScoreInfo erg = new ScoreInfo(null, null, summe * korr, soll * korr, status);
		erg.subInfo = subInfo;
		return erg;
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

	/** Plugins der Frage nach Namen, in der Reihenfolge der Definition */
	public LinkedHashMap<String, QuestionPlugin> getPluginList() {
		return pluginList();
	}

	/** Liest die Plugins neu aus ihrer Definition */
	public void loadPlugins() {
		pluginList = PluginInfo.loadPlugins(plugins);
	}

	/** Javascript, das dem Editor die Plugins der Frage (Name: Typ) bekannt gibt */
	public String getPluginContext() {
		String ret = "";
		for (QuestionPlugin p : pluginList().values())
			ret += (ret.isEmpty() ? "" : ",") + "'" + p.getName() + "':'" + p.getTempTyp() + "'";
		return "window.pluginContext={" + ret + "};";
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

	// ---------- Druck

	/**
	 * LaTeX der Frage für jeden Datensatz des Druckmodus. Vor jedem steht die Kommentarzeile
	 * Tex.FRAGE mit dem Namen, damit ein Fehler des Compilers die Frage nennt.
	 */
	public String toTex(TexPrintContext context) {
		String ret = "";
		List<Integer> ds = context.getMode().getDatasets();
		for (int nr : ds) {
			ret += Tex.FRAGE + name.replaceAll("\\s+", " ") + "\n";
			ret += "\\textbf{" + Tex.stringToTex(name, false) + "}" + (ds.size() > 1 ? " (Angabe Nr. " + (nr + 1) + ")" : "") + "\n\n";
			loadDataset(nr, "");
			ret += getQuestionText().toTEX(context) + "\n\n";
		}
		return ret;
	}

	@Override
	public void generateTEX(TexPrintContext context) {
		Tex.writeTex(context, toTex(context));
	}

	// ---------- Editor

	/**
	 * Reads a question of a Moodle XML file; the question node is in the format of toXML.
	 */
	public Question(QuestionType questionType, Node n, XMLnode.XMLMODE mode, XMLfile.FILEVERSION version) {
		this(null, n);
		this.questionType = questionType;
	}

	public String toLettoXML(int tabs) {
		Vector<String> xml = new Vector<>();
		toXML(xml, tabs, null);
		return String.join("", xml);
	}

	/** Names of the question types that the editor offers. */
	public static List<String> Fragetypen() {
		List<String> ret = new ArrayList<>();
		for (QuestionType t : QuestionType.values())
			if (!t.name().startsWith("Reserviert"))
				ret.add(t.name());
		return ret;
	}

	/**
	 * Runs the Maxima code of the question with the current dataset in a Maxima session, takes its
	 * variables for the solutions and returns the errors; with showMaximaErg the whole session.
	 * An empty result means no errors.
	 */
	public String calcMaxima(String maximaPath, Boolean showMaximaErg, String moodlemac) {
		loadDataset(-1, "");
		CalcMaxima m = new CalcMaxima(maximaPath, maximaDefs, CalcMaxima.PARSER.MAXIMA, useSymbolicMode, this, moodlemac);
		try {
			m.addVars(vars);
			m.execute(PluginInfo.reloadMaximaFull(this, maxima));
			VarHash v = new VarHash();
			v.addHashtableCalcErgebnis(vars);
			v.addHashtableCalcErgebnis(m.getVars());
			mVars = v;
			calcResults();
			maximaChanged = false;
			if (m.hasErrors())
				return m.getErrorsHTML();
			return showMaximaErg != null && showMaximaErg ? m.getAllLinesHTML() : "";
		} catch (Exception e) {
			return "Fehler in der Maxima-Berechnung: " + e.getMessage();
		} finally {
			m.close();
		}
	}

	/**
	 * Solutions of all calculated and plugin answers for the loaded dataset.
	 */
	public void calcResults() {
		for (SubQuestion sq : subQuestions)
			if (sq.getMode() == SQMODE.CALCULATED || sq.getMode() == SQMODE.PLUGIN)
				for (Answer a : sq.getAnswers())
					a.setErg(calcAnswer(a));
	}

	/**
	 * Errors of the question (texts, subquestions and answers), "" when there are none.
	 */
	public String CheckQuestion() {
		String ret = "";
		for (MoodleText t : moodleTexte)
			ret += t.CheckQuestion(subQuestions);
		for (SubQuestion sq : subQuestions)
			for (Answer a : sq.getAnswers())
				ret += a.CheckQuestion(sq.getMode());
		if (subQuestions.isEmpty() && questionType != QuestionType.MoodleEssay && questionType != QuestionType.MoodleDescription)
			ret += "Die Frage hat keine Antwort!\n";
		return ret;
	}

	public List<String> getDatasetNames() {
		List<String> ret = new ArrayList<>();
		for (MoodleDatasetDefinition d : datasetDefinitions)
			ret.add(d.getName());
		return ret;
	}

	/**
	 * New dataset definition name; the unit supplements of the category (v) give its range and,
	 * where they replace it or none is given, its unit.
	 */
	public MoodleDatasetDefinition addDataset(String name, String einheit, Variable v) {
		EH_Erg erg = null;
		for (EH_Erg e : v.getEhErgaenzung().values())
			if (name.startsWith(e.getBez()))
				erg = e;
		if (erg != null && (erg.isReplace() || einheit.isEmpty()))
			einheit = erg.getEinheit();
		String ds = v.getDefaultDS(name);
		if (ds.isEmpty())
			ds = v.getDefaultDS();
		if (ds.isEmpty())
			ds = "I:1-10";
		MoodleDatasetDefinition d = new MoodleDatasetDefinition(this, name, ds, einheit);
		datasetDefinitions.add(d);
		setChanged();
		return d;
	}

	/**
	 * Adds a dataset definition for each {name} of text that is neither a dataset, a variable the
	 * Maxima code assigns, nor a subquestion.
	 */
	public void extractDatasets(String text, Variable v) {
		if (text == null)
			return;
		Matcher m = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)\\}").matcher(text);
		while (m.find()) {
			String n = m.group(1);
			if (getDataset(n) != null || Pattern.compile("(^|[^A-Za-z0-9_])" + n + "\\s*:").matcher(maxima).find())
				continue;
			boolean sq = false;
			for (SubQuestion s : subQuestions)
				sq |= s.getName().equals(n);
			if (sq)
				continue;
			PhysicalDimension eh = EinheitenParser.getSIDimension(n);
			addDataset(n, eh != null ? eh.getGrundEinheit().toString() : "", v);
		}
	}

	/**
	 * Removes the dataset definitions that no text, answer or Maxima code of the question uses.
	 */
	public void Del_DS() {
		String used = maxima + " " + plugins;
		for (MoodleText t : moodleTexte)
			used += " " + t.getText();
		for (SubQuestion sq : subQuestions)
			for (Answer a : sq.getAnswers())
				used += " " + a.getText() + " " + a.getMaxima();
		for (int i = datasetDefinitions.size() - 1; i >= 0; i--)
			if (!Pattern.compile("(^|[^A-Za-z0-9_])" + Pattern.quote(datasetDefinitions.get(i).getName().trim()) + "($|[^A-Za-z0-9_])").matcher(used).find())
				datasetDefinitions.remove(i);
		setChanged();
	}

	/**
	 * One line of a dataset file: name;range;unit. An existing definition of that name is changed.
	 */
	public void importDataset(String line) {
		String[] t = line.split(";");
		if (t.length < 2 || t[0].trim().isEmpty())
			return;
		String eh = t.length > 2 ? t[2].trim() : "";
		MoodleDatasetDefinition d = getDataset(t[0].trim());
		if (d != null)
			d.changeDataset(t[1].trim(), eh, true);
		else
			datasetDefinitions.add(new MoodleDatasetDefinition(this, t[0].trim(), t[1].trim(), eh));
		setChanged();
	}

	/**
	 * The variables are loaded anew, with the datasets and constants, at the next use.
	 */
	public void setKonstante() {
		loadedDataset = null;
	}

	/** All answers of all subquestions, in order. */
	public List<Answer> getNewAnswers() {
		List<Answer> ret = new ArrayList<>();
		for (SubQuestion sq : subQuestions)
			ret.addAll(sq.getAnswers());
		return ret;
	}

	/**
	 * Adds a subquestion Q1, Q2, ... (the first free name) of mode with one empty answer and the
	 * competence k at level l, at pos (at the end when pos is negative); returns its tag [Qn].
	 */
	public String insSubQuestion(int pos, SQMODE mode, Kompetenz k, Level l) {
		int nr = 1;
		while (getDatasetNames().contains("Q" + nr) || subQuestionNames().contains("Q" + nr))
			nr++;
		SubQuestion sq = new SubQuestion(this, new Answer());
		sq.setName("Q" + nr);
		sq.setMode(mode);
		if (k != null)
			sq.getKompetenzenLink().add(new KompetenzSubquestion(sq, k, l));
		if (pos < 0 || pos > subQuestions.size())
			subQuestions.add(sq);
		else
			subQuestions.add(pos, sq);
		setChanged();
		return "[" + sq.getName() + "]";
	}

	private List<String> subQuestionNames() {
		List<String> ret = new ArrayList<>();
		for (SubQuestion sq : subQuestions)
			ret.add(sq.getName());
		return ret;
	}

	public void delSubQuestion(String name) {
		for (int i = subQuestions.size() - 1; i >= 0; i--)
			if (subQuestions.get(i).getName().equals(name))
				subQuestions.remove(i);
		setChanged();
	}

	/**
	 * Gives every subquestion the competence of category c (Category.getKomp) at its level;
	 * deleteExisting removes the competences that the subquestions had before.
	 */
	public void setKompetenzenToCategory(Category c, boolean deleteExisting) {
		for (SubQuestion sq : subQuestions) {
			if (deleteExisting)
				sq.getKompetenzenLink().clear();
			if (c != null && c.getKomp() != null && sq.containsKompetenz(c.getKomp()) == null)
				sq.getKompetenzenLink().add(new KompetenzSubquestion(sq, c.getKomp(), c.getLevel()));
		}
	}

	/** The general feedback, the second text of the question; it is added when missing. */
	public MoodleText getGeneralFeedback() {
		while (moodleTexte.size() < 2)
			moodleTexte.add(new MoodleText(this, ""));
		return moodleTexte.get(1);
	}

	public String getTextFeedback() {
		return getGeneralFeedback().getText();
	}

	// ---------- Properties

	public void setChanged(boolean changed) {
		if (changed)
			setChanged();
		else
			this.changed = false;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isMaximaChanged() {
		return maximaChanged;
	}

	public int getDsNr() {
		return datasetNr;
	}

	/**
	 * Id 0 stores the question as a new row: its texts, subquestions and datasets then become new
	 * rows too, and the stored ones stay with the question they belong to.
	 */
	public void setId(long id) {
		if (id == 0) {
			List<MoodleText> t = new ArrayList<>(moodleTexte);
			List<SubQuestion> s = new ArrayList<>(subQuestions);
			List<MoodleDatasetDefinition> d = new ArrayList<>(datasetDefinitions);
			moodleTexte.clear();
			subQuestions.clear();
			datasetDefinitions.clear();
			for (MoodleText x : t)
				moodleTexte.add(x.clone(this));
			for (SubQuestion x : s)
				subQuestions.add(x.clone(this));
			for (MoodleDatasetDefinition x : d)
				datasetDefinitions.add(x.clone(this, false));
		}
		this.id = id;
	}

	public void setName(String name) {
		if (!name.equals(this.name))
			setChanged();
		this.name = name;
	}

	public void setPunkte(double punkte) {
		this.punkte = punkte;
		setChanged();
	}

	public void setQuestionType(QuestionType questionType) {
		this.questionType = questionType;
		setChanged();
	}

	public int getIdUser() {
		return idUser;
	}

	public void setIdUser(int idUser) {
		this.idUser = idUser;
	}

	public void setRevNrLocal(int revNrLocal) {
		this.revNrLocal = revNrLocal;
	}

	public void setRevNrServer(int revNrServer) {
		this.revNrServer = revNrServer;
	}

	@Override
	public void setChanged() {
		changed = true;
		loadedDataset = null;
	}

	/**
	 * Questions with the same id are equal (the working copy of the editor and the question in
	 * its category); without an id only the same instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		Question q = (Question) obj;
		if (q.id == 0)
			return super.equals(obj);
		return q.id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	// Ein importiertes Bild, das hier schon gespeichert ist, behält dessen Script (den Zustand einer
	// Freihandzeichnung), das die Datei nicht enthält und das Speichern sonst überschriebe
	public void keepStoredScripts(EntityManager em) {
		for (MoodleText t : moodleTexte)
			for (MoodleFile f : t.getFiles()) {
				Image stored = em.find(Image.class, f.getImage().getMd5());
				if (stored != null)
					f.getImage().setJavascript(stored.getJavascript());
			}
	}

	public static Question findId(long id, EntityManager em) {
		return em.find(Question.class, id);
	}

	// Dieselbe Frage in dieser Datenbank: mit sameDB über die id, sonst über die MD5-Summe; null wenn keine
	public static Question find(Question q, boolean sameDB, EntityManager em) {
		if (q == null)
			return null;
		Question x = sameDB ? findId(q.getId(), em) : null;
		if (x == null && q.md5 != null && !q.md5.isEmpty())
			x = em.createNamedQuery("Question.findMd5", Question.class).setParameter("md5", q.md5).setMaxResults(1)
					.getResultStream().findFirst().orElse(null);
		return x;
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

	// True when the question has one of the given types.
	public boolean checkType(QuestionType... types) {
		for (QuestionType t : types)
			if (questionType == t)
				return true;
		return false;
	}

	public String getMd5() {
		return md5;
	}

	// Clears the unit of every dataset definition.
	public void removeEinheitFromDatasets() {
		for (MoodleDatasetDefinition d : datasetDefinitions)
			d.setEinheit("");
	}

	public double getPunkte() {
		return punkte;
	}

	public List<SubQuestion> getSubQuestions() {
		return subQuestions;
	}

	/**
	 * The first subquestion; a question without one gets one without answers.
	 */
	public SubQuestion getFirstSubquestion() {
		if (subQuestions.isEmpty())
			subQuestions.add(new SubQuestion(this, (Answer) null));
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

	public void setUseSymbolicMode(boolean useSymbolicMode) {
		this.useSymbolicMode = useSymbolicMode;
	}

	public boolean isUseSymbolicMode() {
		return useSymbolicMode;
	}

	public void setUnitList(List<MoodleUnit> unitList) {
		this.unitList = unitList;
		setChanged();
	}
}
