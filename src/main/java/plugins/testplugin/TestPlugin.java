/*
 * Injects chosen failures into plugin callbacks to test how the host copes. The constructor reads
 * config pairs such as paint=e into a table keyed by callback name. Each callback looks up its own
 * key and, when present, runs that entry's test first, which may throw, loop until interrupted,
 * recurse without end, or return a flag. A false flag gives empty output or skips drawing; a
 * missing entry or true gives normal output.
 */
package plugins.testplugin;

import daten.database.Question;
import daten.plugins.QuestionPlugin;
import daten.tools.threads.LettoTimer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestPlugin extends QuestionPlugin
{
	/**
	 * TIMEOUT's loop has no exit of its own: it prints the time about once a second and ends only
	 * if checkInterrupt throws. STACKOVERFLOW recurses until the stack overflows, so its break is
	 * not reached.
	 */
	public static enum TEST {RUNTIMEEXCEPTION,ERROR,TIMEOUT,STACKOVERFLOW,UNTESTED,EXAMPLE;

		/**
		 * testet ob Fehler geworfen werden soll
		 * @return boolean ob alles ok
		 */
		public boolean test() 
		{
			switch (this)
			{
			case RUNTIMEEXCEPTION:
				throw new RuntimeException("Vom Plugin geworfene Runtime Exception!");
				
			case ERROR:
				throw new Error("Vom Plugin geworfener Error");
				
			case TIMEOUT:
				long t=System.currentTimeMillis();
				while (true)
				{
					long t1=System.currentTimeMillis();
					if ((t1-t)>1000l)
					{
						System.out.println("TIME: "+t1/1000l);
						t=t1;
					}
					LettoTimer.checkInterrupt();
				}
			
			case STACKOVERFLOW:
				overflow();
				break;

			case UNTESTED:
				return false;
				
			case EXAMPLE:
				return true;
			}
			
			return false;
		}		
		
		private void overflow() {overflow();}
		}
	
	Hashtable<String,TEST> testparams=new Hashtable<String, TEST>();
	
	/**
	 * Name and value are split at a single : or =, and neither may contain these, so "a=b=c" does
	 * not match and is skipped.
	 */
	private final static Pattern pParamWert = Pattern.compile("^(?<name>[^:=]+)[:=](?<wert>[^:=]+)$"); 

	public static void parseParams(String params, Hashtable<String,TEST> testparams)
	{
		// Pairs are split at ; or , and lowercased: "Paint=t; html:u" maps paint to TIMEOUT and
		// html to UNTESTED; unknown values are ignored, and a repeated name keeps its last value.
		String[] pars=params.split("[;,]");
		
		for (String p:pars)
		{
			Matcher m;
			if ((m=pParamWert.matcher(p.trim())).find())
			{
				String name=m.group("name").trim().toLowerCase();
				String wert=m.group("wert").trim().toLowerCase();
				if (name.length()>0)
				{
					switch(wert) 
					{
					case "e":
					case "error":
						testparams.put(name, TEST.ERROR);
						break;
						
					case "r":
					case "runtime":
						testparams.put(name, TEST.RUNTIMEEXCEPTION);
						break;
					
					case "t":
					case "timeout":
						testparams.put(name, TEST.TIMEOUT);
						break;

					case "s":
					case "stack":
						testparams.put(name, TEST.STACKOVERFLOW);
						break;	
						
					case "u":
					case "ungetestet":
						testparams.put(name, TEST.UNTESTED);
						break;						

					case "b":
					case "beispiel":
						testparams.put(name, TEST.EXAMPLE);	
						break;
					}
				}
			}
		}		
	}
		
	public TestPlugin(String name, String params) 
	{
		super(name, params);
		config=config.replaceAll("\\\"", "");
		parseParams(config,testparams);
	}
	
	@Override
	public void paint(Graphics2D g) 
	{
		TEST t=testparams.get("paint");
		if (t==null || t.test())
		{
			g.setColor(Color.blue);
			g.drawRect(100, 100, 400, 400);
		}		
		
	}
	
	@Override
	public void parseDrawParams(String params, Question q) 
	{
		TEST t=testparams.get("drawparams");
		// The result is ignored, so only throwing or looping entries change anything here.
		if (t!=null) t.test();
	}
	
	@Override
	public String getHTML(String params,  Question q) 
	{
		TEST t=testparams.get("html");
		// UNTESTED gives "", while EXAMPLE or no entry gives the fixed text; getMaxima and
		// getAngabe work the same way.
		if (t!=null && !t.test()) return "";
		return "HTML Text vom Plugin";
	}
	
	@Override
	public String getMaxima(String params,  Question q) 
	{
		TEST t=testparams.get("maxima");
		if (t!=null && !t.test()) return "";
		return "//Maxima Code vom Plugin";
	}
	
	@Override
	public String getAngabe(String params) 
	{
		TEST t=testparams.get("angabe");
		if (t!=null && !t.test()) return "";
		return "Angabe vom Plugin";	
	}
	
	@Override
	public void generateDatasets(Question q) 
	{
		TEST t=testparams.get("dataset");
		if (t!=null) t.test();
    }

	@Override
	public Vector<String> getVars() 
	{
		Vector<String> ret=new Vector<String>();
		TEST t=testparams.get("vars");
		if (t!=null) t.test();
		return ret;
	}
	
	@Override
	
	public Vector<String[]> getImageTemplates() 
	{
		Vector<String[]> ret=new Vector<String[]>();
		TEST t=testparams.get("template");
		if (t==null || t.test())
			ret.add(new String[] {"PIG","[PIG "+this.getName()+"\"\"/]","Graphik"});
		return ret;
	}

	

}
