/*
 * Holds a tolerance and a mode (relative or absolute) and decides whether two doubles count as
 * equal under it. A tolerance is built from a text spec or from numbers, and the stored value is
 * never negative. equals then checks either the absolute difference or the ratio of the two values
 * against that tolerance.
 */
package daten.math.calculate;

import daten.math.Werte;
import daten.math.einheiten.PrintPrecision;

/**
 * Die ToleranzKlasse ist eine Helper-Klasse,
 * die zur Auswertung von Wertren 
 * mit einer beschränkten Genauigkeit.
 *
 */
public class CalcToleranz {
		/**
		 * Es gibt Absolut, die angegebene Toleranz wird wie ein Zahlenwert behandelt
		 * Relativ, die angegebene Toleranz bezieht sich auf das Verhältnis der zu vergleichenden Werte
		 */
		public enum TOLERANZMODE {RELATIV,ABSOLUT};
		
		private TOLERANZMODE mode;
		// die Toleranz muss > 0 sein. Negative Angaben werden als positiv interpretiert
		private double toleranz;
		/**
		 * Text spec: a "%" at either end divides the number by 100, an "a" at either end makes the
		 * tolerance absolute, and a bare number is relative. For example, "5%" gives 0.05
		 * relative. Text that cannot be parsed keeps the default 0.01 relative, but an "a" still
		 * switches the mode to absolute.
		 */
		public CalcToleranz(String tol)
		{
			if (tol==null) tol="";
			else tol = tol.trim();
			toleranz = 0.01;
			mode = TOLERANZMODE.RELATIV;
			if (tol!=null && !tol.isEmpty())
			{
				if (tol.startsWith("%"))
				{
					tol = tol.substring(1);
					try
					{
						toleranz = Double.parseDouble(tol)/100.0;
					} catch (Exception e) {}
				}
				else if (tol.endsWith("%"))
				{
					tol = tol.substring(0,tol.length()-1).trim();
					try
					{
						toleranz = Double.parseDouble(tol)/100.0;
					} catch (Exception e) {}
				}		
				else if (tol.startsWith("a"))
				{
					tol = tol.substring(1);
					try
					{
						toleranz = Double.parseDouble(tol);
					} catch (Exception e) {}
					mode = TOLERANZMODE.ABSOLUT;
				}
				else if (tol.endsWith("a"))
				{
					tol = tol.substring(0,tol.length()-1).trim();
					try
					{
						toleranz = Double.parseDouble(tol);
					} catch (Exception e) {}
					mode = TOLERANZMODE.ABSOLUT;
				}
				else if (!tol.isEmpty())
				{
					try
					{
						toleranz = Double.parseDouble(tol);
					} catch (Exception e) {}
				}
			}
			toleranz = toleranz<0?-toleranz:toleranz;

		}
		public CalcToleranz()
		{
			toleranz = 1e-10;
			mode = TOLERANZMODE.RELATIV; 
		}
		public CalcToleranz(double toleranz)
		{
			this.toleranz = toleranz<0?-toleranz:toleranz;
			mode = TOLERANZMODE.RELATIV; 
		}
		public CalcToleranz(double toleranz,TOLERANZMODE mode)
		{
			this.toleranz = toleranz<0?-toleranz:toleranz;
			this.mode = mode;
		}
		public TOLERANZMODE getMode() {
			return mode;
		}
		public double getToleranz() {
			return toleranz;
		}
		public boolean absolut()
		{
			if (mode==TOLERANZMODE.ABSOLUT)
			{
				return true;
			}
			return false;
		}
		public boolean relativ()
		{
			if (mode==TOLERANZMODE.RELATIV)
			{
				return true;
			}
			return false;
		}
		@Override
		public String toString()
		{
			String ret = Werte.doubleToString(toleranz, new PrintPrecision(), false);
			ret = ret+""+mode.toString();
			return ret;
		}
		
		public boolean equals(double w1,double w2)
		{
			if (Double.isFinite(w1) && Double.isFinite(w2))
			{
				if (w1 == w2)
				{
					return true;
				}
				if (this.absolut())
				{
					// The absolute test is inclusive: with tolerance 0.5, the values 1.0 and 1.5
					// are equal.
					if (Math.abs(w2-w1)<=Math.abs(this.getToleranz()))
					{
						return true;
					}
				}
				else
				{
					// A ratio to zero is undefined, so w2 must be below 1e-20 in magnitude.
					if (w1==0.0)
					{
						if (Math.abs(w2)<1e-20)
						{
							return true;
						}
						return false;
					}
					// The ratio is flipped to be at least 1, so t-1 is the relative deviation in
					// either direction. For example, 100 vs 99 gives 1.0101, and 0.0101 exceeds
					// 0.01. Opposite signs give a negative t and therefore false.
					double t = w2/w1;
					if (t>=0.0 && t<=1.0)
					{
						t = 1.0 / t;
					}
					
					t = t-1;
					if (t>=0 && t <= this.getToleranz())
					{
						return true;
					}
				}
				return false;
			}
			// NaN or infinite input throws instead of returning false.
			throw new RuntimeException("Werte unendlich oder undefiniert");

		}

	}
