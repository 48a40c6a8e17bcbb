/*
 * Session-scoped JSF bean that holds all school years (Schuljahr), loaded once in init, plus the
 * year being edited, and saves or deletes them through the container's UserTransaction. loeschen
 * clears a year's student data in a fixed order: test attempts and class assessments per
 * teacher-class, then student-class assignments, then the year's Beurteilung rows, and last every
 * student left with no class assignment. It appends a report to a per-year file under
 * /opt/letto/log that isLogFile and schowLogFile find through getLogFile. The form
 * "schuljahr_form" is re-rendered via PrimeFaces after deletions and failed saves.
 */
package letto.config;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.Klasse;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import org.primefaces.PrimeFaces;

@Named
@SessionScoped
public class SchuljahrHandler implements Serializable {
	private static final long serialVersionUID = 1L;
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx; 
	/**
	 * Cached list of years, filled once in init; speichern inserts new years at index 0 and
	 * loeschenAll removes deleted ones, so this class never reloads it from the database.
	 */
	private List<Schuljahr> schuljahre;
	/**
	 * Year bound to the edit form; a fresh instance has no stored id, which speichern treats as
	 * new.
	 */
	private Schuljahr aktuellesSchuljahr = new Schuljahr();
	/**
	 * Text of the last log read by schowLogFile; it stays empty when reading failed.
	 */
	private String logFile;
	
	@PostConstruct
	public void init() {
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList(); 
	}
	
