/*
 * Builds a Parser that knows the syntax of three-phase circuit descriptions: brackets, a comment
 * block, a comma separator, infix series and parallel operators, component names, and functions
 * for bridges, star and delta loads, supply networks and line impedances. Each entry links a token
 * to a prototype object and a description. parseDSSchaltung splits an input on ";", parses only
 * the first part as the circuit, wraps the result in a DSSchaltung, and passes all parts on as
 * circuit parameters.
 */
package daten.plugins.drehstrom;

import daten.math.parser.Block;
import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Klammer;
import daten.math.parser.ObjektVariable;
import daten.math.parser.OperatorInfix;
import daten.math.parser.Parser;
import daten.math.parser.Separator;
import daten.plugins.zweipol.GSParser;
import daten.plugins.zweipol.ZPBruecke;
import daten.plugins.zweipol.ZPC;
import daten.plugins.zweipol.ZPDraht;
import daten.plugins.zweipol.ZPKS;
import daten.plugins.zweipol.ZPKlammer;
import daten.plugins.zweipol.ZPL;
import daten.plugins.zweipol.ZPLL;
import daten.plugins.zweipol.ZPParallel;
import daten.plugins.zweipol.ZPParser;
import daten.plugins.zweipol.ZPR;
import daten.plugins.zweipol.ZPSerie;
import daten.plugins.zweipol.ZPVariable;
import daten.plugins.zweipol.ZPWert;

/**
 * Erzeugen des Parsers für die Paser-Elemente
 */
public class DSParser extends Parser {

