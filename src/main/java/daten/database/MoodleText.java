/*
 * MoodleText is a persisted question text: a format, an HTML text and an ordered list of
 * MoodleFile attachments. The text refers to these files through <IMGn> placeholders, where n is
 * the file's index in the list. The two Node constructors import from Moodle XML or from LETTO
 * XML. The Moodle import turns plugin-file and inline base64 image tags into files and
 * placeholders. setText, setHTMLnode and getHTMLnode keep the text in GUI-normalized form next to
 * a cached parsed tree, which toXML, CheckQuestion and getMoodleImages render from. Edits through
 * the add, remove and setText paths notify the parent Question, and transient preview fields
 * support the PrimeFaces image and freehand dialogs.
 */
package daten.database;

import static daten.tools.xml.XMLnode.LettoImportCData;
import static daten.tools.xml.XMLnode.NodeImportAttribut;
import static daten.tools.xml.XMLnode.NodeImportMoodleFiles;
import static daten.tools.xml.XMLnode.NodeImportText;
import static daten.tools.xml.XMLnode.XMLCData;
import static daten.tools.xml.XMLnode.XMLFiles;
import static daten.tools.xml.XMLnode.XMLFilesSQL;
import static daten.tools.xml.XMLnode.XMLXHTML;
import static daten.tools.xml.XMLnode.tab;

import daten.tools.Cmd;
import daten.tools.RegExp;
import daten.tools.html.HTMLParser;
import daten.tools.html.HTMLParser.HTMLPARSEMODE;
import daten.tools.html.HTMLmain;
import daten.tools.html.HTMLnode.HTMLMODE;
import daten.tools.tex.TexPrintContext;
import daten.tools.xml.XMLnode.XMLMODE;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.MatchResult;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.components.Msg;

import org.primefaces.PrimeFaces;
import org.primefaces.event.SelectEvent;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Moodle-Texte werden innerhalb einer Frage verwendet.</p>
 * <p>Ein Moodle-Text besteht immer aus einem Text und einer Liste von Moodle-Files. In diesem Text
 * kann auf die Moodle-Files über die Tags <code>&lt;IMG1&gt;</code> Bezug genommen
 * werden.</p>
 */
@Entity
@Table(name = "moodleText")
@NamedQueries({@NamedQuery(name = "MoodleText.findAll", query = "SELECT t FROM MoodleText t"),
		@NamedQuery(name = "MoodleText.findNotEmpty", query = "SELECT t FROM MoodleText t where length(t.text) > 0")})
public class MoodleText implements Serializable, Changeable {
	private static final long serialVersionUID = 1L;

