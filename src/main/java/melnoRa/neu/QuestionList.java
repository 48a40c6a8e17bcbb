/*
 * Session bean behind the question list view. moveQuestion forwards a move to the category tree or
 * the test tree according to the toolbar selection. After a row reorder the whole category tree is
 * saved, and a fixed context menu of question types is built. moveQuestion does nothing without a
 * selection or when the selection name is neither "question" nor "testquestion".
 */
package melnoRa.neu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.primefaces.event.ReorderEvent;

@Named(value = "qList")
@SessionScoped
public class QuestionList implements Serializable{

	private static final long serialVersionUID = 1L;

	
	@Inject
	private Data data;
	
	@Inject
	private Tree tree;
	
	@Inject
	private TestTree testTree;
	
	@Inject
	private Toolbar tb;

	@PersistenceContext
	private EntityManager em;
	
	@Resource
	private UserTransaction utx;
	
	@PostConstruct
	public void init() {
		
	}
	
	public void moveQuestion(int i) {
		Toolbar.Selection selection = tb.getSelection();
		if(selection == null) return;
		switch(selection.name) {
			case "question": tree.moveQuestion(i); break;
			case "testquestion": testTree.moveTestQuestion(i); break;
		}
	}
	  
    /**
     * Ignores the event's indexes and persists the whole category tree through data.save.
     */
    public void onRowReorder(ReorderEvent event) {
        data.save("Fehler beim Speichern in der Datenbank", "");
    }
    
    /**
     * One menu entry's name and icon; as an inner class, each instance belongs to a QuestionList.
     */
    public class QuestionContextMenu{
    	
    	private String name;
    	private String icon;
    	
    	public QuestionContextMenu(String name, String icon) {
			setName(name);
			setIcon(icon);
    	} 

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}    	
    }
    
    /**
     * Builds a new list on every call, one entry per type name, with the icon class "ui-icon-"
     * plus the name, for example "ui-icon-MoodleEssay".
     */
    public List<QuestionContextMenu> getQuestionContextMenu(){
    	List<QuestionContextMenu> m = new ArrayList<QuestionContextMenu>();
    	String[] types = {"MoodleClozeCalc", "MoodleMatching", "MoodleMultichoice", "MoodleEssay", "MoodleCalculated", "MoodleCloze"};
    	for(String typ:types)
    		m.add(new QuestionContextMenu(typ,"ui-icon-"+typ));
    	return m;
    }
}
