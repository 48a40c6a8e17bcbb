/*
 * Oscilloscope signal whose value at time t comes from evaluating a calculation expression, with
 * time bound to one named variable.
 */
package drabevan.graphic;

import daten.math.VarHash;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

public class SignalFunction implements OsziSignal {

	CalcErgebnis f;
	String name;
	private CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
	String vname;
	
	public SignalFunction(int nr) {
		// Default channel: the expression is the constant long 0, and no variable name is set.
		this.f=new CalcLong(0L);//Funktion
		this.name="CH"+nr;
	}
	
	public SignalFunction(int nr, String vname,CalcErgebnis function) {
		this.f=function;
		this.name="CH"+nr;
		this.vname=vname;
		
	}

	@Override
	public double getSignal(double t) {
		// A fresh variable map on every call, so values from earlier times do not carry over.
		VarHash vars=new VarHash();
		vars.put(vname,new CalcDouble(t));
		// The time value is substituted for vname, and the expression is then simplified
		// numerically through cp before it is converted to a double.
		CalcErgebnis u=f.insertVars(vars,cp)
				.optimize(vars,cp);
	
		return u.toDouble();
	}

	@Override
	public double[] getMinMax(double tmin, double tmax) {
		//keine Bestimmung implementiert, liefert immer {0,0}
		return new double[]{0.0,0.0};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name=name;
	}

	

}
