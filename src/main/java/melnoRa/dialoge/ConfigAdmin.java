/*
 * Lets an administrator view and change configuration entries for the logged-in school, through
 * table cell edits or by uploading an image. When a school edits a shared entry, a school-specific
 * copy is saved instead, and the database version of the shared entry is put back into the config
 * service. Each write runs in its own user transaction, and a failed write is rolled back and
 * reported as a message.
 */
package melnoRa.dialoge;

import daten.database.GlobalConfig;
import daten.database.Schule;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;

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
import letto.config.ConfigApplication;
import letto.login.Login;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;

@Named("configadmin")
@SessionScoped
public class ConfigAdmin implements Serializable {

	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	@Inject
	private ConfigApplication confGlobal;
	@Inject
	private Login login;

	@PostConstruct
	public void init() {
	}

	public GlobalConfig get(String key) {
		return confGlobal.get(key, login.getSchule());
	}

	/**
	 * An entry is editable when it allows school edits; otherwise only a global user may change
	 * it.
	 */
	public boolean isEdit(String key) {
		GlobalConfig conf = confGlobal.get(key, login.getSchule());
		if (!conf.isDisableSchoolEdit())
			return true;
		return login.getUser().getIsGlobal();
	}

	/** Stores the uploaded file Base64-encoded as the "image" config entry. */
	public String upload(FileUploadEvent event) {
		try (InputStream input = event.getFile().getInputstream()) {
			// readFully fills exactly the reported size or throws EOFException, which is handled
			// by the IOException branch below.
			byte[] fileContent = new byte[(int) event.getFile().getSize()];
			new DataInputStream(input).readFully(fileContent);
			String img = Base64.getEncoder().encodeToString(fileContent);

			GlobalConfig c = confGlobal.get("image", login.getSchule());
			c.setText(img);
			GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.id like :id", GlobalConfig.class)
					.setParameter("id", "" + c.getId()).getSingleResult();
			if (c.getText().equals(glob.getText()))
				return null;
			// An entry without a school is shared, so the upload goes into a copy bound to this
			// school, and the freshly read global row is put back so the shared entry keeps its
			// stored text.
			if (c.getSchule() == null) {
				c = c.clone();
				c.setSchule(login.getSchule());
				confGlobal.put(glob);
			}

			utx.begin();
			c = em.merge(c);
			utx.commit();
			confGlobal.put(c);
		} catch (IOException ex) {
			Msg.err(ex.getMessage(), "");
			return null;
		} catch (Exception e) {
			try {
				// Rollback can itself fail when no transaction was started; that failure is
				// ignored so the original error is the one reported.
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		return "";
	}

	public void onEdit(CellEditEvent event) {
		DataTable table = (DataTable) event.getComponent();
		String key = (String) table.getRowData();
		GlobalConfig c = confGlobal.get(key, login.getSchule());
		if (c == null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.id = :id", GlobalConfig.class)
				.setParameter("id", c.getId()).getSingleResult();
		// c already carries the edited cell value while glob was read from the database, so equal
		// texts mean there is nothing to save.
		if (glob.getText() != null && glob.getText().equals(c.getText()))
			return;
		// Only a non-global user editing a shared entry that permits school edits gets a
		// school-bound copy; a global user writes the shared entry itself.
		if (c.getSchule() == null && !c.isDisableSchoolEdit() && !login.getCurrentRole().equals(Login.UserModes.Global)) {
			c = c.clone();
			c.setSchule(login.getSchule());
			confGlobal.put(glob);
		}

		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			confGlobal.put(c);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			Msg.err("Fehler beim Speichern in der Datenbank", "");
		}
		// Only an edit of moodle.mac with no school logged in triggers initMaxima, and it runs
		// even if the save above failed.
		if (key.equals("moodle.mac") && login.getSchule() == null) {
			confGlobal.initMaxima();
		}
	}

	public Schule getSchule() {
		return login.getSchule();
	}

}
