/*
 * Backs the question editor for one session: it keeps a deep copy of the edited question in q and
 * serves editor requests for its texts, datasets, subquestions, answers, uploaded images and
 * plugin previews. Most actions first call saveQuestion, which syncs datasets, may run Maxima,
 * checks rights and finished test attempts, then writes through data.save or a transaction. When
 * saveQuestion opens a dialog it returns false, and the action is queued in methodCall for
 * forceSave, forceSplit, forceForeign or resetQuestion to replay. Client requests pick the target
 * text by an index into q's MoodleTexte.
 */
package melnoRa;

import daten.database.Answer;
import daten.database.Breite;
import daten.database.Category;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQLSyncInfo;
import daten.database.SQMODE;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.UserRights;
import daten.database.UserRightsModes;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.PhysicalDimension;
import daten.plugins.QuestionPlugin;
import daten.tools.Conf;
import daten.tools.Variable;
import daten.tools.html.HTMLParser;
import daten.tools.html.HTMLmain;
import daten.tools.html.HTMLnode;
import daten.tools.threads.LettoTimer;
import daten.tools.threads.TimerCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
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

import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.KompetenzQuestionZuordnung;
import melnoRa.neu.CategoryTreeNode;
import melnoRa.neu.Data;
import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;
import melnoRa.neu.Toolbar;
import melnoRa.neu.Tree;

import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.SlideEndEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.UploadedFile;

/**
 * One instance per HTTP session, named moodleweb for the pages; being Serializable, its
 * non-transient fields such as q, history and the selections are part of the session state.
 */
@SessionScoped
@Named(value = "moodleweb")
public class LettoWeb implements Serializable {

	@Inject
	private HelpBean help;

	/**
	 * Same injected type as login below; this reference is used only for logout in onLogout.
	 */
	@Inject
	private Login logHandler;

	/**
	 * Read for the Maxima paths, the maximaForSave switch and the questChangeTestSolved policy;
	 * conf below has the same type and is only read in init.
	 */
	@Inject
	private ConfigBean config;

	@Inject
	private Tree tree;
	@Inject
	private TestTree testTree;
	@Inject
	private Data data;

	@Inject
	private Toolbar tb;

	@Inject
	private KompetenzQuestionZuordnung kompQ;
	
	@Inject
	private moodle m;
	@Inject
	private ConfigBean conf;

	/**
	 * Kept in step with selectedAnswer: setSelectedAnswer sets it from the answer's parent,
	 * setSelectedSubQuestion sets the answer from it.
	 */
	private SubQuestion selectedSubquestion;

	/**
	 * Its parent subquestion decides what moveSubquestion, moveAnswer, delSubqAnswer,
	 * deleteSubQuestion and insSubqAnswer act on.
	 */
	private Answer selectedAnswer = null;

	private static final long serialVersionUID = -7653146745588609007L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private Login login;

	@Inject
	private TestHandler testHandler;


	private Object printObject;
	/**
	 * The question shown in the editor; showQuestionNoLoad replaces it with a cloneComplete copy,
	 * and saveQuestionToDatabase stores a further clone, so edits stay off the instance held in
	 * the category tree until saved.
	 */
	private Question q;

	private boolean kompetenzen = false;

	private Ansichten ansicht;

	private boolean feedback = false;

	/**
	 * Width of the dataset panel: 50 while the competence panel is shown and 23 otherwise,
	 * switched by toogleKompetenzen.
	 */
	private int dsWidth = 23;

	/**
	 * Action that saveQuestion interrupted with a dialog; execFunction replays it after the user
	 * chose overwrite, split, foreign copy or reset.
	 */
	private MethodCall methodCall;

	private boolean detailDarstellung = false;

	/**
	 * Snapshot for resetQuestionTree; showQuestion takes it from the outgoing q when the ids
	 * differ, and saveQuestionButton refreshes it after a successful save.
	 */
	private Question restoreTo = null;

	/**
	 * Dataset number bound from the page and passed to the preview handler by setDatasetNr().
	 */
	private int dsNr = 0;

	/**
	 * Output of q.CheckQuestion, filled by onKontrolle.
	 */
	private String msg = "";

	/**
	 * Position of the selected subquestion in its parent's list; 0 when nothing is selected or it
	 * has no parent, and -1 from indexOf if it is no longer in that list.
	 */
	public int getIndexSelSubquestion() {
		if (selectedSubquestion != null && selectedSubquestion.getParent() != null)
			return selectedSubquestion.getParent().getSubQuestions().indexOf(selectedSubquestion);
		else
			return 0;
	}
	public void setIndexSelSubquestion(int i) {
		try {
			// A null q or an index outside the list throws and is swallowed, so the previous
			// selection stays.
			setSelectedSubQuestion(q.getSubQuestions().get(i));
		} catch (Exception ex) {

		}
	}

	/**
	 * Selecting a subquestion also selects its first answer, strips blank answer rows from the
	 * whole question and pads this subquestion again when it is in choice or matching mode and the
	 * editor is in edit mode.
	 */
	public void setSelectedSubQuestion(SubQuestion sq) {
		try {
			selectedSubquestion = sq;
			// Any exception from here on, such as for a null sq, is swallowed after
			// selectedSubquestion has already been set.
			selectedAnswer = selectedSubquestion.getFirstAnswer(); 
			removeEmptyAnswers();
			addEmptyAnswers(sq, false);	
		} catch (Exception ex) {

		}		
	}

	public void onload() {
		// Turns dialog loading off; onChangeSubQuestionmode turns it on before opening the plugin
		// selection dialog.
		m.setLoadDialogs(false);
	}

	public void onSelectSubquestion(SelectEvent event) {

	}

	public void toogleKompetenzen() {
		kompetenzen = !kompetenzen;
		// Example: switching the panel on sets the width to 50, switching it off again restores
		// 23.
		dsWidth = kompetenzen ? 50 : 23;

		if (isKompetenzen()) {
			// With exactly one question selected in the tree, competences are bound to q and its
			// resolved category; with none or several, to the whole selection and the tree's
			// selected category.
			if (tree.getSelectedQuestions() != null && tree.getSelectedQuestions().length == 1) {
				kompQ.set(q, getCat(q));
			} else {
				kompQ.set(tree.getSelectedQuestions(), tree.getSelCat());
			}
		}
	}

	public void toogleFeedback() {
		feedback = !feedback;
	}

	/**
	 * Re-shows the snapshot without a database read and refreshes the fields without running the
	 * plugin scripts; showQuestionNoLoad clones it, so restoreTo itself stays usable for a later
	 * reset.
	 */
	public void resetQuestionTree() {
		if (restoreTo == null)
			return;
		Question q = restoreTo;
		showQuestionNoLoad(q, true);
		updateQuestionFields("", false);
	}

	/**
	 * Runs once per session after injection and opens the first question of the last selected
	 * category with its preview; an empty category leaves q null.
	 */
	@PostConstruct
	public void init() {
		methodCall = new MethodCall();
		String selPath = (String) conf.get("lastSelectedCategory");
		Category c = data.getCategory(selPath);
		if (c.getQuestions().size() > 0) {
			q = c.getQuestions().get(0);
			// Dataset 0 is loaded before the preview is rendered for the question's test dataset.
			q.loadQuestion(0, "");
			String dataset = q.getTestDataset();
			testHandler.selQuestionPreview(q, dataset);			
		}
	}
	
	/**
	 * Records a method by name with its arguments for a later methodCall.execFunction.
	 */
	public void callFunction(Object o, String name, Object... params) {
		methodCall.setFunction(o, name, params);
	}

	/**
	 * Only Tree, TestTree or LettoWeb targets are recorded, and each is replaced by this bean's
	 * own injected instance; any other object records nothing.
	 */
	public void callFunction(Object o, String name) {
		if (o instanceof Tree)
			methodCall.setFunction(tree, name);
		if (o instanceof TestTree)
			methodCall.setFunction(testTree, name);
		else if (o instanceof LettoWeb) {
			methodCall.setFunction(this, name);
		}
	}

	/** Übernimmt den codierten Wert eines CK-Editors; der Editor wird über den Index
	 * im MoodleTexte-Array der Frage bestimmt
	 */
	public void initCKEditorValue() {
		// The client sends the editor's index into q.getMoodleTexte() and its encoded value as
		// val.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		int i=0;
		try {
			// A missing or non-numeric index falls back to 0, the question text.
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}
		MoodleText moodleText=null;
		// A null q or an index without a text is ignored and nothing is stored.
		try {
			moodleText = q.getMoodleTexte().get(i);
			moodleText.initCKEditorValue(params.get("val"));
		} catch (Exception ex) {
		}
	}

	/**
	 * Leaves the editor only after the save went through; when saveQuestion opened a dialog the
	 * user stays and an empty outcome keeps the page.
	 */
	public String letto() {
		if (!saveQuestion())
			return "";
		m.backToOldView();
		Login.redirect("main.jsf");
		return "";
	}

	/**
	 * Only forces a pending save; no replay is queued, so after a dialog the user has to trigger
	 * the action again.
	 */
	public void onKompetenz () {
		if (!saveQuestion())
			return;
	}

	public void onLogin() {
		if (!saveQuestion())
			return;
	}

