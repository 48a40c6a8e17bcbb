/*
 * Declares what an element must offer: product, sum, negation, inverse, cloning, an identity
 * matrix, one and zero values with tests, and a type tag.
 */
package daten.math.algebra;

public interface AlgebraElement extends Cloneable
{
	public AlgebraElement mul(AlgebraElement a);
	public AlgebraElement plus(AlgebraElement a);

	public AlgebraElement neg();
	public AlgebraElement inv();

	public AlgebraElement clone() throws CloneNotSupportedException;

	public AlgebraElement[][] newEinheitsMatrix(int dim);
	public AlgebraElement EINS();
	public AlgebraElement NULL();

	public boolean isNull();
	public boolean isEins();


	public ALGEBRA_TYPE getType();
	public static enum ALGEBRA_TYPE{
		SKALAR,
		VECTOR,
		MATRIX,
		ERROR;
	}

}
