/*
 * Keeps two PrimeFaces trees for the selected Dorreza. mainCatTree holds each main category with
 * those of its subjects that belong to this Dorreza. gegenstandsTree holds this Dorreza's subjects
 * that have no category at all. Each change, whether onDragDrop adding a link or removeGegenstand
 * dropping one, updates both sides of the Category–Gegenstand association, merges both entities in
 * a UserTransaction and then calls load to rebuild the trees from the database.
 */
package letto.config;

import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Dorreza;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * View-scoped editor that assigns subjects of the chosen Dorreza to main categories by dragging
 * between two trees.
 */
@Named
@ViewScoped
public class GegenstandLehrinhalt implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext private EntityManager em;	
	@Resource private UserTransaction utx;
	
	/**
	 * Unassigned subjects of the current Dorreza. A subject linked to any category, even one with
	 * no link to this Dorreza, is left out.
	 */
	private List <Gegenstand> gegenstaende;
	private List<Category> mainCategories; 
	
	private List <Dorreza> lehrplaene;
	private Dorreza dorreza;
	
	private TreeNode mainCatTree;
	/**
	 * The node chosen on the page; removeGegenstand expects a Gegenstand node whose parent node
	 * holds a Category.
	 */
	private TreeNode selectedCategoryNode;
	private TreeNode gegenstandsTree;
	
	@PostConstruct
	public void init() {
		lehrplaene = em.createNamedQuery("Dorreza.findAll",Dorreza.class).getResultList();
		
		// Preselects the first Dorreza. With no plans, get(0) throws and is caught, which leaves
		// dorreza and both trees null.
		try {
			dorreza = lehrplaene.get(0);
			load();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Rebuilds both trees from the database. It does nothing when no Dorreza is selected.
	 */
	private void load() {
		if (dorreza == null) {
			return;
		}
		
		//Alle Gegenstände, die mit dem Dorreza assoziiert und mit keiner Category assoziiert sind
		String sql = "select g from Gegenstand g join g.lehrinhalte li where li.dorreza = :dorreza and g not in (select g from Gegenstand g join g.categories c) group by g";				
		gegenstaende = em.createQuery(sql,Gegenstand.class).setParameter("dorreza", dorreza).getResultList();
		
		//Alle Gegenstände, die mit dem Dorreza assoziiert sind
		sql = "select distinct g from Gegenstand g join g.lehrinhalte li where li.dorreza = :dorreza ";				
		// Unlike gegenstaende, this list includes assigned subjects and is used only to filter
		// what is shown under each category.
		List <Gegenstand> allGegenstaende = em.createQuery(sql,Gegenstand.class).setParameter("dorreza", dorreza).getResultList();
		
		
		mainCategories = em.createNamedQuery("Category.findMain", Category.class).getResultList();
		// The root node only holds children; each main category becomes one child.
		mainCatTree = new DefaultTreeNode("", null);
		for (Category cat : mainCategories) {
			TreeNode catNode = new DefaultTreeNode(cat, mainCatTree);
				
			// A category can hold subjects of other Dorrezas, so only those in allGegenstaende are
			// shown under it.
			for (Gegenstand g: cat.getGegenstaende()) {
				if (allGegenstaende.contains(g)) {					
					new DefaultTreeNode(g, catNode);
				}
			}
		 }

		gegenstandsTree = new DefaultTreeNode("", null);
		
		for (Gegenstand g: gegenstaende) {
			new DefaultTreeNode(g, gegenstandsTree);
		}
	}
	
	public void removeGegenstand() {
		// Category nodes are rejected with a message, since only a subject's link to its parent
		// category can be removed.
		if (!(selectedCategoryNode.getData() instanceof Gegenstand)) {			
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Sie können nur Gegenstände entfernen!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			
			return;
		}
		
		Category c;
		Gegenstand g = (Gegenstand) selectedCategoryNode.getData();
		// In mainCatTree a subject node's parent holds the category it is linked to.
		c = (Category) selectedCategoryNode.getParent().getData();	
		
		try {
			utx.begin();
			// Both collections are changed so that the two entities merged below carry the same
			// link.
			if(g.getCategories().contains(c)) {
				c.getGegenstaende().remove(g);
				g.getCategories().remove(c);
			}
			c = em.merge(c);
			g = em.merge(g);
			utx.commit();
		} catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
				| HeuristicMixedException | HeuristicRollbackException e) {
        	try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {}
			Msg.err("Datenbankfehler", "");
			
			e.printStackTrace();
			return;
		}	
		
		// Runs only after a successful commit; on a caught error the method returns before
		// rebuilding.
		load();
		
	}
	
	/**
	 * Relies on dorreza having been set beforehand, for example by setDorreza; with dorreza null
	 * the trees stay as they are.
	 */
	public void changeDorreza() {
		load();
	}
	
	public void onDragDrop(TreeDragDropEvent event) {
		
		TreeNode dragNode = event.getDragNode();
		TreeNode dropNode = event.getDropNode();
		// A dragged category is rejected, and load rebuilds both trees from the database,
		// discarding the rejected move.
		if (!(dragNode.getData() instanceof Gegenstand)) {
			
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Sie können nur Gegenstände ziehen", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			load();
			return;
		}
		
		// Dropping onto a subject node or onto either tree's root lands here, because their data
		// is not a Category. Unlinking a subject goes through removeGegenstand instead.
		if (!(dropNode.getData() instanceof Category)) {
			
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Das Ziel muss eine Kategorie sein!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			load();

			//Update Tree
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			// The redirect forces a full page load so the tree shows the rebuilt state. The new
			// view gets a new bean, so the selection falls back to the first Dorreza.
			try {
				ec.redirect(((HttpServletRequest)ec.getRequest()).getRequestURI());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}	
		
		// The drop position matters only for the info message; the order of subjects under a
		// category is not stored.
		int dropIndex = event.getDropIndex();
		Category c = (Category) dropNode.getData();
		Gegenstand g = (Gegenstand) dragNode.getData();
		
		try {
			utx.begin();
			// The contains check keeps a repeated drop of the same subject onto the same category
			// from adding a second link.
			if(!c.getGegenstaende().contains(g)) {
				c.getGegenstaende().add(g);
				g.getCategories().add(c);
			}
			c = em.merge(c);
			g = em.merge(g);
			utx.commit();
		} catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
				| HeuristicMixedException | HeuristicRollbackException e) {
        	try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {}
			e.printStackTrace();
			Msg.err("Datenbankfehler", "");
			return;
		}	
		
		Msg.info("Dragged " + dragNode.getData(), "Dropped on " + dropNode.getData() + " at " + dropIndex);
		
		load();
	}
			
	/**
	 * Returns false when nothing is selected or when a category node is selected, matching the
	 * cases removeGegenstand rejects.
	 */
	public boolean isShowMenu() {
		if (selectedCategoryNode == null) {
			return false;
		}
		return selectedCategoryNode.getData() instanceof Gegenstand;
	}	
	
	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

	public List<Category> getMainCategories() {
		return mainCategories;
	}

	public void setMainCategories(List<Category> mainCategories) {
		this.mainCategories = mainCategories;
	}

	public TreeNode getMainCatTree() {
		return mainCatTree;
	}

	public void setMainCatTree(TreeNode mainCatTree) {
		this.mainCatTree = mainCatTree;
	}

	public TreeNode getGegenstandsTree() {
		return gegenstandsTree;
	}

	public void setGegenstandsTree(TreeNode gegenstandsTree) {
		this.gegenstandsTree = gegenstandsTree;
	}

	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	public Dorreza getDorreza() {
		return dorreza;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public TreeNode getSelectedCategoryNode() {
		return selectedCategoryNode;
	}

	public void setSelectedCategoryNode(TreeNode selectedCategoryNode) {
		this.selectedCategoryNode = selectedCategoryNode;
	}

}
