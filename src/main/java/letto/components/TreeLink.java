package letto.components;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Eintrag der Navigation: ein Menüpunkt, dessen Name moodle.navigateTo auswertet, oder ein
 * Schuljahr, eine Klasse, ein Fach (LehrerKlasse) oder eine Aktivität als object.
 */
public class TreeLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object object;
	private final TreeLink parent;
	private final List<TreeLink> children = new ArrayList<>();

	public TreeLink(String name, Object object, TreeLink parent) {
		this.name = name;
		this.object = object;
		this.parent = parent;
	}

	/** legt einen Untereintrag an und hängt ihn an */
	public TreeLink add(String name, Object object) {
		TreeLink l = new TreeLink(name, object, this);
		children.add(l);
		return l;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}

	public TreeLink getParent() {
		return parent;
	}

	public List<TreeLink> getChildren() {
		return children;
	}

	/** Einträge von der obersten Ebene bis zu diesem (für die Brotkrumen) */
	public List<TreeLink> getPath() {
		LinkedList<TreeLink> path = new LinkedList<>();
		for (TreeLink l = this; l != null && l.parent != null; l = l.parent)
			path.addFirst(l);
		return path;
	}

	/** Tiefe unter der Wurzel, 0 für die oberste Ebene */
	public int getDepth() {
		return getPath().size() - 1;
	}

	/** ist l dieser Eintrag oder einer darunter? */
	public boolean contains(TreeLink l) {
		for (; l != null; l = l.parent)
			if (l == this)
				return true;
		return false;
	}
}