	public void speichern() {
		try {
			// An id of zero or less marks an entity not yet persisted, such as the blank one from
			// neuesSchuljahr.
			boolean newSchulj = aktuellesSchuljahr.getId() <= 0;
			utx.begin();
			if (newSchulj) {
				em.persist(aktuellesSchuljahr);
				// Insert at the front so the new year appears first in the cached list without a
				// reload.
				schuljahre.add(0, aktuellesSchuljahr);
			} else aktuellesSchuljahr = em.merge(aktuellesSchuljahr);
			utx.commit();
		} catch (NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				// Roll back so the transaction is not left open; if that also fails, only the
				// rollback error is shown and the form is not refreshed.
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback des Schuljahres", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Speichern des Schuljahres", e.getMessage());
			e.printStackTrace();
			PrimeFaces.current().ajax().update("schuljahr_form");
		} 
	}

	/**
	 * Loads the whole log of sj into logFile for display; on a read error logFile stays empty and
	 * the trace is printed.
	 */
	public void schowLogFile(Schuljahr sj) {
		logFile = "";
		try {
			logFile = new String ( Files.readAllBytes( Paths.get(getLogFile(sj)) ) );
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Maps a year to its log path, turning slashes, underscores and hyphens in the name into
	 * hyphens, e.g. name "A/B_C" gives /opt/letto/log/delUserA-B-C.txt. loeschen, isLogFile and
	 * schowLogFile all use it, so they agree on the file.
	 */
	private String getLogFile(Schuljahr sj) {
		return new StringBuilder("/opt/letto/log/delUser").append(sj.getName().replaceAll("[/\\_-]", "-")).append(".txt").toString();
	}

	/**
	 * Deletes the year in one transaction; merge first attaches the possibly detached instance,
	 * since remove needs a managed entity. The cached list changes only after the commit succeeds.
	 */
	public void loeschenAll(Schuljahr sj) {
		try {
			utx.begin();
			sj = em.merge(sj);
			em.remove(sj);
			utx.commit();
			schuljahre.remove(sj);
		} catch (NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback des Schuljahres", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Löschen des Schuljahres", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * True once loeschen has written a log for this year.
	 */
	public boolean isLogFile(Schuljahr sj) {
		String logPath  = getLogFile(sj);
		Path p = Paths.get(logPath);
		return Files.exists(p);
	}

	
	/**
	 * Set to true for the run of loeschen and back to false at its end; the setter also re-renders
	 * the form.
	 */
	private boolean loeschenSchuelerdaten = false;
	/**
	 * Most items are removed in their own transaction, so one failure is counted or logged and the
	 * rest go on. A class's student assignments and the final student deletion each run in a
	 * single transaction and roll back as a whole. An IOException from writing the log goes to the
	 * caller.
	 */
	public void loeschen(Schuljahr sj) throws IOException {
		System.out.println("Start");
		loeschenSchuelerdaten = true;
		String logPath  = getLogFile(sj);
		String logDir = "/opt/letto/log/";
		Path dirPathObj = Paths.get(logDir);
		boolean dirExists = Files.exists(dirPathObj);
		if (!dirExists) {
			try {
				Files.createDirectories(dirPathObj);
			} catch (IOException e) {
			}
		}
		// Truncate any log from an earlier run so the file holds only this run's report.
		Files.write(Paths.get(logPath), "".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,  StandardOpenOption.TRUNCATE_EXISTING);

		String logMsg="";
		for (Klasse k : sj.getKlasses()) {
			System.out.println(k.getName());
			logMsg = new StringBuilder(logMsg).append("======================================").append(System.getProperty("line.separator")).
			append( k.getName()).append(System.getProperty("line.separator")).toString();
			Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,  StandardOpenOption.APPEND);
			logMsg = "";


			// Testklassenbezogene Beurteilungen löschen
			for (LehrerKlasse lk : k.getLehrerKlasses()) {
				logMsg = new StringBuilder(logMsg).append("ONLINE-TESTS:").append(lk.getUser().getName()).append(" - ").
						append(lk.getGegenstand().getName()).append(": ").append(System.getProperty("line.separator")).toString();
				String msg = "";
				// Walks the activity tree of this teacher-class, deleting test attempts and
				// collecting their counts as text.
				for (Activity a : lk.getActivities()) {
					msg = new StringBuilder(msg).append(removeTestVersuche(a, em, "")).toString();
				}
				// Klassenbeurteilungen löschen
				Iterator<KlassenBeurteilung> i = lk.getKlassenBeurteilungen().iterator();
				int ok = 0;
				int err = 0;
				// Each class assessment is removed in its own transaction; ok and err count
				// successes and failures for the log.
				while (i.hasNext()) {
					KlassenBeurteilung kbMsg = i.next();
					try {
						utx.begin();
						KlassenBeurteilung kb = em.merge(kbMsg);
						em.remove(kb);
						utx.commit();
						ok++;
					} catch (Exception e) {
						System.out.println(kbMsg);
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {
						}
						e.printStackTrace();
						err++;
					}
				}
				// A teacher-class with nothing deleted and no failures leaves no lines in the log.
				if (!msg.isEmpty() || err > 0 || ok > 0) {
					if (!msg.isEmpty()) logMsg = new StringBuilder(logMsg).append(msg).append(System.getProperty("line.separator")).toString();
					if (err > 0 || ok > 0) logMsg = new StringBuilder(logMsg).append("KLASSENWEISE BEURTEILUNGEN: gelöscht: ").append(ok).append(", Fehler: ").append(err).append(System.getProperty("line.separator")).toString();
					Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,  StandardOpenOption.APPEND);
				}
				logMsg = "";
			}
			
			// Schüler-Klassen löschen
			Iterator<SchuelerKlasse> kIter = k.getSchuelerKlasses().iterator();
			int ok = 0;
			try {
				utx.begin();
				SchuelerKlasse sk;
				while (kIter.hasNext()) {
					sk = em.merge(kIter.next());
					em.remove(sk);
					ok++;
				}
				utx.commit();
				logMsg = new StringBuilder("Schülerzuteilungen gelöscht: ").append(ok).append(System.getProperty("line.separator")).toString();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
				}
				e.printStackTrace();
			}
		}
		Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,  StandardOpenOption.APPEND);
		logMsg = new StringBuilder("Löschen von Beurteiungen: ").append(System.getProperty("line.separator")).toString();
		logMsg = new StringBuilder(logMsg).append("========================: ").append(System.getProperty("line.separator")).toString();
		// Finds the year's Beurteilung rows through lehrerKlasse, klasse and schuljahr, so
		// assessments of other years are not touched.
		String sql = "select b from Beurteilung b join b.lehrerKlasse lk join lk.klasse k join k.schuljahr sj where sj = :sj";
		List<Beurteilung> beurt = em.createQuery(sql, Beurteilung.class).setParameter("sj", sj).getResultList();
		Iterator<Beurteilung> iter = beurt.iterator();
		int ok = 0;
		while (iter.hasNext()) {
			Beurteilung b1 = iter.next();
			try {
				utx.begin();
				Beurteilung b = em.merge(b1);
				em.remove(b);
				utx.commit();
				ok++;
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
				}
				e.printStackTrace();
				// The log names the class and the user of each item that failed.
				String user = b1.getUser().getFullName();
				String klasse = b1.getLehrerKlasse().getKlasse().getName();
				logMsg = new StringBuilder(logMsg).append("Fehler: ").append(klasse).append(", ").append(user).append(", ").
						append(b1.toString()).append(System.getProperty("line.separator")).toString();
			}
		}
		logMsg = new StringBuilder(logMsg).append(ok).append("Beurteilungen wurden gelöscht.").append(System.getProperty("line.separator")).toString();
		// Selects every student with no SchuelerKlasse row at all, not only those of sj; because
		// it runs after the assignments above were removed, it also catches students whose only
		// classes were in this year.
		List<User> delSchueler = em.createQuery("select u from User u left join u.schuelerKlasses sk where u.isStudent = true and sk.id is null", User.class).getResultList();
		Iterator<User> iterUser = delSchueler.iterator();
		logMsg = new StringBuilder(logMsg).append(delSchueler.size()).append(" Schüler werden gelöscht!").append(System.getProperty("line.separator")).toString();
		try {
			// All these students are removed in one transaction; any failure keeps them all and
			// logs one error line.
			utx.begin();
			while (iterUser.hasNext()) {
				User u = em.merge(iterUser.next()); 
				em.remove(u);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			e.printStackTrace();
			logMsg = new StringBuilder(logMsg).append("Fehler beim Löschen der Schüler").append(System.getProperty("line.separator")).toString();
		}
		Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,  StandardOpenOption.APPEND);
		System.out.println("Done");
		loeschenSchuelerdaten = false;
		// Re-render the form so the view sees the cleared flag and the finished log.
		PrimeFaces.current().ajax().update("schuljahr_form");
	}

	/**
	 * Recursive helper: a folder activity first visits its children. A test activity with a Test
	 * removes each TestVersuch in its own transaction and yields a line like "path: OK: 3, Err:
	 * 1", with the Err part only when failures occurred. Any other activity returns the logMsg
	 * passed in.
	 */
	private String removeTestVersuche(Activity a, EntityManager em, String logMsg) {
		if (a.isFolder()) {
			for (Activity act : a.getActivities()) {
				logMsg = new StringBuilder(logMsg).append(removeTestVersuche(act, em, "")).toString();
			}
		}
		if (a.isActivityTest()) {
			int ok = 0;
			int err = 0;
			Test t = a.getTest();
			if (t!=null) {
				Iterator<TestVersuch> iv = t.getTestVersuche().iterator();
				while (iv.hasNext()) {
					try {
						utx.begin();
						TestVersuch v = em.merge(iv.next());
						em.remove(v);
						utx.commit();
						ok++;
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {
						}
						e.printStackTrace();
						err++;
					}
				}
				// String.valueOf turns a null name path into the text "null" instead of throwing.
				String msg = new StringBuilder(String.valueOf(a.getNamePath(false))).append( ": OK: ").append(ok).toString();
				if (err > 0) msg = new StringBuilder(msg).append(", Err: ").append(err).toString();
				try {
					logMsg = new StringBuilder(msg).append(System.getProperty("line.separator")).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return logMsg;
	}

	/**
	 * Blank year with no id, so the next speichern persists it instead of merging.
	 */
	public void neuesSchuljahr() {
		aktuellesSchuljahr = new Schuljahr();
	}

	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}

	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}

	public Schuljahr getAktuellesSchuljahr() {
		return aktuellesSchuljahr;
	}

	public void setAktuellesSchuljahr(Schuljahr aktuellesSchuljahr) {
		this.aktuellesSchuljahr = aktuellesSchuljahr;
	}

	public boolean isLoeschenSchuelerdaten() {
		return loeschenSchuelerdaten;
	}

	public void setLoeschenSchuelerdaten(boolean loeschenSchuelerdaten) {
		this.loeschenSchuelerdaten = loeschenSchuelerdaten;
		PrimeFaces.current().ajax().update("schuljahr_form");
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

}
