/*
 * Stores a view name, a CDI bean name, a method name and arguments so callMethod can replay that
 * call later. The replay resolves the bean by name through the current BeanManager, finds the
 * public method whose parameter types equal the arguments' runtime classes, and invokes it
 * reflectively.
 */
package letto.components;

import java.lang.reflect.Method;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

public class ViewHistory {

	private String view;
	private String beanName;
	private String methodName;
	private Object[] params;
	private String update = "";

	public ViewHistory(String view, String beanName, String methodName, Object... params) {
		this.beanName = beanName;
		this.methodName = methodName;
		this.params = params;
		this.view = view;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return view + " - " + methodName + " - " + beanName;
	}

	public void callMethod() {
		// Ruft die gespeicherte Methode über CDI und Reflection am Bean erneut auf
		BeanManager bm = CDI.current().getBeanManager();
		// next() throws NoSuchElementException when no bean has this name, and since this is
		// outside the try, that exception reaches the caller.
		Bean<?> bean = bm.getBeans(beanName).iterator().next();
		CreationalContext<?> ctx = bm.createCreationalContext(bean);
		Object handler = bm.getReference(bean, Object.class, ctx);

		if (handler == null) {
			return;
		}
		try {
			Method method = null;
			if (params != null && params.length > 0) {
				Class[] cArg = new Class[params.length];
				int i = 0;
				for (Object p : params) {
					// Matching is by exact runtime class, so a method taking a primitive or a
					// supertype is not found, and a null argument fails here; both cases end in
					// the catch.
					cArg[i++] = p.getClass();
				}
				method = handler.getClass().getMethod(methodName, cArg);
			} else {
				method = handler.getClass().getMethod(methodName);
			}
			if (method == null) {
				return;
			}
			method.invoke(handler, params);
		} catch (Exception e) {
			// invoke wraps the method's own exception, so getCause is what the method threw. An
			// "Abbruch" message is passed on as a new RuntimeException, and any other failure is
			// only reported.
			if (e.getCause() != null && "Abbruch".equals(e.getCause().getMessage())) {
				throw new RuntimeException("Abbruch");
			}
			Msg.err("Alte Methode konnte nicht aufgerufen werden", e.getMessage());

		}

	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

}
