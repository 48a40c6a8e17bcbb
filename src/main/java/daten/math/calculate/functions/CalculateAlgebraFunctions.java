/*
 * Implements the vector and matrix functions of the formula calculator. These cover building
 * vectors and matrices from bracketed lists, cross and inner products, reading, replacing,
 * inserting and removing elements, and inversion. Each function's optimize first optimizes its
 * arguments. It computes a concrete value only when the optimization mode in CalcParams reaches
 * NUMERIC and the operands qualify; otherwise it returns itself unevaluated through
 * toCalcErgebnis. The parallel toEinheit methods check physical units: index arguments of the
 * element functions must be dimensionless, and the result unit is taken from the first argument or
 * combined from both operand units.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitMatrix;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.RechenEinheitVektor;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.parse.ParserKlammer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class CalculateAlgebraFunctions {

	/**
	 * Parser node for a bracketed expression that evaluates to a vector, or to a matrix when the
	 * bracket holds a list of vectors that all have the same dimension.
	 */
	public static class VectorKlammer extends ParserKlammer implements CalcCalcable {

		@Override
		public String getParserString() {
			return null;
		}

		/**
		 * A List argument is optimized as a whole; if that yields a vector whose entries are all
		 * vectors of one dimension, the entries become matrix rows. For example, [[1,2],[3,4]]
		 * turns into a 2x2 CalcMatrix, while [[1,2],[3]] stays a vector of vectors. Any other
		 * argument is optimized and handed to the CalcVector constructor.
		 */
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			if (this.argument instanceof CalculateFunctions.List) {
				CalcErgebnis ret=((CalculateFunctions.List) this.argument).optimize(vars, cp);
				if (ret instanceof CalcVector) {
					CalcVector sv= (CalcVector) ret;
					int size=0;
					// Stops at the first entry that is not a vector, or whose dimension differs
					// from entry 0, and returns the list result unchanged; an empty list passes
					// the loop and yields a matrix with no rows.
					for (int i=0;i<sv.getDimension();i++) {
						if (!(sv.get(i) instanceof CalcVector)) return ret;
						CalcVector z= (CalcVector) sv.get(i);
						if (i==0) size=z.getDimension();
						else if (size!=z.getDimension()) return ret;
					}
					// Rows keep their list order, so matrix row i is list entry i.
					CalcVector v[]=new CalcVector[sv.getDimension()];						
					for (int i=0;i<sv.getDimension();i++) {
						v[i]=(CalcVector) sv.get(i);
					}
					return new CalcMatrix(v);
				}
				return ret;
			} else {
				CalcCalcable cc= (CalcCalcable) this.argument;
				CalcErgebnis ex= cc.optimize(vars, cp); 
				return new CalcVector(ex);
			}
		}
		
		/**
		 * Same row detection as optimize, applied to the result of inserting variable values, so
		 * both paths turn the same shapes into a matrix.
		 */
		public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
			if (this.argument instanceof CalculateFunctions.List) {
				CalcErgebnis ret=((CalculateFunctions.List) this.argument).insertVars(vars, cp);
				if (ret instanceof CalcVector) {
					CalcVector sv= (CalcVector) ret;
					int size=0;
					for (int i=0;i<sv.getDimension();i++) {
						if (!(sv.get(i) instanceof CalcVector)) return ret;
						CalcVector z= (CalcVector) sv.get(i);
						if (i==0) size=z.getDimension();
						else if (size!=z.getDimension()) return ret;
					}
					CalcVector v[]=new CalcVector[sv.getDimension()];						
					for (int i=0;i<sv.getDimension();i++) {
						v[i]=(CalcVector) sv.get(i);
					}
					return new CalcMatrix(v);
				}
				return ret;
			} else {
				CalcCalcable cc= (CalcCalcable) this.argument;
				CalcErgebnis ex= cc.insertVars(vars, cp); 
				return new CalcVector(ex);
			}
		}

		/**
		 * The used variables are those of the single argument, which must be a CalcCalcable for
		 * the cast to succeed.
		 */
		public void getUsedVars(HashSet<String> vars) {
			((CalcCalcable) this.argument).getUsedVars(vars);
		}
		

		/**
		 * Unit checking works only for list contents, whose unit is returned as is; any other
		 * argument raises a RuntimeException.
		 */
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException {
			if (this.argument instanceof CalculateFunctions.List) {
				RechenEinheit ret=((CalculateFunctions.List) this.argument).toEinheit(vars, cp);
				return ret;
			} else {
				throw new RuntimeException("Einheitenprüfung bei Vektoren ist noch nicht realisiert!");
			}
		}
		
		

	}

	/**
	 * Function that builds a matrix from its arguments, each argument forming one row.
	 */
	public static class Matrix extends CalculateFunction {

		/**
		 * Each argument must optimize to a CalcVector, otherwise the cast throws a
		 * ClassCastException; row lengths are not compared here.
		 */
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcVector p[]=new CalcVector[this.arguments.size()];
			for (int i=0;i<this.arguments.size();i++) {
				CalcCalcable cc=(CalcCalcable) this.arguments.get(i);
				CalcErgebnis e= cc.optimize(vars,cp);
				p[i]=(CalcVector) e;
			}
			return new CalcMatrix(p);
		}

		/**
		 * Builds a z-by-s grid of units, where z is the argument count and row 0 fixes the width
		 * s. A row contributes the components of a vector unit, one entry for a scalar unit, or
		 * getZeilen() dimensionless entries for a dimensionless matrix unit. Example: two rows
		 * with vector units of size 3 give a 2x3 grid; a third, scalar row would throw because its
		 * width 1 differs from 3.
		 */
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
			int z=this.arguments.size();
			int s=0;
			RechenEinheit[][] ret=null;
			for (int i=0;i<z;i++) {
				CalcCalcable cc=(CalcCalcable) this.arguments.get(i);
				RechenEinheit e=cc.toEinheit(vars, cp);

				if (e instanceof RechenEinheitMatrix) {
					RechenEinheitMatrix rm = (RechenEinheitMatrix)e;
					if (rm.isEins()) {
						if (i==0) s=rm.getZeilen();
						else if (s!=rm.getZeilen()) throw new RuntimeException("Matrix-Dimensionen falsch bei Einheitencheck!");
						// The grid is allocated once the first row has fixed the width; with no
						// arguments it stays null.
						if (ret==null) ret=new RechenEinheit[z][s];
						for (int j=0;j<s;j++) ret[i][j]=RechenEinheitNumeric.EINS;
					} else throw new RuntimeException("Matrix von Matrizen können nicht mit Einheiten gerechnet werden!!");
				} else
				
				if (e instanceof RechenEinheitVektor) {
					RechenEinheitVektor rv = (RechenEinheitVektor)e;
					if (i==0) s=rv.size();
					else if (s!=rv.size()) throw new RuntimeException("Matrix-Dimensionen falsch bei Einheitencheck!");
					if (ret==null) ret=new RechenEinheit[z][s];
					for (int j=0;j<s;j++) ret[i][j]=rv.get(j);
				} else {
					// A scalar unit counts as a row of width 1.
					if (i==0) s=1;
					else if (s!=1) throw new RuntimeException("Matrix-Dimensionen falsch bei Einheitencheck!");
					if (ret==null) ret=new RechenEinheit[z][s];
					ret[i][0]=e;
				}
			}
			return new RechenEinheitMatrix(ret);
		}

		
	}
	
	/**
	 * Cross product of two vectors.
	 */
	public static class VectorEx extends CalculateFunction {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			if(params.length != 2) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			// Evaluates only in NUMERIC mode with two numerical operands. A numerical operand that
			// is not a vector throws, and the product is computed only for two numeric vectors of
			// dimension 3. Otherwise, for example with dimension 2 or symbolic entries, the call
			// is returned unevaluated.
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&(params[0] instanceof CalcNumerical) && (params[1] instanceof CalcNumerical)) {
				if (!(params[0] instanceof CalcVector)||!(params[1] instanceof CalcVector)) throw new FormelParserException(this, "Ex-Produkt ist nur mit Vektoren mögliche!!");
				if (params[0].isNumeric()&&params[1].isNumeric()) {
					CalcVector v1=(CalcVector) params[0];
					CalcVector v2=(CalcVector) params[1];
					if (v1.getDimension()==3&&v2.getDimension()==3) {
						CalcErgebnis e= v1.ex(cp, v2);
						return e;	
					}
				}
			}
			return toCalcErgebnis(params);

		}

				
		/**
		 * The unit of the cross product is the product of the two operand units; only the first
		 * two arguments are read.
		 */
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) {
			RechenEinheit eh= ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			return eh.mul(((CalcCalcable) arguments.get(1)).toEinheit(vars, cp));
		}
		
		
	}
	
	
	/**
	 * Inner product of two vectors, evaluated under the same conditions as the cross product,
	 * including the dimension-3 restriction.
	 */
	public static class VectorIn extends CalculateFunction {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			if(params.length != 2) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&(params[0] instanceof CalcNumerical) && (params[1] instanceof CalcNumerical)) {
				if (!(params[0] instanceof CalcVector)||!(params[1] instanceof CalcVector)) throw new FormelParserException(this, "In-Produkt ist nur mit Vektoren mögliche!!");
				if (params[0].isNumeric()&&params[1].isNumeric()) {
					CalcVector v1=(CalcVector) params[0];
					CalcVector v2=(CalcVector) params[1];
					if (v1.getDimension()==3&&v2.getDimension()==3) {
						CalcErgebnis e= v1.in(cp, v2);
						return e;	
					}
				}
			}
			return toCalcErgebnis(params);

		}

				
		/**
		 * All arguments must carry the same unit, and the result unit is that unit squared; for
		 * example, two vectors in metres give square metres.
		 */
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) {
			RechenEinheit eh= ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			for (int i=1;i<arguments.size();i++) {
				if (!eh.equals(((CalcCalcable) arguments.get(i)).toEinheit(vars, cp))) throw new RuntimeException("Einheitenfehler beim In-Produkt!");
			}
			return eh.pot(2);
		}
		
		
	}
	
	
	
	/**
	 * Reads from a vector or matrix: get(v,n) gives element n of a vector or row n of a matrix,
	 * and get(M,z,s) gives the element at row z, column s.
	 */
	public static class VGet extends CalculateFunction {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			// Indices are evaluated only in NUMERIC mode with parameters that pass isNumeric. A
			// CalcSymbol index leaves the call unevaluated; any other non-integer index throws.
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&isNumeric(params)) {
				if(params.length == 2) {
					if(params[1] instanceof CalcLong) {
						// Indices are zero-based: for a vector of dimension 3, n may be 0, 1 or 2,
						// and anything else throws.
						int n=(int) ((CalcLong) params[1]).toLong();
						if (params[0] instanceof CalcVector) {
							CalcVector v=(CalcVector) params[0];
							if (n<0||n>=v.getDimension()) throw new RuntimeException("Falscher Index bei get()!");
							return v.get(n);
						} else
						if (params[0] instanceof CalcMatrix) {
							CalcMatrix M=(CalcMatrix) params[0];
							if (n<0||n>=M.getZeilen()) throw new RuntimeException("Falscher Index bei get()!");
							return M.getZeile(n);
							
						} else {
							// A plain scalar acts like a one-element vector, so index 0 returns it
							// and any other index throws.
							if (n==0) return params[0];
							throw new RuntimeException("Erster Parameter von get muss ein Vektor oder eine Matrix sein!");
						}
					} else
					if(!(params[1] instanceof CalcSymbol)) throw new RuntimeException("Zweiter Parameter von get muss eine Ganzzahl sein!");

				} else if(params.length == 3) {
					if(params[1] instanceof CalcLong && params[2] instanceof CalcLong) {
						int z=(int) ((CalcLong) params[1]).toLong();
						int s=(int) ((CalcLong) params[2]).toLong();
						// A vector of vectors is read like a matrix: entry z must itself be a
						// vector, and s indexes into it. If entry z is not numerical, the call
						// falls through and stays unevaluated.
						if (params[0] instanceof CalcVector) {
							CalcVector M=(CalcVector) params[0];
							if (z<0||z>=M.getDimension()) throw new RuntimeException("Falscher Index bei get()!");
							if (M.get(z) instanceof CalcNumerical) {
								if (M.get(z) instanceof CalcVector) {
									CalcVector Z=(CalcVector) M.get(z);
									if (s<0||s>=Z.getDimension()) throw new RuntimeException("Falscher Index bei get()!");
									return Z.get(s);
								} else throw new RuntimeException("get() mit 3 Parametern benötigt eine Matrix!!");
							}
						} else
						if (params[0] instanceof CalcMatrix) {
							CalcMatrix M=(CalcMatrix) params[0];
							if (s<0||z<0||z>=M.getZeilen()||s>=M.getSpalten()) throw new RuntimeException("Falscher Index bei get()!");
							return M.get(z, s);
							
						} else {
							// Klammer um Zahl
							if (s==0&&z==0) return params[0];													
							throw new RuntimeException("Erster Parameter von vget muss ein Vektor oder eine Matrix sein!");
						}
					} else
					if(!(params[1] instanceof CalcSymbol) && !(params[2] instanceof CalcSymbol)) throw new RuntimeException("Zweiter und dritter Parameter von get muss eine Ganzzahl sein!");

				} else {
					throw new FormelParserException(this, "falsche Parameter-Anzahl");
				}
			}
			// symbolische Indizes bleiben unausgewertet
			return toCalcErgebnis(params);

		}

		
		/**
		 * Index arguments must be dimensionless. For a vector unit the element unit is returned
		 * via getEinheit; any other unit, matrix units included, is returned unchanged.
		 */
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) {
			RechenEinheit eh= ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			for (int i=1;i<arguments.size();i++) {
				if (!((CalcCalcable) arguments.get(i)).toEinheit(vars, cp).isEins()) throw new RuntimeException("Einheitenfehler bei get!");
			}
			if (eh instanceof RechenEinheitVektor) return ((RechenEinheitVektor)eh).getEinheit();
			return eh;
		}
		
		
	}

	/**
	 * Replaces one element: set(v,n,x) for a vector and set(M,z,s,x) for a matrix, each returning
	 * a newly constructed container.
	 */
	public static class VSet extends CalculateFunction {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&isNumeric(params)) {
				// With three parameters the first must be a vector, and n must lie between 0 and
				// dimension minus 1.
				if(params.length == 3) {
					if (!(params[0] instanceof CalcVector)) throw new RuntimeException("Erster Parameter von get muss ein Vektor oder eine Matrix sein!");
					CalcVector v=(CalcVector) params[0];
					if(params[1] instanceof CalcLong) {
						int n=(int) ((CalcLong) params[1]).toLong();
						if (n<0||n>=v.getDimension()) throw new RuntimeException("Falscher Index bei get()!");
						Vector<CalcErgebnis> ret= v.getVektor();
						ret.set(n, params[2]);									
						// The edited element list is wrapped in a new CalcVector built with the
						// current CalcParams.
						v=new CalcVector(ret,cp);
						return v;
					} else
					if(!(params[1] instanceof CalcSymbol)) throw new RuntimeException("Zweiter Parameter von get muss eine Ganzzahl sein!");

				} else
					if(params.length == 4) {
						// With four parameters the first must be a CalcMatrix. Both indices must
						// be integers; unlike the three-parameter form, a symbolic index throws
						// here instead of staying unevaluated.
						if(params[1] instanceof CalcLong && params[2] instanceof CalcLong) {
							int z=(int) ((CalcLong) params[1]).toLong();
							int s=(int) ((CalcLong) params[2]).toLong();
						if (params[0] instanceof CalcMatrix) {
							CalcMatrix M=(CalcMatrix) params[0];
							if (s<0||z<0||z>=M.getZeilen()||s>=M.getSpalten()) throw new RuntimeException("Falscher Index bei get()!");
							// The edited element array is passed to a new CalcMatrix, which
							// becomes the result.
							CalcErgebnis[][] Mx=M.getMatrix();
							Mx[z][s]=params[3];	
							M=new CalcMatrix(Mx);
							return M;
							
						} else {
							throw new RuntimeException("Erster Parameter von get muss ein Vektor oder eine Matrix sein!");
						}
						} else {
							throw new RuntimeException("Zweiter und dritter Parameter von get muss eine Ganzzahl sein!");

						}

				} else {
					throw new FormelParserException(this, "falsche Parameter-Anzahl");
				}
			}
			return toCalcErgebnis(params);

		}

		
		
		/**
		 * Indices and the new value must all be dimensionless, and the result keeps the unit of
		 * the first argument.
		 */
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) {
			RechenEinheit eh= ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			for (int i=1;i<arguments.size();i++) {
				if (!((CalcCalcable) arguments.get(i)).toEinheit(vars, cp).isEins()) throw new RuntimeException("Einheitenfehler bei get!");
			}
			return eh;
		}
		
		
	}
	
	/**
	 * Inserts a value at index n and shifts later elements up; n may equal the dimension, which
	 * appends.
	 */
	public static class VInsert extends CalculateFunction {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&isNumeric(params)) {
				// Example: inserting x into (a,b) at n=2 gives (a,b,x), at n=0 gives (x,a,b), and
				// n=3 throws.
				if(params.length == 3) {
					if(params[0] instanceof CalcVector) {
						CalcVector v=(CalcVector) params[0];
						if(params[1] instanceof CalcLong) {
							int n=(int) ((CalcLong) params[1]).toLong();
							if (n<0||n>v.getDimension()) throw new RuntimeException("Falscher Index bei get()!");
							Vector<CalcErgebnis> ret= v.getVektor();
							ret.insertElementAt(params[2],n);									
							v=new CalcVector(ret,cp);
							return v;
						} else
						if(!(params[1] instanceof CalcSymbol)) throw new RuntimeException("Zweiter Parameter von get muss eine Ganzzahl sein!");
					} else {
						// Skalar wird zu einem Vektor mit zwei Elementen erweitert
						if(params[1] instanceof CalcLong) {
							// For a scalar s, n=0 gives (x,s), n=1 gives (s,x), and any other
							// index throws.
							int n=(int) ((CalcLong) params[1]).toLong();
							if (n<0||n>1) throw new RuntimeException("Falscher Index bei get()!");
							Vector<CalcErgebnis> ret= new Vector<CalcErgebnis>();
							ret.add(params[0]);
							ret.insertElementAt(params[2],n);									
							CalcVector v=new CalcVector(ret,cp);
							return v;
						} else
						if(!(params[1] instanceof CalcSymbol)) throw new RuntimeException("Zweiter Parameter von get muss eine Ganzzahl sein!");

					}									
				} else {
					throw new FormelParserException(this, "falsche Parameter-Anzahl");
				}
			}
			return toCalcErgebnis(params);

		}

		
		
		/**
		 * As for set, every argument after the first must be dimensionless, and the result keeps
		 * the first argument's unit.
		 */
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) {
			RechenEinheit eh= ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			for (int i=1;i<arguments.size();i++) {
				if (!((CalcCalcable) arguments.get(i)).toEinheit(vars, cp).isEins()) throw new RuntimeException("Einheitenfehler bei get!");
			}
			return eh;
		}
		
		
	}

	/**
	 * Removes element n from a vector and shifts later elements down; in NUMERIC mode a first
	 * parameter that is not a vector throws.
	 */
	public static class VRemove extends CalculateFunction {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&isNumeric(params)) {
				if(params.length == 2) {
					if(params[0] instanceof CalcVector) {
						CalcVector v=(CalcVector) params[0];
						if(params[1] instanceof CalcLong) {
							int n=(int) ((CalcLong) params[1]).toLong();
							// Example: removing n=1 from (a,b,c) gives (a,c), and n=3 throws.
							if (n<0||n>=v.getDimension()) throw new RuntimeException("Falscher Index bei get()!");
							Vector<CalcErgebnis> ret= v.getVektor();
							ret.remove(n);
							v=new CalcVector(ret,cp);
							return v;
						} else
						if(!(params[1] instanceof CalcSymbol)) throw new RuntimeException("Zweiter Parameter von get muss eine Ganzzahl sein!");
					} else throw new RuntimeException("Erster Parameter von get muss ein Vektor oder eine Matrix sein!");
				} else {
					throw new FormelParserException(this, "falsche Parameter-Anzahl");
				}
			}
			return toCalcErgebnis(params);

		}

		
		
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) {
			RechenEinheit eh= ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			for (int i=1;i<arguments.size();i++) {
				if (!((CalcCalcable) arguments.get(i)).toEinheit(vars, cp).isEins()) throw new RuntimeException("Einheitenfehler bei get!");
			}
			return eh;
		}
		
		
	}
	
	/**
	 * Inverse of a single argument: in NUMERIC mode a numerical value delegates to its own inv,
	 * otherwise the call stays unevaluated.
	 */
	public static class Inv extends Calculate.CalculateFunctionEins {

		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);

			// Exactly one parameter is accepted; any other count throws a FormelParserException.
			if (params.length == 1) {

				if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)&&params[0] instanceof CalcNumerical) {	
					return params[0].inv(cp);
				} else return toCalcErgebnis(params);

			} else {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
		}
	}

}
