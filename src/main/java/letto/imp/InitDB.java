/*
 * Seeds a letto database with sample data: a demo school, five departments, users, Info key/value
 * rows and activity types, plus importers that load subjects, lessons and students from text
 * files. Most helpers only call persist, merge or queries on the caller's EntityManager and leave
 * transaction control to the caller, while the import methods for single files begin and commit
 * their own transaction on it. The lookup-then-create helpers run a named query first and create
 * only on NoResultException, so repeated runs reuse or update existing rows. main chains the
 * seeding inside one transaction.
 */
package letto.imp;

import daten.database.Abteilung;
import daten.database.ActivityType;
import daten.database.Encoding;
import daten.database.Info;
import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.Schule;
import daten.database.User;
import daten.tools.ENCRYPT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import letto.Import;
import letto.login.ProcessInfo;

public class InitDB {

    /**
     * Builds a new Schule with fixed sample values that is not yet persisted; the caller decides
     * whether to store it.
     */
    public static Schule schulInfo() {
        Schule s = new Schule();
        s.setName("Musterschule Beispielstadt");
        s.setAdresse("1000 Beispielstadt, Musterstrasse 1");
        s.setDirektor("Direktor Beispiel");
        s.setEmail("info@schule.example");
        s.setSchulkennzahl("302467");
        s.setTelefon("+00 0000 - 000 00-0");
        s.setWeb("www.schule.example");
        s.setInfo("");
        return s;
    }

    /**
     * Both OU strings derive from the lower-cased short name, so short name ET gives et.lehrer and
     * et.schueler.
     */
    public static Abteilung abteilungsInfo(Schule s, String Name, String Kurzbez, String AV, String mail, String Tel, String web) {
        Abteilung a = new Abteilung();
        a.setSchule(s);
        a.setName(Name);
        a.setKurzBezeichnung(Kurzbez);
        a.setAv(AV);
        a.setEmail(mail);
        a.setTelefon(Tel);
        a.setWeb(web);
        a.setOuLehrer(Kurzbez.toLowerCase() + ".lehrer");
        a.setOuSchueler(Kurzbez.toLowerCase() + ".schueler");
        return a;
    }

    /**
     * Looks up the school by the given key, passed as the name parameter of Schule.find, and
     * persists the sample school only when nothing matches; several matches would throw
     * NonUniqueResultException, which is not caught here.
     */
    public static void AbteilungenHTLStPoelten(EntityManager em, String SchulKennzahl) {
        Query q = em.createNamedQuery("Schule.find").setParameter("name", SchulKennzahl);
        Schule s;
        try {
            s = (Schule) q.getSingleResult();
        } catch (NoResultException e) {
            s = schulInfo();
            em.persist(s);
        }

        Abteilung et = abteilungsInfo(s, "Elektrotechnik", "ET", "AV Elektrotechnik", "info@schule.example",
                "+00 0000 - 000 00-0", "et.schule.example");
        Abteilung mb = abteilungsInfo(s, "Maschinenbau", "MB", "AV Maschinenbau", "info@schule.example",
                "+00 0000 - 000 00-0", "mb.schule.example");
        Abteilung el = abteilungsInfo(s, "Elektronik", "EL", "AV Elektronik", "info@schule.example",
                "+00 0000 - 000 00-0", "el.schule.example");
        Abteilung wi = abteilungsInfo(s, "Wirtschaftsingenieure", "WI", "AV Wirtschaftsingenieure", "info@schule.example",
                "+00 0000 - 000 00-0", "wi.schule.example");
        Abteilung inf = abteilungsInfo(s, "Informatik", "IF", "AV Informatik", "info@schule.example",
                "+00 0000 - 000 00-0", "if.schule.example");
        // Going through persistAbteilung means departments whose short name already exists are
        // updated instead of added again.
        persistAbteilung(em, et);
        persistAbteilung(em, mb);
        persistAbteilung(em, el);
        persistAbteilung(em, wi);
        persistAbteilung(em, inf);
    }

    /**
     * Matches by short name. On a hit the passed object takes over the stored id and merge copies
     * its fields onto the stored row, while the passed object itself stays unmanaged; with no hit
     * it is persisted as a new row.
     */
    public static void persistAbteilung(EntityManager em, Abteilung a) {
        Query q = em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", a.getKurzBezeichnung());
        try{
            Abteilung abt = (Abteilung) q.getSingleResult();
            a.setId(abt.getId());
            em.merge(a);
        }
        catch(NoResultException e)
        {
            em.persist(a);
        }
    }

    /**
     * Builds an unsaved User whose password is stored exactly as passed; importAll1 hashes every
     * password with ENCRYPT.md5 except root's.
     */
    public static User getUser(String name, String passwort, boolean isTeacher, boolean isStudent, boolean isAdmin,
            boolean ADLogin, int idAbteilung) {
        User u = new User();
        u.setName(name);
        u.setPasswort(passwort);
        u.setIsTeacher(isTeacher);
        u.setIsStudent(isStudent);
        u.setIsAdmin(isAdmin);
        u.setIDAbteilung(idAbteilung);
        return u;
    }

