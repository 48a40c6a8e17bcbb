/*
 * Finds plugin tags such as [PIT name obj "params"] in question text and records each match with
 * its text offsets. Each match is linked to the question's plugin object of that name, which is
 * added to the question if it is missing. searchForPlugins is the core step. The reload methods
 * walk its sorted result to rewrite tag segments, and the getHtmlTag methods build the replacement
 * text.
 */
package daten.plugins;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginInfo {
	/**
	 * typ is the tag kind, PI plus an optional letter as in PIA, PIT, PIM or PIG. pluginName is
	 * the optional object word and response is the text between the opening and closing tags.
	 */
	public String typ="", name="", pluginName="",params="",response="";
	public int posStart,posEnd;
	public boolean closed;
	/**
	 * These are character offsets into the searched text; they stay -1 when unset, and the params
	 * offsets are -1 when the tag has no quoted part.
	 */
	public int startPluginMsg=-1, endPluginMsg=-1, startPluginName=-1, endPluginName=-1, startParams=-1, endParams=-1;

	private QuestionPlugin pluginObj; // Verweis auf das PI-Objekt

	public boolean exists() {
		return pluginObj!=null;
	}
	
	public PluginInfo(String typ_, String name_, int posStart_, int posEnd_, Question q) {
		typ=typ_;name=name_;posStart=posStart_;posEnd=posEnd_;
		// When no question is given, pluginObj stays null and exists() returns false.
		if (q!=null) pluginObj=q.getPlugin(name);
		if (pluginObj==null && q!=null) {
			q.addPlugin(name);
			pluginObj=q.getPlugin(name);
		}
	}
	
	@Override
	public String toString() {
		return "["+typ+" "+name+" \""+params+"\"]";
	}
	
	public boolean cursorOnPlugin(int cursorPos) {
		// Both ends are inclusive, so a cursor just after the tag, at posEnd, still counts as on
		// it.
		return (posStart<=cursorPos && cursorPos<=posEnd);
	}

	/**
	 * The opening bracket may be [ or <. The response is matched lazily up to the first closing
	 * tag of the same type, because back-reference 1 is the typ group.
	 */
	private static Pattern pluginPatternClosed = Pattern.compile("[\\[<](?<typ>PI\\w?)\\s(?<name>\\w+)(\\s+(?<obj>\\w+))?(\\s*[\"](?<par>[^\"]+)\")?([^\\]>]*)[\\]>](?<resp>[\\w\\s\\W\\S]*?)[\\[<]\\/(\\1)[\\]>]");
	/**
	 * This is the same head without a closing tag, so it also matches the opening part of every
	 * closed tag.
	 */
	private static Pattern pluginPattern = Pattern.compile("[\\[<](?<typ>PI\\w?)\\s(?<name>\\w+)(\\s+(?<obj>\\w+))?(\\s*\"(?<par>[^\"]+)\")?([^\\]>]*)[\\]>]");
	
	public static void main(String[] args) throws SQLException {
		String x="[PI Plugin1 Wsr \"    ,R,L+R,,\"],[PI Plugin2 Wsr \"   ,R,C+R,,\"],[PI Plugin3 Wsr \"   ,R+L,R,,\"],[PI Plugin4 Wsr \"   ,R+C,R,,\"]";
		System.out.print(x);
		String plugins="[PI Plugin2 TestPI \"abc\"]";
		plugins=x;
		Question q=new Question(QuestionType.MoodleClozeCalc);
		q.setPlugins(plugins);
		HashMap<String, QuestionPlugin> pluginHash=new HashMap<String, QuestionPlugin>();
		// Each tag found here becomes a plugin through QuestionPlugin.newPlugin; a plugin that
		// fails prints its stack trace and the loop goes on.
		Matcher m = pluginPattern.matcher(x);
		while (m.find()){
			try {
				QuestionPlugin pluginClass=QuestionPlugin.newPlugin(m.group("obj"),m.group("name"),m.group("par"));
				pluginHash.put(m.group("name"),pluginClass);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Plugins are keyed by name in text order; a repeated name replaces the value but keeps the
	 * first position. Failing plugins are skipped, and null input gives an empty map.
	 */
	public static LinkedHashMap<String, QuestionPlugin> loadPlugins(String piDef){
		LinkedHashMap<String, QuestionPlugin> pluginHash=new LinkedHashMap<String, QuestionPlugin>();
		if (piDef==null) return pluginHash;
		Matcher m = pluginPattern.matcher(piDef);
		while (m.find()){
			try {
				QuestionPlugin pluginClass=QuestionPlugin.newPlugin(m.group("obj"),m.group("name"),m.group("par"));
				pluginHash.put(m.group("name"),pluginClass);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return pluginHash;
	}
	
	public static PluginInfo cursorOnPlugin(List<PluginInfo> defs, int pos) {
		// The loop searches backwards, so when tags overlap the last one in the list that covers
		// pos is returned.
		for (int i=defs.size();--i>=0;) {
			PluginInfo d=defs.get(i);
			if (d.cursorOnPlugin(pos)) return d;
		}
		return null;
	}
	
	public static PluginInfo firstGrafikPlugin(List<PluginInfo> defs) {
		for (int i=0;i<defs.size();i++) {
			PluginInfo d=defs.get(i);
			if (d.typ.equals("PIG") && d.exists()) return d;
		}
		return null;
	}
	
	/**
	 * Each PIA and PIT tag is replaced by a freshly built tag and the text between tags is kept.
	 * For example "a[PIA x]old[/PIA]b" becomes "a" plus the new tag plus "b". This relies on the
	 * list being in text order without overlaps.
	 */
	public static String reloadAngaben(Question q, String text) {
		String erg="";
		List<PluginInfo> ma=searchForPlugins(text,q);

		int start=0;
		for (PluginInfo pls:ma) {
			if (pls.typ.equals("PIA")) {
				String tag=getHtmlTag(pls,q);
				erg+=text.substring(start,pls.posStart) + tag;
				start=pls.posEnd;
			}
			if (pls.typ.equals("PIT")) {
				String tag=getHtmlTag(pls,q);
				erg+=text.substring(start,pls.posStart) + tag;
				start=pls.posEnd;
			}
		}
		erg+=text.substring(start);

		return erg;
	}
	
	public static String reloadMaxima(Question q, String text) {
		List<PluginInfo> ma=searchForPlugins(text,q);

		String erg="";
		int start=0;
		for (PluginInfo pls:ma) {
			if (pls.typ.equals("PIM")) {
				String tag=getHtmlTagMaxima(pls,q);
				String seg=text.substring(start,pls.posStart).replaceAll("\\/\\*$","");
				if (start>0) seg=seg.replaceAll("^\\*\\/","");
				erg+=seg + tag;
				start=pls.posEnd;
			}
		}
		erg+=text.substring(start).replaceAll("^\\*\\/","");

		return erg;
	}
	
	public static String reloadMaximaFull(Question q, String text) {
		List<PluginInfo> ma=searchForPlugins(text,q);

		String erg="";
		for (PluginInfo pls:ma) {
			if (pls.typ.equals("PIM")) {
				String x=getHtmlTagMaxima(pls,q);
				String tag=getHtmlTagMaximaFull(pls,q);
				// The short PIM form is replaced with the plugin's Maxima output. String.replace
				// changes every identical occurrence, but only text that matches the regenerated
				// form exactly.
				text=text.replace(x,tag);
			}
		}
		erg="";
		erg=erg+text;

		return erg;
	}
	
	public String toHtml(Question q,boolean dblClick){
		// PIG returns image HTML, PIT returns plugin HTML, and any other type returns an empty
		// string.
		if (pluginObj==null) return "<br/>Plugin not defined<br/>";
		if (typ.equals("PIG")) {
			MoodleFile f=pluginObj.getImage(params,q);
			return f.getImageWeb(null,true)+"<BR/>";
		}
		if (typ.equals("PIT")) {
			String txt=pluginObj.getHTML(params,q);
			return txt+"<BR/>";
		}
		return "";
	}

	public static List<PluginInfo> searchForPlugins(String text, Question q){
		// Entries are keyed by start offset. The containsKey check stops the open pattern from
		// adding a second entry for the head of a tag already found as closed.
		HashMap<Integer, PluginInfo> plugins=new HashMap<Integer, PluginInfo>();
		Matcher m = pluginPatternClosed.matcher(text);
		while (m.find()){
			PluginInfo pl=new PluginInfo(m.group("typ"),m.group("name"),m.start(),m.end(),q);
			if (m.group("obj")!=null) pl.pluginName=m.group("obj");
			if (m.group("par")!=null) pl.params=m.group("par");
			if (m.group("resp")!=null) pl.response=m.group("resp");
			pl.closed=true;
			pl.startPluginName=m.start("name");
			pl.endPluginName=m.end("name");
			pl.startParams=m.start("par");
			pl.endParams=m.end("par");
			pl.startPluginMsg=m.start("resp");
			pl.endPluginMsg=m.end("resp");
			plugins.put(m.start(), pl);			
		}		
		m = pluginPattern.matcher(text);
		while (m.find()){
			if (!plugins.containsKey(m.start())){
				PluginInfo pl=new PluginInfo(m.group("typ"),m.group("name"),m.start(),m.end(),q);
				if (m.group("obj")!=null) pl.pluginName=m.group("obj");
				if (m.group("par")!=null) pl.params=m.group("par");
				pl.startPluginName=m.start("name");
				pl.endPluginName=m.end("name");
				pl.closed=false;
				plugins.put(m.start(), pl);
			}
		}		
		ArrayList<PluginInfo> list=new ArrayList<PluginInfo>(plugins.values());
		// The map has no order, so the list is sorted with TextPosComparator before it is
		// returned.
		Collections.sort(list,new TextPosComparator());
		return list;
	}

	public static String getHtmlTag(PluginInfo i,Question q){
		if (i.pluginObj==null) return "";
		// The tag uses the plugin object's name, not the name in the text. PIA puts the task text
		// on a new line before the closing tag, and PIT puts the HTML inline, e.g. [PIT P1
		// "a"]html[/PIT]. Other types get a self-closing "/]".
		String htmltag="["+i.typ+" "+i.pluginObj.getName()+(i.params.isEmpty()?"":" \""+i.params+"\"");
		if (i.typ.equals("PIA")) {
			htmltag+="]\n"+i.pluginObj.getAngabe(i.params)+"[/"+i.typ+"]";
		}else if (i.typ.equals("PIT")) {
			htmltag+="]"+i.pluginObj.getHTML(i.params,q)+"[/"+i.typ+"]";
		}else if (i.typ.equals("PIM")) {
			htmltag="["+i.typ+" "+i.pluginObj.getName()+(i.params.isEmpty()?"":" \""+i.params+"\"")+"/]";
		}else htmltag+="/]";
		return htmltag;
	}

	public static String getHtmlTagMaxima(PluginInfo i,Question q){
		if (i.pluginObj==null) return "";
		String htmltag="";
		// Only PIM yields text, and it must match getHtmlTag's PIM form so that reloadMaximaFull
		// can find it.
		if (i.typ.equals("PIM")) {
			htmltag="["+i.typ+" "+i.pluginObj.getName()+(i.params.isEmpty()?"":" \""+i.params+"\"")+"/]";
		}
		return htmltag;
	}

	public static String getHtmlTagMaximaFull(PluginInfo i,Question q){
		if (i.pluginObj==null) return "";
		String htmltag="";
		if (i.typ.equals("PIM")) {
			htmltag=i.pluginObj.getMaxima(i.params,q);
		}
		return htmltag;
	}
	
	public QuestionPlugin getPluginObj() {
		return pluginObj;
	}

	public void setPluginObj(QuestionPlugin pluginObj) {
		this.pluginObj = pluginObj;
	}

}
