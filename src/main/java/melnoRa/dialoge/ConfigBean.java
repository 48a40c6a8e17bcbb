/*
 * Holds one user's configuration for the session, layered over the application-wide entries for
 * the user's school. A read checks the user's stored overrides first, then the editable rows, then
 * the global entry, and converts the text according to its declared type. A write updates a global
 * entry when no user is given; otherwise it persists a per-user override, or drops the override
 * when the new value matches the global text. The typed getters and setters at the end wrap these
 * calls for individual keys.
 */
package melnoRa.dialoge;

import daten.database.ConfigData;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.GlobalConfig.ConfigTyp;
import daten.database.Schule;
import daten.database.User;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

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

@Named("configuser")
@SessionScoped
public class ConfigBean implements Serializable {
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	/**
	 * The current user's stored overrides, keyed by entry name.
	 */
	LinkedHashMap<String, ConfigUser> conf;
	/**
	 * One row for each global entry marked editable, holding the user's override where one exists,
	 * else an unsaved copy of the global text; this map backs the edit table.
	 */
	LinkedHashMap<String, ConfigUser> edit;

	@Inject
	private ConfigApplication confGlobal;
	@Inject
	private Login login;

	@PostConstruct
	public void init() {
		conf = new LinkedHashMap<>();
		// The shared cache is cleared first so the overrides are read fresh from the database.
		em.getEntityManagerFactory().getCache().evictAll();
		List<ConfigUser> res = em.createNamedQuery("ConfigUser.find", ConfigUser.class).setParameter("user", login.getUser())
				.getResultList();
		for (ConfigUser c : res) {
			conf.put(c.getName(), c);
		}
		edit = new LinkedHashMap<>();
		for (String key : confGlobal.getKeys()) {
			GlobalConfig g = confGlobal.get(key, login.getSchule());
			if (g.isEditable()) {
				ConfigUser c = new ConfigUser();
				c.setName(g.getName());
				c.setText(g.getText());
				c.setTyp(g.getTyp());
				c.setUser(login.getUser());
				edit.put(key, c);
			}
		}
		// Overrides replace the copied defaults only for editable keys; stored overrides for other
		// keys stay only in conf.
		for (String key : conf.keySet()) {
			if (edit.containsKey(key)) {
				edit.put(key, conf.get(key));
			}
		}
	}

	public String getHelp(String key) {
		GlobalConfig glob = confGlobal.get(key, login.getSchule());
		return glob != null ? glob.getHelp() : "";
	}

	public void onEdit(CellEditEvent event) {
		DataTable table = (DataTable) event.getComponent();
		String key = (String) table.getRowData();
		// The cell editor has already written the new text into this row, so its text and type are
		// saved as an override for the row's user, with no help text or school.
		ConfigUser c = edit.get(key);
		set(c.getName(), c.getText(), c.getTyp(), c.getUser(), null, null);
	}

	public List<String> getKeys() {
		List<String> l = new ArrayList<>(edit.keySet());
		Collections.sort(l);
		return l;
	}

