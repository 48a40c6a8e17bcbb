/*
 * Represents a named variable as a leaf of a symbolic expression tree. Plain-text output is the
 * name itself. TeX output maps Greek letter names through a lazily built table and turns trailing
 * digits into subscripts. insertVars, entferneEinheit and isFloatingPoint consult the VarHash
 * binding for the name; toEinheit reads the unit from its table and throws when none is given. The
 * names "true" and "false" become CalcBoolean values.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Polynom;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * [DATEN] Symbolische Variable
 */
public class SymbolVariable extends CalcSymbol {

  /**
   * Pairs of variable name and TeX command. Each command ends in a space so a following letter is
   * not read as part of the command. The keys "lamda" and "Lamda" map to \lambda and \Lambda.
   */
  private static final String[][] GS = {
    {"alpha", "\\alpha "}, {"beta", "\\beta "}, {"gamma", "\\gamma "}, {"delta", "\\delta "}, {"epsilon", "\\epsilon "}, {"phi", "\\varphi "}, {"pi", "\\pi "}, {"omega", "\\omega "},	{"zeta", "\\zeta "}, {"eta", "\\eta "}, {"theta", "\\vartheta "}, {"iota", "\\iota "}, {"kappa", "\\kappa "}, {"lamda", "\\lambda "}, {"mu", "\\mu "},	{"nu", "\\nu "},
		{"xi", "\\xi "}, {"rho", "\\varrho "}, {"sigma", "\\sigma "}, {"tau", "\\tau "}, {"chi", "\\chi "}, {"psi", "\\psi "},	{"Gamma", "\\Gamma "}, {"Delta", "\\Delta "}, {"Theta", "\\Theta "}, {"Lamda", "\\Lambda "}, {"Xi", "\\Xi "},	{"Pi", "\\Pi "},	{"Phi", "\\Phi "},	{"Psi", "\\Psi "},
		{"Omega", "\\Omega "}};
	/**
	 * Filled from GS on the first call to setGSH and reused after that.
	 */
	private static Hashtable<String, String> GSH = null;
	/**
	 * Compared case-sensitively and exactly in containsVar, equals and the lookups.
	 */
	protected final String name;

	public SymbolVariable(final String name) {
		this.name = name;
	}

