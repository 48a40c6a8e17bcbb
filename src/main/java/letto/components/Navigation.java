/*
 * Builds a role-dependent menu as a tree of TreeLink nodes under an unnamed root. The constructor
 * runs every database query once: it adds the start page, the school years with the user's classes
 * and subjects, fixed teacher entries, the profile and, for admins, a configuration subtree. After
 * that, getLinks flattens the tree for display and opens only the branches that contain the
 * moodle's current link. getPath and getActivityPath map a subject or activity to a node, creating
 * a detached node when none exists in the tree.
 */
package letto.components;

import daten.database.Activity;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import letto.moodle;
import letto.login.Login;
import letto.login.Login.UserModes;

/**
 * Menü nach der Rolle des Benutzers: die Menüpunkte, deren Namen moodle.navigateTo auswertet, und
 * die Schuljahre mit den Klassen und Fächern (LehrerKlassen) des Benutzers. Schüler sehen die
 * Klassen, in denen sie sind, Lehrer die, in denen sie (auch als Fremdlehrer) unterrichten.
 */
public class Navigation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The root has an empty name and no parent, so TreeLink.getPath stops before it and top-level
	 * entries have depth 0.
	 */
	private final TreeLink root = new TreeLink("", null, null);
	private final moodle m;
	private TreeLink selectedLink;
	/**
	 * Test links have no parent and are not in the tree, so getLinks never returns them.
	 */
	private final List<TreeLink> testLinks = new ArrayList<>();

	public Navigation(EntityManager em, Login l, moodle m) {
		this.m = m;
		User u = l.getUser();
		UserModes role = l.getCurrentRole();
		// Any role except Schueler counts as teacher, so Admin and Global also get the teacher
		// queries and entries.
		boolean lehrer = role != UserModes.Schueler;
		boolean admin = role == UserModes.Admin || role == UserModes.Global;
		for (String s : lehrer ? new String[] { "Zum Test", "Ergebnisse", "Testeinstellungen", "Fragen bearbeiten", "Test Beenden" }
				: new String[] { "Zum Test", "Test Beenden" })
			testLinks.add(new TreeLink(s, null, null));

		// External users get only these two entries and return before any query runs.
		if (u.isExtern()) {
			selectedLink = root.add("Status der Fragesammlungen", null);
			root.add("Mein Profil", null);
			return;
		}
		TreeLink start = root.add("Startseite", null);

		// Fächer des Benutzers nach Schuljahr und Klasse
		List<LehrerKlasse> faecher = new ArrayList<>();
		// This adds the user's own subjects plus those where the user is a Fremdlehrer; a subject
		// found by both queries is listed twice here.
		if (lehrer) {
			faecher.addAll(em.createQuery("select lk from LehrerKlasse lk where lk.user = :u", LehrerKlasse.class)
					.setParameter("u", u).getResultList());
			faecher.addAll(em.createQuery("select f.lehrerKlasse from KatalogFremdlehrer f where f.user = :u", LehrerKlasse.class)
					.setParameter("u", u).getResultList());
		} else {
			// Students get every LehrerKlasse of each class they belong to.
			for (Klasse k : em.createQuery("select sk.klasse from SchuelerKlasse sk where sk.user = :u", Klasse.class)
					.setParameter("u", u).getResultList())
				faecher.addAll(k.getLehrerKlasses());
		}
		// Year entries follow the order of Schuljahr.findAll; classes are sorted by name when the
		// entries are added.
		Map<Schuljahr, Map<Klasse, List<LehrerKlasse>>> jahre = new LinkedHashMap<>();
		for (Schuljahr sj : em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList())
			jahre.put(sj, new LinkedHashMap<>());
		for (LehrerKlasse lk : faecher) {
			Klasse k = lk.getKlasse();
			Map<Klasse, List<LehrerKlasse>> klassen = jahre.get(k.getSchuljahr());
			// Classes whose school year is not returned by findAll are dropped.
			if (klassen == null)
				continue;
			klassen.computeIfAbsent(k, x -> new ArrayList<>());
			// The contains check uses LehrerKlasse.equals, so a subject found by both teacher
			// queries is added once.
			if (!klassen.get(k).contains(lk))
				klassen.get(k).add(lk);
		}
		Schuljahr aktuell = Schuljahr.current(em);
		for (Map.Entry<Schuljahr, Map<Klasse, List<LehrerKlasse>>> e : jahre.entrySet()) {
			if (e.getValue().isEmpty())
				continue;
			TreeLink jahr = root.add(e.getKey().getName(), e.getKey());
			// The first non-empty year is selected and is replaced only by the current year. For
			// example, with non-empty years A, B (current) and C, the selection goes A, then B,
			// and stays B.
			if (selectedLink == null || e.getKey().equals(aktuell))
				selectedLink = jahr;
			e.getValue().keySet().stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(k -> {
				TreeLink klasse = jahr.add(k.getName(), k);
				// Teachers see the owning teacher's name in brackets on subjects they do not own;
				// students never do.
				for (LehrerKlasse lk : e.getValue().get(k))
					klasse.add(lk.getGegenstand().getName() + (lehrer && !lk.getUser().equals(u) ? " (" + lk.getUser().getName() + ")" : ""), lk);
			});
		}
		// This applies when no year has any class of the user.
		if (selectedLink == null)
			selectedLink = start;

		if (lehrer) {
			root.add("Beispielsammlung", null);
			root.add("Beispiele editieren", null);
			root.add("Dorreza", null);
			root.add("Beurteilung", null);
		}
		root.add("Mein Profil", null);

		if (admin) {
			TreeLink konf = root.add("Konfiguration", null);
			for (String s : new String[] { "Schule", "Organisation", "Abteilung", "Schultyp", "Klasse", "Schuljahr", "Gegenstände",
					"Benutzer", "Klassenzuordnung", "Lehrer anlegen", "Daten-Import UNTIS", "Import ohne UNTIS", "AD-Check",
					"Kursverwaltung", "Kategorien", "Kategorie-Zuteilung-Abteilung", "Fachzuteilung-Abteilung", "Gegenstand-Dorreza",
					"Themen-Abos", "Status der Fragesammlungen", "Globale Konfiguration", "User-Konfiguration", "Pluginverwaltung",
					"Lizenzverwaltung", "Statistik" })
				konf.add(s, null);
			if (role == UserModes.Global)
				for (String s : new String[] { "ADMIN Globale Konfiguration", "Schul-Konfigurationen", "Update Letto" })
					konf.add(s, null);
		}
	}

	/** Einträge, wie das Menü sie zeigt: die oberste Ebene und die Untereinträge entlang des gewählten Eintrags */
	public List<TreeLink> getLinks() {
		List<TreeLink> ret = new ArrayList<>();
		addLinks(root, m.getCurrentTreeLink(), ret);
		return ret;
	}

	/**
	 * The walk is depth-first: each entry is followed by its children only if it lies on the chain
	 * to current. If current is null, only the top level is listed.
	 */
	private void addLinks(TreeLink parent, TreeLink current, List<TreeLink> ret) {
		for (TreeLink l : parent.getChildren()) {
			ret.add(l);
			// contains walks up current's parent chain comparing by identity. A detached node from
			// getActivityPath therefore opens the tree path its chain reaches.
			if (l.contains(current))
				addLinks(l, current, ret);
		}
	}

	/** Leiste eines geöffneten Tests */
	public List<TreeLink> getTestLinks() {
		return testLinks;
	}

	public TreeLink getSelectedLink() {
		return selectedLink;
	}

	public TreeLink getRoot() {
		return root;
	}

	/** Eintrag des Fachs; ist es nicht im Menü, ein eigener ohne Eltern */
	public TreeLink getPath(LehrerKlasse lk) {
		// Nodes are matched by id, not by LehrerKlasse.equals.
		TreeLink l = find(root, lk.getId());
		// The fallback has no parent, so its breadcrumb path holds only itself and getLinks opens
		// nothing for it.
		return l != null ? l : new TreeLink(lk.getGegenstand().getName(), lk, null);
	}

	/** Eintrag der Aktivität unter dem ihres Fachs, mit den Ordnern dazwischen */
	public TreeLink getActivityPath(Activity a) {
		// The list runs from the outermost folder to a itself.
		LinkedList<Activity> ordner = new LinkedList<>();
		for (Activity x = a; x != null; x = x.getParentFolder())
			ordner.addFirst(x);
		// The outermost folder's subject decides which node the chain hangs under.
		TreeLink l = getPath(ordner.getFirst().getLehrerKlasse());
		for (Activity x : ordner)
			l = new TreeLink(x.getName(), x, l);
		return l;
	}

	/**
	 * The search is depth-first and returns the first match.
	 */
	private static TreeLink find(TreeLink parent, int lkId) {
		for (TreeLink l : parent.getChildren()) {
			if (l.getObject() instanceof LehrerKlasse && ((LehrerKlasse) l.getObject()).getId() == lkId)
				return l;
			TreeLink x = find(l, lkId);
			if (x != null)
				return x;
		}
		return null;
	}
}
