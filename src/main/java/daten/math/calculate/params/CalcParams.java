/*
 * Bundles the settings a calculation runs with: optimisation mode, calculation mode, tolerance,
 * question, recursion and symbolic flags, power display, expand and factor-out flags, and
 * variables. Nearly every field is final. The shorter constructors chain down to the nine-argument
 * one and fill in defaults. Each set… method builds a new instance through the ten-argument
 * constructor instead of changing this one, so one instance can be shared and varied per call.
 * Only symbolicMode can be changed in place.
 */
package daten.math.calculate.params;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.Calculate;
import daten.math.einheiten.ZielEinheit;

public class CalcParams implements Cloneable{

	/**
	 * GGf. alleinstehende Zahlen werden genauso behandelt wie in einem Bruch und faktorisiert
	 */
	private static final boolean numericMatheStandard = true;
	public static final boolean numericMatheMaximaStandard = true;
	/**
	 * Filled from Calculate.getParser() by every constructor, so each set… copy gets it too.
	 * clone() runs no field initialisers, so a clone keeps the original's parser reference.
	 */
	public final Calculate parser = Calculate.getParser();
	public final ZielEinheit.OPTMODE optmode;

	public final CalcToleranz toleranz;
	public final Question q;
	public final boolean rekursiv;
	/**
	 * The only non-final field, filled from the numericMathe constructor argument. Because clone()
	 * is shallow, assigning it on a clone leaves the original untouched.
	 */
	public boolean symbolicMode;

	public final SHOWPOTENZ showpotenz;
	
	public final CALCMODE calcmode;
	
	public final boolean ausmultiplizieren;
	public final boolean herausheben;

	/**
	 * Only the ten-argument constructor, and the set… methods that go through it, store a value
	 * here. Every other constructor leaves it null.
	 */
	public final VarHash vars;
	
	public static enum CALCMODE {

		/**
		 * Berechnet nur mit Mathematica, nix anderes!!
		 */
		MAXIMA,
		/**
		 * Berechnet mit Mathematica oder falls {@SCMathematica.inFinalize}=true oder {@CalcException.bedeutetKeineLoesung} ==true dann
		 */
		LOESUNG,
		/**
		 * falls der direkte Vergleich mathe oder das tex-Ergebnis nicht gleich sind
		 */
		EQUALS,
		/**
		 * macht das was die View macht
		 */
		VIEW
	}

	public static enum SHOWPOTENZ {

		AUTO, POW, SQRT
	}

	@Override
	public CalcParams clone() {
		// Object.clone makes a field-by-field shallow copy. ret starts as this so the variable is
		// assigned before the try; since the class implements Cloneable, super.clone() does not
		// throw here.
		CalcParams ret = this;
		try {
			ret = (CalcParams) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return ret;
	}

	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz, Question q, boolean rekursiv, boolean numericMathe, CalcParams.SHOWPOTENZ showpotenz, boolean ausmultiplizieren, boolean herausheben, VarHash vars) {
		this.optmode = optmode;
		this.toleranz = toleranz;
		this.q = q;
		this.rekursiv = rekursiv;
		this.symbolicMode = numericMathe;
		this.showpotenz = showpotenz;
		this.calcmode = calcmode;
		this.ausmultiplizieren = ausmultiplizieren;
		this.herausheben = herausheben;
		this.vars = vars;
	}

