package daten.tools.threads;

/**
 * Führt einen Aufruf in einem eigenen Thread mit Zeitlimit aus. Nach Ablauf wird der Thread
 * markiert und unterbrochen, sodass er bei LettoTimer.checkInterrupt() endet; läuft er danach
 * noch weiter, wird er gestoppt.
 */
public class TimerCall {

	/** Wartezeit in ms, die ein abgelaufener Thread zum Beenden bekommt, bevor er gestoppt wird */
	private static final int NACHLAUF = 1000;

	public enum RESULT { OK, TIMEOUT, TIMEOUTKILLED, RUNTIMEEXCEPTION, EXCEPTION, ERROR }

	public static class CallResult {
		public RESULT status = RESULT.TIMEOUT;
		private Object result;
		private RuntimeException runtimeException;
		private Exception exception;
		private Error error;
		/** gesetzt, sobald das Ergebnis feststeht; spätere Meldungen des Threads zählen nicht */
		private boolean fertig = false;

		public Object getResult() { return result; }
		public RuntimeException getRuntimeException() { return runtimeException; }
		public Exception getException() { return exception; }
		public Error getError() { return error; }

		private synchronized void setze(RESULT s, Object r, Throwable t) {
			if (fertig) return;
			fertig = true;
			status = s;
			result = r;
			if (t instanceof RuntimeException) runtimeException = (RuntimeException) t;
			else if (t instanceof Exception) exception = (Exception) t;
			else if (t instanceof Error) error = (Error) t;
		}

		private synchronized boolean abschliessen() {
			boolean offen = !fertig;
			fertig = true;
			return offen;
		}
	}

	/**
	 * Ruft die öffentliche Methode name von target mit den Argumenten args über Reflection auf und
	 * wartet höchstens timeout ms. Eine Ausnahme der Methode kommt ausgepackt im Ergebnis zurück.
	 */
	public static CallResult exec(final Object target, int timeout, final String name, final Object... args) {
		final Object[] a = args == null ? new Object[0] : args;
		final java.lang.reflect.Method m = findMethod(target.getClass(), name, a);
		return callMethode(new CallAdapter() {
			@Override
			public Object callMethode(Object... p) {
				try {
					return m.invoke(target, a);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof RuntimeException) throw (RuntimeException) t;
					if (t instanceof Error) throw (Error) t;
					throw new RuntimeException(t);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}, timeout);
	}

	/** Die Methode name der Klasse (oder einer Oberklasse), deren Parameter zu den Argumenten passen */
	private static java.lang.reflect.Method findMethod(Class<?> c, String name, Object[] args) {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (java.lang.reflect.Method m : k.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
				Class<?>[] typ = m.getParameterTypes();
				boolean passt = true;
				for (int i = 0; i < typ.length && passt; i++)
					passt = args[i] == null ? !typ[i].isPrimitive()
							: java.lang.invoke.MethodType.methodType(typ[i]).wrap().returnType().isInstance(args[i]);
				if (passt) {
					m.setAccessible(true);
					return m;
				}
			}
		throw new IllegalArgumentException("Methode " + name + " nicht gefunden in " + c.getName());
	}

	/**
	 * Ruft call.callMethode(parameter) auf und wartet höchstens timeout ms auf das Ergebnis.
	 */
	@SuppressWarnings("deprecation")
	public static CallResult callMethode(final CallInterface call, int timeout, final Object... parameter) {
		final CallResult ret = new CallResult();
		Thread t = new Thread(() -> {
			try {
				ret.setze(RESULT.OK, call.callMethode(parameter), null);
			} catch (LettoTimeoutException e) {
				ret.setze(RESULT.TIMEOUT, null, null);
			} catch (RuntimeException e) {
				ret.setze(RESULT.RUNTIMEEXCEPTION, null, e);
			} catch (Exception e) {
				ret.setze(RESULT.EXCEPTION, null, e);
			} catch (Error e) {
				ret.setze(RESULT.ERROR, null, e);
			} finally {
				LettoTimer.abgelaufen.remove(Thread.currentThread());
			}
		}, "TimerCall");
		t.setDaemon(true);
		t.start();
		try {
			t.join(timeout);
		} catch (InterruptedException e) {
			// der wartende Thread selbst wurde abgebrochen: den Aufruf ebenfalls beenden
			Thread.currentThread().interrupt();
		}
		if (!ret.abschliessen()) return ret;
		LettoTimer.abgelaufen.add(t);
		t.interrupt();
		try {
			t.join(NACHLAUF);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (t.isAlive()) {
			try {
				t.stop();
				ret.status = RESULT.TIMEOUTKILLED;
			} catch (UnsupportedOperationException e) {
				// ab Java 20 kann ein Thread nicht mehr gestoppt werden
			}
		}
		if (!t.isAlive()) LettoTimer.abgelaufen.remove(t);
		return ret;
	}
}