    public static void createInfo(EntityManager em) {
        try {
            em.createNativeQuery("DELETE FROM Info").executeUpdate();
            String ipAdress;
            try {
                InetAddress ip = InetAddress.getLocalHost();
                ipAdress = ip.getHostAddress();
            } catch (UnknownHostException e) {
                ipAdress = "0.0.0.0";
            }
            Info i = new Info("version", ipAdress + "," + new Date().toString());
            em.persist(i);
            i = new Info("domain", "schule.example");
            em.persist(i);
            i = new Info("ADServer", "adserver.example");
            em.persist(i);
            i = new Info("db_change", "10");
            em.persist(i);
        } catch (PersistenceException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Returns the existing type with this description, or creates and persists one with the given
     * image; an existing type keeps its stored image even if img differs.
     */
    public static ActivityType createActivityType(EntityManager em, String name, String img) {
        ActivityType t;
        try {
            t = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", name).getSingleResult();
        } catch (NoResultException e) {
            t = new ActivityType();
            t.setDescription(name);
            t.setImageName(img);
            em.persist(t);
        }
        return t;
    }

    public static void createActivityTypes(EntityManager em) {
        createActivityType(em, "Test", "test.jpg");
        createActivityType(em, "Folder", "folder.png");
        createActivityType(em, "Dokument", "pdf-24.png");
        createActivityType(em, "Projekt", "projekt.svg");
        createActivityType(em, "InetLink", "link.svg");
    }

    public static void importAll(EntityManager em) {
    }

    /**
     * Seeds in a fixed order: users, then the sample school, then the departments under school key
     * 302467, the Info rows, the activity types, and finally the current school year through
     * Import.getCurrentSchuljahr for today's date.
     */
    public static void importAll1(EntityManager em) {
        em.persist(getUser("root", "<ROOT_PASSWORD>", true, false, true, false, 1));
        em.persist(getUser("l-teacha", ENCRYPT.md5("<PASSWORD_A>"), true, false, true, true, 1));
        em.persist(getUser("l-teachb", ENCRYPT.md5("<PASSWORD_B>"), true, false, true, true, 1));
        em.persist(getUser("l-teachc", ENCRYPT.md5("<PASSWORD_C>"), true, false, false, true, 1));
        em.persist(getUser("teachc", ENCRYPT.md5("<PASSWORD_C>"), true, false, true, false, 1));
        Schule s = schulInfo();
        em.persist(s);
        AbteilungenHTLStPoelten(em, "302467");
        createInfo(em);
        createActivityTypes(em);

        Import.getCurrentSchuljahr(new Date(), em);
    }

    /**
     * Reads the subjects file as ISO with ';' as separator; both failure kinds roll back and are
     * rethrown wrapped in RuntimeException, and the IOException path rolls back only while the
     * transaction is still active.
     */
    public static void importFaecher(File f, EntityManager em) {
        System.out.println("Faecher einlesen!");
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            Import.importFaecher(new FileInputStream(f), em, Encoding.ISO, false, ";");
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
            throw new RuntimeException(e);
        } catch (IOException e) {
            if (utx.isActive())
                utx.rollback();
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the lessons file as ISO, reporting progress to a new ProcessInfo that is not kept
     * afterwards.
     */
    public static void importUnterricht(File f, EntityManager em) {
        System.out.println("Unterricht einlesen!");
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            // Runs in its own transaction, which is rolled back if the import fails.
            Import.importUnterricht(new FileInputStream(f), em, Encoding.ISO, false, new ProcessInfo());
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
            throw new RuntimeException(e);
        } catch (IOException e) {
            if (utx.isActive())
                utx.rollback();
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other two importers, the student file is read as UTF-8 and the boolean flag is
     * passed as true.
     */
    public static void importSchueler(File f, EntityManager em) {
        System.out.println("Schueler einlesen!");
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            Import.importSchueler(new FileInputStream(f), em, Encoding.UTF8, true, new ProcessInfo());
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
            throw new RuntimeException(e);
        } catch (IOException e) {
            if (utx.isActive())
                utx.rollback();
            throw new RuntimeException(e);
        }

    }

    /**
     * Imports whichever of the three fixed file names exist, in the order lessons, subjects,
     * students, skipping missing files silently; each import commits on its own, so a failure in a
     * later one leaves the earlier ones committed.
     */
    public static void importSchuljahr(File directory, EntityManager em) {
        String path = directory.getAbsolutePath();
        File f = new File(path + "/unterricht.txt");
        if (f.isFile())
            importUnterricht(f, em);
        f = new File(path + "/faecher.txt");
        if (f.isFile())
            importFaecher(f, em);
        f = new File(path + "/WebuntisSchueler.txt");
        if (f.isFile())
            importSchueler(f, em);
        System.out.println("Schuljahr OK");
    }

    public static void main(String[] args) throws IOException, SQLException, NoSuchAlgorithmException, PersistenceException, ImportDatabaseException {
        // Connects in create-or-extend mode, then runs importAll1 in one transaction; any
        // exception leaves main before the commit, so nothing seeded there is committed.
        LettoDatabase.initDatabase(LettoDatabase.CREATE_OR_EXTEND, "127.0.0.1", "letto", "letto", "DB_PASSWORD");
        EntityManager em = LettoDatabase.em();
        em.getTransaction().begin();
        importAll1(em);
        em.getTransaction().commit();
        System.out.println("DB OK");
    }
}
