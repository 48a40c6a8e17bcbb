/*
 * Base for plugin input handlers. It holds a plugin definition string, a parameter text and the
 * plugin instance created from that definition. Subclasses supply the answer and image accessors.
 * setPluginDef is the entry point that builds the plugin.
 */
package daten.plugins;

import java.lang.reflect.Constructor;

public abstract class PluginHandlerInput {

    private String params="";
    private QuestionPluginJSF pi;
    private String pluginDef;

	public abstract String getAnswer();
	public abstract void setAnswer(String answer);
	public abstract String getImg();
	
	public String getParameter(){
		return params;
	}
	public void setParameter(String params){
		this.params=params;
	}
	
	public void setPluginDef(String piDef){
		pluginDef=piDef;
		// The expected format is class;#;name;#;params, the same string
		// QuestionPluginJSF.getPluginParams builds. A missing params part becomes empty. Any
		// failure leaves pi and params unchanged, although pluginDef has already been stored.
		String [] parameters=piDef.split(";#;");
		try {
			String className=parameters[0];
			String name=parameters[1];
			String params="";
			try {
			  params=parameters[2];
			}catch(Exception e){}
			// The class is loaded without running its initializer and must extend
			// QuestionPluginJSF and offer a (String, String) constructor.
			Class<? extends QuestionPluginJSF> c=Class.forName(className,false,PluginHandlerInput.class.getClassLoader()).asSubclass(QuestionPluginJSF.class);
			Constructor<? extends QuestionPluginJSF> constructor = c.getConstructor(String.class,String.class);
			setPi((QuestionPluginJSF) constructor.newInstance(name,params));
			this.params=params;
		} catch (Exception e) {
		}
	}
	
	

	public String getPluginDef() {
		return pluginDef;
	}
	public QuestionPluginJSF getPi() {
		return pi;
	}
	public void setPi(QuestionPluginJSF pi) {
		this.pi = pi;
	}

}
