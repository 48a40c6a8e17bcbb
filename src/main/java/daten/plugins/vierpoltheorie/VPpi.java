/*
 * Four-pole built from three two-terminals, stored in Z in the order Z1, Z2, Z3. Every override
 * here has an empty body or returns null. So it computes and draws nothing, and callers receive
 * null for the parser string, bounds and transfer function.
 */
package daten.plugins.vierpoltheorie;

import daten.math.complex.Transfer;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

public class VPpi extends VP
{

public VPpi(Zweipol Z1,Zweipol Z2,Zweipol Z3)
	{
	// Arguments are added as given, with no null check.
	this.Z.add(Z1);
	this.Z.add(Z2);
	this.Z.add(Z3);
	}

	
@Override public void calcS(SchaltungsPrintMode printmode)
	{
	
	}
	
	@Override public void paintS(Graphics2D g, int x, int y, final int M, SchaltungsPrintMode printmode, final int unitlength)
	{

		
	}





/**
 * Replaces VP's recursive version with an empty body, so the three stored two-terminals add
 * nothing to ZP.
 */
@Override
public void calcBauteilListe(Vector<Zweipol> ZP)
	{
	}





@Override
public String getParserString()
	{
	return null;
	}





@Override
public void calcZBR()
	{
	}





@Override
public void calcZ(double f)
	{
	}




@Override
public void calcOff()
	{
	}





@Override
public Bounds getBoundsU()
	{
	return null;
	}





@Override
public Bounds getBoundsI()
	{
	return null;
	}





@Override
public Transfer getTransferFunction(String param)
	{
	return null;
	}





@Override
public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU,double MI, boolean text, CalcableWS.ZEIGERDIAGRAMMMODE mode)
	{
	}





@Override
public void ZeigerdiagrammSichtbarkeit(Hashtable<String, String> sicht)
	{
	}


}
