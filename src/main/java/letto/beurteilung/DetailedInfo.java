/*
 * Collects, for one student, the points earned on each test question that touches a chosen
 * competence, for display in a detail dialog. setDetailedInfo maps a category keyword to global
 * assessment types and gathers the activity ids of the teacher class. It then builds a JPQL query
 * with optional filters for competence, teaching content and level, and turns each grouped row
 * into a QueryResult in testfragenList. loadTestVersuch opens one listed row in the shared
 * TestHandler. testfragenList stays null until setDetailedInfo has run once in the session.
 */
package letto.beurteilung;

import daten.database.Activity;
import daten.database.BeurteilungsartGlobal;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Lehrinhalt;
import daten.database.Level;
import daten.database.Question;
import daten.database.TestDetail;
import daten.database.User;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import letto.TestHandler;
import letto.config.ConfigApplication;

import melnoRa.LettoWeb;

/**
 * Dialogbox zur Anzeige aller Testfragen mit Punkten, die zu einer Kompetenz gelöst wurden 
 *
 */
@Named(value = "detailedinfo")
@SessionScoped
public class DetailedInfo implements Serializable {

  private static final long serialVersionUID = 3864961243359406151L;

  @PersistenceContext private EntityManager em;

  @Inject TestHandler testHandler;
  @Inject LettoWeb lettoWeb;

  @Inject ConfigApplication confApplication;

  private String kompetenz;
  private Level level;

  private List<QueryResult> testfragenList;

  /**
   * Linear search by exact name match that returns the first hit, or null when no entry has that
   * name.
   */
  public static BeurteilungsartGlobal find(String name, List<BeurteilungsartGlobal> onlineTests) {
    for (BeurteilungsartGlobal x : onlineTests) if (x.getName().equals(name)) return x;
    return null;
  }

  public void setDetailedInfo(
      User u,
      LehrerKlasse lk,
      Kompetenz k,
      String art,
      Level level,
      Lehrinhalt li) {

    // A missing competence shows as an empty heading instead of null.
    kompetenz = k != null ? k.getKompetenz() : "";
    this.level = level;

    List<BeurteilungsartGlobal> onlineTests = confApplication.getOnlineTests();
    ArrayList<BeurteilungsartGlobal> modes = new ArrayList<BeurteilungsartGlobal>();
    // Each keyword selects one or two assessment types: "tests" covers both tests and school
    // exams. Any other keyword leaves modes empty, and a null art throws NullPointerException
    // because Java switches on String cannot take null.
    switch (art) {
      case "SMUEs":
        modes.add(find("SMÜ", onlineTests));
        break;
      case "tests":
        modes.add(find("Test", onlineTests));
        modes.add(find("Schularbeit", onlineTests));
        break;
      case "hue":
        modes.add(find("Hausübung", onlineTests));
        break;
      case "rue":
        modes.add(find("Rechenübung", onlineTests));
        break;
    }

    // Limits the query to activities of this teacher class; the ids are bound as the :actIDs list
    // parameter.
    List<Integer> actIDs = BeurteilungsHandler.getActivities(lk, em);

    String sql =
        "select q.name, q.id, act.name, k.kompetenz, td.id, sum(tas.soll) as sollPkt, sum(tas.ist) as istPkt, t.testdatum "
            + "from testVersuch v "
            + "join testDetails td on td.idTestVersuch = v.ID "
            + "join testFrage f on td.question = f.id \n"
            + "join question q on q.id = f.idQuestion \n"
            + "join subquestion sq on sq.PARENT_ID = q.ID \n"
            + "join kompetenz_subquestion ks on ks.subQuestionsID = sq.id \n"
            + "join kompetenz k on k.ID = ks.kompetenzID \n"
            + "join tests t on t.id = v.idTest \n"
            + "join activity act on act.idTest = t.id \n"
            + "join lehrinhalt_kompetenz lik on k.id = lik.kompetenzen_ID \n"
            + "join lehrinhalt l on l.id = lik.lehrinhalte_ID \n"
            + "left join lehrinhalt_deskriptor ld on l.id = ld.lehrinhalte_ID \n"
            + "left join deskriptor d on d.id = ld.deskriptoren_ID \n"
            + "join user u on u.ID = v.idUser and u.id in ("
            + u.getId()
            + ") "
            + "\n"
            + "left join testAntwort a on a.idTestDetail = td.ID and a.TIMESTAMP = \n"
            + "     (select max(TIMESTAMP) from testAntwort where a.idTestDetail = idTestDetail)  \n"
            + "left join testAnswerSubQuestion tas on a.id = tas.idTestAntwort and tas.idSubQuestion = sq.id \n"
            + "where act.ID in ("
            + actIDs
            + ") \n"
            + "and t.mode in :modes \n";

    // The join chain runs from an attempt through its question and subquestions to their
    // competences. The timestamp subquery keeps only the newest answer per test detail, and the
    // final condition pairs each sub-answer with its own subquestion so points are not
    // cross-counted.
    sql =
        "select q, sum(tas.soll), sum(tas.ist), act, k, td, t from TestVersuch v join v.testDetails td join td.frage f join f.question"
            + " q join q.subQuestions sq join sq.kompetenzenLink ks join ks.kompetenz k join v.test t join t.activity act join k.lehrinhalte l"
            + " left join td.testAntworten a left join a.antwortenSubquestions tas where a.timestamp = (select max(a1.timestamp) from"
            + " TestAntwort a1 where a.testDetail = a1.testDetail) and v.user = :user and t.mode in :modes and act.id in :actIDs and"
            + " tas.subQuestion = sq ";

    // Competence and teaching content ids are numeric and are appended as literals, while the
    // level is bound as a named parameter.
    if (k != null) sql += "and k.id = " + k.getId() + " " + "\n";
    if (li != null) sql += "and l.id = " + li.getId() + " " + "\n";
    if (this.level != null) {
      sql += "and ks.level = :level ";
    }
    // One row per question, activity, competence and test detail. For example, two subquestions of
    // the same question with soll 2 and 3 and ist 1 and 3 give a single row with soll 5 and ist 4.
    sql += "group by q, act, k, td";

    testfragenList = new ArrayList<DetailedInfo.QueryResult>();

    Query query =
        em.createQuery(sql).setParameter("user", u).setParameter("modes", modes).setParameter("actIDs", actIDs);

    // The :level parameter exists only when the level clause was appended, so it is bound only in
    // that case.
    if (this.level != null) query.setParameter("level", this.level);

    List<?> res = query.getResultList();

    for (Object x : res) {

      // Columns follow the select order: question, sum of soll, sum of ist, activity, competence,
      // test detail, test.
      Object[] line = (Object[]) x;

      // QueryResult is an inner class, so it must be created through the outer instance.
      QueryResult qr = this.new QueryResult();

      Question q = (Question) line[0];
      Activity a = (Activity) line[3];
      Kompetenz komp = (Kompetenz) line[4];
      TestDetail td = (TestDetail) line[5];

      qr.qName = q.getName();
      qr.qID = q.getId();
      qr.testName = a.getNameDate();
      qr.thema = komp.getKompetenz();
      // Stores the test detail id, which loadTestVersuch later expects as its argument.
      qr.vID = td.getId();
      // The casts need both sums to come back as Double; a sum over no matching rows can be null,
      // which getPoints shows as "---".
      qr.soll = (Double) line[1];
      qr.ist = (Double) line[2];

      testfragenList.add(qr);
    }
  }

