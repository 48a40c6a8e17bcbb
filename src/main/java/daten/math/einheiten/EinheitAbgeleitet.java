/*
 * Represents a compound unit as a list of unit/rational-power pairs, and derives from it a
 * reduction to base units, a combined conversion factor and two display strings. Both constructors
 * normalise the list and then call calcBasisEinheiten, on which every derived field depends.
 * Normalising drops dimensionless entries, falls back to EINS^1 when nothing is left and rejects
 * non-combinable units inside compounds. Conversion to and from SI multiplies or divides by the
 * factor. The prefix and root methods build new instances through the list constructor rather than
 * changing this one.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;
import daten.tools.tex.Tex;

import java.util.Collections;
import java.util.Vector;

public class EinheitAbgeleitet extends Einheit {

	/**
	 * Product of each sub-unit's factor raised to its power, set by calcBasisEinheiten and used as
	 * the SI conversion multiplier.
	 */
	double faktor;
	/**
	 * Unit/power pairs as normalised by the constructors; calcBasisEinheiten sorts this list in
	 * place.
	 */
	private Vector<SubEinheit> subeinheiten = new Vector<SubEinheit>();
	/**
	 * Reduction to base units with accumulated powers, rebuilt from subeinheiten by
	 * calcBasisEinheiten.
	 */
	private Vector<SubBasisEinheit> BasisSubeinheiten;
	/**
	 * Cached space-separated renderings of subeinheiten and BasisSubeinheiten, built once in
	 * calcBasisEinheiten.
	 */
	private String einheitString;
	private String SIString;

	@Override
	public EinheitAbgeleitet clone() throws CloneNotSupportedException {
		// super.clone copies only references, so both lists are replaced by fresh vectors; the
		// SubEinheit and SubBasisEinheit objects inside them stay shared with the original.
		EinheitAbgeleitet ret = (EinheitAbgeleitet) super.clone();
		ret.subeinheiten = new Vector<SubEinheit>();
		for (SubEinheit se : subeinheiten) {
			ret.subeinheiten.add(se);
		}
		ret.BasisSubeinheiten = new Vector<SubBasisEinheit>();
		for (SubBasisEinheit bse : BasisSubeinheiten) {
			ret.BasisSubeinheiten.add(bse);
		}
		return ret;
	}

	public EinheitAbgeleitet(final Vector<SubEinheit> subeinheiten) {
		// The combinability check is skipped only for a single unit with power 1/1, so a
		// non-combinable unit may stand alone but not inside a compound or with another exponent.
		if (subeinheiten.size() != 1 || subeinheiten.get(0).getPotenz().getZ() != 1
				|| subeinheiten.get(0).getPotenz().getN() != 1) {
			for (final SubEinheit se : subeinheiten) {
				if (!se.getEinheit().isKombinierbar()) {
					throw new RuntimeException("Die Einheit " + se.getEinheit().getZeichen()
							+ " ist nicht mit anderen Einheiten kombinierbar!");
				}
			}
		}
		// Entries with the dimension of EINS are dropped; if none remain the unit becomes EINS^1,
		// so this constructor never leaves the list empty.
		for (final SubEinheit se : subeinheiten) {
			if (!se.getEinheit().equalsDimension(EINS)) {
				this.subeinheiten.add(se);
			}
		}
		if (this.subeinheiten.size() == 0) {
			this.subeinheiten.add(new SubEinheit(Einheit.EINS, 1));
		}
		calcBasisEinheiten();
	}

	/**
	 * Builds the product of mult divided by div. A GrundEinheit adds or subtracts 1 from the power
	 * of an equal entry, and an EinheitAbgeleitet contributes each of its sub-units. The found
	 * flag makes only the first match update, keeping one entry per unit; example: mult {m, m},
	 * div {s} gives m^2 s^-1.
	 */
	public EinheitAbgeleitet(final Einheit[] mult, final Einheit[] div) {
		for (final Einheit e : mult) {
			if (e instanceof GrundEinheit) {
				boolean found = false;
				for (int i = 0; i < subeinheiten.size(); i++) {
					if (subeinheiten.get(i).getEinheit().equals(e) && !found) {
						found = true;
						subeinheiten.set(i, new SubEinheit(subeinheiten.get(i).getEinheit(),
								subeinheiten.get(i).getPotenz().add(new Rational(1L))));
					}
				}
				if (!found) {
					subeinheiten.add(new SubEinheit((GrundEinheit) e, 1));
				}
			} else {
				if (e instanceof EinheitAbgeleitet) {
					final EinheitAbgeleitet ea = (EinheitAbgeleitet) e;
					for (final SubEinheit se : ea.subeinheiten) {
						boolean found = false;
						for (int i = 0; i < subeinheiten.size(); i++) {
							if (subeinheiten.get(i).getEinheit().equals(se.getEinheit()) && !found) {
								found = true;
								subeinheiten.set(i, new SubEinheit(subeinheiten.get(i).getEinheit(),
										subeinheiten.get(i).getPotenz().add(se.getPotenz())));
							}
						}
						if (!found) {
							subeinheiten.add(se);
						}
					}
				} else {
					// Any Einheit that is neither GrundEinheit nor EinheitAbgeleitet is rejected
					// here and in the divisor loop.
					throw new RuntimeException("Die Einheit kann nicht mit EinheitAbgeleitet.setZN gesetzt werden!!");
				}
			}
		}
		for (final Einheit e : div) {
			if (e instanceof GrundEinheit) {
				boolean found = false;
				for (int i = 0; i < subeinheiten.size(); i++) {
					if (subeinheiten.get(i).getEinheit().equals(e) && !found) {
						found = true;
						subeinheiten.set(i, new SubEinheit(subeinheiten.get(i).getEinheit(),
								subeinheiten.get(i).getPotenz().sub(new Rational(1L))));
					}
				}
				if (!found) {
					subeinheiten.add(new SubEinheit((GrundEinheit) e, -1));
				}
			} else {
				if (e instanceof EinheitAbgeleitet) {
					final EinheitAbgeleitet ea = (EinheitAbgeleitet) e;
					for (final SubEinheit se : ea.subeinheiten) {
						boolean found = false;
						for (int i = 0; i < subeinheiten.size(); i++) {
							if (subeinheiten.get(i).getEinheit().equals(se.getEinheit()) && !found) {
								found = true;
								subeinheiten.set(i, new SubEinheit(subeinheiten.get(i).getEinheit(),
										subeinheiten.get(i).getPotenz().sub(se.getPotenz())));
							}
						}
						if (!found) {
							// An unmatched divisor sub-unit enters with negated power, so s^2 in
							// div becomes s^-2.
							subeinheiten.add(new SubEinheit(se.getEinheit(), se.getPotenz().neg()));
						}
					}
				} else {
					throw new RuntimeException("Die Einheit kann nicht mit EinheitAbgeleitet.setZN gesetzt werden!!");
				}
			}
		}
		// Iterates backwards so removals do not shift entries still to be visited; cancelled units
		// such as m·m^-1 have numerator 0 and are dropped.
		for (int i = subeinheiten.size() - 1; i >= 0; i--) {
			if (subeinheiten.get(i).getEinheit() == Einheit.EINS || subeinheiten.get(i).getPotenz().getZ() == 0) {
				subeinheiten.remove(i);
			}
		}
		if (subeinheiten.size() == 0) {
			subeinheiten.add(new SubEinheit(Einheit.EINS, 1));
		}
		// The check runs after cancellation, so a non-combinable unit that ends up alone with
		// power 1 is accepted.
		if (subeinheiten.size() != 1 || subeinheiten.get(0).getPotenz().getZ() != 1
				|| subeinheiten.get(0).getPotenz().getN() != 1) {
			for (final SubEinheit se : subeinheiten) {
				if (!se.getEinheit().isKombinierbar()) {
					throw new RuntimeException("Die Einheit " + se.getEinheit().getZeichen()
							+ " ist nicht mit anderen Einheiten kombinierbar!");
				}
			}
		}
		calcBasisEinheiten();
	}

	/**
	 * Derives faktor, the base-unit list and both strings from subeinheiten, so it has to run
	 * after any change to that list. Base units are matched by identity, and their powers are
	 * multiplied by the sub-unit's power: a sub-unit reducing to kg m^2 s^-2, taken to power 2,
	 * contributes kg^2 m^4 s^-4.
	 */
	private void calcBasisEinheiten() {
		BasisSubeinheiten = new Vector<SubBasisEinheit>();
		faktor = 1.0;
		for (final SubEinheit se : subeinheiten) {
			// Example: factors 1000 with power 1 and 3600 with power -1 give faktor 1000/3600 ≈
			// 0.278.
			faktor *= Math.pow(se.getEinheit().getFaktor(), se.getPotenz().toDouble());
			for (final SubBasisEinheit be : se.getEinheit().getBasisEinheiten()) {
				boolean found = false;
				for (int i = 0; i < BasisSubeinheiten.size(); i++) {
					if (BasisSubeinheiten.get(i).getEinheit() == be.getEinheit()) {
						found = true;
						BasisSubeinheiten.set(i,
								new SubBasisEinheit(BasisSubeinheiten.get(i).getEinheit(),
										BasisSubeinheiten.get(i).getPotenz().add(be.getPotenz().mul(se.getPotenz()))));
					}
				}
				if (!found) {
					BasisSubeinheiten.add(new SubBasisEinheit(be.getEinheit(), be.getPotenz().mul(se.getPotenz())));
				}
			}
		}
		for (int i = BasisSubeinheiten.size() - 1; i >= 0; i--) {
			if (BasisSubeinheiten.get(i).getEinheit() == Einheit.EINS
					|| BasisSubeinheiten.get(i).getPotenz().getZ() == 0) {
				BasisSubeinheiten.remove(i);
			}
		}
		if (BasisSubeinheiten.size() == 0) {
			BasisSubeinheiten.add(new SubBasisEinheit(Einheit.EINS, 1));
		}
		// Both lists are sorted by their natural order before the strings are built, so the
		// strings follow that order rather than insertion order.
		Collections.sort(subeinheiten);
		Collections.sort(BasisSubeinheiten);
		einheitString = "";
		for (final SubEinheit se : subeinheiten) {
			if (einheitString.length() > 0) {
				einheitString += " ";
			}
			einheitString += se;
		}
		SIString = "";
		for (final SubBasisEinheit se : BasisSubeinheiten) {
			// A space is added only between two non-empty parts, so an empty rendering leaves no
			// doubled or leading space.
			if (SIString.length() > 0 && (se.toString().length() > 0)) {
				SIString += " ";
			}
			SIString += se;
		}
	}

	@Override
	public String toString() {
		String ret = "";
		for (final SubEinheit se : subeinheiten) {
			if (se.getEinheit().toString().length() > 0) {
				if (ret.endsWith("m")) {
					ret += "1";
				}
				final String s = se.toString();
				if (ret.endsWith("V") && s.startsWith("A-")) {
					ret += "1";
				}
				ret += s;
			}
		}
		if (ret.matches(".*[\\+\\-\\^\\/].*")) {
			return "'" + ret + "'";
		}
		return ret;
	}

	@Override
	public String getTex() {
		String Z = "", N = "";
		for (final SubEinheit se : subeinheiten) {
			if (se.getEinheit().getTex().length() > 0) {
				if (se.getPotenz().getZ() == 1) {
					if (se.getPotenz().getN() == 1) {
						if (Z.length() > 0) {
							Z += "\\, ";
						}
						Z += se.getEinheit().getTex();
					} else {
						final long n = se.getPotenz().getN();
						Z += "\\sqrt" + (n != 2 ? "[" + n + "]" : "") + "{" + se.getEinheit().getTex() + "}";
					}
				} else if (se.getPotenz().getZ() > 1) {
					if (se.getPotenz().getN() == 1) {
						if (Z.length() > 0) {
							Z += "\\, ";
						}
						Z += se.getEinheit().getTex() + "^{" + se.getPotenz() + "}";
					} else {
						final long n = se.getPotenz().getN();
						Z += "\\sqrt" + (n != 2 ? "[" + n + "]" : "") + "{" + se.getEinheit().getTex() + "^{"
								+ se.getPotenz().getZ() + "}}";
					}
				} else if (se.getPotenz().getZ() == -1) {
					if (se.getPotenz().getN() == 1) {
						if (N.length() > 0) {
							N += "\\, ";
						}
						N += se.getEinheit().getTex();
					} else {
						final long n = se.getPotenz().getN();
						N += "\\sqrt" + (n != 2 ? "[" + n + "]" : "") + "{" + se.getEinheit().getTex() + "}";
					}
				} else if (se.getPotenz().getZ() < -1) {
					if (se.getPotenz().getN() == 1) {
						if (N.length() > 0) {
							N += "\\, ";
						}
						N += se.getEinheit().getTex() + "^{" + (-se.getPotenz().getZ()) + "}";
					} else {
						final long n = se.getPotenz().getN();
						N += "\\sqrt" + (n != 2 ? "[" + n + "]" : "") + "{" + se.getEinheit().getTex() + "^{"
								+ (-se.getPotenz().getZ()) + "}}";
					}
				} else {
					// Reached only for a power whose numerator is 0.
					Z += "Unknown";
				}
			}
		}
		if (N.length() > 0) {
			if (Z.length() > 0) {
				return Tex.bruchklein(Z, N);
			} else {
				return Tex.bruchklein("1", N);
			}
		} else {
			return Z;
		}
	}

	@Override
	public Vector<SubEinheit> getGrundEinheiten() {
		// A new vector is returned, so callers can add or remove entries without affecting this
		// unit; the elements themselves are shared.
		final Vector<SubEinheit> ret = new Vector<SubEinheit>();
		for (final SubEinheit se : subeinheiten) {
			ret.add(se);
		}
		return ret;
	}

	@Override
	public Vector<SubBasisEinheit> getBasisEinheiten() {
		// Like getGrundEinheiten, this returns a fresh vector over the shared base-unit entries.
		final Vector<SubBasisEinheit> ret = new Vector<SubBasisEinheit>();
		for (final SubBasisEinheit se : BasisSubeinheiten) {
			ret.add(se);
		}
		return ret;
	}

	@Override
	public double wertToSIwert(final double wert) {
		// Example: with faktor 1000/3600, a value of 5 becomes about 1.389.
		return (wert * faktor);
	}

	@Override
	public double SIwertToWertMitEinheit(final double SIWert) {
		// Inverse of wertToSIwert: divides by the same faktor.
		return (SIWert / faktor);
	}

	@Override
	public CalcNumerical wertToSIwert(final CalcNumerical wert) {
		// Same scaling for symbolic or numeric values, done through CalcNumerical.mul with
		// symbolic Maxima parameters.
		return wert.mul(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA),
				new CalcDouble(faktor));
	}

	@Override
	public CalcNumerical SIwertToWertMitEinheit(final CalcNumerical SIWert) {
		return SIWert.div(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA),
				new CalcDouble(faktor));
	}

	@Override
	public String getEinheitString() {
		return einheitString;
	}

	@Override
	public String getSIString() {
		return SIString;
	}

	@Override
	public double getFaktor() {
		return faktor;
	}

	@Override
	public Einheit getSIBasisEinheit() {
		// Rebuilds the unit from its base-unit powers through the list constructor, so the result
		// carries the base units' factors instead of this unit's faktor.
		final Vector<SubEinheit> r = new Vector<SubEinheit>();
		for (final SubBasisEinheit se : BasisSubeinheiten) {
			r.add(new SubEinheit(se.getEinheit(), se.getPotenz()));
		}
		return new EinheitAbgeleitet(r);
	}

	@Override
	public Einheit getOptimalPrefixEinheit(double d) {
		if (Double.isNaN(d) || (d == Double.NEGATIVE_INFINITY) || (d == Double.POSITIVE_INFINITY)) {
			return this;
		}
		if (d < 0) {
			d = -d;
		}
		final Vector<SubEinheit> SE = new Vector<SubEinheit>();
		for (int i = 0; i < subeinheiten.size(); i++) {
			if (subeinheiten.get(i).getPotenz().getZ() != 0) {
				boolean found = false;
				final SubEinheit nse = subeinheiten.get(i).getSubEinheitWithoutPrefix();
				for (int j = 0; j < SE.size(); j++) {
					if (SE.get(j).getEinheit().equalsDimension(nse.getEinheit())) {
						if (!found) {
							found = true;
							SE.set(j, new SubEinheit(SE.get(j).getEinheit(), SE.get(j).getPotenz().add(nse.getPotenz())));
						}
					}
				}
				if (!found) {
					SE.add(nse);
				}
			}
		}

		for (int i = SE.size() - 1; i >= 0; i--) {
			if (SE.get(i).getEinheit() == Einheit.EINS || SE.get(i).getPotenz().getZ() == 0) {
				SE.remove(i);
			}
		}
		if (SE.size() == 0) {
			SE.add(new SubEinheit(Einheit.EINS, 1));
			return new EinheitAbgeleitet(SE);
		}
		// First pass: the first sub-unit with power exactly 1 or -1, other than g or an empty
		// symbol, gets the prefix. d is first divided by ef, the product of the other sub-units'
		// factors raised to their powers.
		for (int i = 0; i < SE.size(); i++) {
			final SubEinheit se = SE.get(i);
			double ef = 1;
			for (int j = 0; j < SE.size(); j++) {
				if (i != j) {
					final Rational p = SE.get(j).getPotenz();
					ef *= Math.pow(SE.get(j).getEinheit().faktor, p.toDouble());
				}
			}
			if (!se.getEinheit().getZeichen().equals("g") && se.getEinheit().getZeichen().length() > 0) {
				if (se.getPotenz().getZ() == 1 && se.getPotenz().getN() == 1) {
					SE.set(i, new SubEinheit((GrundEinheit) se.getEinheit().getOptimalPrefixEinheit(d / ef), se.getPotenz()));
					return new EinheitAbgeleitet(SE);
				} else if (se.getPotenz().getZ() == -1 && se.getPotenz().getN() == 1) {
					SE.set(i, new SubEinheit((GrundEinheit) se.getEinheit().getOptimalPrefixEinheitInvers(d / ef), se.getPotenz()));
					return new EinheitAbgeleitet(SE);
				}
			}
		}
		// Second pass, for any other power p: the prefix is chosen for d^(1/p), so m^2 with d =
		// 2500 uses 50. A negative p uses the inverse prefix of d^(-1/p).
		for (int i = 0; i < SE.size(); i++) {
			final SubEinheit se = SE.get(i);
			if (!se.getEinheit().getZeichen().equals("g") && se.getEinheit().getZeichen().length() > 0) {
				if (se.getPotenz().getZ() > 0) {
					SE.set(i, new SubEinheit((GrundEinheit) se.getEinheit().getOptimalPrefixEinheit(Math.pow(d, 1.0 / se.getPotenz().toDouble())),
							se.getPotenz()));
					return new EinheitAbgeleitet(SE);
				} else if (se.getPotenz().getZ() < 0) {
					SE.set(i, new SubEinheit((GrundEinheit) se.getEinheit().getOptimalPrefixEinheitInvers(Math.pow(d, -1.0 / se.getPotenz().toDouble())),
							se.getPotenz()));
					return new EinheitAbgeleitet(SE);
				}
			}
		}
		// Reached only when every remaining sub-unit is g or has an empty symbol; this pass also
		// allows g, and this is returned if nothing qualifies.
		for (int i = 0; i < SE.size(); i++) {
			final SubEinheit se = SE.get(i);
			if (se.getEinheit().getZeichen().length() > 0) {
				if (se.getPotenz().getZ() > 0) {
					SE.set(i, new SubEinheit((GrundEinheit) se.getEinheit().getOptimalPrefixEinheit(Math.pow(d, 1.0 / se.getPotenz().toDouble())),
							se.getPotenz()));
					return new EinheitAbgeleitet(SE);
				} else if (se.getPotenz().getZ() < 0) {
					SE.set(i, new SubEinheit((GrundEinheit) se.getEinheit().getOptimalPrefixEinheitInvers(Math.pow(d, -1.0 / se.getPotenz().toDouble())),
							se.getPotenz()));
					return new EinheitAbgeleitet(SE);
				}
			}
		}
		return this;
	}

	@Override
	public Einheit getEinheitWithoutPrefix() {
		final Vector<SubEinheit> SE = new Vector<SubEinheit>();
		for (int i = 0; i < subeinheiten.size(); i++) {
			if (subeinheiten.get(i).getPotenz().getZ() != 0) {
				boolean found = false;
				final SubEinheit nse = subeinheiten.get(i).getSubEinheitWithoutPrefix();
				for (int j = 0; j < SE.size(); j++) {
					if (SE.get(j).getEinheit().equalsDimension(nse.getEinheit())) {
						if (!found) {
							found = true;
							SE.set(j, new SubEinheit(SE.get(j).getEinheit(), SE.get(j).getPotenz().add(nse.getPotenz())));
						}
					}
				}
				if (!found) {
					SE.add(nse);
				}
			}
		}

		for (int i = SE.size() - 1; i >= 0; i--) {
			if (SE.get(i).getEinheit() == Einheit.EINS || SE.get(i).getPotenz().getZ() == 0) {
				SE.remove(i);
			}
		}
		if (SE.size() == 0) {
			SE.add(new SubEinheit(Einheit.EINS, 1));
		}
		return new EinheitAbgeleitet(SE);
	}

	@Override
	public Einheit sqrt(final int p) {
		final Vector<SubEinheit> S = new Vector<SubEinheit>();
		for (final SubEinheit se : subeinheiten) {
			S.add(new SubEinheit(se.getEinheit(), se.getPotenz().div(new Rational(p))));
		}
		return new EinheitAbgeleitet(S);
	}

}
