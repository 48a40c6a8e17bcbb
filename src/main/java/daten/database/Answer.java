/*
 * Models one persisted answer line of a sub-question and converts it between Moodle XML, the LETTO
 * XML form, a short `=`/`%n%`/`#` text syntax, XML export and LaTeX output. Each instance hangs
 * under a SubQuestion whose own parent question supplies the variables, dataset definitions and
 * shared Maxima code used for calculated answers. Setters compare against the old value and report
 * real changes upward through setChanged. Transient fields carry server-side evaluation state
 * (submitted answer, checkbox text, HTML renderings) that is compared against the stored answer by
 * the isAnswer…OK methods.
 */
package daten.database;

import daten.math.CalcMaxima;
import daten.math.Werte;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.ParserCache;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.MoodleUnit;
import daten.tools.RegExp;
import daten.tools.html.HTMLParser;
import daten.tools.html.HTMLmain;
import daten.tools.html.HTMLnode;
import daten.tools.tex.Tex;
import daten.tools.xml.XMLnode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JPA entity mapped to table "answer"; the transient fields are not stored and only hold rendering
 * or grading state for one evaluation.
 */
@Entity
@Table(name = "answer")
@NamedQueries({
	@NamedQuery(name = "Answer.findAll", query = "SELECT a FROM Answer a")})
public class Answer implements Serializable, Changeable, Selectable {

	// Tolerance kinds, encoded in the tolerance string by its suffix: "%" for relative, "g" for
	// geometric, no suffix for nominal.
	public static final int TOL_REL = 1;
	public static final int TOL_NOM = 2;
	public static final int TOL_GEO = 3;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@ManyToOne
	@JoinColumn(name = "idAnswer")
	@CascadeOnDelete
	private SubQuestion parent;
	// Grade in percent; the Moodle importer, setCheck and check100 treat 100 as fully correct, and
	// setCheck uses -100 for an unchecked option.
	private double fraction = 0;
	@Column(length = 20)
	private String format = "html";;
	@Lob
	private String text = "";
	@Transient
	private CalcErgebnis erg;
	@Transient
	private String textHtml;
	@Lob
	private String feedback = "";
	// Stored as text so that the kind travels with the value, e.g. "1.0%" is relative 0.01 and
	// "0.5" is nominal 0.5.
	@Column(length = 20)
	private String tolerance = "1.0%";
	private String einheit = "";
	private int correctAnswerFormat = 2;
	private int correctAnswerLength = 5;
	@Lob
	private String maxima = "";
	@Lob
	private String answer = "";
	// Server-side state from a submission; serverTXT "1" or "0" is read as a checkbox value by
	// isServerCB and isAnswerOK.
	@Transient
	private String serverTXT = "";
	@Transient
	private String serverTxtHtml = "";
	@Transient
	private String answerServer = "";
	@Transient
	private String answerServerImg = "";
	@Transient
	private String answerImg = "";
	@Transient
	public String MaximaSubFeld = ""; // welches Teilfeld von Maxima wird hier bearbeitet?

	// Used by getZielEinheit: pFZ accepts a bare identifier such as "U1", pFZopt an identifier
	// wrapped in a call whose name contains "opt", such as "opt(U1)", capturing "U1" in both
	// cases.
	private static Pattern pFZ = Pattern.compile("^(?<fz>[a-zA-Z]+[a-zA-Z0-9_]*)$");
	private static Pattern pFZopt = Pattern.compile("^[a-zA-Z]*opt[a-zA-Z]*\\(\\s*(?<fz>[a-zA-Z]+[a-zA-Z0-9_]*)\\s*\\)$");

	public Answer() {
		super();
	}

	public Answer(SubQuestion parent) {
		super();
		this.parent = parent;
	}