	/**
	 * Only the value UTF8 selects UTF-8; ISO, any other value or an unset entry gives ISO-8859-1.
	 */
	public Charset getCharset() {
		String enc = (String) get("exportFormat");
		switch (enc == null ? "" : enc) {
		case "ISO":
			return StandardCharsets.ISO_8859_1;
		case "UTF8":
			return StandardCharsets.UTF_8;
		default:
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Reads only the global entry for the given school and ignores user overrides; a missing entry
	 * gives an empty string.
	 */
	public String get(String key, Schule s) {
		GlobalConfig x = confGlobal.get(key, s);
		return x != null ? x.getText() : "";
	}

	public Object get(String key) {
		ConfigData conf = this.conf.get(key);
		if (conf == null)
			conf = edit.get(key);
		if (conf == null)
			conf = confGlobal.get(key, login.getSchule());
		if (conf == null || conf.getText() == null)
			return null;
		Object ret = null;
		ConfigTyp typ = conf.getTyp();
		if (typ == null)
			typ = ConfigTyp.TEXT;
		switch (typ) {
		case TEXT:
		case IMG:
			ret = conf.getText();
			break;
		case DOUBLE:
			try {
				// Text that does not parse as a number yields null, the same as an unset entry.
				ret = Double.parseDouble(conf.getText());
			} catch (Exception e) {
			}
			break;
		case INT:
			try {
				ret = Integer.parseInt(conf.getText());
			} catch (Exception e) {
			}
			break;
		case BOOLEAN:
			// Only 0 and the empty string are false; for example 1, false or 0.0 all read as true.
			ret = !(conf.getText().equals("0") || conf.getText().isEmpty());
			break;
		}
		return ret;
	}

	public void set(String key, Object obj, User user) {
		set(key, obj, user, null);
	}

	public void set(String key, Object obj, User user, String help) {
		set(key, obj, user, help, null);
	}

	public void set(String key, Object obj, User user, String help, Schule s) {
		// Nothing is written when the effective value already equals obj; for example an Integer 5
		// equals a stored INT entry of 5, but a String 5 does not.
		if (get(key) != null && get(key).equals(obj))
			return;

		ConfigTyp typ = null;
		String data = null;
		if (obj != null) {
			// The type is chosen from the runtime class: true becomes BOOLEAN with text 1, and 2.5
			// becomes DOUBLE with text 2.5. Any other class leaves both type and text null.
			switch (obj.getClass().getSimpleName()) {
			case "Double":
				typ = ConfigTyp.DOUBLE;
				data = Double.toString((double) obj);
				break;
			case "Integer":
				typ = ConfigTyp.INT;
				data = Integer.toString((int) obj);
				break;
			case "Boolean":
				typ = ConfigTyp.BOOLEAN;
				data = (boolean) obj ? "1" : "0";
				break;
			case "String":
				typ = ConfigTyp.TEXT;
				data = (String) obj;
				break;
			}
		}
		set(key, data, typ, user, help, s);
	}

	public void set(String key, String data, ConfigTyp typ, User user, String help, Schule s) {
		// Without a user, the global entry for the login's school is written. An existing entry
		// keeps its type and takes only the non-null arguments; a new entry is created as not
		// editable.
		if (user == null) {
			GlobalConfig toSave = confGlobal.get(key, login.getSchule());
			if (toSave != null) {
				if (data != null) {
					toSave.setText(data);
				}
				if (help != null) {
					toSave.setHelp(help);
				}
				if (s != null)
					toSave.setSchule(s);
			} else {
				toSave = new GlobalConfig();
				toSave.setText(data);
				toSave.setTyp(typ);
				toSave.setName(key);
				toSave.setEditable(false);
				toSave.setSchule(s);
				if (help != null) {
					toSave.setHelp(help);
				}
			}
			confGlobal.save(toSave);
			return;
		}
		GlobalConfig check = confGlobal.get(key, login.getSchule());
		// Users may override only entries whose global counterpart is editable; keys with no
		// global entry pass this check.
		if (check != null && !check.isEditable()) {
			Msg.err("Dieser Konfigurations-Eintrag darf von ihnen nicht ver\u00e4ndert werden!", key);
			return;
		}

		// When data equals the global entry's text, the stored override is deleted instead of
		// saved.
		if (check != null && this.conf.get(key) != null && data != null && data.equals(check.getText())) {
			deleteLocalConfig(key);
			return;
		}

		// An existing override is reused with only its text changed; a new one takes the given
		// type and user.
		ConfigUser toSave = conf.get(key);
		if (toSave != null) {
			toSave.setText(data);
		} else {
			toSave = new ConfigUser();
			toSave.setText(data);
			toSave.setTyp(typ);
			toSave.setName(key);
			toSave.setUser(user);
		}
		try {
			utx.begin();
			// An id of 0 marks an entity that is not yet stored, so it is persisted; stored
			// entities are merged, and the merged copy replaces the old one in both maps.
			if (toSave.getId() == 0) {
				em.persist(toSave);
			} else {
				toSave = em.merge(toSave);
			}
			utx.commit();
			conf.put(toSave.getName(), toSave);
			edit.put(toSave.getName(), toSave);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	public void deleteLocalConfig(String key) {
		ConfigUser del = conf.get(key);
		if (del == null) {
			return;
		}
		try {
			utx.begin();
			// The held override may be detached, so it is merged into this persistence context
			// before it can be removed.
			del = em.merge(del);
			em.remove(del);
			utx.commit();
			conf.remove(key);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			ex.printStackTrace();
		}
	}

	/**
	 * Each boolean accessor below reads the effective value and falls back to false when it is
	 * unset; each setter stores the value as the current user's override.
	 */
	public boolean isMaximaForSave() {
		Boolean erg = (Boolean) this.get("maximaForSave");
		return erg != null ? erg : false;
	}

	public void setMaximaForSave(boolean val) {
		this.set("maximaForSave", val, login.getUser());
	}

	public boolean isAllowEmptyQuest() {
		Boolean erg = (Boolean) this.get("allowEmptyQuest");
		return erg != null ? erg : false;
	}

	public void setAllowEmptyQuest(boolean val) {
		this.set("allowEmptyQuest", val, login.getUser());
	}

	public boolean isShowWarningEmptyQuest() {
		Boolean erg = (Boolean) this.get("showWarningEmptyQuest");
		return erg != null ? erg : false;
	}

	public void setShowWarningEmptyQuest(boolean val) {
		this.set("showWarningEmptyQuest", val, login.getUser());
	}

	public boolean isEinheitenKorr() {
		Boolean erg = (Boolean) this.get("einheitenKorr");
		return erg != null ? erg : false;
	}

	public void setEinheitenKorr(boolean val) {
		this.set("einheitenKorr", val, login.getUser());
	}

	public boolean isUse_max_rathsimp() {
		Boolean erg = (Boolean) this.get("use_max_rathsimp");
		return erg != null ? erg : false;
	}

	public void setUse_max_rathsimp(boolean val) {
		this.set("use_max_rathsimp", val, login.getUser());
	}

	public String getEinheiten() {
		String erg = (String) this.get("einheiten");
		return erg != null ? erg : "";
	}

	public void setEinheiten(String val) {
		this.set("einheiten", val, login.getUser());
	}

	/**
	 * Unset or unparsable values read as 0.
	 */
	public int getQuestChangeTestSolved() {
		Integer erg = (Integer) this.get("questChangeTestSolved");
		return erg != null ? erg : 0;
	}

	public void setQuestChangeTestSolved(int val) {
		this.set("questChangeTestSolved", val, login.getUser());
	}

	public String getTexParameter() {
		String erg = (String) this.get("texParameter");
		return erg != null ? erg : "";
	}

	public void setTexParameter(String val) {
		this.set("texParameter", val, login.getUser());
	}

	public String getMaxReserved() {
		String erg = (String) this.get("maxReserved");
		return erg != null ? erg : "";
	}

	public void setMaxReserved(String val) {
		this.set("maxReserved", val, login.getUser());
	}

	/**
	 * The live map is returned, so changes made through it reach this bean's rows directly.
	 */
	public LinkedHashMap<String, ConfigUser> getEdit() {
		return edit;
	}

	public void setEdit(LinkedHashMap<String, ConfigUser> edit) {
		this.edit = edit;
	}

}
