/*
 * Couples a GrundEinheit with a rational exponent; getSubEinheitWithoutPrefix rebuilds it around
 * the unit without prefix, keeping the exponent and casting the result to GrundEinheit.
 */
package daten.math.einheiten;

/**
 * SubEinheit repräsentiert eine Einheit mit Potenz, z.B. m^2.
 * der Vergleich sortiert zuerst positive Potenzen vor negative Potenzen und dann
 * alphabetisch (SubEinheiten mit der Einheit m werden nach hinten sortiert!)
 */
public class SubEinheit implements Comparable<SubEinheit>{
	private final Rational potenz;
	private final GrundEinheit einheit;
	
	public SubEinheit(GrundEinheit einheit, int potenz){
		this.einheit = einheit;
		this.potenz = new Rational(potenz);
	}
	public SubEinheit(GrundEinheit einheit, Rational potenz){
		this.einheit = einheit;
		this.potenz = potenz;
	}
	@Override
	public int compareTo(SubEinheit arg0) {
		if ((this.potenz.getZ()>0)&&(arg0.potenz.getZ()<0))
			return -1;
		if ((this.potenz.getZ()<0)&&(arg0.potenz.getZ()>0))
			return 1;
		// Reached only when both exponents share a sign or one is zero; equal symbols then give 0
		// even if the exponents differ, e.g. s2 against s3.
		if (this.einheit.getZeichen().equals(arg0.einheit.getZeichen()))return 0;
		if (this.einheit.getZeichen().equals("m"))return 1;
		if (arg0.einheit.getZeichen().equals("m"))return -1;
		return this.einheit.getZeichen().compareTo(arg0.einheit.getZeichen());
	}
	public String toString(){
		String ret = this.einheit.toString();
		// Denominator 1 with an exponent above 1 or below 0 prints the integer, e.g. "s-2";
		// exponent 1 prints nothing; a larger denominator prints "(z/n)", e.g. "s(3/2)".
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
	public GrundEinheit getEinheit() {
		return this.einheit;
	}
	public SubEinheit getSubEinheitWithoutPrefix() {
		SubEinheit ret = new SubEinheit(
				(GrundEinheit)(this.einheit.getEinheitWithoutPrefix()),
				this.potenz);
		return ret;
	}
}