	// Primary key, generated by the persistence provider; the id attribute of LETTO XML can also
	// set it, as can clone(parent, true).
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	// Owning question; most mutators call parent.setChanged(), so they expect this to be set.
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "idQuestion")
	@CascadeOnDelete
	private Question parent;

	// The persisted order column keeps the list positions stable, and those positions are the n of
	// the <IMGn> placeholders in text, so reordering or removing entries changes which file a
	// placeholder resolves to.
	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<MoodleFile> files = new Vector<>();

	@Column(length = 40)
	private String format = "";

	@Lob
	private String text = "";

	// Not persisted; filled by initCKEditorValue and read only by setTextEditor for the first text
	// of a cloze question.
	@Transient
	private String questionText = "";

	// Cached parse of text; it is null after loading from the database, and getHTMLnode rebuilds
	// it on demand.
	@Transient
	private HTMLmain htmlnode = null;

	public void initCKEditorValue(String questionText) {
		this.questionText = questionText;
	}

	// Goes through setText so that htmlnode is built even for the empty text.
	private void ini() {
		format = "html";
		setText("");
	}

	// Used by JPA; it leaves format empty and htmlnode null until the first getHTMLnode call.
	public MoodleText() {
	}

	public MoodleText(Question parent) {
		this.parent = parent;
		ini();
	}

	public MoodleText(Question parent, String text) {
		this.parent = parent;
		ini();
		setText(text);
	}

	public MoodleText(Question parent, String format, String text) {
		this.parent = parent;
		ini();
		// The explicit format overrides the "html" set by ini.
		this.format = format;
		setText(text);
	}

	// Imports a Moodle XML text node: it reads the format attribute, concatenates the text
	// content, imports the file children, and then rewrites the image tags into <IMGn>
	// placeholders.
	public MoodleText(Question parent, Node n, XMLMODE XMLmode) {
		this.parent = parent;
		ini();
		String text = "";
		NamedNodeMap attr = n.getAttributes();
		for (int j = 0; j < attr.getLength(); j++) {
			format = NodeImportAttribut(format, attr.item(j), "format");
		}
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) // suche inhalt
			text = NodeImportText(text, c.item(i));
		Vector<String> srcFiles = new Vector<String>();
		// Collects the file names referenced via @@PLUGINFILE@@ so that NodeImportMoodleFiles
		// receives them together with the next file number.
		for (MatchResult r : RegExp.findMatches("\\<img[^\\>]+src\\=\"\\@\\@PLUGINFILE\\@\\@\\/([^\"]+)\"[^\\>]*\\>", text))
			srcFiles.add(r.group(1));
		for (int i = 0; i < c.getLength(); i++) {
			Node quest = c.item(i);
			NodeImportMoodleFiles(this, files, quest, "file", XMLmode, files.size() + 1, srcFiles);
		}
		int pos = 0;
		String s = "";
		// Each plugin image tag becomes <IMGi>, with i the zero-based index of the file whose name
		// equals the decoded path; e.g. with files [a.png, p.png], text x<img
		// src="@@PLUGINFILE@@/p.png">y becomes x<IMG1>y.
		for (MatchResult r : RegExp.findMatches("\\<img[^\\>]+src\\=\"\\@\\@PLUGINFILE\\@\\@\\/([^\"]+)\"[^\\>]*\\>", text)) {
			s += text.substring(pos, r.start());
			String imgtag = r.group(0);
			String fn = r.group(1);
			fn = HTMLParser.URLtoString(fn);
			int i = -1;
			int inr = -1;
			// There is no break, so if several files share the name, every one of them gets the
			// original tag, and the placeholder uses the last one's index.
			for (MoodleFile f : files) {
				i++;
				if (fn.equals(f.getFilename())) {
					inr = i;
					f.setImgTag(imgtag);
				}
			}
			// An unmatched tag is dropped from the text entirely, since neither it nor a
			// placeholder is appended; only a console message remains.
			if (inr == -1)
				System.out.println("Bild " + fn + " kann nicht geladen werden!");
			else
				s += "<IMG" + inr + ">";
			pos = r.end();
		}
		s += text.substring(pos);
		text = s;
		s = "";
		pos = 0; // base64-codierte Bilder als Moodle-Files übernehmen
		// Inline data-URI images become new files named B<index>.<extension>, with the placeholder
		// written before the add; e.g. with 2 files, a png data image becomes <IMG2> and file
		// B2.png. Group 3 keeps the tag's remaining attributes.
		for (MatchResult r : RegExp.findMatches("\\<img[^\\>]+src\\=\"data\\:image\\/([^\\;]+)\\;base64([^\"]+)\"([^\\>]*)>", text)) {
			String extension = r.group(1);
			String base64 = r.group(2);
			String tags = r.group(3);
			String filename = "B" + files.size() + "." + extension;
			s += text.substring(pos, r.start());
			s += "<IMG" + files.size() + ">";
			files.add(new MoodleFile(this, filename, base64, tags, true));
			pos = r.end();
		}
		s += text.substring(pos);
		text = s;

		// Stores a clone of the parsed tree and replaces text with its GUI rendering.
		setHTMLnode(new HTMLmain(text, HTMLPARSEMODE.XML));
	}

	@Override
	public MoodleText clone() {
		MoodleText ret = new MoodleText(parent);
		ret.format = format;
		ret.setText(getText());
		for (MoodleFile f : files)
			ret.files.add(f.clone());
		return ret;
	}

	// Copies the text verbatim without setText, so there is no normalization and no change notice;
	// the cloned files are re-parented to the new text, and the database id is kept only when
	// cloneID is true.
	public MoodleText clone(Question parent, boolean cloneID) {
		MoodleText ret = new MoodleText(parent);
		ret.format = format;
		ret.text = text;
		ret.htmlnode = null; // wird beim nächsten Zugriff aus text neu erzeugt
		for (MoodleFile f : files) {
			MoodleFile nf = f.clone();
			ret.files.add(nf);
			nf.setParent(ret);
		}
		if (cloneID)
			ret.id = id;
		return ret;
	}

	public MoodleText clone(Question parent) {
		return clone(parent, false);
	}

	// Reads the <text> element written by toLettoXML: art is ignored, and id must parse as a long
	// or Long.parseLong throws. This constructor does not call ini, so format stays empty unless
	// the attribute is present.
	public MoodleText(Question parent, Node n) {
		this.parent = parent;
		NamedNodeMap attr_list = n.getAttributes();
		for (int i = 0; i < attr_list.getLength(); i++) {
			if (attr_list.item(i).getNodeType() == Node.ATTRIBUTE_NODE) {
				String name = attr_list.item(i).getNodeName();
				String value = attr_list.item(i).getNodeValue();
				switch (name) {
				case "art":
					break;
				case "format":
					format = value;
					break;
				case "id":
					id = Long.parseLong(value);
					break;
				}
			}
		}
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node quest = c.item(i);
			setText(LettoImportCData(getText(), quest, "inhalt"));
			if (quest.getNodeName().equals("file")) {
				if (n.getNodeType() == Node.ELEMENT_NODE)
					files.add(new MoodleFile(this, quest));
			}
		}
	}

	/**
	 * <p>
	 * Liefert eine XML-Repräsentation für einen COL-File-Export. Der Text wird
	 * im HTML-Format ausgegeben.
	 * </p>
	 */
	public String toLettoXML(int tabs, String textart) {
		String ret = "";
		// Without files, the inhalt CDATA follows the opening tag on the same line; with files,
		// the content and each file go on their own indented lines.
		ret = tab(tabs) + "<text art=\"" + textart + "\" id=\"" + id + "\" format=\"" + format + "\">";
		if (files.size() > 0)
			ret += "\n" + tab(tabs + 1);
		ret += XMLCData(tabs, "inhalt", getText()); // als CData
		if (files.size() > 0)
			ret += "\n";

		for (MoodleFile f : files) {
			ret += f.toLettoXML(tabs + 1);
		}
		if (files.size() > 0)
			ret += tab(tabs);
		ret += "</text>\n";
		return ret;
	}

	public String toXML(int t, String name, List<SubQuestion> questions, XMLMODE XMLmode) {
		// A dataset number of -1 means no dataset is substituted.
		return toXML(t, name, questions, XMLmode, -1);
	}

	public String toXML(int t, String name, List<SubQuestion> questions, XMLMODE XMLmode, int datasetNr) {
		String ret = "";
		ret += tab(t) + "<" + name;
		if (format.length() > 0)
			ret += " format=\"" + format + "\"";
		ret += ">\n";
		Vector<MoodleFile> moodlefiles = new Vector<>();

		// Works on clones, renaming those with an empty name to bild<nr>.<type> and those
		// repeating an earlier original name to bild<nr>-<name>.<type>; e.g. two files a.png give
		// a.png and bild1-a.png.<type>.
		int nr = 0;
		for (MoodleFile f : files) {
			f = f.clone();
			moodlefiles.add(f);
			boolean dop = false;
			for (int j = 0; j < nr; j++)
				if (f.getFilename().equals(files.get(j).getFilename()))
					dop = true;
			if (f.getFilename().length() < 1)
				f.setFilename("bild" + nr + "." + f.getFileType());
			else if (dop)
				f.setFilename("bild" + nr + "-" + f.getFilename() + "." + f.getFileType());
			nr++;
		}
		String s = "";

		// For Moodle and standard export, each PDF entry is replaced by an SVG rendering, or by a
		// JPG when SVG conversion returns null. The counter used for the new names bild1, bild2, …
		// counts PDFs only.
		if (XMLmode == XMLMODE.moodle || XMLmode == XMLMODE.standard) {
			// Spezialbehandlung bei PDF
			nr = 0;
			for (MoodleFile f : moodlefiles) {
				if (f.getFileType().equals("pdf")) {
					String bild = Cmd.convertPDFtoSVG(f.getImage().getInhalt());
					if (bild == null) {
						f.setFilename("bild" + (++nr) + ".jpg");
						f.getImage().setInhalt(Cmd.pdftojpgB64(f.getImage().getInhalt(), 0), true); // gleich JPG wandeln
					} else {
						f.setFilename("bild" + (++nr) + ".svg");
						f.getImage().setInhalt(bild, true);
					}
				}
			}
		}
		switch (XMLmode) {
		case letto:
		case sql:
			// Cloze-calc questions are rendered without the parent question in LETTO and SQL mode.
			if (parent.getQuestionType() == QuestionType.MoodleClozeCalc)
				s = this.getHTMLnode().toString(HTMLMODE.XML, moodlefiles, null, -1);
			else
				s = this.getHTMLnode().toString(HTMLMODE.XML, moodlefiles, parent, -1);

			if (s.length() < 1) { // leerer Text
				ret += tab(t + 1) + "<text/>\n";
			} else
				ret += XMLCData(t + 1, "text", s); // als CData
			break;
		case moodle:
			s = this.getHTMLnode().toString(HTMLMODE.XML, moodlefiles, parent, -1);

			// For cloze-calc questions with a dataset, every {key} is replaced by the value of
			// that variable in the parent's vars.
			if (parent.getQuestionType() == QuestionType.MoodleClozeCalc && datasetNr > -1)
				for (String key : parent.getVars().keySet())
					s = s.replaceAll("\\{" + key + "\\}", parent.getVars().getString(key));

			// An empty rendering is written as a self-closing <text/> element instead of an empty
			// CDATA block.
			if (s.length() < 1) { // leerer Text
				ret += tab(t + 1) + "<text/>\n";
			} else {
				ret += XMLCData(t + 1, "text", s); // als CData
			}
			break;
		case standard:
			// Standard mode is the only branch that renders XHTML and passes datasetNr on to the
			// tree.
			s = this.getHTMLnode().toString(HTMLMODE.XHTML, moodlefiles, parent, datasetNr);
			ret += XMLXHTML(t + 1, "text", s);
			break;
		}

		// Moodle and standard export write only the renamed copies that the text actually
		// references; SQL and LETTO export write the stored files unchanged.
		if (XMLmode == XMLMODE.moodle || XMLmode == XMLMODE.standard) {
			ret += XMLFiles(t + 1, getMoodleImages(moodlefiles), XMLmode);
		} else if (XMLmode == XMLMODE.sql)
			ret += XMLFilesSQL(t + 1, files);
		else
			ret += XMLFiles(t + 1, files, XMLmode);
		ret += tab(t) + "</" + name + ">\n";
		return ret;
	}

	public String toTEX(TexPrintContext context) {
		// When the text has no files of its own, the field is swapped to the question text's files
		// for the rendering and restored afterwards.
		List<MoodleFile> sf = files;
		if (files.size() == 0) // ohne eigene Dateien die Dateien des Fragetexts verwenden
			if (parent.getQuestionText().getFiles().size() > 0)
				files = parent.getQuestionText().getFiles();
		for (MoodleFile file : files)
			file.tmpimg(context);
		// Parses the raw text afresh instead of using the cached tree, and passes the parent's
		// MVars into the rendering.
		HTMLmain n = new HTMLmain(this.text, HTMLPARSEMODE.GUI);
		HTMLMODE htmlMode = context.getMode().getPrintmode().getHTMLMODE();
		htmlMode.context = context;
		String ret = n.toString(htmlMode, files, parent, parent.getMVars(), true);
		files = sf;
		return ret;
	}

	public String CheckQuestion(List<SubQuestion> subquestions) {
		return getHTMLnode().CheckQuestion(subquestions);
	}

	// The file is appended at the end of the list, but its placeholder is put at the front of the
	// text; e.g. with 2 files, the text becomes <IMG2><br> followed by the old text.
	public void addfilefirst(MoodleFile file) {
		files.add(file);
		setText("<IMG" + (files.size() - 1) + "><br>" + getText());
		parent.setChanged();
	}

	public void addfile(MoodleFile file) {
		files.add(file);
		parent.setChanged();
	}

	/**
	 * <p>
	 * Liefert ein Bild aus der Liste zurück.
	 * Wenn das Bild nicht vorhanden ist, wird <code>null</code> geliefert.
	 * </p>
	 *
	 * @param nr - Bildnummer
	 */
	public MoodleFile getfile(int nr) {
		// Only the upper bound is checked, so a negative nr reaches files.get and throws
		// IndexOutOfBoundsException.
		return (nr < files.size() ? files.get(nr) : null);
	}

	/**
	 * <p>
	 * Liefert die Anzahl der gespeicherten Moodle-Files zurück
	 * </p>
	 */
	public int getFilesSize() {
		return files.size();
	}

	public void removeFile(MoodleFile f) {
		files.remove(f);
		parent.setChanged();
	}

	// Later files move down one index, and the text's placeholders are not rewritten here.
	public void removeFile(int nr) {
		files.remove(nr);
		parent.setChanged();
	}

	/**
	 * <p>
	 * Liefert die Bilder aus <code>f</code>, auf die über
	 * <code>&lt;IMG&gt;</code>-Tags im Text verwiesen wird.
	 * </p>
	 */
	private Vector<MoodleFile> getMoodleImages(Vector<MoodleFile> f) {
		// Fills ret with the entries of f that the parsed tree references through its
		// placeholders.
		Vector<MoodleFile> ret = new Vector<>();
		getHTMLnode().getImages(ret, f);
		return ret;
	}

	// Adds the Image of every file, whether the text references it or not.
	public void getImages(List<Image> images) {
		for (MoodleFile f : files)
			images.add(f.getImage());
	}

	public String getText() {
		return text;
	}

	public String getTextEditor() {
		// The first text of a MoodleCloze question is edited together with its answers, which the
		// parent merges in.
		if (parent.getQuestionType() == QuestionType.MoodleCloze && parent.getMoodleTexte().indexOf(this) == 0)
			return parent.getTextWithAnswers();
		return text;
	}

	public void setTextEditor(String txt) {
		// In that case the argument is ignored: the parent rebuilds its subquestions from the text
		// captured by initCKEditorValue and returns the text to store.
		if (parent.getQuestionType() == QuestionType.MoodleCloze && parent.getMoodleTexte().indexOf(this) == 0) {
			String text = parent.setSubQuestionsFromText(this.questionText);
			setText(text);
		} else
			setText(txt);
	}

	// Raw assignment: no normalization, no change notice, and htmlnode is left as it was.
	public void setText1(String text) {
		this.text = text;
	}

	// Text is trimmed, any run of "$" collapses to one ("$$$" becomes "$"), &deg; becomes "°", and
	// the result is stored in its GUI-normalized form.
	public void setText(String text) {
		String oldtext = this.text;
		text = text.trim();
		if (text.length() >= 0) {
			text = text.replaceAll("\\$\\$*", "\\$"); // deckt auch $$$ ab
			text = text.replaceAll("&deg;", "°");
			htmlnode = new HTMLmain(text, HTMLPARSEMODE.GUI);
			this.text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
		}
		// The change check compares the old stored text with the trimmed, substituted input, not
		// with the normalized result.
		if (oldtext == null)
			parent.setChanged();
		else if (!oldtext.equals(text) && parent != null)
			parent.setChanged();
	}

	// Parsing also rewrites text into GUI form, without a change notice. A clone is returned so
	// that callers cannot alter the cached tree.
	private HTMLmain getHTMLnode() {
		if (htmlnode == null) { // wenn aus DB gelesen, ist htmlnode null
			htmlnode = new HTMLmain(text, HTMLPARSEMODE.GUI);
			text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
		}
		return htmlnode.clone();
	}

	// Returns the resulting normalized text; the parent is notified only when that text differs
	// and a parent exists.
	private String setHTMLnode(HTMLmain h) {
		String oldtext = text;
		this.htmlnode = h.clone();
		text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
		if (!oldtext.equals(text) && parent != null)
			parent.setChanged();
		return getText();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<MoodleFile> getFiles() {
		return files;
	}

	public void setFiles(List<MoodleFile> files) {
		this.files = files;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String toString() {
		return "MoodleText[text=" + getText() + ", files=" + Question.getListString(files) + ", format=" + format + "]";
	}

	// Delegates to the parent, so it needs one to be set.
	@Override
	public void setChanged() {
		parent.setChanged();
	}

	// Result of importFile; it is an inner class, so each instance belongs to a MoodleText.
	public class ImportInfo {
		private String msg = ""; // Meldung für den Aufrufer
		private String insGui = ""; // Kennung eines neu angehängten Bildes für die GUI

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getInsGui() {
			return insGui;
		}

		public void setInsGui(String insGui) {
			this.insGui = insGui;
		}
	}

	/**
	 * <p>
	 * Importiert eine Datei als Inhalt in den Moodle-Text. pdf-Dateien werden
	 * in SVG gewandelt.
	 * </p>
	 * <p>
	 * <code>imgNr&lt;0</code> bedeutet: Bild wird hinten angehängt
	 * </p>
	 */
	public ImportInfo importFile(java.io.File importFile, int imgNr) {
		// A file counts as an image when checkFileTyp matches one of jpg, pdf, png, svg, gif or
		// bmp.
		byte[] file = Cmd.LoadImageByte(importFile.getAbsolutePath());
		boolean isImage = Cmd.checkFileTyp(importFile, new String[] { "jpg", "pdf", "png", "svg", "gif", "bmp" });
		return importFile(file, imgNr, isImage, importFile.getName());
	}

	// Non-images are appended as plain files, with no placeholder added. For images, a negative
	// imgNr appends an empty file first and reports its GUI marker, e.g. [IMG3] with 3 existing
	// files; otherwise it fills the existing file at imgNr.
	public ImportInfo importFile(byte[] fileContent, int imgNr, boolean isImage, String name) {
		ImportInfo ret = new ImportInfo();
		if (!isImage) {
			int ImgNr = getFilesSize();
			addfile(new MoodleFile(this));
			getfile(ImgNr).setFilename(name);
			getfile(ImgNr).getImage().setInhalt(fileContent);
			ret.setMsg("Datei zu Moodle-Files hinzugefügt");
		} else {
			if (imgNr < 0) {
				imgNr = getFilesSize();
				addfile(new MoodleFile(this));
				ret.setInsGui("[IMG" + imgNr + "]");
			}
			String typ = Cmd.getFileTyp(name);
			// PDF content is converted to SVG and keeps its name with .svg appended, e.g. plan.pdf
			// becomes plan.pdf.svg.
			if (typ.toLowerCase().equals("pdf")) {
				fileContent = Cmd.convertPDFtoSVG(fileContent);
				getfile(imgNr).getImage().setInhalt(fileContent);
				getfile(imgNr).setFilename(name + ".svg");
			} else {
				getfile(imgNr).setFilename(name);
				getfile(imgNr).getImage().setInhalt(fileContent);
			}
		}
		return ret;
	}

	@Transient
	private Preview imgPrev;

	@Transient
	private String imgKennung;

	public void setPreview(int nr) {
		imgPrev = new Preview(this, nr);
		imgKennung = "[IMG" + nr + "]";
	}

	public void setPreview(MoodleFile img, String imgKennung) {
		imgPrev = new Preview(img);
		this.imgKennung = imgKennung;
	}

	public void clearPreview() {
		imgPrev = null;
		imgKennung = "";
	}

	// Returns false only when a preview exists and its marker equals the argument.
	public boolean isChanged(String imgKennung) {
		if (imgPrev == null)
			return true;
		if (this.imgKennung == null || !this.imgKennung.equals(imgKennung))
			return true;
		return false;
	}

	// A previewed image with non-empty JavaScript counts as a freehand drawing; any exception
	// while reading it yields false.
	public boolean isFreehand() {
		if (imgPrev == null)
			return false;
		try {
			return !imgPrev.getFile().getImage().getJavascript().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	// The previewed file of this text (also one chosen in the files dialog, which the preview holds
	// without its index); null when the preview shows none of its files.
	public MoodleFile getFreihand() {
		int selImage = (imgPrev != null ? files.indexOf(imgPrev.getFile()) : -1);
		try {
			return (selImage >= 0 ? files.get(selImage) : null);
		} catch (Exception e) {
			return null;
		}
	}

	// Puts the dialog's returned file in place of the previewed file at the same index, so its
	// placeholder stays valid, and then refreshes the preView and msg components; any exception is
	// reported as a save error.
	public void getFreehandImage(SelectEvent event) {
		try {
			MoodleFile f = (MoodleFile) event.getObject();
			if (f == null)
				return;
			int selImage = (imgPrev != null ? files.indexOf(imgPrev.getFile()) : -1);
			if (selImage >= 0)
				files.set(selImage, f);
			String[] upd = { "preView", "msg" };
			PrimeFaces.current().ajax().update(Arrays.asList(upd));
		} catch (Exception e) {
			Msg.err("Fehler beim Speichern der Grafik", "");
		}
	}

	// Refuses to open without a previewed file of this text; otherwise it opens the freehand view
	// as a modal 800×500 dynamic dialog.
	public void openFreehandDialog() {
		if (getFreihand() == null) {
			Msg.err("Kein Bild gesetzt!", "Die Grafik kann nicht bearbeitet werden");
			return;
		}
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("modal", true);
		options.put("width", 800);
		options.put("height", 500);
		options.put("contentWidth", "100%");
		options.put("contentHeight", "100%");
		options.put("headerElement", "customheader");
		PrimeFaces.current().dialog().openDynamic("/makeLetto/dialoge/freihandDialog", options, null);
	}

	public Question getParent() {
		return parent;
	}

	public void setParent(Question parent) {
		this.parent = parent;
	}

	public String getQuestionText() {
		return questionText;
	}

	public Preview getImgPrev() {
		return imgPrev;
	}

	public void setImgPrev(Preview imgPrev) {
		this.imgPrev = imgPrev;
	}

	public String getImgKennung() {
		return imgKennung;
	}

	public void setImgKennung(String imgKennung) {
		this.imgKennung = imgKennung;
	}

}
