/*
 * Represents a base unit with its own symbol, a conversion factor to its SI unit, a current prefix
 * and the prefixes it may take, and converts values between this unit and SI both as doubles and
 * as symbolic CalcNumerical values. Conversions use faktor times the prefix factor.
 * getEinheitMitPrefix produces prefixed variants that keep every other field and share the
 * dimension object; getOptimalPrefixEinheit and its inverse choose such a variant for a given
 * magnitude. Base-unit and SI-string queries are handed to SIeinheit.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;

import java.util.Vector;

/**
 * Grundeinheit, mit Bezeichnungen und Vielfachen
 *
 */
public class GrundEinheit extends Einheit {

	protected final String zeichen;
	protected final String Bezeichnung;
	protected final double faktor;
	/**
	 * SIeinheit is the only non-final field; it is the conversion target and answers
	 * getBasisEinheiten, getSIString and getSIBasisEinheit.
	 */
	protected Einheit SIeinheit;
	protected final PhysicalDimension dimension;
	protected final EinheitenVielfache prefix;
	protected final EinheitenVielfache[] vielfache;
	protected final String tex;

	/**
	 * Returns the same instance rather than a copy, so a clone shares identity and the mutable
	 * SIeinheit with the original.
	 */
	public GrundEinheit clone() {
		return this;
	}

	public GrundEinheit(String dimensionZeichen, String dimensionName, String zeichen, String Bezeichnung,
			EinheitenVielfache prefix, double faktor, Einheit SIeinheit, EinheitenVielfache... vielfache) {
		// These first two constructors create a fresh dimension that points back to this unit as
		// its base unit; the third takes an existing dimension instead.
		dimension = new PhysicalDimension(dimensionZeichen, dimensionName, this);
		this.zeichen = zeichen;
		this.tex = zeichen;
		this.Bezeichnung = Bezeichnung;
		this.vielfache = vielfache;
		this.faktor = faktor;
		this.SIeinheit = SIeinheit;
		this.prefix = prefix;
	}

	public GrundEinheit(String dimensionZeichen, String dimensionName, String zeichen, String Bezeichnung,
			EinheitenVielfache prefix, double faktor, Einheit SIeinheit, String tex,
			EinheitenVielfache... vielfache) {
		dimension = new PhysicalDimension(dimensionZeichen, dimensionName, this);
		this.zeichen = zeichen;
		this.tex = tex;
		this.Bezeichnung = Bezeichnung;
		this.vielfache = vielfache;
		this.faktor = faktor;
		this.SIeinheit = SIeinheit;
		this.prefix = prefix;
	}

	public GrundEinheit(PhysicalDimension dimension, String zeichen, String Bezeichnung, EinheitenVielfache prefix,
			double faktor, Einheit SIeinheit, String tex,
			EinheitenVielfache... vielfache) {
		this.dimension = dimension;
		this.zeichen = zeichen;
		this.tex = tex;
		this.Bezeichnung = Bezeichnung;
		this.vielfache = vielfache;
		this.faktor = faktor;
		this.SIeinheit = SIeinheit;
		this.prefix = prefix;
	}

	public EinheitenVielfache[] getVielfache() {
		return vielfache;
	}

	public String getZeichen() {
		return zeichen;
	}

	public String getBezeichnung() {
		return Bezeichnung;
	}

	public double getFaktor() {
		return faktor * prefix.getFaktor();
	}

	public Einheit getSIeinheit() {
		return SIeinheit;
	}

	public PhysicalDimension getDimension() {
		return dimension;
	}

	public String getTex() {
		return prefix.getTex() + " " + tex;
	}

	public String toString() {
		if (prefix != null) {
			return prefix.getBezeichner() + zeichen;
		} else {
			return zeichen;
		}
	}

	/**
	 * Builds the exact factor for symbolic math: an integral factor becomes a CalcLong only when
	 * the prefix is EINS and the unit has the same dimension as Einheit.EINS; otherwise the
	 * CalcDouble is returned.
	 */
	protected CalcNumerical getFaktorE() {
		CalcDouble f = new CalcDouble(faktor * prefix.getFaktor());
		if (prefix == EinheitenVielfache.SI.EINS) {
			if (this.equalsDimension(Einheit.EINS)) {
				if (f.isLong()) {
					return new CalcLong(f.toLong());
				}
			}
		}
		return f;
	}

	/**
	 * Multiplies by the full factor, e.g. 2.5 with faktor 1 and prefix k gives 2500;
	 * SIwertToWertMitEinheit divides by the same product.
	 */
	public double wertToSIwert(double wert) {
		return wert * faktor * prefix.getFaktor();
	}

	public double SIwertToWertMitEinheit(double SIWert) {
		return SIWert / (faktor * prefix.getFaktor());
	}

