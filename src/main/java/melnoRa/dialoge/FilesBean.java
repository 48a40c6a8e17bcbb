/*
 * Session-scoped backing bean that manages the files attached to a question's text. It loads the
 * first attached file as a preview, replaces or appends uploaded files, and deletes files while
 * renumbering the [IMGn] tags in the text. Every action works on the question set by load or
 * setQuestion, so one of them must run before deleteFile, changeFile or uploadFile. selectedFile
 * and img hold the current selection and its rendered preview. Both upload paths read the stream
 * through loadFromUploadEvent, and uploadFile also merges the new file inside a container
 * transaction.
 */
package melnoRa.dialoge;

import daten.database.BildAngaben;
import daten.database.Breite;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.tools.Cmd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.UploadedFile;

@Named(value = "files")
@SessionScoped
public class FilesBean implements Serializable {

	private static final long serialVersionUID = -1L;

	@Inject
	private LettoWeb moodleWeb;
	@PersistenceContext
	private EntityManager em;

	@Resource
    private UserTransaction utx;
	
	private Question question;
	/**
	 * Working copy of the question text, used by deleteFile while it removes and renumbers image
	 * tags.
	 */
	private String text;
	private MoodleFile selectedFile;
	/**
	 * Preview rendering of selectedFile from getImageWeb at 100 percent width; empty when nothing
	 * is selected.
	 */
	private String img = "";
	
	public FilesBean() {
	}

	@PostConstruct
	public void init() {
	}

	/**
	 * Resets the selection first. Only when the first attached file passes checkImg is it selected
	 * and rendered into img, so a question whose first file is, say, a zip opens with no selection
	 * even though files exist.
	 */
	public void load(Question q) {
		setQuestion(q);
		img = "";
		setSelectedFile(null);
		if (q.getQuestionText().getFiles().size() > 0) {
			if (checkImg(q.getQuestionText().getFiles().get(0))) {
				img = q.getQuestionText().getFiles().get(0).getImageWeb(new BildAngaben(100,Breite.Prozent),true);
				setSelectedFile(q.getQuestionText().getFiles().get(0));
			}
		}
		
	}

	public void onRowSelect(SelectEvent event) {
		MoodleFile f = (MoodleFile) event.getObject();
		// The preview is set only for files that have image data and whose filename passes
		// Cmd.checkFileTyp for the six listed extensions; selectedFile and img are left unchanged
		// here.
		if ((f.getImage() != null) && Cmd.checkFileTyp(new File(f.getFilename()), new String[] { "jpg", "pdf", "png", "svg", "gif", "bmp" })) {
			f.getParent().setPreview(f, f.getFilename());
		}
	}

	/**
	 * The text is read from the question while the list comes from f's parent, so f is expected to
	 * belong to the question's own text.
	 */
	public void deleteFile(MoodleFile f) {
		MoodleText moodleText = f.getParent();
		List<MoodleFile> files = f.getParent().getFiles();
		int x = files.indexOf(f);

		// A file's tag number is its list index, so the deleted file's tag [IMGx] is removed from
		// the text.
		String imgStr = "\\[IMG" + x + "\\]";
		text = question.getQuestionText().getText();
		text = text.replaceAll(imgStr, "");

		//Bilder-Tags im Text neu durchnummerieren
		for (int i = x + 1; i < files.size(); i++) {
			// Each higher tag moves down by one so that tags keep matching list positions after
			// the removal; ascending order makes every target number already free. Example:
			// deleting index 1 of three files removes [IMG1] and renames [IMG2] to [IMG1].
			text = text.replaceAll("\\[IMG" + i + "\\]", "[IMG" + (i - 1) + "]");
		}

		//Datei löschen
		f.getParent().getFiles().remove(f);
		question.getQuestionText().setText(text);

		//neue Auswahl bestimmen
		int anz = question.getQuestionText().getFiles().size();
		// Keeps the same index, which now holds the next file, or falls back to the last file.
		// Example: deleting x=2 of three leaves anz=2, so x=1; deleting the only file gives x=-1
		// and clears the preview.
		if (x >= anz)
			x = anz - 1;

		if (x >= 0) {
			setSelectedFile(question.getQuestionText().getFiles().get(x));
			moodleText.setPreview(getSelectedFile(), getSelectedFile().getFilename());
			img = getSelectedFile().getImageWeb(new BildAngaben(100,Breite.Prozent),true);
		}
		else {
			setSelectedFile(null);
			img = "";
			moodleText.clearPreview();
		}
		question.setChanged();
		// Runs the client-side delImageTag script after the server-side state is updated.
		PrimeFaces.current().executeScript("delImageTag();");
	}

	
	/**
	 * Reads exactly size bytes into a new MoodleFile; size is cast to int, so it must fit in an
	 * int. Returns null on IOException, and the stream is closed in every case by
	 * try-with-resources.
	 */
	private MoodleFile loadFromUploadEvent(InputStream input,long size, String fileName) {
		try (InputStream in = input) {
			byte[] fileContent = new byte[(int) size];
			in.readNBytes(fileContent, 0, fileContent.length);
			String ext = "";
			// The greedy .* makes the group capture the text after the last dot, e.g. "a.b.JPG"
			// gives "jpg"; a name without a dot keeps the empty extension.
			Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
			if (m.find()) ext = m.toMatchResult().group(1).toLowerCase();
			MoodleFile f = new MoodleFile(null);
			f.setFilename(fileName);
			f.getImage().setInhalt(fileContent);
			f.setFileExtention(ext);
			return f;
		} catch (IOException e) {
			return null;
		}
		
	}
	
