/*
 * Reads a Moodle quiz XML document into a tree of categories holding questions and writes such a
 * tree back out. readContentPrepare strips the $course$/ and $system$/ prefixes from the raw lines
 * before parsing. parseXMLnode then walks the question elements in document order. Category
 * entries move the shared actualCategory cursor, and every other question is added wherever that
 * cursor points, so a category entry must come before the questions it should hold.
 */
package daten.tools.xml;

import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionType;
import daten.moodle.MoodleCategoryException;
import daten.tools.Cmd;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Moodle XML Datei
 */
public class XMLfileMoodle extends XMLfile
{

	public static final String MOODLE_V1="10";
	public static final String MOODLE_V2="20";
	public static final String MOODLE_V2_SQL="21";
	public static final String MOODLE_V2_SQL_Online="22";

	/**
	 * Wurzel der eingelesenen Kategorien
	 */
	private Category rootCategory=new Category();
	
	/**
	 * Cursor into the tree that receives parsed questions; only addCategoryPath resets and moves
	 * it.
	 */
	private Category actualCategory;
	
	public XMLfileMoodle() {
		this.rootCategory.setName("");
		// Questions that appear before any category entry therefore go straight into the unnamed
		// root.
		this.actualCategory=this.rootCategory;
	}

	@Override
	public boolean checkRootElementName(String element) {
		String name=getElementName(element);
		if ("quiz".equals(name)) return true;
		return false;
	}

	@Override
	public void readContentPrepare(Vector<String> inhalt) {
		/*
		 * Das $course$/ und $system$/ in den Pfaden der Dateien entfernen
		 */
		for (int i=0;i<inhalt.size();i++) {
			// The regexes escape $ and / so that the literal prefixes are removed anywhere in each
			// line; the vector is changed in place.
			inhalt.set(i, inhalt.get(i).replaceAll("\\$course\\$\\/", "").replaceAll("\\$system\\$\\/", ""));
		}		
	}

	@Override
	public XMLsaveable parseXMLnode(Element root,XMLconfig conf) {
		// For any other root element nothing is read and the root category is returned unchanged.
		if (root.getNodeName().equals("quiz") && root.getNodeType()==Node.ELEMENT_NODE)
		{
			int i,j,k;

			/*
			 * per Default wird version 2 Moodle XML File gelesen
			 */
			conf.set("version",MOODLE_V2);

			/* Attribute des <quiz> auslesen */
			NamedNodeMap attr_quiz=root.getAttributes();
			// The default MOODLE_V2 is set first so that a mode attribute, if present, can
			// overwrite it.
			for (k=0;k<attr_quiz.getLength();k++)
			{			
				if (attr_quiz.item(k).getNodeType()==Node.ATTRIBUTE_NODE) {
					// mode "sql" selects MOODLE_V2_SQL; any other non-empty mode attribute replaces
					// the default version as written; an empty mode keeps MOODLE_V2.
					if (attr_quiz.item(k).getNodeName().equals("mode")) {
						String mode = attr_quiz.item(k).getNodeValue();
						if (mode.equals("sql"))
							conf.set("version",MOODLE_V2_SQL);
						else if (mode.length()>0)
							conf.set("version",mode);
					}
				}
				if (attr_quiz.item(k).getNodeType()==Node.ATTRIBUTE_NODE) {
					if (attr_quiz.item(k).getNodeName().equals("databaseinfo")) {
						conf.set("databaseinfo",attr_quiz.item(k).getNodeValue());
					}
				}
			}
			/*
			 * quiz untersuchen
			 */
			NodeList c = root.getChildNodes();
			for (i=0;i<c.getLength();i++)
			{
				Node node=c.item(i);
				// The type attribute decides whether the node only moves the category cursor or
				// becomes a question.
				if (node.getNodeName().equals("question") && node.getNodeType()==Node.ELEMENT_NODE) {
					NamedNodeMap attr=node.getAttributes();
					for (j=0;j<attr.getLength();j++)
					{
						if (attr.item(j).getNodeType()==Node.ATTRIBUTE_NODE) {
							if (attr.item(j).getNodeName().equals("type")) {
								/* quiz question text auslesen */
								if (attr.item(j).getNodeValue().equals("category")) {
									XMLgetCategory(node);
								} else 
								if (attr.item(j).getNodeValue().equals("test")) {
									// A test entry is handled exactly like a category entry and
									// also only moves the cursor.
									XMLgetCategory(node);
								} else
									if (!XMLgetQuestion(actualCategory,attr.item(j).getNodeValue(),node,conf.getString("version"))) {
										// Unknown types are reported on standard output and
										// skipped, so parsing continues with the next node.
										System.out.println("Fragentyp "+attr.item(j).getNodeValue()+"unbekannt!\n");										
									}
							}
						}
					}				
				}
			}
		}

		// The same root instance is returned on each call, so parsing twice with one object adds
		// to the same tree.
		return this.rootCategory;
	}
	