	/**
	 * The symbolic versions compute in SYMBOLIC mode with MAXIMA, using the factor from
	 * getFaktorE.
	 */
	public CalcNumerical wertToSIwert(CalcNumerical wert) {
		return wert.mul(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA), getFaktorE());
	}

	public CalcNumerical SIwertToWertMitEinheit(CalcNumerical SIWert) {
		return SIWert.div(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA), getFaktorE());
	}

	public Vector<SubEinheit> getGrundEinheiten() {
		Vector<SubEinheit> ret = new Vector<SubEinheit>();
		ret.add(new SubEinheit(this, 1));
		return ret;
	}

	public Vector<SubBasisEinheit> getBasisEinheiten() {
		return this.SIeinheit.getBasisEinheiten();
	}

	/**
	 * Returns this when the prefix is already v by identity; otherwise a new unit that keeps all
	 * other fields and the shared dimension.
	 */
	public Einheit getEinheitMitPrefix(EinheitenVielfache v) {
		if (prefix == v) {
			return this;
		} else {
			return new GrundEinheit(dimension, zeichen, Bezeichnung, v, faktor, SIeinheit, tex, vielfache);
		}
	}

	public String getEinheitString() {
		return prefix.getBezeichner() + zeichen;
	}

	public String getSIString() {
		return this.SIeinheit.getSIString();
	}

	public Einheit getSIBasisEinheit() {
		return this.SIeinheit;
	}

	public Einheit getOptimalPrefixEinheit(double d) {

		if (vielfache.length < 1) {
			return this;
		}
		if (d == 0) {
			return this;
		}
		if (d < 0.) {
			d = -d;
		}
		// Divides by faktor alone and ignores the current prefix, so every prefixed variant of the
		// unit gives the same choice for the same d.
		double wert = d / faktor;

		// Keeps the prefix whose scaled value nw is the smallest one at least 1, or, if none
		// reaches 1, the largest one below 1. Example with faktor 1, the Meter list and d =
		// 0.0042: u gives 4200, m gives 4.2 and c gives 0.42, so m wins and the value reads 4.2
		// mm.
		EinheitenVielfache pref = vielfache[0];
		double found = wert / pref.getFaktor();
		for (EinheitenVielfache v : vielfache) {
			double nw = wert / v.getFaktor();

			if (((nw <= 1.) && (nw > found)) // beide kleiner 1
					|| ((nw >= 1.) && (found < 1.)) // neue Einheit größergleich
													// stärkster
													// Vorfaktor
					|| ((nw >= 1.) && (nw < found)) // beide größergleich 1 aber
													// bessere Einheit

			) {
				found = nw;
				pref = v;
			}
		}
		// Ausnahmeregeln
		if (this.equals(EinheitenParser.kg)) {
			// Ab 100Tonnen besser in Tonnen
			if (pref.getFaktor() > 1e5) {
				// If the best kilogram prefix exceeds 1e5, the value is chosen again in tonnes;
				// the tonne branch below sends values that need a prefix below 1 back to kg.
				return EinheitenParser.t.getOptimalPrefixEinheit(d);
			}
		}
		if (this.equals(EinheitenParser.t)) {
			// Kleiner als 1 Tonne besser in Kilogramm
			if (pref.getFaktor() < 1) {
				return EinheitenParser.kg.getOptimalPrefixEinheit(d);
			}
		}
		return getEinheitMitPrefix(pref);
	}

	protected Einheit getOptimalPrefixEinheitInvers(double d) {
		if (vielfache.length < 1) {
			return this;
		}
		if (d == 0) {
			return this;
		}
		if (d < 0.) {
			d = -d;
		}
		// Works on the reciprocal and multiplies by the current prefix factor rather than dividing
		// by faktor, and mirrors the choice: it keeps the largest nw at most 1, or, if none, the
		// smallest above 1. Example with prefix EINS, a list of EINS, k and M and d = 0.004: wert
		// is 250, and k gives 0.25, so k is chosen.
		d = 1 / d;
		double wert = d * prefix.getFaktor();

		EinheitenVielfache pref = vielfache[0];
		double found = wert / pref.getFaktor();
		for (EinheitenVielfache v : vielfache) {
			double nw = wert / v.getFaktor();

			if (((nw >= 1.) && (nw < found)) // beide größergleich 1
					|| ((nw <= 1.) && (found > 1.)) // neue Einheit kleinergleich 1
					|| ((nw <= 1.) && (nw > found)) // beide kleinergleich 1 aber
													// bessere Einheit

			) {
				found = nw;
				pref = v;
			}
		}
		return getEinheitMitPrefix(pref);

	}

	public Einheit getEinheitWithoutPrefix() {
		// Ausnahmeregeln
		if (this.equalsDimension(EinheitenParser.t)) {
			// Any unit with the tonne's dimension maps straight to kg.
			return EinheitenParser.kg;
		}

		// Looks for the prefix that cancels faktor within a small tolerance, e.g. faktor 1e-3 with
		// k gives 1, so the kilo variant is returned; if no prefix matches, the unprefixed variant
		// is used.
		for (EinheitenVielfache v : vielfache) {
			double x = v.getFaktor() * faktor;
			if ((x < 1.0000001) & (x > 0.999999999)) {
				return (GrundEinheit) this.getEinheitMitPrefix(v);
			}
		}
		return (GrundEinheit) this.getEinheitMitPrefix(EinheitenVielfache.SI.EINS);
	}

	public Einheit sqrt(int p) {
		// A derived SI unit takes the root itself; otherwise the result is this unit raised to the
		// power 1/2 inside a new EinheitAbgeleitet.
		if (SIeinheit instanceof EinheitAbgeleitet) {
			return SIeinheit.sqrt(p);
		} else {
			Vector<SubEinheit> sv = new Vector<SubEinheit>();
			sv.add(new SubEinheit(this, new Rational(1L, 2L)));
			return new EinheitAbgeleitet(sv);
		}
	}
}