	public void onLogout() {
		// When the save needs a dialog, logout is queued and runs once the dialog's force action
		// replays it.
		if (!saveQuestion()) {
			methodCall.setFunction(this, "onLogout");
			return;
		}
		logHandler.logout();
	}

	public void onAbos() {
		if (!saveQuestion())
			return;
	}

	public void onSetup() {
		// Queued like onLogout, so the configuration dialog opens after the save dialog has been
		// answered.
		if (!saveQuestion()) {
			methodCall.setFunction(this, "onSetup");
			return;
		}
		PrimeFaces.current().executeScript("openDialog('configDial');");
	}

	public void onHelp() {
		if (!saveQuestion())
			return;
		// The help info is loaded only once the question has been saved.
		help.loadHelpInfo();
	}

	public void loadHelpQuestion() {
		help.loadHelpQuestion(q);
	}

	public void onFeedback() {
		if (!saveQuestion())
			return;
	}

	public void onErgebnis() {
		onErgebnis(q);
	}

	/**
	 * The preview loads the question by id with showMode 1, so it shows the version saveQuestion
	 * just wrote; the queued replay names onErgebnis without arguments.
	 */
	public void onErgebnis(Question q) {
		if (!saveQuestion()) {
			methodCall.setFunction(this, "onErgebnis");
			return;
		}
		testHandler.setShowMode(1);
		testHandler.selQuestionPreview(q.getId(), "");
		String[] upd = {"vorschauDialog", "qDetail"};
		PrimeFaces.current().ajax().update(Arrays.asList(upd));
		// Opens the preview dialog, then queues a MathJax typeset pass so formulas in the freshly
		// updated dialog are rendered.
		PrimeFaces.current().executeScript("openDialog('vorschauDialog'); MathJax.Hub.Queue(['Typeset',MathJax.Hub]); ");
		testHandler.setDialogSize();
	}

	public void setDatasetNr() {
		testHandler.setDataset(dsNr);
	}

	

	/**
	 * Unlike the overload above, this reloads q's own datasets at number nr; a null q is ignored.
	 */
	public void setDatasetNr(int nr) {
		if (q == null)
			return;
		q.loadQuestion(nr, "");
	}

	public void onShowFiles() {
	}

	/**
	 * Backslash-escapes single and double quotes for use inside a JavaScript string literal, e.g.
	 * it's becomes it\'s.
	 */
	public String escapeChars(String text) {
		return text.replace("\'", "\\\'").replace("\"", "\\\"");
	}

	private static String jsText(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '_' || c == '-' || c == '.' || c == ':' || c == ',')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	public void onMischen() {
		// Every dataset definition gets 40 new values, except those whose range starts with
		// import; a range beginning with a colon loses that colon first.
		for (MoodleDatasetDefinition d : q.getDatasetDefinitions()) {
			if (d.getZahlenbereich().startsWith("import"))
				continue;
			d.setZahlenbereich(d.getZahlenbereich().replaceAll("^:", ""));
			d.generateDataset(40);
		}
		
		// The regenerated values are persisted by the save; the confirmation appears only if the
		// save went through without a dialog.
		if (!saveQuestion())
			return;
		FacesMessage msg = new FacesMessage("Datensätze wurden neu gewürfelt:", "");
		FacesContext.getCurrentInstance().addMessage(null, msg);
	}

	public void onDatasetDialog() {
		if (!saveQuestion())
			return;
	}

	public void onKontrolle() {
		if (!saveQuestion())
			return;	
		// Checks run on the just-saved question and their text is shown through getMsg.
		msg = q.CheckQuestion();
	}

	public void onRemoveDatasets() {
		if (!saveQuestion())
			return;	
		// Del_DS runs on q under the selection timer, then q is saved a second time to persist the
		// removal; the result of that save is not checked.
		TestHandler.execWithTimer(q, LettoTimer.getSelQuestionTimer(), "Del_DS");
		saveQuestion();

		FacesMessage msg = new FacesMessage("Nicht verwendete Datensätze wurden entfernt!", "");
		FacesContext.getCurrentInstance().addMessage(null, msg);
	}

	public void onHelpQuestion() {
		if (!saveQuestion())
			return;		
	}

	/**
	 * Last Maxima output or error text; a non-empty value makes onMaxima and saveQuestion open the
	 * result dialog.
	 */
	private String maximaResult = "";

	public void onMaxima(Boolean showMaximaErg) {
		// The flag is passed as saveQuestion's redraw argument; when the save is held up, this
		// call is queued together with that flag.
		if (!saveQuestion(showMaximaErg))
			methodCall.setFunction(this, "onMaxima", showMaximaErg);
		else {
			String maximaPath = (String) config.get("maximaPath");
			String moodlemac = (String) config.get("moodle.mac");
			// Runs Maxima under the Maxima timer with the configured program path and macro file;
			// a null return is treated as a timeout and turned into a message.
			maximaResult = (String) TestHandler.execWithTimer(q, LettoTimer.getOnMaximaTimer(), "calcMaxima", maximaPath, showMaximaErg, moodlemac);
			if (maximaResult == null)
				maximaResult = "Timeout bei der Maxima-Berechnung";

			String[] upd = {"maximaErgDial","qDetail"};
			PrimeFaces.current().ajax().update(Arrays.asList(upd));
			// The result dialog opens only for non-empty output; the status dialog is hidden in
			// both cases.
			if (maximaResult.length() > 0)
				PrimeFaces.current().executeScript("PF('statusDialog').hide(); "
						+ "PF('maximaErgDial').show();"	
						);					
			else
				PrimeFaces.current().executeScript("PF('statusDialog').hide(); "	
						);	

			// Plugin images may depend on Maxima results, so the last shown plugin preview is
			// redrawn.
			paintVorschau();

		}
	}

	public void paintVorschau() {
			// Redraws the image of the last shown PIG tag; with no tag stored there is nothing to
			// draw.
			if (plugin == null || plugin.isEmpty())
				return;
			Matcher m = pigPattern.matcher(plugin);
			// Example: for [PIG graph "x=1"] pigPattern gives name graph and par x=1; errors while
			// drawing leave the old preview.
			if (m.find()) {
				try {
					MoodleFile img = getPluginImage(q, m.group("name"), m.group("par"));
					q.getQuestionText().setPreview(img, plugin);
					PrimeFaces.current().ajax().update(new String[] {"preView"});
				} catch (Exception ex) {
				}
			}
	}

	private MoodleFile getPluginImage(Question q, String name, String par) {
		// The plugin is looked up by name in q and its getImage(par, q) runs under the plugin
		// image timer; the result is cast to MoodleFile.
		QuestionPlugin plugin = q.getPlugin(name);
		return (MoodleFile) TestHandler.execWithTimer(plugin, LettoTimer.getGetPluginImageTimer(), "getImage", par, q);
	}
	