	/**
	 * Same as the ten-argument constructor but with vars fixed to null. All the shorter
	 * constructors end up here.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz, Question q, boolean rekursiv, boolean numericMathe, CalcParams.SHOWPOTENZ showpotenz, boolean ausmultiplizieren, boolean herausheben) {
		this.optmode = optmode;
		this.toleranz = toleranz;
		this.q = q;
		this.rekursiv = rekursiv;
		this.symbolicMode = numericMathe;
		this.showpotenz = showpotenz;
		this.calcmode = calcmode;
		this.ausmultiplizieren = ausmultiplizieren;
		this.herausheben = herausheben;
		this.vars = null;
	}

	/**
	 * Defaults both ausmultiplizieren and herausheben to true.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz, Question q, boolean rekursiv, boolean numericMathe, CalcParams.SHOWPOTENZ showpotenz) {
		this(optmode, calcmode, toleranz, q, rekursiv, numericMathe, showpotenz, true, true);
	}

	/**
	 * Adds SHOWPOTENZ.AUTO as the power display.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz, Question q, boolean rekursiv, boolean numericMathe) {
		this(optmode, calcmode, toleranz, q, rekursiv, numericMathe, CalcParams.SHOWPOTENZ.AUTO);
	}

	/**
	 * Uses numericMatheStandard, which is true, for symbolicMode.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz, Question q, boolean rekursiv, CalcParams.SHOWPOTENZ showpotenz) {
		this(optmode, calcmode, toleranz, q, rekursiv, numericMatheStandard, showpotenz);
	}

	/**
	 * The result has rekursiv=true, symbolicMode=true, AUTO display, both expand flags true and
	 * vars null.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz, Question q) {
		this(optmode, calcmode, toleranz, q, true, numericMatheStandard, CalcParams.SHOWPOTENZ.AUTO);
	}

	/**
	 * Creates a fresh CalcToleranz for each instance instead of sharing one.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, Question q) {
		this(optmode, calcmode, new CalcToleranz(), q, true, numericMatheStandard, CalcParams.SHOWPOTENZ.AUTO);
	}

	/**
	 * Leaves the question null, which toString then skips.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode, CalcToleranz toleranz) {
		this(optmode, calcmode, toleranz, null, true, numericMatheStandard, CalcParams.SHOWPOTENZ.AUTO);
	}

	public CalcParams(ZielEinheit.OPTMODE optmode, CalcParams.CALCMODE calcmode) {
		this(optmode, calcmode, new CalcToleranz(), null, true, numericMatheStandard, CalcParams.SHOWPOTENZ.AUTO);
	}

	/**
	 * The single-argument form picks CALCMODE.MAXIMA, a new tolerance and no question, plus the
	 * same defaults as above.
	 */
	public CalcParams(ZielEinheit.OPTMODE optmode) {
		this(optmode, CalcParams.CALCMODE.MAXIMA, new CalcToleranz(), null, true, numericMatheStandard, CalcParams.SHOWPOTENZ.AUTO);
	}

	/**
	 * Returns a copy that differs only in optmode and leaves this instance unchanged. Every set…
	 * method below follows this pattern and carries vars over.
	 */
	public CalcParams setOptmode(ZielEinheit.OPTMODE optmode) {
		return new CalcParams(optmode, this.calcmode, this.toleranz, this.q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setCalcMode(CalcParams.CALCMODE calcmode) {
		return new CalcParams(this.optmode, calcmode, this.toleranz, this.q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setToleranz(CalcToleranz toleranz) {
		return new CalcParams(this.optmode, this.calcmode, toleranz, this.q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setQuestion(Question q) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setRekursiv(boolean rekursiv) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, q, rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setSymbolicMode(boolean numericMathe) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, this.q, this.rekursiv, numericMathe, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setShowPotenz(CalcParams.SHOWPOTENZ showpotenz) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, this.q, this.rekursiv, this.symbolicMode, showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setAusmultiplizieren(boolean ausmultiplizieren) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, this.q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setHerausheben(boolean herausheben) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, this.q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	public CalcParams setVars(VarHash vars) {
		return new CalcParams(this.optmode, this.calcmode, this.toleranz, this.q, this.rekursiv, this.symbolicMode, this.showpotenz, ausmultiplizieren, herausheben, vars);
	}

	@Override
	public String toString() {
		// Shows optmode, the question id when a question is set, the tolerance, the rekursiv flag,
		// and a MATHE marker when symbolicMode is true. calcmode, showpotenz, the expand flags and
		// vars do not appear. For example, with rekursiv and symbolicMode both true the text ends
		// in ",true,MATHE}".
		String ret = "{" + optmode.toString() + ",";
		if (q != null) {
			ret += ",(Q:" + q.getId() + ")";
		}
		ret += "," + toleranz.toString() + "," + rekursiv + ((symbolicMode) ? ",MATHE" : "") + "}";
		return ret;
	}

}
