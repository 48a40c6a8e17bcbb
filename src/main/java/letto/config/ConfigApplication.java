/*
 * Loads parameter entries from the database into an in-memory map of maps, keyed first by school
 * id (-1 for the global set) and then by parameter name, and answers lookups by trying the
 * school's entry before the global one. The @PostConstruct init method fills that map, refreshes
 * school data, seeds default entries, runs numbered data migrations guarded by a stored level,
 * registers plugin jars, starts a one-second CPU sampler and probes whether the image folder is
 * reachable over the web. Every write opens the injected UserTransaction, merges or persists,
 * commits, and only then updates the cache, so the map reflects only committed rows. The bean also
 * carries the editing state of the school pages: the selected school, its first administrator and
 * that administrator's stored password hash.
 */
package letto.config;

import daten.database.Answer;
import daten.database.AntwortenMischen;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.Cpu;
import daten.database.FragenGruppe;
import daten.database.GlobalConfig;
import daten.database.Image;
import daten.database.Info;
import daten.database.LoadedPlugin;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schwierigkeit;
import daten.database.SubQuestion;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestVersuch;
import daten.database.User;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.einheiten.Einheit;
import daten.plugins.QuestionPlugin;
import daten.tools.Cmd;
import daten.tools.Conf;
import daten.tools.ENCRYPT;
import daten.tools.threads.CallAdapter;
import daten.tools.threads.TimerCall;

import obriZa.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import main.testprogramme.UpdateBewertung;

