package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung.EQUAL_WITH_EH;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolSumme;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.FunctionParameter;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.einheiten.ZielEinheit.OPTMODE;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base for symbolic expressions. Numeric conversions throw here, so callers must check isNumeric()
 * or the concrete type before converting.
 */
public abstract class CalcSymbol extends CalcErgebnis {

	/**
	 * Result of a unit check: a verdict, the unit it found, an optional message and, for
	 * UNBEKANNT, the names of the unresolved variables.
	 */
	public static class EinheitsCheck
	{
		// gibt an ob die Einheiten stimmen können (im Fall OK) 
		// oder ob sie es nicht können (im Fall UNBEKANNT oder FALSCH)
		public enum RESULT { 
			// Einheitenkombination ergibt KEIN Ergebnis, d.h. etwas ist falsch.
			FALSCH,
			// gerechnet und Einheiten stimmen überein
			OK,
			// fehlende Einheiten oder Konstanten, daher kann nicht gerechnet werden
			UNBEKANNT
		};
		private final RESULT result;
		private final String unknownVars[];
		private final RechenEinheit einheit;
		// im Fall von UNBEKANNT oder FALSCH mit einer Fehlermeldung
		private final String msg;

		public RESULT getResult() {
			return result;
		}

		/**
		 * unknownVars is null for checks built by the public constructor, so call this only on
		 * UNBEKANNT results.
		 */
		public Vector<String> getUnknownVars() {
			Vector<String> ret = new Vector<String>();
			for (String s : unknownVars)
			{
				ret.add(s);
			}
			return ret;
		}

		public RechenEinheit getEinheit() {
			return einheit;
		}

		public String getMsg() {
			return msg;
		}
		/**
		 * Copies the list into an array. This is the only way to build an UNBEKANNT result.
		 */
		private EinheitsCheck(RESULT result, String msg, RechenEinheit einheit, Vector<String> unknownVars) {
			String uv[] = new String[unknownVars.size()];
			for (int i = 0 ; i < unknownVars.size() ; i++)
			{
				uv[i] = unknownVars.get(i);
			}
			this.result = result;
			this.einheit = einheit;
			this.unknownVars = uv;
			this.msg = msg;

		}
		public EinheitsCheck(RESULT result, String msg, RechenEinheit einheit) {
			this.result = result;
			// RESULT.UNBEKANNT kommt nicht in Betracht!
			this.unknownVars = null;
			// unknownVars was just set to null, so passing UNBEKANNT to this constructor always
			// throws.
			if (result == RESULT.UNBEKANNT)
			{
				if (unknownVars == null || unknownVars.length<1)
				{
					throw new RuntimeException("bei einem unbekannten Ergebnis muss eine Liste der unbekannten Variablen mit übergeben werden!");
				}
			}
			this.einheit = einheit;
			this.msg = msg;
		}
		public String toString()
		{
			return result+"["+einheit+","+msg+"]";
		}
	}



	@Override
	public CalcSymbol clone() throws CloneNotSupportedException
	{
		CalcSymbol ret = (CalcSymbol) super.clone();
		return ret;
	}
	@Override
	public String toString() {
		return toString(new PrintPrecision());
	}
	@Override
	public abstract String toString(PrintPrecision pp);
	@Override
	public abstract String toString(ZielEinheit ze);

	@Override
	public abstract String toTex(ZielEinheit ze);