	public void onDatasetEdit(CellEditEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		// The edited row is read from the EL variable ds of the data table and becomes the
		// selected dataset.
		MoodleDatasetDefinition ds = context.getApplication().evaluateExpressionGet(context, "#{ds}",
				MoodleDatasetDefinition.class);

		selectedDataset = ds;

		context.getApplication().evaluateExpressionGet(context, "#{ds}",
				MoodleDatasetDefinition.class);
		// If no 40 values can be generated from the new definition, range and unit are cleared and
		// an error shown instead of keeping an unusable definition.
		if (ds.generateDataset(40) == null) {
	        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler bei Datensatzerzeugung",
	                "Der eingegebene String konnte nicht zu einer korrekten Datensatzdefinition aufgelöst werden.");

	        FacesContext.getCurrentInstance().addMessage(null, message);
			ds.setZahlenbereich("");
			ds.setEinheit("");
			return;
		}
		// Reports the generated values and redraws the plugin preview, which may use the new
		// dataset.
		Msg.info("Datensätze definiert:", ds.getItems());
		paintVorschau();
	}

	/**
	 * Summiert bei Mehrfachberechnungsfragen die Punkte der Teilfragen zur Gesamtpunktzahl
	 */
	public void calcPunkte() {
		// Only for MoodleClozeCalc is the total set to the sum of subquestion grades, e.g. grades
		// 1.5 and 2 give 3.5; other types keep their points.
		if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
			double points = 0.0;
			for (SubQuestion sq : q.getSubQuestions()) {
				points = points + sq.getGrade();
			}
			q.setPunkte(points);
		}

	}
	
	public void selectPlugin(QuestionPlugin qp) {
		// Writes name:tempConfig into the subquestion last passed to onChangeSubQuestionmode, so
		// that method must have run first.
		sq.setPluginInfo(qp.getName() + ":" + qp.getTempConfig());
		PrimeFaces.current().ajax().update(new String[] {"subquestForm"});
	}
	/**
	 * Subquestion whose mode was last changed; selectPlugin writes into it.
	 */
	private SubQuestion sq;

	public void onChangeSubQuestionmode(SubQuestion sq) {	
		this.sq = sq;
		// Blank answer rows are removed from the whole question unless this subquestion is in
		// multichoice or matching mode and detail mode is on; then it is padded instead.
		if (((sq.getMode() != SQMODE.MULTICHOICE && 
				(sq.getMode() != SQMODE.ZUORDNUNG)) 
			|| (detailMode == false))) 
			removeEmptyAnswers();
		else
			addEmptyAnswers(sq, false);
		// Only plugin mode needs a plugin choice: none gives an alert, exactly one is taken
		// directly, several open the selection dialog.
		if (sq.getMode() != SQMODE.PLUGIN)
			return;

		this.sq = sq;
		Question q = sq.getParent();
		if (q.getPluginList().size() == 0) {
	        PrimeFaces.current().executeScript("alert('Achtung: Kein Plugin definiert');");
	        return;
		}
		if (q.getPluginList().size() == 1) {
			// The key set is copied into an array to read its only key.
			String key = q.getPluginList().keySet().toArray(new String[1])[0];
			QuestionPlugin qp = q.getPluginList().get(key);
			this.sq = sq;
			selectPlugin(qp);
			return;
		}

		m.setLoadDialogs(true);
		PrimeFaces.current().ajax().update(new String[] {"pluginSelectDial"});
	        PrimeFaces.current().executeScript("openDialog('pluginSelectDial');");
	}

	
	/**
	 * Replaces q in its category with a clone owned by the current user, id 0 and revision numbers
	 * 1, at the same list position, then saves the category data and reselects the category in the
	 * tree.
	 */
	public void saveForeignQuestion() {
		Category c = getCat(q);
		int pos = c.getQuestions().indexOf(q);
		c.getQuestions().remove(q);
		// The category is detached before cloning and set again after the clone is inserted into
		// the list.
		q.setCategory(null);
		q = q.clone();
		q.setId(0);
		q.setRevNrLocal(1);
		q.setRevNrServer(1);
		q.setIdUser(login.getUser().getId());

		// The copy is marked as online in its sync info and as unchanged before it is saved.
		q.sqlSynchronized.status = SQLSyncInfo.Online;

		q.setChanged(false);
		c.getQuestions().add(pos, q);
		q.setCategory(c);

		data.save("Fehler beim Speichern einer fremden Frage", "");
		tree.selectNode(c);
	}

	private void removeEmptyAnswers() {
		// For multichoice, matching and cloze-calc questions, every choice or matching subquestion
		// loses the answers whose text, feedback and answer are all empty, i.e. the blank rows
		// added for editing, so they are not stored.
		if ((q.getQuestionType() == QuestionType.MoodleMultichoice)
				|| (q.getQuestionType() == QuestionType.MoodleMatching)
				|| (q.getQuestionType() == QuestionType.MoodleClozeCalc)) {
			for (SubQuestion sq : q.getSubQuestions()) {
				if ((sq.getMode() == SQMODE.ZUORDNUNG) || (sq.getMode() == SQMODE.MULTICHOICE)) {
					// Removal goes through the iterator so the list can shrink while it is walked.
					for (Iterator<Answer> i = sq.getAnswers().iterator(); i.hasNext();) { 
						Answer a = i.next();
						if (a.getText().isEmpty() && a.getFeedback().isEmpty() && a.getAnswer().isEmpty())
							i.remove();
					}
				}
			}
		}
	}

	private void addEmptyAnswers(boolean changed) {
		// Pads all subquestions when detail mode is on or the question is multichoice or matching;
		// the per-subquestion method still checks mode and edit state.
		if (detailMode ||
				(q.getQuestionType() == QuestionType.MoodleMultichoice)
				|| (q.getQuestionType() == QuestionType.MoodleMatching)) {
			for (SubQuestion sq : q.getSubQuestions()) {
				addEmptyAnswers(sq, false);
			}
		}
	}
	/**
	 * In edit mode a choice or matching subquestion is filled to 20 answers, e.g. 3 existing
	 * answers get 17 blank ones; one with 20 or more gets none.
	 */
	private void addEmptyAnswers(SubQuestion sq, boolean changed) {
		if (((sq.getMode() == SQMODE.ZUORDNUNG) || (sq.getMode() == SQMODE.MULTICHOICE))
				&& isEditMode()) {
			for (int i= sq.getAnswers().size(); i < 20; i++) {
				sq.getAnswers().add(new Answer(sq));
			}
		}
	}

	public boolean saveQuestion() {
		return saveQuestion(true);
	}

	private Category getCat(Question q) {
		// Resolves the category by path through data, so the tree's own Category instance is used
		// rather than the one referenced by the question; without question or category the tree's
		// selected category is returned.
		if (q != null && q.getCategory() != null)
			return data.getCategory(q.getCategory().getCategoryPath());
		else
			return tree.getSelCat();
	}
	/**
	 * Reset to true at each save attempt; false after a Maxima result stopped the save or after
	 * resetQuestion.
	 */
	private boolean changeAllowed = true;

	/**
	 * Test questions found by the last save or split whose attempts are finished.
	 */
	private List<TestFrage> closedTestfragen;
		
	/** returns true, if questions dialog may be opened */
	public boolean saveQuestion(boolean redraw) {
		// True tells the caller to go on, false that a dialog was opened and the caller should
		// queue its action.
		changeAllowed = true;
		Category selCat = getCat(q);
		focusOnCKEditor=false;
		// Nothing is written outside edit mode, without a question or when q is unchanged.
		if (!isEditMode())
			return true;
		if (q == null)
			return true;
		if (!q.isChanged()) {
			return true;
		}
		// Dataset placeholders of the question text are synced into the dataset definitions, and
		// blank answer rows are stripped before storing.
		q.extractDatasets(q.getQuestionText().getText(), tree.getVariable());
		selectedDataset = null;
		removeEmptyAnswers();
		Boolean showMaximaErg = false;
		// Maxima runs only when its part changed and maximaForSave is set; any output, or a failed
		// or timed-out call, stops the save, shows the dialog and clears the Maxima flag so the
		// next attempt saves.
		if (q.isMaximaChanged() && (boolean)config.get("maximaForSave")) {
			String maximaPath = (String) config.get("maximaPath");
			String moodlemac = (String) config.get("moodle.mac");
			TimerCall.CallResult ret = TimerCall.exec(q, LettoTimer.getOnMaximaTimer(), "calcMaxima", maximaPath, showMaximaErg, moodlemac);
			if (ret.status == TimerCall.RESULT.OK) {
				maximaResult = (String)ret.getResult();
			} else {
				maximaResult = "Fehler in der Maxima-Berechnung: " + ret.status.toString();
			}
			if (maximaResult.length() > 0) {
				String[] upd = {"maximaErgDial","loesungsForm","subquestForm","questionListForm"};
				PrimeFaces.current().ajax().update(Arrays.asList(upd));
				PrimeFaces.current().executeScript("PF('statusDialog').hide(); "
						+ "openDialog('maximaErgDial');");					
				q.setMaximaChanged(false);
				changeAllowed = false;
				Question[] list = new Question[1];
				list[0] = q;
				// q becomes the only selected question in the tree so the stopped save resumes on
				// it.
				tree.setSelectedQuestions(list);
				return false;
			}
		}

		Test t = testTree.getTest();
		
		// Test questions of finished attempts in tests other than the one open in the test tree.
		closedTestfragen = searchClosedTestQuestions(q, t);

		if (data.isTestNode()) {
			TestFrage tf = testTree.getSelectedTestQuestion();

			// A question of another user opened from a test is stored as the current user's own
			// question inside that test question, with id 0 and no category.
			if (q.getIdUser() != login.getUser().getId()) {
				/* Frage gehört einem anderen Benutzer: sie wird mit neuer ID
				 * als eigene Frage in der Testfrage gespeichert
				 */
				int pos = tf.getTestGruppe().getTestFragen().indexOf(tf);
				q.setId(0);
				q.setIdUser(login.getUser().getId());
				q.setCategory(null);
				tf.setQuestion(q);
				try {
					utx.begin();
					// Merged in one transaction; the merged test question's question becomes q and
					// the test tree list is refreshed at the old position.
					tf = em.merge(tf);
					utx.commit();
					q = tf.getQuestion();
					q.setChanged(false);
					testTree.updateNodeForTestGruppe(tf.getTestGruppe());
					testTree.setTestQuestionInList(tf.getTestGruppe(), pos);
				} catch (Exception ex) {
					try {
						utx.rollback();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Msg.err("Fehler beim Datenbankzugriff", ex.getMessage());
					ex.printStackTrace();
				}
				return true;
			} else if (closedTestfragen.size() == 0) {
				saveQuestionToDatabase(q, redraw);
				return true;		
			} else {
				// questChangeTestSolved: 0 keeps the old state for the finished attempts via
				// saveSplit, 1 asks in a dialog and returns false, 2 overwrites; any other value
				// falls through to the rights check below.
				switch((int) config.get("questChangeTestSolved")) {
					case 0: /* neue Version erstellen */
						saveSplit(q);
						return true;
					case 1: /* Rückfrage per Dialog */
						PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');");	
						return false;
					case 2: /* ursprüngliche Frage überschreiben */
						saveQuestionToDatabase(q, redraw);
						return true;
				}				
			}
		}
		// Without change rights on the category an error is shown but true is returned, so the
		// caller proceeds without a save.
		UserRights r = selCat.checkRights(login.getUser(), null, UserRightsModes.Change, null);
		if (!r.isEditable()) {
			Msg.err("Sie haben nicht die Berechtigung zum Verändern von Fragen in dieser Kategorie!", "");
			return true;
		}
		// Same policy as for test questions, but with the category editor's confirmation dialog.
		if (closedTestfragen.size() > 0) {
			switch((int) config.get("questChangeTestSolved")) {
				case 0: /* neue Version erstellen */
					saveSplit(q);
					return true;
				case 1: /* Rückfrage per Dialog */
					PrimeFaces.current().executeScript("openDialog('confSaveQuestion');");	
					return false;
				case 2: /* ursprüngliche Frage überschreiben */
					saveQuestionToDatabase(q, redraw);
					return true;
			}
		}	
			// After a plain save, blank answer rows are added back so editing can continue.
			saveQuestionToDatabase(q, redraw);
			if (isEditMode()) {
				addEmptyAnswers(false);
			}

		return true;
	}

	/**
	 * JPQL: the test questions linked to q that have at least one finished attempt; with a test
	 * given, attempts of that test are left out, and grouping returns each test question once
	 * however many attempts exist.
	 */
	public List<TestFrage> searchClosedTestQuestions(Question q, Test t) {
		String sql = "select tf from Question q "
				+ "join TestFrage tf on tf.question = q "
				+ "join TestDetail td on td.frage = tf "
				+ "join TestVersuch tv on td.testVersuch = tv "
				+ "where tv.finished = true and q = :q ";
		if (t != null) 
			sql += " and tv.test != :test";
		sql += " group by tf";

		TypedQuery<TestFrage> query =
				em.createQuery(sql, TestFrage.class);	
		query.setParameter("q", q);
		if (t != null)
			query.setParameter("test", t);

		List<TestFrage> closedTestfragen = query.getResultList();
		return closedTestfragen;
	}

	/**
	 * Dialog action for overwrite: saves without checks and marks q unchanged, so the replayed
	 * action's own saveQuestion returns true at once.
	 */
	public void forceSave() {
		saveQuestionToDatabase(q, true);
		q.setChanged(false);
		methodCall.execFunction();
	}

	public void forceSplit() {
		// Dialog action for a new version; like forceSave it clears the changed flag before
		// replaying.
		saveSplit(q);
		q.setChanged(false);
		methodCall.execFunction();
	}

	public void forceForeign() {
		// Dialog action for a foreign question: stores an own copy, refreshes the fields and
		// clears the tree's extern-changed flag after the replay.
		saveForeignQuestion();
		q.setChanged(false);
		updateQuestionFields();
		methodCall.execFunction();
		tree.setExternChanged(false);
	}
	

	public void updateQuestionFields() {
		updateQuestionFields("");
	}
	public void updateQuestionFields(String ids) {
		updateQuestionFields(ids, true);
	}
	/**
	 * In edit mode the ids in questionIDs are updated, otherwise questionForm, plus the extra
	 * comma-separated ids; e.g. ids a,b in view mode give questionForm, a and b.
	 */
	public void updateQuestionFields(String ids, boolean execScript) {
		String id = isEditMode() ? questionIDs : "questionForm";
		if (ids != null && ids.length()>0)
			id += "," + ids;
		String[] upd = id.split(",");
		// Updates and scripts are sent only during an AJAX request; execScript also runs q's
		// plugin context script and questListEventEnd().
		if ( PrimeFaces.current().isAjaxRequest()) {
			PrimeFaces.current().ajax().update(Arrays.asList(upd));
			if (execScript) {
				if (q != null)
					PrimeFaces.current().executeScript(q.getPluginContext());
				PrimeFaces.current().executeScript("questListEventEnd();");
			}
		}	
	}
	public String edit() {
		// Switches to edit mode and re-shows q so the edit-only setup of showQuestionNoLoad runs.
		setEditMode(true);
		updadeQuestion();
		return "";
	}

	/**
	 * Opens a test question from elsewhere: the tree selection is cleared and the whole JPA
	 * second-level cache evicted before the test question is re-read by id.
	 */
	public void edit(TestFrage q) {
		Tree tree = (Tree) moodle.findBean("tree");
		tree.setSelectedQuestions(null);

		testHandler.initBeispielsammlung();

		em.getEntityManagerFactory().getCache().evictAll();

		try {
			q = em.createNamedQuery("TestFrage.findId", TestFrage.class)
					.setParameter("id", q.getId()).getSingleResult();
		} catch (Exception e) {
			Msg.err("Frage wurde in Datenbank nicht gefunden", "");
			return;
		}


		TestGruppe gruppe = q.getTestGruppe();
		// Needs a group, its test and the test's activity; if the test tree can't load the group,
		// the question is shown in the category tree if it has a category.
		if (gruppe != null && (gruppe.getTest() != null) && (gruppe.getTest().getActivity()!=null)) {
			if (testTree.reloadTestCat(gruppe) == null) {
				Question qu = q.getQuestion();
				if (qu.getCategory() != null)
					tree.selectNodeQuestion(qu.getCategory(), qu);
				else
					Msg.warn("Achtung, Sie können keine Tests von Kollegen öffnen!", "Diese Frage kann nicht editiert werden!");
			} else
				testTree.showGruppe(gruppe, q);

			m.setViewName("", "", "beispiele", "", new Object[]{ null });

			Login.redirect("makeLetto/edit.jsf");
		} else
			Msg.err("Testgruppe zu dieser Frage wurde in Datenbank nicht gefunden", "");
	}

	/**
	 * When the save needs a dialog the jump is queued with its question; no redirect follows
	 * because reloadAll is false.
	 */
	public void toHistory(Question q) {
		if (!saveQuestion()) {
			callFunction(this, "toHistory", q);
			return;
		}

		if (q.getCategory() == null) {
			Msg.err("Frage kann nicht angezeigt werden, weil sie keiner Kategorie zugeordnet ist!", "");
			return;						
		}
		edit(q.getCategory().getCategoryPath(), q, false);
	}
	
	public void edit(String categoryPath, Question q) {
		edit(categoryPath, q, true);
	}
	/**
	 * Selects the question under the category found by path; reloadAll additionally redirects to
	 * the edit page.
	 */
	public void edit(String categoryPath, Question q, boolean reloadAll) {
		Category c = data.getCategory(categoryPath);
		tree.selectNodeQuestion(c, q);
		if (reloadAll)
			Login.redirect("makeLetto/edit.jsf");
	}

	public String preview() {
		// Leaves detail and edit mode, then shows q's preview with the default dataset after
		// removing blank answer rows.
		detailMode = false;
		setEditMode(false);
		if (!saveQuestion()) {
			callFunction(this, "preview", (Object[]) null);
			return "";
		}
		removeEmptyAnswers();
		if (q != null)
			testHandler.selQuestionPreview(q, "");
		return "";
	}

	public void saveQuestionButton() {
		if (q == null)
			return;
		// Only a successful save makes the saved state the new reset point; the question is
		// re-shown either way.
		if (saveQuestion())
			restoreTo = q.cloneComplete();
		updadeQuestion();
	}

	/**
	 * The question with the same id is read from the database, so it still holds the state before
	 * the edit. That state is stored as a question of its own, outside the category, and the test
	 * questions of finished attempts are bound to it inside one transaction; then the edited
	 * question is stored under its id.
	 */
	public void saveSplit(Question q) {
		Test t = testTree.getTest();
		closedTestfragen = searchClosedTestQuestions(q, t);		
		// Question.findId reads the stored row, whose clone is the state before the edit; it keeps
		// the owner of the edited question and gets no category.
		Question oldQ = Question.findId(q.getId(), em).clone();
		oldQ.setCategory(null);
		oldQ.setIdUser(q.getIdUser());

		try {
			utx.begin();
			oldQ = em.merge(oldQ);
			// Test questions of finished attempts are bound to the old state in the same
			// transaction, so their results keep referring to what was answered.
			for (TestFrage testFr : closedTestfragen) {
				testFr.setQuestion(oldQ);
				em.merge(testFr);
			}
			utx.commit();
		
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}

			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			return;
		}
		// Only after the commit is the edited question written under its id; on failure the method
		// returns without writing it.
		saveQuestionToDatabase(q, true);
		q.setChanged(false);
	}

	/**
	 * Dialog action for discarding: reloads q from the database and marks it unchanged so the
	 * replayed action's save passes.
	 */
	public void resetQuestion() {
		showQuestion(q.getId());
		q.setChanged(false);
		changeAllowed = false;
		methodCall.execFunction();
	}

	private void saveQuestionToDatabase(Question qu, boolean redraw) {
		TreeNode n = data.getSelNode();

		// A deep clone is stored, so q stays the editing copy; competences are saved for that
		// clone.
		Question qSave = qu.cloneComplete();
		kompQ.saveKompetenzSingleQuestion(qSave);
		Category cat = null;
		if (data.isTestNode() == false)
			cat = getCat(q);
		else
			cat = getCat(q) != null ? data.getCategory(getCat(q).getCategoryPath()) : null;
		if (cat != null) {
			// indexOf finds the stored entry equal to the clone, which is replaced at its
			// position; otherwise the clone is appended and pos points to the last entry.
			int pos = cat.getQuestions().indexOf(qSave);
			if (pos >= 0) {
				cat.getQuestions().remove(pos);
				cat.getQuestions().add(pos, qSave);
			} else {
				cat.getQuestions().add(qSave);
				pos = cat.getQuestions().size() - 1;
			}
			qSave.setCategory(cat);
			data.save(qSave, "", "");
			// Redraw reselects the saved question in the category tree, or reloads the test group
			// when a test node is selected.
			if (redraw) {
				if (n instanceof CategoryTreeNode)
					tree.selectNode(cat, pos);
				else if (n instanceof TestTreeNode)
					testTree.reloadTestCat((TestTreeNode) n);
			}

		} else {
			// Without a category the clone is merged directly and the merged instance becomes q; a
			// failure is rolled back and reported.
			try {
				utx.begin();
				q = em.merge(qSave);
				utx.commit();
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
				}
				Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
			}

			if (n instanceof TestTreeNode) {
				testTree.reloadTestCat((TestTreeNode) n);
			}
		}
	}

	public void showQuestion(Question quest) {
		// Before switching, the outgoing q becomes restoreTo unless the snapshot already has its
		// id.
		if (q == null)
			restoreTo = null;
		else if ((restoreTo == null) || (restoreTo.getId() != q.getId()))
			restoreTo = q.cloneComplete();
		// Null clears q and the preview; otherwise the question is re-read by id, not taken from
		// the argument.
		if (quest == null) {
			q = null;
			testHandler.clearQuestion();
			return;
		}
		testHandler.setShowMode(1);
		showQuestion(quest.getId());
		testHandler.setQ(q);
	}

	/**
	 * Most recent question first, at most 14 entries.
	 */
	private List<Question> history = new Vector<>();

	/**
	 * Moves q to the front, using equals for the duplicate check; entries from index 14 on are
	 * cut, so a 15th distinct question drops the oldest.
	 */
	public void addQuestionToHistory(Question q) {
		int max = 14;
		if (history.contains(q))
			history.remove(q);
		history.add(0, q);
		if (history.size() >= max) {
			ListIterator<Question> i = history.listIterator(max);
			while (i.hasNext()) {
				i.next();
				i.remove();
			}
		}
	}

	public void changeShowMode() {
		// Toggles between show modes 1 and 2; any other value becomes 1.
		if (testHandler.getShowMode() == 1)
			testHandler.setShowMode(2);
		else
			testHandler.setShowMode(1);
	}
	public void showQuestion(long id) {
		showQuestion(id, isEditMode());
	}
	/**
	 * The whole second-level cache is evicted before Question.findId so the database state is read
	 * rather than a cached entity.
	 */
	public void showQuestion(long id, boolean editMode) {
		em.getEntityManagerFactory().getCache().evictAll();

		q = Question.findId(id, em);
		showQuestionNoLoad(q, editMode);
	}
	public void setKompetenzen(Question q) {
		// Same binding rule as toogleKompetenzen, applied only in edit mode; the dataset frame is
		// refreshed on AJAX requests.
		if (isEditMode()) {
			if (isKompetenzen()) {
				if (tree.getSelectedQuestions() != null && tree.getSelectedQuestions().length == 1) {
					kompQ.set(q, getCat(q));
				} else {
					kompQ.set(tree.getSelectedQuestions(), tree.getSelCat());
				}
			}

			if ( PrimeFaces.current().isAjaxRequest()) {
				PrimeFaces.current().ajax().update(new String[] {"dsFrame"});
			}
		}		
	}
	public void updadeQuestion() {
		showQuestionNoLoad(q, isEditMode());
	}
	/**
	 * q becomes a deep clone of quest, and that clone is what history records.
	 */
	public void showQuestionNoLoad(Question quest, boolean editMode) {

		if (quest == null)
			return;

		q = quest.cloneComplete();

		addQuestionToHistory(q);
		
		setKompetenzen(q);

		// The CK editor value is initialised from the question text.
		q.getQuestionText().initCKEditorValue(q.getQuestionText().getText());

		// Edit mode loads q's current dataset and pads blank answers, then runs showQuestionEdit
		// under the selection timer; otherwise the preview handler renders q with its test dataset
		// and returns the new q.
		if (editMode) {
			TestHandler.execWithTimer(q, LettoTimer.getSelQuestionTimer(), "loadQuestion", q.getDsNr(), "");

			addEmptyAnswers(false);
			TestHandler.execWithTimer(this, LettoTimer.getSelQuestionTimer(), "showQuestionEdit", quest);
		} else {
			String dataset = q.getTestDataset();
			q = testHandler.selQuestionPreview(q, dataset);
		}

	}
	
	/**
	 * The preview shows the first attached file if there is one. Otherwise it shows the image of
	 * the first PIG tag in the text. &quot; is turned back into quotes first so the tag patterns
	 * can match the quoted parameter.
	 */
	public void showQuestionEdit(Question quest) {
		if (q.getQuestionText().getFiles().size() > 0)
			q.getQuestionText().setPreview(0);
		else {
			String tx = q.getQuestionText().getText();
			Matcher m = pig.matcher(tx.replaceAll("&quot;","\""));
			if (m.find()) {
				String pi = m.group("PIG");
				pi = pi.replaceAll("&quot;","\"");
				// The plugin image is made only when the text reports the tag as changed; the tag
				// is then kept in plugin for later redraws.
				if (pi!=null && q.getQuestionText().isChanged(pi)) {
					m = pigPattern.matcher(pi);
					if (m.find()) {
						try {	
							MoodleFile img = q.getPlugin(m.group("name")).getImage(m.group("par"),q);
							q.getQuestionText().setPreview(img, pi);
							plugin = pi;
						} catch (Exception ex) {
						}
					}
				}
			} else {
				// A text without files or PIG tag gets an empty preview.
				q.getQuestionText().clearPreview();	
			}
		}
		q.setKonstante();
		// q is marked unchanged last, so merely opening a question does not trigger a save.
		q.setChanged(false);
	}
	
	public void changeName() {
		resetSelection();
		// After the save, the new name is copied into the question of the single selected test
		// question so the test tree shows it.
		if (!saveQuestion()) {
			callFunction(this, "changeName");
			return;
		}
		if (data.isTestNode()) {
			if (testTree.getSelectedTestQuestions().length == 1)
				testTree.getSelectedTestQuestions()[0].getQuestion().setName(q.getName());
		}
	}

	public void setPluginDataset(SlideEndEvent event) {
		try {
			// The slider value is the dataset number; failures are ignored.
			int dsNr = event.getValue();
			showLoadedPlugin(dsNr);
		} catch (Exception ex) {
		}

	}
	public void previewQuestion() {
		if (q == null)
			return;
		if (!saveQuestion()) {
			callFunction(this, "previewQuestion");
			return;
		}
		// Redirects with the id of the tree's selected question, not of q.
		Question qPreview = tree.getSelQuestion();
		Login.redirect("load.jsf?questID=" + qPreview.getId());

	}

	public void resetSelection() {
		tb.setSelection(null, null);
	}

	public void printQuestion() {
		printObject = q;
	}

	public void focusEdit() {
		// Marks the CK editor as focused; each saveQuestion clears the flag.
		focusOnCKEditor = true;
		resetSelection();
	}
	public void focus() {
		resetSelection();
	}
	private boolean focusOnCKEditor=false;

	/**
	 * Takes an editor's content back into the MoodleText at index when the editor loses focus; an
	 * index without a text shows an error and stops.
	 */
	public void blurCKEditor() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		int i=0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}

		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);
		} catch (Exception ex) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!","Abbruch");
			return;
		}

		String txt = params.get("val");
		// For the first text of a cloze question the subquestions are rebuilt from the text and
		// the returned text is stored.
		if ((i==0) && (q.getQuestionType().equals(QuestionType.MoodleCloze)))
			txt = q.setSubQuestionsFromText(txt);

		moodleText.setText(txt);
		// Dataset definitions are re-extracted from the new text and constants recomputed.
		q.extractDatasets(txt, tree.getVariable());
		selectedDataset = null;
		q.setKonstante(); 
	}
	public void insertDataset() {
		String var = insNewDS;
		if (var == null || var.isEmpty())
			return;
		// Braces and underscores are stripped from the typed name, e.g. {v_0} becomes v0.
		var = var.replaceAll("[\\{\\}\\_]","");
		try {
			// Wenn noch gar keine Datasets da sind, kommt hier eine Null-Pointer-Exception
			if (selectedDataset.getParent().getDatasetNames().contains(var)) {
				Msg.err("Diese Datensatzbezeichnung existiert schon!", "Bitte geben Sie einen anderen Variablennamen ein.");
				return;				
			}
		} catch (Exception ex) {			
		}
		// The unit is the SI base unit that EinheitenParser assigns to the name, or empty; the new
		// definition becomes the selected one.
		PhysicalDimension eh = EinheitenParser.getSIDimension(var);
		String einheit=eh!=null ? eh.getGrundEinheit().toString() : "";
		selectedDataset = q.addDataset(var, einheit, tree.getVariable());
		q.setChanged();
	}

	public void deleteDataset() {
		if (selectedDataset == null)
			return;
		q.getDatasetDefinitions().remove(selectedDataset);
		q.setChanged();
	}

	public void changeDataset() {
		// Renames the selected definition with the same cleaning and duplicate check as
		// insertDataset.
		if (selectedDataset == null)
			return;
		String var = insNewDS;
		if (var == null || var.isEmpty())
			return;
		var = var.replaceAll("[\\{\\}\\_]","");	
		try {
			// Wenn noch gar keine Datasets da sind, kommt hier eine Null-Pointer-Exception
			if (selectedDataset.getParent().getDatasetNames().contains(var)) {
				Msg.err("Diese Datensatzbezeichnung existiert schon!", "Bitte geben Sie einen anderen Variablennamen ein.");
				return;				
			}
		} catch (Exception ex) {			
		}
		selectedDataset.setName(var);
		q.setChanged();
	}

	/**
	 * Removes file imgNr from the MoodleText at index; a number above the file count returns
	 * quietly, a non-number is ignored, and afterwards the preview and plugin are cleared.
	 */
	public void delImgFromServer() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		String nr = params.get("imgNr");

		Msg.info(("Img" + nr+": löschen") , "");

		int i=0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}

		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);
		} catch (Exception ex) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!","Abbruch");
			return;
		}
		try {
			int imgNr = Integer.parseInt(nr);
			if (moodleText.getFilesSize()<imgNr)
				return;
			moodleText.removeFile(imgNr);
			moodleText.clearPreview();
			plugin = "";
		} catch (Exception ex) {

		}
	}

	/** überträgt den Inhalt eines MoodleTexte-Textes in den angegebenen CK-Editor
	 */
	public void loadCKEditor() {
		// Pushes the editor text of the MoodleText at index into the client editor id; both values
		// are escaped by jsText because they end up inside a script.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();	
		String id = params.get("id");
		int i=0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}
		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);
		} catch (Exception ex) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!","Abbruch");
			return;
		}

		PrimeFaces.current().executeScript(String.format("setEditorValue('%s','%s');", jsText(id), jsText(moodleText.getTextEditor())));
	}
    /**
     * Appends an empty SVG file at index n, the current file count, named Freihand_n+1, previews
     * it, opens the freehand dialog and inserts [IMGn] at the cursor; e.g. with 2 files the file
     * is Freihand_3.svg and the tag [IMG2].
     */
    public void insertImageFreehand() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();	
		String id = params.get("id");
		int i=0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}
		try {
			// Unlike the other handlers this stores the text in the moodleText field, which the
			// getter exposes.
			moodleText = q.getMoodleTexte().get(i);
		} catch (Exception ex) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!","Abbruch");
			return;
		}
		int imageNr = moodleText.getFilesSize();
        
		String content = "<svg xmlns='http://www.w3.org/2000/svg'></svg>";
		String img = Base64.getEncoder().encodeToString(content.getBytes());
		
		MoodleFile file = new MoodleFile(moodleText);
		moodleText.addfile(file);
		file.setFilename("Freihand_" + (imageNr+1) + ".svg");
		file.setImage(img, true);
		moodleText.setPreview(imageNr);
		plugin = "";
		moodleText.openFreehandDialog();

		String imgKennung = "[IMG" + imageNr + "]";
		PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsText(id), jsText(imgKennung), false));
    }
	/**
	 * Upload context from prepareUpload as typ, for imgMC followed by ;id, then #editorId#index,
	 * e.g. img#ed1#0 or imgMC;ed2#ed2#1; uploadFile splits it and overwrites it with the inserted
	 * tag.
	 */
	private String imgKennung;
	/**
	 * Must run before uploadFile, which reads the editor id and text index from the stored
	 * context.
	 */
	public void prepareUpload() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		imgKennung = params.get("typ");
		String idEditor = params.get("id");
		if (imgKennung.equals("imgMC"))
			imgKennung += ";" + params.get("id");
		imgKennung += "#" + idEditor + "#" + params.get("index"); 
	}
	
	/** fügt eine hochgeladene Datei in den MoodleTexte-Text ein, der bei prepareUpload
	 * angegeben wurde
	 */
	public void uploadFile(FileUploadEvent event) {
		// The buffer is sized from the reported file size and filled by reading until it is full.
		UploadedFile file = event.getFile();
		try (InputStream input = file.getInputstream()){
			byte[] fileContent = new byte[(int) file.getSize()];	
			input.readNBytes(fileContent, 0, fileContent.length);

			// The first part becomes the type again, the second the editor id and the third the
			// text index, which falls back to 0.
			String[] parts=imgKennung.split("#");
			imgKennung = parts[0];
			String idEditor = parts[1];
			int i=0;
			try {
				i=Integer.parseInt(parts[2]);
			} catch (Exception ex) {
			}
			MoodleText moodleText;
			try {
				moodleText = q.getMoodleTexte().get(i);
			} catch (Exception ex) {
				Msg.err("Diesem Editor ist kein Text-Element zugeordnet!","Abbruch");
				return;
			}
			// The new file gets the next index, which is also the number in its IMG or LINK tag.
			int imageNr = moodleText.getFilesSize();

			String fileName = file.getFileName();
			String ext = "";
			// Extension after the last dot in lower case, e.g. Photo.JPG gives jpg; a name without
			// a dot gives an empty extension.
			Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
			if (m.find()) {
				ext = m.toMatchResult().group(1).toLowerCase();
			}
			if (ext.equals("pdf")) {
				
			}

			// The file is attached and previewed for every type; only the inserted tag depends on
			// type and extension.
			moodleText.addfile(new MoodleFile(moodleText));
			moodleText.getfile(imageNr).setFilename(fileName);
			moodleText.getfile(imageNr).setImage(Base64.getEncoder().encodeToString(fileContent), true);
			moodleText.setPreview(imageNr);
			plugin = "";
			Vector<String> fileTypes = new Vector<>(Arrays.asList("jpg","pdf","png","svg","gif","bmp"));
			boolean img = fileTypes.contains(ext);
			// img inserts [IMGn] only for image extensions; link inserts [LINKn filename] for any
			// file.
			if (imgKennung != null && imgKennung.equals("img") && img) {
				imgKennung="[IMG" + imageNr + "]";
				PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsText(idEditor), jsText(imgKennung), false));
			}
			if (imgKennung != null && imgKennung.equals("link")) {
				imgKennung="[LINK" + imageNr + " " + fileName + "]";
				PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsText(idEditor), jsText(imgKennung), false));
			}
			// For imgMC the id after the semicolon receives the [IMGn] tag through insIMG_Tag.
			if (imgKennung.startsWith("imgMC") && img){
				try {
					String id = imgKennung.split(";")[1];
					String script = String.format("insIMG_Tag('%s','%s')", jsText("[IMG" + imageNr + "]"), jsText(id));
					PrimeFaces.current().executeScript(script);
				} catch (Exception ex) {

				}
			}

		} catch (IOException e) {
			Msg.err("Err. beim Hochladen der Datei", "");
		}
	}

	/**
	 * Adds a pasted image as Clipboard.png to the text at index and inserts its [IMGn] tag.
	 */
	public void uploadClip() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();	
		String id = params.get("id");
		String img = params.get("val");
		int i=0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}
		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);			
		} catch (Exception ex) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!","Abbruch");
			return;
		}

		// url-Kennung abtrennen
		int pos = img.indexOf(",");
		img = img.substring(pos+1);
		int imageNr = moodleText.getFilesSize();
		
		String fileName = "Clipboard.png";
		moodleText.addfile(new MoodleFile(moodleText));
		moodleText.getfile(imageNr).setFilename(fileName);
		moodleText.getfile(imageNr).setImage(img, true);
		moodleText.setPreview(imageNr);
		plugin = "";

		String imgName = "[IMG" + imageNr + "]";
		Msg.info("Info", "Image hinzugefügt");
		
		// mode ckedit inserts the tag into the CK editor, any other mode via insIMG_Tag into the
		// element id.
		String mode = params.get("mode");
		if (mode!=null && mode.equals("ckedit"))
			PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsText(id), jsText(imgName), false));
		else
			PrimeFaces.current().executeScript(String.format("insIMG_Tag('%s','%s');", jsText(imgName), jsText(id)));
	}

	/**
	 * Index of the open tab, set by onTabChange; insertAnswer and deleteAnswer use it as an answer
	 * index in the first subquestion.
	 */
	private int activeIndex = 0;

	public void insertAnswer() {
		// Adds to the first subquestion an answer with the unit and fraction of its first answer
		// and makes its tab active.
		SubQuestion sq = q.getSubQuestions().get(0);
		Answer newAnswer = new Answer(sq);
		sq.getAnswers().add(newAnswer);
		Answer first = sq.getFirstAnswer();
		newAnswer.setEinheit(first.getEinheit());
		newAnswer.setFraction(first.getFraction());
		activeIndex = sq.getAnswers().size()-1;
	}
	public void deleteAnswer() {
		SubQuestion sq = q.getSubQuestions().get(0);
		// Removes the answer at the open tab's index when that answer exists.
		if (sq.getAnswers().size() > activeIndex)
			sq.getAnswers().remove(activeIndex);
	}
	
	/**
	 * Moves the subquestion holding the selected answer by i places, e.g. i=-1 at position 2 gives
	 * 1; moves past either end are refused.
	 */
	public void moveSubquestion(int i) {
		if (selectedAnswer == null) {
			Msg.err("Keine Teilfrage ausgewählt", "");
			return;
		}
		int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());
		if (pos < 0) {
			Msg.err("Teilfrage nicht gefunden", "");
			return;
		}
		SubQuestion sq = q.getSubQuestions().get(pos);
		int newPos = pos+i;
		if (newPos<0 || newPos >= q.getSubQuestions().size()) {
			Msg.err("Teilfrage kann nicht mehr verschoben werden, weil die Grenzen innerhalb der Frage schon erreicht wurden!", "");
			return;
		}
		q.getSubQuestions().remove(sq);
		q.getSubQuestions().add(newPos, sq);
		q.setChanged(true);
		q.getNewAnswers();
		PrimeFaces.current().ajax().update(new String[] {"subquestForm:subQuest"});
	}
	
	/**
	 * Moves the selected answer by i places within its subquestion; moves past either end are
	 * refused.
	 */
	public void moveAnswer(int i) {
		if (selectedAnswer == null) {
			Msg.err("Keine Antwort ausgewählt", "");
			return;
		}
		int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());
		if (pos < 0) {
			Msg.err("Subquestion nicht gefunden", "");
			return;
		}
		SubQuestion sq = q.getSubQuestions().get(pos);
		pos = sq.getAnswers().indexOf(selectedAnswer);
		if (pos < 0) {
			Msg.err("Antwort nicht gefunden", "");
			return;
		}
		int newPos = pos+i;
		if (newPos<0 || newPos >= sq.getAnswers().size()) {
			Msg.err("Antwort kann nicht mehr verschoben werden, weil die Grenzen der Subquestion schon erreicht wurden!", "");
			return;
		}
		sq.getAnswers().remove(selectedAnswer);
		sq.getAnswers().add(newPos, selectedAnswer);
		q.setChanged(true);
		q.getNewAnswers();
		PrimeFaces.current().ajax().update(new String[] {"subquestForm:subQuest"});
	}

	public void onTabChange(TabChangeEvent event) {
		activeIndex = ((TabView) event.getSource()).getIndex();
	}

	/**
	 * Last PIG tag shown in the preview, redrawn by paintVorschau and showLoadedPlugin; set empty
	 * when a file preview replaces it.
	 */
	private String plugin;

	/**
	 * Matches a whole PIG tag with one quoted part, e.g. [PIG plot "a=1" w].
	 */
	private Pattern pig = Pattern.compile("(?<PIG>\\[PIG[^\\]\"]+(\"[^\"]*\")[^\\]\"]*\\])");

	public void showLoadedPlugin(int dsNr) {
		if (plugin == null)
			return;
		// The dataset is loaded first so the plugin draws with that dataset's values.
		q.loadQuestion(dsNr, "");
		Matcher m = pigPattern.matcher(plugin);
		if (m.find()) {
			try {	
				MoodleFile img = getPluginImage(q, m.group("name"), m.group("par"));
				q.getQuestionText().setPreview(img, plugin);
			} catch (Exception ex) {
			} 	
		}
	}	

	public void showPlugin() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String pigTag = params.get("pi");
		int i = 0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}
		// pi is the tag under the cursor; the text falls back to the question text when index
		// names no text.
		MoodleText moodleText = q.getQuestionText();
		try {
			moodleText = q.getMoodleTexte().get(i);
		} catch (Exception ex) {
		}
		
		
		if ((pigTag != null) && moodleText.isChanged(pigTag)) {
			Matcher m = pigPattern.matcher(pigTag);
			if (m.find()) {
				try {	
					MoodleFile img = getPluginImage(q, m.group("name"), m.group("par"));
					plugin = pigTag;
					moodleText.setPreview(img, pigTag);
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Adds a subquestion, recomputes the points and inserts its name into the editor; for other
	 * types than cloze-calc the inserted name is empty.
	 */
	public void insSubQuestion() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String id = params.get("id");
		String qName = insertSubQuestion(-1);
		calcPunkte();
		PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsText(id), jsText(qName), false));
	}	

	public void delSubQuestion() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String subQuest = params.get("qName");
		Msg.info(subQuest+": löschen","");
		// Brackets are stripped, e.g. [q3] becomes q3; only cloze-calc questions delete the
		// subquestion.
		subQuest = subQuest.replaceAll("\\[","").replaceAll("\\]","");
		if (q.getQuestionType()==QuestionType.MoodleClozeCalc)
			q.delSubQuestion(subQuest);
		q.getNewAnswers();
	}	
	public void showSubQuestion() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String subQuest = params.get("qName");
		subQuest = subQuest.replaceAll("\\[","").replaceAll("\\]","");	
		// Selects the first answer of the subquestion with that name; without a match the
		// selection stays.
		for (SubQuestion sq : q.getSubQuestions()) {
			if (sq.getName().equals(subQuest)) {
				setSelectedAnswer(sq.getFirstAnswer());
				break;
			}
		}
	}
	public void insSubqAnswer() {
		Answer a = new Answer();
		// The target is the first subquestion when no answer is selected, else the selected one.
		SubQuestion sq = selectedAnswer == null ? q.getFirstSubquestion() : q.getSubQuestions().get(getIndexSelSubquestion());
		a.setParent(sq);
		sq.getAnswers().add(a);
		q.getNewAnswers();
			// Text and regexp answers copy unit and fraction from the subquestion's first answer.
			if ((sq.getMode() == SQMODE.TEXT) || (sq.getMode() == SQMODE.REGEXP)) { 
				Answer x =  sq.getAnswers().get(0);		
				a.setEinheit(x.getEinheit());
				a.setFraction(x.getFraction());
		}
	}

	public void delSubqAnswer() {
		if (selectedAnswer == null) {
			Msg.warn("Keine Teilfrage ausgewählt!", "Subquestion konnte nicht gelöscht werden.");
			return;
		}
		// Each subquestion keeps at least one answer.
		if (selectedAnswer.getParent().getAnswers().size()<2) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Antwort kann nicht gelöscht werden", 
					"Es muss mehr als eine Antwort geben!");	   
			FacesContext.getCurrentInstance().addMessage(null, msg);
			return;
		}
		selectedAnswer.getParent().getAnswers().remove(selectedAnswer);
		q.getNewAnswers();
		
		q.setChanged();
	}
	
	
	public void deleteSubQuestion() {

		if (selectedAnswer == null) {
			Msg.warn("Sie müssen eine Teilfrage markiert haben, um eine Teilfrage löschen zu können!", "");
			return;
		}
		SubQuestion sq = selectedAnswer.getParent();
		
		// A subquestion that already has student answers cannot be deleted.
		if (sq.getAntwortenSubquestions().size() > 0) {
			Msg.warn("Zu dieser Teilfrage gibt es bereits Schülerantworten.", "Die Teilfrage kann daher nicht gelöscht werden!");
			return;
		}
		
		sq.getParent().getSubQuestions().remove(sq);
		sq.setParent(null);
		q.getNewAnswers();
		//Bei Löschen einer Teilfrage muss die Gesamtanzahl an Punkten neu berechnet werden.
		calcPunkte();
	}
	public void insertSubQuestion() {
		insertSubQuestion(-1);
		calcPunkte();
	}

	public String insertSubQuestion(int nr) {//TODO: nr noch nutzen
		String ins = "";
		if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
			// New subquestions are calculated ones with the category's competence and level; the
			// returned name is what gets inserted into the text.
			ins = q.insSubQuestion(-1, SQMODE.CALCULATED, getCat(q).getKomp(), getCat(q).getLevel());
			q.getNewAnswers();
			return ins;
		} else {
			Msg.err("Teilfragen sind nur in Mehrfachberechnungsfragen erlaubt!", "");
			return "";
		}
	}

	/**
	 * Inserts a dataset placeholder at the editor and defines the dataset; the name must start
	 * with a letter and otherwise hold word characters or braces.
	 */
	public void insDataset() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String val = params.get("ds");
		boolean full = params.get("full").equals("true");
		String id = params.get("id");

		if (!val.matches("[a-zA-Z][\\w\\{\\}\\_]*")) {
			Msg.err("Ungültige Datensatzbezeichnung", "Datensätze müssen mit einem Buchstaben beginnen und dürfen keine Sonderzeichen enthalten!");
			return;
		}

		String var = val.replaceAll("[\\{\\}\\_]","");
		PhysicalDimension eh = EinheitenParser.getSIDimension(var);
		String einheit = eh!=null ? eh.getGrundEinheit().toString() : "";
		String ins;
		// full builds a LaTeX assignment: if the name starts with its SI formula symbol, the rest
		// becomes the subscript, one character as _x, longer as _{xy}; e.g. symbol v gives $v_0 =
		// {v0}$ for v0 and $v_{12} = {v12}$ for v12.
		if (full) {
			String formelZeichen = eh!=null ? eh.getFormelZeichen() : "";
			if (var.startsWith(formelZeichen) && !formelZeichen.isEmpty()) {
				String index = var.substring(formelZeichen.length());
				String bez = formelZeichen;
				if (index.length() == 0)
					bez += index;
				else if (index.length() == 1)
					bez += "_"+index;
				else
					bez += "_{"+index+"}";
				ins = "$"+bez +" = {" + var + "}$";
			} else {
				ins = "$" + var + " = {" + var + "}$";
			}
		} else
			ins = "{" + var + "}";
		Category cat = getCat(q);
		// The unit correction text comes from the category, or from the datasetDefault setting
		// when there is no category.
		String ehKorr = cat==null ? Conf.Get("datasetDefault") : cat.findEinheitenKorrText();
		Variable varEH = new Variable(ehKorr);
		selectedDataset = q.addDataset(var,einheit, varEH);
		PrimeFaces.current().executeScript(String.format("replaceWord('%s','%s',%s);", jsText(id), jsText(ins), true));
	}

	public void reload() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String typ  = params.get("typ");
		String nr   = params.get("nr");
		
		String msg = "Img: " +typ + ", Plugin: " + nr;
		int i=0;
		try {
			i=Integer.parseInt(params.get("index"));
		} catch (Exception ex) {
		}
		MoodleText moodleText = q.getQuestionText();
		try {
			moodleText = q.getMoodleTexte().get(i);			
		} catch (Exception ex) {
		}

		// nr is the file index to preview; a non-number or missing file shows an error.
		try {
			int nr1 = Integer.parseInt(nr);
			moodleText.setPreview(nr1);
			Msg.info("Bild neu laden", msg);
		} catch (Exception ex) {
			Msg.err("Fehler Bild laden","Das Bild mit dem Index " + nr + " konnte nicht geladen werden,\nda es in der Frage nicht existiert!");
		}
	}

	/** steuert, ob rechts im Reiter auf dem Beispielsammlungsreiter die Datensatzübersicht angezeigt 
	 * werden muss (in vier Fragentypen)
	 */
	public boolean isDatasetPanel() {
		if (q == null)
			return false;
		switch(q.getQuestionType()) {
		case MoodleCalculated:
		case MoodleCalculated_Multi:
		case MoodleCalculated_Simple:
		case MoodleClozeCalc:
			return true;
		default:
			return false;
		}
	}

	private boolean detailMode = false;
	
	/**
	 * Detail mode pads blank answer rows for editing; leaving it strips them again.
	 */
	public void toggleDetailMode() {
		detailMode = !detailMode;
		if (detailMode)
			addEmptyAnswers(false);
		else 
			removeEmptyAnswers();
	}

	/**
	 * Names the sub-panel the page shows for the question type; cloze-calc depends on detail mode.
	 */
	public String getSubPanel() {
		if (q == null)
			return "default";
		switch(q.getQuestionType()) {
		case MoodleNumerical:
		case MoodleCalculated:
		case MoodleCalculated_Multi:
		case MoodleCalculated_Simple:
			return "loesung";
		case MoodleMultichoice:
			return "multichoice";
		case MoodleEssay:
		case MoodleDescription:
			return "feedback";
		case MoodleMatching:
			return "matching";
		case MoodleCloze:
			return "lueckentext";
		case MoodleClozeCalc:
			return detailMode ? "subquestions" : "subquestionsOld";
		default:
			return "default";
		}
	}

	public String getFeedback() {
		return q.getTextFeedback();
	}

	public enum Ansichten {Kompetenz, KompDataHor, KompDataVert};
	
	/**
	 * One item per SQMODE value, labelled with its lower-case name.
	 */
	public Object[] getSubquestionModes() {
		SelectItem[] items = new SelectItem[SQMODE.values().length];
		for(int i=0;i<items.length;i++) {
			items[i] = new SelectItem(SQMODE.values()[i],SQMODE.values()[i].toString().toLowerCase());
		}
		return items;
	}

	public Question getQ() {
		return q;
	}

	public void setQ(Question q) {
		this.q = q;
	}

	public String res(String text) {
		return Conf.Res(text);
	}

	public List<String> getFragetypen() {
		return Question.Fragetypen();
	}

	/**
	 * The edit state is held by the injected moodle bean, not by this bean.
	 */
	public boolean isEditMode() {
		return m.isEdit();
	}

	public void setEditMode(boolean editMode) {
		m.setEdit(editMode);
	}

	public String getMaximaResult() {
		return maximaResult;
	}

	public void setMaximaResult(String maximaResult) {
		this.maximaResult = maximaResult;
	}

	/**
	 * Takes the plugin name and the text after the first quote up to the next quote, e.g. name
	 * graph and par x=1 from [PIG graph "x=1"].
	 */
	private Pattern pigPattern = Pattern.compile("\\[PIG\\s*(?<name>\\w*)\\s*\\\"(?<par>[^\\\"]*)");

	/**
	 * Dataset definition the dataset actions work on; cleared by each save and each blur of an
	 * editor.
	 */
	private MoodleDatasetDefinition selectedDataset;

	private String insNewDS = "";


	public Answer getSelectedAnswer() {
		return selectedAnswer;
	}

	/**
	 * A null selection is ignored, so the current selection survives an empty click.
	 */
	public void setSelectedAnswer(Answer selectedAnswer) {
		if (selectedAnswer == null)
			return;
		this.selectedAnswer = selectedAnswer;
		selectedSubquestion = selectedAnswer.getParent();
	}

	public MoodleDatasetDefinition getSelectedDataset() {
		return selectedDataset;
	}

	public void setSelectedDataset(MoodleDatasetDefinition selectedDataset) {
		if (selectedDataset == null)
			return;
		this.selectedDataset = selectedDataset;
	}

	public String getInsNewDS() {
		return insNewDS;
	}

	public void setInsNewDS(String insNewDS) {
		this.insNewDS = insNewDS;
	}

	/**
	 * Starts at the third frame, past getStackTrace and this method, and writes one
	 * class.method:line line per frame.
	 */
	public static String getCallStack() {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String out="";
		for (int i=2; i<stackTraceElements.length; i++) {
		final StackTraceElement ste = stackTraceElements[i];
        String classname = ste.getClassName();
        String methodName = ste.getMethodName();
        int lineNumber = ste.getLineNumber();
        out += classname + "." + methodName + ":" + lineNumber + "\n";
		}
		return out;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getPrintObject() {
		return printObject;
	}

	public void setPrintObject(Object printObject) {
		this.printObject = printObject;
	}

	public List<Breite> getBreitendefs() {
		return Arrays.asList(Breite.values());
	}

	public boolean isKompetenzen() {
		return kompetenzen;
	}

	public void setKompetenzen(boolean kompetenzen) {
		this.kompetenzen = kompetenzen;
	}

	public int getDsWidth() {
		return dsWidth;
	}

	public void setDsWidth(int dsWidth) {
		this.dsWidth = dsWidth;
	}

	/**
	 * The general feedback HTML is turned into plain text for a text field; setFeedbackText turns
	 * it back into GUI HTML.
	 */
	public String getFeedbackText() {
		if (q == null)
			return "";
		HTMLmain n = new HTMLmain(q.getGeneralFeedback().getText(), HTMLParser.HTMLPARSEMODE.GUI);
		return n.toString(HTMLnode.HTMLMODE.TEXT, null, null, 0);
	}

	public void setFeedbackText(String feedbackText) {
		if (q == null)
			return ;
		HTMLmain n = new HTMLmain(feedbackText, HTMLParser.HTMLPARSEMODE.TEXT);
		feedbackText = n.toString(HTMLnode.HTMLMODE.GUI, null, null, 0);
		q.getGeneralFeedback().setText(feedbackText);
	}

	public boolean isFeedback() {
		return feedback;
	}

	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}

	public int getActiveIndex() {
		return activeIndex;
	}

	public void setActiveIndex(int activeIndex) {
		this.activeIndex = activeIndex;
	}

	public Ansichten getAnsicht() {
		return ansicht;
	}

	public void setAnsicht(Ansichten ansicht) {
		this.ansicht = ansicht;
	}

	public boolean isChangeAllowed() {
		return changeAllowed;
	}

	public void setChangeAllowed(boolean changeAllowed) {
		this.changeAllowed = changeAllowed;
	}

	/**
	 * Comma-separated component ids that updateQuestionFields refreshes in edit mode.
	 */
	public static String questionIDs = 	"qHeader,ckEditForm:hiddenText,dsFrame,"
			+ "titelDetails,"
			+ "pluginFormEdit:plugins,"			
			+ "pluginFormEdit:pluginUpdate,"
			+ "pluginFormEdit:ttPluginButtonText,"
			+ "pluginFormEdit:qPunkte,"
			+ "pluginFormEdit:cbStreng,"
			+ "pluginFormEdit:qPenalty,"	
			+ "pluginFormEdit:qEinheitenFehler,"		
			+ "pluginFormEdit:cbAddDocs,"	
			+ "questionFormEdit:qName,"
			+ "questionFormEdit:useConst,"	
			+ "questionFormEdit:useSymbolicMode,"
			+ "questionFormEdit:sendToParser,"
			+ "preView,previewDetailsForm:previewDetail,"
			+ "         msg,qDetail,toolbarForm:beurtButt,toolbarForm:rightButtons,"
			+ "maximaForm";

	public SubQuestion getSelectedSubquestion() {
		return selectedSubquestion;
	}

	public Question getRestoreTo() {
		return restoreTo;
	}

	public void setRestoreTo(Question restoreTo) {
		this.restoreTo = restoreTo;
	}

	public List<Question> getHistory() {
		return history;
	}

	public void setHistory(List<Question> history) {
		this.history = history;
	}
	/**
	 * Text targeted by insertImageFreehand, exposed through the getter.
	 */
	private MoodleText moodleText = null;

	public MoodleText getMoodleText() {
		return moodleText;
	}
	public void setMoodleText(MoodleText moodleText) {
		this.moodleText = moodleText;
	}
	public String getImgKennung() {
		return imgKennung;
	}
	public void setImgKennung(String imgKennung) {
		this.imgKennung = imgKennung;
	}

	public boolean isDetailMode() {
		return detailMode;
	}

	public void setDetailMode(boolean detailMode) {
		this.detailMode = detailMode;
	}
}
