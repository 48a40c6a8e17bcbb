/*
 * Counts questions recursively as an asynchronous EJB method. Each category stores its own
 * question count and the total for its whole subtree, and that total is returned wrapped in a
 * Future.
 */
package melnoRa.neu;

import daten.database.Category;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;

/**
 * Methoden die asyncron laufen
 *
 */

@Stateless
public class Async {

	@Asynchronous
	public Future<Integer> countQuestions(Category c) {
		if (c == null) return new AsyncResult(0);
		int anz = c.getQuestions().size();
		c.setCountQuestions(anz);
		for (Category child : c.getCategories())
			try {
				// Blocks until the child's count is ready; if a child fails, nothing is added for
				// it and the loop continues.
				anz += countQuestions(child).get();			 
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		c.setCountAllQuestions(anz);
		return new AsyncResult(anz);	
	}

}
