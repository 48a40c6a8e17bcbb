package melnoRa;

import java.io.Serializable;

import org.primefaces.model.TreeNode;

/**
 * Zwischenablage des Editors: eine Kategorie, Fragen (Question[]) oder Testfragen (TestFrage[]),
 * der Knoten, aus dem sie kommen, und ob sie ausgeschnitten (cut) oder kopiert wurden.
 */
public class CopyObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private TreeNode from;
	private Object copyObject;
	private boolean cut;

	public CopyObject(TreeNode from, Object copyObject, boolean cut) {
		this.from = from;
		this.copyObject = copyObject;
		this.cut = cut;
	}

	public TreeNode getFrom() {
		return from;
	}

	public Object getCopyObject() {
		return copyObject;
	}

	public boolean isCut() {
		return cut;
	}
}
