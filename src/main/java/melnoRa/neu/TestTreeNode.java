/*
 * Shows teacher classes, activities, tests, test groups and their Bereiche as a PrimeFaces tree
 * whose folder nodes come from slash-separated paths. The path-based constructors walk down from a
 * given node, reuse or create name-only nodes for the inner segments and attach the new node at
 * the end. Nodes built from a TestTreeObject load their children on the first request for
 * children, child count or leaf status; all other nodes are marked as fetched. Equality and hash
 * code follow the path built from the node's name and its ancestors' names.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.LehrerKlasse;
import daten.database.Test;
import daten.database.TestGruppe;
import daten.database.TestTreeObject;
import daten.database.User;

import java.util.List;
import java.util.stream.Collectors;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class TestTreeNode extends DefaultTreeNode {

	private static final long serialVersionUID = -286196782670156343L;
	
	private User user;
	private TestTreeObject object;
	private boolean childrenFetched;

	private boolean activityLoaded = false;
	
	private String name;

	/**
	 * Placeholder with no object or name; added as the only child of a class node so that isLeaf
	 * reports false for it.
	 */
	public TestTreeNode() {
		this.name = "";
		childrenFetched = true;
		object = null;
		this.user = null;
		this.setParent(null);
	}
	
	public TestTreeNode(String name, User user, TestTreeNode parent) {
		this.name = name;
		childrenFetched = true;
		object = null;
		this.user = user;
		this.setParent(parent);
	}

	/**
	 * Reuses or creates a named node under node for each segment but the last, then attaches
	 * itself under the last one, named after the last segment. Example: path "x/y" puts this node,
	 * named "y", under "x".
	 */
	public TestTreeNode(LehrerKlasse lk, String path, TestTreeNode node) {
		user = lk.getUser();
		this.childrenFetched = true;
		TestTreeNode n = node;
		String[] ac = path.split("/");
		for(int i=0; i<ac.length-1; i++) {
			TestTreeNode x = n.findChild(ac[i]);
			if(x == null) {
				n.getChildren().add(n = new TestTreeNode(ac[i], user, n));
			}
			else n = x;
		}
		this.setParent(n);
		n.getChildren().add(this);
		getChildren().add(new TestTreeNode());
		name = ac[ac.length-1];
		object = lk;
	}

	/**
	 * When node has no parent, the object's path for user places this node, as in the class
	 * constructor. Otherwise node becomes the parent directly, the object's name is kept and the
	 * caller adds the node to the children, as fetchChildren does.
	 */
	public TestTreeNode(TestTreeObject object, User user, TestTreeNode node) {
		super(object);
		this.user = user;
		this.name = object.getName();
		this.childrenFetched = false;
		this.object = object;
		if(node.getParent() == null) {
			TestTreeNode n = node;
			String[] ac = object.getPath(user).split("/");
			for(int i=0; i<ac.length-1; i++) {
				TestTreeNode x = n.findChild(ac[i]);
				if(x == null) {
					n.getChildren().add(n = new TestTreeNode(ac[i], user, n));
				}
				else n = x;
			}
			this.setParent(n);
			n.getChildren().add(this);
			name = ac[ac.length-1];
		}else this.setParent(node);
	}

	/**
	 * Follows the object's path for this node's user from root, one child name per segment;
	 * returns null as soon as a segment is missing.
	 */
	public TestTreeNode find(TestTreeObject object, TestTreeNode root) {
		TestTreeNode n = root;
		for(String a:object.getPath(user).split("/")) {
			n = n.findChild(a);
			if(n == null) return null;
		}
		return n;		
	}

	/**
	 * An activity yields its test's group only when the test has exactly one group and that group
	 * has no Bereiche; a TestGruppe node yields itself; anything else gives null.
	 */
	public TestGruppe getTestGruppe() {
		if(object instanceof Activity) {
			Activity a = (Activity) object;
			if(a.getTest() != null && a.getTest().getTestGruppe().size() == 1) {
				TestGruppe g = a.getTest().getTestGruppe().get(0);
				return g.getBereiche().size()==0?g:null;
			}
		}
		if(object instanceof TestGruppe) {
			TestGruppe g = (TestGruppe) object;
			return g;
		}
		return null;
	}

	public Test getTest() {
		if(object instanceof Activity) {
			Activity a = (Activity) object;
			if(a.getTest() != null){
				return a.getTest();
			}
		}
		if(object instanceof Test) {
			return (Test) object;
		}
		return null;
	}

	public Activity getActivity() {
		if(object instanceof Activity) {
			return (Activity) object;
		}
		return null;
	}

	public ActivityType getActivityType() {
		if(object instanceof Activity) {
			return ((Activity) object).getActivityType();
		}
		return null;
	}


	public LehrerKlasse getLehrerKlasse() {
		if(object instanceof LehrerKlasse) {
			return (LehrerKlasse) object;
		}
		return null;
	}
	
	/**
	 * True only for an activity whose type description is "Folder".
	 */
	public boolean isFolder() {
		Activity a = getActivity();
		if(a == null) return false;
		return a.getActivityType().getDescription().equals("Folder");
	}

	@Override
	public List<TreeNode> getChildren() {
		fetchChildren();
		return super.getChildren();
	}

	@Override
	public int getChildCount() {
		fetchChildren();
		return super.getChildCount();
	}

	@Override
	public boolean isLeaf() {
		fetchChildren();
		return super.isLeaf();
	}

	@Override
	public Object getData() {
		// Name-only and placeholder nodes return themselves.
		return object != null?object:this;
	}
	
	public void setData(TestTreeObject obj) {
		object = obj;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		TestTreeNode n = (TestTreeNode) obj;
		return n.getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}
	
	/**
	 * Name-only nodes are just marked fetched; others clear their children and fetch again.
	 * super.getChildren keeps the clear from fetching first.
	 */
	public void reloadChildren() {
		childrenFetched = object == null;
		if(!childrenFetched) {
			super.getChildren().clear();
			fetchChildren();
		}
	}
	

	/**
	 * Same path rule as the category tree: node c under b under a gives "a/b/c".
	 */
	public String getPath() {
		String p = name == null ? "" : name;
		TestTreeNode n = this;
		while ((n = (TestTreeNode) n.getParent()) != null)
			p = n.name + "/" + p;
		return p;
	}

	public TestTreeNode findChild(String name) {
		TestTreeNode node = this;
		for(TreeNode n:node.getChildren()) {
			node = (TestTreeNode) n;
			if(name.equals(node.getName())) return node;
		}
		return null;
	}

	private void fetchChildren() {
		if (childrenFetched == false) {
			// Set first: when this node has no parent, the child constructors look up this node's
			// children, which calls back into this method.
			childrenFetched = true;
			List<TestTreeNode> childNodes = null;
			
	        if(object instanceof Activities) { 
	        	childNodes = 
	        		((Activities) object).getActivities().stream()
	            .map(item -> new TestTreeNode(item, user, this))
	            .collect(Collectors.toList());
	        }
	        if(object instanceof Activity) {
	        	Activity a = (Activity) object;
	        	// An activity with several groups shows those groups. With exactly one group, it
	        	// shows that group's Bereiche only when there is more than one; otherwise it has
	        	// no children.
	        	if(a.getTest() != null && a.getTest().getTestGruppe().size()>1){
		        	childNodes =
    	        		a.getTest().getTestGruppe().stream()
		            .map(item -> new TestTreeNode(item, user, this))
		            .collect(Collectors.toList());
	        	}else if(a.getTest() != null && a.getTest().getTestGruppe().size()==1) {
	        		TestGruppe g =  a.getTest().getTestGruppe().get(0);
	        		if(g.getBereiche()!=null && g.getBereiche().size()>1) {
	        			childNodes =
	        	        		g.getBereiche().stream()
	    		            .map(item -> new TestTreeNode(item, user, this))
	    		            .collect(Collectors.toList());
	        		}
	        	}
	        }
	        if(object instanceof TestGruppe) {
	        	TestGruppe g = (TestGruppe) object;
	    		if(g.getBereiche()!=null && g.getBereiche().size()>1) {
	    			childNodes =
	    	        		g.getBereiche().stream()
	    		            .map(item -> new TestTreeNode(item, user, this))
	    		            .collect(Collectors.toList());
	    		}
	        }
	          
	        // Other object types, and the cases above that produce no list, leave the node without
	        // children.
	        if(childNodes!=null) {
		        super.getChildren().addAll(childNodes);
	        }
	        
	        
		}
	}

	/**
	 * Setting false makes the next child access fetch and append again without clearing existing
	 * children.
	 */
	public void setChildrenFetched(boolean childrenFetched) {
		this.childrenFetched = childrenFetched;
	}

	public boolean isActivityLoaded() {
		return activityLoaded;
	}

	public void setActivityLoaded(boolean activityLoaded) {
		this.activityLoaded = activityLoaded;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