	// Reads a Moodle XML answer node; parent must already have a parent question, because the
	// feedback is imported through a MoodleText bound to it.
	public Answer(SubQuestion parent, Node n, XMLnode.XMLMODE xmlMode) {
		super();
		this.parent = parent;
		double tol = 0;
		int toltype = TOL_REL;

		// Attributes are scanned one at a time; each import call returns the old value unless the
		// attribute has the given name, so order does not matter.
		NamedNodeMap attr = n.getAttributes();
		for (int j = 0; j < attr.getLength(); j++) {
			format = XMLnode.NodeImportAttribut(format, attr.item(j), "format");
			setFraction(XMLnode.NodeImportAttribut(Werte.doubleToString(this.fraction), attr.item(j), "fraction"));
		}
		NodeList c = n.getChildNodes();
		MoodleText feedback = new MoodleText(this.parent.getParent());
		feedback.setText(this.feedback);
		// Every child node is offered to every importer, which again keep their current value
		// unless the tag matches; tolerance and its type are collected locally and merged into one
		// string afterwards.
		for (int i = 0; i < c.getLength(); i++) {
			Node quest = c.item(i);
			text = XMLnode.NodeImportText(text, quest);
			answer = XMLnode.NodeImportTagText(answer, quest, "answer");
			feedback = XMLnode.NodeImportMoodleText(this.parent.getParent(), feedback, quest, "feedback", xmlMode);
			tol = XMLnode.NodeImportDouble(tol, quest, "tolerance");
			toltype = XMLnode.NodeImportInt(toltype, quest, "tolerancetype");
			correctAnswerFormat = XMLnode.NodeImportInt(correctAnswerFormat, quest, "correctanswerformat");
			correctAnswerLength = XMLnode.NodeImportInt(correctAnswerLength, quest, "correctanswerlength");
			maxima = XMLnode.NodeImportCData(maxima, quest, "maxima");
		}
		
		// p- und br-Marker aus dem Antworttext entfernen
		text=text.replaceAll("\\<\\/*p[^\\>]*\\>","");
		text=text.replaceAll("\\<\\/*br[^\\>]*\\>","");

		this.feedback = feedback.getText();
		// Builds the tolerance string from Moodle's number and type, e.g. tolerance 0.01 with type
		// 1 becomes "1.0%"; any other type leaves the default "1.0%".
		switch (toltype) {
		case TOL_REL:
			tolerance = tol * 100 + "%";
			break;
		case TOL_NOM:
			tolerance = tol + "";
			break;
		case TOL_GEO:
			tolerance = tol + "g";
			break;
		}

	}

	/**
	 * Erstelle eine einfache Antwort von einer Textvorgabe. Format Beispiel: =Antwort1# Feedback1
	 * ~Antwort2# Feedback2 ~Antwort3# Feedback2
	 */
	public Answer(SubQuestion parent, String text) {
		this.parent = parent;
		// Optional grade prefix: "=" means 100, "%50%" means 50; without a prefix fraction stays 0
		// and the text is used unchanged.
		Matcher m = Pattern.compile("^(\\=|\\%\\d+\\%)(.*)").matcher(text);
		if (m.find()) {
			MatchResult r = m.toMatchResult();
			if (r.group(1).equals("="))
				fraction = 100;
			else if (r.group(1).length() > 0)
				fraction = Integer.parseInt(r.group(1).replaceAll("\\%", ""));
			else
				fraction = 0;
			text = r.group(2);
		}
		// Greedy match, so the split happens at the last '#': "a#b#c" gives text "a#b" and
		// feedback "c".
		m = Pattern.compile("(.*)\\#(.*)").matcher(text);
		if (m.find()) {
			MatchResult r = m.toMatchResult();
			this.text = r.group(1);
			this.feedback = r.group(2);
		} else {
			this.text = text;
		}
		// One pair of surrounding double quotes is removed, so "\"x\"" becomes "x".
		if (this.text.startsWith("\"") && this.text.endsWith("\"")) {
			this.text = this.text.substring(1, this.text.length() - 1);
		}
	}

	// IDs are only carried over on request so that a normal clone is stored as a new row.
	public Answer clone(SubQuestion parent, boolean cloneIDs) {
		Answer ret = copy(this, new Answer(parent));
		if (cloneIDs)
			ret.id = id;
		return ret;
	}

	public Answer clone(SubQuestion parent) {
		return clone(parent, false);
	}

	// Copies the content and server fields but not id, parent, erg, textHtml, serverTxtHtml or
	// MaximaSubFeld; no setters are used, so no change is reported.
	public static Answer copy(Answer source, Answer dest) {
		dest.fraction = source.fraction;
		dest.format = source.format;
		dest.text = source.text;
		dest.feedback = source.feedback;
		dest.serverTXT = source.serverTXT;
		dest.tolerance = source.tolerance;
		dest.correctAnswerFormat = source.correctAnswerFormat;
		dest.correctAnswerLength = source.correctAnswerLength;
		dest.maxima = source.maxima;
		dest.answer = source.answer;
		dest.answerImg = source.answerImg;
		dest.einheit = source.einheit;
		dest.answerServer = source.answerServer;
		dest.answerServerImg = source.answerServerImg;
		return dest;
	}

