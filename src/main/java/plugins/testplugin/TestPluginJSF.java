/*
 * JSF-based test plugin that parses the same failure config as TestPlugin into its own table but
 * never consults it. Every callback therefore gives fixed output: empty strings and variables, a
 * blue rectangle, and one PIG template.
 */
package plugins.testplugin;

import daten.database.Question;
import daten.plugins.QuestionPluginJSF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

public class TestPluginJSF extends QuestionPluginJSF
{
	
	/**
	 * Filled by the constructor through TestPlugin.parseParams; no method in this class reads it.
	 */
	Hashtable<String,TestPlugin.TEST> testparams=new Hashtable<String, TestPlugin.TEST>();
	
	public TestPluginJSF(String name, String params) 
	{
		super(name, params);
		config=config.replaceAll("\\\"", "");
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

	/**
	 * Empty body, so this class sets no input handler name; the same holds for the input resource
	 * below.
	 */
	@Override
	public void setHandlerNameInput() 
	{
		//TODO noch nötig? nach Auswahl des Handlers
	}

	@Override
	public void setRessourceInput() 
	{
		//TODO noch nötig? nach Auswahl des Handlers
	}


	

}
