/*
 * Builds, per request, two checkbox lists for the user held by Login: main categories and users,
 * each wrapped with a selected flag. init sets the flags from the user's stored aboCategories and
 * aboUsers, or from defaults when no categories are stored. The page toggles the flags, and
 * storeAbos writes them back to the user inside a UserTransaction. On failure storeAbos restores
 * the previous collections on the session user, so the in-memory user matches the rolled-back
 * database.
 */
package letto.config;

import daten.database.Category;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.neu.Data;

@Named
@RequestScoped
public class AboConf implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext private EntityManager em;

	@Resource private UserTransaction utx;

	@Inject private Login l;
	@Inject private Data data;

	/**
	 * Pairs one category with its checkbox state; the outer class reads and writes the selected
	 * field directly.
	 */
	public class CategoryList {
		private boolean selected;
		private Category category;

		public CategoryList(boolean selected, Category c) {
			category = c;
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public Category getCategory() {
			return category;
		}

		public void setCategory(Category category) {
			this.category = category;
		}

	}

	public class UserList {
		private boolean selected;
		private User user;

		public UserList(boolean selected, User u) {
			user = u;
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

	}

	private List<CategoryList> categoryList =  new ArrayList<>();
	private List<UserList> userList =  new ArrayList<>();
	
	@PostConstruct
	public void init() {
		User u = l.getUser();
		
		List<Category> mainCat = em.createNamedQuery("Category.findMain",Category.class).getResultList();
		// The default selection is the categories linked through abteilungen, klasses and
		// lehrerKlasses to the current user. It is used only while the user has no stored abo
		// categories.
		List<Category> defaultSel = em.createQuery("select c from Category c join c.abteilungen a join a.klasses k join k.lehrerKlasses lk where lk.user = :user", Category.class).setParameter("user",u).getResultList();
		
		categoryList.clear();		
		
		// Any stored abo category switches both lists to stored mode. For example, a user with no
		// stored categories sees every category from defaultSel ticked and every listed user
		// ticked.
		boolean userdefinedAbos = u.getAboCategories().size() > 0;
		
		for (Category c:mainCat) {
			boolean sel = userdefinedAbos?u.getAboCategories().contains(c) : defaultSel.contains(c);
			categoryList.add(new CategoryList(sel,c));
		}
		
		//Lehrer Liste aus der selben Schule wie der Benutzer
		String sql = "SELECT u from User u where exists (SELECT c FROM Category c where u.name like c.name and u.schule = :schule ) group by u order by u.name";				
		List<User> userl = em.createQuery(sql,User.class).setParameter("schule", u.getSchule()).getResultList();
				
		// The current user is appended when the query did not return them, so they always appear
		// in the list.
		if (!userl.contains(u)) {
			userl.add(u);
		}

		userList.clear();

		for (User u1:userl) {
			userList.add(new UserList(l.getUser().getAboUsers().contains(u1) || !userdefinedAbos,u1));
		}
		
	}

	/**
	 * Only clears the flags in memory; nothing is saved until storeAbos runs.
	 */
	public void clearCategoryList() {
		for (CategoryList el:categoryList) {
			el.selected = false;
		}
	}
	
	public void clearUserList() {
		for (UserList el:userList) {
			el.selected = false;
		}
	}

	public void storeAbos() {
		User sessionUser = l.getUser();
		// These copies are taken before any change, so the catch block can restore the session
		// user's collections exactly.
		List<Category> oldCategories = new ArrayList<>(sessionUser.getAboCategories());
		List<User> oldUsers = new ArrayList<>(sessionUser.getAboUsers());
		try {
			User user = l.getUser();
			
			// Categories are rebuilt from scratch. Abo users below are only added or removed for
			// users shown in the list, so links to users outside the list are kept.
			user.getAboCategories().clear();
			utx.begin();
			for (CategoryList x:categoryList) {
				if (x.selected) {
					user.getAboCategories().add(x.category);
				}
			}
			
			for (UserList u:userList) {
				if (u.selected & !l.getUser().getAboUsers().contains(u.user)) {
					l.getUser().getAboUsers().add(u.user);
				}
				if (!u.selected & l.getUser().getAboUsers().contains(u.user)) {
					l.getUser().getAboUsers().remove(u.user);
				}
			}
			
			// merge returns the managed copy, which is stored back in Login so later requests see
			// the committed state.
			user = em.merge(user);
			utx.commit();
			l.setUser(user);
			
			Msg.info("Themengebiete wurden gespeichert!","");			
			data.reload(false);

		} catch (Exception e) {
        	// Rollback errors are ignored so that the restore and the error message still run.
        	try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			sessionUser.getAboCategories().clear();
			sessionUser.getAboCategories().addAll(oldCategories);
			sessionUser.getAboUsers().clear();
			sessionUser.getAboUsers().addAll(oldUsers);
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
	}
	
	public List<CategoryList> getCategoryList() {
		return categoryList;
	}

	public void setCategoryList(List<CategoryList> categoryList) {
		this.categoryList = categoryList;
	}

	public List<UserList> getUserList() {
		return userList;
	}

	public void setUserList(List<UserList> userList) {
		this.userList = userList;
	}
}
