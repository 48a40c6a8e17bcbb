/*
 * Holds an implicit function of two variables as an unevaluated Maxima string. getPlotFunction
 * evaluates it with the question's variables and passes the result, with the two variable names,
 * to newPlotFunction. The axis, unit and count methods do nothing here, and getConstants returns
 * an empty list.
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

public class PlotFunctionImplizitMaxima extends PlotFunction {
	public final String[] vars;
	public final String function;

	public PlotFunctionImplizitMaxima(String name,String var1,String var2,String function){
		this.name = name;
		this.vars = new String[]{var1,var2};
		this.function = function;
	}

	@Override
	public PlotFunction getPlotFunction(Question q) {
		// The math constants come first and the question's variables are added after them; the
		// evaluation runs in Maxima mode with full unit optimization.
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA);
		VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
		v.addHashtableCalcErgebnis(q.getMVars());
		CalcErgebnis erg = Calculate.calculate(function,v,cp);
		return newPlotFunction(name, vars[0],vars[1],erg);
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
		// := shows the stored definition, which has not been evaluated.
		return name+"("+vars[0]+","+vars[1]+"):="+function;
	}
}
