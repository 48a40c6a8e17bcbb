/*
 * Models the unit of a vector as one RechenEinheit per component. Adding a numeric or vector unit
 * succeeds only when equals finds it matching, and adding a string unit turns every component into
 * STRING. Multiplication scales each component by a numeric unit; for a dot product or a
 * vector–matrix product, all products summed together must share one unit. Division multiplies by
 * the argument's inv; powers and this type's own inv always throw.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcVector;

public class RechenEinheitVektor extends RechenEinheit{
	private final RechenEinheit[] v;

	public RechenEinheitVektor(RechenEinheit[] re){
		this.v = new RechenEinheit[re.length];
		for (int z=0;z<re.length;z++)this.v[z] = re[z];
	}
	
	public int size(){
		return this.v.length;
	}
	@Override
	public RechenEinheit add(RechenEinheit e) {
		if (e instanceof RechenEinheitNumeric){
			// With a numeric unit, equals compares it against every component, so e.g. [m, m] + m
			// succeeds while [m, s] + m ends in the exception below.
			if (equals(e))return this;
		}
		if (e instanceof RechenEinheitVektor){
			if (equals(e))return this;
		}
		if (e instanceof RechenEinheitString){
			RechenEinheit [] ret = new RechenEinheit[v.length];
			for (int z=0;z<v.length;z++)ret[z] = STRING;
			return new RechenEinheitVektor(ret);
		}
		throw new RuntimeException("Matrixeinheit kann nicht addiert werden");
	}

	@Override
	public RechenEinheit mul(RechenEinheit e) {
		if (e instanceof RechenEinheitNumeric){
			RechenEinheit [] ret = new RechenEinheit[this.v.length];
			for (int z=0;z<this.v.length;z++)ret[z] = this.v[z].mul(e);
			return new RechenEinheitVektor(ret);
        }
        if (e instanceof RechenEinheitVektor){
            RechenEinheitVektor m2 = (RechenEinheitVektor)e;
            if (this.size() == m2.size()) {
                // The first product is the reference unit, e.g. [m, m]·[s, s] gives m·s for both
                // terms and returns it; a mismatch or a size difference ends in the exception at
                // the end.
                RechenEinheit ret = this.v[0].mul(m2.v[0]);
                boolean ok = true;
                for (int z = 1; z < this.size(); z++) {
                    if (!(this.v[z].mul(m2.v[z])).equals(ret)) ok = false;
                }
                if (ok) return ret;
            }
        }
		if (e instanceof RechenEinheitMatrix){
			RechenEinheitMatrix M2 = (RechenEinheitMatrix)e;
			if (this.size() != M2.getZeilen()) throw new RuntimeException("Die Dimension passt nicht zusammen!!");
			else {
				RechenEinheit ret[] = new RechenEinheit[M2.getSpalten()];
				// One flag covers all columns, so a unit mismatch in any column rejects the whole
				// product; column s takes the unit of v[0]·M(0,s).
				boolean ok = true;
				for (int s = 0; s < M2.getSpalten(); s++) {
					RechenEinheit x = this.v[0].mul(M2.get(0, s));
					for (int z = 1; z < M2.getZeilen(); z++) {
						if (!(this.v[z].mul(M2.get(z, s))).equals(x)) ok = false;
					}
					ret[s] = x;
				}
				if (ok) return new RechenEinheitVektor(ret);
			}
		}
		   
		throw new RuntimeException("Matrixeinheit kann nicht multipliziert werden");
	}

	@Override
	public RechenEinheit div(RechenEinheit e) {
		return mul(e.inv());
	}

	@Override
	public RechenEinheitVektor pot(int pot) {
		throw new RuntimeException("Vektoreinheit kann nicht potenziert werden!");
	}

	@Override
	public RechenEinheit pot(Rational pot) {
		throw new RuntimeException("Vektoreinheit kann nicht potenziert werden!");
	}

	@Override
	public RechenEinheitMatrix inv() {
		throw new RuntimeException("Vektoreinheit kann nicht invertiert werden");
	}

	@Override
	public boolean equals(RechenEinheit e) {
		if (e instanceof RechenEinheitVektor){
			if (((RechenEinheitVektor)e).size() != this.size())return false;
			for (int z=0;z<this.v.length;z++)if (!this.v[z].equals(((RechenEinheitVektor)e).v[z]))return false;
			return true;
		}
		// Against a non-vector unit every component must equal it; an empty vector therefore
		// equals anything.
		for (int z=0;z<this.v.length;z++)if (!this.v[z].equals(e))return false;
		return true;
	}

	@Override
	public boolean equals(Einheit e) {
		if (this.size() == 1 && this.v[0].equals(e))return true;
		return false;
	}

	@Override
	public boolean isEins() {
		for (int z=0;z<this.v.length;z++)if (!this.v[z].isEins())return false;
		return true;
	}

	@Override
	public CalcNumerical getCalcErgebnis() {
		CalcNumerical v[] = new CalcNumerical[size()];
		for (int z=0;z<this.v.length;z++)v[z] = this.v[z].getCalcErgebnis();
		return new CalcVector(v);
	}

	public RechenEinheit get(int i) {
		return this.v[i];
	}

	/**
	 * Returns the first non-null component, descending into a nested vector whose own result is
	 * returned as is, and null when no component is non-null.
	 */
	public RechenEinheit getEinheit() {
		for (RechenEinheit e:this.v){
			if (e instanceof RechenEinheitVektor)return ((RechenEinheitVektor)e).getEinheit();
			if (e != null) return e;
		}
		return null;
	}

	public boolean isWert() {
		if (size() == 1)return true;
		return false;
	}

}
