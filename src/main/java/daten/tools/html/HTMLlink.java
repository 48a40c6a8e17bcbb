/*
 * Represents a link to an attached file: the tag text after its first four characters is an index
 * into the file list, and attribs is the visible link text. getImages collects the referenced file
 * the same way image nodes do. toString emits a real anchor only for HTML and PLAINTEXT when the
 * file exists; every other case shows the tag and attribs as bracketed text or a TeX link marker,
 * and escapeHtml escapes text placed into the anchor.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;

import java.util.List;
import java.util.Vector;

import letto.config.ConfigApplication;



public class HTMLlink extends HTMLnode {
	protected String tag;
	protected String attribs;
	
	public HTMLlink(HTMLparent parent, String tag, String attribs) {
		super(parent);
		this.tag = tag;
		this.attribs = attribs;
	}
	
	@Override
	protected HTMLlink clone(HTMLparent parent) {
		return new HTMLlink(parent,tag,attribs);
	}
	
	@Override
	public void getImages(Vector<MoodleFile> images, Vector<MoodleFile> files) {
		// Index parsing reads the characters after the first four; non-numeric text throws
		// NumberFormatException.
		int nr = Integer.parseInt(tag.substring(4));
		MoodleFile file = null;
		if (files!=null) {
			if (nr<files.size())file = files.get(nr);
			for(MoodleFile im : images) if (im==file)file = null;
			if (file!=null)images.add(file);
			return;
		}
	}

	@Override
	public String toString(HTMLnode.HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		String ret = "";
		int nr = Integer.parseInt(tag.substring(4));
		MoodleFile file = null;
		
		if (files!=null && nr<files.size()) file = files.get(nr);
		switch (modus) {
		case XML:
		case XHTML:
		case XMLLIST:
		case XHTMLLIST:
			// A space separates tag and attribs only when attribs is non-empty, e.g. tag T with
			// attribs a.pdf gives [T a.pdf], with empty attribs just [T].
			ret = "["+tag+(attribs.length()>0?" ":"")+attribs+"]";
			break;
		case HTML:
		case PLAINTEXT:
				if (file!=null) {
					// Without configured image files the anchor calls the page's openDocument
					// function with the index; otherwise it links to the image's web path and
					// offers a download named after attribs.
					if (ConfigApplication.imageFiles==null)
					{
						ret = "<a href=\"#\" "
								+ "onclick=\"openDocument("+nr+");\">"+escapeHtml(attribs)+"</a>";
						break;
					}
					else 
					{
						String webPath = file.getImage().getWebPath();

						ret = "<a href=\"" + escapeHtml(webPath) + "\" target=\"_blank\" download=\""+escapeHtml(attribs)+"\">"+escapeHtml(attribs)+"</a>";
						break;
					}
				}
			// without a file the link is shown as plain tag text
		case GUI:
		case TEXT:
			ret = "["+tag+(attribs.length()>0?" ":"")+attribs+"]";
			break;
		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:			
			ret = "\n\nlink("+tag+(attribs.length()>0?" ":"")+attribs+")";
			break;
		case TEXLIST:
			// The listing environment is closed around the link marker so the marker is not inside
			// the verbatim listing.
			ret = "\\end{lstlisting}\n";
			ret += "\n\nlink("+tag+(attribs.length()>0?" ":"")+attribs+")";
			ret += "\\begin{lstlisting}";
			break;
		case FORMEL:
		case FORMELXML:
		case CALC:
			ret = "["+tag+(attribs.length()>0?" ":"")+attribs+"] ";
			break;			
		}
		return ret;
	}

	/**
	 * Replaces the five characters & < > " and ' with entities, e.g. a"b becomes a&quot;b; null
	 * gives an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s==null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
