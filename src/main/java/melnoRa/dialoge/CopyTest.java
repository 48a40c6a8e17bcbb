/*
 * A view-scoped dialog bean copies or moves a test activity into a folder that the user picks from
 * a test tree. The tree is built once per view for the logged-in user, and clicking a node stores
 * it in selectedTestNode. copyTest and moveTest first check that the activity is a test and that
 * isTestFolder accepts the selected node. They then attach the activity to the node's
 * LehrerKlasse, or else to its folder Activity, and merge that owner inside one UserTransaction.
 * On success both reload the current view and close the copy dialog.
 */
package melnoRa.dialoge;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.LehrerKlasse;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.components.Msg;
import letto.login.Login;
import letto.moodle;

import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;

import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

@Named("copytest")
@ViewScoped
public class CopyTest implements Serializable{

	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private moodle moodle;

	@Inject
	private Login login;
	
	@Inject
	private TestHandler testHandler;


	boolean copy = true;
	private TreeNode testTree;
	/**
	 * Stays null until onCategorySelect runs, and isTestFolder rejects null, so both copy and move
	 * refuse to act before the user has clicked a node.
	 */
	private TestTreeNode selectedTestNode;


	@PostConstruct
	public void init() {
		// The tree is built only here, when the view bean is created; after that, nodes change
		// only when onNodeExpand rebuilds their children.
		testTree = TestTree.loadTestTree(em, login.getUser());
	}

	
	public void copyTest(Activity a) {
		if(!a.isActivityTest()) {
			Msg.warn("Aktivität ist kein Test => Kopieren unmöglich", "");
			return;
		}
		if(!isTestFolder()) {
			Msg.warn("Hier kann kein Test eingefügt werden => Kopieren unmöglich", "");
			return;
		}
		
		// The clone is made before the transaction starts, so a failed transaction just leaves it
		// unattached and it is discarded.
		Activity cloneTest = a.clone();
		try {
			utx.begin();

			// A node with a LehrerKlasse is a top-level target; otherwise its Activity becomes the
			// parent folder, which isTestFolder has already required to be a folder node.
			if(selectedTestNode.getLehrerKlasse()!=null) {
				LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
				cloneTest.setLehrerKlasse(lk);
				// Both sides of the relation are set so the owner's in-memory activity list
				// matches the state that is merged.
				lk.getActivities().add(cloneTest);
				lk = em.merge(lk);
			} else {
				Activity act = selectedTestNode.getActivity();
				cloneTest.setParentFolder(act);
				act.getActivities().add(cloneTest);
				act = em.merge(act);
			}


			utx.commit();
		} catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
				| HeuristicMixedException | HeuristicRollbackException e) {
			// Rollback failures are swallowed so that the message shown is the one from the
			// original failure.
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Kopieren des Tests", Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			return;
		}

		// These run only on success; the early return in the catch block keeps the dialog open
		// after an error.
		moodle.loadCurrentView();
		testHandler.setCopyDialog(false);
	}
	
	
	public void moveTest(Activity a) {
		if(!a.isActivityTest()) {
			Msg.warn("Aktivität ist kein Test => Verschieben unmöglich", "");
			return;
		}
		if(!isTestFolder()) {
			Msg.warn("Hier kann kein Test eingefügt werden => Verschieben unmöglich", "");
			return;
		}
		
		try {
			utx.begin();
			// The activity is removed from its current parent's list before it is added to the
			// target, so it is not listed under both owners.
			a.getParent().getActivities().remove(a);

			if(selectedTestNode.getLehrerKlasse()!=null) {
				LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
				a.setLehrerKlasse(lk);
				lk.getActivities().add(a);
				lk = em.merge(lk);
			} else {
				Activity act = selectedTestNode.getActivity();
				a.setParentFolder(act);
				act.getActivities().add(a);
				act = em.merge(act);
			}

			utx.commit();
		} catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
				| HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Kopieren des Tests", Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			return;
		}

		moodle.loadCurrentView();
		testHandler.setCopyDialog(false);
	}
	
	public boolean isTestFolder() {
		
		// For example, a selected node holding a plain test Activity, with no LehrerKlasse, is not
		// a folder and yields false.
		if(selectedTestNode==null) return false;
		if(selectedTestNode.getLehrerKlasse()==null && !selectedTestNode.isFolder()) return false;
		
		return true;


	}
	
	
	
	
	
	
	public void onCategorySelect(NodeSelectEvent event) {
		// The cast expects every node in the tree to be a TestTreeNode.
		selectedTestNode = (TestTreeNode) event.getTreeNode();

	}
	
	public void onNodeExpand(NodeExpandEvent event) {
		TestTreeNode node = (TestTreeNode) event.getTreeNode();
		// Only container nodes whose data is an Activities instance are rebuilt; setExpanded keeps
		// the node open after its children are cleared and reloaded.
		if(node.getData() instanceof Activities) {
			node.getChildren().clear();
			node.reloadChildren();
			node.setExpanded(true);
		}
	}

	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public TreeNode getTestTree() {
		return testTree;
	}

	public void setTestTree(TreeNode testTree) {
		this.testTree = testTree;
	}

	public TestTreeNode getSelectedTestNode() {
		return selectedTestNode;
	}

	public void setSelectedTestNode(TestTreeNode selectedTestNode) {
		this.selectedTestNode = selectedTestNode;
	}






}