	// Changes are not tracked locally; they are only forwarded to the owning sub-question if there
	// is one.
	@Override
	public void setChanged() {
		if (parent != null)
			parent.setChanged();
	}

	// Checks the "%" form first, then the "g" form, then a plain number; unparsable text yields 0.
	// Examples: "1.0%" gives 0.01, "2g" gives 2.0, "0.5" gives 0.5.
	public double getDoubleTolerance() {
		Matcher m;

		m = Pattern.compile("(.*)\\%").matcher(getTolerance());
		if (m.find()) {
			MatchResult result = m.toMatchResult();	
			
			try {
				return Double.parseDouble(result.group(1)) / 100;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		// Matches any string containing "g", so this test must stay after the percent test to keep
		// "%" strings relative.
		m = Pattern.compile("(.*)g").matcher(getTolerance());
		if (m.find()) {
			MatchResult result = m.toMatchResult();
			try {
				return Double.parseDouble(result.group(1));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		try {
			return Double.parseDouble(getTolerance());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Uses the same order of tests as getDoubleTolerance so that the kind and the value read from
	// one string agree.
	public int gettolerancetype() {
		if (Pattern.compile("(.*)\\%").matcher(getTolerance()).find()) {
			return TOL_REL;
		} else if (Pattern.compile("(.*)g").matcher(getTolerance()).find()) {
			return TOL_GEO;
		} else {
			return TOL_NOM;
		}
	}

	// Reads the LETTO XML form written by toLettoXML; tag names must stay in step with that
	// method.
	public Answer(SubQuestion parent, Node n) {
		int i;
		this.parent = parent;
		NodeList c = n.getChildNodes();
		for (i = 0; i < c.getLength(); i++) {
			Node quest = c.item(i);
			id = XMLnode.NodeImportInt(id, quest, "id");
			fraction = XMLnode.NodeImportDouble(fraction, quest, "fraction");
			format = XMLnode.LettoImportCData(format, quest, "format");
			text = XMLnode.LettoImportCData(text, quest, "text");
			feedback = XMLnode.LettoImportCData(feedback, quest, "feedback");
			tolerance = XMLnode.LettoImportCData(tolerance, quest, "tolerance");
			correctAnswerFormat = XMLnode.NodeImportInt(correctAnswerFormat, quest, "correctAnswerFormat");
			correctAnswerLength = XMLnode.NodeImportInt(correctAnswerLength, quest, "correctAnswerLength");
			maxima = XMLnode.LettoImportCData(maxima, quest, "maxima");
			answer = XMLnode.LettoImportCData(answer, quest, "answer");
			einheit = XMLnode.LettoImportCData(einheit, quest, "einheit");
		}
		// Moves answer-level Maxima code into the question when the question has none: the last
		// non-empty line gets "erg:" if it has no "name:" prefix, and the answer keeps only the
		// result variable. Example: "a:2\nb*3" becomes question code "a:2\nerg:b*3" and answer
		// maxima "erg"; "a:2\nx:a*3" leaves answer maxima "x".
		if (maxima.length() > 0 && parent.getParent().getMaxima().length() == 0) {
			String[] m = maxima.split("\\s*\\n\\s*");
			String erg = "erg";
			boolean ergfound = false;
			// Walks backwards and stops at the first non-empty line, which is treated as the
			// result line.
			for (i = m.length - 1; i >= 0 && !ergfound; i--) {
				if (m[i].length() > 0) {
					ergfound = true;
					MatchResult mr = RegExp.findMatchFirst("^([^\\:]+)\\:.*", m[i]);
					if (mr == null)
						m[i] = "erg:" + m[i];
					else
						erg = mr.group(1);
				}
			}
			// Rejoins the lines with single newlines; the split above already removed whitespace
			// around each line break.
			if (ergfound) {
				maxima = "";
				for (String ml : m) {
					if (maxima.length() > 0)
						maxima += "\n";
					maxima += ml;
				}
				parent.getParent().setMaxima(maxima);
				maxima = erg;
			}
		}

	}

	// Writes every persisted content field as a child tag, indented by tabs; id and fraction as
	// numbers, the rest as CDATA.
	public String toLettoXML(int tabs) {
		String ret;
		ret = XMLnode.tab(tabs) + "<answer>\n";
		ret += XMLnode.XMLInt(tabs + 1, "id", id);
		ret += XMLnode.XMLDouble(tabs + 1, "fraction", fraction);
		ret += XMLnode.XMLCData(tabs + 1, "format", format);
		ret += XMLnode.XMLCData(tabs + 1, "text", text);
		ret += XMLnode.XMLCData(tabs + 1, "feedback", feedback);
		ret += XMLnode.XMLCData(tabs + 1, "tolerance", tolerance);
		ret += XMLnode.XMLInt(tabs + 1, "correctAnswerFormat", correctAnswerFormat);
		ret += XMLnode.XMLInt(tabs + 1, "correctAnswerLength", correctAnswerLength);
		ret += XMLnode.XMLCData(tabs + 1, "maxima", maxima);
		ret += XMLnode.XMLCData(tabs + 1, "answer", answer);
		ret += XMLnode.XMLCData(tabs + 1, "einheit", einheit);

		ret += XMLnode.tab(tabs) + "</answer>\n";

		return ret;

	}

	public String toXML(XMLnode.XMLMODE mode, int tabs, QuestionType calc) {
		return toXML(-1, mode, tabs, calc);
	}

	// datasetNr -1 means no dataset, so no angabe block is written; the ergebnis block is still
	// produced in standard mode through calcAnswer.
	public String toXML(int datasetNr, XMLnode.XMLMODE expmode, int tabs, QuestionType calc) {
		String ret = "";
		int toltype;
		double tol = 0;
		toltype = gettolerancetype();
		tol = getDoubleTolerance();
		ret += XMLnode.tab(tabs + 2) + "<answer";
		ret += " fraction=" + '"' + fraction + '"';
		if (format.length() > 0) {
			ret += " format=" + '"' + format + '"';
		}
		ret += ">\n";
		// Text answers get variables substituted into the HTML before export in standard and
		// Moodle modes; other modes write the raw text.
		if (parent.getMode() == SQMODE.TEXT) {
			if (expmode == XMLnode.XMLMODE.standard) {
				ret += XMLnode.XMLXHTML(tabs + 3, "text", HTMLParser.StringToXML(HTMLnode.replaceVarsXHTML(text,  parent.getParent().getVars())));
			} else if (expmode == XMLnode.XMLMODE.moodle) {
				ret += XMLnode.XMLCData(tabs + 3, "text", HTMLParser.GUIToXML(HTMLnode.replaceVarsXHTML(text, parent.getParent().getVars())));
			} else {
				ret += XMLnode.XMLCData(tabs + 3, "text", text);
			}

		} else {
			if (expmode == XMLnode.XMLMODE.standard)
				ret += XMLnode.XMLXHTML(tabs + 3, "text", HTMLParser.StringToXML(HTMLnode.replaceVarsXHTML(text, parent.getParent().getVars())));
			else
				ret += XMLnode.XMLString(tabs + 3, "text", text);
		}

		// Moodle export omits the answer tag and the question-type ordinal, which only the own
		// format reads back.
		if (expmode != XMLnode.XMLMODE.moodle) {
			ret += XMLnode.XMLTagText(tabs + 3, "answer", answer);
			ret += XMLnode.XMLInt(tabs + 3, "mode", calc.ordinal());
		}
		// Tolerance, its type and the answer formatting are written only for calculated
		// sub-questions, using the value and type split out of the tolerance string.
		if (parent.getMode() == SQMODE.CALCULATED)
			ret += XMLnode.XMLDouble(tabs + 3, "tolerance", tol);
		if (parent.getMode() == SQMODE.CALCULATED) {
			ret += XMLnode.XMLInt(tabs + 3, "tolerancetype", toltype);
			ret += XMLnode.XMLInt(tabs + 3, "correctanswerformat", correctAnswerFormat);
			ret += XMLnode.XMLInt(tabs + 3, "correctanswerlength", correctAnswerLength);
		}
		ret += XMLnode.XMLMaxima(tabs + 3, "maxima", maxima, expmode);

		ret += XMLnode.tab(tabs + 3) + "<feedback format=\"html\">\n";
		ret += XMLnode.XMLCData(tabs + 4, "text", feedback);
		ret += XMLnode.tab(tabs + 3) + "</feedback>\n";

		// Only standard mode adds the variable values and the computed result for the given
		// dataset.
		if (expmode == XMLnode.XMLMODE.standard) {
			if (datasetNr > -1) {
				ret += XMLnode.tab(tabs + 3) + "<angabe>\n";
				for (String key : parent.getParent().getVars().keySet()) {
					ret += XMLnode.tab(tabs + 4) + "<var name=\"" + key + "\">" + parent.getParent().getVars().getString(key) + "</var>\n";
				}
				ret += XMLnode.tab(tabs + 3) + "</angabe>\n";
			}
			ret += XMLnode.tab(tabs + 3) + "<ergebnis>";
			ret += calcAnswer(datasetNr, calc);
			ret += XMLnode.tab(tabs + 3) + "</ergebnis>\n";
		}

		ret += XMLnode.tab(tabs + 2) + "</answer>\n";

		return ret;
	}

	public String toTEX(int datasetNr, Tex.PRINTMODE printmode, QuestionType calc) {
		return toTEX(datasetNr, printmode, calc, "");
	}

	/**
	 * Wandelt die Anwort-Zeile in LaTex Code um (mit und ohne Ergebnis)
	 */
	public String toTEX(int datasetNr, Tex.PRINTMODE printmode, QuestionType calc, String einheit) {
		String ret = "";
		String wd;

		ret += "\\begin{minipage}{\\textwidth}";

		// Marker box for multiple choice with results: "(x)" for a grade above 99.9, "( )" below
		// 0.1, otherwise "x" or, in formula mode, the integer grade such as "(50)".
		if (calc == QuestionType.MoodleCalculated_Multi && printmode.ergebnis()) {
			if (fraction > 99.9) {
				ret += Tex.minipage("(x)", "10mm");
			} else {
				if (fraction < 0.1) {
					ret += Tex.minipage("( )", "10mm");
				} else {
					String symb = "x";
					if (printmode.formel())
						symb = "" + (int) fraction;
					ret += Tex.minipage("(" + symb + ")", "10mm");
				}
			}
		} else if (calc == QuestionType.MoodleCalculated_Multi) {
			ret += Tex.minipage("( )", "10mm");
		} else if (printmode.ergebnis()) {
			// Other question types print the grade; adding 0.01 before truncating keeps 99.995
			// from printing as 99.
			ret += Tex.minipage("(" + (int) (fraction + 0.01) + ")", "10mm");
		}
		// For calculated answers the text is evaluated against the question variables and printed
		// in the target unit; any exception prints "Berechnungsfehler" instead.
		if (parent.getMode() == SQMODE.CALCULATED) {
			if (text.length() > 0) {
				try {
					ZielEinheit ze = new ZielEinheit(einheit, parent.getParent().getDatasetDefinitions());
					CalcErgebnis erg = getParent().getParent().GetLoesung(parent.getParent().getVars(), text, new ZielEinheit(einheit, parent.getParent().getDatasetDefinitions()),
							getToleranz());
					ret += "$" + erg.toTex(ze) + "$";
				} catch (Exception e) {
					ret += "Berechnungsfehler";
				}
			} else {
				ret += Tex.stringToTex(text, false);
			}
			// The ± tolerance is added only for a positive tolerance and not in multiple choice.
			if (getDoubleTolerance() > 0 && calc != QuestionType.MoodleCalculated_Multi) {
				ret += " $\\pm$ " + Tex.stringToTex(tolerance, false);
			}
		} else {
			wd = "0.5\\textwidth";
			String rule = "";
			if (calc == QuestionType.MoodleCalculated_Multi)
				rule = "";
			else
				rule = "\\rule{0mm}{0mm}\\\\";
			ret += Tex.minipage(rule + new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLnode.HTMLMODE.TEXA, null, parent.getParent(), -1), wd);
		}
		// Builds Maxima assignments "key:value$ " for every variable, only when a dataset number
		// is given.
		String angabe = "";
		if (datasetNr > -1) {
			for (String key : parent.getParent().getVars().keySet()) {
				angabe += key + ":" + parent.getParent().getVars().getString(key) + "$ ";
			}
		}
		// Eweiterung fuer Maxima an jedem Aufgabentext
		if (parent.getMode() == SQMODE.CALCULATED && printmode.formel()) {
			// The CalcMaxima instance serves both blocks below and is closed after them.
			CalcMaxima m = new CalcMaxima(CalcMaxima.PARSER.MAXIMA,parent.getParent().isUseSymbolicMode(),parent.getParent());
			if (angabe.replaceAll("\\s", "").length() > 0) {
				ret+=  "\n\n" + Tex.skip(10)+" \\begin{minipage}{0.9\\textwidth}\\color{blue}";
				ret+=  m.maximaToTex(angabe,parent.getParent().getVars(), parent.getParent());
				ret+=  "\\end{minipage}";
			}
			
			if (maxima.replaceAll("\\s", "").length() > 0) {
				ret+=  "\n\n" + Tex.skip(10)+" \\begin{minipage}{0.9\\textwidth}\\color{blue}";
				ret+=  m.maximaToTex(maxima,parent.getParent().getVars(), parent.getParent());
				ret+=  "\\end{minipage}";
			} else if (text.length() < 80 && (text.replaceAll("\\s", "")).length() > 0) {
				ret+=  "\n\n" + Tex.skip(10)+" \\begin{minipage}{0.9\\textwidth}\\color{blue}";
				ret+=  Tex.stringToTex(text, false);
				ret+=  "\\end{minipage}";
			}
			m.close();
		}
		
		ret += "\\end{minipage}";
		return ret;
	}

	// Returns the result text for one dataset: HTML text rendered with the dataset for text or
	// multiple-choice answers, otherwise the numeric solution of the formula in text.
	public String calcAnswer(int datasetNr, QuestionType calc) {
		String ret = "";
		if (parent.getMode() == SQMODE.CALCULATED) {
			if (calc == QuestionType.MoodleCalculated_Multi) {
				ret = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLnode.HTMLMODE.TEXN, null, parent.getParent(), datasetNr);
			} else {
				// Only texts longer than one character are calculated; a single character such as
				// "5" is returned as it is, and an empty text gives "".
				if (text.length() > 1) {
					try {
						ret = ParserCache.getCache().calculate(
								text,
								parent.getParent().getVars(),
								new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG, getToleranz(), getParent().getParent())).toString();
					} catch (Exception e) {
						ret = "Berechnungsfehler";
					}
				} else
					ret = text;
			}
		} else {
			HTMLmain h = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI);
			ret = h.toString(HTMLnode.HTMLMODE.TEXN, null, parent.getParent(), datasetNr);
		}
		return ret;
	}

	// Without multiple choice the type is null, so toTEX takes the branch that prints the grade
	// when results are requested.
	public String toTEX(Tex.PRINTMODE printmode, boolean multichoice) {
		QuestionType mode = null;
		if (multichoice)
			mode = QuestionType.MoodleCalculated_Multi;
		return toTEX(-1, printmode, mode);
	}

	// Returns "" when text is numeric and then normalizes it through Werte.doubleToString;
	// otherwise returns an error message and leaves text unchanged.
	public String CheckQuestionNumeric() {
		String ret = "";

		if (!Werte.isDouble(text)) {
			ret += text + " ist nicht numerisch!!\n";
		} else {
			text = Werte.doubleToString(Double.parseDouble(text));
		}

		if (ret.length() > 0) {
			return ret;
		}
		return ret;
	}

	// Returns the first error found: a grade outside -100..100 stops at once; otherwise at least
	// one answer must be exactly 100.0, so an empty list also yields the message.
	public static String check100(List<Answer> answers) {
		String ret = "";
		boolean is100 = false;

		for (Answer item : answers) {
			if (item.fraction < -100.0 || item.fraction > 100.0) {
				return "Prozentwert ung\u00fcltig!!";
			}
			if (item.fraction == 100.0) {
				is100 = true;
			}
		}
		if (!is100) {
			return "Mindestens eine Antwort muss 100% haben!!";
		}
		return ret;
	}

	// Short syntax for one answer from the answer field: "=" for a grade above 99, "%"+grade+"%"
	// for a positive grade (50.0 gives "%50.0%"), nothing for zero or negative.
	public String toXML() {
		String ret = "";

		if (fraction > 99) {
			ret += "=";
		} else if (fraction > 0) {
			ret += "%" + fraction + "%";
		}
		ret += answer;
		// Feedback is appended after "#" only when longer than one character and not for
		// MoodleClozeCalc questions.
		if (feedback.length() > 1 && parent.getParent().getQuestionType() != QuestionType.MoodleClozeCalc) {
			ret += "#" + feedback;
		}
		return ret;
	}

	// The characters = # ~ { } are rejected because the short syntax uses them as delimiters; the
	// feedback check is skipped for MoodleClozeCalc like in toXML().
	public String CheckQuestion(SQMODE mode) {
		String ret = "";
		if (answer.matches("(?s).*[=\\#\\~\\{\\}].*")) {
			ret += "=#~{} in Antwort nicht erlaubt!";
		}
		if (feedback.matches("(?s).*[=\\#\\~\\{\\}].*") && parent.getParent().getQuestionType() != QuestionType.MoodleClozeCalc) {
			ret += "=#~{} in Feedback nicht erlaubt!";
		}
		if (fraction < 0 || fraction > 100) {
			ret += "fraction ung\u00fcltig!";
		}

		return ret;
	}

	// Writes this answer as a matching pair: text in CDATA, or an empty text tag when text is
	// empty, plus the answer tag.
	public String toXML(int t) {
		String ret = "";

		ret += XMLnode.tab(t) + "<subquestion";

		if (format.length() > 0) {
			ret += " format=" + '"' + format + '"';
		}

		ret += ">\n";
		if (text.length() < 1) {
			ret += XMLnode.tab(t + 1) + "<text/>\n";

		} else {
			ret += XMLnode.tab(t + 1) + "<text><![CDATA[" + text + "]]></text>\n";
		}
		ret += XMLnode.XMLTagText(t + 1, "answer", answer);
		ret += XMLnode.tab(t) + "</subquestion>\n";
		return ret;
	}

	public boolean isCheck() {
		if (fraction > 0)
			return true;
		else
			return false;
	}

	// Checkbox mapping onto the grade: checked is 100, unchecked is -100, and isCheck reads any
	// positive grade as checked.
	public void setCheck(boolean serverCB) {
		setFraction(serverCB ? 100 : -100);
	}

	// Any server text other than "" or "0" counts as checked.
	public boolean isServerCB() {
		return !serverTXT.equals("") && !serverTXT.equals("0");
	}

	public void setServerCB(boolean serverCB) {
		setServerTXT(serverCB ? "1" : "0");
	}

	// A positive grade requires server text "1"; a grade of zero or less requires "0" or "". The
	// grade is truncated first, so 0.5 counts as 0 and must stay unchecked.
	public boolean isAnswerOK() {
		int x = (int) this.getFraction();
		if (x > 0 && serverTXT.equals("1"))
			return true;
		else if (x <= 0 && (serverTXT.equals("0") || serverTXT.equals("")))
			return true;
		else
			return false;
	}

  public String getColorClassMatching(){
    return isAnswerMatchingOK()? "ergTrue":"ergFalse";
  }
  
  // && binds tighter than ||: correct when the submitted answer equals the stored answer, or when
  // both the submission and text are empty.
  public boolean isAnswerMatchingOK(){
    return answer.equals(answerServer) || answerServer.isEmpty() && text.isEmpty()? true:false;
  }

	public String getColorClass() {
		return isAnswerOK() ? "ergTrue" : "ergFalse";
	}

	@Override
	public int getId() {
		return id;
	}
	
	public void setId(int id){
	  this.id= id;
	}

	public SubQuestion getParent() {
		return parent;
	}

	public void setParent(SubQuestion parent) {
		this.parent = parent;
	}

	public int getGrade() {
		return (int) fraction;
	}

	public void setGrade(int grade) {
		setFraction(grade);
	}

	public String getServerTXT() {
		return serverTXT;
	}
	
	public void setServerTXT(String serverTXT) {
		this.serverTXT = serverTXT;
	}

	public double getFraction() {
		return fraction;
	}

	// Reports a change only for a different value; the String overload below parses with
	// Werte.parseWert and behaves the same way.
	public void setFraction(double fraction) {
		if (this.fraction != fraction)
			setChanged();
		this.fraction = fraction;
	}

	public void setFraction(String fraction) {
		double f = Werte.parseWert(fraction);
		if (this.fraction != f)
			setChanged();
		this.fraction = f;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		if (!this.format.equals(format))
			setChanged();
		this.format = format;
	}

	@Override
	public String getText() {
		return text;
	}
	
  public String getTextUml() {
    return text;
  }

	public void setTextHtml(String textHtml) {
    this.textHtml = textHtml;
  }
	
  // Falls back to the plain text while no HTML rendering has been set.
  public String getTextHtml() {
    return textHtml!=null?textHtml:text;
  }

	// this.text must be non-null here, which field initialisers and the constructors keep.
	public void setText(String text) {
		if (!this.text.equals(text))
			setChanged();
		this.text = text;
	}

	public String getFeedback() {
		return feedback;
	}

	// Objects.equals allows either side to be null.
	public void setFeedback(String feedback) {
		if (!Objects.equals(feedback, this.feedback))
			setChanged();
		this.feedback = feedback;
	}

	public String getTolerance() {
		return tolerance;
	}

	public void setTolerance(String tolerance) {
		if (!this.tolerance.equals(tolerance))
			setChanged();
		this.tolerance = tolerance;
	}

	public int getCorrectAnswerFormat() {
		return correctAnswerFormat;
	}

	public void setCorrectAnswerFormat(int correctAnswerFormat) {
		if (this.correctAnswerFormat != correctAnswerFormat)
			setChanged();
		this.correctAnswerFormat = correctAnswerFormat;
	}

	public int getCorrectAnswerLength() {
		return correctAnswerLength;
	}

	public void setCorrectAnswerLength(int correctAnswerLength) {
		if (this.correctAnswerLength != correctAnswerLength)
			setChanged();
		this.correctAnswerLength = correctAnswerLength;
	}

	public String getMaxima() {
		return maxima;
	}

	// Besides the change flag, the question is told that its Maxima code changed; any exception
	// from that, such as a missing parent, is ignored.
	public void setMaxima(String maxima) {
		if (!this.maxima.equals(maxima)) {
			setChanged();
			try {
				parent.getParent().setMaximaChanged(true);
			} catch (Exception e) {
			}
		}
		this.maxima = maxima;
	}

	public String getAnswer() {
		return answer;
	}
	
	public String getAnswerImg() {
		return answerImg;
	}

	// The argument must not be null, as equals is called on it.
	public void setAnswer(String answer) {
		if (!answer.equals(this.answer))
			setChanged();
		this.answer = answer;
	}

	@Override
	public String toString() {
		return answer + "," + answerServer + "," + text;
	}

	public String getEinheit() {
		return einheit;
	}

	// Builds the target unit from einheit and the question's dataset definitions and sets its
	// formula symbol when the trimmed maxima is a bare or opt-wrapped identifier.
	public ZielEinheit getZielEinheit() {
	  ZielEinheit ze = new ZielEinheit(einheit,parent.getParent().getDatasetDefinitions());
		String maxima = getMaxima().trim();
		Matcher m;
		if ((m=pFZ.matcher(maxima)).find()) {
			ze.setFormelZeichen(m.group("fz"));
		} else 
			if ((m=pFZopt.matcher(maxima)).find()) {
				ze.setFormelZeichen(m.group("fz"));
		}
		return ze;
	}
	
	// For calculated and numerical question types the question's unit list is replaced by this
	// single unit with factor 1.
	public void setEinheit(String einheit) {
		if (!Objects.equals(einheit, this.einheit)) {
			QuestionType qTyp=parent.getParent().getQuestionType();
			if (qTyp == QuestionType.MoodleCalculated || qTyp == QuestionType.MoodleCalculated_Multi || qTyp == QuestionType.MoodleCalculated_Simple || qTyp == QuestionType.MoodleNumerical) {
			  List<MoodleUnit> ul = new ArrayList<MoodleUnit>(); 
				ul.add(new MoodleUnit(einheit, 1));
				parent.getParent().setUnitList(ul);
			}
			setChanged();
		}
		this.einheit = einheit;
	}

	public CalcErgebnis getErg() {
		return erg;
	}

	public void setErg(CalcErgebnis erg) {
		this.erg = erg;
	}

	// A new CalcToleranz is parsed from the tolerance string on each call, so it always reflects
	// the current value.
	public CalcToleranz getToleranz() {
		return new CalcToleranz(tolerance);
	}

	public String getServerTxtHtml() {
		return serverTxtHtml;
	}

	public void setServerTxtHtml(String serverTxtHtml) {
		this.serverTxtHtml = serverTxtHtml;
	}

	public void setAnswerServer(String answerServer) {
		this.answerServer = answerServer;
	}
	
	public String getAnswerServer() {
		return answerServer;
	}

	public void setAnswerServerImg(String answerServerImg) {
		this.answerServerImg = answerServerImg;
	}
	
	public String getAnswerServerImg() {
		return answerServerImg;
	}

	public void setAnswerImg(String answerImg) {
		this.answerImg = answerImg;	
	}
}
