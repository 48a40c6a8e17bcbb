/*
 * Holds, per session, the root of the category tree and the user names whose categories may be
 * shown, and serves path lookups, visibility-filtered child lists and question counts to the tree
 * views. Changes are written back by merging the whole root in a user transaction. Deleting
 * adjusts cached question counts along the ancestor chain before committing and restores them on
 * failure. reload reruns init and then each tree's own init, so the trees are rebuilt on the
 * refreshed root. getSelNode delegates to the category tree or the test tree according to selTree.
 */
package melnoRa.neu;

import daten.database.Category;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.CopyObject;

import org.primefaces.model.TreeNode;

@SessionScoped
@Named(value = "data")
public class Data implements Serializable {
	
	/**
	 * CDI Klasse für den Baum der Kategorien
	 * und der User, die Wählbar sind
	 * Bsp.: MustermannMax/ Klasse7/
	 * 
	 */

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private Login login;
	
	@Inject
	private TestTree testTree;
	
	@Inject
	private Tree categTree;
	private Category root;
	
	/**
	 * Names matched against name-level categories in getChildCategories; filled by init.
	 */
	List<String> users = new Vector<String>();
	
	private CopyObject copyObject;
	/**
	 * Decides which tree's selection getSelNode returns; starts with the category tree.
	 */
	private SelTree selTree = SelTree.Kategorie;

	

	public TreeNode getSelNode() {
		if (selTree.equals(SelTree.Kategorie)) {
			return categTree.getSelNode();
		}else if (selTree.equals(SelTree.Test)) {
			return testTree.getSelectedTestNode();
		}else return null;
	}

	public boolean isTestNode() {
		return selTree.equals(SelTree.Test);
	}

	@PostConstruct
	public void init() {
		User u = login.getUser();
		// Cleared because reload runs init again on the same session bean.
		users.clear();
		if (u.isUseAbosUsers()) {
			for (User x : u.getAboUsers())
				users.add(x.getName());
		}else {
			// Without subscriptions, all teachers of the login's school are taken; this replaces
			// the list with the query result.
			users = em.createQuery("SELECT u.name FROM User u where u.isTeacher = true and u.schule =:schule",String.class)
					.setParameter("schule", login.getSchule())
					.getResultList();
		}
		// The user's own name is added if missing, so their own categories stay visible.
		if(!users.contains(u.getName()))
			users.add(u.getName());
		root = em.createNamedQuery("Category.findRoot", Category.class).getSingleResult();
		
	}

	public void reload(boolean initTestTree) {
		init();
		categTree.init();
		if(initTestTree)
			testTree.init();
	}

