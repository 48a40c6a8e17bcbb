/*
 * Builds HTML test-result reports for one teacher's class from native SQL over the test tables.
 * The constructor gathers every non-folder activity id under the class, recursing into folders,
 * into the comma list that both report queries filter on. showErgebnisse walks rows ordered by
 * student and mode, keeping running point sums in instance fields that endBlock writes as a table
 * footer and then resets. showKompetenzen lays points out in a grid by competence and level, and
 * each report returns an Erg with the body fragment and a full HTML page.
 */
package daten.tools;

import daten.database.Activity;
import daten.database.BeurteilungsartGlobal;
import daten.database.LehrerKlasse;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.persistence.config.QueryHints;

public class CalcErgebnisse {
	
	/**
	 * Result of a report: txt is the body markup alone, html the same markup wrapped in a page
	 * with head and styles.
	 */
	public class Erg {
		public String txt;
		public String html;
	}
	
	/**
	 * Ids of all non-folder activities, filled once by the constructor; actIDs is its
	 * comma-separated text form.
	 */
	private List<Integer> actIds = new ArrayList<> ();
	
	private String actIDs = "";
	
	public String getActIDs() {
		return actIDs;
	}

	private DecimalFormat df = new DecimalFormat ("#.##");
	
	/**
	 * Depth-first walk: plain activities add their id and folders are descended into, so tests
	 * nested at any depth are included.
	 */
	private void addActivityIDs (Activity folder) {
		for (Activity a: folder.getActivities()) 
		{
			if (!a.isFolder()) 
				actIds.add (Integer.valueOf(a.getId())); 
			if (a.isFolder()) 
				addActivityIDs(a);
		}
	}
	
	/**
	 * Running state shared by showErgebnisse and endBlock: testName is the previous row's test and
	 * sumTest the best points of that test so far. sumIst and sumSoll total the earlier tests of
	 * the open table, sumProz and anz feed the per-test average, and inTable tells whether a table
	 * is open.
	 */
	String testName = "";

	double sumSoll=0, sumIst=0, sumTest = 0, sumProz = 0;
	int sumNote=0, anz=0;
	boolean inTable = false;

	private LehrerKlasse lk;

	private EntityManager em;

	public CalcErgebnisse (LehrerKlasse lk, EntityManager em) {
		this.em = em;
		this.lk = lk;

		for (Activity a : lk.getActivities() ) 
		{
			if (!a.isFolder()) 
				actIds.add (Integer.valueOf(a.getId())); 
			if (a.isFolder()) 
				addActivityIDs(a);
		}
		
		// List.toString gives e.g. [3, 7, 12]; stripping the brackets leaves 3, 7, 12 for the SQL
		// IN list. No activities give an empty string, which the queries replace by null, so the
		// IN list matches no rows.
		actIDs = actIds.toString().replaceAll("\\[","").replaceAll("\\]","");
	}
	