	@Override
	public double toDouble() {
		throw new RuntimeException("Ausdruck kann nicht in einen Double-Wert umgewandelt werden.");
	}
	@Override
	public long toLong() {
		throw new RuntimeException("Ausdruck kann nicht in einen Long-Wert umgewandelt werden.");
	}
	@Override
	public BigInteger toBigInteger() {
		throw new RuntimeException("Ausdruck kann nicht in einen BigInteger-Wert umgewandelt werden.");
	}
	@Override
	public Complex toComplex() {
		throw new RuntimeException("Ausdruck kann nicht in einen Complex-Wert umgewandelt werden.");
	}
	@Override
	public Polynom toPolynom(String var) {
		throw new RuntimeException("Ausdruck kann nicht in ein Polynom umgewandelt werden.");
	}
	@Override
	public boolean isBruchRat() {
		return false;
	}
	@Override
	public BruchRat toBruchrat(String var) {
		throw new RuntimeException("Ausdruck kann nicht in einen Polynombruch umgewandelt werden.");
	}
	@Override
	public Complex.SIGNUM sig() {
		// The sign is read from the printed form. Exactly "0" gives NULL, and every other
		// expression gives POS.
		if (this.toString().equals("0"))
		{
			return Complex.SIGNUM.NULL;
		}
		return Complex.SIGNUM.POS;
	}
	@Override
	public boolean isEins() {
		return this.toString().equals("1");
	}
	@Override
	public boolean isMinusEins() {
		return this.toString().equals("-1");
	}
	@Override
	public abstract CalcErgebnis entferneEinheit(VarHash vars, CalcParams cp);
	/**
	 * Vergleicht zwei Ergebnisse
	 * @param ergebnis
	 * @param ze
	 * @param cp
	 * @return
	 */
	public final CalcBewertung equalsCalcErgebnis(CalcErgebnis ergebnis, ZielEinheit ze, CalcParams cp)
	{
		VarHash vars = ze.getConstants();
		// Every later optimize call uses the target's optimisation mode.
		cp = cp.setOptmode(ze.getOptmode());
		CalcErgebnis loesung = this.optimize(vars,cp);
		CalcErgebnis e = ergebnis.optimize(vars,cp);
		if (e instanceof CalcSymbol)
		{
			CalcSymbol eingabe = (CalcSymbol) e;
			// OK wir haben einen mathematischen Ausdruck

			EinheitsCheck lcheck = ze.checkEinheit(loesung,cp);
			EinheitsCheck echeck = ze.checkEinheit(eingabe,cp);
			boolean einheitok = false;
			// Units count as matching only if both checks are OK and both units are null or both
			// are equal.
			if (lcheck.getResult() == EinheitsCheck.RESULT.OK && echeck.getResult() == EinheitsCheck.RESULT.OK)
			{
				if (lcheck.getEinheit() == null && echeck.getEinheit() == null)
				{
					einheitok = true;
				}
				else if (lcheck.getEinheit() != null && echeck.getEinheit() != null && lcheck.getEinheit().equals(echeck.getEinheit()))
				{
					einheitok = true;
				}
			}
			// A polynomial-fraction comparison is done only when both sides use exactly one
			// variable and it is the same variable.
			if (ze.isFunction() && ze.getFunctionParams().size()==1 && this.isBruchRat() && eingabe.isBruchRat())
			{
				// nun eine Prüfung auf den Gleichheit der Polynome durchführen!
				HashSet<String> varlist = new HashSet<String>();
				HashSet<String> eingabevarlist = new HashSet<String>();
				this.getUsedVars(varlist);
				eingabe.getUsedVars(eingabevarlist);
				Vector<String> varList = new Vector<String>();
				for (Iterator<String> vi = varlist.iterator(); vi.hasNext();)
				{
					varList.add(vi.next());
				}
				Vector<String> eingabeVarList = new Vector<String>();
				for (Iterator<String> vi = eingabevarlist.iterator(); vi.hasNext();)
				{
					eingabeVarList.add(vi.next());
				}
				if (varList.size()==1 && eingabeVarList.size()==1)
				{
					String v = varList.get(0);
					String ev = eingabeVarList.get(0);
					if (v.equals(ev))
					{
						BruchRat eBR = this.toBruchrat(v);
						BruchRat eingabeBR = eingabe.toBruchrat(v);
						if (CalcErgebnis.equals(eBR, eingabeBR, cp.toleranz))
						{
							if (einheitok)
							{
								return new CalcBewertung(CalcBewertung.EQUAL_WITH_EH.Equal,e,ze);
							}
							else
							{
								return new CalcBewertung(CalcBewertung.EQUAL_WITH_EH.EinheitenErr,e,ze);
							}
						}
					}
				}
			}
			// Unit-free forms, used as a fallback so that a right value with a wrong unit can be
			// told apart from a wrong value.
			CalcErgebnis LoEH = loesung.entferneEinheit(vars,cp).optimize(cp.setRekursiv(true));
			CalcErgebnis EoEH = eingabe.entferneEinheit(vars,cp).optimize(cp.setRekursiv(true));
			if (ze.isFunction())
			{
				// beim Vergleich einer Funktion reicht es aus, wenn die Funktionen paarweise mit der  gleichen Toleranz übereinstimmen.
				// wenn auch die Einheit stimmt gilt die Lösung als equal
				EQUAL_WITH_EH result = LoEH.equals(EoEH,cp.toleranz);
				// For functions, the comparison's own unit verdict is ignored, and einheitok alone
				// picks Equal or EinheitenErr.
				if (result==EQUAL_WITH_EH.Equal || result==EQUAL_WITH_EH.EinheitenErr)
				{
					if (einheitok)
					{
						return new CalcBewertung(CalcBewertung.EQUAL_WITH_EH.Equal,e,ze);
					}
					else
					{
						return new CalcBewertung(CalcBewertung.EQUAL_WITH_EH.EinheitenErr,e,ze);
					}
				}
				// TODO hier gibt es doch noch eine aufwendigere möglichkeit die beiden Brüche zu vergleichen
				System.out.println(LoEH+" != "+EoEH);
			}
			else
			{
				// Non-function path: the values are compared with their units first, and that
				// verdict is returned unchanged.
				CalcErgebnis L = loesung.optimize(vars,cp.setRekursiv(true));
				CalcErgebnis E = eingabe.optimize(vars,cp.setRekursiv(true));
				EQUAL_WITH_EH result = L.equals(E,cp.toleranz);
				if (result==EQUAL_WITH_EH.Equal || result==EQUAL_WITH_EH.EinheitenErr)
				{
					return new CalcBewertung(result,e,ze);
				}
				// das es hier nicht geklappt hat 
				// versuchen wir es als nächstes über die Einheiten
				result = LoEH.equals(EoEH,cp.toleranz);
				if (result==EQUAL_WITH_EH.Equal || result==EQUAL_WITH_EH.EinheitenErr)
				{
					return new CalcBewertung(EQUAL_WITH_EH.EinheitenErr,e,ze);
				}
				if (L.toString().equals(E.toString()))
				{
					return new CalcBewertung(EQUAL_WITH_EH.Equal,e,ze);
				}
				// das hat leider auch nicht geklappt 
				// versuchen wir es als nächstes über die Nulltermbildung 
				
				SymbolSumme nullTermSum = new SymbolSumme(cp,loesung,eingabe.neg(cp));
				CalcErgebnis nullTerm = nullTermSum.optimize(vars,cp.setRekursiv(true));
				if (nullTerm.isNull())
				{
					return new CalcBewertung(EQUAL_WITH_EH.Equal,e,ze);
				}
				
				Vector<String> v1 = this.getVars();
				Vector<String> v2 = eingabe.getVars();
				Collections.sort(v1);
				Collections.sort(v2);
				// Random sampling runs only with OPTMODE.FULL and identical sorted variable lists.
				if (v1.size() == v2.size() && ze.getOptmode()==OPTMODE.FULL)
				{
					boolean gv = true;
					for (int i = 0 ; i < v1.size() ; i++)
					{
						if (!v1.get(i).equals(v2.get(i)))
						{
							gv = false;
						}
					}
					if (gv)
					{
						boolean eq = true;
						// jetzt noch einen zufälligen Test
						double min = -4.0;
						double max = 4.0;
						int j = 0;
						// Up to 10000 attempts. The loop stops after 20 matching samples or at the
						// first mismatch. Samples that throw or do not reduce to CalcDouble are
						// skipped.
						for (int i = 0 ; i < 10000 && j < 20 && eq ; i++)
						{
							try {
								VarHash cv = new VarHash();
								for (String v : v1)
								{
									// Log-uniform magnitude between 1e-4 and 1e4 with a random
									// sign. For example, min + 0.5*(max-min) = 0 gives x = ±1.
									double x = Math.pow(10.0, min + Math.random()*(max-min));
									if (Math.random() < 0.5)
									{
										x = -x;
									}
									cv.put(v,new CalcDouble(x));
								}
								CalcErgebnis e1 = loesung.optimize(cv,cp);
								CalcErgebnis e2 = eingabe.optimize(cv,cp);
								if (e1 instanceof CalcDouble && e2 instanceof CalcDouble)
								{
									// beide Werte liegen vor
									CalcToleranz t = cp.toleranz!=null?cp.toleranz:new CalcToleranz();
									if (t.equals(e1.toDouble(), e2.toDouble()))
									{
										j++;
									}
									else
									{
										eq = false;
									}
								}
							} catch (Exception ex)
							{
								// ist ok
							}
						}
						// At least two matching samples and no mismatch are needed. If every
						// sample is skipped, the result is not Equal.
						if (j > 1 && eq)
						{
							return new CalcBewertung(EQUAL_WITH_EH.Equal,e,ze);
						}
					}
				}
			}
		}
		else
		{
			// The input reduced to a non-symbolic value, so only a numeric solution can match it.
			if (loesung instanceof CalcNumerical)
			{
				if (loesung instanceof CalcComplexEinheit)
				{
					// zunächst mit Einheit prüfen
					if (e.getRechenEinheit().equals(loesung.getRechenEinheit()))
					{
						if (CalcErgebnis.equals(e.toComplex(), loesung.toComplex(), cp.toleranz))
						{
							// Wert + Einheit stimmt
							return new CalcBewertung(EQUAL_WITH_EH.Equal,e,ze);
						}
					}
					// nun ohne Einheit prüfen
					if (CalcErgebnis.equals(e.toComplex(), loesung.toComplex(), cp.toleranz))
					{
						// Wert ist richtig, Einheit nicht, aber das kann evtl. gerettet werden
						return new CalcBewertung(EQUAL_WITH_EH.EinheitenErr,e,ze);
					}
				}
				else if (loesung instanceof CalcComplexEinheit || loesung instanceof CalcComplex)
				{
					if (CalcErgebnis.equals(e.toComplex(), loesung.toComplex(), cp.toleranz))
					{
						return new CalcBewertung(EQUAL_WITH_EH.Equal,e,ze);
					}
				}
				else
				{
					CalcToleranz t = cp.toleranz!=null?cp.toleranz:new CalcToleranz();
					if (t.equals(e.toDouble(), loesung.toDouble()))
					{
						return new CalcBewertung(EQUAL_WITH_EH.Equal,e,ze);
					}
				}
			}
		}
		
		

		// Every path that found no match ends here.
		EQUAL_WITH_EH RET = EQUAL_WITH_EH.NotEqual;

		return new CalcBewertung(RET,e,ze);
	}
	/**
	 * Always NotEqual, with no input and no target attached.
	 */
	public CalcBewertung equals(CalcSymbol eingabe, ZielEinheit ze,CalcParams cp)
	{
		return new CalcBewertung(EQUAL_WITH_EH.NotEqual,null,null);
	}
	/**
	 * ermittelt alle verwendeten Variablen.
	 */
	@Override
	public abstract void getUsedVars(HashSet<String> usedVars);
	/**
	 * führt einen Einheitscheck durch.
	 * Insbesondere wird geprüft ob mathematisch korrekt mit den Einheiten umgegangen wird.
	 * z.B. dürfen Potenzen nur mit BigInteger als Hochzahl durchgeführt werden
	 * Verschiedene Einheiten dürfen nicht addiert werden
	 * Die Winkelfunktionen dürfen nur ohne Einheit ausgeführt werden 
	 * Die Polynome dürfen keine Einheiten enthalten 
	 * @param fp
	 * @param cp
	 * @return
	 * @throws RuntimeException
	 */
	public EinheitsCheck checkEinheit(Vector<FunctionParameter> fp,CalcParams cp)
	{
		// Parameter units by name. If a name is repeated, the first parameter's unit is kept.
		Hashtable<String,RechenEinheit> v = new Hashtable<String,RechenEinheit>();
		HashSet<String> uvars = new HashSet<String>();
		Vector<String> nvars = new Vector<String>();
		this.getUsedVars(uvars);
		try
		{
			for (FunctionParameter f : fp)
			{
				if (!v.containsKey(f.getName()))
				{
					v.put(f.getName(), f.getRechenEinheit());
				}
			}
			// Überprüfen ob nicht vielleicht eine Variable noch ohne Wert vorhanden ist
			for (String uv : uvars)
			{
				if (!v.containsKey(uv))
				{
					nvars.add(uv);
				}
			}
			// Any used variable without a parameter gives UNBEKANNT and lists those names.
			if (nvars.size() > 0)
			{
				return new EinheitsCheck(EinheitsCheck.RESULT.UNBEKANNT,"Es sind nicht alle Variablen des Ausdrucks bekannt!",null,nvars);
			}
			RechenEinheit e = toEinheit(v,cp);
			return new EinheitsCheck(EinheitsCheck.RESULT.OK,null,e);
		}
		catch (RuntimeException e)
		{
			// Any RuntimeException from the unit calculation, such as adding different units,
			// becomes FALSCH with its message.
			return new EinheitsCheck(EinheitsCheck.RESULT.FALSCH,e.getMessage(),null);
		}
	}
	@Override
	public boolean isNumeric() {
		return false;
	}

	@Override
	public CalcErgebnis sqrt(CalcParams cp,int n)
	{
		// The n-th root as the power 1/n. For example, n = 3 gives this^(1/3).
		CalcErgebnis ret = newSymbolPotenz(cp,this, new CalcRational(1L,n));
		return ret;
	}
}
