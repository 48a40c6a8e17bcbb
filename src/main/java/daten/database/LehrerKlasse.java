package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.faces.model.DataModel;
import javax.faces.model.ListDataModel;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the lehrerKlasse database table.
 * 
 * Entry in der Tabelle LehrerKlasse, definiert einen Katalog (die Verbindung
 * zwischen einer Klasse und einem Lehrer (User). 2 LehrerKlasse Einträge mit
 * der gleichen Kennung gelten als gleich.
 * 
 * Zusätzlich werden Beurteilungen gespeichert.
 * 
 */
@Entity
@Table(name = "lehrerKlasse")
@NamedQueries({
	@NamedQuery(name = "LehrerKlasse.findAll", query = "SELECT l FROM LehrerKlasse l"),
	@NamedQuery(name = "LehrerKlasse.id", query = "SELECT l FROM LehrerKlasse l where l.id = :id"),
	@NamedQuery(name = "LehrerKlasse.find", query = "SELECT l FROM LehrerKlasse l where l.klasse = :klasse and l.user = :lehrer and l.gegenstand = :geg")
})
@CascadeOnDelete

public class LehrerKlasse implements Serializable, Activities, ActivityMember, XMLsaveable, TestTreeObject {
    
    public static final String XMLTAG = "lehrerklasse";
    
	private static final long serialVersionUID = -8642309093584980347L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
    
	// Merging this entry also merges its Gegenstand.
	@ManyToOne(cascade = { CascadeType.MERGE })
	@JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;

	@ManyToOne
	@JoinColumn(name = "idKlasse")
	private Klasse klasse;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;
	
	@OneToMany(mappedBy="lehrerKlasse", orphanRemoval= true, cascade = { CascadeType.ALL })
	@CascadeOnDelete
	private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<KatalogFremdlehrer>();
	
	// Only removal cascades: deleting this entry deletes its subscriptions, while new
	// subscriptions must be persisted separately.
	@OneToMany(mappedBy = "thema", orphanRemoval = true, cascade = { javax.persistence.CascadeType.REMOVE })
	@CascadeOnDelete
	private List<Subscription> themenFragesammlungen = new ArrayList<Subscription>();
	
	private boolean disableKatalog;    // Katalog deaktiviert
	private boolean fremdZugriff;      // Zugriff für andere Lehrer
	private String bezeichnung = "";  // Eine freie Bezeichnung des Katalogs
	
	/**
	 * The activities in this class, sorted. If the entry is a folder, the entry <code>Activities</code> contains the corresponding
	 * <code>Folder</code> 
	 */
	@OneToMany(mappedBy="lehrerKlasse", cascade={CascadeType.ALL}, orphanRemoval=true)
	@CascadeOnDelete
	@OrderColumn()
	private List<Activity> activities = new ArrayList<Activity>();
	
	/**
	 * Allgemeine Beurteilungen der Klasse/Katalog
	 */
	@OneToMany(mappedBy="lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn	
	private List<KlassenBeurteilung> klassenBeurteilungen = new ArrayList<KlassenBeurteilung>();
	
	/**
	 * Einzelbeurteilungen, nach Datum sortiert
	 */
	@OneToMany(mappedBy = "lehrerKlasse", cascade = { CascadeType.ALL }, orphanRemoval = true)
	@CascadeOnDelete
	@OrderBy(value = "datum ASC")
	private List<Beurteilung> beurteilungen = new ArrayList<Beurteilung>();
	
	@ManyToOne
	@JoinColumn(name = "idConfigBeurteilung")
	private daten.database.BeurteilungsConfig beurteilungsConfig; // Beurteilungsschema gültig für dieses Fach
	
	/**
	 * Semesternoten
	 */
	@OneToMany(mappedBy = "lehrerKlasse", cascade = { CascadeType.ALL }, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<daten.database.Note> noten = new ArrayList<daten.database.Note>();
	
	/**
	 * Beurteilungsgruppen, die diese Klasse verwendet.
	 */
	@OneToMany(mappedBy = "lehrerKlasse", cascade = { CascadeType.ALL }, orphanRemoval = true)
	@CascadeOnDelete
	private List<BeurtGruppeLK> beurtGruppen = new ArrayList<>();
	
	public enum KatalogRechte {
		eigenerKatalog,       // Lehrer ist der Besitzer dieses Katalogs
		fremdLehrer,          // Lehrer ist als Fremdlehrer des Katalogs eingetragen
		keineRechte           // Darf nicht genutzt werden
	}
	
	private String kosten = "";        // Serialisierte Kostenliste im Format [X-Y, N-M, ...]
	
	@Transient
	private List<Kosten> kostenList = null;
	
	// Inner (non-static) class, so every Kosten needs an enclosing LehrerKlasse. Encoded as
	// "betrag-tage", for example "12.5-3".
	public class Kosten        // Speichert eine Kosteneinheit
	{
	  private double betrag;     // Betrag
	  private int tage;          // Anzahl der Tage
	  
	  @Override
	  public String toString()
	  {
	    return ""+betrag+"-"+tage;    // Encoding als X-Y
	  }
	  
	  public Kosten (String ser)
	  {
	    if(ser==null || ser.isEmpty())
	      return;

	    // Input that does not split into exactly two parts, such as "-5-3" or "7", leaves both
	    // values at 0. An unparseable part leaves just that value at 0.
	    String k[] = ser.split("-");
	    if(k.length != 2) {
	      return;
	    }
	    try {
	      betrag = Double.parseDouble(k[0]);
	    } catch (Exception e) {
	      
	    }
      try {
        tage = Integer.parseInt(k[1]);
      } catch (Exception e) {
      }
	  }

    public double getBetrag() {
      return betrag;
    }

    public void setBetrag(double betrag) {
      this.betrag = betrag;
    }

    public int getTage() {
      return tage;
    }

    public void setTage(int tage) {
      this.tage = tage;
    }
	  
	}
	
	public void setKosten(String koste)
	{
	  kosten = koste;
	  // Drops the cache so the next getKostenList parses the new string.
	  kostenList = null;
	}
	
	// Parsed once and cached until setKosten. Returns an empty list, never null, when kosten is
	// null or empty.
	public List<Kosten> getKostenList()
	{
	  if(kostenList!=null)
	    return kostenList;
	  
	  kostenList = new ArrayList<>();
	  
	  
	  if(kosten!=null && !kosten.isEmpty())
	  {
	    // Format: [X-Y,N-M,...]
	    String k = kosten.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\{", "").replaceAll("\\}", "");  // Klammern entfernen
	    // "[12.5-3, 4.0-1]" becomes "12.5-3" and " 4.0-1". The leading space is harmless because
	    // Double.parseDouble trims it.
	    for(String x : k.split(","))
	    {
	      kostenList.add(new Kosten(x));			// Hier erfolgt die Trennung bei - X-Y
	    }
	    return kostenList;
	  }
	  else
	    return kostenList;
	  
	}
	
	// kostenList must be set first through getKostenList or setKostenList. ArrayList.toString
	// writes "[a, b]", which getKostenList reads back.
	public void saveKosten() {
		kosten = kostenList.toString();
	}
	
	private boolean userAdded = false;
	
	@Transient
	DataModel<Activity> activtiyItems = null;
	
	/**
	 * Get the note for this user and this semester. If no entry exists, a new one is created
	 * @param semester Semester
	 * @param u User
	 * @return Note
	 */
	public daten.database.Note getNote(Semestrierung semester, User u)
	{
		for(daten.database.Note n : noten) {
			if(n.getUser().equals(u) && n.getSemester().equals(semester)) {
				return n;
			}
		}
		// First entry whose user and semester are equal wins. Otherwise a Note is built for this
		// entry, user and semester.
		return new daten.database.Note(this,u,semester);
	}
	/**
	 * Get the folder name for this entry (Gegenstand)
	 */
	@Override
	public String getName()
	{
		// The folder name is the subject Kürzel, so two entries for the same subject show the same
		// name.
		return getGegenstand().getKuerzel();
		
	}
	

	/**
	 * Get the path for this entry
	 * @return Pfad
	 */
	public String getPath()
	{
		try {
		// The slash in the school year name is replaced so it does not add a path level. For
		// example, "X/Y", class "3A" and Kürzel "M" give "X-Y/3A/M". Any failure, such as a
		// missing Klasse, gives "".
		return getKlasse().getSchuljahr().getName().replace("/", "-")+"/"+
				getKlasse().getName()+ "/"+
				getGegenstand().getKuerzel();
		}
		catch (Exception e) {
			return "";
		}
	}

	
	// Pfad
	@Override
	public String getPath(User u) {
		// The owner sees the plain path; everyone else sees the owner's name appended.
		if(user.equals(u))
			return getPath();
		return getPath()+" ("+user.getName()+")";
	}
	//
	// Beurteilungskonfiguration suchen
	
	// Prüft, ob value als ganzer Eintrag in der kommagetrennten Liste vorkommt
	private static boolean listContains(String list, String value) {
		for (String s : list.split(","))
			if (s.equals(value))
				return true;
		return false;
	}
	
	public daten.database.BeurteilungsConfig getBeurteilungsKonfiguration(EntityManager em)
	{
		// An explicitly assigned schema always wins. Otherwise the result list is scanned in query
		// order, and the first schema matching both subject and school level is returned at once.
		// A user schema with a matching subject and no levels comes next, then a user schema with
		// matching levels and no subjects, then the default. The result can be null.
		if (getBeurteilungsConfig() != null)
			return getBeurteilungsConfig();
		
		List<BeurteilungsConfig> beurteilungsKonfigurationen = em.createNamedQuery("BeurteilungsConfig.findUser", BeurteilungsConfig.class)
				.setParameter("user", getUser())
				.getResultList();
		
		BeurteilungsConfig ok = null;
		BeurteilungsConfig def = null;
		for(BeurteilungsConfig conf : beurteilungsKonfigurationen)
		{
			if(conf.getUser() == null) 			// Globaler Default
			{
				if(def==null && conf.isDefaultSchema())
					def=conf;
				// Only while def is still a default schema. Once a global subject-only match
				// replaces def, later global schemas are skipped here.
				if(def!=null && def.isDefaultSchema() && !conf.isDefaultSchema() && conf.getUser()==null) {      // Globales Schema statt des globalen Defaults prüfen
					// Matching compares whole comma-separated entries after removing whitespace. Kürzel
					// "M" is found in "D,M,E", but Jahrgang 1 is not found in "10,11".
					String gegenstaende = (conf.getGegenstaende() != null) ? conf.getGegenstaende().replaceAll("\\s*","") :  "";
					String schulstufen = (conf.getSchulstufen() != null) ?  conf.getSchulstufen().replaceAll("\\s*","") : "";					
					if(listContains(gegenstaende, getGegenstand().getKuerzel())) {   // Spezifisches Fach und vor allem Stufe?
						if(listContains(schulstufen, ""+this.getKlasse().getJahrgang())) {
							return conf;
						}
						if(schulstufen.isEmpty()) // Spezifisches Fach, also zumindest sehr gut!
						{
							def=conf;
						}
					}							
				}			
			}
			else if (conf.getUser() != null)
			{
				// The last user default schema in the list wins and overrides any global default.
				if(conf.isDefaultSchema())
					def = conf;
				
				// Ist das ein passendes Schema, sprich: Gültiges Fach
				String gegenstaende = (conf.getGegenstaende() != null) ?  conf.getGegenstaende().replaceAll("\\s*","") : "";
				String schulstufen = (conf.getSchulstufen() != null) ? conf.getSchulstufen().replaceAll("\\s*","") : "";
				
				if(listContains(gegenstaende, getGegenstand().getKuerzel()))
				{
					if(listContains(schulstufen, ""+this.getKlasse().getJahrgang()))
						return conf;
					else
					if(schulstufen.isEmpty())
						ok =  conf;
				}
				else
				{
					if(listContains(schulstufen, ""+this.getKlasse().getJahrgang()))
					{
						// Only the first such schema is kept. A later subject-only match at 332
						// still overrides it.
						if(ok == null && gegenstaende.isEmpty())
							ok = conf;
					}
				}
			}
		}
		if(ok!=null)
			return ok;
		return def;
	}
	
	/**
	 * Find Semester for a given date
	 * @param d
	 * @return Semestrierung
	 */
	public Semestrierung getSemester(Date d)
	{
		if(!getKlasse().isSemestriert())
			return Semestrierung.GanzesJahr;
		// Dates strictly before the school year's semester date count as winter semester; that
		// date itself and later count as summer.
		return (d.before(getKlasse().getSchuljahr().getSemester()))
				? Semestrierung.Wintersemester
			    : Semestrierung.Sommersemester;		
	}
		
	public List<daten.database.Note> getNoten() {
		return noten;
	}

	public void setNoten(List<daten.database.Note> noten) {
		this.noten = noten;
	}

	public List<daten.database.Beurteilung> getBeurteilungen() {
		return beurteilungen;
	}

	public void setBeurteilungen(List<daten.database.Beurteilung> beurteilungen) {
		this.beurteilungen = beurteilungen;
	}

	public DataModel<Activity> getActivityItems() {
		// Built once over the list present at the first call. A later setActivities does not
		// replace this model.
		if (activtiyItems == null)
			activtiyItems = new ListDataModel<Activity>(activities);
		
		return activtiyItems;
	}
	
	@Override
	public  boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final  LehrerKlasse lk = (LehrerKlasse) obj;
		// An unsaved entry (id 0) falls back to identity, so it equals only itself. Saved entries
		// compare by id alone.
		if(lk.id==0)				// Container noch nicht aus Datenbank für echten Vergleich geladen
			return super.equals(obj);
		
		return lk.getId()==id;
	}
	
	@Override
	public int hashCode() {
		// Stable across the assignment of the id, consistent with equals
		return getClass().hashCode();
	}

    public LehrerKlasse() {
    }
    
    public LehrerKlasse(User user, Klasse klasse, Gegenstand geg) {
    	id = 0;
    	this.user = user; 
    	this.klasse = klasse; 
    	this.gegenstand = geg;
    }
    
    /**
     * Ladet ein Objekt LehrerKlasse von der Datenbank
     * @param id ID des gesuchten Objekts Lehrer Klasse
     * @param em Peristence Kontext
     * @return LehrerKlasse
     */
    public static LehrerKlasse find(int id, EntityManager em)
    {
    	// Clears the whole shared cache of the factory, not just this entity, so the load reads
    	// fresh database state. getSingleResult throws if no row has this id.
    	em.getEntityManagerFactory().getCache().evictAll();
    	return (LehrerKlasse) em
    	.createNamedQuery("LehrerKlasse.id")
    	.setParameter("id", id)
    	.getSingleResult();    	
    }
    
    /**
     * Suche Folder in der Hierarchie
     * @param folder Folder, nachdem wir suchen
     * @return gefundener Ordner oder <code>null</code> wenn nicht gefunden
     */
	public Activities findFolder(Activities folder) {
		return findFolder(this,folder);
	} 
	
    /**
     * Sucht den übergebenen Folder innerhalb der Activitäten und gibt diesen zurück. Navigation relative von der LehrerKlasse
     * @param main
     * @param folder
     * @return gefundener Ordner oder <code>null</code> wenn nicht gefunden
     */
	private Activities findFolder(Activities main, Activities folder) {
		// Depth-first through folder activities only, comparing with equals. The first match is
		// returned.
		if(main.equals(folder))
			return main;
		
		for(daten.database.Activity x : main.getActivities())
		{
			if(x.isFolder())
			{
				Activities y = findFolder(x,folder);
				if(y!=null)
					return y;
			}
		}
		return null;
	}
    
    @Override
    public String toString() {
	return getUser().getName() + "-" + getKlasse().getName() + "-" + getGegenstand().getName();
    }

    @Override
    public int getId() {
	return id;
    }

    public void setId(int id) {
	this.id = id;
    }

    public daten.database.Gegenstand getGegenstand() {
	return gegenstand;
    }

    public void setGegenstand(daten.database.Gegenstand gegenstand) {
	this.gegenstand = gegenstand;
    }

    @Override
    public daten.database.Klasse getKlasse() {
	return klasse;
    }

    public void setKlasse(Klasse klasse) {
	this.klasse = klasse;
    }

    public User getUser() {
	return user;
    }

    public void setUser(User user) {
	this.user = user;
    }

    @Override
    public List<Activity> getActivities() {
	return activities;
    }

    @Override
    public void setActivities(List<Activity> activities) {
	this.activities = activities;
    }
    
    
    
    public static LehrerKlasse load(EntityManager em, int id) {
	String sql = "SELECT lk FROM LehrerKlasse lk where lk.id=" + id;
	Query q = em.createQuery(sql);

	// Unlike find, this leaves the shared cache in place. It throws if no row has this id.
	return (LehrerKlasse) q.getSingleResult();
    }

    
    
    public boolean isUserAdded() {
		return userAdded;
	}
    
    public boolean isSemestriert() {
		return getKlasse().isSemestriert();
	}
    
    public boolean isEmpty() {
    	// Only activities and Beurteilungen count; Noten and Klassenbeurteilungen do not.
    	if(getActivities().size()==0 && getBeurteilungen().size() == 0)
    		return true;
    	return false;
    }
    
	public void setUserAdded(boolean userAdded) {
		this.userAdded = userAdded;
	}
	
	
	
	public List<KlassenBeurteilung> getKlassenBeurteilungen() {
		return klassenBeurteilungen;
	}

	public void setKlassenBeurteilungen(List<KlassenBeurteilung> klassenBeurteilungen) {
		this.klassenBeurteilungen = klassenBeurteilungen;
	}

	public daten.database.BeurteilungsConfig getBeurteilungsConfig() {
		return beurteilungsConfig;
	}

	public void setBeurteilungsConfig(daten.database.BeurteilungsConfig beurteilungsConfig) {
		this.beurteilungsConfig = beurteilungsConfig;
	}

	public List<BeurtGruppeLK> getBeurtGruppen() {
		return beurtGruppen;
	}

	public void setBeurtGruppen(List<BeurtGruppeLK> beurtGruppen) {
		this.beurtGruppen = beurtGruppen;
	}

	public List<KatalogFremdlehrer> getFremdLehrer() {
		return fremdLehrer;
	}

	public void setFremdLehrer(List<KatalogFremdlehrer> fremdLehrer) {
		this.fremdLehrer = fremdLehrer;
	}
	
	/**
	 * Überprüft, ob u ein gültiges Fremdlehrerkonto ist - der User ist auf der Liste der Fremdlehrer
	 * @param u
	 * @return <code>true</code> Wenn die Bedingung zutrifft
	 */
	public boolean isFremdLehrerOK(User u)
	{
		for(KatalogFremdlehrer fl : fremdLehrer)
			if(u.equals(fl.getUser()))
				return true;
		return false;
	}

	/**
	 * Sucht Rechte bezgl des Zugriffes auf LehrerKlasse 
	 * @param u User
	 * @return Einen der definierten KatalogRechte
	 */
	public KatalogRechte checkRechte(User u)
	{
		// An entry without owner grants nothing. The owner check comes before the Fremdlehrer
		// list. disableKatalog and fremdZugriff are not consulted here.
		if(user == null)
			return KatalogRechte.keineRechte;
		if(user.equals(u))
			return KatalogRechte.eigenerKatalog;
		
		for(KatalogFremdlehrer fl : fremdLehrer)
			if(u.equals(fl.getUser()))
				return KatalogRechte.fremdLehrer;
		return KatalogRechte.keineRechte;
	}

	
	public boolean isDisableKatalog() {
		return disableKatalog;
	}

	public void setDisableKatalog(boolean disableKatalog) {
		this.disableKatalog = disableKatalog;
	}

	public boolean isFremdZugriff() {
		return fremdZugriff;
	}

	public void setFremdZugriff(boolean fremdZugriff) {
		this.fremdZugriff = fremdZugriff;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public List<Subscription> getThemenFragesammlungen() {
		return themenFragesammlungen;
	}

	public void setThemenFragesammlungen(List<Subscription> themenFragesammlungen) {
		this.themenFragesammlungen = themenFragesammlungen;
	}

	// XML
	public LehrerKlasse(Node n, XMLconfig conf) {
	    
        // Children are matched by exact element name in any order. user, klasse, gegenstand and
        // the assessment configuration are not read, so they stay null.
        NodeList c = n.getChildNodes();
        for(int i = 0; i<c.getLength(); i++) {
            Node node = c.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                if(node.getNodeName().equals("id"))
                    this.id = XMLnode.getIntNode(node);
                if(node.getNodeName().equals("Activity"))
                    activities.add(new Activity(null, node, conf));
                if(node.getNodeName().equals("bezeichnung"))
                    bezeichnung = XMLnode.getStringNode(node);
                if(node.getNodeName().equals("disableKatalog"))
                    this.disableKatalog = XMLnode.getBooleanNode(node);
                if(node.getNodeName().equals("fremdZugriff"))
                    this.fremdZugriff = XMLnode.getBooleanNode(node);
                if(node.getNodeName().equals("klassenbeurteilung"))
                    klassenBeurteilungen.add(new KlassenBeurteilung(this, node, conf));
                 if(node.getNodeName().equals("userAdded"))
                    this.userAdded = XMLnode.getBooleanNode(node);
            }
        }	    
	}
	   
    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
        xml.add(XMLnode.XMLInt(tabs+1, "id", this.id));
        for(Activity a : activities)
            a.toXML(xml, tabs+1, conf);
        // The configuration element is written only when one is assigned.
        if(beurteilungsConfig!=null)
            beurteilungsConfig.toXML(xml, tabs+1, conf);   
        xml.add(XMLnode.XMLString(tabs+1, "bezeichnung", bezeichnung));
        xml.add(XMLnode.XMLBoolean(tabs+1, "disableKatalog", disableKatalog));
        xml.add(XMLnode.XMLBoolean(tabs+1, "fremdZugriff", fremdZugriff));
        for(KlassenBeurteilung kb : this.klassenBeurteilungen)
            kb.toXML(xml, tabs+1, conf);
        xml.add(XMLnode.XMLBoolean(tabs+1, "userAdded", this.userAdded));
        
        xml.add(XMLnode.tab(tabs) + "</" + XMLTAG  + ">\n");	    
	}

    public String getKosten() {
        return kosten;
    }

    // Does not touch kosten until saveKosten is called.
    public void setKostenList(List<Kosten> kostenList) {
      this.kostenList = kostenList;
    }


}