	/**
	 * A null mode reports every kind of test; otherwise only tests whose mode column equals the
	 * kind's id are reported.
	 */
	public Erg showErgebnisse (BeurteilungsartGlobal mode) 
	{
		long idKlasse = lk.getKlasse().getId();
		// Yields one row per test attempt (grouped by d.idTestVersuch) with summed target and
		// achieved points, question count and summed per-question score ratio. The left join on
		// the max-TIMESTAMP subquery keeps only the latest answer per question.
		String sql = "select u.nachname, u.vorname, act.name, sum(f.Points) as sollPkt, sum(a.Points) as istPkt, act.id, t.mode, "
				+ "sum(1) as fragenAnz, sum(a.Points/f.POINTS) as beantworteteFragen "
				+ "from testVersuch v "
				+ "join testDetails d on d.idTestVersuch = v.ID "
				+ "join testFrage f on d.question = f.id "
				+ "join tests t on t.id = v.idTest "
				+ "join activity act on act.idTest = t.id "
				+ "left join lehrerKlasse lk on lk.ID = act.idLehrerKlasse join user u on u.ID = v.idUser "
				+ "left join testAntwort a on a.idTestDetail = d.ID and a.TIMESTAMP = "
				+ " (select max(TIMESTAMP) from testAntwort where a.idTestDetail = idTestDetail) "
				+ "where v.idUser in (select idUser from schuelerKlasse s where idklasse = "+idKlasse+" ) " 
				+ "and act.ID in ("+(actIDs.isEmpty() ? "null" : actIDs)+") ";
		if (mode!=null)
			sql+="and t.mode = :mode ";
		sql+="group by d.idTestVersuch, act.name, act.id, u.nachname, u.VORNAME "
				+ "order by u.nachname, u.vorname, t.mode, act.folder_ORDER, act.activities_ORDER";

	
		// EclipseLink takes the named parameters of native SQL after "#" unless the query names another
		// delimiter; the kind is compared by its id
		Query query = em.createNativeQuery(sql).setHint(QueryHints.PARAMETER_DELIMITER, ":");
		if (mode!=null)
			query.setParameter("mode", mode.getId());
	
		List<?> res = query.getResultList();
	
		String tex="";
		//HTML-Kopf anlegen
		String texHead=("<html><head><meta charset=\"utf-8\"><title>Ergebnisse für Gegenstand</title><style> "
			+ "table { border-collapse: collapse; border: 3px solid black; padding: 10px;}"
			+ " th, td { border-collapse: collapse; border: 1px solid black; padding: 5px;}"
			+ " table {	width: 80%;}"
			+ " tr:nth-child(even) {background-color: #f2f2f2} "
			+ ".frame { border-right: 3px solid black; } "
			+ ".red { background-color: #FFCCCC; } "
			+ ".green { background-color: #CCFFCC; } "
			+ ".center { text-align: center;}"
			+ ".break { page-break-before: always; } "
			+ " </style> </head> <body>");
	
		String lastName="";
		BeurteilungsartGlobal lastModus = null;
		for (Object x : res) {
	
			Object[] line = (Object[]) x;
	
			String nachname = (String) line[0];
			String vorname = (String) line[1];
			String test = (String) line[2];
			Double sollPunkte = (Double) line[3];
			Double istPunkte = (Double) line[4];
			// An attempt without any answer sums to null and counts as zero points.
			istPunkte= (istPunkte!=null) ? istPunkte:0;
			// the native query gives the id of the test's kind
			BeurteilungsartGlobal modus = line[6] == null ? null : BeurteilungsartGlobal.findID(((Number) line[6]).longValue(), em);
			// intValueExact throws ArithmeticException if the count has a fraction or exceeds int
			// range.
			int qAnz = ((BigDecimal) line[7]).intValueExact();
			
			Double qSolved= (Double) line[8];
			qSolved= (qSolved!=null) ? qSolved:0;
			//anderer User ⇒ neue Überschrift
			if (!lastName.equals(nachname + " "+vorname)) {
				lastName = nachname + " "+vorname;
				// The name change ends the open table, so every student starts a new mode heading
				// and table, also when the first test has no mode.
				tex += endBlock(sumIst+sumTest,sumSoll);
				tex += "<h2>"+escapeHtml(lastName)+"</h2>";
			}
			//anderer Modus ⇒ neue Daten+Summe erstellen
			if (!inTable || !Objects.equals(lastModus, modus)) { 
				lastModus = modus;
				// After a student change endBlock has already run, so this call writes no footer
				// and only resets again; Objects.equals keeps two rows without a mode in one
				// table.
				tex += endBlock(sumIst+sumTest,sumSoll);
				tex += "<h3>"+escapeHtml(modus == null ? "" : modus.getName())+"</h3>";
				tex += "<table><tr>"
						+"<th>Bezeichnung</th>"
						+ "<th>erreichte <br/>Punkte</th>"
						+ "<th>Soll-<br/>Punkte</th>"
						+ "<th class='center frame'>Prozent<br/>Punkte</th>"
						+ "<th>gelöste <br/>Fragen</th>"
						+ "<th>Fragen-<br/>Anzahl</th>"
						+ "<th class='center frame'>Prozent<br/>Beispiele</th>"
						+ "</tr>";
				//erste Zeile
				inTable=true;
			}

			// Consecutive rows of one test are separate attempts, and only the best one counts.
			// Example: A 4/10, A 7/10, B 5/5 set sumTest to 4, then 7. At B, sumIst becomes 7,
			// sumSoll 15 and sumTest 5, so the footer shows 12/15 = 80%.
			if (test.equals(testName)) 
			{
				//Test ist der gleiche, wie bei der vorigen Zeile ⇒ Punkte des letzteren zählen
				if (sumTest<istPunkte)
					sumTest = istPunkte;
				
			}
			else {
				//neuer Test ⇒ sumTest zu sumIst addieren und für diesen Test starten
				sumIst+=sumTest;
				sumSoll+= sollPunkte;
				
				sumTest = istPunkte;
				testName = test;
				// The per-test ratio uses the first row's points of each test: in the example A
				// adds 0.4 and B adds 1.0, so the averaged figure is 70%.
				sumProz+=istPunkte / sollPunkte;
				anz++;
			}

			// Each attempt row shows its own percentages, with 50% or less in the red class and
			// more in the green one. proz2 relates the summed per-question ratios to the question
			// count.
			double proz = (istPunkte / sollPunkte *100d);
			double proz2 = (qSolved / qAnz *100d);
			tex+="<tr>"
					+ "<td >"+escapeHtml(test)+"</td>"
					+ "<td class='center'>"+ df.format(istPunkte)+ "</td>"
					+ "<td class='center'>"+ sollPunkte+ "</td>"
					
					+ "<td class='center "+(proz<=50 ? "red" : "green")+" frame'>" + df.format(proz)+" %" + "</td>"
					
					+ "<td class='center'>"+df.format(qSolved) + "</td>"
					+ "<td class='center'>"+qAnz + "</td>"
					
					+ "<td class='center "+(proz2<=50 ? "red" : "green")+" frame'>" + df.format(proz2)+" %" + "</td>"

					+ "</tr>";

		}
	
		// Closes the last table and resets the shared sums, so a later call starts from zero.
		tex+= endBlock(sumIst+sumTest,sumSoll);
		
		Erg ret = new Erg();
		ret.txt = tex;
		ret.html= texHead+tex+"</body></html>";
		
		return ret;
	}
	
