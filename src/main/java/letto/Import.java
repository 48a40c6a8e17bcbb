/*
 * Reads CSV uploads of subjects, lessons, descriptors, Dorreza entries and students into JPA
 * entities. The bean's upload handlers open a JTA transaction and pass the uploaded stream to a
 * static import routine. The static routines share the same helpers: getReader picks the charset,
 * checkColumns maps header names to column indices, and getFields or createDatabaseObject split
 * each row. Rows are then matched against existing entities by named queries and either updated or
 * newly persisted, in some cases through reflection-based getters and setters. Progress lives in
 * one ProcessInfo: the routines add each line's byte count to done, the handlers set fileSize, and
 * getProzent divides the two. Most routines first call getCurrentSchuljahr so that a school year
 * exists before classes are looked up, while importDeskriptor and importDorreza manage their own
 * EntityManager transaction instead of the JTA one.
 */
package letto;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Deskriptor;
import daten.database.Encoding;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Dorreza;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import daten.tools.DataParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.imp.ImportDatabaseException;
import letto.login.ProcessInfo;

import org.primefaces.event.FileUploadEvent;

/**
 * Session-scoped CDI bean, so the settings below and the progress info persist across requests of
 * one user session; the scope is why the class implements Serializable.
 */
@Named
@SessionScoped
public class Import implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@PersistenceContext
	private EntityManager em;
	@Resource
    private UserTransaction utx;
	
	/**
	 * When true, the subject file's first line is a header that is resolved by checkColumns;
	 * otherwise fixed column positions are used.
	 */
	private boolean spaltenFaecher = false;
	private boolean spaltenUnterricht = false;
	/**
	 * Same header switch for student uploads; it is passed to importSchueler and is on by default,
	 * unlike the other two.
	 */
	private boolean spaltenSchueler = true;
	/**
	 * Charset choice handed to getReader by the upload handlers; ISO maps to ISO-8859-1.
	 */
	private Encoding encoding = Encoding.ISO;
	
	private boolean pollen = false;
	
	/**
	 * Progress and result state shared between the upload handlers, the static import routines
	 * that update done and importMessage, and the getters polled by the page.
	 */
	private ProcessInfo info = new ProcessInfo();
	
	/**
	 * Matches one header cell: an optional quote, a run without ';' or '"' as group 1, then ';',
	 * '"' or end of line; for "Kuerzel";"Name" the finds yield Kuerzel and Name, and an empty cell
	 * yields no match, so indices count only non-empty names.
	 */
	public static Pattern fields = Pattern.compile("\\\"?([^;\"]+)(;|\"|$)");
	
	@PostConstruct
	public void init() {
	}
	
	static SimpleDateFormat out = new SimpleDateFormat("ddMMyyyy");
	
	/**
	 * Returns each expected column (without a leading '?') mapped to its zero-based header index,
	 * or -1 for a missing optional one, in the order of colNames; a missing required column throws
	 * MissingColumn.
	 */
	public static LinkedHashMap<String,Integer> checkColumns(String firstLine, String[] colNames) throws ImportDatabaseException {
		Matcher m = fields.matcher(firstLine);
		LinkedHashMap<String,Integer> columns = new LinkedHashMap<>();
		for (int i=0;i<colNames.length;i++) {
			String colName = colNames[i];
			// A leading '?' marks the column as optional; the key is stored without it, and the
			// '?' form is checked again further down.
			if (colName.startsWith("?")) colName = colName.substring(1);
			columns.put(colName, null);
		}
		
		Vector<String> colsCSV = new Vector<>();
		// Header names are trimmed and lowercased so that the matching below ignores case and
		// surrounding spaces.
		while (m.find()) {
			colsCSV.add(m.group(1).trim().toLowerCase());
		}
		for (String key : columns.keySet()) {
			// first word of the column name as fallback
			String kkey =  key.trim().split("\\s")[0];
			// An exact name match wins; otherwise the first word of the expected name is tried,
			// e.g. "Kuerzel Fach" matches a header "kuerzel". With duplicate header names, indexOf
			// picks the first one.
			if (colsCSV.contains(key.toLowerCase())) {
				columns.put(key, colsCSV.indexOf(key.toLowerCase()));
			} else if (colsCSV.contains(kkey.toLowerCase())) {
				columns.put(key, colsCSV.indexOf(kkey.toLowerCase()));
			} else if (Arrays.asList(colNames).contains("?"+key)){
				columns.put(key, -1);
			} else {
				throw new ImportDatabaseException(ImportDatabaseException.MissingColumn, key + " fehlt aus den notwendigen Spalten: " + Arrays.toString(colNames));
			}
		}
		return columns;
	}
	
	/**
	 * Returns the current school year, else the next one, else builds and persists a new one
	 * derived from d; an id of 0 is treated as "not found".
	 */
	public static Schuljahr getCurrentSchuljahr(Date d, EntityManager em) {
		Schuljahr sj = Schuljahr.current(em);
		if (sj.getId() == 0) {
			sj = Schuljahr.next(em);
			if (sj == null || sj.getId() == 0) {
				LocalDate localDate = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				int y;
				// Months after July count toward the year that starts in that autumn: a date in
				// September gives y = its own year, a date in March gives y = the previous year.
				if (localDate.getMonthValue() > 7) {
					y = localDate.getYear();
				} else {
					y = localDate.getYear() - 1; 
				}
				sj = new Schuljahr();
				// (y + 1) % 100 is evaluated before concatenation, so the name is y, a slash and
				// the last two digits of y+1, without a leading zero when those digits are below
				// 10.
				sj.setName(y + "/" + (y + 1) % 100);
				// GregorianCalendar months are zero-based: month 8 is 1 September of y, and the
				// end date below, month 7, is 31 August of y+1.
				GregorianCalendar cal = new GregorianCalendar(y,8,1);	
				sj.setVon(cal.getTime());
				sj.setBis(new GregorianCalendar(y+1,7,31).getTime());
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(sj.getBis());
				// Calendar.MONTH 1 is February, so the semester boundary is 10 February within the
				// end year.
				cal2.set(Calendar.MONTH, 1);
				cal2.set(Calendar.DAY_OF_MONTH, 10);
				sj.setSemester(cal2.getTime());
				em.persist(sj);
			}
		}
		return sj;
	}
	
	/**
	 * Modifies an existing database Object(if exists) or create and persist a new one if not existing
	 * @param o
	 * @param unikeKey
	 * @throws ImportDatabaseException
	 */
	@SuppressWarnings("unchecked")
    public static void changeDatabaseObject(Object o, 
			                               String query, 
			                               String unikeKey, 
			                               HashMap<String,Integer> cols,
			                               EntityManager em
			                               ) throws ImportDatabaseException 
			                               {
		
		// The unique key's value is read from o through its get method; a null key means the row
		// cannot be matched, and nothing is written.
		Object unike = getFieldInDatabaseObject(o, unikeKey);
		if (unike == null) return;
		
		Query q = em.createNamedQuery(query);
		// The named query's parameter is the key name in lower case, e.g. "Kuerzel" binds :kuerzel
		// in "Gegenstand.find".
		q.setParameter(unikeKey.toLowerCase(), unike);
        try {
        	Object dbObj = q.getSingleResult();
        	// Only the fields named by the keys of cols are copied from o onto the stored entity;
        	// the column indices in cols play no part here.
        	for (String field : cols.keySet()) {
        		setFieldInDatabaseObject(dbObj, field, getFieldInDatabaseObject(o, field));
        	}
        	em.merge(dbObj);
			return;
		} catch (NoResultException e) {
			// No stored match: an entity that already carries a positive id is merged, one without
			// an id is persisted as new.
			if (isIdSet(o)) {
				em.merge(o);
			} else {
				em.persist(o);
			}
			return;
		} catch (NonUniqueResultException e) {
			// More than one result found -> need to remove wrong entries
			List<Object> list = q.getResultList();
			// With duplicates, the first result is kept and receives the copied fields, and every
			// further result is removed.
			Object dbObj = list.get(0);
			// remove others from the DB!
			for (int i=1;i<list.size();i++) {
				em.remove(list.get(i));
			}
			for (String field : cols.keySet()) {
        		setFieldInDatabaseObject(dbObj, field, getFieldInDatabaseObject(o, field));
        	}
			return;
		} catch (IllegalStateException e) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
        catch (Exception e) {
        	// Exceptions other than the three caught above are printed, and the method returns
        	// without rethrowing them.
        	e.printStackTrace();
        }
	}
	
	/**
	 * Calls getId reflectively and reports true only for an Integer or Long above 0; a missing
	 * method, another return type or any failure yields false.
	 */
	public static boolean isIdSet(Object o) {
		try {
			Object ret = o.getClass().getMethod("getId").invoke(o);
			if (ret instanceof Integer) {
				return (Integer)ret > 0;
			} else if (ret instanceof Long) {
				return (Long)ret > 0;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Instantiates the class with the given simple name from package daten.database through its
	 * public no-argument constructor, then fills the columns in cols with String values from the
	 * line.
	 */
	public static Object createDatabaseObject(String obj, String line, HashMap<String,Integer> cols, String csvTrennZeichen) throws ImportDatabaseException {
		Object o = null;	
		try {
			Class<?> clazz = Class.forName("daten.database."+obj);
			Constructor<?> constructor = clazz.getConstructor();
			o = constructor.newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ImportDatabaseException(ImportDatabaseException.WrongColumnName);
		}
		// Quotes are removed before splitting, and the separator is a regular expression for
		// String.split, so characters such as '|' or '.' must be escaped by the caller; trailing
		// empty cells are dropped by split.
		String[] fields = line.replaceAll("\"", "").split(csvTrennZeichen);
		for (String fieldName : cols.keySet()) {
			String content = "";
			try {
				// An index of -1, a null index or a line that is too short throws here and leaves
				// the content as an empty string.
				content = fields[cols.get(fieldName)];
			} catch (Exception e) {
			}
			// The value passed is always a String, so the target property's setter must accept a
			// String, or setFieldInDatabaseObject throws WrongColumnName.
			setFieldInDatabaseObject(o, fieldName, content);
		}
		return o;
	}
	
	/**
	 * Splits on ';' after removing quotes and returns column name to cell text; an optional column
	 * (-1) or a cell beyond the end of the line gives "".
	 */
	public static HashMap<String,String> getFields(String line, HashMap<String,Integer> cols) {		
		HashMap<String,String> o = new HashMap<>();
		String[] fields = line.replaceAll("\"", "").split(";");
		for (String fieldName : cols.keySet()) {
			String content = "";
			try {
				content = fields[cols.get(fieldName)];
			} catch (Exception e) {
			}
			o.put(fieldName, content);
		}
		return o;
	}
	
	/**
	 * Builds the same map as the two-argument form, with the same ';' split and the same empty
	 * string for an index that is out of range.
	 */
	public static HashMap<String,String> getFields(String obj, String line, HashMap<String,Integer> cols) {		
		HashMap<String,String> o = new HashMap<>();		
	    String[] fields = line.replaceAll("\"", "").split(";");
	    for (String fieldName : cols.keySet()) {
	        String content = "";
	        try { content = fields[cols.get(fieldName)]; } catch (Exception e) {}
	        o.put(fieldName, content);
	    }
	    return o;
	}

	public static Object getFieldInDatabaseObject(Object obj, String fieldName) throws ImportDatabaseException {
		Class<?> clazz = obj.getClass();
		try {
			// The getter name is "get" followed by the field name exactly as given, so "Kuerzel"
			// needs getKuerzel; there is no case conversion.
			Method getter = clazz.getMethod("get" + fieldName);
			return getter.invoke(obj);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new ImportDatabaseException(ImportDatabaseException.WrongColumnName);
		}
	}
	
	public static void setFieldInDatabaseObject(Object obj, String fieldName, Object content) throws ImportDatabaseException {
		Class<?> clazz = obj.getClass();
		try {
			Method getter = clazz.getMethod("get" + fieldName);
			Class<?> type = getter.getReturnType();
			// The setter is looked up with the getter's return type, so setKuerzel(String) is
			// found only when getKuerzel returns String; a value of another runtime type fails on
			// invoke and becomes WrongColumnName.
			Method setter = clazz.getMethod("set" + fieldName, type);
			setter.invoke(obj, content);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new ImportDatabaseException(ImportDatabaseException.WrongColumnName);
		}
	}
	
	public static BufferedReader getReader(InputStream inputStream, Encoding encoding) throws ImportDatabaseException {
		Charset charset = null;
		if (encoding == null) {
			charset = Charset.forName("UTF-8");
		} else {
			switch (encoding) {
			// An unset encoding is read like ISO, whereas a null encoding falls back to UTF-8.
			case nicht_gesetzt:
				charset = Charset.forName("ISO-8859-1");
				break;
			case ISO:
				charset = Charset.forName("ISO-8859-1");
				break;
			case UTF8:
				charset = Charset.forName("UTF-8");
				break;
			case UTF16:
				// UTF-16 is decoded as little-endian.
				charset = Charset.forName("UTF-16LE");
				break;
			}
		}
				
		BufferedReader datei = new BufferedReader(new InputStreamReader(inputStream,charset));
		return datei;
	}
	
			
	
	
	/**
	  * Reads a CSV Stream and persists Gegenstand to the database 
	 * @param csvTrennZeichen separator of the CSV columns
	 * 
	 */
	public static void importFaecher(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenFaecher, String csvTrennZeichen) throws ImportDatabaseException {
		// The default layout without a header is Kuerzel in column 0 and Name in column 1.
		String[] colNames = {"Kuerzel", "Name"};
		
		// Called for its side effect of creating a school year when none exists; the result is not
		// used here.
		getCurrentSchuljahr(new Date(), em);
		
		try {
			BufferedReader datei = getReader(inputStream, encode);

			HashMap<String,Integer> cols = null;
			// With the header switch on, an empty stream has no header line and fails with
			// MissingColumn.
			if (spaltenFaecher) {
				String s = datei.readLine();
				if (s == null) {
					throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
				}
				cols = checkColumns(s, colNames);
			} else {
				cols = new HashMap<>();
				cols.put("Kuerzel", 0);
				cols.put("Name", 1);
			}
			String s;
			while ((s = datei.readLine()) != null) {
				Gegenstand g = (Gegenstand) createDatabaseObject("Gegenstand",s,cols,csvTrennZeichen);
				// Upserts by Kuerzel: an existing subject with the same code gets the new Name,
				// otherwise the row is stored as a new subject.
				changeDatabaseObject(g, "Gegenstand.find", "Kuerzel", cols, em);
			}
		} catch (IOException e) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
	}
				
	/**
	 * Each row links a class, a teacher and a subject, creating any of the three that is missing;
	 * the subject code "ORD" marks the teacher as the class teacher instead of creating a lesson
	 * link.
	 */
	public static void importUnterricht(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenUnterricht, ProcessInfo info) throws ImportDatabaseException {
		String[] colNames = { "Klasse", "Lehrer", "Gegenstand" };
		String csvTrennZeichen = ";";

		Schuljahr sj = getCurrentSchuljahr(new Date(), em); // Aktuelles Schuljahr
		info.done = 0;
		try {
			BufferedReader datei = getReader(inputStream, encode);
			HashMap<String, Integer> cols = null;
			if (spaltenUnterricht) {
				String s = datei.readLine();
				if (s == null) {
					throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
				}
				cols = checkColumns(s, colNames);
			} else {
				cols = new HashMap<>();
				// Without a header, the class, teacher and subject are read from columns 4, 5 and
				// 6 of a ';'-separated line.
				cols.put("Klasse", 4);
				cols.put("Lehrer", 5);
				cols.put("Gegenstand", 6);
			}
			String s;
			int i = 1;
			while ((s = datei.readLine()) != null) {
				System.out.println(s);
				try {
					// Progress counts the bytes of the line as re-encoded in the platform charset,
					// without the line terminator, so it only approximates the uploaded file size.
					info.done += s.getBytes().length;

					String[] fields = s.replaceAll("\"", "").split(csvTrennZeichen);
					String klasse = fields[cols.get("Klasse")];
					// Teacher login names are the CSV value lowercased with an "l-" prefix, and
					// subject codes are uppercased, so lookups do not depend on the case used in
					// the file.
					String lehrer = "l-" + fields[cols.get("Lehrer")].toLowerCase();
					String geg = fields[cols.get("Gegenstand")].toUpperCase();
					// Class names shorter than five characters are skipped; the fourth and fifth
					// characters are the department code, e.g. "5ABXY" gives "XY", and "MI" is
					// looked up as "MB".
					if (klasse.length() >= 5) {
						String BezAbteilung = klasse.substring(3, 5);
						if (BezAbteilung.equals("MI"))
							BezAbteilung = "MB";
						Query q = em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", BezAbteilung);
						Abteilung abt = null;
						// An unknown department throws NoResultException here, which the per-line
						// catch prints before moving to the next line.
						abt = (Abteilung) q.getSingleResult();
						q = em.createNamedQuery("Klasse.find").setParameter("schule", abt.getSchule())
								.setParameter("name", klasse).setParameter("sj", sj);
						Klasse k;
						List<Klasse> classes = q.getResultList();
						if (classes.size() > 0) {
							k = classes.get(0);
						} else {
							// Create the class;
							k = new Klasse();
							k.setName(klasse);
							k.setSchuljahr(sj);
							k.setAbteilung(abt);
							// New classes start with -1 as class-teacher id until an "ORD" row
							// sets it.
							k.setIdKV(-1); // no class teacher yet
							em.persist(k);
						}
						q = em.createNamedQuery("User.find").setParameter("name", lehrer).setParameter("schule",
								abt.getSchule());
						User u;
						List<User> users = q.getResultList();
						if (users.size() > 0) {
							u = users.get(0);
						} else {
							// A teacher not yet known at the department's school is created as a
							// non-admin teacher with an empty password.
							u = new User();
							u.setName(lehrer.toLowerCase());
							u.setIDAbteilung(abt.getId());
							u.setIsAdmin(false);
							u.setIsStudent(false);
							u.setIsTeacher(true);
							u.setPasswort("");
							em.persist(u);
						}

						q = em.createNamedQuery("Gegenstand.find").setParameter("kuerzel", geg);
						Gegenstand g;
						List<Gegenstand> gegenst = q.getResultList();
						if (gegenst.size() > 0) {
							g = gegenst.get(0);
						} else {
							g = new Gegenstand();
							g.setKuerzel(geg);
							g.setName("");
							em.persist(g);
						}

						// Is this class teacher?
						if (geg.equals("ORD")) {
							// We are (also) class teacher;
							q = em.createNamedQuery("Klasse.id").setParameter("id", k.getId());
							// The class is read again by id before the class-teacher id is set on
							// it.
							Klasse kl = (Klasse) q.getSingleResult();
							kl.setIdKV(u.getId());
							em.persist(kl);
						} else {
							// Create the relation
							q = em.createNamedQuery("LehrerKlasse.find").setParameter("klasse", k)
									.setParameter("lehrer", u).setParameter("geg", g);
							List<LehrerKlasse> lk = q.getResultList();
							// The lesson link is created only when no LehrerKlasse for this class,
							// teacher and subject exists, so repeated rows do not duplicate it.
							if (lk.size() == 0) {
								LehrerKlasse lehrerklasse = new LehrerKlasse();
								lehrerklasse.setGegenstand(g);
								lehrerklasse.setKlasse(k);
								lehrerklasse.setUser(u);
								em.persist(lehrerklasse);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// importMessage carries the number of the line just handled, so a polling page can
				// show how far the import has got.
				info.importMessage = i + "";
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
		System.out.println("DONE");
	}
	
	/**
	 * Runs the lesson import inside one JTA transaction; fileSize is set first so that getProzent
	 * has a divisor while the import runs.
	 */
	public void importUnterricht(FileUploadEvent event) throws Exception {
		try {
			utx.begin();
			info.fileSize = event.getFile().getSize();
			try (InputStream in = event.getFile().getInputstream()) {
				Import.importUnterricht(in, em, encoding, spaltenUnterricht, info);
			}
			utx.commit();
			info.error = false;
			info.importMessage = "Unterrichtsdaten wurden erfolgreich importiert!";
		}  catch (Exception e) {
			// On any failure the transaction is rolled back, errors from the rollback itself are
			// ignored, and the exception's message is shown and stored with the error flag set.
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			info.importMessage = e.getMessage();
			info.error = true;
		}
	}
		
	/**
	 * Needs a header row (an empty file throws EmptyFile) and upserts Deskriptor entities by their
	 * numeric ID, linking each one to the given Dorreza, its subject and topic categories.
	 */
	public static void importDeskriptor(InputStream inputStream, int dorrezaId, EntityManager em, Encoding encode) throws ImportDatabaseException, IOException  {
		String[] colNames = { "ID", "Gegenstand",  "Themen", "Kompetenzbereich", "Deskriptor", "Semester_ID", "Jahrgang_ID"};
		BufferedReader datei = getReader(inputStream, encode);	
		String s = datei.readLine();
		if (s == null) {
			throw new ImportDatabaseException(ImportDatabaseException.EmptyFile);
		}
		HashMap<String,Integer> cols = checkColumns(s, colNames);

		Dorreza lp = Dorreza.findDorreza(dorrezaId,em);
		Category root = (Category) em.createNamedQuery("Category.findRoot").getSingleResult();
		// The loop runs in the EntityManager's own transaction and commits once after the last
		// line, so all rows are written together.
		em.getTransaction().begin();
		while ((s = datei.readLine()) != null) {
			HashMap<String,String> f = getFields(s,cols);
			
			Gegenstand g = Gegenstand.findName(f.get("Gegenstand"), em);			
			
			int jahrgang = 0;
			int semester = 0;
			try {
				// If Jahrgang_ID does not parse, Semester_ID is not read and both stay 0, and the
				// row is then skipped by the check below.
				jahrgang = Integer.parseInt(f.get("Jahrgang_ID"));
				semester = Integer.parseInt(f.get("Semester_ID"));
			} catch (Exception e) {				
			}
			if (g != null && g.getName().startsWith("Antriebstechnik")) {
				System.out.println(f.get("Deskriptor"));
			}
			// A row is imported only with a subject found by name and both Jahrgang and Semester
			// above 0.
			if (g != null && jahrgang > 0 && semester > 0) {
				// only entries with gegenstand, jahrgang and semester are imported
				int id = Integer.parseInt(f.get("ID"));
				Deskriptor d = Deskriptor.find(id,em);
				boolean newDeskriptor = false;
				if (d == null) {
					// not found need to generate a new deskriptor
					newDeskriptor = true;
					d = new Deskriptor();
					d.setId(id);
				}
				// The descriptor is added to the subject's list only when it is not there yet,
				// which keeps re-imports from creating duplicate entries.
				if (!g.getDeskriptoren().contains(d)) g.getDeskriptoren().add(d);
				d.setGegenstand(g);
				d.setDorreza(lp);
				d.setDeskriptor(f.get("Deskriptor"));
				d.setKompetenzbereich(f.get("Kompetenzbereich"));
				d.setJahrgang(jahrgang);
				d.setSemester(semester);
					
				// Get the kompetenzen and match them to the category of the gegenstand
				String themen = f.get("Themen");
				if (themen != null && themen.length() > 0 ) {
					// Themen holds several competences separated by '#'; each is looked up after
					// trimming and created when no match is found.
					String[] kompetenzen = themen.split("#");
					for (String k : kompetenzen) {
						Kompetenz komp = Kompetenz.find(k.trim(), em);
						if (komp == null) {
							komp = new Kompetenz();
							komp.setKompetenz(k);
						}
						if (g.getCategoryName() != null && g.getCategoryName().length() > 0) {
							// A competence is attached to the subject's category found below the
							// root; both sides of the link are set, and each only once.
							Category c = root.findSubCategory(g.getCategoryName());
							if (c != null && !c.getKompetenzen().contains(komp)) {
								c.getKompetenzen().add(komp);
								if (!komp.getKompetenzCategories().contains(c))komp.getKompetenzCategories().add(c);
							}
						}
					}
				}
				
				if (newDeskriptor) {
					em.persist(d);
				} else {
					em.merge(d);
				}
			}
		}
		em.getTransaction().commit();
	}
	
	/**
	 * Upserts Dorreza rows by numeric id; a missing header throws a plain Exception, and the whole
	 * file is committed in one EntityManager transaction.
	 */
	public static void importDorreza(InputStream inputStream, EntityManager em, Encoding encode) throws Exception {
		String[] colNames = { "id", "schultyp", "inkraftSeit",  "semestriert", "semestrAbSchulstufe", "bezeichnung"};
		
		BufferedReader datei = getReader(inputStream, encode);	
		String s = datei.readLine();
		if (s == null) {
			throw new Exception();
		}
		HashMap<String,Integer> cols = checkColumns(s, colNames);

		em.getTransaction().begin();
		while ((s = datei.readLine()) != null) {
			System.out.println(s);
			HashMap<String,String> f = getFields(s,cols);
			int id = Integer.parseInt(f.get("id"));
			Dorreza lp = Dorreza.findDorreza(id,em);
			boolean newDorreza = false;
			if (lp == null) {
				newDorreza = true;
				lp = new Dorreza();
				lp.setId(id);
			}

			String dat = f.get("inkraftSeit");
			// inkraftSeit must be at least eight characters in yyyyMMdd form; it is cut at 4, 6
			// and 8 and joined with hyphens for DataParser.parseDate, and shorter text throws
			// StringIndexOutOfBoundsException.
			dat = dat.substring(0, 4) + "-" + dat.substring(4, 6) + "-" + dat.substring(6,8);
			Date datum = DataParser.parseDate(dat);
			lp.setInkraftSeit(datum);
			
			// Only the exact text "WAHR" sets the flag; any other value, including lower case,
			// gives false.
			lp.setSemestriert(f.get("semestriert").equals("WAHR"));
			lp.setSemestrAbSchulstufe(Integer.parseInt(f.get("semestrAbSchulstufe")));
			lp.setBezeichnung(f.get("bezeichnung"));
			if (newDorreza) {
				em.persist(lp);
			} else {
				em.merge(lp);
			}
		}
		em.getTransaction().commit();
	}
	
	/**
	  * Reads a CSV Stream and persists Schueler
	 * 
	 */
	public static void importSchueler(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenUnterricht, ProcessInfo info) throws ImportDatabaseException {
		// Matches each row's class by name in the current school year, then creates or updates the
		// student user and its catalogue-number link to that class; rows whose class does not
		// exist are skipped.
		String[] colNames = { "Alias", "E-Mail", "Familienname", "Geburtsdatum", "Geschlecht", "Katalognummer", "Klasse", "Vorname" };
		
		Schuljahr sj = getCurrentSchuljahr(new Date(), em); // Aktuelles Schuljahr
		info.done = 0;
		try {			
			BufferedReader datei = getReader(inputStream, encode);	
			HashMap<String,Integer> cols = null;
			// The header switch used here is whatever the caller passes; the upload handler passes
			// spaltenSchueler.
			if (spaltenUnterricht) {
				String s = datei.readLine();
				if (s == null) {
					throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
				}
				cols = checkColumns(s, colNames);
			} else {
				// Fixed layout without a header: the first seven columns in order, then Vorname
				// from column 12.
				cols = new HashMap<>();
				cols = new HashMap<>();
				cols.put("Alias", 0);
				cols.put("E-Mail", 1);
				cols.put("Familienname", 2);
				cols.put("Geburtsdatum", 3);
				cols.put("Geschlecht", 4);
				cols.put("Katalognummer", 5);
				cols.put("Klasse", 6);
				cols.put("Vorname", 12);
				cols.put("Abteilung", 13);
			}
			String s;
			while ((s = datei.readLine()) != null) {
				System.out.println(s);
				try {
					info.done += s.getBytes().length;;
					
					HashMap<String,String> f = getFields("Gegenstand", s, cols);
					String klasse = f.get("Klasse");
					// As in the lesson import, class names of five or more characters give the
					// department code from the fourth and fifth characters, with "MI" looked up as
					// "MB".
					if ( klasse.length() >= 5) {
						// Abteilung aus dem Klassennamen
						String abteil = klasse.substring(3,5);
						if (abteil.equals("MI")) abteil = "MB";
						Query q = em.createNamedQuery("Abteilung.Kurzbez")
								.setParameter("kurzbezeichnung", abteil);
						Abteilung abt = (Abteilung)q.getSingleResult();
						
						// Klasse suchen
						q = em.createNamedQuery("Klasse.find")
										.setParameter("schule", abt.getSchule())
										.setParameter("name", f.get("Klasse"))
										.setParameter("sj", sj);
						List<Klasse> klassen = q.getResultList();
						// An unknown class is not created here, so the row is ignored.
						if (klassen.size() > 0) {
							Klasse k = klassen.get(0);							
							// User suchen
							q = em.createNamedQuery("User.find")
											.setParameter("name", f.get("Alias"))
											.setParameter("schule", abt.getSchule());
							User u = null;
							boolean newUser = false;
							List<User> res;
							// Students are matched by their Alias as login name within the
							// department's school; a new user gets the Alias as name.
							if ((res = q.getResultList()).size() == 0) {
								u = new User();
								newUser = true;
								u.setName(f.get("Alias"));
								
							} else {
								u = res.get(0);
							}
							u.setVorname(f.get("Vorname"));
							u.setNachname(f.get("Familienname"));
							String dat = f.get("Geburtsdatum");
							// Geburtsdatum must be yyyyMMdd; shorter text throws
							// StringIndexOutOfBoundsException, which reaches the outer catch and
							// ends the import as IO_Error.
							dat = dat.substring(0, 4) + "-" + dat.substring(4, 6) + "-" + dat.substring(6,8);
							Date GebDatum = DataParser.parseDate(dat);
							u.setBirthdate(GebDatum);
							u.setEmail(f.get("E-Mail"));
							u.setPasswort("");
							u.setIDAbteilung(abt.getId());
							// Only "W" marks a female student; every other value, including
							// lower-case "w", sets isMann.
							u.setIsMann(!f.get("Geschlecht").equals("W"));
							u.setIsAdmin(false);
							u.setIsStudent(true);
							u.setIsTeacher(false);
							
							// Persist/Update
							if(newUser) {
								em.persist(u);
							} else {
								em.merge(u);
							}
							
							// SchuelerKlasse
							SchuelerKlasse schuelerklasse = null;

							q = em.createNamedQuery("SchuelerKlasse.find")
										.setParameter("klasse", k)
										.setParameter("schueler", u);
							List<SchuelerKlasse> sk = q.getResultList();
							if (sk.size() == 0) {							
								schuelerklasse = new SchuelerKlasse();							
								schuelerklasse.setKlasse(k);
								schuelerklasse.setUser(u);
								Integer x = DataParser.parseInt(f.get("Katalognummer"));
								// A new link never gets catalogue number 0; a value that parses to
								// 0 becomes 1, while an existing link takes the parsed value as it
								// is.
								if (x == 0) x = 1;
								schuelerklasse.setKatNr(x);
								em.persist(schuelerklasse);
							} else {
								schuelerklasse = sk.get(0);
								schuelerklasse.setKatNr( DataParser.parseInt(f.get("Katalognummer")));
								em.merge(schuelerklasse);
							}
						}
					}
				} catch (NoResultException e) {
					throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
				} catch (ArrayIndexOutOfBoundsException e) {
					System.out.println(s);
				}
			}
		} catch (Exception e) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}		
		System.out.println("DONE");
	}
	
	/**
	 * Imports students from a Sokrates-style export for one school: the header is required, rows
	 * are matched to preloaded departments and classes of the current year, and users are found by
	 * name and birth date or created with a generated login name.
	 */
	public static void importSchuelerSokratesX(InputStream inputStream, EntityManager em, Encoding encode, ProcessInfo info, Schule schule) throws ImportDatabaseException {
		String[] colNames = { "Klasse", "Klassengruppe", "Schulstufe", "Besuchsjahr", 
				               "Schülerkennzahl", "Familienname", "Vorname", "Sozialversicherungsnummer", 
				               "Geschlecht", "Geburtsdatum", "Geburtsort" };
		
		Schuljahr sj = getCurrentSchuljahr(new Date(), em); // Aktuelles Schuljahr
		info.done = 0;
		try {			
			BufferedReader datei = getReader(inputStream, encode);	
			HashMap<String,Integer> cols = null;
			String s = datei.readLine();
			if (s == null) {
				throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
			}
			cols = checkColumns(s, colNames);			
			
			// Departments of the given school and classes of the current school year are loaded
			// once and kept in maps by short name and class name, so the rows need no department
			// or class query; with duplicate class names the last one loaded wins.
			List<Abteilung> abtList = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", schule).getResultList();
			HashMap<String,Abteilung> abteilungen = new HashMap<>();
			for (Abteilung a : abtList) {
				abteilungen.put(a.getKurzBezeichnung(), a);
			}
			List<Klasse> kl = em.createQuery("select k from Klasse k where k.schuljahr = :sj", Klasse.class).
					                    setParameter("sj", sj).
					                    getResultList();
			HashMap<String,Klasse> klassen = new HashMap<>();
			for (Klasse k : kl) {
				klassen.put(k.getName(), k);
			}
			while ((s = datei.readLine()) != null) {
				try {
					info.done += s.getBytes().length;
					
					HashMap<String,String> f = getFields("", s, cols);
					String dat = f.get("Geburtsdatum");
					Date gebDatum = null;
					SimpleDateFormat in = new SimpleDateFormat("dd.MM.yyyy");
					// Hyphens become dots; an eight-character value without dots is read as
					// yyyyMMdd, everything else as dd.MM.yyyy.
					dat = dat.replaceAll("-", ".");
					if (!dat.contains(".") && dat.length() == 8) {
						dat = dat.substring(0, 4) + "." + dat.substring(4, 6) + "." + dat.substring(6,8);
						in = new SimpleDateFormat("yyyy.MM.dd");
					}
					try {
						gebDatum = in.parse(dat);
					} catch (ParseException e) {
						// A row whose birth date cannot be parsed is skipped without a message.
						continue;
						
					}
					String klasse = f.get("Klasse");
					String klassengruppe = f.get("Klassengruppe");
					if ( klassengruppe.length() > 0 && klasse.length() > 0  ) {
						// The department code is the second and third character of Klassengruppe,
						// with "MI" looked up as "MB"; a group shorter than three characters
						// throws and ends the import as IO_Error.
						String abteil = klassengruppe.substring(1,3);
						if (abteil.equals("MI")) abteil = "MB";
						Abteilung a = abteilungen.get(abteil);
						Klasse k = klassen.get(klasse);
						
						String vorname = f.get("Vorname");
						String nachname = f.get("Familienname");
						String SVN = f.get("Sozialversicherungsnummer");
						String sokratesID = f.get("Schülerkennzahl");
						
						if ( k != null && a != null) {							
							// User suchen
							User u = null;
							// Candidate users share first name, last name and birth date; LIKE
							// without wildcards behaves as equality unless a name itself contains
							// '%' or '_'.
							List<User> users = em.createQuery("select u from User u where u.nachname like :nachname and u.vorname like :vorname and u.birthdate =:birthdate", User.class).
											setParameter("nachname", nachname).
											setParameter("vorname", vorname).
											setParameter("birthdate", gebDatum).
											getResultList();
							
							// The login name is "vorname.nachname" in lower case with umlauts
							// written out, e.g. "ö" becomes "oe".
							String name = vorname + "." + nachname;
							name = name.toLowerCase();
							name = removeUmlaut(name);
							
							if (users.size() == 0) {
								u = new User();
								u.setName(name);
							} else {
								// Filter User
								u = null;
								for (User us : users) {
									// Among the candidates, the first one that agrees on birth
									// date, social security number or Sokrates ID is reused.
									if (us.getBirthdate().equals(gebDatum) || us.getSVNr().equals(SVN) || us.getSokratesID().equals(sokratesID)) {
										u = us;
										break;
									}
								}
								// When no candidate agrees, getNewUser adds the birth date to the
								// login name, which keeps it apart from the plain vorname.nachname
								// form.
								if (u == null) {
									// No User is valid
									u = getNewUser(name, gebDatum, em);
								}
							}
							u.setVorname(vorname);
							u.setNachname(nachname);
							u.setBirthdate(gebDatum);
							u.setPasswort("");
							// The social security number is stored both as SVNr and as the
							// temporary password.
							u.setTempPasswort(f.get("Sozialversicherungsnummer"));
							u.setSVNr(f.get("Sozialversicherungsnummer"));
							u.setIDAbteilung(a.getId());
							u.setIsMann(!f.get("Geschlecht").equals("w"));
							u.setIsAdmin(false);
							u.setIsStudent(true);
							u.setIsTeacher(false);		
							
							// SchuelerKlasse
							SchuelerKlasse schuelerklasse = null;

							List<SchuelerKlasse> sk = em.createNamedQuery("SchuelerKlasse.find", SchuelerKlasse.class)
										.setParameter("klasse", k)
										.setParameter("schueler", u).getResultList();
							Integer katNr = DataParser.parseInt(f.get("Katalognummer"));
							// A catalogue number of 0 is replaced by the class's current number of
							// entries plus one, e.g. 24 existing entries give 25.
							if (katNr == 0) katNr = k.getSchuelerKlasses().size()+1;
							if (sk.size() == 0) {							
								schuelerklasse = new SchuelerKlasse();							
								schuelerklasse.setKlasse(k);
								schuelerklasse.setUser(u);
								k.getSchuelerKlasses().add(schuelerklasse);
								schuelerklasse.setKatNr(katNr); 
							 
							} else {
								schuelerklasse = sk.get(0);
								schuelerklasse.setKatNr(katNr);
							}
							
							// Persist/Update
							if(u.getId() == 0) {
								em.persist(u);
							} else {
								em.merge(u);
							}
						}
						
					} else {
						
						// Rows without a class or class group only clear importMessage.
						info.importMessage = "";
					}
				} catch (NoResultException e) {
					throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
				} catch (ArrayIndexOutOfBoundsException e) {
					System.out.println(s);
				}
				
			}
		} catch (Exception e) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}		
		System.out.println("DONE");
	}
	
	/**
	 * Writes German umlauts and ß out with plain letters so that generated login names avoid them.
	 */
	public static String removeUmlaut(String s) {
		   s = s.replace("ä", "ae");
		   s = s.replace("Ä", "Ae");
		   s = s.replace("ü", "ue");
		   s = s.replace("Ü", "Ue");
		   s = s.replace("ö", "oe");
		   s = s.replace("Ö", "Oe");
		   // ß becomes "sz", so "groß" turns into "grosz".
		   s = s.replace("ß", "sz");
		   return s;
	}
	
	/**
	 * Builds the login name plus "." and the birth date as ddMMyyyy; an existing user with that
	 * name is returned, otherwise a new user that is not yet persisted and that the caller stores.
	 */
	public static User getNewUser(String name, Date gebDatum, EntityManager em) {
		name = name + "." + new SimpleDateFormat("ddMMyyyy").format(gebDatum);
		List<User> users = em.createQuery("select u from User u where u.name like :name", User.class).
				                    setParameter("name",name)
				                    .getResultList();
		if (users.size() > 0) {
			return users.get(0);
		} else {
			User u = new User();
			u.setName(name);
			return u;
		}
	}
	
	/**
	 * Runs the student import in one JTA transaction, with the same rollback and message handling
	 * as the lesson upload.
	 */
	public void importSchueler(FileUploadEvent event) {
		try {
			utx.begin();
			info.fileSize = event.getFile().getSize();
			try (InputStream in = event.getFile().getInputstream()) {
				Import.importSchueler(in, em, encoding, spaltenSchueler, info);
			}
			utx.commit();
			info.error = false;
			info.importMessage = "Schülerdaten wurden erfolgreich importiert!";
		}  catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			info.importMessage = e.getMessage();
			info.error = true;
		}
	}

	public String getImportMessage() {
		return info.importMessage;
	}
	
	public boolean isSpaltenFaecher() {
		return spaltenFaecher;
	}

	public void setSpaltenFaecher(boolean spaltenFaecher) {
		this.spaltenFaecher = spaltenFaecher;
	}

	public boolean isSpaltenUnterricht() {
		return spaltenUnterricht;
	}

	public void setSpaltenUnterricht(boolean spaltenUnterricht) {
		this.spaltenUnterricht = spaltenUnterricht;
	}

	public boolean isSpaltenSchueler() {
		return spaltenSchueler;
	}

	public void setSpaltenSchueler(boolean spaltenSchueler) {
		this.spaltenSchueler = spaltenSchueler;
	}

	public boolean isPollen() {
		return pollen;
	}

	public void setPollen(boolean pollen) {
		this.pollen = pollen;
	}

	/**
	 * Toggles polling and resets the stored percentage; returning null keeps JSF on the current
	 * view.
	 */
	public String umschalten() {
		pollen = !pollen;
		info.proz_done = 0;
		return null;
	}

	/**
	 * Formats the current time as hours, minutes and seconds with spaces around the colons.
	 */
	public String getZeit() {
		DateFormat dateFormat = new SimpleDateFormat(" HH : mm : ss ");		
		return dateFormat.format(new Date());
	}
	
	/**
	 * Percentage of the file processed so far; a size of 0 returns 0 instead of dividing, and for
	 * example 512 bytes done of 2048 gives 25.
	 */
	public int getProzent() {
		if (info.fileSize == 0) return 0;
		return (int)(info.done * 100 / info.fileSize);
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}
	
	public boolean isError() {
		return info.error;
	}

	/**
	 * Clears both the error flag and the message, so the error display disappears until the next
	 * failed import.
	 */
	public void quitError() {
		info.error = false;
		info.importMessage = "";
	}
	
}