/** Liest die Konfiguration aus der Datenbank und stellt sie global am Server zur Verfügung */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

	private static final long serialVersionUID = 8158853096779322861L;

	/** Bild-Verzeichnis cachen */
	public static File imgDir = null; 
	
	public static String imageFiles = null; 

	/** HashMap 
	 * 	-> Liste aller Werte für eine Schule; wenn -1 dann globale Werte,
	 *     zu jeder Schule eine Liste; zuerst werden die Schulenparameter, danach
	 *     die globalen Werte geprüft 
	 */	
	private ConcurrentHashMap<Integer,ConcurrentHashMap<String,GlobalConfig>> conf = new ConcurrentHashMap<>();

	/** Version der Anwendung */
	private String version;
		
	/** Log-Objekt */
	private Log log;

	/**
	 * Container-injected persistence context used by every query and write here. Changes made to
	 * entities that were loaded between a begin and a commit are flushed at commit without an
	 * explicit merge, and several migration blocks rely on that.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * Bean-managed JTA transaction. Each write block calls begin, then commit, and on any
	 * exception calls rollback. An IllegalStateException, SecurityException or SystemException
	 * thrown by rollback itself is swallowed, so the original error is the one that gets reported.
	 */
	@Resource
	private UserTransaction utx;

	/** Bezeichnung des Parameters, der neu eingetragen oder geändert werden soll */
	private String key = "";
	
	/** Paramterwert, der in der Datenbank geändert oder neu eingetragen werden soll */ 
	private String insKey;
	
	/**
	 * All schools as last loaded from Schule.findAll. The list is reloaded after each save, so
	 * list and selection reflect committed state, and initSchulen uses the old index of selSchule
	 * in it to reselect a school.
	 */
	private List<Schule> schulen = new ArrayList<>(); 
	/**
	 * School currently being edited. After initSchulen it is never null, because an empty school
	 * table yields a fresh unsaved Schule with id 0, which saveSchule then treats as a new school.
	 */
	private Schule selSchule;
	/**
	 * First administrator of selSchule as found by changeSchule, or a new empty User when that
	 * school has none. saveAdmin binds it to selSchule and marks it as admin before merging.
	 */
	private User adminSelSchule;
	/** gespeicherter Passwort-Hash des ausgewählten Administrators */
	private String adminSelSchulePwd;
	/**
	 * Every school type, loaded by initSchulTypen during init for selection lists; the school save
	 * methods do not refresh it.
	 */
	private List<SchulTyp> schultypen;
	
	/** für das Einbinden von Plugins */
	private static final Class<?>[] parameters = new Class[]{URL.class};

	
	/**
	 * Returns the static folder, which is set once a test file could be written there; null means
	 * no writable image folder has been found yet.
	 */
	public File getImageDir() {
		return imgDir;
	}
	
	/**
	 * Returns the web prefix for image files, or null while the probe in initImagesFromWeb has not
	 * matched.
	 */
	public String getImageFiles() {
		return imageFiles;
	}
	
	/**
	 * Sliding window of the most recent CPU load samples, at most 60 of them. saveCPU appends to
	 * it and trims it from the timer task while pages may read it through the getter; Vector's
	 * synchronized methods keep each single call consistent across those threads.
	 */
	private Vector<Double> cpuTimeCurrent = new Vector<>();
	
	/** Liest die Verwendeten Übungsbeurteilungsarten */
	private List<BeurteilungsartGlobal> onlineTests;
	
	/**
	 * Platform OperatingSystemMXBean fetched in init. sytemCPU is invoked reflectively on this
	 * object, so both have to be set before the timer's first run, and init assigns them before it
	 * schedules the timer.
	 */
	private OperatingSystemMXBean osBean;
	
	/** Methode getSystemCpuLoad des OperatingSystemMXBean */
	private static Method sytemCPU;
	
	/**
	 * Number of samples taken since the last stored mean. saveCPU resets it to 0 at 60, so with
	 * the one-second timer a Cpu row is persisted about once a minute. It counts every call that
	 * obtained a load value, even when the later persist fails.
	 */
	private int count = 0;

	/** Timer für die CPU-Aufzeichnung */
	private transient Timer timer;

	/**
	 * Runs when the application scope ends. Cancelling the timer stops the background thread,
	 * which would otherwise keep calling saveCPU and writing to the database after the bean is
	 * gone.
	 */
	@PreDestroy
	private void destroy() {
		if (timer != null) timer.cancel();
	}

	/**
	 * Picks the practice mode: the first entry of onlineTests with zero allowed attempts, else the
	 * first entry, else null. Example: attempts [3, 0, 0] give the second entry, [3, 5] fall back
	 * to the first entry, and an empty list gives null. The method depends on init having loaded
	 * onlineTests.
	 */
	public BeurteilungsartGlobal getUebungsMode() {
		for (BeurteilungsartGlobal art : onlineTests) {
			if (art.getErlaubteVersuche() == 0) return art;
		}
		/* keine Übung definiert -> erste Online-Beurteilungsart zurückgeben */
		return onlineTests.size()>0 ? onlineTests.get(0) : null;
	}
			
	
	/** Name der Anwendung (Kontextpfad ohne führenden /) */
	private String applicationName = "";

	
	/**
	 * Runs at every init. First a fixed category's parent reference is reset. Then the Info row
	 * named db_change supplies the stored migration level, and each block guarded by verNr<N runs
	 * once and stores N. Since verNr is read only once, one call runs all pending blocks in
	 * ascending order: a stored 15 runs blocks 16 through 26. Blocks 20 to 25 return on failure,
	 * so later blocks wait for the next start; the other blocks log and continue. The level is
	 * written after the block's own work, so a failed block repeats next time.
	 */
	public void updateDatabase() {		
		/*Damit wird beim letzen Update die REferenz auf die Kategorie gelöscht */
		try {
			// Unconditional bulk JPQL update on one category id, run at every start before the
			// level check. A bulk update acts directly in the database and does not touch Category
			// instances already held in the persistence context.
			utx.begin();
			Query q = em.createQuery("UPDATE Category SET parent = null WHERE id = 2651");
			q.executeUpdate();
			utx.commit();
		}catch (Exception e) {
			// Without this rollback a failed update would leave the transaction associated with
			// the thread, and the next utx.begin below would throw because JTA does not allow
			// nested transactions.
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
		// getSingleResult throws when no row, or more than one row, named db_change exists. That
		// exception leaves updateDatabase and is caught in init, so none of the migrations or the
		// image export run. The LIKE pattern has no wildcard, so it matches the exact name only.
		Info i = em.createQuery("select i from Info i where i.name like 'db_change'",Info.class).getSingleResult();
		if (i!=null) {
			// The stored value must be a decimal integer string; otherwise parseInt throws, with
			// the same effect as an absent row. All later comparisons use this one value, not the
			// level written by earlier blocks.
			Integer verNr = Integer.parseInt(i.getWert());
			
			// Level 13: the external update receives the same EntityManager and transaction
			// handle. Only after it returns is "13" stored, in a separate transaction, so an
			// exception from it leaves the level unchanged and the block runs again at the next
			// start.
			if (verNr<13) {
				try {
					UpdateBewertung.doUpdate(em,utx);
					utx.begin();
					i.setWert("13");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			// Levels 14 and 15 follow the pattern of level 13, each with its own update routine;
			// each stores its number only if its routine did not throw.
			if (verNr<14) {
				try {
					UpdateBewertung.doUpdate14(em,utx);
					utx.begin();
					i.setWert("14");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			if (verNr<15) {
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					i.setWert("15");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			// Level 16 empties the table beurtgruppeonlinetest with native SQL and stores the
			// level in a second transaction. A failure here is rolled back without any message,
			// and the next block still runs.
			if (verNr<16) {
				try {
					utx.begin();
					em.createNativeQuery("delete from beurtgruppeonlinetest").executeUpdate();
					utx.commit();
					utx.begin();
					i.setWert("16");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
				}
			}
			
			
			if (verNr<17) {
				try {
					utx.begin();
					// Level 17 alters the KUERZEL column of gegenstand with backtick quoting and a
					// character set and collation clause. This native statement is tied to the SQL
					// dialect of the database in use and is not portable JPQL.
					em.createNativeQuery("ALTER TABLE `gegenstand` CHANGE `KUERZEL` `KUERZEL` VARCHAR(255) CHARACTER SET latin1 COLLATE latin1_swedish_ci NOT NULL;").executeUpdate();
					utx.commit();
					utx.begin();
					i.setWert("17");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			/**
			 * Für alle User, deren SVN-Account-Passwort leer ist, wird ein neues Passwort generiert.
			 */
			if (verNr<18) {
				// Level 18 gives every user whose svn password is null or empty a password from
				// User.createPassword. The users are loaded inside the transaction, so the setter
				// changes are written at commit together with the new level, and a failure rolls
				// back both.
				try {
					utx.begin();
					List<User> users = em.createQuery("select u from User u",User.class).getResultList();
					for (User user : users) {
						if (user.getSvnPasswort()==null || user.getSvnPasswort().isEmpty()) {
							user.setSvnPasswort(User.createPassword());
						}
					}
					i.setWert("18");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			/**
			 * Die Abgabedateien im Projekt-Abgabepfad werden den TestDetails zugeordnet
			 */
			if (verNr<19) {
				// Level 19 reads the global pathProjektAbgaben entry straight from the cache.
				// initSetup runs earlier in init and creates that entry if it does not exist. If
				// its creation failed, the resulting NullPointerException is caught by the outer
				// handler and the level stays below 19.
				try {
					// Abgabepfad
					String pfad = conf.get(-1).get("pathProjektAbgaben").getText();
					// listFiles yields null for a path that does not exist or cannot be read.
					// updateFilesToTestDetail then returns at once, yet the level is still raised
					// to 19, so this block never assigns such files later.
					File[] files = new File(pfad).listFiles();
					updateFilesToTestDetail(files);
					
					try {
						utx.begin();
						i.setWert("19");				
						em.merge(i);
						utx.commit();
					}catch (Exception e) {
						try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
						Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
						e.printStackTrace();
					}
					
				}catch (Exception e) {
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			// Level 20 walks every category and sets it as the single category of each question in
			// its old question list. A question listed in several old categories ends up with
			// whichever of them the loop visits last; for such questions the path of the first old
			// category and the question name are printed. A failure rolls back everything and
			// returns, which skips all later blocks.
			if (verNr<20) {
				try {
					try {
						utx.begin();
						System.out.println("Question Update start");
						List<Category> cats = em.createNamedQuery("Category.findAll",Category.class).getResultList();
						for (Category c : cats) {
							List<Question> qes =c.getQuestionsOld();
							for (Question q : qes) {
								if (q.getCategoriesOld().size()>1) {
									System.out.println(q.getCategoriesOld().get(0).getCategoryPath() +" -- "+q.getName());
								}
								q.setCategory(c);
							}
						}
						System.out.println("Question Update before commit");
						i.setWert("20");				
						em.merge(i);
						utx.commit();
						System.out.println("Question Update DONE");
					}catch (Exception e) {
						try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
						Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
						e.printStackTrace();
						return;
					}				
				}catch (Exception e) { }
			}
			// Level 21 copies each question's shuffleAnswers value to all of its subquestions, for
			// questions where that value is not null. The data change and the level write are
			// separate transactions. If the first fails, the method returns; if the second fails,
			// the copy is already committed and simply runs again at the next start.
			if (verNr<21) {
				try {
					utx.begin();
					System.out.println("Question Update Subqu. start");
					List<Question> qes = em.createQuery("select q from Question q where q.shuffleAnswers is not null",Question.class).getResultList();
					for (Question q : qes) {
						for (SubQuestion sq : q.getSubQuestions()) {
							sq.setShuffleAnswers(q.getShuffleAnswers());
						}
					}
					utx.commit();
					System.out.println("Question Update DONE");
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
					return;
				}
				
				try {
					utx.begin();
					i.setWert("21");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			// Level 22 converts two question types. The first subquestion of each multichoice
			// question gets MULTICHOICE mode, a difficulty derived from the question's
			// shuffleAnswers value, and the Mischen shuffle setting. The first subquestion of each
			// matching question gets ZUORDNUNG mode and Mild difficulty. Both loops share one
			// transaction, so one failing question rolls back both.
			if (verNr<22) {
				try {
					utx.begin();
					List<Question> qes = em.createQuery("select q from Question q where q.questionType = :qTyp ",Question.class)
										   .setParameter("qTyp",QuestionType.MoodleMultichoice)
										   .getResultList();
					for (Question q : qes) {						
						SubQuestion sq = q.getFirstSubquestion();
						Schwierigkeit schwierigkeit = null;
						// The constants Normal, Streng and Mild map to the difficulty of the same
						// name, and any other constant maps to Normal; for example, Streng becomes
						// Schwierigkeit.Streng. A null value makes the enum switch throw, which
						// rolls back the whole block.
						switch (q.getShuffleAnswers()) {
						case Normal : schwierigkeit = Schwierigkeit.Normal;	break;
						case Streng : schwierigkeit = Schwierigkeit.Streng;	break;
						case Mild   : schwierigkeit = Schwierigkeit.Mild; break;
						default:
							schwierigkeit = Schwierigkeit.Normal;
						}
						sq.setMode(SQMODE.MULTICHOICE);
						sq.setSchwierigkeit(schwierigkeit);
						// This is set after the switch has read the question-level value. The
						// subquestion's own setting becomes Mischen whatever the old value was.
						sq.setShuffleAnswers(AntwortenMischen.Mischen);
					}
					qes = em.createQuery("select q from Question q where q.questionType = :qTyp ",Question.class)
							   .setParameter("qTyp",QuestionType.MoodleMatching)
							   .getResultList();
					for (Question q : qes) {
						SubQuestion sq = q.getFirstSubquestion();
						sq.setMode(SQMODE.ZUORDNUNG);
						sq.setSchwierigkeit(Schwierigkeit.Mild);
					}
					utx.commit();
					System.out.println("Question Update DONE");
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
					return;
				}
				
				try {
					utx.begin();
					i.setWert("22");				
					em.merge(i);
					utx.commit();
				}catch (Exception e) {
					try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
			// Level 23 depends on level 20 having assigned one category per question. Every
			// question that still lists two or more old categories is cloned once for each old
			// category other than its current one, and each clone is persisted with that category.
			// Example: old categories [A, B, C] with current category C give two clones, one in A
			// and one in B.
			if (verNr<23) {
				// Fragen mit mehreren Kategorien werden für jede weitere Kategorie geklont
				try {
					utx.begin();
					System.out.println("Question Update start");
					List<Question> qes = em.createNamedQuery("Question.findAll",Question.class).getResultList();
					for (Question q : qes) {
						if (q.getId()==7613911) {
							System.out.println();
						}
						// Questions with a single old category were settled by level 20, so only
						// those with two or more need copies.
						if (q.getCategoriesOld().size()>=2) {
							for (Category c : q.getCategoriesOld()) {
								if (q.getCategory().getId()!=c.getId()) {
									
									// qx starts as a copy of q produced by Question.clone. Only
									// its category is changed before it is persisted as a separate
									// question.
									Question qx = q.clone();
									qx.setCategory(c);
									em.persist(qx);
								}
							}
						}
					}
					System.out.println("Question Update before commit");
					i.setWert("23");	
					em.merge(i);
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
					}
					Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
					return;
				}				
			}
			// Level 24 gives every essay question that has exactly one subquestion a second
			// subquestion in IMAGE mode, named "Qimg", with grade 0.0, appended to the question's
			// list. Questions that already have two or more subquestions are left alone, so the
			// block adds at most one subquestion per question.
			if (verNr<24) {
				/*
				 * Essay-Fragen mit nur einer Subfrage erhalten eine zusätzliche Bild-Subfrage
				 */
				try {
					utx.begin();
					List<Question> qs = em.createQuery("select q from Question q where q.questionType = :typ", Question.class)
							 			  .setParameter("typ", QuestionType.MoodleEssay)
							 			  .getResultList();
					for (Question q : qs) {
						if (q.getSubQuestions().size()==1) {
							SubQuestion sq = new SubQuestion(q, new Answer());
							sq.setMode(SQMODE.IMAGE);
							sq.setName("Qimg");
							sq.setGrade(0.0);
							q.getSubQuestions().add(sq);
						}
					}
					System.out.println("Question Update before commit");
					i.setWert("24");	
					em.merge(i);
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
					}
					Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
					return;
				}				
			}
			// Level 25 replaces the old numeric question group of each TestFrage with a
			// FragenGruppe object created per test group. Because the query sorts by test group
			// id, the map of groups is replaced whenever the id changes, so equal old numbers in
			// different test groups get different objects.
			if (verNr<25) {
				/*
				 * Fragengruppen werden für jede Testgruppe getrennt angelegt
				 */
				try {
					utx.begin();
					// Only TestFrage rows with a non-null old group are loaded. The ordering by
					// g.id is what lets the loop detect a new test group by comparing each row
					// with the previous id.
					List<TestFrage> fragen = em.createQuery("select f from TestFrage f join f.testGruppe g where f.fragenGruppe is not null order by g.id, f.fragenGruppe", TestFrage.class)
											   .getResultList();
					int id = 0;
					HashMap<Integer,FragenGruppe> gruppen = new HashMap<>();
					for (TestFrage f : fragen) {
						// id starts at 0, so the first row always counts as a new test group
						// unless its id is 0. Example: rows (group 4, nr 1), (4, 1), (4, 2), (7,
						// 1) yield three groups: nr 1 and nr 2 for group 4, each shared by the
						// matching rows, and a separate nr 1 for group 7.
						if (id != f.getTestGruppe().getId()) {
							gruppen = new HashMap<>();
							id = f.getTestGruppe().getId();
						}
						// A new FragenGruppe starts with Anzahl 1 and the old number as Nr; later
						// rows with the same number in the same test group reuse it.
						if (!gruppen.containsKey(f.getFragenGruppeOld())) {
							FragenGruppe g = new FragenGruppe();
							g.setAnzahl(1);
							g.setNr(f.getFragenGruppeOld());
							gruppen.put(f.getFragenGruppeOld(), g);
						}
						f.setGruppeVonFragen(gruppen.get(f.getFragenGruppeOld()));
					}
					System.out.println("Update FragenGruppen before commit");
					i.setWert("25");	
					em.merge(i);
					utx.commit();
					System.out.println("Update FragenGruppen DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
					}
					Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
					return;
				}				
			}
			/**
			 * Alle Images aus der Datenbank in das Bild-Verzeichnis schreiben,
			 * Unterverzeichnis sind die ersten 2 Zeichen des Dateinamens
			 */
			String imgPath = get("pathImages", null).getText();
			// The image folder comes from the pathImages entry. get with a null school goes
			// straight to the global map, so a school-specific value never applies here.
			File destDir = new File(imgPath);
			// createDirectory throws when the folder already exists or its parent does not exist.
			// Both cases are ignored, and the exists check below decides whether the export goes
			// on.
			try {Files.createDirectory(destDir.toPath());}catch(Exception e) {}
			if (destDir.exists()) {
				// A successful write of test.txt shows that the folder is writable; only then is
				// imgDir set and the export attempted. initImagesFromWeb later rewrites the same
				// file with a different marker.
				String test = "ImagesFromFileSystem";
				File f = new File(destDir,"test.txt");
				try {
					Files.write(f.toPath(), test.getBytes());
					imgDir = destDir;
					// This runs at every start, not only below level 26: every Image row is
					// decoded and written again. Files.write with default options truncates
					// existing files, so the folder mirrors the database contents after each
					// start.
					List<Image> imgs = em.createNamedQuery("Image.findAll",Image.class).getResultList();
					for (Image img : imgs) {
						String name = img.getFileName();
						// The first two characters of the file name select the subfolder:
						// "ab12.png" lands in ab/ab12.png, while "a.png" gives "a." and is skipped
						// because it contains a dot. A name shorter than two characters makes
						// substring throw a StringIndexOutOfBoundsException. The IOException
						// handler does not catch it, so it leaves updateDatabase and reaches
						// init's handler.
						String subFolder = name.substring(0, 2);
						if (!subFolder.contains(".")) {
							File filePath = new File(destDir, subFolder);
							try {Files.createDirectory(filePath.toPath());}catch(Exception e) {}
							byte[] b = img.getInhalt().getBytes();
							// The stored content is Base64 text. The MIME decoder accepts line
							// breaks inside it, which the basic decoder would reject.
							byte[] file = Base64.getMimeDecoder().decode(b);
							File newFile = new File(filePath, name);
							Path path1 = Paths.get(newFile.getAbsolutePath());
							Files.write(path1, file);
						}
					}
					// Level 26 is stored only after every image was written without an
					// IOException; an earlier failure leaves the level below 26.
					if (verNr<26) {
						try {
							utx.begin();
							i.setWert("26");
							em.merge(i);
							utx.commit();
						}catch (Exception e) {
							try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
							Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
					e.printStackTrace();
				}
			}
		}
	}
	

	
	/**
	 * Runs once when the application scope creates the bean, and again from saveSchule and
	 * deleteSchule, which reload everything this way. Order matters: the map is loaded before
	 * initSetup, so set with init true sees existing rows and keeps their values, and initSetup
	 * runs before updateDatabase because level 19 and the image export read entries it seeds. Each
	 * try block reports and swallows its exception, so a failure in the first block still lets
	 * plugins, the CPU timer and the web probe start.
	 */
	@PostConstruct
	public void init() {
		Conf.setServer();
		try {
			// Without a current FacesContext this call throws, and applicationName keeps its
			// previous value ("" on the first run), which makes watchDog do nothing.
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			// Only one leading slash is removed: context path "/app" becomes "app", and the root
			// context "" stays "".
			applicationName = ec.getRequestContextPath().replaceAll("^/",  "");			
		}catch (Exception e) {}
		
		try {

			// GlobalConfig.load replaces the whole map, discarding any cached entry that is not
			// stored in the database.
			conf = GlobalConfig.load(em);		
			initSchulen();
			changeSchule();
			initSchulTypen();
			initSetup();
			updateDatabase();
		} catch (Exception e) {
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
		try {
			// These are the evaluation types read by getUebungsMode and getNonTest. If this query
			// fails, they stay unset and the rest of this block, including version, logging and
			// plugins, is skipped.
			onlineTests = em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList();
			
			// Version setzen
			version = Conf.getRevision();

			// Logging in die Datenbank einstellen
			Log.setDatabaseLogMode(em,utx);
			// Writes the moodle.mac entry to disk; it has to follow initSetup, which seeds that
			// entry from the template.
			initMaxima();

			// All plugin rows are handled in one transaction, so their status changes are written
			// together at commit, and an exception for any one of them rolls back every status
			// change.
			utx.begin();
			List<LoadedPlugin> plugins = em.createNamedQuery("LoadedPlugin.findAll", LoadedPlugin.class).getResultList();
			for (LoadedPlugin pi : plugins) {
				File f = new File(pi.getFullPath());
				
				// Plugin-Datei dem ClassLoader hinzufügen
				URL link = f.toURI().toURL();
		        // Each plugin jar is appended to this class's loader so that
		        // QuestionPlugin.registerPlugin can then find its classes. The cast requires that
		        // loader to be a URLClassLoader; a ClassCastException ends the whole plugin block.
		        URLClassLoader sysloader = (URLClassLoader) getClass().getClassLoader();
		        Class<?> sysclass = URLClassLoader.class;

		        try {
		            // addURL is protected in URLClassLoader, so it is looked up with the
		            // parameters array, a single URL argument, and opened with setAccessible. Any
		            // failure here is only printed, and registration is still attempted.
		            Method method = sysclass.getDeclaredMethod("addURL",parameters);
		            method.setAccessible(true);
		            method.invoke(sysloader,link );
		        } catch (Throwable t) {
		            t.printStackTrace();
		        }
		        // The status field records the outcome for each plugin: geladen when
		        // registerPlugin returns true, and Fehler together with an error message
		        // otherwise.
		        if (QuestionPlugin.registerPlugin(pi.getName(), pi.getClasspath())) {
		        	pi.setStatus(LoadedPlugin.PluginStatus.geladen);
		        }else {
		        	Msg.err("Plugin "+pi.getName()+" konnte nicht geladen werden.","");
		        	pi.setStatus(LoadedPlugin.PluginStatus.Fehler);
		        }
			}
			utx.commit();
			/* damit wird die Klasse Einheit vor dem Start der Threads geladen */
			CalcDoubleEinheit test = new CalcDoubleEinheit(1.0, Einheit.parseEinheit("Vs/Am"));
			
		}catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
		
		// CPU des Systems auslesen
		osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

		// Scans the declared methods of the MXBean's implementation class for the first public one
		// whose name starts with getSystemCpuLoad. setAccessible is applied to each inspected
		// method so the match can be invoked even when that class is not public. If nothing
		// matches, sytemCPU keeps its previous value, which is null on the first run, and saveCPU
		// then returns null on every call.
		for (java.lang.reflect.Method method : osBean.getClass().getDeclaredMethods()) {
		    method.setAccessible(true);
		    if (method.getName().startsWith("getSystemCpuLoad")
		            && Modifier.isPublic(method.getModifiers())) {
		    	sytemCPU = method;
		        break;
		    }
		}

		// init can run again through saveSchule or deleteSchule; cancelling the old timer first
		// keeps a single sampler running.
		if (timer != null) timer.cancel();
		timer = new Timer(); 
		
		// Fixed-rate schedule: the first run is immediate, then one run every 1000 ms, so 60 runs
		// produce one stored mean.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// saveCPU is wrapped in a CallAdapter and handed to TimerCall.callMethode together
				// with the value 2000; the result is read only when the returned status is OK.
				final TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter() { @Override public Object callMethode(Object... params) { return saveCPU(); }}, 2000);
				if (ret.status == TimerCall.RESULT.OK) {
					ret.getResult();
				}
			}
		}, 0, 1000);
		
		// The web probe runs last; it needs a current faces request to obtain the server name.
		initImagesFromWeb();
		
	}	
	

	
	public String initImagesFromWeb() {
		/* Image-Verzeichnis ermitteln */
		StringBuilder info = new StringBuilder( );
		
		String imgPath = get("pathImages", null).getText();
		File destDir = new File(imgPath);
		// As in updateDatabase, an existing folder makes createDirectory throw, and that is
		// ignored.
		try {Files.createDirectory(destDir.toPath());}catch(Exception e) {}
		// A new value on each run, so that only a host serving this folder returns it.
		String test = "ImagesFromFileSystem" + UUID.randomUUID();
		// If the folder does not exist or the write fails, test.txt keeps older content or does
		// not exist, and it cannot equal the new marker, so no URL is accepted; imgDir keeps any
		// earlier value.
		if (destDir.exists()) {
			File f = new File(destDir,"test.txt");
			try {
				Files.write(f.toPath(), test.getBytes());
				imgDir = destDir;
			} catch (IOException e) {
				info.append("Fehler beim Schreiben der Erkennungsdatei;<br/>");
			}
		}
		
		/* von der Webseite http://.../images/test.txt herunterladen */
		String webPath = get("webPathImages", null).getText();
		// Casts the current faces request to HttpServletRequest. Outside a request there is no
		// current instance, and the method fails before any probe.
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		// Versuchen mit https
		String path = "https://"+request.getServerName()+webPath+"test.txt";
		// http is tried only when the https attempt throws; an https answer with different text
		// ends the probe without trying http.
		try {
			info.append("<b>Versuch https:</b><br/>"); info.append("pfad: <b>"+path+"</b><br/>");
			String text = loadTextFromWebFile(path,info);
			// lines() joined with "\n" drops the final line break, so a one-line marker compares
			// equal to what was written.
			if (text.equals(test)) {
				imageFiles = "https://"+request.getServerName()+webPath;
			}
		} catch (Exception e) {
			info.append("<br/><b>Versuch http:</b><br/>");
			path  = "http://"+request.getServerName()+webPath+"test.txt";
			try {
				info.append("pfad: <b>"+path+"</b><br/>");
				String text = loadTextFromWebFile(path,info);
				if (text.equals(test)) {
					imageFiles = "http://"+request.getServerName()+webPath;
				}
			} catch (Exception e1) {
				e1.printStackTrace();	
			}
		}
		info.append("ImagePfad: "+imageFiles);
		return info.toString();		
	}
	

	/** Ladet einen Text von einem https/http-Web-Server herunter 
	 * @return Inhalt der Datei
	 */
	public static String loadTextFromWebFile(String path, final StringBuilder sb) throws Exception {
		// Opens the URL with its default connection settings and reads the whole body as text in
		// the platform's default charset. Progress markers are appended to sb before each step, so
		// when an exception propagates the report shows how far the fetch got. Lines are joined
		// with "\n", and an empty body yields "".
		URL url = new URL(path);
		URLConnection connection = url.openConnection();
		sb.append("Connection OK<br/>");
		InputStream is = connection.getInputStream();
		sb.append("InputStream OK<br/>");
		String text = "";
		// Closing the reader also closes the connection's input stream.
		try (BufferedReader buffer = new BufferedReader(new InputStreamReader(is))) {
			sb.append("BufferedReader OK<br/>");
			text = buffer.lines().collect(Collectors.joining("\n"));					
		} 
		sb.append("text: "+text+"<br/>");
		return text;
	}
	
	/**
	 * Returns the global restartServer entry, or "~/restart.sh" when the global map or the entry
	 * does not exist; the NullPointerException from the lookup is swallowed so the default is
	 * returned.
	 */
	public String getRestartScriptPath() {
		String restart = "~/restart.sh";
		try {
			restart = conf.get(-1).get("restartServer").getText();
		}catch (Exception e) {}
		return restart;
	}
	
	/**
	 * Same lookup for the updateServer entry, falling back to the default script path set just
	 * above.
	 */
	public String getUpdateScriptPath() {
		String restart = "~/lettoupdate.sh";
		try {
			restart = conf.get(-1).get("updateServer").getText();
		}catch (Exception e) {}
		return restart;
	}
	
	/** wird etwa jede Minute aufgerufen 
	 * -> Watchdog-File der Anwendung löschen
	 */
	public void watchDog() {
		// Deletes the file named by the global WatchdogFile entry plus "." and the lower-cased
		// application name; for example, "/opt/x/watchdog" and "App" give "/opt/x/watchdog.app".
		// saveCPU calls this after each committed CPU mean, so while sampling and the database
		// work, the file is removed about once a minute. An empty entry or application name does
		// nothing, and any exception, such as an absent entry, is swallowed.
		try {
		String filename = conf.get(-1).get("WatchdogFile").getText().trim();
		String app = applicationName.trim().toLowerCase();
		if (filename!=null && filename.length()>0 && app.length()>0) {
			filename += "."+app;
			File f = new File(filename);
			if (f.exists()) {
				f.delete();
			}
		}
		}catch (Exception e) {}
	}

	/**
	 * Appends "<name> : <date>" to restart.log in the process's working directory, then runs the
	 * restart script with the application name as its only argument and returns the output of
	 * Cmd.systemcall. A failure to log is printed, and the script still runs.
	 */
	public String restart() {
		String restart = getRestartScriptPath();
		String pfad1 = "restart.log";
		try {
			String x = applicationName+" : "+new Date().toString();
			x += "\n";
			// StandardOpenOption.APPEND without CREATE fails when the file does not exist, so the
			// existence check picks CREATE for a new log file.
			if (new File(pfad1).exists()) {
				Files.write(Paths.get(pfad1), x.getBytes(),StandardOpenOption.APPEND);
			}else {
				Files.write(Paths.get(pfad1), x.getBytes(),StandardOpenOption.CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Cmd.systemcall(restart+" "+applicationName);
	}

	/**
	 * Builds "<update script> <par> <application name>" and runs it, returning the command's
	 * output; par is inserted exactly as given.
	 */
	public String  update(String par) {
		String cmd = getUpdateScriptPath()+" "+par+" "+applicationName;
		return Cmd.systemcall(cmd);
	}


	/** Speichere die CPU-Auslastung */
	public Double saveCPU() {
		Double load = null;
		// Reflective call of the method found in init. A null sytemCPU or any invocation error
		// returns null without touching the window or the counter.
		try {
			load = (Double) sytemCPU.invoke(osBean);
		} catch (Exception e1) {
			// Methode kann nicht aufgerufen werden
			return null;
		}
		try {
			// The window keeps the newest 60 samples: with 60 present, adding a 61st removes the
			// oldest.
			cpuTimeCurrent.add(load);
			while (cpuTimeCurrent.size()>60) {
				cpuTimeCurrent.remove(0);
			}
			// Every 60th successful sample stores the mean of the current window as a Cpu row with
			// date and application name. Example: 60 samples summing to 27.0 store 0.45.
			count++;
			if (count>=60) {
				count = 0;
				// Mittelwert speichern
				double mean = 0;
				for (double x : cpuTimeCurrent) mean += x;
				Cpu cpu = new Cpu(new Date(),mean/cpuTimeCurrent.size(),applicationName);						
				try {
					// The row is persisted in its own transaction, and watchDog runs only after
					// the commit succeeds. On failure the transaction is rolled back and null is
					// returned; count is already 0, so the next attempt comes 60 samples later.
					utx.begin();
					em.persist(cpu);
					utx.commit();
					watchDog();
					return load;
				}catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
						System.out.println("CPU kann nicht geschrieben werden!");
					}			
					return null;
				}
			}
			return load;
		}catch (Exception e) {
			return null;
		}
	}	

	/** Ordnet Abgabedateien anhand der TestDetail-ID im Dateinamen (_id_) den TestDetails zu */
	public void updateFilesToTestDetail(File[] files) {
		// Walks a folder tree depth first. A null array, which listFiles returns for a folder that
		// does not exist or cannot be read, ends the current level.
		if (files==null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				updateFilesToTestDetail(file.listFiles());
			}else {
				String filename = file.getName();
				// Each match is a run of digits enclosed by underscores, and a match consumes both
				// underscores. Example: "max_123_b_45_.pdf" yields 123, then 45; in "a_12_34_b"
				// only 12 is found, because the underscore before 34 was used by the first match.
				Pattern r = Pattern.compile("\\_(\\d+)\\_");
				Matcher m = r.matcher(filename);
				boolean found = false;
				while(m.find()) {
					try {
						int idTestDetail = Integer.parseInt(m.group(1));
						// Each candidate id is looked up. When no TestDetail exists, or its
						// attempt or user is null, the exception is swallowed and the next
						// candidate is tried.
						TestDetail td = em.createNamedQuery("TestDetail.find",TestDetail.class).setParameter("id", idTestDetail).getSingleResult();
						String user = td.getTestVersuch().getUser().getName();
						// The owning user's name must occur in the file name; otherwise this id is
						// passed over and the next candidate is tried.
						if (!filename.contains(user))  continue;
						System.out.println(idTestDetail+" - "+filename);					
						found = true;
						// The absolute path is appended to the detail's file list and merged in a
						// transaction of its own. The loop stops after the first accepted
						// candidate, and the file counts as found even when this merge fails.
						try {
							td.getFiles().add(file.getAbsolutePath());
							utx.begin();
							td = em.merge(td);
							utx.commit();
						}catch (Exception e) { e.printStackTrace(); }					
						break;
					}catch (Exception e) {
						
					}
				}
				if (!found) System.out.println("NOT FOUND: "+file.getAbsolutePath());
				
			}
		}
		
	}

	/** liefert die erste Online-Beurteilungsart mit 0 erlaubten Versuchen */
	public BeurteilungsartGlobal getNonTest() {
		// Unlike getUebungsMode, it also requires isOnline and has no fallback, so null means that
		// no such entry exists.
		for (BeurteilungsartGlobal bew : onlineTests) {
			if (bew.getErlaubteVersuche()==0 && bew.isOnline()) return bew;
		}
		return null;
	}

	public void initSchulTypen() {
		// Replaces the school type list with all rows returned by SchulTyp.findAll.
		setSchultypen(em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList());
	}

	
	/**
	 * Reloads the school list and keeps the selection by position. Example: if the selected school
	 * was at index 2, index 2 is selected again when the new list has at least three entries;
	 * otherwise the first school is selected, or a new unsaved Schule when the table is empty. The
	 * selection follows the position, so a reordered list selects whichever school is now at that
	 * index.
	 */
	public void initSchulen() {
		/* alte Position speichern */ 
		int pos=-1; 
		// indexOf relies on the entity's equals and returns -1 when the school is not found; the
		// catch also keeps -1 if the lookup throws.
		try { pos = schulen.indexOf(selSchule); } catch (Exception e) {}
		schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		selSchule = schulen.size()>0 ? schulen.get(0) : new Schule();
		/* alte Position wenn möglich wieder anwählen */
		if (pos>=0 && schulen.size()>pos) selSchule = schulen.get(pos);
	}

	
	/**
	 * Loads the admin users bound to selSchule and takes the first; with none, a new empty User is
	 * edited. adminSelSchulePwd keeps the first admin's stored password hash, so that saveAdmin
	 * can tell an unchanged field from a new password.
	 */
	public void changeSchule() {
		List<User> admins = em.createQuery("select u from User u where u.isAdmin = true and u.schule =:schule",User.class)
							  .setParameter("schule", selSchule)
							  .getResultList();
		adminSelSchulePwd = admins.size()==0 ? null : admins.get(0).getPasswort();
		if (admins.size()==0) adminSelSchule = new User();
		else				  adminSelSchule = admins.get(0);
	}

	
	/**
	 * When a stored hash exists, an empty field or one still holding that hash keeps the hash.
	 * Anything else is hashed with ENCRYPT.md5 and written to both the password and the temporary
	 * password. Example: the form shows the stored hash H unchanged, so H is kept rather than
	 * hashed again; typing "neu" stores md5("neu"). For a new admin without a stored hash, the
	 * entered text is always hashed.
	 */
	public void saveAdmin() {
		try {
			utx.begin();
			String pwd = adminSelSchule.getPasswort();
			// ohne neu eingegebenes Passwort bleibt das gespeicherte
			if (adminSelSchulePwd != null && (pwd == null || pwd.isEmpty() || pwd.equals(adminSelSchulePwd))) {
				adminSelSchule.setPasswort(adminSelSchulePwd);
			} else {
				adminSelSchule.setPasswort(ENCRYPT.md5(pwd));
				adminSelSchule.setTempPasswort(ENCRYPT.md5(pwd));
			}
			adminSelSchule.setSchule(selSchule);
			adminSelSchule.setIsAdmin(true);
			adminSelSchule = em.merge(adminSelSchule);
			utx.commit();
			// The stored hash is refreshed from the merged user after commit, so saving again
			// without touching the field keeps the new hash.
			adminSelSchulePwd = adminSelSchule.getPasswort();
			Msg.info("Administratordaten wurden gespeichert", "");
		}catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	
	/**
	 * Starts entry of a new school: a fresh Schule with id 0, a fresh admin and no stored hash, so
	 * saveSchule treats the school as new and saveAdmin hashes whatever password is typed.
	 */
	public void newSchule() {
		selSchule = new Schule();
		adminSelSchule = new User();
		adminSelSchulePwd = null;
	}

	
	/**
	 * Reloads the school by id, merges it inside the transaction, removes it, and then calls init.
	 * init reloads the config map, schools and types, and reruns setup, the migration checks,
	 * plugin loading and the timer.
	 */
	public void deleteSchule(Schule s) {
		s = Schule.find(s.getId(), em);
		try {
			utx.begin();
			s = em.merge(s);
			em.remove(s);
			utx.commit();
			init();
		}catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	
	/**
	 * The id is checked before merge, because merging a new school assigns an id. For a new
	 * school, a school-bound schulname entry is created from its name with init true; then init
	 * reloads everything.
	 */
	public void saveSchule() {
		if (selSchule==null) return;
		try {
			utx.begin();
			boolean newSchool = selSchule.getId() == 0;
			selSchule = em.merge(selSchule);		
			utx.commit();
			if (newSchool) set("schulname", selSchule.getName(), false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true, selSchule, false);
			init();
		}catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	
	/**
	 * Shorthand for a global entry that schools may override, with an existing value replaced
	 * (init false).
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help) {
		set(key, obj, edit, visible, help, false);
	}
	
	
	/**
	 * Adds the init flag; the entry is still global and can still be overridden by schools.
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init) {
		set(key, obj, edit, visible, help, init, null, false);
	}
	
	
	/**
	 * @param key			Key des Parameters
	 * @param obj			Wert des Parameters (String, Integer, Double oder Boolean)
	 * @param edit			{booolean} Schlüssel editierbar
	 * @param visible		{boolean} Schlüssel sichtbar sein soll
	 * @param help			Hilfstext für Parameteranzeige
	 * @param init			Wert nur beim Neuanlegen setzen, bestehende Werte nicht überschreiben
	 * @param schule		{Schule} Schule für den Eintrag (null für globalen Eintrag)
	 * @param onlyGlobal	Gibt an, ob der Eintrag von den Schulen überschrieben werden kann (true -> NICHT überschreibbar)
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init, Schule schule, boolean onlyGlobal) {
		// An entry that schools must not override cannot itself belong to a school, so such a call
		// only shows an error.
		if (schule != null && onlyGlobal) {
			Msg.err("Globale Parameter dürfen keiner Schule zugeordnet sein!", "");
			return;
		}
		// The type and stored text follow the runtime class of obj: 9 gives INT "9", 2.5 gives
		// DOUBLE "2.5", true gives BOOLEAN "1", and a String is stored as it is. Any other class,
		// or null, leaves type and text null.
		GlobalConfig.ConfigTyp typ = null;
		String data = null;
		if(obj != null)
			switch (obj.getClass().getSimpleName()){
			case "String" : typ = GlobalConfig.ConfigTyp.TEXT; data = (String)obj; break; // Text eingeben
			case "Integer" : typ = GlobalConfig.ConfigTyp.INT; data = Integer.toString((Integer)obj); break; // Integer Tastatureingabe
			case "Double" : typ = GlobalConfig.ConfigTyp.DOUBLE; data = Double.toString((Double)obj); break;
			case "Boolean" : typ = GlobalConfig.ConfigTyp.BOOLEAN; data = (Boolean)obj ? "1" : "0";break;// Checkbox für Boolen Dialog
			}
		// get falls back to the global entry when the school has none. For a school-bound call,
		// such a global hit is discarded, so the school gets its own row instead of the global row
		// being changed.
		GlobalConfig toSave = get(key, schule);
		if (schule != null && toSave != null && toSave.getSchule() == null)
			toSave = null;
		if(toSave != null) { /* existiert schon ein Config Objekt */
			// Frage immer updaten
			if(help!=null)
				toSave.setHelp(help);
			// For an existing row the help text is replaced whenever one is given, but the value,
			// flags and type only when a value exists and init is false. That is how initSetup,
			// which passes init true, refreshes help texts without overwriting values an
			// administrator has changed.
			if (data!=null && !init) { // Daten nur beim "Neu anlegen" mit Defaults laden
				if (toSave != null) {					
					toSave.setText(data);
					toSave.setEditable(edit);
					toSave.setVisible(visible);
					toSave.setTyp(typ);
				}
			}
		}else {
			/* Neuen Eintrag anlegen */
			toSave = new GlobalConfig();
			toSave.setText(data);
			toSave.setName(key);
			toSave.setTyp(typ);
			toSave.setEditable(edit);
			toSave.setVisible(visible);
			toSave.setSchule(schule);
			if(help!=null)
				toSave.setHelp(help);
		}
		// This applies to new and existing rows alike, so repeated initSetup calls keep enforcing
		// which entries schools may not override.
		toSave.setDisableSchoolEdit(onlyGlobal);
		save(toSave);
	}
	
	
	/**
	 * Absolute tolerance of 1.0E-5: eq(0.1 + 0.2, 0.3) is true although the two doubles differ,
	 * while eq(1.0, 1.00002) is false because the difference is 2.0E-5. Large values get no
	 * relative tolerance.
	 */
	public static boolean eq(double z1, double z2) {
		return Math.abs(z1-z2) < (1.0E-5);
	}
	
	
	/**
	 * Schreibt den Konfigurationswert moodle.mac in die Datei /resources/moodle.mac am Applicationserver.
	 */
	public void initMaxima() {
		// The file path is resolved inside the deployed web application through the servlet
		// context of the current faces request, so a FacesContext must be current.
		String relativeWebPath = "/resources/moodle.mac";
		FacesContext fc = FacesContext.getCurrentInstance();
	    ServletContext servletContext = (ServletContext) fc.getExternalContext().getContext();
	    String absoluteDiskPath = servletContext.getRealPath(relativeWebPath);
	    File file = new File(absoluteDiskPath);
	    // The writer creates the file or truncates an existing one, so after init the file holds
	    // the current value of the moodle.mac entry.
	    try(BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.toURI()))) {
	        writer.write(get("moodle.mac", null).getText());
	    } catch (IOException e) {
	        Msg.err("Fehler bem Erstellen der Datei moodle.mac\n" + e.getStackTrace(), "");
	    }
	}
	
	
	/**
	 * The cache receives the instance returned by merge, and only after commit, so it carries the
	 * id assigned by the database and never holds a row the database rejected.
	 */
	public void save(GlobalConfig c) {
		if (c==null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	
	/**
	 * The entry is merged first so that remove acts on a managed instance; the cache entry is
	 * dropped only after commit.
	 */
	public void delete(GlobalConfig c) {
		try {
			utx.begin();
			c = em.merge(c);
			em.remove(c);
			utx.commit();
			remove(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	
	/**
	 * Takes the entry name from the key field and the new help text from insKey, both bound by the
	 * page. Because the lookup falls back to the global entry, the help text of a global row can
	 * be changed while a school is given.
	 */
	public void changeHelp(Schule schule) {

		GlobalConfig c = get(key, schule);
		if (c==null) {
			Msg.warn("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		/* die HilfeZeile überschreiben */
		String help = insKey;
		c.setHelp(help);
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", "");
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Creates an entry with empty text, named by insKey, for the given school, or globally when
	 * the school is null. The duplicate check looks only in that school's bucket, so a school may
	 * add a name that also exists globally and will then shadow it in get. The entry is cached
	 * only after commit.
	 */
	public void insert(Schule schule) {
		String key = insKey;
		Integer schuleId = schule==null ? -1 : schule.getId();
		GlobalConfig c = conf.get(schuleId).get(key);
		if(c != null) {
			Msg.err( "Dieser Eintrag existiert schon!" , "Bitte wählen Sie einen anderen Eintrag aus.");
			return;
		}
		c = new GlobalConfig(key, "");
		c.setSchule(schule);
		try {
			utx.begin();
			em.persist(c);
			utx.commit(); 
			conf.get(schuleId).put(key, c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}
		
	
	/**
	 * Adds the type only when the school does not already list it, then merges and reloads the
	 * school list through saveSelSchule.
	 */
	public void addSchultyp(SchulTyp typ) {
		if(!selSchule.getSchulTypen().contains(typ)) {
			selSchule.getSchulTypen().add(typ);
			saveSelSchule();
		}
	}
	
	
	/**
	 * The school is merged before the type is removed, so the change is made on the managed
	 * instance inside the transaction. After commit the school is also removed from the type's own
	 * list, so both sides of the in-memory link agree, and the school list is reloaded.
	 */
	public void delSchultyp(SchulTyp typ) {
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			selSchule.getSchulTypen().remove(typ);
			selSchule = em.merge(selSchule);
			utx.commit();
			typ.getSchulen().remove(selSchule);
			schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) { }
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Merges the selected school, keeps the managed copy as selSchule and reloads the list so that
	 * it shows the committed state.
	 */
	public void saveSelSchule() {
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			utx.commit(); 
			schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) { }
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}
	

	/**
	 * Wraps Base64 image data in an HTML img tag with a data URI at half the container width; img
	 * is inserted unchanged.
	 */
	public String getImage(String img) {
		return "<img alt='Embedded Image' width='50%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";
	}
	
	
	/**
	 * Lookup with fallback: the school's own entry first, then the global one. Example: school 5
	 * with its own schulname gets that value, and for pathImages, which it lacks, gets the global
	 * entry. A school without a bucket throws inside the inner try, which falls through to the
	 * global map. A name present in neither map, or an absent global bucket, returns null.
	 */
	public GlobalConfig get(String key, Schule schule) {
		try {
			GlobalConfig ret = null;
			try {
				/* in die Schule schauen, oder wenn null als Global */
				if (schule != null) {
					ret = conf.get(schule.getId()).get(key);
				}
			}catch (Exception e) {}
			if (ret != null) {
				return ret;
			}
			return conf.get(-1).get(key);
		}catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The bucket is chosen from the entry's school, -1 for global, and created on first use; an
	 * entry with the same name replaces the old one.
	 */
	public void put(GlobalConfig c) {
		Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
		if (!conf.containsKey(schulId)) conf.put(schulId, new ConcurrentHashMap<String,GlobalConfig>());
		conf.get(schulId).put(c.getName(), c);
	}
	
	/**
	 * Removes by name from the entry's bucket; that bucket exists for any entry that was stored
	 * through put.
	 */
	public void remove(GlobalConfig c) {
		Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
		conf.get(schulId).remove(c.getName());
	}

	/**
	 * Returns only global names, sorted alphabetically; names that exist only for a school do not
	 * appear.
	 */
	public List<String> getKeys() {
		List<String> l = new ArrayList<String>(conf.get(-1).keySet());
		Collections.sort(l);
		return l;
	}
	
	/**
	 * Four cleanup phases, each in its own transaction: the two log tables, images with no linked
	 * moodleFiles rows, test details without an attempt, and attempts without a user or test. A
	 * failing phase is rolled back and reported, and the next phase still runs.
	 */
	public void DatenbankBereinigen() {
		// Tabellen Cpu und LogMsg leeren
		try {
			utx.begin();
			// Bulk JPQL deletes act directly in the database; they skip entity callbacks and
			// cascades and leave already loaded instances stale.
			javax.persistence.Query q1 = em.createQuery("DELETE FROM Cpu");
			javax.persistence.Query q2 = em.createQuery("DELETE FROM LogMsg");
			q1.executeUpdate();
			q2.executeUpdate();
			utx.commit();
		}catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
		// Bilder ohne zugeordnete MoodleFiles löschen
		List<Image> img = em.createQuery("select i from Image i left join i.moodleFiles mf where mf.id is null",Image.class)
			   .getResultList();
		// The left join keeps images that have no moodleFiles row, identified by a null joined id.
		// The results are loaded outside a transaction, so each one is merged inside it before
		// removal.
		Iterator<Image> iterImg = img.iterator();
		try {
			utx.begin();
			while (iterImg.hasNext()) {
				Image v = em.merge(iterImg.next());
				em.remove(v);
			}
			utx.commit();
		}catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
		
		// alle TestDetails mit null im Testversuch löschen
		List<TestDetail> tds = em.createQuery("select td from TestDetail td where td.testVersuch is null",TestDetail.class)
								  .getResultList();
		// Same merge-then-remove pattern, here for test details whose testVersuch is null.
		Iterator<TestDetail> iterDetail = tds.iterator();
		try {
			utx.begin();
			while (iterDetail.hasNext()) {
				TestDetail v = em.merge(iterDetail.next());
				em.remove(v);
			}
			utx.commit();
		}catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		
		
		// alle Testversuche mit user=null bzw. test=null löschen
		List<TestVersuch> vl = em.createQuery("select v from TestVersuch v  where v.user = null or v.test = null",TestVersuch.class)
								  .getResultList();
		// Same pattern again, for attempts that have no user or no test.
		Iterator<TestVersuch> iter1 = vl.iterator();
		try {
			utx.begin();
			while (iter1.hasNext()) {
				TestVersuch v = em.merge(iter1.next());
				em.remove(v);
			}
			
			utx.commit();
		}catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Seeds the default entries. Every call passes init true, so an existing row keeps its value
	 * and only gets its help text and disableSchoolEdit flag refreshed, while absent rows are
	 * created with the default. Calls ending in null and true create global entries that schools
	 * may not override, such as the program paths and server scripts; the other entries stay
	 * overridable.
	 */
	private void initSetup() {
		String moodleMac;
		// The template is read from the classpath through Conf. An IOException is rethrown
		// unchecked, which ends the first block of init before any default is seeded and before
		// updateDatabase runs.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(Conf.getResourceAsStream("templates/moodle.mac")))) {
			moodleMac = reader.lines().collect(Collectors.joining("\n"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Every single quote is doubled before storing: "it's" becomes "it''s".
		moodleMac = moodleMac.replaceAll("\'","\'\'");
		set("moodle.mac", moodleMac, false, false, "Package-Daten, die für Maxima geladen werden sollen", true);		
		set("pathProjektAbgaben", "/opt/letto/projekt/", false, false, "Pfad, unter dem Projekt-Abgaben von Schülern gespeichert werden", true);
		set("pathUserPhotos", "/opt/letto/photos/", false, false, "Pfad, unter dem Fotos von Schülern unter ihrer Sokrates-ID gespeichert sind", true);
		set("pathImages", "/opt/letto/images/", false, false, "Pfad, unter dem die Dateien der Testfragen gespeichert sind", true);
		set("webPathImages", "/images/", false, false, "Webpfad, unter dem die Dateien aufrufbr sind", true);
		set("pathDatabaseBackup", "/opt/letto/backup/", false, false, "Pfad, unter dem Datenbank-Backups gespeichert werden", true);
		
		set("maximaPath", "maxima", false, false, "Anwendungspfad von Maxima", true, null, true);

		set("BewertungsGruppen", "Prüfung;Hausübung;Mitarbeit;Referat", false, false, "Mögliche Gruppierungen von Beurteilungen", true);
		set("pluginpath", "/opt/letto/plugins", false, false, "Pfad für Plugins am Server", true, null, true);
		set("userBewertungen", "", true, false, "Beurteilungen für User, wird für jeden User überschrieben", true);	
		set("addLehrerKuerzel", false, false, false, "Lehrer beim Import mit l- am Beginn ergänzen", true);

		set("testBereiche", "*Reading-30-0, Listening-30-0, Writing-40-0*Typ1 Aufgaben-60-0, Typ2 Aufgaben-40-0", false, false, "Definition der möglichen Testbereiche wie Reading, Listening, ...", true);

		set("image", "", false, false, "Angezeigtes Bild am Hauptschirm, Typ muss auf Image gesetzt werden", true);
		set("schulname", "Beispielschule / Abteilung", false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true);
		set("startSchulstufe", 9, false, false, "Schulstufe, die in der ersten Klasse vorliegt. (HTL: 9, AHS, NMS: 5, Volksschule: 1)", true);
		set("AllowEmptyQuest", 1, true, true, "Definiert, ob Fragen unvollständig gespeichert werden dürfen (0:nein/1:ja) ", true);
		set("ShowWarningEmptyQuest", 0, true, true, "Definiert, ob bei unvollständigen Fragen eine Warnung angezeigt wird (0:nein/1:ja) ", true);
		set("DocEnd", "\n\\end{document}\n", true, true, "Definiert das Ende eines Tex-Documents", true);
		set("DocInit", "\\documentclass[11pt,german,a4paper]{report}\n\\def\\name{Dr. Anna Beispiel / DI Max Muster\n}", true, true, "Definiert die Startseite eines TEX-Dokuments", true);
		set("DocInitQuestion", "\\documentclass[11pt,german,a4paper]{article}\n\\def\\name{Dr. Anna Beispiel / DI Max Muster}\n", true, true, "Beginn des Dokuments mit Definition der Dokumentklasse", true);
		set("DocInitTest", "\\documentclass[11pt,german,a4paper]{article}", true, true, "Testdefinition mit Definition der Dokumentklasse", true);
		set("DocStart", "\\PageNormal\n\\begin{document}", true, true, "TEX-Definitonen bis incl. \\begindocument", true);
		set("DocStartQuestion", "\\PageQuestion\n\\begin{document}", true, true, "TEX-Definitonen für eine Question bis inkl. \\begindocument", true);		
		set("DocStartTest", "\\PageTest\n\\begin{document}", true, true, "TEX-Definitonen für einen Test bis inkl. \\begindocument", true);

		set("TEX_Parameter","-interaction=nonstopmode -max-print-line=120 -output-directory=%d %f", false, false, "TEX-Paramter für LATEX", true);
		set("TEX_Compiler","pdflatex", false, false, "Commandline-Aufruf der TEX-Compilers", true, null, true);

		set("TexDocs","/opt/letto/tex", false, false, "Pfad für die Tex Dateien",true, null, true);
		set("PDFPfad","/opt/letto/pdf", false, false, "Pfad für die PDF-Dateien", true, null, true);
		set("DefaultPfad","/opt/letto/xml", false, false, "Pfad für die XML-Export-Dateien", true, null, true);
		set("ExportPfad","/opt/letto/export", false, false, "Pfad für die Export-Dateien", true, null, true);
	    set("ImagePfad","/opt/letto/img", false, false, "Pfad für die Bild-Dateien beim Erzeugen von Tex-Dokumenten", true, null, true);
		set("TempPath","/opt/letto/tmp", false, false, "Pfad für temporäre Dateien", true, null, true);
		set("restartServer", "~/restart.sh", false, false, "Script zum Neustarten des Servers", true, null, true);
		set("updateServer", "~/lettoupdate.sh", false, false, "Script zum Update des Servers", true, null, true);
		set("WatchdogFile", "/opt/letto/lettowatchdog", false, false, "Datei für den Watchdog vom Betriebssystem", true, null, true);

		
		set("LDAPServer", "", false, false,"Bezeichnung des LDAP-Servers", true, null, true);
		set("LDAPparams", "", false, false,"Parameter der LDAP Verbindung (Strichpunkt-getrennt: par1=wert1;par2=wert2", true, null, true);
		set("ADServer", "", false, false,"Name des Active-Directory-Servers", true, null, true);
		set("domain", "schule.example", false, false,"Domain-Bezeichnung (zB.: schule.example", true, null, true);
		
		set("maximaForSave", true, true, true, "1: Maxima wird vor dem Speichern der Frage aufgerufen; 0: Kein Maxima-Aufruf", true);

		set("questChangeTestSolved", 0, true, false, "Angabe, ob Fragen auch in bereits gespeicherten Tests verändert werden dürfen: 0:Ja, 1:Rückfrage, 2:Nein", true);
		set("angezeigteBeurteilungen", "[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Schularbeit, Mahnung, Noten]", true, false, "Angabe, welche Beurteilungsarten im Katalog angezeigt werden sollen. Einstellbar über den Katalog und den Setup-Button", true);
		set("lastSelectedCategory", "", true, false, "Zuletzt vom Benutzer ausgewählte Kategorie", true);
		set("datasetDefault", "default;;0;I1-10\nR;Ohm;0;E12:1k-100k\nL;H;0;1m-100m\nC;F;0;E12:1n-100n\n", true, false, "Angaben, welche Werte und Einheiten Datensätze zugewiesen bekommen", true);
		
		set("dialogSize", "1000;600", true, true, "Größe des Fragen-Vorschau-Dialoges im Format Breite;Höhe", true);

		set("showQuestionCount", false, true, true, "Anzeige der Anzahl an Fragen bei jeder Kategorie ", true);
		
		set("alleGegenstaende", false, false, false, "Anzeige aller Gegenstände bei Lehrer-Klassenzuteilung ", true);
		set("privateKategorien", false, false, false, "Benutzer können Kategorien für andere Benutzer unsichtbar machen (private Kategorien) ", true);
		set("exportFormat", "ISO", true, true, "Codierung von exportierten Dateien: UTF8 oder ISO", true);
		
		set("errTimerCalcErg", "Fehler beim Berechnen der Lösung für die Frage", false, false,"Fehlermeldung bei Lösungsberechnung", true, null, true);
		set("errTimerAngabe", "Fehler beim Rendern des Angabetextes", false, false,"Fehlermeldung bei AngabeMitZahlen", true, null, true);
		set("errTimerAntwort", "Fehler beim Rendern von Antworten", false, false,"Fehlermeldung beim Rendern von Antworten", true, null, true);
		
		set("rdpfragen.sty", "% =============================================================================\n"
				+ "% Maturafragen                                      DI Max Muster, 7.6.2016\n"
				+ "% =============================================================================\n"
				+ "%\\documentclass[11pt]{article}\n"
				+ "\n"
				+ "\\usepackage{amssymb}\n"
				+ "\\usepackage[T1]{fontenc}\n"
				+ "\\usepackage[utf8]{inputenc}\n"
				+ "\\usepackage[american,naustrian]{babel}\n"
				+ "\\usepackage{makeidx}\n"
				+ "\\usepackage{color}\n"
				+ "\\usepackage{xcolor}\n"
				+ "\\usepackage{listings}\n"
				+ "\\usepackage{float}\n"
				+ "\\usepackage{latexsym}\n"
				+ "\\usepackage{array}\n"
				+ "\\usepackage{longtable}\n"
				+ "\\usepackage{tabularx}\n"
				+ "\\usepackage{textcomp}\n"
				+ "\\usepackage{verbatim}\n"
				+ "\\usepackage{ifthen}\n"
				+ "\\usepackage{hyperref}\n"
				+ "\\usepackage{multirow}\n"
				+ "\\usepackage{pdfpages}\n"
				+ "\\usepackage{marvosym}\n"
				+ "\\usepackage{twoopt}\n"
				+ "\\usepackage{picinpar}\n"
				+ "\\usepackage{graphicx}\n"
				+ "\\usepackage{ulem}\n"
				+ "\\usepackage[a4paper,width=186mm,height=276mm,hmargin=6.5mm,vmargin=10mm]{geometry}\n"
				+ "\\usepackage{tikz}\n"
				+ "\\usetikzlibrary{calc}\n"
				+ "\\usepackage{amsmath}\n"
				+ "\n"
				+ "% Variable Textbausteine:\n"
				+ "% -----------------------\n"
				+ "\\def\\schule{~}\n"
				+ "\\def\\Schule#1{\\def\\schule{#1}}\n"
				+ "\\def\\pruefungsgebiet{~}\n"
				+ "\\def\\Pruefungsgebiet#1{\\def\\pruefungsgebiet{#1}}\n"
				+ "\\def\\pruefer{~}\n"
				+ "\\def\\Pruefer#1{\\def\\pruefer{#1}}\n"
				+ "\\def\\beisitzer{~}\n"
				+ "\\def\\Beisitzer#1{\\def\\beisitzer{#1}}\n"
				+ "\\def\\jahrgang{~}\n"
				+ "\\def\\Jahrgang#1{\\def\\jahrgang{#1}}\n"
				+ "\\def\\datum{~}\n"
				+ "\\def\\Datum#1{\\def\\datum{#1}}\n"
				+ "\\def\\themenbereich{~}\n"
				+ "\\def\\Themenbereich#1{\\def\\themenbereich{#1}}\n"
				+ "\\def\\kandidat{~}\n"
				+ "\\def\\Kandidat#1{\\def\\kandidat{#1}}\n"
				+ "\\def\\kategorie{~}\n"
				+ "\\def\\Kategorie#1{\\def\\kategorie{#1}}\n"
				+ "\\def\\katD{D}\n"
				+ "\\def\\katE{E}\n"
				+ "\\def\\katSF{SF}\n"
				+ "\\def\\katWF{WF}\n"
				+ "\\def\\katKP{KP}\n"
				+ "\\def\\katLFS{LFS}\n"
				+ "\\def\\termin{~}\n"
				+ "\\def\\Termin#1{\\def\\termin{#1}}\n"
				+ "\n"
				+ "% Farben:\n"
				+ "% -------\n"
				+ "\\definecolor{colx}{RGB}{38,80,164}\n"
				+ "\\definecolor{grau}{rgb}{0.8,0.8,0.8}\n"
				+ "\n"
				+ "% Schriftarten:\n"
				+ "% -------------\n"
				+ "\\newfont{\\fontbigbold}{phvb8t scaled 1200}\n"
				+ "\\newfont{\\fontbold}{phvb8t scaled 1000}\n"
				+ "\\newfont{\\fontnormal}{phvr8t scaled 1000}\n"
				+ "\\newfont{\\fontsmall}{phvr8t scaled 900}\n"
				+ "\\newfont{\\fontverysmall}{phvr8t scaled 750}\n"
				+ "\\newfont{\\fonttiny}{phvr8t scaled 600}\n"
				+ "\n"
				+ "% Linienbreiten:\n"
				+ "% --------------\n"
				+ "\\tikzset{w1/.style={line width=0.2mm}}\n"
				+ "\\tikzset{w2/.style={line width=0.45mm}}\n"
				+ "\\tikzset{w3/.style={line width=0.9mm}}\n"
				+ "\n"
				+ "% ------------------------------------------------------------------------\n"
				+ "\\long\\def\\Aufgabenstellung#1{\\newpage\n"
				+ "% ------------------------------------------------------------------------\n"
				+ "\\begin{tikzpicture}[x=1mm,y=1mm]\n"
				+ "\\def\\breite{185}\n"
				+ "\\def\\hoehe{275}\n"
				+ "\n"
				+ "% Koordinaten:\n"
				+ "% ------------\n"
				+ "\\coordinate (lu) at (0,0);\n"
				+ "\\coordinate (ru) at (\\breite,0);\n"
				+ "\\coordinate (lo) at (0,\\hoehe);\n"
				+ "\\coordinate (ro) at (\\breite,\\hoehe);\n"
				+ "\\coordinate (l1) at (0,6);\n"
				+ "\\coordinate (l2) at (0,18);\n"
				+ "\\coordinate (l3) at (0,57);\n"
				+ "\\coordinate (l4) at ($(l3)+(0,12.5)$);\n"
				+ "\\coordinate (l5) at ($(l3)+(0,20)$);\n"
				+ "\\coordinate (l6) at ($(l5)+(0,12.5)$);\n"
				+ "\\coordinate (l7) at ($(l5)+(0,20)$);\n"
				+ "\\coordinate (l8) at ($(l7)+(0,7.5)$);\n"
				+ "\\coordinate (l9) at ($(l8)+(0,7.5)$);\n"
				+ "\\coordinate (a7) at ($(l7)+0.167*(\\breite,0)$);\n"
				+ "\\coordinate (b7) at ($(l7)+0.333*(\\breite,0)$);\n"
				+ "\\coordinate (c7) at ($(l7)+0.5*(\\breite,0)$);\n"
				+ "\\coordinate (d7) at ($(l7)+0.667*(\\breite,0)$);\n"
				+ "\\coordinate (e7) at ($(l7)+0.833*(\\breite,0)$);\n"
				+ "\\coordinate (a3) at ($(l3)+(54,0)$);\n"
				+ "\\coordinate (l15) at ($(lo)-(0,15)$);\n"
				+ "\\coordinate (l14) at ($(l15)-(0,6)$);\n"
				+ "\\coordinate (l13) at ($(l14)-(0,7.5)$);\n"
				+ "\\coordinate (l12) at ($(l13)-(0,7.5)$);\n"
				+ "\\coordinate (l11) at ($(l12)-(0,7.5)$);\n"
				+ "\\coordinate (l10) at ($(l11)-(0,12)$);\n"
				+ "\\coordinate (a15) at ($(l15)+(36,0)$);\n"
				+ "\\coordinate (d15) at ($(l15)+(\\breite,0)-(30,0)$);\n"
				+ "\\coordinate (e15) at ($(l15)+(\\breite,0)-(15,0)$);\n"
				+ "\\coordinate (b15) at ($(l15)!0.333!(e15)$);\n"
				+ "\\coordinate (c15) at ($(l15)!0.667!(e15)$);\n"
				+ "\\coordinate (b11) at (l11-|b15);\n"
				+ "\\coordinate (c11) at (l11-|c15);\n"
				+ "\\coordinate (e11) at (l11-|e15);\n"
				+ "\\coordinate (l111) at ($(l11)!0.167!(b11)$);\n"
				+ "\\coordinate (l112) at ($(l11)!0.333!(b11)$);\n"
				+ "\\coordinate (l113) at ($(l11)!0.5!(b11)$);\n"
				+ "\\coordinate (l114) at ($(l11)!0.667!(b11)$);\n"
				+ "\\coordinate (l115) at ($(l11)!0.833!(b11)$);\n"
				+ "\n"
				+ "% Linien:\n"
				+ "% -------\n"
				+ "\\fill [grau] (l14) rectangle (e15) (l12-|b11) rectangle (l13-|c11)\n"
				+ "             (l8) rectangle (ru|-l9) (l6) rectangle (ru|-l7);\n"
				+ "\\draw [w3] (lu) rectangle (ro);\n"
				+ "\\draw [w2] (l15)--+(\\breite,0) (l11)--+(\\breite,0) (a15)--(a15|-lo)\n"
				+ "           (d15)--(d15|-lo) (b11)--(b15) (c11)--(c15);\n"
				+ "\\draw [w1] (e11)--(e15) (l14)--(l14-|e15) (l13-|b15)--(l13-|e15)\n"
				+ "           (l12)--(l12-|e15) (l10)--+(\\breite,0) (l111)--(l111|-l12)\n"
				+ "           (l112)--(l112|-l12) (l113)--(l113|-l12) (l114)--(l114|-l12)\n"
				+ "           (l115)--(l115|-l12);\n"
				+ "\\draw [w2] (l2)--+(\\breite,0) (l7)--+(\\breite,0) (l9)--+(\\breite,0)\n"
				+ "           (e7)--(e7|-l2) (l3)--(l3-|e7) (l5)--(l5-|e7);\n"
				+ "\\draw [w1] (l8)--+(\\breite,0) (l6)--+(\\breite,0) (l4)--+(\\breite,0)\n"
				+ "           (l3-|e7)--(l3-|ru) (a3)--(a3|-l4) (a7)--(a7|-l8) (b7)--(b7|-l8)\n"
				+ "           (c7)--(c7|-l8) (d7)--(d7|-l8) (e7)--(e7|-l8) (l1)--+(\\breite,0);\n"
				+ "\n"
				+ "% HTL-Logo:\n"
				+ "% ---------\n"
				+ "\\begin{scope}[yshift=-10.5mm,xshift=-13mm,y=0.12pt,x=0.12pt]\n"
				+ "\\path[fill=black,nonzero rule] (430.6450,6465.1800) -- (430.6450,6465.1800) -- (429.8400,6461.1600) -- (429.0310,6457.1400)\n"
				+ "-- (428.2270,6453.9300) -- (425.8090,6451.5200) -- (424.1990,6449.1000) -- (420.9770,6447.5000) -- (418.5630,6446.6900)\n"
				+ "-- (411.3130,6446.6900) -- (406.4800,6449.1000) -- (406.4800,6446.6900) -- (396.0080,6446.6900) -- (396.0080,6495.7200)\n"
				+ "-- (406.4800,6495.7200) -- (406.4800,6478.8400) -- (412.1170,6482.0500) -- (414.5350,6482.8600) -- (417.7580,6483.6600)\n"
				+ "-- (420.1720,6482.8600) -- (423.3950,6482.0500) -- (425.0080,6480.4500) -- (427.4220,6478.8400) -- (428.2270,6475.6300)\n"
				+ "-- (429.8400,6472.4100) -- (430.6450,6465.1800) -- cycle(419.3670,6465.1800) -- (419.3670,6465.1800) -- (418.5630,6469.2000)\n"
				+ "-- (417.7580,6472.4100) -- (415.3400,6474.0200) -- (412.9260,6474.8200) -- (409.7030,6474.0200) -- (406.4800,6473.2100)\n"
				+ "-- (406.4800,6454.7300) -- (414.5350,6454.7300) -- (416.9490,6457.1400) -- (418.5630,6460.3600) -- (419.3670,6465.1800);\n"
				+ "\\path[fill=black,nonzero rule] (450.7810,6487.6800) -- (439.5040,6487.6800) -- (439.5040,6495.7200) -- (450.7810,6495.7200)\n"
				+ "-- (450.7810,6487.6800) -- cycle(450.7810,6446.6900) -- (439.5040,6446.6900) -- (439.5040,6482.0500) -- (450.7810,6482.0500);\n"
				+ "\\path[fill=black,nonzero rule] (462.0550,6446.6900) -- (473.3323,6446.6900) -- (473.3323,6495.7173) -- (462.0550,6495.7173)\n"
				+ "-- (462.0550,6446.6900) -- cycle;\n"
				+ "\\path[fill=black,nonzero rule] (516.8280,6446.6900) -- (505.5510,6446.6900) -- (505.5510,6450.7100) -- (503.1330,6449.1000)\n"
				+ "-- (500.7190,6447.5000) -- (498.3050,6445.8900) -- (492.6640,6445.8900) -- (489.4450,6447.5000) -- (487.8320,6449.1000)\n"
				+ "-- (485.4140,6450.7100) -- (483.8050,6453.9300) -- (483.0000,6457.1400) -- (482.1950,6460.3600) -- (482.1950,6468.3900)\n"
				+ "-- (483.0000,6472.4100) -- (484.6090,6475.6300) -- (486.2190,6478.0400) -- (488.6370,6480.4500) -- (491.0550,6482.0500)\n"
				+ "-- (494.2730,6482.8600) -- (496.6910,6483.6600) -- (501.5230,6482.8600) -- (505.5510,6481.2500) -- (505.5510,6495.7200)\n"
				+ "-- (516.8280,6495.7200) -- (516.8280,6446.6900) -- cycle(505.5510,6456.3400) -- (505.5510,6474.0200) -- (503.9410,6474.8200)\n"
				+ "-- (497.4960,6474.8200) -- (495.0820,6472.4100) -- (493.4690,6469.2000) -- (493.4690,6459.5500) -- (495.0820,6457.1400)\n"
				+ "-- (496.6910,6454.7300) -- (503.1330,6454.7300) -- (505.5510,6456.3400);\n"
				+ "\\path[fill=black,nonzero rule] (561.1290,6446.6900) -- (549.8520,6446.6900) -- (549.8520,6450.7100) -- (545.0200,6447.5000)\n"
				+ "-- (542.6020,6445.8900) -- (539.3790,6445.8900) -- (534.5470,6446.6900) -- (532.9380,6447.5000) -- (531.3280,6449.1000)\n"
				+ "-- (529.7150,6450.7100) -- (528.9100,6453.1200) -- (528.1050,6459.5500) -- (528.1050,6482.0500) -- (539.3790,6482.0500)\n"
				+ "-- (539.3790,6460.3600) -- (540.1880,6457.1400) -- (541.7970,6455.5300) -- (544.2150,6454.7300) -- (547.4340,6455.5300)\n"
				+ "-- (549.8520,6457.1400) -- (549.8520,6482.0500) -- (561.1290,6482.0500);\n"
				+ "\\path[fill=black,nonzero rule] (606.2340,6446.6900) -- (594.9570,6446.6900) -- (594.9570,6469.2000) -- (594.1520,6471.6100)\n"
				+ "-- (592.5430,6474.0200) -- (586.9020,6474.0200) -- (583.6800,6472.4100) -- (583.6800,6446.6900) -- (572.4060,6446.6900)\n"
				+ "-- (572.4060,6482.0500) -- (583.6800,6482.0500) -- (583.6800,6478.8400) -- (589.3160,6482.0500) -- (591.7340,6482.8600)\n"
				+ "-- (594.9570,6483.6600) -- (599.7890,6482.8600) -- (601.4020,6481.2500) -- (603.0120,6479.6400) -- (604.6210,6478.0400)\n"
				+ "-- (605.4300,6475.6300) -- (606.2340,6470.0000);\n"
				+ "\\path[fill=black,nonzero rule] (648.9220,6450.7100) -- (648.9220,6446.6900) -- (648.1170,6442.6700) -- (646.5040,6439.4600)\n"
				+ "-- (644.0900,6437.0500) -- (641.6720,6435.4400) -- (638.4530,6434.6400) -- (630.3980,6433.8300) -- (623.9570,6433.8300)\n"
				+ "-- (618.3160,6435.4400) -- (618.3160,6444.2800) -- (619.9260,6444.2800) -- (621.5390,6443.4800) -- (623.9570,6442.6700)\n"
				+ "-- (626.3670,6441.8700) -- (628.7850,6441.8700) -- (633.6170,6442.6700) -- (636.8440,6444.2800) -- (637.6450,6446.6900)\n"
				+ "-- (638.4530,6450.7100) -- (638.4530,6451.5200) -- (633.6170,6448.3000) -- (631.2030,6447.5000) -- (625.5660,6447.5000)\n"
				+ "-- (623.1480,6448.3000) -- (620.7300,6449.9100) -- (618.3160,6452.3200) -- (616.7070,6454.7300) -- (615.8980,6457.9500)\n"
				+ "-- (615.0940,6461.1600) -- (614.2890,6465.9800) -- (615.0940,6469.2000) -- (615.8980,6473.2100) -- (616.7070,6476.4300)\n"
				+ "-- (619.1210,6478.8400) -- (620.7300,6480.4500) -- (623.9570,6482.0500) -- (626.3670,6482.8600) -- (629.5940,6483.6600)\n"
				+ "-- (634.4260,6482.8600) -- (638.4530,6480.4500) -- (638.4530,6482.0500) -- (648.9220,6482.0500) -- (648.9220,6450.7100)\n"
				+ "-- cycle(638.4530,6457.9500) -- (638.4530,6474.0200) -- (636.0350,6474.8200) -- (630.3980,6474.8200) -- (627.9800,6472.4100)\n"
				+ "-- (626.3670,6469.2000) -- (625.5660,6465.1800) -- (626.3670,6461.1600) -- (627.1760,6458.7500) -- (629.5940,6456.3400)\n"
				+ "-- (635.2300,6456.3400) -- (638.4530,6457.9500);\n"
				+ "\\path[fill=black,nonzero rule] (725.4450,6446.6900) -- (725.4450,6469.2000) -- (724.6450,6472.4100) -- (723.0350,6474.0200)\n"
				+ "-- (718.1840,6474.0200) -- (714.9690,6472.4100) -- (714.9690,6446.6900) -- (703.6910,6446.6900) -- (703.6910,6472.4100)\n"
				+ "-- (702.0820,6474.0200) -- (698.8630,6474.0200) -- (696.4450,6473.2100) -- (694.0310,6472.4100) -- (694.0310,6446.6900)\n"
				+ "-- (682.7540,6446.6900) -- (682.7540,6482.0500) -- (694.0310,6482.0500) -- (694.0310,6478.8400) -- (698.8630,6482.0500)\n"
				+ "-- (701.2770,6482.8600) -- (704.5000,6483.6600) -- (707.7190,6482.8600) -- (710.1370,6482.0500) -- (712.5550,6479.6400)\n"
				+ "-- (714.1680,6477.2300) -- (719.7890,6482.0500) -- (723.0350,6482.8600) -- (725.4450,6483.6600) -- (730.2660,6482.8600)\n"
				+ "-- (731.8750,6481.2500) -- (733.4800,6480.4500) -- (735.9220,6476.4300) -- (735.9220,6446.6900);\n"
				+ "\\path[fill=black,nonzero rule] (759.2850,6487.6800) -- (747.2030,6487.6800) -- (747.2030,6495.7200) -- (759.2850,6495.7200)\n"
				+ "-- (759.2850,6487.6800) -- cycle(758.4490,6446.6900) -- (747.2030,6446.6900) -- (747.2030,6482.0500) -- (758.4490,6482.0500);\n"
				+ "\\path[fill=black,nonzero rule] (783.4220,6446.6900) -- (777.7970,6446.6900) -- (775.3870,6447.5000) -- (773.7810,6449.1000)\n"
				+ "-- (772.1720,6450.7100) -- (771.3400,6452.3200) -- (770.5350,6457.9500) -- (770.5350,6474.8200) -- (766.5160,6474.8200)\n"
				+ "-- (766.5160,6482.0500) -- (770.5350,6482.0500) -- (770.5350,6492.5000) -- (781.8160,6492.5000) -- (781.8160,6482.0500)\n"
				+ "-- (792.2930,6482.0500) -- (792.2930,6474.8200) -- (781.8160,6474.8200) -- (781.8160,6458.7500) -- (782.6170,6456.3400)\n"
				+ "-- (784.2270,6454.7300) -- (787.4690,6453.9300) -- (789.0780,6453.9300) -- (791.4880,6454.7300) -- (792.2930,6454.7300)\n"
				+ "-- (792.2930,6447.5000) -- (788.2730,6446.6900) -- (783.4220,6446.6900);\n"
				+ "\\path[fill=black,nonzero rule] (850.3010,6446.6900) -- (819.6720,6446.6900) -- (819.6720,6453.9300) -- (836.6090,6474.0200)\n"
				+ "-- (820.4770,6474.0200) -- (820.4770,6482.0500) -- (850.3010,6482.0500) -- (850.3010,6474.8200) -- (832.5590,6455.5300)\n"
				+ "-- (850.3010,6455.5300);\n"
				+ "\\path[fill=black,nonzero rule] (892.1760,6446.6900) -- (880.8910,6446.6900) -- (880.8910,6450.7100) -- (875.2660,6447.5000)\n"
				+ "-- (872.8240,6445.8900) -- (869.6090,6445.8900) -- (864.7930,6446.6900) -- (863.1840,6447.5000) -- (861.5740,6449.1000)\n"
				+ "-- (860.7420,6450.7100) -- (859.1330,6453.1200) -- (858.3320,6459.5500) -- (858.3320,6482.0500) -- (869.6090,6482.0500)\n"
				+ "-- (869.6090,6460.3600) -- (870.4180,6457.1400) -- (872.0230,6455.5300) -- (875.2660,6454.7300) -- (877.6760,6455.5300)\n"
				+ "-- (880.8910,6457.1400) -- (880.8910,6482.0500) -- (892.1760,6482.0500);\n"
				+ "\\path[fill=black,nonzero rule] (938.8980,6446.6900) -- (925.2070,6446.6900) -- (916.3400,6461.9600) -- (914.7340,6460.3600)\n"
				+ "-- (914.7340,6446.6900) -- (903.4490,6446.6900) -- (903.4490,6495.7200) -- (914.7340,6495.7200) -- (914.7340,6468.3900)\n"
				+ "-- (925.2070,6482.0500) -- (938.0980,6482.0500) -- (925.2070,6466.7900);\n"
				+ "\\path[fill=black,nonzero rule] (978.3670,6446.6900) -- (967.0820,6446.6900) -- (967.0820,6450.7100) -- (962.2340,6447.5000)\n"
				+ "-- (959.0160,6445.8900) -- (956.6090,6445.8900) -- (951.7810,6446.6900) -- (949.3400,6447.5000) -- (947.7340,6449.1000)\n"
				+ "-- (946.9340,6450.7100) -- (946.1330,6453.1200) -- (945.3240,6459.5500) -- (945.3240,6482.0500) -- (955.8010,6482.0500)\n"
				+ "-- (955.8010,6464.3800) -- (956.6090,6460.3600) -- (956.6090,6457.1400) -- (958.2150,6455.5300) -- (961.4260,6454.7300)\n"
				+ "-- (963.8670,6455.5300) -- (967.0820,6457.1400) -- (967.0820,6482.0500) -- (978.3670,6482.0500);\n"
				+ "\\path[fill=black,nonzero rule] (1022.6500,6446.6900) -- (1012.1800,6446.6900) -- (1012.1800,6464.3800) -- (1011.3700,6469.2000)\n"
				+ "-- (1011.3700,6471.6100) -- (1009.7600,6474.0200) -- (1004.1300,6474.0200) -- (1000.9300,6472.4100) -- (1000.9300,6446.6900)\n"
				+ "-- (989.6410,6446.6900) -- (989.6410,6482.0500) -- (1000.9300,6482.0500) -- (1000.9300,6478.8400) -- (1005.7400,6482.0500)\n"
				+ "-- (1008.9600,6482.8600) -- (1012.1800,6483.6600) -- (1016.2100,6482.8600) -- (1018.6300,6481.2500) -- (1020.2400,6479.6400)\n"
				+ "-- (1021.0400,6478.0400) -- (1021.8400,6475.6300) -- (1022.6500,6470.0000);\n"
				+ "\\path[fill=black,nonzero rule] (1056.4900,6487.6800) -- (1054.0700,6487.6800) -- (1051.6700,6488.4800) -- (1048.4300,6487.6800)\n"
				+ "-- (1046.8200,6486.8800) -- (1046.0100,6485.2700) -- (1046.0100,6482.0500) -- (1054.0700,6482.0500) -- (1054.0700,6474.8200)\n"
				+ "-- (1046.0100,6474.8200) -- (1046.0100,6446.6900) -- (1034.7300,6446.6900) -- (1034.7300,6474.8200) -- (1030.7100,6474.8200)\n"
				+ "-- (1030.7100,6482.0500) -- (1034.7300,6482.0500) -- (1034.7300,6482.8600) -- (1035.5300,6489.2900) -- (1037.1400,6490.8900)\n"
				+ "-- (1038.7800,6493.3100) -- (1040.3800,6494.1100) -- (1042.8000,6495.7200) -- (1048.4300,6496.5200) -- (1053.2700,6495.7200)\n"
				+ "-- (1056.4900,6495.7200);\n"
				+ "\\path[fill=black,nonzero rule] (1075.8000,6446.6900) -- (1069.3800,6446.6900) -- (1067.7700,6447.5000) -- (1065.3600,6449.1000)\n"
				+ "-- (1064.5500,6450.7100) -- (1063.7100,6452.3200) -- (1062.9200,6457.9500) -- (1062.9200,6474.8200) -- (1058.0900,6474.8200)\n"
				+ "-- (1058.0900,6482.0500) -- (1062.9200,6482.0500) -- (1062.9200,6492.5000) -- (1073.3900,6492.5000) -- (1073.3900,6482.0500)\n"
				+ "-- (1083.8700,6482.0500) -- (1083.8700,6474.8200) -- (1073.3900,6474.8200) -- (1073.3900,6458.7500) -- (1074.1900,6456.3400)\n"
				+ "-- (1075.8000,6454.7300) -- (1079.0500,6453.9300) -- (1081.4600,6453.9300) -- (1083.0700,6454.7300) -- (1083.8700,6454.7300)\n"
				+ "-- (1083.8700,6447.5000) -- (1080.6600,6446.6900) -- (1075.8000,6446.6900);\n"
				+ "\\path[fill=colx,nonzero rule] (781.0120,6562.0200) -- (1073.3900,6562.0200) .. controls (1082.0700,6562.0200) and (1089.1100,6555.0100)\n"
				+ ".. (1089.1100,6546.3500) .. controls (1089.1100,6537.7000) and (1082.0700,6530.6800) .. (1073.3900,6530.6800) -- (781.0120,6530.6800)\n"
				+ ".. controls (772.3320,6530.6800) and (765.2970,6537.7000) .. (765.2970,6546.3500) .. controls (765.2970,6555.0100) and (772.3320,6562.0200)\n"
				+ ".. (781.0120,6562.0200);\n"
				+ "\\path[fill=colx,nonzero rule] (816.4570,6603.4100) -- (1065.3600,6603.4100) .. controls (1072.4600,6603.4100) and (1078.2400,6597.6600)\n"
				+ ".. (1078.2400,6590.5500) .. controls (1078.2400,6583.4500) and (1072.4600,6577.7000) .. (1065.3600,6577.7000) -- (816.4570,6577.7000)\n"
				+ ".. controls (809.3550,6577.7000) and (803.5700,6583.4500) .. (803.5700,6590.5500) .. controls (803.5700,6597.6600) and (809.3550,6603.4100)\n"
				+ ".. (816.4570,6603.4100);\n"
				+ "\\path[fill=colx,nonzero rule] (853.5080,6639.5800) -- (1067.7700,6639.5800) .. controls (1073.5500,6639.5800) and (1078.2400,6634.9000)\n"
				+ ".. (1078.2400,6629.1300) .. controls (1078.2400,6623.3600) and (1073.5500,6618.6800) .. (1067.7700,6618.6800) -- (853.5080,6618.6800)\n"
				+ ".. controls (847.7230,6618.6800) and (843.0310,6623.3600) .. (843.0310,6629.1300) .. controls (843.0310,6634.9000) and (847.7230,6639.5800)\n"
				+ ".. (853.5080,6639.5800);\n"
				+ "\\path[fill=colx,nonzero rule] (896.1910,6668.5200) -- (1079.8500,6668.5200) .. controls (1083.8300,6668.5200) and (1087.0800,6665.2800)\n"
				+ ".. (1087.0800,6661.2900) .. controls (1087.0800,6657.2900) and (1083.8300,6654.0500) .. (1079.8500,6654.0500) -- (896.1910,6654.0500)\n"
				+ ".. controls (892.2070,6654.0500) and (888.9570,6657.2900) .. (888.9570,6661.2900) .. controls (888.9570,6665.2800) and (892.2070,6668.5200)\n"
				+ ".. (896.1910,6668.5200);\n"
				+ "\\path[fill=colx,nonzero rule] (934.0510,6693.8300) -- (1093.5400,6693.8300) .. controls (1096.8800,6693.8300) and (1099.5800,6691.1300)\n"
				+ ".. (1099.5800,6687.8000) .. controls (1099.5800,6684.4800) and (1096.8800,6681.7800) .. (1093.5400,6681.7800) -- (934.0510,6681.7800)\n"
				+ ".. controls (930.7070,6681.7800) and (928.0080,6684.4800) .. (928.0080,6687.8000) .. controls (928.0080,6691.1300) and (930.7070,6693.8300)\n"
				+ ".. (934.0510,6693.8300);\n"
				+ "\\path[fill=black,nonzero rule] (393.5940,6527.8700) -- (393.5940,6736.8300) -- (452.3910,6736.8300) -- (452.3910,6670.1300)\n"
				+ "-- (459.6410,6674.1400) -- (467.6910,6678.1600) -- (474.9410,6679.7700) -- (483.8050,6680.5700) -- (493.4690,6679.7700)\n"
				+ "-- (503.1330,6677.3600) -- (507.9690,6675.7500) -- (511.9920,6673.3400) -- (516.8280,6670.1300) -- (520.0510,6666.9100)\n"
				+ "-- (524.0780,6662.8900) -- (527.2970,6658.0700) -- (530.5200,6653.2400) -- (532.9380,6647.6200) -- (534.5470,6641.1900)\n"
				+ "-- (536.1560,6633.9600) -- (536.9650,6625.9200) -- (536.9650,6527.8700) -- (477.3590,6527.8700) -- (477.3590,6608.2300)\n"
				+ "-- (476.5550,6616.2700) -- (475.7500,6619.4900) -- (474.1410,6622.7000) -- (472.5270,6624.3100) -- (470.9180,6625.9200)\n"
				+ "-- (467.6910,6626.7200) -- (465.2810,6627.5300) -- (462.0550,6626.7200) -- (459.6410,6625.9200) -- (458.0310,6624.3100)\n"
				+ "-- (455.6130,6622.7000) -- (454.8050,6619.4900) -- (454.0040,6616.2700) -- (453.1950,6608.2300) -- (453.1950,6527.8700);\n"
				+ "\\path[fill=black,nonzero rule] (641.6720,6625.9200) -- (609.4570,6625.9200) -- (609.4570,6592.9700) -- (610.2620,6588.9500)\n"
				+ "-- (611.8710,6584.9300) -- (613.4800,6581.7100) -- (616.7070,6580.1100) -- (619.9260,6578.5000) -- (623.9570,6577.7000)\n"
				+ "-- (641.6720,6577.7000) -- (641.6720,6527.8700) -- (605.4300,6527.8700) -- (593.3440,6529.4800) -- (587.7070,6530.2800)\n"
				+ "-- (582.8750,6531.8800) -- (578.0430,6533.4900) -- (573.2110,6535.9000) -- (569.1800,6539.1200) -- (565.1560,6542.3300)\n"
				+ "-- (561.9340,6546.3500) -- (558.7110,6551.1800) -- (556.2930,6556.0000) -- (553.8790,6561.6300) -- (552.2700,6567.2500)\n"
				+ "-- (550.6560,6574.4800) -- (549.8520,6581.7100) -- (549.8520,6736.8300) -- (609.4570,6736.8300) -- (609.4570,6677.3600)\n"
				+ "-- (641.6720,6677.3600);\n"
				+ "\\path[fill=black,nonzero rule] (661.8090,6527.8700) -- (721.4145,6527.8700) -- (721.4145,6736.8350) -- (661.8090,6736.8350)\n"
				+ "-- (661.8090,6527.8700) -- cycle;\n"
				+ "\\end{scope}\n"
				+ "\n"
				+ "% Beschriftung:\n"
				+ "% -------------\n"
				+ "\\node [yshift=2.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}\\schule};\n"
				+ "\\node [yshift=-3.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}Reife- und Diplompr\\\"ufung};\n"
				+ "\\node at ($(l14)!0.5!(b15)$) {\\fontsmall\\vphantom{(}Pr\\\"ufungsgebiet};\n"
				+ "\\node at ($(b11|-l12)!0.5!(c11|-l13)$) {\\fontsmall\\vphantom{(}Beisitzer/in bzw.~2.~Pr\\\"ufer/in};\n"
				+ "\\node at ($(b15)!0.5!(c15|-l14)$) {\\fontsmall\\vphantom{(}Pr\\\"ufer/in};\n"
				+ "\\node at ($(c15)!0.5!(e15|-l14)$) {\\fontsmall\\vphantom{(}Kandidat/Kandidatin};\n"
				+ "\\node [right] at ($(l13-|c11)!0.5!(l12-|c11)$) {\\fontsmall\\vphantom{(}Jahrgang};\n"
				+ "\\node [right] at ($(l12-|c11)!0.5!(l11-|c11)$) {\\fontsmall\\vphantom{(}Datum};\n"
				+ "\\node [below right] at (d15|-lo) {\\fontsmall\\vphantom{(}Pr\\\"ufung Nr.};\n"
				+ "\\node at ($(l12)!0.5!(l111)$) {\\fontsmall\\vphantom{(}D$^{\\hbox{\\fonttiny 1)}}$};\n"
				+ "\\node at ($(l111)!0.5!(l112|-l12)$) {\\fontsmall\\vphantom{(}E$^{\\hbox{\\fonttiny 1)}}$};\n"
				+ "\\node at ($(l112)!0.5!(l113|-l12)$) {\\fontsmall\\vphantom{(}SF$^{\\hbox{\\fonttiny 1)}}$};\n"
				+ "\\node at ($(l113)!0.5!(l114|-l12)$) {\\fontsmall\\vphantom{(}WF$^{\\hbox{\\fonttiny 1)}}$};\n"
				+ "\\node at ($(l114)!0.5!(l115|-l12)$) {\\fontsmall\\vphantom{(}KP$^{\\hbox{\\fonttiny 1)}}$};\n"
				+ "\\node at ($(l115)!0.5!(b11|-l12)$) {\\fontsmall\\vphantom{(}LFS$^{\\hbox{\\fonttiny 1)}}$};\n"
				+ "\\node [below] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall\\vphantom{(}Termin$^{\\hbox{\\fonttiny 2)}}$};\n"
				+ "\\node [below,yshift=-6mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 1~(H)};\n"
				+ "\\node [below,yshift=-11mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 2~(W)};\n"
				+ "\\node [below,yshift=-16mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 3~(W)};\n"
				+ "\\node [below,yshift=-21mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 4~(W)};\n"
				+ "\\node [below right] at (l11) {\\fontnormal Themenbereich};\n"
				+ "\\node [below right] at (l10) {\\fontnormal Aufgabenstellung};\n"
				+ "\\node at ($(l8)!0.5!(l9-|ru)$) {\\fontnormal\\vphantom{(}Vorbereitungs- und Pr\\\"ufungszeiten};\n"
				+ "\\node at ($(l7)!0.5!(l8-|a7)$) {\\fontverysmall\\vphantom{(}Beginn der Vorbereitung};\n"
				+ "\\node at ($(l7-|b7)!0.5!(l8-|c7)$) {\\fontverysmall\\vphantom{(}Beginn der Pr\\\"ufung};\n"
				+ "\\node at ($(l7-|d7)!0.5!(l8-|e7)$) {\\fontverysmall\\vphantom{(}Ende der Pr\\\"ufung};\n"
				+ "\\node at ($(l6-|ru)!0.5!(e7)$) {\\fontsmall\\vphantom{(}Unterschriften};\n"
				+ "\\node at ($(l6)!0.5!(e7)$) {\\fontbold\\vphantom{(}Beurteilung};\n"
				+ "\\node [right,yshift=3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}1)\n"
				+ "      Zutreffendes ankreuzen! D -- Deutsch, E -- Englisch,\n"
				+ "      SF -- Schwerpunktfach, WF -- Wahlfach, KP -- Kompensationspr\\\"ufung,\n"
				+ "      LFS -- Fachpr\\\"ufung in lebender Fremdsprache abgelegt};\n"
				+ "\\node [right] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}2) Angabe des Termins\n"
				+ "      bezogen auf die Kandidatin/den Kandidaten: 1~(H)\\dots\\ Haupttermin,\n"
				+ "      2~(W), 3~(W), 4~(W) \\dots\\ Wiederholungstermine --- Zutreffendes ankreuzen!};\n"
				+ "\\node [right,yshift=-3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}F\\\"ur eine\n"
				+ "      Beurteilung mit \\glqq Nicht gen\\\"ugend\\grqq\\ ist die Begr\\\"undung auch\n"
				+ "      im Pr\\\"ufungskatalog einzutragen!};\n"
				+ "\\node [right] at ($(lu)!0.5!(l1)$) {\\fontsmall\\vphantom{(}Dokumentversion: Letto (\\LaTeX)};\n"
				+ "\\node [below right] at (l3) {\\fontsmall Anmerkungen/Begr\\\"undungen};\n"
				+ "\\node [below right] at (l6-|e7) {\\fontsmall Pr\\\"ufer/Pr\\\"uferin};\n"
				+ "\\node [below right] at (l3-|e7) {\\fontsmall Vorsitzende/r};\n"
				+ "\\node [below right] at (l4) {\\fontsmall M\\\"undliche Pr\\\"ufung};\n"
				+ "\\node [below right] at (l4-|a3) {\\fontsmall Gesamtbeurteilung der Klausurpr\\\"ufung};\n"
				+ "\\node [below right] at (l4-|e7) {\\fontsmall Beisitzende/r};\n"
				+ "\\node [below right] at (l6) {\\fontsmall Beurteilungsantrag (in Worten)};\n"
				+ "\\node at ($(l4)!0.5!(l5-|e7)$) {\\fontsmall\\vphantom{(} Beurteilungsantrag -- Kompensationspr\\\"ufung};\n"
				+ "\n"
				+ "% Ausfuellen:\n"
				+ "% -----------\n"
				+ "\\node at ($(l14)!0.5!(l12-|b15)$) {\\fontbold\\vphantom{(}\\pruefungsgebiet};\n"
				+ "\\node at ($(l14-|b15)!0.5!(l13-|c15)$) {\\fontbold\\vphantom{(}\\pruefer};\n"
				+ "\\node at ($(l12-|b15)!0.5!(l11-|c15)$) {\\fontbold\\vphantom{(}\\beisitzer};\n"
				+ "% \\node at ($(l14-|c15)!0.5!(l13-|e15)$) {\\fontbold\\vphantom{(}\\kandidat};\n"
				+ "\\node at ($(l13-|c15)!0.5!(l12-|e15)$) {\\fontbold\\vphantom{(}\\jahrgang};\n"
				+ "\\node at ($(l12-|c15)!0.5!(l11-|e15)$) {\\fontbold\\vphantom{(}\\datum};\n"
				+ "\\node at ($(l10)!0.5!(l11-|ro)$) {\\fontbold\\vphantom{(}\\themenbereich};\n"
				+ "\\ifx\\kategorie\\katD\\draw [w1] ($(l12)!0.5!(l111)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifx\\kategorie\\katE\\draw [w1] ($(l111)!0.5!(l112|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifx\\kategorie\\katSF\\draw [w1] ($(l112)!0.5!(l113|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifx\\kategorie\\katWF\\draw [w1] ($(l113)!0.5!(l114|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifx\\kategorie\\katKP\\draw [w1] ($(l114)!0.5!(l115|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifx\\kategorie\\katLFS\\draw [w1] ($(l115)!0.5!(b11|-l12)$) ++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifnum\\termin=1\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-8.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifnum\\termin=2\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-13.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifnum\\termin=3\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-18.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\ifnum\\termin=4\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-23.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n"
				+ "\\node [below right] at ($(l10)+(5mm,-8mm)$) {\\parbox{170mm}{#1}};\n"
				+ "\\end{tikzpicture}}\n"
				+ "% ------------------------------------------------------------------------\n"
				+ "\n"
				+ "\n"
				+ "%--------------------------------------------------------------------------------------------------------------------------------------------------\n"
				+ "% ------------------------------- HAA.sty\n"
				+ "%--------------------------------------------------------------------------------------------------------------------------------------------------\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Tabulatoraehnliche Umgebung (aus KOMA)                             1.7.1996\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\newenvironment{tabulator}[2][]\n"
				+ "               {\\def\\sc@septext{#1}\n"
				+ "                \\list{}{\\settowidth{\\labelwidth}{#2#1}\n"
				+ "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n"
				+ "                        \\let\\makelabel\\tabulatorlabel}}\n"
				+ "               {\\endlist}\n"
				+ "\\newenvironment{Zerotabulator}[2][]\n"
				+ "               {\\def\\sc@septext{#1}\n"
				+ "                \\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\settowidth{\\labelwidth}{#2#1}\n"
				+ "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n"
				+ "                        \\let\\makelabel\\tabulatorlabel}}\n"
				+ "               {\\endlist}\n"
				+ "\\newcommand\\tabulatorlabel[1]{#1\\hfil\\sc@septext}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Zentriert hervorheben                                             30.6.1996\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\def\\Emph#1{\\par\\medskip\\centerline{\\large\\bfseries#1}}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Description Umgebung ohne Leerraum zwischen den Items              3.3.1996\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\makeatletter\n"
				+ "\\newenvironment{zerodescription}\n"
				+ "   {\\list{}{\\topsep0pt\\itemsep0pt\\topsep0pt\\parsep0pt\\labelwidth\\z@%\n"
				+ "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n"
				+ "\\newenvironment{Zerodescription}\n"
				+ "   {\\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\labelwidth\\z@%\n"
				+ "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n"
				+ "\\makeatother\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Enumerate Umgebung ohne Leerraum zwischen den Items                3.3.1996\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\makeatletter\n"
				+ "\\newenvironment{zeroenumerate}\n"
				+ "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\topsep0pt\\itemsep0pt}}\n"
				+ "   {\\end{list}}\n"
				+ "\\newenvironment{Zeroenumerate}\n"
				+ "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\itemsep0pt}}\n"
				+ "   {\\end{list}}\n"
				+ "\\makeatother\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Itemize Umgebung ohne Leerraum zwischen den Items                 27.6.1996\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\makeatletter\n"
				+ "\\newenvironment{zeroitemize}\n"
				+ "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\topsep0pt\\itemsep0pt}}\n"
				+ "   {\\end{list}}\n"
				+ "\\newenvironment{Zeroitemize}\n"
				+ "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\itemsep0pt}}\n"
				+ "   {\\end{list}}\n"
				+ "\\makeatother\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Markierung mit kleinen Boxen                                     30.12.1995\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\def\\xbbox{{\\setbox0\\hbox{x}\\rule{\\ht0}{\\ht0}}}\n"
				+ "\\def\\Xbbox{{\\setbox0\\hbox{X}\\rule{\\ht0}{\\ht0}}}\n"
				+ "\\def\\xwbox{{\\fboxsep0pt\\setbox0\\hbox{x}\\dimen0\\ht0\\advance\n"
				+ "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom x}}}\n"
				+ "\\def\\Xwbox{{\\fboxsep0pt\\setbox0\\hbox{X}\\dimen0\\ht0\\advance\n"
				+ "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom X}}}\n"
				+ "\\def\\xgbox{{\\fboxsep0pt\\setbox1\\hbox{x}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n"
				+ "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom x}}}}\n"
				+ "\\def\\Xgbox{{\\fboxsep0pt\\setbox1\\hbox{X}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n"
				+ "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom X}}}}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Ueberschrift (dreiteilig: links,Mitte,rechts; mit zwei Querbalken) 7.11.94\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\long\\def\\header#1#2#3{\\par\\hrule\\smallskip{\\large\\bf\n"
				+ "         \\hbox to\\textwidth{\\rlap{#1}\\hfill{#2}\\hfill\\llap{#3}}}\n"
				+ "         \\smallskip\\hrule\\par\\bigskip}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Einbinden von PCX-Bildern:\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\\def\\pcxget#1#2#3#4#5{\\hbox to #2{\\hskip#3%   zum Einbinden von PCX-Files\n"
				+ "\\vbox to #4{\\vskip#5\\special{em:graph #1}\\vss}\\hss}}\n"
				+ "\\def\\pcx#1#2#3#4#5%  Einlesen von PCX-Files, HAA,15.10.1993\n"
				+ "{\\parbox{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n"
				+ "\\vspace{-#5}\\vspace{#4}}}\n"
				+ "\\def\\pcxt#1#2#3#4#5%  Einlesen von PCX-Files, HAA,15.10.1993\n"
				+ "{\\parbox[t]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n"
				+ "\\vspace{-#5}\\vspace{#4}}}\n"
				+ "\\def\\pcxb#1#2#3#4#5%  Einlesen von PCX-Files, HAA,15.10.1993\n"
				+ "{\\parbox[b]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n"
				+ "\\vspace{-#5}\\vspace{#4}}}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Positionierung von Texten:\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\n"
				+ "\\newbox\\insertbox\n"
				+ "\\long\\def\\position#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n"
				+ "\\hskip#2\\makebox[0pt][l]{%\n"
				+ "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n"
				+ "\\unskip\\hskip-#2}}%\n"
				+ "\\long\\def\\positionc#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n"
				+ "\\hskip#2\\makebox[0pt][c]{%\n"
				+ "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n"
				+ "\\unskip\\hskip-#2}}%\n"
				+ "\\def\\xposition#1#2{\\makebox[0mm][l]{\\hskip#1#2}}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Beschriften von 70x73mm Etiketten\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\n"
				+ "\\newdimen\\ypos\\newdimen\\xpos\n"
				+ "\\long\\def\\Label#1#2#3{%\n"
				+ "   \\ypos37.125mm\\multiply\\ypos by#1\\advance\\ypos by -37.125mm\n"
				+ "   \\xpos70.000mm\\multiply\\xpos by#2\\advance\\xpos by -70.000mm\n"
				+ "   \\advance\\ypos by21.00mm\\advance\\xpos by 5mm\n"
				+ "   \\position{\\ypos}{\\xpos}{$\\vcenter{\n"
				+ "   \\begin{minipage}{60mm}#3\\end{minipage}}$}}\n"
				+ "\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "% Diverse Definitionen:\n"
				+ "% ---------------------------------------------------------------------------\n"
				+ "\n"
				+ "% Schleife als \\long\\def:\n"
				+ "\\long\\def\\LOOP#1\\repeat{\\long\\def\\iterate{#1\\relax\\expandafter\\iterate\\fi}%\n"
				+ "\\iterate\\let\\iterate\\relax}\n"
				+ "\n"
				+ "\\def\\topfraction{1}\n"
				+ "\\def\\bottomfraction{1}\n"
				+ "\\def\\textfraction{0}\n"
				+ "\n"
				+ "\\def\\circled#1{\\bigcirc\\mkern-9mu\\hbox to 0pt{\\footnotesize\\hss#1\\hss}\\mkern9mu}\n"
				+ "\\def\\1{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n"
				+ "\\def\\2{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n"
				+ "\n"
				+ "\\def\\eq{&\\!\\!\\!\\!=\\!\\!\\!\\!&}\n"
				+ "\\def\\nn{\\nonumber}\n"
				+ "\\def\\MM{\\mbox{}}\n"
				+ "\\def\\LL{{\\cal L}}\n"
				+ "\\def\\unit#1{\\>{\\rm #1}}\n"
				+ "\\def\\formelbox#1{\\fbox{$\\DD{\\VV\\quad#1\\quad}$}}\n"
				+ "\\def\\promille{\\,\\, ^{\\rm o}\\mkern-1\\thinmuskip/_{\\mkern-1\\thinmuskip\\rm oo}}\n"
				+ "\\def\\entspricht{=^{\\mkern-4.8\\thinmuskip^\\wedge}}\n"
				+ "\\def\\eff{_{\\rm eff}}\n"
				+ "\\def\\d{{\\rm d}}\n"
				+ "\\def\\dd{\\,{\\rm d}}\n"
				+ "\\def\\VERT{\\mathclose{\\,\\V{\\int}\\vrule\\,}}\n"
				+ "\n"
				+ "\\def\\bmatrix#1{\\left[\\matrix{#1}\\right]}\n"
				+ "\\def\\UB#1#2{\\mathinner{\\underbrace{#1}_{#2}}}\n"
				+ "\\def\\OB#1#2{\\mathinner{\\overbrace{#1}_{#2}}}\n"
				+ "\n"
				+ "\\def\\UU#1{\\underline{#1}}\n"
				+ "\\def\\UUU#1{\\underline{\\underline{#1}}}\n"
				+ "\\def\\TT#1{{\\textstyle{#1}}}\n"
				+ "\\def\\DD#1{{\\displaystyle{#1}}}\n"
				+ "\\def\\SS#1{{\\scriptstyle{#1}}}\n"
				+ "\\def\\SSS#1{{\\scriptscriptstyle{#1}}}\n"
				+ "\\def\\VV{\\vphantom{{(\\over(}}}\n"
				+ "\\def\\H#1{{\\hphantom{#1}}}\n"
				+ "\\def\\V#1{{\\vphantom{#1}}}\n"
				+ "\n"
				+ "\\def\\N{\\noalign{\\smallskip}}\n"
				+ "\\def\\NN{\\noalign{\\medskip}}\n"
				+ "\\def\\NNN{\\noalign{\\bigskip}}\n"
				+ "\n"
				+ "\\def\\Re{\\mathop{\\rm Re}\\nolimits}\n"
				+ "\\def\\Im{\\mathop{\\rm Im}\\nolimits}\n"
				+ "\\def\\e#1{\\mathinner{\\mathop{\\rm e}^{#1}\\nolimits}}\n"
				+ "\\def\\arg{\\mathop{\\rm arg}\\nolimits}\n"
				+ "\n"
				+ "\\let\\theta=\\vartheta\n"
				+ "\\let\\epsilon=\\varepsilon\n"
				+ "\\let\\phi=\\varphi\n"
				+ "\n"
				+ "\\def\\symboltable{%\n"
				+ "\\begin{tabular}{|c||c|c|c|c|c|c|c|c|c|c|}\n"
				+ "\\hline &$0$&$1$&$2$&$3$&$4$&$5$&$6$&$7$&$8$&$9$ \\\\\\hline\\hline\n"
				+ "$000$&\\symbol{000} &\\symbol{001} &\\symbol{002} &\\symbol{003} &\\symbol{004} &\\symbol{005} &\\symbol{006} &\\symbol{007} &\\symbol{008} &\\symbol{009} \\\\ \\hline\n"
				+ "$010$&\\symbol{010} &\\symbol{011} &\\symbol{012} &\\symbol{013} &\\symbol{014} &\\symbol{015} &\\symbol{016} &\\symbol{017} &\\symbol{018} &\\symbol{019} \\\\ \\hline\n"
				+ "$020$&\\symbol{020} &\\symbol{021} &\\symbol{022} &\\symbol{023} &\\symbol{024} &\\symbol{025} &\\symbol{026} &\\symbol{027} &\\symbol{028} &\\symbol{029} \\\\ \\hline\n"
				+ "$030$&\\symbol{030} &\\symbol{031} &\\symbol{032} &\\symbol{033} &\\symbol{034} &\\symbol{035} &\\symbol{036} &\\symbol{037} &\\symbol{038} &\\symbol{039} \\\\ \\hline\n"
				+ "$040$&\\symbol{040} &\\symbol{041} &\\symbol{042} &\\symbol{043} &\\symbol{044} &\\symbol{045} &\\symbol{046} &\\symbol{047} &\\symbol{048} &\\symbol{049} \\\\ \\hline\n"
				+ "$050$&\\symbol{050} &\\symbol{051} &\\symbol{052} &\\symbol{053} &\\symbol{054} &\\symbol{055} &\\symbol{056} &\\symbol{057} &\\symbol{058} &\\symbol{059} \\\\ \\hline\n"
				+ "$060$&\\symbol{060} &\\symbol{061} &\\symbol{062} &\\symbol{063} &\\symbol{064} &\\symbol{065} &\\symbol{066} &\\symbol{067} &\\symbol{068} &\\symbol{069} \\\\ \\hline\n"
				+ "$070$&\\symbol{070} &\\symbol{071} &\\symbol{072} &\\symbol{073} &\\symbol{074} &\\symbol{075} &\\symbol{076} &\\symbol{077} &\\symbol{078} &\\symbol{079} \\\\ \\hline\n"
				+ "$080$&\\symbol{080} &\\symbol{081} &\\symbol{082} &\\symbol{083} &\\symbol{084} &\\symbol{085} &\\symbol{086} &\\symbol{087} &\\symbol{088} &\\symbol{089} \\\\ \\hline\n"
				+ "$090$&\\symbol{090} &\\symbol{091} &\\symbol{092} &\\symbol{093} &\\symbol{094} &\\symbol{095} &\\symbol{096} &\\symbol{097} &\\symbol{098} &\\symbol{099} \\\\ \\hline\n"
				+ "$100$&\\symbol{100} &\\symbol{101} &\\symbol{102} &\\symbol{103} &\\symbol{104} &\\symbol{105} &\\symbol{106} &\\symbol{107} &\\symbol{108} &\\symbol{109} \\\\ \\hline\n"
				+ "$110$&\\symbol{110} &\\symbol{111} &\\symbol{112} &\\symbol{113} &\\symbol{114} &\\symbol{115} &\\symbol{116} &\\symbol{117} &\\symbol{118} &\\symbol{119} \\\\ \\hline\n"
				+ "$120$&\\symbol{120} &\\symbol{121} &\\symbol{122} &\\symbol{123} &\\symbol{124} &\\symbol{125} &\\symbol{126} &\\symbol{127} &\\symbol{128} &\\symbol{129} \\\\ \\hline\n"
				+ "$130$&\\symbol{130} &\\symbol{131} &\\symbol{132} &\\symbol{133} &\\symbol{134} &\\symbol{135} &\\symbol{136} &\\symbol{137} &\\symbol{138} &\\symbol{139} \\\\ \\hline\n"
				+ "$140$&\\symbol{140} &\\symbol{141} &\\symbol{142} &\\symbol{143} &\\symbol{144} &\\symbol{145} &\\symbol{146} &\\symbol{147} &\\symbol{148} &\\symbol{149} \\\\ \\hline\n"
				+ "$150$&\\symbol{150} &\\symbol{151} &\\symbol{152} &\\symbol{153} &\\symbol{154} &\\symbol{155} &\\symbol{156} &\\symbol{157} &\\symbol{158} &\\symbol{159} \\\\ \\hline\n"
				+ "$160$&\\symbol{160} &\\symbol{161} &\\symbol{162} &\\symbol{163} &\\symbol{164} &\\symbol{165} &\\symbol{166} &\\symbol{167} &\\symbol{168} &\\symbol{169} \\\\ \\hline\n"
				+ "$170$&\\symbol{170} &\\symbol{171} &\\symbol{172} &\\symbol{173} &\\symbol{174} &\\symbol{175} &\\symbol{176} &\\symbol{177} &\\symbol{178} &\\symbol{179} \\\\ \\hline\n"
				+ "$180$&\\symbol{180} &\\symbol{181} &\\symbol{182} &\\symbol{183} &\\symbol{184} &\\symbol{185} &\\symbol{186} &\\symbol{187} &\\symbol{188} &\\symbol{189} \\\\ \\hline\n"
				+ "$190$&\\symbol{190} &\\symbol{191} &\\symbol{192} &\\symbol{193} &\\symbol{194} &\\symbol{195} &\\symbol{196} &\\symbol{197} &\\symbol{198} &\\symbol{199} \\\\ \\hline\n"
				+ "$200$&\\symbol{200} &\\symbol{201} &\\symbol{202} &\\symbol{203} &\\symbol{204} &\\symbol{205} &\\symbol{206} &\\symbol{207} &\\symbol{208} &\\symbol{209} \\\\ \\hline\n"
				+ "$210$&\\symbol{210} &\\symbol{211} &\\symbol{212} &\\symbol{213} &\\symbol{214} &\\symbol{215} &\\symbol{216} &\\symbol{217} &\\symbol{218} &\\symbol{219} \\\\ \\hline\n"
				+ "$220$&\\symbol{220} &\\symbol{221} &\\symbol{222} &\\symbol{223} &\\symbol{224} &\\symbol{225} &\\symbol{226} &\\symbol{227} &\\symbol{228} &\\symbol{229} \\\\ \\hline\n"
				+ "$230$&\\symbol{230} &\\symbol{231} &\\symbol{232} &\\symbol{233} &\\symbol{234} &\\symbol{235} &\\symbol{236} &\\symbol{237} &\\symbol{238} &\\symbol{239} \\\\ \\hline\n"
				+ "$240$&\\symbol{240} &\\symbol{241} &\\symbol{242} &\\symbol{243} &\\symbol{244} &\\symbol{245} &\\symbol{246} &\\symbol{247} &\\symbol{248} &\\symbol{249} \\\\ \\hline\n"
				+ "$250$&\\symbol{250} &\\symbol{251} &\\symbol{252} &\\symbol{253} &\\symbol{254} &\\symbol{255} &             &             &             &             \\\\ \\hline\n"
				+ "\\end{tabular}\n"
				+ "}\n"
				+ "\n"
				+ "% Cloze-Fragen-Platzhalter\n"
				+ "\\def\\clozequestion{\n"
				+ "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n"
				+ "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n"
				+ "}\n"
				+ "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n"
				+ "\n"
				+ "%--------------------------------Einstellungen\n"
				+ "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n"
				+ "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n"
				+ "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n"
				+ "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n"
				+ "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n"
				+ "\\pagestyle{empty}\n"
				+ "\n"
				+ "%------------------------------------------------------------------------------------\n"
				+ "\\newcounter{bspnummer}\n"
				+ "\\def\\v1{\\smallskip\\par}\n"
				+ "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n"
				+ "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n"
				+ "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n"
				+ "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n"
				+ "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n"
				+ "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n"
				+ "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n"
				+ "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n"
				+ "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n"
				+ "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n"
				+ "\n"
				+ "    %  Punkte Angabe\n"
				+ "%-----------------------------------------------------------------------------------\n"
				+ "% Gruppe als Parameter\n"
				+ "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n"
				+ "\\hline\n"
				+ "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n"
				+ "\\hline\n"
				+ "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n"
				+ "\\hline\n"
				+ "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n"
				+ "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n"
				+ "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n"
				+ "}\n"
				+ "%---------------------------------\n"
				+ "%Beispielkopf\n"
				+ "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n"
				+ "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n"
				+ "}\n"
				+ "%---------------------------------\n"
				+ "% -------------------------------- Source - Code - Formatierung----------------\n"
				+ "\\newcount\\Sourcenummer\\Sourcenummer=0\n"
				+ "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n"
				+ "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n"
				+ "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n"
				+ "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n"
				+ "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n"
				+ "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n"
				+ "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n"
				+ "  stringstyle=\\ttfamily\\color{Orange}}\n"
				+ "\\lstset{literate=\n"
				+ "    {Ö}{{\\\"O}}1\n"
				+ "    {Ä}{{\\\"A}}1\n"
				+ "    {Ü}{{\\\"U}}1\n"
				+ "    {ß}{{\\ss}}1\n"
				+ "    {ü}{{\\\"u}}1\n"
				+ "    {ä}{{\\\"a}}1\n"
				+ "    {ö}{{\\\"o}}1\n"
				+ "    {~}{{\\textasciitilde}}1\n"
				+ "} \n"
				+ "\n"
				+ "% ------------------------- Sonderzeichen ------------------------------------\n"
				+ "\\def\\bs{$\\backslash$}             \n"
				+ "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n"
				+ "\\def\\rgk{$\\rbrace$}      \n"
				+ "\\def\\tild{$\\sim$}                 % Tilde\n"
				+ "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n"
				+ "\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n"
				+ "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n"
				+ "\\def\\dach{$^\\wedge$}  \t\n"
				+ "\\def\\dollar{\\$}\n"
				+ "\\def\\raute{$\\sharp$}\n"
				+ "%größer  $>$\n"
				+ "%kleiner $<$\n"
				+ "%senktrechter Strich $\\mid$\n"
				+ "%---------------------------------- Pfeile\n"
				+ "\\def\\pfeillr{$\\longleftrightarrow$}\n"
				+ "\\def\\pfeil{$\\Rightarrow$}\n"
				+ "\n"
				+ "% ------------------------ Textformatierungen --------------------------------\n"
				+ "%---------------------------------- Blickfangpunkte\n"
				+ "\\def\\bitem{\\begin{itemize} \\item}\n"
				+ "\\def\\eitem{\\end{itemize}}\n"
				+ "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n"
				+ "%---------------------------------- Einrücken\n"
				+ "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n"
				+ "\\def\\tabe{\\tab{0.1}}\n"
				+ "\\def\\tabm{\\tab{0.3}}\n"
				+ "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n"
				+ "%----------------------------------------------------\n"
				+ "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n"
				+ "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n"
				+ "\n"
				+ "\\begin{document}\n"
				+ "",
				false, false, "Style-Information für Reifeprüfungsangabe (mündlich)", true);


		set("moodle.sty", "\\usepackage{amssymb}\n"
				+ "\\usepackage[utf8]{inputenc}\n"
				+ "\\usepackage[american,naustrian]{babel}\n"
				+ "\\usepackage{makeidx}\n"
				+ "\\usepackage{color}\n"
				+ "\\usepackage{xcolor}\n"
				+ "\\usepackage{listings}\n"
				+ "\\usepackage{float}\n"
				+ "\\usepackage{latexsym}\n"
				+ "\\usepackage{array}\n"
				+ "\\usepackage{longtable}\n"
				+ "\\usepackage{tabularx}\n"
				+ "\\usepackage{textcomp}\n"
				+ "\\usepackage{verbatim}\n"
				+ "\\usepackage{ifthen}\n"
				+ "\\usepackage{hyperref}\n"
				+ "\\usepackage{multirow}\n"
				+ "\\usepackage{pdfpages}\n"
				+ "\\usepackage{marvosym}\n"
				+ "\\usepackage{twoopt}\n"
				+ "\\usepackage{picinpar}\n"
				+ "\\usepackage{graphicx}\n"
				+ "\\usepackage{ulem}\n"
				+ "\\usepackage{amsmath}\n"
				+ "\\usepackage[left]{eurosym}\n"
				+ "\\DeclareUnicodeCharacter{20AC}{\\text{\\euro}}\n"
				+ "\n"
				+ "%-------------------------------- Seitenformatierungen\n"
				+ "\\def\\PageTest{\n"
				+ "\t\\voffset -10.5mm             \\advance\\voffset        by -20mm\n"
				+ "\t\\hoffset -0.5mm\n"
				+ "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -20mm\n"
				+ "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -20mm\n"
				+ "\t\\textwidth150mm              \\advance\\textwidth      by  40mm\n"
				+ "\t\\textheight640pt             \\advance\\textheight     by  40mm\n"
				+ "\t\\parskip3pt plus2pt\n"
				+ "\t\\parindent0pt\n"
				+ "\t\\pagestyle{empty}\n"
				+ "}\n"
				+ "\\def\\PageQuestion{\n"
				+ "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n"
				+ "\t\\hoffset -0.5mm\n"
				+ "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n"
				+ "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n"
				+ "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n"
				+ "\t\\textheight640pt             \\advance\\textheight     by  35mm\n"
				+ "\t\\parskip3pt plus2pt\n"
				+ "\t\\parindent0pt\n"
				+ "\t%\\pagestyle{empty}\n"
				+ "\t\\setcounter{page}{1}\n"
				+ "\t\\pagenumbering{arabic}\n"
				+ "\t\\pagestyle{plain}\n"
				+ "}\n"
				+ "\\def\\PageNormal{\n"
				+ "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n"
				+ "\t\\hoffset -0.5mm\n"
				+ "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n"
				+ "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n"
				+ "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n"
				+ "\t\\textheight640pt             \\advance\\textheight     by  35mm\n"
				+ "\t\\parskip3pt plus2pt\n"
				+ "\t\\parindent0pt\n"
				+ "\t\\setcounter{page}{1}\n"
				+ "\t\\pagenumbering{arabic}\n"
				+ "\t\\pagestyle{plain}\n"
				+ "}\n"
				+ "\n"
				+ "% ------------------------ allgemeine Definitionen ----------------------------\n"
				+ "\\def\\titel#1{\n"
				+ "  \\pagenumbering{roman}\t\n"
				+ "  \\title{#1} \n"
				+ "  \\author{\\name}\n"
				+ "  \\maketitle\n"
				+ "  \\setcounter{page}{1} \n"
				+ "  \\tableofcontents\n"
				+ "  \\clearpage\n"
				+ "  \\pagenumbering{arabic}\n"
				+ "}\n"
				+ "\n"
				+ "% Cloze-Fragen-Platzhalter\n"
				+ "\\def\\clozequestion{\n"
				+ "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n"
				+ "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n"
				+ "}\n"
				+ "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n"
				+ "\n"
				+ "%--------------------------------Einstellungen\n"
				+ "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n"
				+ "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n"
				+ "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n"
				+ "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n"
				+ "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n"
				+ "\\addtolength{\\topmargin}{-20pt}\n"
				+ "\\addtolength{\\textheight}{10pt}\t \n"
				+ "\\pagestyle{empty}\n"
				+ "%------------------------------------------------------------------------------------\n"
				+ "\\def\\Klasse{}\n"
				+ "\\def\\Gegenstand{}\n"
				+ "\\def\\Arbeit{Bezeichnung}\n"
				+ "\\def\\Testnummer{1.}\n"
				+ "\\def\\Datum{}\n"
				+ "%------------------------------------------------------------------------------------\n"
				+ "\\newcounter{bspnummer}\n"
				+ "\\def\\v1{\\smallskip\\par}\n"
				+ "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n"
				+ "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n"
				+ "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n"
				+ "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n"
				+ "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n"
				+ "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n"
				+ "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n"
				+ "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n"
				+ "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n"
				+ "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n"
				+ "\n"
				+ "    %  Punkte Angabe\n"
				+ "%-----------------------------------------------------------------------------------\n"
				+ "% Gruppe als Parameter\n"
				+ "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n"
				+ "\\hline\n"
				+ "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n"
				+ "\\hline\n"
				+ "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n"
				+ "\\hline\n"
				+ "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n"
				+ "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n"
				+ "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n"
				+ "}\n"
				+ "%---------------------------------\n"
				+ "%Beispielkopf\n"
				+ "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n"
				+ "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n"
				+ "}\n"
				+ "%---------------------------------\n"
				+ "% -------------------------------- Source - Code - Formatierung----------------\n"
				+ "\\newcount\\Sourcenummer\\Sourcenummer=0\n"
				+ "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n"
				+ "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n"
				+ "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n"
				+ "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n"
				+ "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n"
				+ "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n"
				+ "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n"
				+ "  stringstyle=\\ttfamily\\color{Orange}}\n"
				+ "\\lstset{literate=\n"
				+ "    {Ö}{{\\\"O}}1\n"
				+ "    {Ä}{{\\\"A}}1\n"
				+ "    {Ü}{{\\\"U}}1\n"
				+ "    {ß}{{\\ss}}1\n"
				+ "    {ü}{{\\\"u}}1\n"
				+ "    {ä}{{\\\"a}}1\n"
				+ "    {ö}{{\\\"o}}1\n"
				+ "    {~}{{\\textasciitilde}}1\n"
				+ "} \n"
				+ "\n"
				+ "% ------------------------- Sonderzeichen ------------------------------------\n"
				+ "\\def\\bs{$\\backslash$}             \n"
				+ "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n"
				+ "\\def\\rgk{$\\rbrace$}      \n"
				+ "\\def\\tild{$\\sim$}                 % Tilde\n"
				+ "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n"
				+ "\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n"
				+ "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n"
				+ "\\def\\dach{$^\\wedge$}  \t\n"
				+ "\\def\\dollar{\\$}\n"
				+ "\\def\\raute{$\\sharp$}\n"
				+ "%größer  $>$\n"
				+ "%kleiner $<$\n"
				+ "%senktrechter Strich $\\mid$\n"
				+ "%---------------------------------- Pfeile\n"
				+ "\\def\\pfeillr{$\\longleftrightarrow$}\n"
				+ "\\def\\pfeil{$\\Rightarrow$}\n"
				+ "\n"
				+ "% ------------------------ Textformatierungen --------------------------------\n"
				+ "%---------------------------------- Blickfangpunkte\n"
				+ "\\def\\bitem{\\begin{itemize} \\item}\n"
				+ "\\def\\eitem{\\end{itemize}}\n"
				+ "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n"
				+ "%---------------------------------- Einrücken\n"
				+ "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n"
				+ "\\def\\tabe{\\tab{0.1}}\n"
				+ "\\def\\tabm{\\tab{0.3}}\n"
				+ "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n"
				+ "%----------------------------------------------------\n"
				+ "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n"
				+ "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n"
				+ "\n"
				+ "%------------------- Literaturverzeichniseintrag\n"
				+ "\\def\\Autor#1{{#1:}}\n"
				+ "\\def\\Titel#1{{\\sl #1.}}\n"
				+ "\\def\\Verlag#1{#1.}\n"
				+ "\\def\\literatur#1#2#3#4{\\bibitem{#1}{#2:}{\\sl #3.}#4.}\n"
				+ "\\makeindex  \n"
				+ "\n"
				+ "",
				false, false, "Tex-Packages, die für die Erzeugung von PDF-Dokumneten geladen werden", true);

	}
	
	
	/**
	 * Returns all configuration type constants, for the type selection on the edit page.
	 */
	public GlobalConfig.ConfigTyp[] getConfigTypes(){
		return GlobalConfig.ConfigTyp.values();
	}
	

	public String getVersion() {
		return version;
	}


	public void setVersion(String version) {
		this.version = version;
	}


	public Log getLog() {
		return log;
	}


	public void setLog(Log log) {
		this.log = log;
	}


	public String getKey() {
		return key;
	}


	public void setKey(String key) {
		this.key = key;
	}


	public String getInsKey() {
		return insKey;
	}


	public void setInsKey(String insKey) {
		this.insKey = insKey;
	}


	/**
	 * Returns the list last loaded; initSchulen, saveSelSchule and delSchultyp replace it with a
	 * fresh query result.
	 */
	public List<Schule> getSchulen() {
		return schulen;
	}


	public void setSchulen(List<Schule> schulen) {
		this.schulen = schulen;
	}


	public Schule getSelSchule() {
		return selSchule;
	}


	/**
	 * Changes only the selection; changeSchule is what loads the matching administrator and stored
	 * hash.
	 */
	public void setSelSchule(Schule selSchule) {
		this.selSchule = selSchule;
	}


	public User getAdminSelSchule() {
		return adminSelSchule;
	}


	/**
	 * Setting the admin also records its stored password hash, so that saveAdmin treats an
	 * unchanged field as no new password; null clears both.
	 */
	public void setAdminSelSchule(User adminSelSchule) {
		this.adminSelSchule = adminSelSchule;
		this.adminSelSchulePwd = adminSelSchule == null ? null : adminSelSchule.getPasswort();
	}


	public List<SchulTyp> getSchultypen() {
		return schultypen;
	}


	public void setSchultypen(List<SchulTyp> schultypen) {
		this.schultypen = schultypen;
	}


	/**
	 * Returns the live window that the timer task modifies, not a copy.
	 */
	public Vector<Double> getCpuTimeCurrent() {
		return cpuTimeCurrent;
	}


	public void setCpuTimeCurrent(Vector<Double> cpuTimeCurrent) {
		this.cpuTimeCurrent = cpuTimeCurrent;
	}


	public List<BeurteilungsartGlobal> getOnlineTests() {
		return onlineTests;
	}


	public void setOnlineTests(List<BeurteilungsartGlobal> onlineTests) {
		this.onlineTests = onlineTests;
	}


	public OperatingSystemMXBean getOsBean() {
		return osBean;
	}


	public void setOsBean(OperatingSystemMXBean osBean) {
		this.osBean = osBean;
	}


	/**
	 * Static, so the method found by the most recent init is shared by every instance.
	 */
	public static Method getSytemCPU() {
		return sytemCPU;
	}


	public static void setSytemCPU(Method sytemCPU) {
		ConfigApplication.sytemCPU = sytemCPU;
	}


	public int getCount() {
		return count;
	}


	public void setCount(int count) {
		this.count = count;
	}


	/**
	 * Name derived from the request context path in init; it is used in the watchdog file name, in
	 * Cpu rows, in restart.log and as an argument to the server scripts.
	 */
	public String getApplicationName() {
		return applicationName;
	}


	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	

}