	/**
	 * komp labels rows by descriptor short name with id instead of competence. sel true takes
	 * every mode, while sel false filters by mode and needs it non-null. sort true groups by
	 * competence with one row per student; false groups by student with one row per competence.
	 */
	public Erg showKompetenzen (boolean komp, BeurteilungsartGlobal mode, boolean sel, boolean sort) 
	{
		long idKlasse = lk.getKlasse().getId();
		String anzFeld = (komp ? "concat(d.kurzbezeichnung, ' ('," +
				"d.id, ')')" 
				: "k.kompetenz");
		String grpFeld = (komp ? "d.kurzbezeichnung" : "k.kompetenz");

		// Yields one row per label, level and student with summed target and achieved points,
		// counting only the latest answer per question as in showErgebnisse.
		String sql =  ("select u.nachname, u.vorname, "+anzFeld+", ks.level, sum(f.Points) as sollPkt, sum(a.Points) as istPkt " 
				+ "from testVersuch v "
				+ "join testDetails td on td.idTestVersuch = v.ID "
				+ "join testFrage f on td.question = f.id "
				+ "join question q on q.id = f.idQuestion "
				+ "join subquestion sq on sq.PARENT_ID = q.ID "
				+ "join kompetenz_subquestion ks on ks.subQuestionsID = sq.id "
				+ "join kompetenz k on k.ID = ks.kompetenzID "
				+ "join tests t on t.id = v.idTest "
				+ "join activity act on act.idTest = t.id "
				+ "join deskriptor_kompetenz	 dk on k.id = dk.kompetenzen_ID "
				+ "join deskriptor d on d.id = dk.deskriptoren_ID "
				+ "join user u on u.ID = v.idUser "
				+ "left join testAntwort a on a.idTestDetail = td.ID and a.TIMESTAMP = "
				+ "	 (select max(TIMESTAMP) from testAntwort where a.idTestDetail = idTestDetail)  "
				+ "where v.idUser in (select idUser from schuelerKlasse s where idklasse = "+idKlasse+" ) " 
				+ "and act.ID in ("+(actIDs.isEmpty() ? "null" : actIDs)+") ");
		
		if (!sel)			
			sql+= ("and t.mode = :mode ");
		sql+= ("group by "+grpFeld+", ks.level, u.nachname, u.vorname ");
		if (sort)
			sql+= (" order by " +grpFeld+ ", u.nachname, u.vorname, ks.level");
		else
			sql+= (" order by u.nachname, u.vorname, " +grpFeld+ ", ks.level");

		Query query = em.createNativeQuery(sql).setHint(QueryHints.PARAMETER_DELIMITER, ":");
		if (!sel)
			query.setParameter("mode", mode.getId());

		List<?> res = query.getResultList();
	
		String texHead=("<html><head><meta charset=\"utf-8\"><title>Ergebnisse für Gegenstand</title><style> .break { page-break-before: always; }</style> </head> <body>");

		String tex = "<h2>Auswertung über alle ";
		tex += (sel ? "Online-Tests" : "Arbeiten der Kategorie "+escapeHtml(mode.getName()));
		tex += " für "+escapeHtml(lk.getKlasse().getName())+"</h2>";
		
		String lastName = "";
		String lastKompetenz = "";
		int lastLevel=-1;
		boolean nameChanged = false, kompetenzChanged = false;
		for (Object x : res) {
			Object[] line = (Object[]) x;
	
			String nachname = (String) line[0];
			String vorname = (String) line[1];
			String kompetenz = (String) line[2];
			// Double and Integer level values are read; any other type leaves level at 0.
			int level = 0;
			if (line[3] instanceof Double)
				level = ((Double) line[3]).intValue();
			if (line[3] instanceof Integer)
				level = (Integer) line[3];
			
			Double sollPunkte = (Double) line[4];
			Double istPunkte = (Double) line[5];
			istPunkte= (istPunkte!=null) ? istPunkte:0;
			
			if (sort) { //oben Kompetenz, dann Namen
				if (!lastKompetenz.equals(kompetenz)) {
					if (!lastName.isEmpty()) { //wenn es schon Zeilen unter dem Namen gab ⇒ fehlende Level erzeugen. Sonst hat diese Kompetenz keine eigene Zeile
						// Pads the rest of the open row with 4 - lastLevel empty cells: lastLevel
						// 2 adds cells for levels 3 and 4, and lastLevel 4 adds none.
						for (int i=1; (5-lastLevel)-i>0; i++)
							tex+="<td></td>";
						tex += "</tr></table>";
					}
					lastKompetenz = kompetenz;
					lastName="";
					tex += "<h3>"+escapeHtml(lastKompetenz)+"</h3>";
					tex += "<table border='1' width='100%'><tr><th>Kompetenz</th><th>Wiedergeben</th><th>Verstehen</th><th>Anwenden</th><th>Analysieren</th><th>Entwickeln</th></tr>";
					// Tells the name step that the header row of the new table is already closed,
					// so no padding or </tr> is written before the first student.
					kompetenzChanged=true;
				}
				if (!lastName.equals(nachname + " "+vorname)) { //anderer Name ⇒ neue Zeile erstellen
					if (!kompetenzChanged) {
						for (int i=1; (5-lastLevel)-i>0; i++)
							tex+="<td></td>";
						tex += "</tr>";
					}
					// lastLevel -1 marks a row with no level cell yet, so level 0 lands in the
					// first level column.
					lastLevel=-1;
					lastName = nachname + " "+vorname;
					
					kompetenzChanged=false;
					tex += "<td>"+escapeHtml(lastName)+"</td>";
				}
			}
			else //erst Namen, dann Komlexen
				if (!lastName.equals(nachname + " "+vorname)) {
					//anderer Name ⇒ neue Überschrift
					if (!lastKompetenz.isEmpty()) { //wenn es schon Zeilen unter dem Namen gab ⇒ fehlende Level erzeugen. Sonst hat diese Kompetenz keine eigene Zeile
						for (int i=1; (5-lastLevel)-i>0; i++)
							tex+="<td></td>";
						tex += "</tr></table>";
					}
					lastKompetenz = "";
					lastName = nachname + " "+vorname;
					tex+="<h3>"+escapeHtml(lastName)+"</h3>";
					tex+="<table border='1' width='100%'><tr><th>Kompetenz</th><th>Wiedergeben</th><th>Verstehen</th><th>Anwenden</th><th>Analysieren</th><th>Entwickeln</th></tr>";
					// nameChanged plays the same role for the first competence row under a new
					// student heading.
					nameChanged=true;
				}
					
			// In sort mode the block above has already set lastKompetenz, so this branch only runs
			// when grouping by student.
			if (!lastKompetenz.equals(kompetenz)) {
				//andere Kompetenz ⇒ neue Zeile erstellen
				if (!nameChanged) {
					for (int i=1; (5-lastLevel)-i>0; i++)
						tex+="<td></td>";
					tex += "</tr>";
				}
				lastLevel=-1;
				lastKompetenz=kompetenz;
				nameChanged = false;
				tex += "<td>"+escapeHtml(kompetenz)+"</td>";
			}

			// Skips level - lastLevel - 1 columns: going from -1 to level 3 writes three empty
			// cells, putting the bar under Analysieren.
			for (int i=1; (level-lastLevel)-i>0; i++)
				tex+="<td></td>";
		
			lastLevel = level;
			// The green bar is as wide as the percentage, with a minimum of 1, so zero points
			// still show a sliver; the table below repeats the percentage and points.
			tex+="<td width='20%'>"
			+ "<table width='100%' height='25pt' color='red' border='0'><tr>"
			+ "<td style='background-color:lightgreen;' width='"+(((istPunkte / sollPunkte *100d)>1) ? df.format((istPunkte / sollPunkte *100d)):1 )+ "%'/>"
			+ "<td></td></tr></table>"
			+ "<table width='100%' height='25pt' border='0'><tr>" 
			+ "<td>"+df.format(istPunkte / sollPunkte *100d)+"%  " + "</td>"
			+ "<td ALIGN='RIGHT'><b>"+ df.format(istPunkte)+ "</b> / "+  sollPunkte+" Pkt."+ "</td>"
			+ "</tr></table> "
			+"</td>";			
		}
	
		// The last row is closed without padding its missing level cells.
		tex+= "</tr></table>";
		
		Erg ret = new Erg();
		ret.txt = tex;
		ret.html= texHead+tex+"</body></html>";
		
		return ret;
	}
	
	/**
	 * Writes a footer only while a table is open: the block's point average as ist/soll and the
	 * mean of the per-test ratios. In every case it clears all running sums, so the next block
	 * starts fresh.
	 */
	private String endBlock (double ist, double soll) {
		String ret="";
		if (inTable) {
			ret+=("</table>Punkteschnitt: <b>"+df.format(ist / soll * 100d)+"%</b> ("+df.format(ist)+"/"+df.format(soll)+")  ;  ");
			ret+=("Prozent pro Test gemittelt: <b>"+df.format((sumProz / (double) anz) * 100d)+"%</b> ; ");
		}
		inTable = false;
		sumIst = 0;
		sumSoll=0;
		sumTest = 0;
		sumProz = 0;
		anz=0;
		testName = "";
		return ret;
	}

	/**
	 * Replaces the five HTML-special characters by entities; null stays null, which string
	 * concatenation prints as null.
	 */
	private static String escapeHtml (String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