	/**
	 * Throws Exception because the Parser constructor and register are declared to throw.
	 */
	public DSParser() throws Exception {
		super();

		// Standard-Klassen
		setVariableClass(new ZPVariable());
		setWertClass(new ZPWert());

		// Several tokens share one prototype type: "*", "|", "||" and ".*." all make ZPParallel,
		// "Lamp" and "X" make ZPLamp, "B" and "BS" make ZPBruecke, and "N" and "N4" make DSN4. The
		// parallel operators carry priority 15, or 200 for ".*.", while "+" carries 10. Par and
		// Ser give the same circuits as function calls.
		register(
				// Klammern
				new Klammer("(", ")", new ZPKlammer(), ""), // Basis Klammer für
															// den Parser
				new Block("'", null, ""), // Klammern für Kommentar , nicht fest
											// codiert!!!
				new Separator(",", ""), // Komma als Trennzeichen

				// fest codierte Operatoren
				new OperatorInfix("+", 10, new ZPSerie(), "Serienschaltung"),
				new ObjektVariable("KS", new ZPKS(), "Kurzschluss"),
				new ObjektVariable("DB", new ZPDraht(), "Drahtbrücke ohne besondere Funktion"),
				new ObjektVariable("LL", new ZPLL(), "Leerlauf"),
				new OperatorInfix("*", 15, new ZPParallel(), "Parallelschaltung"),
				new OperatorInfix(".*.", 200, new ZPParallel(), "Parallelschaltung"),
				new OperatorInfix("|", 15, new ZPParallel(), "Parallelschaltung"),
				new OperatorInfix("||", 15, new ZPParallel(), "Parallelschaltung"),

				new ObjektVariable("R", new ZPR(), "ohmscher Widerstand"), // Widerstand
				new ObjektVariable("C", new ZPC(), "Kondensator"), // Kondensator
				new ObjektVariable("L", new ZPL(), "Induktivität"), // Induktivität
				new ObjektVariable("U", new ZPParser.ZPUwR(), "ideale Spannungsquelle"),
				new ObjektVariable("A", new ZPParser.ZPAmpere(), "Amperemeter für die Strommmessung"),
				new ObjektVariable("AR", new ZPParser.ZPAmpereR(),
						"Amperemeter für die Strommmessung in Rückwärtsrichtung"),
				new ObjektVariable("V", new ZPParser.ZPVolt(), "Voltmeter für die Spannungsmessung"),
				new ObjektVariable("VR", new ZPParser.ZPVoltR(),
						"Voltmeter für die Spannungsmessung in Rückwärtsrichtung"),

				new ObjektVariable("Lamp", new GSParser.ZPLamp(), "Glühbirne, Lampe"), new ObjektVariable("X",
						new GSParser.ZPLamp(), "Glühbirne, Lampe"),
				new ObjektVariable("S", new GSParser.ZPSchliesser(), "Schließender Schaltkontakt"),
				new ObjektVariable("O", new GSParser.ZPOeffner(), "Öffnender Schaltkontakt"),

				new Function("Par", new ZPParallel(), "Parallelschaltung"), // Parallelschaltung
				new Function("Ser", new ZPSerie(), "Serienschaltung"), // Serienschaltung

				new Function("B", new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"), // Brückenschaltung
																								// B(Z1,Z2,Z3,Z4,Z5)
				new Function("BS", new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"), // Brückenschaltung
																							// B(Z1,Z2,Z3,Z4,Z5)

				new Function("DS", new DSstern(), "Drehstrom Stern ohne N DS(Z1,Z2,Z3)"), // DS(Z1,Z2,Z3)
																							// reine
																							// Sterschaltung
				new Function("DSE", new DSsternE(),
						"Drehstrom Stern ohne N DS(Z1,Z2,Z3) mit Sternpunktsspannung"), // reine
																						// Sternschaltung
																						// mit
																						// Sternpunktspannung
				new Function("DSN", new DSsternN(),
						"Drehstrom Stern mit  N DS(Z1,Z2,Z3) oder DS(Z1,Z2,Z3,ZN)"), // DS(Z1,Z2,Z3,ZN)
																						// Sternschaltung
																						// mit
																						// vier
																						// Zweipolen
				new Function("DSNE", new DSsternNE(),
						"Drehstrom Stern mit  N DS(Z1,Z2,Z3) oder DS(Z1,Z2,Z3,ZN) mit Sternpunktsspannung"), // Sternschaltung
																												// mit
																												// N
																												// und
																												// Sternpunktspannung
				new Function("DD", new DSdreieck(), "Drehstrom Dreieck DD(Z12,Z23,Z31)"), // Dreieck
				new Function("N3", new DSN3(), "Drehstromnetz 3-Leiter Netz N3(U12,U23,U31) odr N3()"), // 3-Leiter-Netz
				new Function("DSU", new DSU(), "Drehstrom-4-Leiter-Netz mit Einzelspannungsquellen DSU(U1,U2,U3) oder DSU()"), // 4-Leiter-Netz
				new Function("N", new DSN4(), "Drehstrom-4-Leiter-Netz N(U1,U2,U3) oder N()"), // 4-Leiter-Netz
				new Function("N4", new DSN4(), "Drehstrom-4-Leiter-Netz N4(U1,U2,U3) oder N4()"), // 4-Leiter-Netz

				new Function("DZ", new DSimpedanz(), "Drehstrom Serienimpeanz im Leiter DZ(Z1,Z2,Z3,ZN)") // Impedanz
																										// im
																										// Leiter
		);

	}

	/**
	 * Schaltung bauen und Parameter setzen; der erste durch ";" getrennte Teil ist
	 * die Schaltung, die weiteren Teile sind Schaltungsparameter
	 * 
	 * @throws Exception
	 */
	public DSSchaltung parseDSSchaltung(String s) throws Exception {
		// Input "DS(R,R,R);p1" gives ts = {"DS(R,R,R)", "p1"}, and an input with no ";" gives a
		// single part. String.split drops trailing empty parts.
		String[] ts = s.split(";");
		Element e = parse(ts[0]); // nur die Schaltung parsen
		// A null parse result becomes a RuntimeException that contains the full input text.
		if (e == null)
			throw new RuntimeException(s + " kann nicht geparst werden!");
		DSSchaltung ret = new DSSchaltung(e);
		// Test-Bedingungen setzen
		ret.setSchaltungsParameter(ts);

		return ret;
	}

}
