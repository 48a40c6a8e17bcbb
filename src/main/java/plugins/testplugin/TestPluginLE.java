package plugins.testplugin;

import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.VarHash;
import daten.plugins.PluginEvent;
import daten.plugins.QuestionPluginLE;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Learning-event variant with the same fixed output as the JSF variant. Its LE methods do nothing.
 */
public class TestPluginLE extends QuestionPluginLE
{
	
	Hashtable<String,TestPlugin.TEST> testparams=new Hashtable<String, TestPlugin.TEST>();
	
	public TestPluginLE(String name, String params) 
	{
		super(name, params);
		config=config.replaceAll("\\\"", "");
		// Quotes are removed before the shared TestPlugin parser reads the config.
		TestPlugin.parseParams(config,testparams);
	}
	
	@Override
	public void paint(Graphics2D g) 
	{
		g.setColor(Color.blue);
		g.drawRect(100, 100, 400, 400);
		
	}
	
	@Override
	public void parseDrawParams(String params, Question q) 
	{

	}
	
	@Override
	public String getHTML(String params,  Question q) 
	{
		return "";
	}
	
	@Override
	public String getMaxima(String params,  Question q) 
	{
		return "";
	}
	
	@Override
	public String getAngabe(String params) 
	{
		return "";
	}
	
	@Override
	public void generateDatasets(Question q) 
	{
    }

	@Override
	public Vector<String> getVars() 
	{
		Vector<String> ret=new Vector<String>();
		return ret;
	}
	
	@Override
	
	public Vector<String[]> getImageTemplates() 
	{
		Vector<String[]> ret=new Vector<String[]>();
		ret.add(new String[] {"PIG","[PIG "+this.getName()+"\"\"/]","Graphik"});
		return ret;
	}

//	*****************************************************************
//	 L E - Methods (Learning Events)
//	*****************************************************************


	/**
	 * Parameter für die Subquestion auswerten
	 * @param sq die Subquestion
	 * @param vars zu verwendende Variablen
	 */
	@Override
	public void parseLEParams(SubQuestion sq, VarHash vars) {}
	
	
	/**
	 * PaintMethode, welche die Aufgabenstellung zeichnet
	 * @param g g
	 */
	@Override
	public void LEpaint(Graphics2D g) {}
	
	/**
	 * Event-Behandlung
	 * @param e e
	 */
	@Override
	public void LEevent(PluginEvent e){}
	
	/**
	 * Antwort aus vorhergehender Eingabe setzen
	 * @param s loesung
	 */
	@Override
	public void LEsetLoesung(String s){}
	
	/**
	 * liefert LEAntwort im BASE64-Format des Users
	 * @return loesung
	 */
	@Override
	public String LEgetLoesung(){
		// No stored solution exists, so null is returned.
		return null;
	}
	


}
