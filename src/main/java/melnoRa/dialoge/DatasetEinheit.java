/*
 * Edits the unit supplements held in a Variable, view by view. On creation the Variable is parsed
 * from the selected category's correction text or, with no category selected, from the
 * datasetDefault configuration value. add and delete change the map from getEhErgaenzung in memory
 * only. save writes the Variable's text form back through the tree to the category.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.tools.Conf;
import daten.tools.EH_Erg;
import daten.tools.Variable;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import melnoRa.neu.Tree;

@Named("datasetdefault")
@ViewScoped
public class DatasetEinheit implements Serializable {

	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private Tree tree;

	private Category temp;
	private Variable variable;

	@PostConstruct
	public void init() {
		temp = tree.getSelCat();

		if (temp == null) {
			variable = new Variable(Conf.Get("datasetDefault"));
		} else {
			variable = new Variable(temp.findEinheitenKorrText());
		}

	}

	public void save() {
		// Nothing is stored until this is called.
		tree.changeCategoryKorrText(variable.toString());
	}

	public void delete(String key) {
		variable.getEhErgaenzung().remove(key);
	}

	public void add() {

		// The current time in milliseconds is the new key; a put with an existing key replaces
		// that entry.
		String key = System.currentTimeMillis() + "";

		// New entries start with fixed default values for the user to edit.
		variable.getEhErgaenzung().put(key, new EH_Erg("Formelzeichen", "I1-10", false,""));


	}

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable variable) {
		this.variable = variable;
	}

}
