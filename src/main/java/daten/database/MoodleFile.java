package daten.database;

import daten.tools.html.HTMLParser;
import daten.tools.tex.TexPrintContext;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLnode.XMLMODE;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.config.ConfigApplication;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A file (mostly an image) of a MoodleText. The text refers to it by its position with
 * &lt;IMGn&gt;. The content lies in the shared Image row, keyed by its md5.
 */
@Entity
@Table(name = "moodleFile")
public class MoodleFile implements Serializable {
	private static final long serialVersionUID = 1L;

	// Attributes of an img tag that are kept; src is always written anew.
	private static final Pattern pAttr = Pattern.compile("([a-zA-Z]+)\\s*=\\s*\"([^\"]*)\"");

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@ManyToOne
	@JoinColumn(name = "idMoodleText")
	@CascadeOnDelete
	private MoodleText parent;

	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "idImage")
	private Image image = new Image();

	private String filename = "";

	@Column(length = 10)
	private String fileExtention = "";

	private String tagAlt = "";
	private String tagTitle = "";
	@Column(length = 20)
	private String tagWidth = "";
	@Column(length = 20)
	private String tagHeight = "";
	private String tagStyle = "";
	// Breite in Prozent, die der Editor beim Austausch der Datei übernimmt
	private int breite = 100;

	// Path of the copy written by tmpimg for LaTeX.
	@Transient
	private String tmpFile = "";

	public MoodleFile() {
	}

	public MoodleFile(MoodleText parent) {
		this.parent = parent;
	}

	/**
	 * File from an inline image. A leading comma of base64 (as left by "base64," in a data URL) is
	 * dropped; tags are the attributes of the img tag.
	 */
	public MoodleFile(MoodleText parent, String filename, String base64, String tags, boolean saveToDisk) {
		this.parent = parent;
		setFilename(filename);
		if (base64 != null && base64.startsWith(","))
			base64 = base64.substring(1);
		image.setInhalt(base64, saveToDisk);
		setImgTag(tags);
	}

	/**
	 * Reads a Moodle file element: &lt;file name="a.png" path="/" encoding="base64"&gt;...&lt;/file&gt;.
	 * Without a name the file takes the xmlId-th name referenced in the text (srcFiles), else
	 * "B"+xmlId. In sql mode the element names the Image row by md5 and ext instead of holding the
	 * content.
	 */
	public MoodleFile(MoodleText parent, Node n, XMLMODE xmlMode, int xmlId, Vector<String> srcFiles) {
		this.parent = parent;
		String name = "", md5 = "", ext = "";
		NamedNodeMap attr = n.getAttributes();
		for (int j = 0; j < attr.getLength(); j++) {
			name = XMLnode.NodeImportAttribut(name, attr.item(j), "name");
			md5 = XMLnode.NodeImportAttribut(md5, attr.item(j), "md5");
			ext = XMLnode.NodeImportAttribut(ext, attr.item(j), "ext");
		}
		if (name.length() == 0)
			name = (srcFiles != null && xmlId >= 1 && xmlId <= srcFiles.size()) ? HTMLParser.URLtoString(srcFiles.get(xmlId - 1)) : "B" + xmlId;
		setFilename(name);
		String content = n.getTextContent() == null ? "" : n.getTextContent().trim();
		if (content.length() > 0)
			image.setInhalt(content, true);
		else if (xmlMode == XMLMODE.sql && md5.length() > 0) {
			image.setMd5(md5);
			image.setExtension(ext);
		}
	}

	/**
	 * Reads the format written by toLettoXML.
	 */
	public MoodleFile(MoodleText parent, Node n) {
		this.parent = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			id = XMLnode.NodeImportLong(id, x, "id");
			filename = XMLnode.LettoImportCData(filename, x, "filename");
			fileExtention = XMLnode.LettoImportCData(fileExtention, x, "fileExtention");
			tagAlt = XMLnode.LettoImportCData(tagAlt, x, "tagAlt");
			tagTitle = XMLnode.LettoImportCData(tagTitle, x, "tagTitle");
			tagWidth = XMLnode.LettoImportCData(tagWidth, x, "tagWidth");
			tagHeight = XMLnode.LettoImportCData(tagHeight, x, "tagHeight");
			tagStyle = XMLnode.LettoImportCData(tagStyle, x, "tagStyle");
			if (x.getNodeName().equals("image") && x.getNodeType() == Node.ELEMENT_NODE)
				image = new Image(this, x);
		}
	}

	/**
	 * Copy without id and parent; the content and the script (a freehand drawing's state) are copied
	 * into a new Image object, so changing the copy (as the export does) leaves the stored image alone.
	 */
	@Override
	public MoodleFile clone() {
		MoodleFile ret = new MoodleFile(parent);
		ret.image = image == null ? new Image() : image.clone();
		if (image != null)
			ret.image.setJavascript(image.getJavascript());
		ret.filename = filename;
		ret.fileExtention = fileExtention;
		ret.tagAlt = tagAlt;
		ret.tagTitle = tagTitle;
		ret.tagWidth = tagWidth;
		ret.tagHeight = tagHeight;
		ret.tagStyle = tagStyle;
		return ret;
	}

	public String toLettoXML(int tabs) {
		String ret = XMLnode.tab(tabs) + "<file>\n";
		ret += XMLnode.XMLInt(tabs + 1, "id", id);
		ret += XMLnode.XMLCData(tabs + 1, "filename", filename);
		ret += XMLnode.XMLCData(tabs + 1, "fileExtention", fileExtention);
		ret += XMLnode.XMLCData(tabs + 1, "tagAlt", tagAlt);
		ret += XMLnode.XMLCData(tabs + 1, "tagTitle", tagTitle);
		ret += XMLnode.XMLCData(tabs + 1, "tagWidth", tagWidth);
		ret += XMLnode.XMLCData(tabs + 1, "tagHeight", tagHeight);
		ret += XMLnode.XMLCData(tabs + 1, "tagStyle", tagStyle);
		ret += XMLnode.tab(tabs + 1) + "<image md5=\"" + image.getMd5() + "\" ext=\"" + image.getExtension() + "\" idUser=\"" + image.getIdUser()
				+ "\" revLoc=\"" + image.getRevNrLocal() + "\" revSer=\"" + image.getRevNrServer() + "\">\n";
		ret += XMLnode.XMLCData(tabs + 2, "inhalt", image.getInhalt());
		ret += XMLnode.tab(tabs + 1) + "</image>\n";
		ret += XMLnode.tab(tabs) + "</file>\n";
		return ret;
	}

	public String toXML(int tabs, XMLMODE xmlMode) {
		return XMLnode.tab(tabs) + "<file name=\"" + HTMLParser.StringToXML(filename) + "\" path=\"/\" encoding=\"base64\">" + image.getInhalt() + "</file>\n";
	}

	// The content stays in the database; only the reference to the Image row is written.
	public String toXMLSQL(int tabs) {
		return XMLnode.tab(tabs) + "<file name=\"" + HTMLParser.StringToXML(filename) + "\" md5=\"" + image.getMd5() + "\" ext=\"" + image.getExtension() + "\"/>\n";
	}

	/**
	 * HTML img tag of the image. With base64 the content is inlined as data URL, else the web path
	 * is used when one is configured. Types a browser cannot show (pdf, bmp) are rendered to PNG.
	 * Without BildAngaben the stored tag attributes give the size.
	 */
	public String getImageWeb(BildAngaben ba, boolean base64) {
		String src;
		String typ = getFileType().toLowerCase();
		if (!base64 && ConfigApplication.imageFiles != null)
			src = image.getWebPath();
		else if (typ.equals("pdf") || typ.equals("bmp"))
			src = "data:image/png;base64," + pngBase64();
		else
			src = "data:" + mimeType(typ) + ";base64," + image.getInhalt();
		String size = ba != null ? " style=\"width:" + ba.getBreitenAng() + "\"" : getImgTag();
		return "<img src=\"" + src + "\"" + size + " />";
	}

	private static String mimeType(String typ) {
		switch (typ) {
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "svg":
			return "image/svg+xml";
		default:
			return "image/" + typ;
		}
	}

	private String pngBase64() {
		byte[] png = toPng();
		return png == null ? "" : Base64.getEncoder().encodeToString(png);
	}

	private byte[] toPng() {
		BufferedImage b = image.getBufferedImage();
		if (b == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(b, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes the image beside the tex file of the context, named by its md5, for \includegraphics.
	 * png, jpg and pdf are written as they are, other types as PNG. On failure getTmpFile is "".
	 */
	public void tmpimg(TexPrintContext context) {
		tmpFile = "";
		try {
			File dir = null;
			if (context != null && context.getFilename() != null)
				dir = new File(context.getFilename()).getAbsoluteFile().getParentFile();
			if (dir == null)
				dir = new File(System.getProperty("java.io.tmpdir"));
			String typ = getFileType().toLowerCase();
			byte[] data;
			if (typ.equals("png") || typ.equals("jpg") || typ.equals("jpeg") || typ.equals("pdf"))
				data = Base64.getMimeDecoder().decode(image.getInhalt());
			else {
				data = toPng();
				typ = "png";
			}
			if (data == null)
				return;
			File f = new File(dir, image.getMd5().replaceAll("[^0-9a-zA-Z]", "") + "." + typ);
			Files.write(f.toPath(), data);
			tmpFile = f.getAbsolutePath();
		} catch (IOException | IllegalArgumentException e) {
			tmpFile = "";
		}
	}

	/**
	 * LaTeX size option from the width attribute: "50%" gives [width=0.5\textwidth], "200" or
	 * "200px" gives [width=200px], no width gives "".
	 */
	public String getImgSizeTex() {
		Matcher m = Pattern.compile("^\\s*([0-9.]+)\\s*(%|px)?\\s*$").matcher(tagWidth == null ? "" : tagWidth);
		if (!m.find())
			return "";
		if ("%".equals(m.group(2)))
			return "[width=" + Double.parseDouble(m.group(1)) / 100 + "\\textwidth]";
		return "[width=" + m.group(1) + "px]";
	}

	/**
	 * The kept attributes as they follow src in an img tag, e.g. ' alt="x" width="50%"'.
	 */
	public String getImgTag() {
		String ret = "";
		ret += attr("alt", tagAlt);
		ret += attr("title", tagTitle);
		ret += attr("width", tagWidth);
		ret += attr("height", tagHeight);
		ret += attr("style", tagStyle);
		return ret;
	}

	private static String attr(String name, String value) {
		return value == null || value.isEmpty() ? "" : " " + name + "=\"" + value + "\"";
	}

	/**
	 * Takes alt, title, width, height and style from a whole img tag or from its attributes.
	 */
	public void setImgTag(String imgTag) {
		tagAlt = tagTitle = tagWidth = tagHeight = tagStyle = "";
		if (imgTag == null)
			return;
		Matcher m = pAttr.matcher(imgTag);
		while (m.find()) {
			String v = m.group(2);
			switch (m.group(1).toLowerCase()) {
			case "alt":
				tagAlt = v;
				break;
			case "title":
				tagTitle = v;
				break;
			case "width":
				tagWidth = v;
				break;
			case "height":
				tagHeight = v;
				break;
			case "style":
				tagStyle = v;
				break;
			}
		}
	}

	@Override
	public String toString() {
		return "MoodleFile[" + filename + "]";
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Also sets the file type, and the image extension, from the name's extension.
	 */
	public void setFilename(String filename) {
		this.filename = filename == null ? "" : filename;
		Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(this.filename);
		if (m.find()) {
			fileExtention = m.group(1).toLowerCase();
			image.setExtension(fileExtention);
		}
	}

	public String getFileType() {
		if (fileExtention.isEmpty() && image != null && image.getExtension() != null)
			return image.getExtension();
		return fileExtention;
	}

	public Image getImage() {
		return image;
	}

	public void setParent(MoodleText parent) {
		this.parent = parent;
	}

	public MoodleText getParent() {
		return parent;
	}

	/** Inhalt als Base64 */
	public void setImage(String base64, boolean saveToDisk) {
		image.setInhalt(base64, saveToDisk);
	}

	public BufferedImage getBufferedImage() {
		return image.getBufferedImage();
	}

	public String getFileExtention() {
		return fileExtention;
	}

	public void setFileExtention(String fileExtention) {
		this.fileExtention = fileExtention;
		image.setExtension(fileExtention);
	}

	public int getBreite() {
		return breite;
	}

	public void setBreite(int breite) {
		this.breite = breite;
	}

	public String getTagAlt() {
		return tagAlt;
	}

	public void setTagAlt(String tagAlt) {
		this.tagAlt = tagAlt;
	}

	public String getTagTitle() {
		return tagTitle;
	}

	public void setTagTitle(String tagTitle) {
		this.tagTitle = tagTitle;
	}

	public String getTagWidth() {
		return tagWidth;
	}

	public void setTagWidth(String tagWidth) {
		this.tagWidth = tagWidth;
	}

	public String getTagHeight() {
		return tagHeight;
	}

	public void setTagHeight(String tagHeight) {
		this.tagHeight = tagHeight;
	}

	public String getTagStyle() {
		return tagStyle;
	}

	public void setTagStyle(String tagStyle) {
		this.tagStyle = tagStyle;
	}

	public String getTmpFile() {
		return tmpFile;
	}
}
