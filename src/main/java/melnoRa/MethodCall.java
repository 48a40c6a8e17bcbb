/*
 * Holds one deferred reflective method call as a vector of target object, method name and
 * arguments, and runs it once. A setFunction overload stores the call, and execFunction looks up a
 * public method by the arguments' runtime classes, invokes it and clears the stored call.
 */
package melnoRa;

import java.lang.reflect.Method;
import java.util.Vector;

public class MethodCall {
	private Vector<Object> defineFunction;
	
	public Vector<Object> getDefineFunction() {
		return defineFunction;
	}

	public void setDefineFunction(Vector<Object> defineFunction) {
		this.defineFunction = defineFunction;
	}
	
	/**
	 * Replaces any stored call. A null varargs array adds no arguments.
	 */
	public void setFunction(Object obj, String name, Object... args) {
		defineFunction = new Vector<>();
		defineFunction.add(obj);
		defineFunction.add(name);
		if(args != null) {
			for(Object o:args) {
				defineFunction.add(o);
			}
		}
	}
	
	public void setFunction(Object obj, String name) {
		defineFunction = new Vector<>();
		defineFunction.add(obj);
		defineFunction.add(name);
	}
	
	/**
	 * Does nothing unless both a target and a name are stored.
	 */
	public void execFunction() {
		if(defineFunction == null) return;
		if(defineFunction.size() < 2) return;
		
		Object obj = defineFunction.get(0);
		String funcName = (String)defineFunction.get(1);
		
		// null arguments are skipped, both for the lookup and for the call
		Vector<Class> argTypes = new Vector<>();
		Vector<Object> args = new Vector<>();
		if(defineFunction.size() > 2) {
			for(int i=2; i<defineFunction.size(); i++) {
				if(defineFunction.get(i) != null) {
					argTypes.add(defineFunction.get(i).getClass());
					args.add(defineFunction.get(i));
				}
			}
		}
		try {
			// Lookup needs exact runtime classes, so a method declared with an int parameter is
			// not matched by an Integer argument. Failures are printed and the call is still
			// cleared below.
			Method method = obj.getClass().getMethod(funcName, argTypes.toArray(new Class[argTypes.size()]));
			method.invoke(obj, args.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		defineFunction = null;
	}

}