	/**
	 * Erzeugt aus dem Fragenknoten eine neue Frage und fuegt sie in die Kategorie ein.
	 * Liefert false, wenn der Fragentyp unbekannt ist.
	 */
	private boolean XMLgetQuestion(Category c,String type,Node n,String version) {
		QuestionType qt=QuestionType.getType(type);
		if (qt!=null) {
			c.addQuestion(new Question(qt,n,XMLnode.XMLMODE.letto,FILEVERSION.parseVersionString(version+"")));
			return true;
		}
		return false;
	}

	/**
	 * Liest den Kategoriepfad aus category/text und setzt damit die aktuelle Kategorie.
	 */
	private void XMLgetCategory(Node n) {
		NodeList c = n.getChildNodes();
		for (int i=0;i<c.getLength();i++) {
			Node cat = c.item(i);
			if (cat.getNodeName().equals("category") && cat.getNodeType()==Node.ELEMENT_NODE) {
				NodeList c1 = cat.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					Node ctext = c1.item(j);
					if (ctext.getNodeName().equals("text") && ctext.getNodeType()==Node.ELEMENT_NODE) {
						NodeList c2 = ctext.getChildNodes();
						for (int k=0;k<c2.getLength();k++) {
							// Every text or CDATA child restarts the path from the root, so with
							// several such children the last one decides the final cursor.
							if (c2.item(k).getNodeType()==Node.TEXT_NODE) this.addCategoryPath(c2.item(k).getNodeValue());
							else 
								if (c2.item(k).getNodeType()==Node.CDATA_SECTION_NODE) this.addCategoryPath(c2.item(k).getNodeValue());
						}
					}
				}
			}
		}
	}

	
	public Category addCategoryPath(String categorypath) {
		return this.addCategoryPath(categorypath, false);
	}
	
	public Category addCategoryPath(String categorypath,boolean add) {
		/**
		 * Pfad an '/' zerlegen und die Kategorien ab der Wurzel anlegen
		 */
		String ac[]=categorypath.split("/");
		// Paths are absolute: for example Top/Sub splits into Top and Sub, each passed to
		// addCategory under the previous level, leaving the cursor on Sub.
		this.actualCategory=this.rootCategory;
		try {
			for (int i=0;i<ac.length;i++) {
				boolean last=(ac.length-1==i)?add:false; //last entspricht nur dem add Parameter am Ende
				this.actualCategory=this.actualCategory.addCategory(ac[i],this.actualCategory,last);
			}
		} catch (MoodleCategoryException e) {
			System.out.println("Die Kategorie "+categorypath+" kann nicht hinzugef\u00fcgt werden!");
			// On failure the cursor stays at the last level reached before the exception, so
			// following questions go there.
			return null;
		}
				
		return this.actualCategory;
	}

	@Override
	public void toXML(XMLsaveable object, Vector<String> xml, int tabs, XMLconfig conf) {
		// Only MOODLE_V2_SQL yields mode="sql"; every other version, including one copied from a
		// mode attribute, is written with an empty mode.
		if (conf.getString("version").equals(MOODLE_V2_SQL)) xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz mode=\"sql\" databaseinfo=\""+XMLnode.escapeAttribute(conf.getString("databaseinfo"))+"\">\n");
		else xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz mode=\"\" databaseinfo=\""+XMLnode.escapeAttribute(conf.getString("databaseinfo"))+"\">\n");
		
		if (object instanceof Category) {
			((Category)object).toXML(xml, XMLnode.XMLMODE.moodle, 0);			
		}
		
		xml.add("</quiz>\n");
	}
	
	public static boolean save(Category category, String filename, String databaseInfo, XMLconfig conf) {
		XMLfileMoodle f=new XMLfileMoodle();
		// The caller's config is changed: version is forced to MOODLE_V2, so the file gets an
		// empty mode, and the given database info replaces any earlier value.
		conf.set("version", MOODLE_V2);
		conf.set("databaseinfo", databaseInfo);
		Vector<String> xml=new Vector<String>();
		try {
			// toXML writes the XML declaration itself
			f.toXML(category,xml,0,conf);	
		} catch (Exception e) {
			// Any exception while building the lines stops the save before anything is written.
			return false;
		}
		return (Cmd.writefile(xml, filename));
	}

}