  /**
   * The argument is a test detail id, as stored in QueryResult.vID. Show mode 2 and the detail are
   * set on the handler before feedback is enabled. getSingleResult throws when no test detail has
   * that id.
   */
  public void loadTestVersuch(long idVersuch) {
    testHandler.setShowMode(2);
    TestDetail td =
        em.createNamedQuery("TestDetail.find", TestDetail.class)
            .setParameter("id", idVersuch)
            .getSingleResult();
    testHandler.setDetail(td);
    lettoWeb.setFeedback(true);
  }

  /**
   * One display row per question and attempt. Its points stay boxed so that missing sums can be
   * shown as absent.
   */
  public class QueryResult {
    private String qName;
    private Long qID;
    private String testName;
    private String thema;
    private Integer vID;
    private Double soll, ist;

    /**
     * Pattern "#.#" keeps at most one decimal with half-even rounding, so 3.0 prints as "3" and
     * 2.75 as "2.8".
     */
    DecimalFormat dec = new DecimalFormat("#.#");

    /**
     * Gives "earned / possible", e.g. ist 4 and soll 5 give "4 / 5", with "---" in place of either
     * value when it is null.
     */
    public String getPoints() {
      return ((ist != null ? dec.format(ist) : "---")
          + " / "
          + (soll != null ? dec.format(soll) : "---"));
    }

    public String getqName() {
      return qName;
    }

    public void setqName(String qName) {
      this.qName = qName;
    }

    public Long getqID() {
      return qID;
    }

    public void setqID(Long qID) {
      this.qID = qID;
    }

    public String getTestName() {
      return testName;
    }

    public void setTestName(String testName) {
      this.testName = testName;
    }

    public String getThema() {
      return thema;
    }

    public void setThema(String thema) {
      this.thema = thema;
    }

    /**
     * Unboxes soll, so the value must be set before this is called; getPoints is the form that
     * copes with null.
     */
    public double getSoll() {
      return soll;
    }

    public void setSoll(double soll) {
      this.soll = soll;
    }

    public double getIst() {
      return ist;
    }

    public void setIst(double ist) {
      this.ist = ist;
    }

    public Integer getvID() {
      return vID;
    }

    public void setvID(Integer vID) {
      this.vID = vID;
    }
  }

  public List<QueryResult> getTestfragenList() {
    return testfragenList;
  }

  public void setTestfragenList(List<QueryResult> testfragenList) {
    this.testfragenList = testfragenList;
  }

  public String getKompetenz() {
    return kompetenz;
  }

  public void setKompetenz(String kompetenz) {
    this.kompetenz = kompetenz;
  }

  public Level getLevel() {
    return level;
  }

  public void setLevel(Level level) {
    this.level = level;
  }
}
