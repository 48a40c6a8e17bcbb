/*
 * Passes a configuration, a timer and the name "saveCPU" to TestHandler.execWithTimer, then calls
 * BeurteilungsHandler.showBeurteilungen by reflection with a fixed argument list, printing any
 * failure.
 */
package main.testprogramme;

import daten.database.LehrerKlasse;
import daten.database.Semestrierung;
import daten.tools.threads.LettoTimer;

import java.lang.reflect.Method;

import letto.TestHandler;
import letto.beurteilung.BeurteilungsHandler;
import letto.config.ConfigApplication;

public class XXX {

	public static void main(String[] args) {
		ConfigApplication cf = new ConfigApplication(); 
		
		TestHandler.execWithTimer(cf, LettoTimer.getSelQuestionTimer(), "saveCPU");
		
		Object[] params = new Object[]{new LehrerKlasse(), Semestrierung.Sommersemester, false};
		
		BeurteilungsHandler handler = new BeurteilungsHandler(); 
		
		
		try {
			Method method = null;
			if (params != null && params.length > 0) {
				// Parameter types come from the arguments' runtime classes, so false is looked up
				// as Boolean rather than boolean, and getMethod finds only a public method with
				// exactly these types.
				Class<?>[] cArg = new Class[params.length];
				int i = 0;
				for (Object p : params)
					cArg[i++] = p.getClass();

				method = handler.getClass().getMethod("showBeurteilungen", cArg);
			} else
				method = handler.getClass().getMethod("showBeurteilungen");

			if (method == null) {
				return;
			}
			method.invoke(handler, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
}
