/*
 * Holds, for one student and one teaching content in one semester, the assessment details keyed by
 * name in insertion order, plus a summary entry. negativ records whether this teaching content is
 * among those passed in as negative. details starts empty and is filled by callers.
 */
package letto.beurteilung;

import daten.database.Kompetenz;
import daten.database.Lehrinhalt;
import daten.database.Semestrierung;
import daten.database.User;

import java.util.LinkedHashMap;
import java.util.List;

public class LehrinhaltUserDetails {

  private User user;
  private boolean negativ;
  private LinkedHashMap<String, BeurtDetail> details;

  /**
   * The summary is built on an empty Kompetenz, so it belongs to no real competence.
   */
  private BeurtDetail uebersicht = new BeurtDetail(new Kompetenz());

  private Lehrinhalt lehrinhalt;
  private Semestrierung semester;

  public LehrinhaltUserDetails(
      User u,
      Lehrinhalt lehrinhalt,
      Semestrierung semester,
      List<Lehrinhalt> negDeskr) {

    user = u;
    setSemester(semester);

    this.lehrinhalt = lehrinhalt;
    // Uses List.contains, so the match depends on Lehrinhalt.equals; a null list throws.
    negativ = negDeskr.contains(lehrinhalt);

    details = new LinkedHashMap<String, BeurtDetail>();
  }

  public boolean isNegativ() {
    return negativ;
  }

  public void setNegativ(boolean negativ) {
    this.negativ = negativ;
  }

  public Lehrinhalt getLehrinhalt() {
    return lehrinhalt;
  }

  public void setLehrinhalt(Lehrinhalt lehrinhalt) {
    this.lehrinhalt = lehrinhalt;
  }

  public LinkedHashMap<String, BeurtDetail> getDetails() {
    return details;
  }

  public void setDetails(LinkedHashMap<String, BeurtDetail> details) {
    this.details = details;
  }

  public BeurtDetail getUebersicht() {
    return uebersicht;
  }

  public void setUebersicht(BeurtDetail uebersicht) {
    this.uebersicht = uebersicht;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public Semestrierung getSemester() {
    return semester;
  }

  public void setSemester(Semestrierung semester) {
    this.semester = semester;
  }
}