	/**
	 * Merges the whole tree from root in one transaction. On failure it rolls back, ignores any
	 * rollback error and shows errMsg with the exception message.
	 */
	public void save(String errMsg, String msg2) {
		em.getEntityManagerFactory().getCache().evictAll();	
		try {
			utx.begin();
			root = em.merge(root);
			utx.commit();
		} catch (Exception e) {
			try{utx.rollback();}catch(Exception ex1){}
			Msg.err(errMsg, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Like save(String, String), but flushes before committing.
	 */
	public void save(Question q, String errMsg, String msg2) {
		em.getEntityManagerFactory().getCache().evictAll();	
		try {
			utx.begin();
			root = em.merge(root);
			em.flush();
			utx.commit();
		} catch (Exception e) {
			try{utx.rollback();}catch(Exception ex1){}
			Msg.err(errMsg, e.getMessage());
			e.printStackTrace();
		}

	}

	public void delCategory(Category c, boolean rekursiv) {

		/**
		 * Beim löschen einer Kategorie müssen
		 * 		- Fragen der Kategorie auf null gesetzt werden
		 * 		- Fragen anderer Kategorien aktualisiert werden
		 */

		String catPath = c.getCategoryPath();
		// The whole subtree total is taken, so the category and every ancestor lose all questions
		// below it.
		int countAll = c.getCountAllQuestions();
		changeQuestionCount(catPath, -countAll,false);
		// The counts were already lowered above and are restored below if this transaction rolls
		// back.
		try {
			utx.begin();
			// Fragen löschen
			c.getQuestionsOld().clear();
			// Only a recursive delete removes the questions of the whole subtree and deletes the
			// subcategories before the category itself.
			if (rekursiv) {
				delAllQuestions(c);
				delSubCats(c);
			}
			// remove needs the managed copy returned by merge, and the parent is read from that
			// copy.
			c = em.merge(c);
			em.remove(c);
			Category parent = c.getParent();
			parent.getCategories().remove(c);
			parent = em.merge(parent);
			utx.commit();
			// Puts the merged parent back into its own parent's list, so later path lookups return
			// it.
			setCategory(parent);
		} catch (Exception e) {
			try{utx.rollback();}catch(Exception e1){}
			changeQuestionCount(catPath, countAll, false);
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}

	}

	/**
	 * Takes a fresh iterator on each pass and removes through it after the recursive call, so the
	 * deepest categories go first and the loop ends when the list is empty.
	 */
	private void delSubCats(Category c) {
		Iterator<Category> i;
		while ((i = c.getCategories().iterator()).hasNext()) {
			Category sub = i.next();
			delSubCats(sub);
			sub = em.merge(sub);
			em.remove(sub);
			i.remove();
		}
	}

	/**
	 * Works depth-first: subcategories first, then this category's questions. A question still
	 * used in a test is only detached from its category and kept in the database; any other
	 * question is merged and removed.
	 */
	public void delAllQuestions(Category c) {
		for (Category cat : c.getCategories())
			delAllQuestions(cat);
		Iterator<Question> i = c.getQuestions().iterator();
		while (i.hasNext()) {
			Question qDel = i.next();
			boolean delFromDB = true;
			if (TestFrage.questionInTest(qDel, em))
				delFromDB = false;
			qDel.setCategory(null);
			i.remove();
			if (delFromDB) {
				qDel = em.merge(qDel);
				em.remove(qDel);
			}
		}
		c.getQuestions().clear();
	}

	/**
	 * Adds delta to the category's own count and to the totals of it and each ancestor. If check
	 * is set and the new own count differs from the real list size, the subtree is recounted
	 * instead and ancestors get the change in total. Example: own count 3, delta 1, list size 5,
	 * old total 9; the recount gives 12, so every ancestor gets +3.
	 */
	public void changeQuestionCount(String catPath, int delta, boolean check) {
		Category c = getCategory(catPath);

		int anz = c.getCountQuestions() + delta;
		int anzAll = c.getCountAllQuestions();
		if (check && anz != c.getQuestions().size()) {
			countQuestions(c);
			delta = c.getCountAllQuestions()-anzAll;
		} else {
			c.setCountQuestions(anz);
			c.setCountAllQuestions(c.getCountAllQuestions() + delta);
		}
		while (c.getParent() != null) {
			c = c.getParent();
			c.setCountAllQuestions(c.getCountAllQuestions() + delta);
		}
	}

	/**
	 * Recounts the whole tree and persists the counts; save receives empty messages.
	 */
	public void countQuestionsRoot() {
		Category c = root;
		countQuestions(c);
		save("", "");
	}

	/**
	 * Stores each category's own count and its subtree total, returning the total; null counts as
	 * 0. Example: 2 questions plus two childless children with 1 and 4 gives 7.
	 */
	public static int countQuestions(Category c) {
		if (c == null)
			return 0;
		int anz = c.getQuestions().size();
		c.setCountQuestions(anz);
		for (Category child : c.getCategories())
			anz += countQuestions(child);
		c.setCountAllQuestions(anz);
		return anz;
	}

	public List<Category> getChildCategories(String path){
		return getChildCategories(getCategory(path));
	}
	/**
	 * Filters by depth. At root level, without category subscriptions all children are returned,
	 * sorted in place in the root's own list. With subscriptions only the subscribed ones are
	 * returned, or all if none match. At the name level, only categories named after a listed user
	 * or marked global are returned, sorted. Deeper down, private categories appear only when
	 * their path contains the current user's name, and the stored order is kept.
	 */
	public List<Category> getChildCategories(Category c) {
		User u = login.getUser();
		List<Category> userCat;
		switch(c.getParentCount()) {
		case 0: // root Kategorie
			if (!u.isUseAbosCategory()) {
				Collections.sort(c.getCategories(), new Category.CategoryNameComparator());
				return c.getCategories();
			}
			else {
				userCat = new ArrayList<Category>();
				for (Category cat : c.getCategories()) 
					if (u.getAboCategories().contains(cat))
						userCat.add(cat);
				if(userCat.size() == 0)
					userCat = c.getCategories();
				Collections.sort(userCat, new Category.CategoryNameComparator());
				return userCat;
			}
		case 1: // Name ebene
			userCat = new ArrayList<Category>();
			for (Category cat : c.getCategories()) 
				if( users.contains(cat.getName()) || cat.isGlobalCategory())
					userCat.add(cat);
				Collections.sort(userCat, new Category.CategoryNameComparator());
				return userCat;
		default: // Kategorie ebene
			userCat = new ArrayList<Category>();
			for (Category cat : c.getCategories()) 
				if( !cat.isPrivateCategory() || cat.getCategoryPath().contains(login.getUser().getName()))
					userCat.add(cat);
				return userCat;
		}

	}
	/**
	 * Walks the path one segment at a time, asking the current category for the subcategory whose
	 * path is its own path plus "/" and the segment, with no slash when that path is empty. An
	 * unknown segment resets to root and the walk continues from there. Example: if root's path is
	 * empty, "a/b" looks up "a" and then "a/b".
	 */
	public Category getCategory(String path) {
		String[] ac = path.split("/");
		Category cat = root;
		for (int i = 0; i < ac.length; i++) {
			String cn = cat.getCategoryPath();
			if (cn.length() > 0)
				cn += "/";
			cat = cat.getSubCategory(cn + ac[i]);
			if (cat == null) // Kategorie nicht gefunden
				cat = root;
			
		}
		return cat;
	}

	/**
	 * Returns the session tree's own instance equal to q, found through q's category path and
	 * indexOf; returns null if q, its category or a match is missing.
	 */
	public Question getQuestion(Question q) {
		if (q != null && q.getCategory() != null) {
			Category c = getCategory(q.getCategory().getCategoryPath());
			if (c == null) {
				return null;
			}
			int pos = c.getQuestions().indexOf(q);
			if (pos < 0) {
				return null;
			}
			return c.getQuestions().get(pos);
		}
		return null;
	}

	/**
	 * Reads c by id from the database. If it is gone, climbs to the nearest stored ancestor and
	 * puts that into the session tree; returns null if none is found.
	 */
	public Category reloadCategory(Category c) {
		Category x = Category.findId(c.getId(), em);
		while (x == null && c.getParent() != null) {
			x = Category.findId(c.getParent().getId(), em);
			c = c.getParent();
		}
		return setCategory(x);
	}

	/**
	 * Replaces the equal entry in the parent's child list with x; for root or null, x is only
	 * returned.
	 */
	public Category setCategory(Category x) {
		if (x != null && x.getParent() != null) {
			Category parent = getCategory(x.getParentPath());
			int pos = parent.getCategories().indexOf(x);
			if (pos >= 0)
				parent.getCategories().set(pos, x);
		}
		return x;
	}

	/**
	 * Puts c in place of the equal entry in its parent's list, then merges the whole tree.
	 */
	public void save(Category c) {
		Category par = getCategory(c.getParentPath());
		if (par == null) {
			Msg.err("Kategorie konnte nicht gespeichert werden", "Elternkategorie nicht vorhanden!");
			return;
		}
		int pos = par.getCategories().indexOf(c);
		if (pos >= 0)
			par.getCategories().set(pos, c);
		save("Kategorie konnte nicht im Datenmodell gespeichert werden", "");
	}

	

	public Category getRoot() {
		return root;
	}

	public void setRoot(Category root) {
		this.root = root;
	}

	public CopyObject getCopyObject() {
		return copyObject;
	}

	public void setCopyObject(CopyObject copyObject) {
		this.copyObject = copyObject;
	}

	public SelTree getSelTree() {
		return selTree;
	}

	public void setSelTree(SelTree selTree) {
		this.selTree = selTree;
	}

	/**
	 * Values for selTree.
	 */
	enum SelTree {
		Kategorie, Test
	}
}
