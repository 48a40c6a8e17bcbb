/*
 * Static helpers that read typed values out of DOM nodes and build indented XML text fragments.
 * The NodeImport methods share one pattern: the caller passes the current value, a child node and
 * a tag name, and gets the parsed value back only when the node is an element of that name,
 * otherwise the value unchanged. A caller can therefore run each child through several importers
 * in a row. The XML writers return strings, mostly ending in a newline, and indent them with
 * tab(). A single shared date format is used both for reading and for writing dates.
 */
package daten.tools.xml;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.math.Werte;
import daten.moodle.MoodleUnit;
import daten.tools.html.HTMLParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLnode
{
  /**
   * So soll ein normales Tab aussehen
   */
  public static String STab = "   ";
  
  /**
   * In XMLMaxima moodle, letto and sql all produce a CDATA section, while standard produces lines
   * separated by <br/>.
   */
  public enum XMLMODE {letto,moodle,standard,sql};
  
  /*
   * Generelles Datumsformat
   */
  private static SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy");
  

  public static String getStringNode(Node n)
  {
    NodeList c = n.getChildNodes();
    for (int k = 0; k < c.getLength(); k++)
    {
      // Only the first plain text child counts; CDATA children are ignored, and a node without
      // text yields the empty string.
      if (c.item(k).getNodeType() == Node.TEXT_NODE) return HTMLParser.XMLToString(c.item(k).getNodeValue());
    }
    return "";
  }

  public static String getCDataNode(Node n)
  {
    NodeList c1 = n.getChildNodes();
    for (int k = 0; k < c1.getLength(); k++)
    {
      if (c1.item(k).getNodeType() == Node.CDATA_SECTION_NODE) return HTMLParser.XMLToString(c1.item(k).getNodeValue());
    }
    return "";
  }

  public static int getBooleanNodeInt(Node n)
  {
    // The match is exact and case-sensitive: "true" and "1" give 1, while "TRUE", " true" or an
    // empty node give 0.
    if (getStringNode(n).equals("true")) return 1;
    if (getStringNode(n).equals("1")) return 1;
    return 0;
  }
  public static boolean getBooleanNode(Node n)
  {
    if (getStringNode(n).equals("true")) return true;
    if (getStringNode(n).equals("1")) return true;
    return false;
  }
  
  public static Date getDateNode(Node n)
  {
    NodeList c = n.getChildNodes();
    for (int k = 0; k < c.getLength(); k++)
    {
      // The first text child is parsed as day/month/four-digit year; if it cannot be parsed, or no
      // text child exists, the result is null.
      if (c.item(k).getNodeType() == Node.TEXT_NODE) {
          String dat=HTMLParser.XMLToString(c.item(k).getNodeValue());
          try {
        	  return dateFormat.parse(dat);
          } catch (ParseException e) {
        	  return null;
          }
      }    		  
    }
    return null;
  }


  public static int getIntNode(Node n)
  {
    int ret = 0;
    String s = "";

    try
    {
      s = getStringNode(n);
      // A missing or unparseable value is logged and yields 0, so it cannot be told apart from a
      // real 0.
      ret = Integer.parseInt(getStringNode(n));
    } catch (NumberFormatException e)
    {
      System.out.println("Integer Importfehler:" + s + " E:" + e);
    }
    return ret;
  }

  public static Long getLongNode(Node n)
  {
    long ret = 0;
    String s = "";

    try
    {
      s = getStringNode(n);
      // The primitive result is boxed on return, so the Long is never null.
      ret = Long.parseLong(getStringNode(n));
    } catch (NumberFormatException e)
    {
      System.out.println("Long Importfehler:" + s + " E:" + e);
    }
    return ret;
  }

  public static double getDoubleNode(Node n)
  {
    double ret = 0;
    String s = "";

    try
    {
      s = getStringNode(n);
      // A decimal comma fails here: "1,5" is logged and read as 0.0, while "1.5" and "1e3" parse
      // normally.
      ret = Double.parseDouble(s);
    } catch (NumberFormatException e)
    {
      System.out.println("Double Importfehler:" + s + " E:" + e);
    }
    return ret;
  }

  public static String NodeImportTagText(String inhalt, Node n, String tagName)
  {
    int j;
    // For example <name><text>Q1</text></name> with tagName "name" returns Q1; a CDATA section is
    // preferred over plain text inside <text>.
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      NodeList c1 = n.getChildNodes();
      for (j = 0; j < c1.getLength(); j++)
      {
        if (c1.item(j).getNodeName().equals("text") && c1.item(j).getNodeType() == Node.ELEMENT_NODE)
        {
          String in = getCDataNode(c1.item(j));
          if (in.length() == 0) in = getStringNode(c1.item(j));
          return in;
        }
            
      }
    }
    // This is also returned when the tag matches but has no <text> child.
    return inhalt; // original uebernehmen
  }

  public static double NodeImportDouble(double inhalt, Node n, String tagName)
  {
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      // A matching tag always replaces the value, so unparseable content overwrites the old value
      // with 0.
      return XMLnode.getDoubleNode(n);
    }
    return inhalt; // original uebernehmen
  }

  public static int NodeImportInt(int inhalt, Node n, String tagName)
  {
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      return XMLnode.getIntNode(n);
    }
    return inhalt; // original uebernehmen
  }

  public static long NodeImportLong(long inhalt, Node n, String tagName)
  {
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      return XMLnode.getLongNode(n);
    }
    return inhalt; // original uebernehmen
  }



  public static int NodeImportBoolean(int inhalt, Node n, String tagName)
  {
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      // Returns 1 or 0 for callers that keep flags as integers.
      return XMLnode.getBooleanNodeInt(n);
    }
    return inhalt; // original uebernehmen
  }

  public static boolean NodeImportBoolean(boolean inhalt, Node n, String tagName)
  {
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      return XMLnode.getBooleanNode(n);
    }
    return inhalt; // original uebernehmen
  }

  public static String NodeImportString(String inhalt, Node n, String tagName)
  {
    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
    {
      // Only plain text is read here, so content inside a CDATA section gives the empty string.
      return XMLnode.getStringNode(n);
    }
    return inhalt; // original uebernehmen
  }

  public static String NodeImportText(String inhalt, Node n) {
	    if (n.getNodeName().equals("text") && n.getNodeType() == Node.ELEMENT_NODE)
	    {
	      inhalt = getCDataNode(n);
	      // If the element has neither CDATA nor text, the value becomes the empty string rather
	      // than staying unchanged.
	      if (inhalt.length()==0) inhalt = getStringNode(n);	
	    }
	    return inhalt;  
  }
  
  public static String NodeImportCData(String inhalt, Node n, String tagName) {
	    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
	    {
	      inhalt = getCDataNode(n);
	      if (inhalt.length()==0) inhalt = getStringNode(n);	
	    }
	    return inhalt;
	}
  
  public static String LettoImportCData(String inhalt, Node n, String tagName) {
	    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
	    {
	      NodeList c = n.getChildNodes();
	      for (int k = 0; k < c.getLength(); k++)
	      {
	        // Unlike NodeImportCData, the value is returned without XMLToString decoding. An empty
	        // CDATA section wins over a following text node, and an element with no content keeps
	        // inhalt.
	        if (c.item(k).getNodeType() == Node.CDATA_SECTION_NODE) return c.item(k).getNodeValue();
	      }
	      for (int k = 0; k < c.getLength(); k++)
	      {
	        if (c.item(k).getNodeType() == Node.TEXT_NODE) return c.item(k).getNodeValue();
	      }
	      
	    }	    
	    return inhalt;
  }
  
  public static MoodleText NodeImportMoodleText(Question parent,MoodleText inhalt, Node n, String tagName,XMLMODE XMLmode) {
	    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
	    {
	      // A matching node always yields a new MoodleText, replacing the previous one.
	      return new MoodleText(parent,n,XMLmode);	    	    	
	    }	    
	    return inhalt;
}  
  
  
  public static void NodeImportMoodleFiles(MoodleText parent,List<MoodleFile> files, Node n, String tagName,XMLMODE XMLmode,int Xmlid,Vector<String> srcFiles) {
	    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE) {
	    	// Each matching node appends one more entry, so repeated tags collect several files.
	    	MoodleFile f=new MoodleFile(parent,n,XMLmode,Xmlid,srcFiles);
	    	files.add(f);	    	    	
	    }
  }
  
  public static void NodeImportMoodleTexts(Question parent,Vector<MoodleText> feld, Node n, String tagName,XMLMODE XMLmode) {
	    if (n.getNodeName().equals(tagName) && n.getNodeType() == Node.ELEMENT_NODE)
	    {
	      feld.add(new MoodleText(parent,n,XMLmode));	    	    	
	    }
  }
  
  
  
  public static String NodeImportAttribut(String inhalt, Node n, String attrName)
  {
    // Expects an attribute node, such as an item of a NamedNodeMap, not an element.
    if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.getNodeName().equals(attrName))
    {
      return n.getNodeValue();
    }
    return inhalt;
  }

  /** Text as the value of an XML attribute in double quotes: &, <, > and " are escaped */
  public static String escapeAttribute(String s)
  {
    if (s == null) return null;
    // The ampersand is replaced first; otherwise the & in a freshly written &lt; would become
    // &amp;lt;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static String tab(int x)
  {
    String ret = "";
    // With the default three-space STab, tab(2) gives six spaces; zero or a negative count gives
    // the empty string.
    for (int i = 0; i < x; i++)
      ret += STab;
    return ret;
  }

  public static String XMLString(int tabs, String tag, String s)
  {
    String ret = "";
    if (s == null) s="";
    // For example XMLString(1,"name","") gives "   <name/>\n", and null is treated like empty.
    if (s.length() < 1) ret += tab(tabs) + "<" + tag + "/>\n";
    else ret += tab(tabs) + "<" + tag + ">" + HTMLParser.StringToXML(s) + "</" + tag + ">\n";
    return ret;
  }
  
  public static String XMLInt(int tabs, String tag, long i)
  {
    String ret = "";
    ret += tab(tabs) + "<" + tag + ">" + i + "</" + tag + ">\n";
    return ret;
  }
  
  public static String XMLDate(int tabs, String tag, Date date) {
	  String ret="";
	  ret+= tab(tabs) + "<" + tag + ">" + dateFormat.format(date) + "</" + tag + ">\n";
	  return ret;
  }

  public static String XMLBoolean(int tabs, String tag, boolean b)
  {
    String ret = "";
    ret += tab(tabs) + "<" + tag + ">" + (b?"true":"false") + "</" + tag + ">\n";
    return ret;
  }

  public static String XMLDouble(int tabs, String tag, double d)
  {
    String ret = "";
    ret += tab(tabs) + "<" + tag + ">" + Werte.doubleToString(d) + "</" + tag + ">\n";
    return ret;
  }

  public static String XMLTagText(int tabs, String tag, String text)
  {
    String ret = "";
    ret += tab(tabs) + "<" + tag + ">";
    // An empty text leaves a newline before the closing tag, so "A" gives
    // <name><text>A</text></name> on one line, while empty spans two lines.
    if ((text == null)||(text.length() < 1)) ret += "<text/>\n";
    else ret += "<text>" + HTMLParser.StringToXML(text) + "</text>";
    ret += "</" + tag + ">\n";
    return ret;
  }

  public static String XMLCData(String tag, String text) {
	String ret="";
	
	// Text is inserted unchanged, since CDATA content is taken literally; no indentation or
	// newline is added.
	if ((text != null) && (text.length() >= 1))
	{
		ret+="<"+tag+"><![CDATA[";
		ret+=text;
		ret+="]]></"+tag+">";
	}
	else 
		ret+="<"+tag+"/>";
	
	return ret;
	}
  
  
  public static String XMLCData(int tabs, String tag, String text) {
	// Indented, newline-terminated form of the variant above.
	return tab(tabs)+XMLCData(tag,text)+"\n";  
  }
  
  public static String XMLMaxima(int tabs, String tag, String text,XMLMODE mode) {
    String ret = "";
    
    if (text.length() < 1) ret += tab(tabs) + "<" + tag + "/>\n";
    else
    {
      switch (mode)
      {
        case moodle:
        case letto:
        case sql:
              ret += tab(tabs) + "<" + tag + "><![CDATA[";
              ret += text;
              ret += "]]></"+tag+">\n";
              break;
        case standard:
              ret += tab(tabs) + "<" + tag + ">";
              // Splitting removes the newlines, so with tabs 0 "a\nb" becomes "<tag>   a<br/>
              // b<br/></tag>\n" on one line, unescaped.
              String[] ta = text.split("\n");
              for (String t:ta)
              {
            	  ret += tab(tabs + 1) + t + "<br/>";      	  
              }
              ret += tab(tabs) + "</" + tag + ">\n";
              break;
      }
    }
    return ret;
  }

  /**
   * Gibt den Text zeilenweise, durch Leerzeichen getrennt, im Tag aus
   */
  public static String XMLXHTML(int tabs, String tag, String text) {
	    String ret = "";
	    ret += tab(tabs) + "<" + tag + ">";
	    String[] ta = text.split("\n");
	    for (String t:ta)
	    {
	  	  // With tabs 0, "a\nb" becomes "<tag>   a    b </tag>\n"; the text is not escaped.
	  	  ret += tab(tabs + 1) + t + " ";      	  
	    }
	    ret += tab(tabs) + "</" + tag + ">\n";
	    return ret;	    
  }
  
  public static String XMLHints(List<MoodleText> hints,XMLMODE mode,int tabs) {
    String ret = "";
    for (MoodleText it : hints)
    {
      // Hints are indented two levels deeper than tabs, while answers below are given tabs
      // unchanged.
      ret += it.toXML(tabs + 2, "hint", null, mode);
    }
    
    return ret;	  
  }
  
  public static String XMLAnswers(List<Answer> answers,XMLMODE mode,int tabs)
  {
    String ret = "";
    for (Answer it : answers)
    {
      ret += it.toXML(mode,tabs,null);
    }
    
    return ret;
  }

  public static String XMLFiles(int tabs,List<MoodleFile> files,XMLMODE XMLmode) {
	    String ret = "";
	    for (MoodleFile it : files)
	    {
	      ret += it.toXML(tabs,XMLmode);
	    }
	    return ret;
  }
  
  
  public static String XMLFilesSQL(int tabs,List<MoodleFile> files) {
	    String ret = "";
	    for (MoodleFile it : files)
	    {
	      ret += it.toXMLSQL(tabs);
	    }
	    return ret;
  }  
  

  public static String XMLDatasetDefinitions(List<MoodleDatasetDefinition> datasetDefinitions,int tabs)
  {
    String ret = "";

      // The wrapper is written even for an empty list, unlike XMLUnits, which then writes nothing.
      ret += tab(tabs + 2) + "<dataset_definitions>\n";
        for (MoodleDatasetDefinition it : datasetDefinitions)
        {
          ret += it.toXML(tabs);
        }
    ret += tab(tabs + 2) + "</dataset_definitions>\n";

    return ret;
  }

  
  
  public static String XMLUnits(List<MoodleUnit> units,int tabs)
  {
    String ret = "";

    if (units.size()>0) {
      ret += tab(tabs + 2) + "<units>\n";
        for (MoodleUnit it : units)
        {
          ret += it.toXML(tabs);
        }
    ret += tab(tabs + 2) + "</units>\n";
    return ret;
    }
    return ret;    
  }
  
  
  public static String XMLSubQuestions(List<Answer> quests,int tabs)
  {
    String ret = "";
        for (Answer it : quests)
        {
          ret += it.toXML(tabs+2);
        }
    
    return ret;
  }
  
  
  public static String XMLDatasetItems(Vector<String> dataset_items,int tabs)
  {
    String ret = "";
      int j=1;
      ret += tab(tabs + 4) + "<dataset_items>\n";
        for (String i : dataset_items)
        {
          // Items are numbered from 1 in list order, so ["3","7"] gives number 1 with value 3 and
          // number 2 with value 7; values are written unescaped.
          ret += tab(tabs + 5) + "<dataset_item><number>"+j+"</number><value>"+i+"</value></dataset_item>\n";
          j++;
        }
      ret += tab(tabs + 4) + "</dataset_items>\n";          
      return ret;      
  }
  
  public static String XMLTag(String tag,int tabs)
  {
    String ret = "";
    // An empty tag produces no output; otherwise a single escaped tag is wrapped in tags/tag/text.
    if (tag.length() > 0)
    {
      ret += tab(tabs + 2) + "<tags><tag><text>" + HTMLParser.StringToXML(tag) + "</text></tag></tags>\n";
    }
    return ret;
  }
  
}
