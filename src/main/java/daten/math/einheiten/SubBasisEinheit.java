/*
 * Pairs a BasisEinheit with a rational exponent, giving it a sort order and a compact text form;
 * getSubEinheitWithoutPrefix keeps the exponent and swaps in the unit without prefix.
 */
package daten.math.einheiten;

/**
 * SubBasisEinheit repräsentiert eine Einheit mit Potenz, z.B. m^2.
 * der Vergleich sortiert zuerst positive Potenzen vor negative Potenzen und dann
 * alphabetisch (SubBasisEinheiten mit der Einheit m werden nach hinten sortiert!)
 */
public class SubBasisEinheit implements Comparable<SubBasisEinheit>{
	private final Rational potenz;
	private final BasisEinheit einheit;
	
	public SubBasisEinheit(BasisEinheit einheit, int potenz){
		this.einheit = einheit;
		this.potenz = new Rational(potenz);
	}
	public SubBasisEinheit(BasisEinheit einheit, Rational potenz){
		this.einheit = einheit;
		this.potenz = potenz;
	}
	@Override
	public int compareTo(SubBasisEinheit arg0) {
		if ((this.potenz.getZ()>0)&&(arg0.potenz.getZ()<0))
			return -1;
		if ((this.potenz.getZ()<0)&&(arg0.potenz.getZ()>0))
			return 1;
		// Only the signs of the exponents were compared, so units with the same symbol compare
		// equal whatever their exponents; an exponent of zero passes neither sign test and is
		// ordered by symbol alone.
		if (this.einheit.getZeichen().equals(arg0.einheit.getZeichen()))return 0;
		if (this.einheit.getZeichen().equals("m"))return 1;
		if (arg0.einheit.getZeichen().equals("m"))return -1;
		return this.einheit.getZeichen().compareTo(arg0.einheit.getZeichen());
	}
	public String toString(){
		String ret = this.einheit.toString();
		// Integer exponents other than 0 and 1 are appended directly, e.g. 2 gives "m2" and -1
		// gives "m-1"; fractions go in parentheses, e.g. 1/2 gives "m(1/2)".
		if (((potenz.getZ() > 1) || (this.potenz.getZ() < 0)) && (this.potenz.getN() == 1))
			ret = ret+this.potenz.getZ();
		else{
			if (this.potenz.getN()>1)ret = ret+"("+this.potenz.getZ()+"/"+this.potenz.getN()+")";
		}
		
		return ret;
	}
	public Rational getPotenz() {
		return this.potenz;
	}
	public BasisEinheit getEinheit() {
		return this.einheit;
	}
	public SubBasisEinheit getSubEinheitWithoutPrefix() {
		SubBasisEinheit ret = new SubBasisEinheit(
				(BasisEinheit)(this.einheit.getEinheitWithoutPrefix()),
				this.potenz);
		return ret;
	}
}
