/*
 * Abstract base for plottable functions with shared style fields (stroke, color, fill), name,
 * legend and two axes; the static factories pick the concrete subclass from the type of the
 * calculated result and the number of parameters, while subclasses fill in axes, parameter units
 * and sample counts.
 */
package plugins.plot;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcVector;
import daten.math.einheiten.Einheit;

import java.awt.Color;
import java.util.Vector;

public abstract class PlotFunction implements Cloneable {
	public float stroke = 3.0f;
	public Color color = Color.red;
	public String name;
	public String legend = null;//null => name
	public Achse xAchse;
	public Achse yAchse;

    public int fill = 0;
	
	/**
	 * Object.clone copies shallowly, so the copy shares xAchse, yAchse and color with the
	 * original.
	 */
	@Override
	public PlotFunction clone() throws CloneNotSupportedException {
		return (PlotFunction)super.clone();
	}
    
    /**
     * Ignores q and returns this same instance.
     */
    public PlotFunction getPlotFunction (Question q)  {
        return this;
    }
	
    public abstract Vector<String> getConstants ();
	
	public abstract void setAchsen (Vector<Achse> achsen,int xAchse,int yAchse);
	
	// Setzt die Einheit für einen Parameter
	public abstract void setParameterEinheit (String par,Einheit einheit);
	public abstract void calcEinheit (VarHash einheiten);
	
	public abstract void setWerteAnzahl(int anzahl,String par);
    
	// 2-dimensionale Vektoren ergeben eine Parameterkurve, sonst eine Funktion
	public static PlotFunction newPlotFunction (String name,String par,CalcErgebnis func) {
		if (func instanceof CalcVector) {
			CalcVector sv=(CalcVector)func;
			if (sv.getDimension()==2) return new PlotFunctionParametric2D(name,par,sv.get(0),sv.get(1));
			// Vectors of any dimension other than two are rejected here.
			throw new RuntimeException("ungültige Function "+func);
		} else {
			return new PlotFunction2D(name,par,func);
		}
	}
	
	
	/**
	 * With two parameters, vector or matrix results become point plots; any other result is
	 * plotted implicitly.
	 */
	public static PlotFunction newPlotFunction (String name,String par1,String par2,CalcErgebnis func) {
		if (func instanceof CalcVector||func instanceof CalcMatrix) {
			return new PlotFunctionPunkte(name,par1,par2,func);
		}
		return new PlotFunctionImplizit(name,par1,par2,func);
	}
	
    public String getLegend () {
        if (legend==null) return name;
        return legend;
    }
}
