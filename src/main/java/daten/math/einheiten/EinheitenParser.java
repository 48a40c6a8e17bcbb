/*
 * Builds and runs a formula parser for physical unit expressions such as kg*m/s^2. A single static
 * instance is filled at class load with base, derived and non-SI units and with named dimensions.
 * Each unit with a non-empty symbol is registered as a parser variable under each of its allowed
 * prefixes, and each dimension is filed in a table keyed by its SI string. Parsing tokenizes the
 * text with the base Parser and rewrites the tokens in reduce. It then yields a tree of the nested
 * Parseable classes, whose getEinheit calls combine the units recursively. The static entry points
 * go through ParserCache when one exists and otherwise through the static instance.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumber;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcWert;
import daten.math.calculate.ParserCache;
import daten.math.parser.Element;
import daten.math.parser.FormelParserException;
import daten.math.parser.Klammer;
import daten.math.parser.ObjektVariable;
import daten.math.parser.Operator;
import daten.math.parser.OperatorInfix;
import daten.math.parser.Parser;
import daten.math.parser.Variable;
import daten.math.parser.Whitespace;
import daten.math.parser.parse.Parseable;
import daten.math.parser.parse.ParserFunction;
import daten.math.parser.parse.ParserKlammer;
import daten.math.parser.parse.ParserWert;

import java.util.Hashtable;
import java.util.Vector;

public class EinheitenParser extends Parser {
		
	/**
	 * Created during class initialization. Because the unit fields below are declared after it
	 * without initializers, the values setSIParser assigns to them stay in place; giving them
	 * initializers would overwrite those values once this line has run.
	 */
	private static final EinheitenParser SI_PARSER = setSIParser();
	
	/**
	 * Base units assigned by setSIParser and kept as protected fields so subclasses can build on
	 * them.
	 */
	protected static BasisEinheit m;
	protected static BasisEinheit kg;
	protected static BasisEinheit s;
	protected static BasisEinheit A;
	protected static BasisEinheit K;
	protected static BasisEinheit mol;
	protected static BasisEinheit cd;
	/**
	 * Tonne, assigned by setSIParser after the base units.
	 */
	protected static GrundEinheit t;
	
	
	/**
	 * Builds the SI instance in three phases: declare units and dimensions into the lists,
	 * register each unit and prefix as a parser variable, then file each dimension by SI string.
	 * Declarations must come after the units they use, e.g. Watt is built from Newton.
	 * Registration order also decides which unit keeps a name that two units produce, since
	 * registerVariable keeps the first.
	 */
	private static EinheitenParser setSIParser() {
		EinheitenParser parser = new EinheitenParser();
		/**
		 * nun werden die Einheiten eingetragen
		 */
		m = new BasisEinheit("l","Länge","m","Meter",EinheitenVielfache.SI.Meter);
		kg = new BasisEinheit("m","Masse","g","Gramm",EinheitenVielfache.SI.k,0.001,EinheitenVielfache.SI.Gramm);
		s = new BasisEinheit("t","Zeit","s","Sekunde");
		A = new BasisEinheit("I","Stromstärke","A","Ampere");
		K = new BasisEinheit("T","Temperatur","K","Kelvin",EinheitenVielfache.SI.NurEINS); //da Kelvin nur den Präfix EINS zulässt
		mol = new BasisEinheit("N","Stoffmenge","mol","Mol");
		cd = new BasisEinheit("J","Lichtstärke","cd","Candela");
		// Each base unit goes into both lists: basiseinheiten for the prefix registration loop,
		// and dimensions for the dimension table and the symbol lookups.
		parser.basiseinheiten.add(m);
		parser.dimensions.add(m.getDimension());
		parser.basiseinheiten.add(kg);
		parser.dimensions.add(kg.getDimension());
		parser.basiseinheiten.add(s);
		parser.dimensions.add(s.getDimension());
		parser.basiseinheiten.add(A);
		parser.dimensions.add(A.getDimension());
		parser.basiseinheiten.add(K);
		parser.dimensions.add(K.getDimension());
		parser.basiseinheiten.add(mol);
		parser.dimensions.add(mol.getDimension());
		parser.basiseinheiten.add(cd);
		parser.dimensions.add(cd.getDimension());
		
		//abgeleitete Einheiten der Basiseinheiten
		GrundEinheit rad;
		//erste Basiseinheit ist der Winkel
		parser.grundeinheiten.add(rad = new GrundEinheit(Einheit.WINKEL.getDimension(),"","Radiant", EinheitenVielfache.SI.EINS,1,Einheit.WINKEL,"",EinheitenVielfache.SI.EINS));
		// Angle units carry their factor to the radian, e.g. one degree is pi/180, about 0.01745
		// rad.
		parser.grundeinheiten.add(new WinkelEinheit("°","Grad",Math.PI/180,"^{\\,\\circ}"));
		parser.grundeinheiten.add(new WinkelEinheit("´","Bogenminute",Math.PI/(180*60),"'"));
		parser.grundeinheiten.add(new WinkelEinheit("´´","Bogensekunde",Math.PI/(180*3600),"''"));
		parser.grundeinheiten.add(new WinkelEinheit("pi","pi",Math.PI,"\\pi"));
		// The radian above has an empty symbol, so the registration loops skip it; it only serves
		// to build sr here and angular velocity and acceleration below.
		GrundEinheit sr =parser. addGrundEinheit("Omega","Raumwinkel","sr","Steradiant",EH(rad,rad),EH(),"\\Omega");
		
		// Time units scale the second by fixed factors: 86400 s is 24 h, 2592000 s is 30 days and
		// 31536000 s is 365 days. The single EINS prefix keeps them unprefixed.
		parser.addGrundEinheit(s.getDimension(),"h"  ,"Stunde",s,3600,EinheitenVielfache.SI.EINS);
		GrundEinheit min = parser.addGrundEinheit(s.getDimension(),"min","Minute",s,60,EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(s.getDimension(),"day","Tag",s,86400,EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(s.getDimension(),"month","Monat",s,2592000,EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(s.getDimension(),"year","Jahr",s,31536000,EinheitenVielfache.SI.EINS);
		PhysicalDimension D_V;
		//sonstige Zahlen
		parser.grundeinheiten.add(new EinheitDimensionslos("%","Prozent",0.01,"\\%"));
		parser.grundeinheiten.add(new EinheitDimensionslos("promille","Promille",0.001,"promille"));
		parser.grundeinheiten.add(new EinheitDimensionslos("ppm","parts per million",0.000001,"ppm"));
		parser.grundeinheiten.add(new EinheitdB("dB","Dezibel",20,"dB"));
		
		//Währungen 
		BasisEinheit Euro = new BasisEinheit("W","Währung","Euro","Euro","€",EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(Euro.getDimension(),"Eurocent"	,    "€cent",Euro,0.01,EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(Euro.getDimension(),"€"	,    "Euro",Euro,1.0,"€",EinheitenVielfache.SI.EINS);
		BasisEinheit Dollar = new BasisEinheit("X","Währung2","Dollar","Dollar","\\$",EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(Dollar.getDimension(),"$"	,    "Dollar",Dollar,1.0,"\\$",EinheitenVielfache.SI.EINS);
		
		
		parser.basiseinheiten.add(Euro);
		parser.dimensions.add(Euro.getDimension());
		parser.basiseinheiten.add(Dollar);
		parser.dimensions.add(Dollar.getDimension());
		
		//mechanische Einheiten
		GrundEinheit N = parser.addGrundEinheit("F","Kraft","N","Newton",EH(kg,m),EH(s,s));
		GrundEinheit W = parser.addGrundEinheit("P","Leistung","W","Watt",EH(N,m),EH(s));
		//Elektrische Einheiten
		GrundEinheit V = parser.addGrundEinheit("U","Spannung","V","Volt",EH(W),EH(A));
		// VAr and var are two spellings, registered as separate variables with the same
		// definition.
		parser.addGrundEinheit("Q","Blindleistung","VAr","Volt-Ampere-Reaktiv",EH(V,A),EH());
		parser.addGrundEinheit("Q","Blindleistung","var","Volt-Ampere-Reaktiv",EH(V,A),EH());
		parser.addGrundEinheit("S","Scheinleistung","VA","Volt-Ampere",EH(V,A),EH());
		GrundEinheit Ohm = parser.addGrundEinheit("R","Widerstand","Ohm","Ohm",EH(V),EH(A),"\\Omega");
		parser.addGrundEinheit("Q","Ladung","C","Coulomb",EH(A,s),EH());
		GrundEinheit S  = parser.addGrundEinheit("G","Leitwert","S","Siemens",EH(),EH(Ohm));
		//Druckeinheiten
		GrundEinheit Pa = parser.addGrundEinheit("p","Druck","Pa","Pascal",EH(N),EH(m,m));
		
		//elektrische Feldgrößen
		GrundEinheit H = parser.addGrundEinheit("L","Induktivität","H","Henry",EH(Ohm,s),EH());
		GrundEinheit F = parser.addGrundEinheit("C","Kapazität","F","Farad",EH(A,s),EH(V));
		parser.addGrundEinheit("B","magnetische Induktion","T","Tesla",EH(V,s),EH(m,m));
		//sonstige Größen
		parser.addGrundEinheit("f","Frequenz","Hz","Herz",EH(),EH(s));
		parser.addGrundEinheit("BR","Baudrate","Bd","Baud",EH(),EH(s));
		GrundEinheit J = parser.addGrundEinheit("W","Arbeit","J","Joule",EH(W,s),EH());
		GrundEinheit Wb = parser.addGrundEinheit("Phi","magnetischer Fluss","Wb","Weber",EH(V,s),EH());
		GrundEinheit lm = parser.addGrundEinheit("I","Lichtstrom","lm","Lumen",EH(cd,sr),EH());
		parser.addGrundEinheit("L","Beleuchtungsstärke","lx","Lux",EH(lm),EH(m,m));
		parser.addGrundEinheit("Ra","Radioaktivität","Bq","Becquerel",EH(),EH(s));
		parser.addGrundEinheit("Ed","Energiedosis","Gy","Gray",EH(J),EH(kg));
		parser.addGrundEinheit("Da","Äquivalenzdosis","Sv","Sievert",EH(J),EH(kg));
		parser.addGrundEinheit("Kat","Katalytische Aktivität","kat","Katal",EH(mol),EH(s));
		// Revolutions per minute are one over the minute defined above, restricted to the
		// unprefixed form.
		parser.addGrundEinheit("n","Drehzahl","Upm","Umdrehungen pro Minute",EH(),EH(min),EinheitenVielfache.SI.EINS);
		
		
		//die Einheiten die nicht dem SI-System entsprechen
		//Längeneinheiten
		parser.addGrundEinheit(m.getDimension(),"inch"	,    "Zoll",m,   .0254,EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(m.getDimension(),"th"	,"tausendstel Zoll",m,.00002540,EinheitenVielfache.SI.EINS);
		parser.addGrundEinheit(m.getDimension(),"mil"	,"tausendstel Zoll",m,.00002540,EinheitenVielfache.SI.EINS);
		//magnetischer Fluss
		parser.addGrundEinheit(Wb.getDimension(),"Mx","Maxwell",Wb,1E-8);
		
		
		// Byte and Bit are dimensionless and take the tausenderGanz prefix list.
		parser.addGrundEinheit(Einheit.EINS.getDimension(), "Byte", "Byte", Einheit.EINS,1.0,EinheitenVielfache.SI.tausenderGanz);
		parser.addGrundEinheit(Einheit.EINS.getDimension(), "Bit" , "Bit" , Einheit.EINS,1.0,EinheitenVielfache.SI.tausenderGanz);
		/**
		 * Dimensionen
		 */
		Einheit mm = m.getEinheitMitPrefix(EinheitenVielfache.SI.m);
		// addDimension names a quantity through an unnamed derived unit that is not registered as
		// a variable, so a dimension symbol such as H here does not replace the Henry variable of
		// the same name.
		parser.addDimension("H","magnetische Feldstärke",EH(A),EH(m));
		parser.addDimension("E","elektrische Feldstärke",EH(V),EH(m)); 
		parser.addDimension("D","elektrische Flussdichte",EH(A,s),EH(m,m));
		parser.addDimension("A","Fläche",EH(m,m),EH());
		// rho is declared twice, here and for density. getSIDimension with a unit tells them apart
		// by SI string, while the symbol-only lookups return this first one for rho.
		parser.addDimension("rho","spezifischer Widerstand","\\rho",EH(Ohm,mm,mm),EH(m));
		parser.addDimension("gamma","spezifischer Leitwert","\\gamma",EH(S,m),EH(m,m));
		parser.addDimension("mu","magnetische Permeabilität","\\mu",EH(V,s),EH(A,m));
		parser.addDimension("epsilon","elektrische  Permittivität","\\epsilon",EH(A,s),EH(V,m));

	    parser.addDimension("Rs","Widerstandsbelag","R'",EH(Ohm),EH(m));
	    parser.addDimension("Ls","Induktivitätsbelag","L''",EH(H),EH(m));
	    parser.addDimension("Cs","Kapazitätsbelag","C'",EH(F),EH(m));
	    parser.addDimension("Gs","Leitwertsbelag","G''",EH(S),EH(m));

        // Dimensionen aus der Mechanik und Wärmelehre
		parser.addDimension("M","Drehmoment",EH(N,m),EH());
		// The volume dimension is kept because the litre is defined from its unit.
		D_V = parser.addDimension("V","Volumen",EH(m,m,m),EH());
		parser.addDimension("v","Geschwindigkeit",EH(m),EH(s));
		parser.addDimension("a","Beschleunigung",EH(m),EH(s,s));
		parser.addDimension("omega","Winkelgeschwindigkeit","\\omega",EH(rad),EH(s));
		parser.addDimension("alpha","Winkelbeschleunigung","\\alpha",EH(rad),EH(s,s));
		parser.addDimension("p","Impuls",EH(N,s),EH());
		parser.addDimension("rho","Dichte","\\rho",EH(kg),EH(m,m,m));
		parser.addDimension("Y","Wichte",EH(N),EH(m,m,m));
		parser.addDimension("E","Elastizitätsmodul",EH(N),EH(m,m));
		parser.addDimension("mu","Dynamische Viskosität","\\mu",EH(N,s),EH(m,m));
		parser.addDimension("v","kinematische Viskosität",EH(m,m),EH(s));
		parser.addDimension("J","Trägheitsmoment",EH(kg,m,m),EH());
		parser.addDimension("W","Widerstandsmoment",EH(m,m,m),EH());
		parser.addDimension("sigma","mechanische Spannung","\\sigma",EH(N),EH(m,m));

		parser.addDimension("Rth","thermischer Widerstand","R_{th}",EH(K),EH(W));
		// The numerator of the specific heat capacity is kJ, the kilo-prefixed Joule.
		parser.addDimension("c","spezifische Wärmekapazität",EH(J.getEinheitMitPrefix(EinheitenVielfache.SI.k)),EH(kg,K));
		parser.addDimension("C","Wärmekapazität",EH(J),EH(K));
		
		// Degrees Celsius map to Kelvin with factor 1 and an offset of 273.15, hence the offset
		// variant.
		parser.addGrundEinheitOffset(K.getDimension(),"°C","Grad Celsius",K,1,273.15,"^{\\,\\circ}C",EinheitenVielfache.SI.EINS);
		// 1 l = 0.001 of the m³ unit behind the volume dimension.
		GrundEinheit l = parser.addGrundEinheit(D_V,"l","Liter",D_V.getGrundEinheit(),.001,EinheitenVielfache.SI.Liter);
		// Tonne is 1000 times the kilogram base unit and is stored in the static field t.
		t = parser.addGrundEinheit(kg.getDimension(),"t","Tonne",kg,1000,EinheitenVielfache.SI.tausender);
		parser.addGrundEinheit(Pa.getDimension(),"bar","Bar",Pa,100000,EinheitenVielfache.SI.tausender);
		parser.einheiten.add(l);
		/**
		 * Jetzt werden alle vorher eingetragenen Einheiten zusammengefasst
		 * und in Variablen umgewandelt
		 */
		//erst die Basiseinheiten
		for (GrundEinheit e : parser.basiseinheiten) {
			// A prefix list with more than one entry is replaced by all SI prefixes, so a list
			// such as tausender only restricts registration when it has exactly one entry. An
			// empty list (Maxwell) takes all SI prefixes as well.
			EinheitenVielfache[] vielfaches = e.getVielfache().length!=1 ? EinheitenVielfache.SI.all : e.getVielfache();
			// Each allowed prefix yields its own Einheit, registered under that unit's string
			// form.
			for (EinheitenVielfache ev : vielfaches) {
				Einheit eh = e.getEinheitMitPrefix(ev);
				// Units with an empty symbol, such as the radian, are not registered.
				if (e.getZeichen().length()>0) parser.registerVariable(eh);
			}
		}
		//dann die abgeleiteten Einheiten
		for (GrundEinheit e : parser.grundeinheiten) {
			// Derived units are registered after the base units, so a name that a base unit
			// already took is rejected by registerVariable.
			EinheitenVielfache[] vielfaches = e.getVielfache().length!=1 ? EinheitenVielfache.SI.all : e.getVielfache();
			for (EinheitenVielfache ev : vielfaches) {
				@SuppressWarnings("unused")
				String name = "" + ev.getBezeichner() + e.getZeichen();
				Einheit eh = e.getEinheitMitPrefix(ev);
				if (e.getZeichen().length()>0) parser.registerVariable(eh);
			}
		}
		//dann die Dimensionen
		for (PhysicalDimension d: parser.dimensions) {
			// Dimensions are filed last, once every dimension and its unit exist.
			parser.registerDimension(d);
		}
		
		return parser;
	}
	
	/**
	 * Stores the unit under its string form and registers an ObjektVariable of that name whose
	 * parseable is a fresh EinheitVariable. An empty name, or a name already in einheitenHash, is
	 * only reported on standard output, so the first unit registered under a name keeps it.
	 */
	private void registerVariable(Einheit eh) {
		String e = eh.toString();
		if (e.length()<1) {
			System.out.println("Einheit ohne Namen kann nicht registriert werden!");
			return;
		}
		if (einheitenHash.containsKey(e)) {
			System.out.println("Einheit "+e+" wurde schon registriert!!");
		}
		else {
			einheitenHash.put(e,eh);
			register(new ObjektVariable(e, new EinheitVariable(),e));
		}
	}
	
	/**
	 * Groups dimensions by the SI string of their unit, so every dimension whose unit gives the
	 * same SI string lands in one vector. getSIDimension later picks within such a vector by
	 * formula symbol.
	 */
	private void registerDimension(PhysicalDimension d) {
		String s = d.getGrundEinheit().getSIString();
		if (dimensionHash.containsKey(s)) {
			dimensionHash.get(s).add(d);
		}
		else {
			Vector<PhysicalDimension> dv = new Vector<PhysicalDimension>();
			dv.add(d);
			dimensionHash.put(s, dv);
		}
	}
	
	/**
	 * Varargs helper that turns a list of units into an array; EH() gives an empty array, meaning
	 * no factor on that side.
	 */
	protected static Einheit[] EH(Einheit ... eh) {
		return eh;
	}
	
	/**
	 * Defines a named derived unit with its own new dimension, prefix EINS and the default
	 * tausender prefix list.
	 */
	private GrundEinheit addGrundEinheit(String dimensionsZeichen, String dimensionsName, String zeichen, String Bezeichnung, Einheit[] mult, Einheit[] div) {
		EinheitAbgeleitet eh = new EinheitAbgeleitet(mult,div);
		GrundEinheit e = new GrundEinheit(dimensionsZeichen,dimensionsName,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,eh.getFaktor(),eh,EinheitenVielfache.SI.tausender);
		grundeinheiten.add(e);
		dimensions.add(e.getDimension());
		return e;
	}
	
	/**
	 * Same, with an explicit prefix list, e.g. Upm restricted to EINS.
	 */
	private GrundEinheit addGrundEinheit(String dimensionsZeichen, String dimensionsName, String zeichen, String Bezeichnung, Einheit[] mult, Einheit[] div, EinheitenVielfache ... vielfache) {
		EinheitAbgeleitet eh = new EinheitAbgeleitet(mult,div);
		GrundEinheit e = new GrundEinheit(dimensionsZeichen,dimensionsName,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,eh.getFaktor(),eh,vielfache);
		grundeinheiten.add(e);
		dimensions.add(e.getDimension());
		return e;
	}

	
	/**
	 * Same as the first variant, with a separate TeX form.
	 */
	private GrundEinheit addGrundEinheit(String dimensionsZeichen, String dimensionsName, String zeichen, String Bezeichnung, Einheit[] mult, Einheit[] div, String tex) {
		EinheitAbgeleitet eh = new EinheitAbgeleitet(mult,div);
		GrundEinheit e = new GrundEinheit(dimensionsZeichen,dimensionsName,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,eh.getFaktor(),eh,tex,EinheitenVielfache.SI.tausender);
		grundeinheiten.add(e);
		dimensions.add(e.getDimension());
		return e;
	}
	
	/**
	 * Adds a unit to an existing dimension as a multiple of a given unit, e.g. the hour as 3600 s.
	 * Unlike the overloads above, it adds no new dimension, and the symbol doubles as the TeX
	 * form.
	 */
	private GrundEinheit addGrundEinheit(PhysicalDimension dimension, String zeichen, String Bezeichnung, Einheit SIEinheit, double faktor,EinheitenVielfache... vielfache) {
		GrundEinheit e = new GrundEinheit(dimension,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,faktor,SIEinheit,zeichen,vielfache);
		grundeinheiten.add(e);
		return e;
	}

	/**
	 * Variant with a separate TeX form instead of reusing the symbol.
	 */
	private GrundEinheit addGrundEinheit(PhysicalDimension dimension, String zeichen, String Bezeichnung, Einheit SIEinheit, double faktor,String tex,EinheitenVielfache... vielfache) {
		GrundEinheit e = new GrundEinheit(dimension,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,faktor,SIEinheit,tex,vielfache);
		grundeinheiten.add(e);
		return e;
	}

	/**
	 * Unit with an offset besides the factor, as used for degrees Celsius; the symbol doubles as
	 * the TeX form.
	 */
	private GrundEinheit addGrundEinheitOffset(PhysicalDimension dimension, String zeichen, String Bezeichnung, Einheit SIEinheit, double faktor,double offset, EinheitenVielfache... vielfache) {
		GrundEinheitOffset e = new GrundEinheitOffset(dimension,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,faktor,offset,SIEinheit,zeichen,vielfache);
		grundeinheiten.add(e);
		return e;
	}
	
	/**
	 * Offset variant with a separate TeX form.
	 */
	private GrundEinheit addGrundEinheitOffset(PhysicalDimension dimension, String zeichen, String Bezeichnung, Einheit SIEinheit, double faktor,double offset,String tex, EinheitenVielfache... vielfache) {
		GrundEinheitOffset e = new GrundEinheitOffset(dimension,zeichen,Bezeichnung,EinheitenVielfache.SI.EINS,faktor,offset,SIEinheit,tex,vielfache);
		grundeinheiten.add(e); 
		return e;
	}
	
	/**
	 * Names a quantity whose unit is built from mult and div. The unnamed unit goes to einheiten
	 * and the dimension to dimensions; neither becomes a parser variable.
	 */
	private PhysicalDimension addDimension(String dimensionsZeichen, String dimensionsName, Einheit[] mult, Einheit[] div) {
		Einheit e = new EinheitAbgeleitet(mult,div);
		einheiten.add(e);
		PhysicalDimension d = new PhysicalDimension(dimensionsZeichen,dimensionsName,e);
		dimensions.add(d);
		return d;
	}
	
	private PhysicalDimension addDimension(String dimensionsZeichen, String dimensionsName, String tex, Einheit[] mult, Einheit[] div) {
		Einheit e = new EinheitAbgeleitet(mult,div);
		einheiten.add(e);
		PhysicalDimension d = new PhysicalDimension(dimensionsZeichen,dimensionsName,e,tex);
		dimensions.add(d);
		return d;
	}
	
	/**
	 * Parses the unit text with this instance, then looks the dimension up in the static SI table.
	 */
	public PhysicalDimension getDimension(String Formelzeichen,String einheit) {
		return getSIDimension(Formelzeichen,parseEinheitWithoutCache(einheit));
	}
	
	/**
	 * Static variant that parses the unit text through parseSIEinheit, and so through the cache
	 * when one exists.
	 */
	public static PhysicalDimension getSIDimension(String Formelzeichen,String einheit) {
		
		return getSIDimension(Formelzeichen,parseSIEinheit(einheit));
	}
	
	/**
	 * Finds a dimension by formula symbol alone. It tries an exact match first, then the first
	 * dimension in registration order whose symbol is a prefix of the argument, so a symbol like
	 * U1 is resolved by prefix. Returns null when neither search succeeds.
	 */
	public PhysicalDimension getDimension(String Formelzeichen) {
		for (PhysicalDimension d : dimensions) {
			if (Formelzeichen.equals(d.getFormelZeichen())) return d;
		}
		for (PhysicalDimension d : dimensions) {
			if (Formelzeichen.startsWith(d.getFormelZeichen())) return d;
		}
		return null;
	}
	
	
	/**
	 * Same two-step symbol search, over the static instance's dimensions.
	 */
	public static PhysicalDimension getSIDimension(String Formelzeichen) {
		
		for (PhysicalDimension d : SI_PARSER.dimensions) {
			if (Formelzeichen.equals(d.getFormelZeichen())) return d;
		}
		for (PhysicalDimension d : SI_PARSER.dimensions) {
			if (Formelzeichen.startsWith(d.getFormelZeichen())) return d;
		}
		return null;
	}
	
	/**
	 * Looks up all dimensions sharing the unit's SI string, returning null when there are none. A
	 * single candidate is returned without checking the symbol; with several, the symbol decides
	 * by exact match, then by prefix match.
	 */
	public static PhysicalDimension getSIDimension(String Formelzeichen,Einheit einheit) {
		String SIS = einheit.getSIString();
		
		Hashtable<String, Vector<PhysicalDimension>> dims = SI_PARSER.dimensionHash;
		
		Vector<PhysicalDimension> dv = dims.get(SIS);
		if (dv == null) return null;
		if (dv.size() == 1) return dv.get(0);
		if (dv.size() < 1) return null;
		for (PhysicalDimension d : dv) {
			if (Formelzeichen.equals(d.getFormelZeichen())) return d;
		}
		for (PhysicalDimension d : dv) {
			if (Formelzeichen.startsWith(d.getFormelZeichen())) return d;
		}
		return null;
	}
	
	
	
	/**
	 * Dimensions in registration order; the symbol lookups scan it, so order decides prefix
	 * matches and repeated symbols.
	 */
	private Vector<PhysicalDimension> dimensions =new Vector<PhysicalDimension>();
	/**
	 * Base units, registered before all others.
	 */
	private Vector<BasisEinheit> basiseinheiten=new Vector<BasisEinheit>();
	/**
	 * Named derived and non-SI units, registered after the base units.
	 */
	private Vector<GrundEinheit> grundeinheiten=new Vector<GrundEinheit>();
	/**
	 * Unnamed units built by addDimension, plus the litre.
	 */
	private Vector<Einheit> einheiten=new Vector<Einheit>();
	/**
	 * Registered name to unit, read by EinheitVariable.getEinheit while parsing.
	 */
	private Hashtable<String, Einheit> einheitenHash=new Hashtable<String, Einheit>();
	/**
	 * SI string to the dimensions with that SI form, filled by registerDimension.
	 */
	protected Hashtable<String, Vector<PhysicalDimension>> dimensionHash = new  Hashtable<String, Vector<PhysicalDimension>>();
	
	
	/**
	 * Configures the base Parser for unit text. Word characters are letters, ° and the apostrophe,
	 * and hex, binary and octal literals are switched off. Only brackets, ^, *, / and the two
	 * implicit multiplications are registered, with the precedence values passed to the base
	 * parser; each operator's parseable computes a unit, not a number.
	 */
	public EinheitenParser() {
		super();
		wortzeichen="a-zA-Z°\\'"; 
		hexNumbers = false;
		binNumbers = false;
		octNumbers = false;
		setVariableClass(new EinheitVariable());
		setWertClass(new EinheitWert());
		register(	new Klammer("(",")",new EinheitKlammer(),"normale Klammer"),
					new OperatorInfix("^","pow", Operator.ASSOZIATIV.LINKS,90,new Pow(),"Potenzfunktion x^y"),
					new OperatorInfix("*",             45,new Mul(),"Multiplikation"),
					new OperatorInfix(".*.",           45,new Mul(),"Multiplikation von Variablen ohne Multiplikationszeichen"),
					new OperatorInfix(".blank.",       25,new Mul(),"Multiplikation von Variablen welche nur durch blank getrennt sind"),
					new OperatorInfix("/",             35,new Div(),"Division")
				);
	}
	
	/**
	 * Parses a unit with this instance without caching; null or empty text means the dimensionless
	 * unit. The root element's parseable is cast to EinheitCalcable, and its getEinheit evaluates
	 * the whole tree recursively.
	 */
	public Einheit parseEinheitWithoutCache(String e) {
		if (e == null) return Einheit.EINS;
		if (e.length()<1) return Einheit.EINS;
		
		Element pe = parse(e);
		
		// A failed parse, or input that is only whitespace, ends in an exception naming the text.
		if (pe == null || pe instanceof Whitespace) throw new RuntimeException("Einheit "+e+" kann nicht geparst werden!");
		Parseable p = pe.getParseableObject();
		EinheitCalcable ec = (EinheitCalcable) p;
		Einheit ret = ec.getEinheit();
		return ret;
	}
	
	/**
	 * Parses directly with the static SI instance, bypassing ParserCache.
	 */
	public static Einheit parseSIEinheitWithoutCache(String e) {
		return SI_PARSER.parseEinheitWithoutCache(e);
	}
	
	
	@Override
	protected Element reduce(Vector<Element> tokens) throws NumberFormatException {
		// Numbers in a unit must be whole or rational. A double passes only when it equals its
		// long value, so 2.0 is accepted and 2.5 rejected; any other value type is rejected.
		for (int i=0;i<tokens.size();i++) {
			if (tokens.get(i) instanceof CalcWert) {
				CalcWert w = (CalcWert) tokens.get(i);
				if (w.getWert() instanceof CalcDouble) {
					CalcNumber x = (CalcNumber) w.getWert(); 
					if (x.toDouble() != x.toLong()) throw new RuntimeException("In einer Einheit sind nur ganze Zahlen erlaubt!"); 
				}
				else
					if ((w.getWert() instanceof CalcLong)) {
						//alles ok hier				
					}
					else
						if (w.getWert() instanceof CalcRational) {
							//alles ok auch hier				
						}
					else throw new RuntimeException("In einer Einheit sind nur ganze Zahlen erlaubt!"); 
			}
		}
		
		//jetzt wird nach einer Variable mit folgender Zahl oder Klammer geschaut und ein ^ eingefügt
		for (int i=0;i<tokens.size()-1;i++) {
			// A variable followed directly by a bracket or number gets a copied ^ inserted between
			// them, so the tokens of m 2 become m ^ 2. The next pass sees the inserted operator at
			// i+1, which is not a variable, so nothing is inserted twice.
			if (tokens.get(i) instanceof  Variable) {
				if (tokens.get(i+1) instanceof Klammer || tokens.get(i+1) instanceof CalcWert) {
					if (getElement("^") != null) {
						Operator op = (Operator) getElement("^").copy();
						tokens.insertElementAt(op, i+1);
					}
				}
			}
		}
		// A bracket holding only a number is replaced by that number, so m(2) ends as m ^ 2 and a
		// bracketed exponent reaches Pow as a value, not as a bracket.
		for (int i=0;i<tokens.size();i++) {
			if (tokens.get(i) instanceof Klammer) {
				Klammer k = (Klammer) tokens.get(i);
				if (k.getArgument() instanceof CalcWert) {
					tokens.set(i, k.getArgument());
				}
			}
		}
		return super.reduce(tokens);
	}
	
	/**
	 * Trims the text and strips one pair of enclosing single quotes, so 'm/s' becomes m/s. It then
	 * uses ParserCache if one exists, else parses directly with the SI instance.
	 */
	public static Einheit parseSIEinheit(String eh) {
		if (eh == null) return Einheit.EINS;
		eh = eh.trim();
		if (eh.startsWith("'") && eh.endsWith("'")) eh = eh.substring(1, eh.length()-1);
		ParserCache cache = ParserCache.getCache();
		if (cache == null) return parseSIEinheitWithoutCache(eh);
		return cache.getEinheit(eh);
	}

	
	/**
	 * Returns the SI table itself, not a copy.
	 */
	public static Hashtable<String, Vector<PhysicalDimension>> getSIdimensionHash() {
		return SI_PARSER.dimensionHash;
	}
	/**
	 * Each getter builds a new vector, so callers can change it without touching the parser's
	 * lists; the unit objects themselves are shared.
	 */
	public Vector<Einheit> getBasisEinheiten() {
		Vector<Einheit> ret = new Vector<Einheit>();
		for (GrundEinheit e: basiseinheiten) ret.add(e);
		return ret;
	}
	public Vector<Einheit> getGrundEinheiten() {
		Vector<Einheit> ret = new Vector<Einheit>();
		for (GrundEinheit e: basiseinheiten) ret.add(e);
		for (GrundEinheit e: grundeinheiten) ret.add(e);
		return ret;
	}
	/**
	 * Base, derived and unnamed units, in that order.
	 */
	public Vector<Einheit> getAlleEinheiten() {
		Vector<Einheit> ret = new Vector<Einheit>();
		for (GrundEinheit e: basiseinheiten) ret.add(e);
		for (GrundEinheit e: grundeinheiten) ret.add(e);
		for (Einheit e: einheiten) ret.add(e);
		return ret;
	}

	public Vector<PhysicalDimension> getDimensions() {
		Vector<PhysicalDimension> ret = new Vector<PhysicalDimension>();
		for (PhysicalDimension d: dimensions) {
			ret.add(d);
		}
		return ret;
	}
	
	
	/**
	 * Parseable for each registered unit name. It is an inner class so getEinheit can read the
	 * enclosing parser's einheitenHash, and getNewElement hands each element its own instance
	 * because each holds its own parser element.
	 */
	public final class EinheitVariable implements Parseable,EinheitCalcable {
		
		
		protected Element parserElement;
		
		
		@Override
		public Parseable getNewElement() {
			return new EinheitVariable();
		}

		@Override
		public String getParserString() {
			// Debug form: V(...) for a plain variable, OV(...) for an object variable, and V when
			// nothing is set.
			if (parserElement instanceof Variable) {
				Variable v = (Variable) parserElement;
				return "V("+v.getText()+")";
			}
			if (parserElement instanceof ObjektVariable) {
				ObjektVariable ov = (ObjektVariable) parserElement;
				return "OV("+ov.getText()+")";
			}
			return "V";
		}
		

		@Override
		public String toString() {
			return getParserString();
		}

		
		@Override
		public void checkElement(Element e) {
			// Accepts only variable elements.
			if (e instanceof ObjektVariable) return;
			if (e instanceof Variable) return;
			throw new RuntimeException("Element-Typ passt nicht zu ParserObjektVariable!");
		}

		@Override
		public void setParserElement(Element e) throws FormelParserException {
			if (e == null) throw new RuntimeException("Klasse des Werts passt nicht");
			
			parserElement = e;
		}

		@Override
		public Element getParserElement() {
			return parserElement;
		}
		
		@Override
		public Einheit getEinheit() {
			// A plain Variable means the name was never registered, which is an error. For an
			// ObjektVariable the value's full text is looked up first; otherwise the text beyond
			// the variable's name is read as an integer exponent. For example, value text m3 on
			// variable m gives m.pot(3). A non-numeric remainder or a missing base ends in the
			// same not-registered error, because the catch rethrows every failure with that
			// message.
			if (parserElement instanceof Variable) {
				Variable v = (Variable) parserElement;
				throw new RuntimeException("Die Grundeinheit "+v.getText()+" ist nicht registriert!");
			}
			if (parserElement instanceof ObjektVariable) {
				ObjektVariable ov = (ObjektVariable) parserElement;
				String index = ov.getWert().getText().substring(ov.getText().length());
				Einheit ret = einheitenHash.get(ov.getWert().getText());
				if (ret != null) return ret;
				try {
					int ind = Integer.parseInt(index);
					ret = einheitenHash.get(ov.getText());
					if (ret == null) throw new RuntimeException("Die Grundeinheit "+ov.getWert().getText()+" ist nicht registriert!");
					ret = ret.pot(ind);
					return ret;
				}
				catch (Exception e) {
					throw new RuntimeException("Die Grundeinheit "+ov.getWert().getText()+" ist nicht registriert!");
				}
			}
			throw new RuntimeException("Parserfehler bei der Objektvariable!");
		}
	}

	/**
	 * Parseable for numeric literals. As a unit it counts only as dimensionless one, while Pow and
	 * Div read its numerator and denominator directly.
	 */
	public static class EinheitWert extends ParserWert implements EinheitCalcable {
		
		@Override
		public String getParserString() {
			return parserElement.getWert().toString();
		}
		

		@Override
		public String toString() {
			return getParserString();
		}

		@Override
		public Einheit getEinheit() {
			// Builds a dimensionless unit of factor 1 from EINS, so the literal's value never
			// enters the unit.
			GrundEinheit ret =  new GrundEinheit(Einheit.EINS.dimension, Einheit.EINS.zeichen, Einheit.EINS.Bezeichnung, Einheit.EINS.prefix, 1, Einheit.EINS, Einheit.EINS.tex, EinheitenVielfache.SI.EINS);
			
			return ret;
		}
	
		/**
		 * Numerator: a long is returned as is and a rational gives its numerator; any other value
		 * throws.
		 */
		private long getZ() {
			CalcErgebnis w = parserElement.getWert();
			if (w instanceof CalcLong) return w.toLong();
			if (w instanceof CalcRational) return ((CalcRational)w).getZ();
			throw new RuntimeException("Hier sind nur Ganzzahlen zulässig!");
		}
		
		/**
		 * Denominator: 1 for a long and the rational's denominator otherwise.
		 */
		private long getN() {
			CalcErgebnis w = parserElement.getWert();
			if (w instanceof CalcLong) return 1;
			if (w instanceof CalcRational) return ((CalcRational)w).getN();
			throw new RuntimeException("Hier sind nur Ganzzahlen zulässig!");
		}
	}
	
	/**
	 * Bracket parseable; its unit is that of the enclosed expression.
	 */
	public static class EinheitKlammer extends ParserKlammer implements EinheitCalcable {
		
		
		@Override
		public String getParserString() {
			return "("+getParserElement()+")";
		}
		
		
		@Override
		public Einheit getEinheit() {
			return ((EinheitCalcable)argument).getEinheit();
		}
	
	}
	
	/**
	 * Common base of the operator parseables, all of which report F as their parser string.
	 */
	public static abstract class EinheitFunction extends ParserFunction { 
		@Override
		public String getParserString() {
			return "F"; 
		}
	}
	
	/**
	 * Handles ^. The exponent must be a numeric literal and the base must not be one. An exponent
	 * z/n is applied as pot(z) followed by sqrt(n), e.g. m^(3/2) becomes m.pot(3).sqrt(2), and
	 * with n = 1 only pot is used. Both parts are cast from long to int.
	 */
	public static class Pow extends EinheitFunction implements EinheitCalcable {
		
		@Override
		public String toString() {
			return arguments.get(0).toString()+"^"+arguments.get(1).toString();
		}
		
		@Override
		public Einheit getEinheit() {
			if (arguments.size()==2) {
				if (arguments.get(1) instanceof EinheitWert) {
					EinheitWert w = (EinheitWert) arguments.get(1);
					EinheitCalcable ec1	= (EinheitCalcable) arguments.get(0);
					Einheit e;
					if (ec1 instanceof EinheitWert) throw new RuntimeException("Potenz von Zahl ist keine Einheit!!");
					e = ec1.getEinheit();
					if (w.getN()==1) return e.pot((int)w.getZ());
					return e.pot((int)w.getZ()).sqrt((int)w.getN());
				}
				throw new RuntimeException("Als Potenzen sind nur Ganzzahlen zulässig!");
			}
			else throw new RuntimeException("Parameteranzahl der Potenz ist falsch"); 
		}
		
	}
	
	/**
	 * Handles * and both implicit multiplications. Any number operand is rejected, so 2*m fails
	 * while kg*m gives kg.mul(m).
	 */
	public static class Mul extends EinheitFunction implements EinheitCalcable {
		
		@Override
		public String toString() {
			return arguments.get(0).toString()+"*"+arguments.get(1).toString();
		}
		
		@Override
		public Einheit getEinheit() {
			if (arguments.size()==2) {
				EinheitCalcable ec1	= (EinheitCalcable) arguments.get(0);
				EinheitCalcable ec2	= (EinheitCalcable) arguments.get(1);
				Einheit e1,e2;
				if ((ec1 instanceof EinheitWert) || (ec2 instanceof EinheitWert)) throw new RuntimeException("Multiplikation von Zahl mit Einheit ist keine Einheit!!");
				e1 = ec1.getEinheit();
				e2 = ec2.getEinheit();
				return e1.mul(e2);
			}
			else throw new RuntimeException("Parameteranzahl der Multiplikation ist falsch"); 
		}
		
	}
	
	/**
	 * Handles /. A number divisor is rejected, and a number dividend is allowed only when it is
	 * exactly 1 (z = n = 1), so 1/s passes and 2/s fails.
	 */
	public static class Div extends EinheitFunction implements EinheitCalcable {
		
		
		@Override
		public String toString() {
			return arguments.get(0).toString()+"/"+arguments.get(1).toString();
		}

		@Override
		public Einheit getEinheit() {
			if (arguments.size()==2) {
				EinheitCalcable ec1	= (EinheitCalcable) arguments.get(0);
				EinheitCalcable ec2	= (EinheitCalcable) arguments.get(1);
				Einheit e1,e2;
				if (ec2 instanceof EinheitWert) throw new RuntimeException("Division von Einheit mit Zahl ist keine Einheit!!");
				if (ec1 instanceof EinheitWert) {
					EinheitWert e = (EinheitWert) ec1;
					long z=0,n=0; 
					try {
						 z = e.getZ();
						 n = e.getN();
					}
					catch (Exception ex) {
						throw new RuntimeException("Division von Zahl mit Einheit ist keine Einheit!!");
					}
					if (z != 1 || n != 1) throw new RuntimeException("Division von Zahl mit Einheit ist keine Einheit!!");
				}
				

				// For 1/s the dividend becomes the dimensionless one from EinheitWert, so the
				// result is that unit divided by s.
				e1 = ec1.getEinheit();
				e2 = ec2.getEinheit();
				return e1.div(e2);
			}
			else throw new RuntimeException("Parameteranzahl der Multiplikation ist falsch"); 
		}
		
	}

	
	/**
	 * Shared contract of all unit parseables, letting each operator ask its operands for their
	 * units without knowing their class.
	 */
	private interface EinheitCalcable {
		public Einheit getEinheit();
	}

}
