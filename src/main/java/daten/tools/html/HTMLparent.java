/*
 * Abstract container node that keeps its child nodes in insertion order and renders itself by
 * concatenating each child's output, passing the same mode, files, question, variables and newline
 * flag to every child.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;

import java.util.List;
import java.util.Vector;

public abstract class HTMLparent extends HTMLnode {

	protected Vector<HTMLnode> nodes;

	protected HTMLparent(HTMLparent parent) {
		super(parent);
		nodes = new Vector<HTMLnode>();
	}

	public HTMLnode add(HTMLnode n) {
		this.nodes.add(n);
		return n;
	}

	/**
	 * This overload returns the added child typed as HTMLparent, so a caller can go on adding
	 * nodes into it.
	 */
	public HTMLparent add(HTMLparent n) {
		this.nodes.add(n);
		return n;
	}

	protected String nodesToString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		String ret = "";

		for (HTMLnode n : nodes) {
			ret += n.toString(modus, files, q, vars,newline);
		}

		return ret;
	}
}
