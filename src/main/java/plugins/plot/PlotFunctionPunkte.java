/*
 * Wraps a table of two-dimensional points as a plottable function. The constructors normalise
 * their input to a matrix of exactly two columns, one row per point in (x, y) order. setAchsen
 * then binds the function to a horizontal axis for varx and a vertical axis for vary, reusing
 * matching axes from the shared list or adding new ones. Units given through setParameterEinheit
 * are only pushed onto those axes by calcEinheit, so setAchsen must run before calcEinheit.
 */
package plugins.plot;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.ZielEinheit;

import java.util.Vector;

public class PlotFunctionPunkte extends PlotFunction {
	public enum POINTMODE {LINE,POINT,LINEPOINT,ORT,VECT};
	final public String varx;
	final public String vary;
	public Einheit xEinheit=Einheit.EINS;
	public Einheit yEinheit=Einheit.EINS;
	public Einheit funcEinheit=Einheit.EINS;
	/**
	 * Holds the points with exactly two columns, x first and y second; the constructor rejects
	 * anything else.
	 */
	final public CalcMatrix punkte;
	public POINTMODE polyline = POINTMODE.LINE;
	public double x[];
	public double y[];
	public PlotFunctionPunkte(String name,String varx,String vary,CalcErgebnis punkte) {
		// A two-element vector becomes a one-row matrix, so the vector (3, 4) yields the single
		// point x=3, y=4.
		if (punkte instanceof CalcVector && ((CalcVector)punkte).getDimension()==2) {
			this.punkte = new CalcMatrix(new CalcErgebnis[][] {{((CalcVector)punkte).get(0),((CalcVector)punkte).get(1)}});
		}  else if (punkte instanceof CalcVector && ((CalcVector)punkte).getDimension()==2) {
			this.punkte = new CalcMatrix(new CalcErgebnis[][] {{((CalcVector)punkte).get(0),((CalcVector)punkte).get(1)}});
		} else if (punkte instanceof CalcMatrix && ((CalcMatrix)punkte).getSpalten()==2) {
			this.punkte = (CalcMatrix) punkte;
		}  else if (punkte instanceof CalcMatrix && ((CalcMatrix)punkte).getSpalten()==2) {
			this.punkte = (CalcMatrix) punkte.optimize(new VarHash(), new CalcParams(ZielEinheit.OPTMODE.NONE,CalcParams.CALCMODE.MAXIMA));
		}  else
			throw new RuntimeException("Plotfunktion für Punkte kann nicht erzeugt werden!");
		this.name=name;
		this.varx=varx;	
		this.vary=vary;
		if (this.punkte.getSpalten()!=2)
			throw new RuntimeException("Punkte können nicht verarbeitet werden!");
	}
	public PlotFunctionPunkte(String name,String varx,String vary,CalcVector punkte) {
		// The vector is simplified numerically before delegating; a CalcVector argument selects
		// this overload at compile time instead of the CalcErgebnis one.
		this(name, varx, vary, punkte.optimize(new VarHash(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA)));

	}
	@Override
	public Vector<String> getConstants() {
		// The free variables of the point expressions, minus the two axis variables and the math
		// constants, are what remains to be supplied; points using a, x and a math constant with
		// varx x give just a.
		Vector<String> ret = punkte.getVars();
		ret.remove(varx);
		ret.remove(vary);
		for (String c : Calculate.getConstants(Calculate.CONST.MATH).keySet())
			ret.remove(c);
		return ret;
	}
	@Override
	public void setAchsen(Vector<Achse> achsen, int width,int height) {
		boolean found=false;
		// The loop has no break, so if several horizontal axes carry varx, the last one in the
		// list wins.
		for (int i = 0; i < achsen.size(); i++) 
			if (achsen.get(i).getVar().equals(varx) && achsen.get(i).orientierung==Achse.ORIENTIERUNG.HORIZONTAL) {
				xAchse=achsen.get(i);
				found=true;
			}
		if (!found) {
			// With no matching axis, a linear axis over -10 to 10 is created and appended to the
			// shared list, so later functions using the same variable find and reuse it.
			xAchse=Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, -10, 10,Achse.SKALA.LINEAR,varx,Einheit.EINS);
			achsen.add(xAchse);
		}
			
		found=false;
		for (int i = 0; i < achsen.size(); i++) 
			if (achsen.get(i).getVar().equals(vary) && achsen.get(i).orientierung==Achse.ORIENTIERUNG.VERTIKAL) {
				yAchse=achsen.get(i);
				found=true;
			}
		if (!found)	{
			// The vertical range is passed as 10 then -10, the reverse order of the horizontal
			// call.
			yAchse=Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, 10, -10,Achse.SKALA.LINEAR,vary,Einheit.EINS);
			achsen.add(yAchse);
		}
	}
	@Override
	public String toString() {
		return name+"("+varx+","+vary+"):"+punkte;
	}
	@Override
	public void setWerteAnzahl(int n,String var) {
	}
	@Override
	public void setParameterEinheit(String var, Einheit e) {
		// The two checks are independent, so when varx and vary are the same name both units are
		// set.
		if (var.equals(varx)) 
			xEinheit=e;
		if (var.equals(vary)) 
			yEinheit=e;
	}
	@Override
	public void calcEinheit(VarHash vars) {
		// xAchse and yAchse are only assigned in setAchsen, so that call has to come first.
		yAchse.setEinheit(yEinheit);
		xAchse.setEinheit(xEinheit);		
	}

}
