package melnoRa.neu;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
 * Merkt sich, was im Editor zuletzt ausgewählt wurde (tree, testtree, question, testquestion,
 * subquest), damit die Knöpfe der Werkzeugleiste auf die richtige Auswahl wirken.
 */
@Named("toolbar")
@SessionScoped
public class Toolbar implements Serializable {
	private static final long serialVersionUID = 1L;

	private Selection selection;

	/**
	 * Ohne Namen wird die Auswahl gelöscht.
	 */
	public void setSelection(String name, Object obj) {
		selection = name == null ? null : new Selection(name, obj);
	}

	public Selection getSelection() {
		return selection;
	}

	public static class Selection implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public Object obj;

		public Selection(String name, Object obj) {
			this.name = name;
			this.obj = obj;
		}
	}
}
