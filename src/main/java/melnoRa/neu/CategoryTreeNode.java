/*
 * Wraps a category as a lazily expanded PrimeFaces tree node. Children are fetched from the Data
 * service the first time the tree asks for children, child count or leaf status. A node's path is
 * rebuilt from its own name and its ancestors' names. getData looks the category up again by that
 * path rather than returning the wrapped object, so the node reflects the session's current
 * category tree.
 */
package melnoRa.neu;

import daten.database.Category;

import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class CategoryTreeNode extends DefaultTreeNode {

	private static final long serialVersionUID = -286196782670156343L;

	private Data service;
	/**
	 * False until ensureChildrenFetched has run once; reload sets it back to false to fetch again.
	 */
	private boolean childrenFetched;
	
	private String name;

	/**
	 * Path copied from the category at construction, or set later through setCatPath, and used by
	 * getDragData; unlike getCategoryPath it is not recomputed when ancestors change.
	 */
	private String catPath;

	public CategoryTreeNode(Category data, Data service, CategoryTreeNode parent) {
		super(data, null);
		this.service = service;
		name = data.getName();
		setCatPath(data.getCategoryPath());
	}
	
	@Override
	public List<TreeNode> getChildren() {
		ensureChildrenFetched();
		return super.getChildren();
	}

	@Override
	public int getChildCount() {
		ensureChildrenFetched();
		return super.getChildCount();
	}

	@Override
	public boolean isLeaf() {
		ensureChildrenFetched();
		return super.isLeaf();
	}

	@Override
	  public Object getData() {
	    return service.getCategory(getCategoryPath());
	  }

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CategoryTreeNode n = (CategoryTreeNode) obj;
		return n.getCategoryPath().equals(getCategoryPath());
	}
	
	public Category getDragData() {
		return service.getCategory(catPath);
	}

	public void reload() {
		childrenFetched = false;
		// super.getChildren is needed here: the overriding getChildren would fetch first and set
		// the flag, and the clear would then leave the node empty.
		super.getChildren().clear();
		ensureChildrenFetched();
	}
	

	/**
	 * Joins names from this node up through its ancestors with "/". For example, node c under b
	 * under a gives "a/b/c"; a null name on this node counts as empty.
	 */
	public String getCategoryPath() {
		String p = name == null ? "" : name;
		CategoryTreeNode n = this;
		while ((n = (CategoryTreeNode) n.getParent()) != null)
			p = n.name + "/" + p;
		return p;
	}

	/**
	 * Returns the first direct child with an equal name, or null; fetches the children first if
	 * needed.
	 */
	public CategoryTreeNode findChild(String name) {
		CategoryTreeNode node = this;
		for (TreeNode n : node.getChildren()) {
			node = (CategoryTreeNode) n;
			if (name.equals(node.getName()))
				return node;
		}
		return null;
	}

	private void ensureChildrenFetched() {

		if (childrenFetched == false) {

			// Set before fetching because getChildren below calls back into this method; without
			// the flag set first, that call would recurse.
			childrenFetched = true;
			List<Category> childCats = service.getChildCategories(getCategoryPath());
			
	        List<CategoryTreeNode> childNodes = new ArrayList<CategoryTreeNode>();
	        for (Category c : childCats) {
	        	CategoryTreeNode node = new CategoryTreeNode(c, service, this);
	        	childNodes.add(node);
	        }

	        getChildren().addAll(childNodes);
	        
		}
	}

	public String getCatPath() {
		return catPath;
	}

	public void setCatPath(String catPath) {
		this.catPath = catPath;
	}
	
	public void setCatPath() {
		this.catPath = getCategoryPath();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