	/**
	 * Replaces selectedFile in place: the new file takes the same list position, so existing
	 * [IMGn] tags now point to it, and it inherits the old file's width and tag attributes. Aborts
	 * with a message when selectedFile is not in the list, for example when nothing is selected.
	 */
	public void changeFile(FileUploadEvent event) {
		UploadedFile file = event.getFile();

		MoodleFile f;
		try {
			f = loadFromUploadEvent(file.getInputstream(), file.getSize(),
					file.getFileName());
			if (f == null) {
				letto.components.Msg.err("Fehler beim Hochladen der Datei!", "");
				return;
			}
		} catch (IOException e1) {
			letto.components.Msg.err("Fehler beim Hochladen der Datei!", "");
			return;
		}	
		
		MoodleText moodleText = question.getQuestionText();
		question.setChanged(true);

		int pos = moodleText.getFiles().indexOf(selectedFile);
		if (pos<0) {
			letto.components.Msg.err("Datei wurde nicht gefunden", "Abbruch");
			return;
		}
		
		MoodleFile old = moodleText.getFiles().remove(pos);
		
		//kopiere die Breiten- und Tag-Angaben vom alten Bild
		f.setBreite(old.getBreite());
		f.setTagAlt(old.getTagAlt());
		f.setTagHeight(old.getTagHeight());
		f.setTagStyle(old.getTagStyle());
		f.setTagTitle(old.getTagTitle());
		f.setTagWidth(old.getTagWidth());
		
		moodleText.getFiles().add(pos, f);
		f.setParent(moodleText);
		moodleText.setPreview(f, f.getFilename());
		setSelectedFile(f);
		img = f.getImageWeb(new BildAngaben(100,Breite.Prozent),true);
		
		moodleWeb.setQ(question);
	}
	

	
	
	/**
	 * Appends the upload through addfile, so its tag number is the next index. The preview is set
	 * only for the six listed extensions. The file is then merged in a UserTransaction; on
	 * success, question and img are refreshed from the file, and on any exception the transaction
	 * is rolled back and an error is shown.
	 */
	public void uploadFile(FileUploadEvent event) {
		UploadedFile file = event.getFile();

		MoodleFile f;
		try {
			f = loadFromUploadEvent(file.getInputstream(), file.getSize(),
					file.getFileName());
			if (f == null) {
				letto.components.Msg.err("Fehler beim Hochladen der Datei!", "");
				return;
			}
		} catch (IOException e1) {
			letto.components.Msg.err("Fehler beim Hochladen der Datei!", "");
			return;
		}	
		
		MoodleText moodleText = question.getQuestionText();
		f.setParent(moodleText);
		moodleText.addfile(f);
		setSelectedFile(f);
		Vector<String> fileTypes = new Vector<>(Arrays.asList("jpg", "pdf", "png", "svg", "gif", "bmp"));
		// This check uses the extension parsed from the filename, whereas checkImg tests
		// getFileType.
		if (fileTypes.contains(f.getFileExtention())) {
			moodleText.setPreview(getSelectedFile(), getSelectedFile().getFilename());
			letto.components.Msg.info("Info", "Image hinzugefügt");
		} else {
			img = "";
			moodleText.clearPreview();
			letto.components.Msg.info("Info", "Datei zu Moodle-Files hinzugefügt");
		}
		
		try {
			utx.begin();
			em.merge(f);
			utx.commit();
			setSelectedFile(f);
			setQuestion(f.getParent().getParent());
			img = f.getImageWeb(new BildAngaben(100,Breite.Prozent),true);
		} catch ( Exception ex) {
			try {
				utx.rollback();
			} catch (  IllegalStateException
					| SecurityException | SystemException e) {
			}
			letto.components.Msg.err("Fehler beim Trennen von der Fragensammlung", "");
			ex.printStackTrace();
		}
	}

	/**
	 * Exact, case-sensitive match of getFileType against the six lowercase types.
	 */
	public static boolean checkImg(MoodleFile f) {
		Vector<String> fileTypes = new Vector<>(Arrays.asList("jpg", "pdf", "png", "svg", "gif", "bmp"));
		return fileTypes.contains(f.getFileType());
		
	}

	/**
	 * @return the question
	 */
	public Question getQuestion() {
		return question;
	}

	/**
	 * @param question
	 *            the question to set
	 */
	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public MoodleFile getSelectedFile() {
		return selectedFile;
	}

	public void setSelectedFile(MoodleFile selectedFile) {
		this.selectedFile = selectedFile;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
