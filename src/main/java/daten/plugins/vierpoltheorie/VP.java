/*
 * Abstract base for four-pole circuits that hold two-terminals in Z and nested four-poles in Vp.
 * calcBauteilListe walks both lists, so component lists are gathered recursively. The parser hooks
 * have empty bodies, and getParserElement returns null.
 */
package daten.plugins.vierpoltheorie;

import daten.math.parser.Element;
import daten.math.parser.FormelParserException;
import daten.math.parser.parse.ParseableClass;
import daten.plugins.elektrotechnik.CalcableGS;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.elektrotechnik.PaintableSchaltung;
import daten.plugins.zweipol.Zweipol;

import java.util.Vector;

public abstract class VP extends ParseableClass implements  CalcableGS,CalcableWS,PaintableSchaltung
{
	/**
	 * Sb and Sh start at 0, and nothing in this class changes them.
	 */
	protected int Sb=0;
	protected int Sh=0;
	
	protected Vector<Zweipol> Z=new Vector<Zweipol>();
	protected Vector<VP> Vp = new Vector<VP>();





@Override
public int getSb()
	{
	return this.Sb;
	}





@Override
public int getSh()
	{
	return this.Sh;
	}





@Override
public void calcBauteilListe(final Vector<Zweipol> ZP)
	{
	// Two-terminals are visited before nested four-poles, so their components come first in ZP.
	for(final Zweipol zx:this.Z)
		{
		zx.calcBauteilListe(ZP);
		}
	for(final VP vx:this.Vp)
		{
		vx.calcBauteilListe(ZP);
		}
	}


@Override
public Element getParserElement()
{
	return null;
}


@Override
public void setParserElement(Element e) throws FormelParserException
{

}

@Override
public void checkElement(Element e)
{

}


}