	@Override
	public boolean containsVar(String name) {
		if (this.name.equals(name)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString(final PrintPrecision pp) {
		return this.name;
	}

	@Override
	public String toString(final ZielEinheit ze) {
		return this.name;
	}

	private static void setGSH() {
		// Only the first call builds the table; later calls return at once.
		if (GSH == null) {
			GSH = new Hashtable<>();
			for (final String[] s : GS) {
				GSH.put(s[0], s[1]);
			}
		}
	}

	/**
	 * Returns the TeX command for a Greek name and any other string unchanged: "mu" gives "\mu ",
	 * "x" gives "x".
	 */
	protected static String getGreekSymbolTex(final String s) {
		setGSH();

		if (GSH.containsKey(s)) {
			return GSH.get(s);
		}

		return s;
	}

	@Override
	public String toTex(final PrintPrecision pp) {
		setGSH();

		Matcher m;

		// Matches a name ending in digits, an underscore and then digits, "abs" or "arg". "phi1_2"
		// gives "\varphi _{1_{2}}", and "U_1_abs" gives "U_{1_{abs}}" because the base already
		// ends in an underscore.
		if ((m = Pattern.compile("^(.*[^\\d])(\\d+)_(\\d+|abs|arg)$").matcher(name)).find()) {
			final String bez = m.group(1);
			final String ind = (bez.endsWith("_") ? "" : "_") + "{" + m.group(2) + "_{" + m.group(3) + "}}";
			if (GSH.containsKey(bez)) {
				return GSH.get(bez) + ind;
			} else {
				return bez + ind;
			}
		}

		// Trailing digits become a subscript: "alpha12" gives "\alpha _{12}", and "x_3" gives
		// "x_{3}". An all-digit name such as "12" needs a non-digit base, so it fails here and is
		// printed as is.
		if ((m = Pattern.compile("^(.*[^\\d])(\\d+)$").matcher(name)).find()) {
			final String bez = m.group(1);
			final String ind = (bez.endsWith("_") ? "" : "_") + "{" + m.group(2) + "}";
			return getGreekSymbolTex(bez) + ind;
		}

		return getGreekSymbolTex(this.name);
	}

	@Override
	public String toTex(final ZielEinheit ze) {
		// Identical to the PrintPrecision variant; ze is not used.
		setGSH();

		Matcher m;

		if ((m = Pattern.compile("^(.*[^\\d])(\\d+)_(\\d+|abs|arg)$").matcher(name)).find()) {
			final String bez = m.group(1);
			final String ind = (bez.endsWith("_") ? "" : "_") + "{" + m.group(2) + "_{" + m.group(3) + "}}";
			if (GSH.containsKey(bez)) {
				return GSH.get(bez) + ind;
			} else {
				return bez + ind;
			}
		}

		if ((m = Pattern.compile("^(.*[^\\d])(\\d+)$").matcher(name)).find()) {
			final String bez = m.group(1);
			final String ind = (bez.endsWith("_") ? "" : "_") + "{" + m.group(2) + "}";
			return getGreekSymbolTex(bez) + ind;
		}

		return getGreekSymbolTex(this.name);
	}

	@Override
	public void getUsedVars(final HashSet<String> vars) {
		// Adds this variable's name to the caller's set.
		vars.add(this.name);
	}

	@Override
	public CalcErgebnis optimize(final VarHash vars, final CalcParams cp) {
		// Only maps the literal names to booleans; vars and cp are not consulted.
		if (this.name.equals("true")) {
			return new CalcBoolean(true);
		}
		if (this.name.equals("false")) {
			return new CalcBoolean(false);
		}
		return this;
	}

	@Override
	public CalcErgebnis insertVars(final VarHash vars, final CalcParams cp) {
		// A binding in vars takes precedence over the boolean literals, so a variable named "true"
		// that is bound returns its bound value. A binding to a variable of the same name returns
		// this.
		if (vars.containsKey(this.name)) {
			final CalcErgebnis ret = vars.getErgebnis(this.name);
			if (ret instanceof SymbolVariable && ((SymbolVariable) ret).name.equals(this.name)) {
				return this;
			} else {
				return ret;
			}
		}
		if (this.name.equals("true")) {
			return new CalcBoolean(true);
		}
		if (this.name.equals("false")) {
			return new CalcBoolean(false);
		}
		return this;
	}

	@Override
	public boolean isFloatingPoint(final VarHash vars) {
		// An unbound variable counts as not floating point; a bound one asks its value.
		if (vars.containsKey(this.name)) {
			return vars.getErgebnis(this.name).isFloatingPoint(vars);
		}
		return false;
	}

	@Override
	public RechenEinheit toEinheit(final Hashtable<String, RechenEinheit> vars, final CalcParams cp)
		throws RuntimeException {
		final RechenEinheit e = vars.get(this.name);
		if (e == null) {
			throw new RuntimeException("Variable " + this.name
				+ " ist nicht als Parameter definiert und deshalb kann keine Einheit berechnet werden!");
		} else {
			return e;
		}
	}

	@Override
	public CalcErgebnis entferneEinheit(final VarHash vars, final CalcParams cp) {
		// Removes the unit from the bound value. Symbolic results are returned as they are, and
		// other results are optimized in NUMERIC mode. An unbound variable stays as it is.
		if (vars.containsKey(this.name)) {
			final CalcErgebnis ret = vars.getErgebnis(this.name).entferneEinheit(vars, cp);
			if (ret instanceof CalcSymbol) {
				return (CalcSymbol) ret;
			} else {
				return ret.optimize(vars, cp.setOptmode(ZielEinheit.OPTMODE.NUMERIC));
			}
		}
		return this;
	}

	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(final CalcErgebnis s, final CalcToleranz toleranz) {
		// Two variables are equal only by name; the tolerance plays no part.
		if (s == null) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		if (!(s instanceof SymbolVariable)) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		final SymbolVariable x = (SymbolVariable) s;
		if (!this.name.equals(x.name)) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		return CalcBewertung.EQUAL_WITH_EH.Equal;
	}

	@Override
	public boolean isBruchRat() {
		return true;
	}

	@Override
	public BruchRat toBruchrat(final String var) throws FormelParserException {
		// Only the variable named by var can become a polynomial fraction; any other name throws
		// an unchecked RuntimeException.
		if (this.name.equals(var)) {
			return new BruchRat(new Polynom(var, 1d, 1), new Polynom(var, 1d));
		} else {
			throw new RuntimeException("SymbolPotenz: Polynom kann nicht erstellt werden, da der Variablenname falsch ist!");
		}
	}

	@Override
	public int getPriority() {
		// The same constant for every variable, independent of its name.
		return 10000;
	}

	public String getName() {
		return this.name;
	}
}
