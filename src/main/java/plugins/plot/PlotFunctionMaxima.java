/*
 * Holds a function of one variable as an unevaluated Maxima string. getPlotFunction evaluates it
 * against the math constants plus the question's variables and passes the result, with the name
 * and variable, to newPlotFunction. The other overrides do nothing, and getConstants returns an
 * empty list.
 */
package plugins.plot;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.ZielEinheit;

import java.util.Vector;

public class PlotFunctionMaxima extends PlotFunction {
	public final String var;
	public final String function;

	public PlotFunctionMaxima(String name,String var,String function){
		this.name = name;
		this.var = var;
		this.function = function;
	}

	@Override
	public PlotFunction getPlotFunction(Question q) {
		// Full unit optimization in Maxima mode, as in the implicit variant.
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA);
		VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
		v.addHashtableCalcErgebnis(q.getMVars());
		CalcErgebnis erg = Calculate.calculate(function,v,cp);
		return newPlotFunction(name, var, erg);
	}
	
	

	@Override
	public void setAchsen(Vector<Achse> achsen, int width,int height) {
	}

	@Override
	public void setParameterEinheit(String var, Einheit e) {
	}

	@Override
	public void calcEinheit(VarHash vars) {
	}

	@Override
	public void setWerteAnzahl(int n, String var) {
	}

	@Override
	public Vector<String> getConstants() {
		return new Vector<String>();
	}

	@Override
	public String toString(){
		// := marks the text as the stored definition, unlike the : used by the evaluated
		// functions.
		return name+"("+var+"):="+function;
	}
	
}
