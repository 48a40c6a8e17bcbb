/*
 * Builds one aggregate teacher class that joins all teacher-class records sharing the same subject
 * and class. init appends their activities, assessments and class assessments to this object's own
 * lists and gives each teacher name a color key. initSumme instead adds, for each teacher, one
 * summary class assessment holding every student's overall percentage. getColor and getColorTest
 * map a record back to its teacher's color key through userColors.
 */
package letto.beurteilung;

import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.BeurteilungsartGlobal;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Semestrierung;
import daten.database.TestVersuch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;

public class GlobalLehrerKlasse extends LehrerKlasse {

  private static final long serialVersionUID = 5534721147106086099L;

  /**
   * The teacher class this aggregate was built from; the inherited lists hold the merged data.
   */
  private LehrerKlasse lk;
  private HashMap<String, String> userColors = new HashMap<String, String>();

  /**
   * Starts with empty lists so the merge methods can append to them directly.
   */
  public GlobalLehrerKlasse() {
    setActivities(new ArrayList<>());
    setBeurteilungen(new ArrayList<>());
    setKlassenBeurteilungen(new ArrayList<>());
  }

  public void init(LehrerKlasse lk, EntityManager em) {

    this.lk = lk;

    // The result also contains lk itself, since it has the same subject and class.
    List<LehrerKlasse> glk =
        em.createQuery(
                "select lk from LehrerKlasse lk "
                    + "where lk.gegenstand = :g and lk.klasse = :k",
                LehrerKlasse.class)
            .setParameter("g", lk.getGegenstand())
            .setParameter("k", lk.getKlasse())
            .getResultList();
    for (LehrerKlasse lehrerKlasse : glk) {
      String name = lehrerKlasse.getUser().getName();
      // Keys are given in first-seen order: the first teacher gets "col0", the next new name
      // "col1", and a name seen again keeps its key.
      if (!userColors.containsKey(name))
        userColors.put(name, "col" + userColors.size());
      getActivities().addAll(lehrerKlasse.getActivities());
      getBeurteilungen().addAll(lehrerKlasse.getBeurteilungen());
      getKlassenBeurteilungen().addAll(lehrerKlasse.getKlassenBeurteilungen());
    }
  }

  public void initSumme(
      LehrerKlasse lk,
      EntityManager em,
      Semestrierung sem,
      BeurteilungsConfig conf) {
    this.lk = lk;

    // getSingleResult requires exactly one global assessment type named 'Summe'; without
    // wildcards, like matches the name exactly.
    BeurteilungsartGlobal bag = em
        .createQuery("select ba from BeurteilungsartGlobal ba where ba.name like 'Summe'",
            BeurteilungsartGlobal.class)
        .getSingleResult();

    if (bag == null) return;

    // Sorting by teacher name fixes the order in which the summary columns are appended.
    List<LehrerKlasse> glk =
        em.createQuery(
                "select lk from LehrerKlasse lk "
                    + "where lk.gegenstand = :g and lk.klasse = :k order by lk.user.name",
                LehrerKlasse.class)
            .setParameter("g", lk.getGegenstand())
            .setParameter("k", lk.getKlasse())
            .getResultList();
    for (LehrerKlasse lehrerKlasse : glk) {
      KlassenBeurteilung kb = new KlassenBeurteilung();
      kb.setName("\u2211 " + lehrerKlasse.getUser().getName());
      kb.setGewicht(1.0);
      // Computes the full assessment of that teacher's class, and its per-student overall share is
      // copied below.
      AlleBeurteilungen alleBeurteilungen = new AlleBeurteilungen(lehrerKlasse, false, sem, conf, em);
      for (AlleBeurteilungenUser ab : alleBeurteilungen.getBeurteilungen().values()) {
        // Students without an overall percentage get no entry in the summary column.
        if (ab.getUserDetails() != null && ab.getUserDetails().getProz() != null) {
          Beurteilung b = new Beurteilung();
          b.setKlassenBeurteilung(kb);
          // The overall share is a fraction, so 0.875 is stored as 87.5 and shown as "87.5%", with
          // the decimal separator of the default locale.
          b.setProzent(ab.getUserDetails().getProz() * 100.0);
          b.setUser(ab.getUser());
          b.setNote(String.format("%.1f%%", b.getProzent()));
          b.setGewicht(1.0);
          b.setBeurteilungsartGlobal(bag);
          kb.getBeurteilungen().add(b);
          // The same assessment goes into the class assessment and into this aggregate's flat
          // list.
          getBeurteilungen().add(b);
        }
      }
      getKlassenBeurteilungen().add(kb);
    }
  }

  /**
   * Any failure along the lookup chain yields an empty string, and a name without a key yields
   * null.
   */
  public String getColor(Beurteilung b) {
    try { return userColors.get(b.getLehrerKlasse().getUser().getName()); }
    catch (Exception e) { return ""; }
  }

  public String getColorTest(TestVersuch v) {
    try { return userColors.get(v.getTest().getActivity().getLehrerKlasse().getUser().getName()); }
    catch (Exception e) { return ""; }
  }


  public LehrerKlasse getLk() {
    return lk;
  }

  public void setLk(LehrerKlasse lk) {
    this.lk = lk;
  }

  public HashMap<String, String> getUserColors() {
    return userColors;
  }

  public void setUserColors(HashMap<String, String> userColors) {
    this.userColors = userColors;
  }

}
