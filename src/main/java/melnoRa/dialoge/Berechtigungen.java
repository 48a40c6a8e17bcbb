/*
 * Backs a per-view dialog that lists, adds and removes user rights on one category. Every change
 * is written back through the injected data service.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.database.MoodleRechte;
import daten.database.User;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.neu.Data;
import melnoRa.neu.Tree;

import org.primefaces.PrimeFaces;

@Named("rights")
@ViewScoped
public class Berechtigungen implements Serializable {
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	@Inject
	private Login login;

	@Inject
	private Data data;
	@Inject
	private Tree tree;

	private Category selCat;

	private MoodleRechte r;

	private String newUser;

	@PostConstruct
	public void init() {
		// The category is taken once when the view starts, so later tree selections do not reach
		// this dialog unless setSelCat is called.
		selCat = tree.getSelCat();
	}

	public void changeRights() {
		Category c = selCat;
		data.save(c);
	}

	public void delRights(MoodleRechte r) {
		Category c = selCat;
		// Both sides of the link are cleared before saving, so the collection and the right's own
		// category reference agree.
		c.getRechte().remove(r);
		r.setCategory(null);
		data.save(c);
	}

	public void addUserRight() {
		User u = User.findUser(newUser, login.getSchule(), em);
		if (u == null) {
			Msg.err("Benutzer wurde nicht gefunden", "");
			return;
		}
		Category c = getSelCat();
		// A user may hold at most one right entry per category, so a match here stops the add with
		// a warning.
		for (MoodleRechte r : c.getRechte()) {
			if (r.getUser().equals(u)) {
				Msg.warn("Benutzer hat schon Rechte in dieser Kategorie", "");
				return;
			}
		}
		// New rights start with all three flags false.
		MoodleRechte r = new MoodleRechte(u, false, false, false);
		r.setCategory(c);
		c.getRechte().add(r);
		data.save("", "");
	}

	public void close() {
		PrimeFaces.current().dialog().closeDynamic(null);
	}

	public String getNewUser() {
		return newUser;
	}

	public void setNewUser(String newUser) {
		this.newUser = newUser;
	}

	public MoodleRechte getR() {
		return r;
	}

	public void setR(MoodleRechte r) {
		this.r = r;
	}

	public Category getSelCat() {
		return selCat;
	}

	public void setSelCat(Category selCat) {
		this.selCat = selCat;
	}

}
