/*
 * Stands for an image reference whose tag holds, after its first three characters, an index into
 * the list of attached files. getImages adds the referenced file to the collected images once, and
 * toString renders it per mode as an img element, a TeX includegraphics command or the bracketed
 * tag.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;

import java.util.List;
import java.util.Vector;


public class HTMLimage extends HTMLnode {
	protected String tag;
	
	public HTMLimage(HTMLparent parent, String tag) {
		super(parent);
		this.tag = tag;
	}
	
	@Override
	protected HTMLimage clone(HTMLparent parent) {
		return new HTMLimage(parent,tag);
	}
	
	@Override
	public void getImages(Vector<MoodleFile> images, Vector<MoodleFile> files) {
		// The index is the tag text after its first three characters; a non-numeric rest throws
		// NumberFormatException.
		int nr = Integer.parseInt(tag.substring(3));
		MoodleFile file = null;
		if (files!=null) {
			if (nr<files.size())file = files.get(nr);
			// The duplicate check compares references, so an already collected file is not added
			// twice; an index past the list end also adds nothing.
			for(MoodleFile im : images) if (im==file)file = null;
			if (file!=null)images.add(file);
			return;
		}
	}

	@Override
	public String toString(HTMLnode.HTMLMODE modus, List<MoodleFile> files, Question q,
			VarHash vars, boolean newline) {
		String ret = "";
		int nr = Integer.parseInt(tag.substring(3));
		MoodleFile file = null;
		if (files!=null && nr<files.size()) file = files.get(nr);
		switch (modus) {
		case XML:
		case XMLLIST:
			// The XML form prefixes the file name with the plugin file placeholder, while XHTML
			// below uses the bare name; a missing file yields an empty string.
			if (file!=null) ret = "<img src=\"@@PLUGINFILE@@/"+file.getFilename()+"\""+file.getImgTag()+" />";
			break;
		case GUI:
		case HTML:
		case TEXT:
		case PLAINTEXT:
			ret = "["+tag+"]";
			break;
		case XHTML:
		case XHTMLLIST:
			if (file!=null) ret = "<img src=\""+file.getFilename()+"\""+file.getImgTag()+" />";
			break;
		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:
			// Backslashes become forward slashes and "/./" is collapsed so the path is usable by
			// TeX.
			if (file!=null)ret = "\n\n\\includegraphics"+file.getImgSizeTex()+"{"+file.getTmpFile().replace("\\","/").replace("/./","/")+"} ";
			break;
		case TEXLIST:
			// The listing environment is closed before the image and reopened after it, so the
			// graphic is not placed inside the verbatim listing.
			ret = "\\end{lstlisting}\n";
			if(file!=null) ret += "\n\n\\includegraphics"+file.getImgSizeTex()+"{"+file.getTmpFile().replace("\\","/").replace("/./","/")+"} " + "\n\n";
			ret += "\\begin{lstlisting}";
			break;
		case FORMEL:
		case FORMELXML:
		case CALC:
			ret = "["+tag+"] ";
			break;			
		}
		return ret;
	}

}
