/*
 * Root of a parsed node tree: the public constructor normalizes the input text and has
 * HTMLParser.parse fill the top-level nodes. Rendering, image collection, link collection and
 * question checking each walk those nodes in order and concatenate or merge their results. The
 * dataset-number variant of toString loads that dataset into the question before rendering with
 * its variables.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.VarHash;
import daten.math.calculate.Calculate;

import java.util.List;
import java.util.Vector;

public class HTMLmain extends HTMLparent {
	protected String text;
	
	protected HTMLmain(HTMLparent parent, String text) {
		super(parent);
		this.nodes = new Vector<HTMLnode>();
		this.text = text;
	}
	
	public HTMLmain clone(){
		return clone(null);
	}
	
	@Override
	protected HTMLmain clone(HTMLparent parent) {
		HTMLmain ret = new HTMLmain(parent,text);
	    for(HTMLnode n : this.nodes){
	      ret.nodes.add(n.clone(ret));
	    }
	    return ret;
	}

	public HTMLmain(String htmltext, HTMLParser.HTMLPARSEMODE modus) {
		super(null);
		if (htmltext==null)htmltext = "";
		this.text = htmltext;
		String h = htmltext;
		this.nodes = new Vector<HTMLnode>();
		// In TEXT parse mode newlines become br tags so line breaks survive as markup.
		if (modus==HTMLParser.HTMLPARSEMODE.TEXT) h = h.replaceAll("\\n", "<br>");
		// Exactly one space between a closing > and an opening < is removed, e.g. "</b> <i>"
		// becomes "</b><i>".
		h = h.replaceAll("\\> \\<", "\\>\\<");
		HTMLParser.parse(this, h, modus);
	}

	@Override
	public String toString() {
		// The default string form renders in GUI mode with no files, no question and dataset 0.
		return toString(HTMLMODE.GUI, null, null, 0);
	}

	public String toString(HTMLnode.HTMLMODE modus,	List<MoodleFile> files, Question q, int datasetNr) {
		// The dataset must be loaded before getVars so the variables match datasetNr; without a
		// question an empty VarHash is used.
		if (q!=null) q.loadDataset(datasetNr,"");
		return toString(modus, files, q, q==null?new VarHash():q.getVars(),true);
	}
	
	public void getImages(Vector<MoodleFile> images, Vector<MoodleFile> files) {
		for(HTMLnode n : this.nodes){
			n.getImages(images,files);
		}
	}
	
	public Vector<String> getLinks() {
		Vector<String> ret = new Vector<String>();

		for(HTMLnode n : this.nodes){
			Vector<String> links = n.getLinks();
			for(String s : links) ret.add(s);
		}
		return ret;
	}
	
	public String CheckQuestion(List<SubQuestion> questions) {
		String ret = "";
    	for(HTMLnode n : this.nodes){
    		String check = n.CheckQuestion(questions);
    		// Nodes returning null add nothing; the messages of all others are joined without
    		// separators.
    		if (check!=null) ret+=check;
    	}
		return ret;
	}
	
	   public String toString(HTMLnode.HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		    String ret = "";
		    // Missing variables are replaced by the physics constants from Calculate.
		    if (vars==null) vars = Calculate.getConstants(Calculate.CONST.PHYSIC);
	    	for(HTMLnode n : this.nodes){
	    		ret += n.toString(modus,files, q, vars,newline);
	    	}
		    return ret;
	   }
	   
}
