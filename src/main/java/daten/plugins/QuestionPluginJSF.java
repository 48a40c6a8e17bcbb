/*
 * Base for plugins whose input is a JSF page. The constructor calls two abstract setters so each
 * subclass chooses its input page and handler bean name. getPluginParams builds the
 * class;#;name;#;config string that PluginHandlerInput.setPluginDef turns back into a new
 * instance. getPluginHandler finds the handler bean by name through CDI, and getBeanProperty calls
 * one of its getters by reflection.
 */
package daten.plugins;

import java.lang.reflect.Method;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

public abstract class QuestionPluginJSF extends QuestionPlugin {
    private String jsfRessourceInput;
	private String jsfRessourceResult;
    private String handlerNameInput;

	public QuestionPluginJSF(String name, String params) {
		super(name, params);
		// These overrides run inside a superclass constructor, before the subclass's own field
		// initializers have run.
		setRessourceInput();
		setHandlerNameInput();
	}
	
	/*
	 * get ressource 
	 */
    public String getPluginPath(){
		// A missing or empty resource falls back to "/empty.xhtml"; the result path below does the
		// same.
		if (jsfRessourceInput!=null && !jsfRessourceInput.isEmpty())
			return jsfRessourceInput;
		else
			return "/empty.xhtml";
	}
	
	public String getPluginPathResult() {
		if (jsfRessourceResult!=null && !jsfRessourceResult.isEmpty())
			return jsfRessourceResult;
		else
			return "/empty.xhtml";
	}
	
	
	public String getPluginParams(){
		return getClass().getName()+";#;"+getName()+";#;"+getTempConfig();
	}
	
	public PluginHandlerInput getPluginHandler(){
        // Any lookup failure, including no bean with that name, yields null.
        try {
	        BeanManager bm = CDI.current().getBeanManager();
	        Bean<?> bean = bm.getBeans(getHandlerNameInput()).iterator().next();
	        CreationalContext<?> ctx = bm.createCreationalContext(bean);
	        PluginHandlerInput piHandler = (PluginHandlerInput) bm.getReference(bean, PluginHandlerInput.class, ctx);
	        return piHandler;
    	} catch (Exception e) {
    		return null;
    	}
	}
	
	public Object getBeanProperty(String name){
		// A property name maps to a getter, so "answer" becomes getAnswer. The name must not be
		// empty; a missing handler, a missing getter or a failed call returns null.
		name="get"+name.substring(0, 1).toUpperCase()+name.substring(1);
		PluginHandlerInput piHandler=getPluginHandler();
		if (piHandler==null) return null;
		try{
			Method method=piHandler.getClass().getMethod(name);
			Object ret=method.invoke(piHandler);
			return ret;
		}catch(Exception e){
			return null;
		}
	}
	
	public abstract void setRessourceInput();
	public abstract void setHandlerNameInput();


	
	@Override
	public InputElement getInputElement() {
		// Marks the input as an XHTML page rather than another input element.
		return InputElement.XHTML;
	}

	public String getJsfRessourceInput() {
		return jsfRessourceInput;
	}

	public void setJsfRessourceInput(String jsfRessourceInput) {
		this.jsfRessourceInput = jsfRessourceInput;
	}

	public String getHandlerNameInput() {
		return handlerNameInput;
	}

	public void setHandlerNameInput(String handlerNameInput) {
		this.handlerNameInput = handlerNameInput;
	}

	public String getJsfRessourceResult() {
		return jsfRessourceResult;
	}

	public void setJsfRessourceResult(String jsfRessourceResult) {
		this.jsfRessourceResult = jsfRessourceResult;
	}

	public void initConfigPlugin() {}
	
}
