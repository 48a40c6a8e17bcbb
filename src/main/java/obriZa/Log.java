/*
 * Logs through a single static mode shared by every caller. Messages can go to standard output,
 * with or without a timestamp, and to the database as LogMsg entities saved through the
 * EntityManager and UserTransaction passed to setDatabaseLogMode. The Msg1 overloads default the
 * type to NORMAL and the user to null. MsgFull always writes a LOG entry and returns its id, so
 * later entries can refer back to it through idPrev. Each stored entry carries the system CPU
 * load, read through a method looked up once by reflection and then reused.
 */
package obriZa;

import daten.database.LogMsg;
import daten.database.User;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public final class Log {
	public enum LOGMODES {
		NOLOGGING, PRINT, PRINTTIMESTAMP, LOGFILE, DATABASE, PRINTandLOGFILE, PRINTandDATABASE
	};

	/**
	 * Only NORMAL and PRINT messages are printed, while every type is stored in database modes.
	 */
	public enum TYPE {
		NORMAL, PRINT, LOG
	};

	private static EntityManager em;
	private static UserTransaction utx;

	private static LOGMODES mode = LOGMODES.PRINTTIMESTAMP;

	public static void setLogMode(LOGMODES mode) {
		Log.mode = mode;
	}

	/**
	 * Printing stops here, because DATABASE mode prints nothing.
	 */
	public static void setDatabaseLogMode(EntityManager em, UserTransaction utx) {
		mode = LOGMODES.DATABASE;
		Log.em = em;
		Log.utx = utx;
	}

	public static LOGMODES getLogMode() {
		return mode;
	}

	public static void Msg1(String message) {
		Msg1(message, TYPE.NORMAL);
	}

	// Zahl links mit Nullen auf die Laenge l auffuellen
	public static String zs(int x, int l) {
		// For example, zs(7, 3) gives "007". A number already at length l or longer is returned
		// unchanged, and a negative number gets its zeros in front of the minus sign.
		String ret = "" + x;
		while (ret.length() < l) ret = "0" + ret;
		return ret;
	}

	public static String getCurrentTime() {
		// The fields come straight from milliseconds since the epoch, so the time is UTC. For
		// example, t = 3723004 gives " 1:02:03.0004", with a leading space for hours below 10 and
		// milliseconds padded to four digits.
		long t = System.currentTimeMillis();
		int ms = (int) (t % 1000L);
		int s = (int) ((t / 1000L) % 60L);
		int m = (int) ((t / (1000L * 60L)) % 60L);
		int h = (int) ((t / (1000L * 60L * 60L)) % 24L);

		return (h < 10 ? " " : "") + h + ":" + zs(m, 2) + ":" + zs(s, 2) + "." + zs(ms, 4);
	}

	public static void Msg1(String message, TYPE typ) {
		Msg1(message, typ, null);
	}

	public static void Msg1(String message, TYPE typ, User u) {
		java.util.Date heute = new java.util.Date();
		// The combined print modes print the bare message, and PRINTTIMESTAMP adds the date plus
		// getCurrentTime.
		if ((mode == LOGMODES.PRINT || mode == LOGMODES.PRINTandDATABASE || mode == LOGMODES.PRINTandLOGFILE)
				&& (typ == TYPE.NORMAL || typ == TYPE.PRINT)) {
			System.out.println(message);
		} else if (mode == LOGMODES.PRINTTIMESTAMP && (typ == TYPE.NORMAL || typ == TYPE.PRINT)) {
			System.out.println(heute + " " + getCurrentTime() + " : " + message);
		}
		if (mode == LOGMODES.DATABASE || mode == LOGMODES.PRINTandDATABASE) {
			// Nothing is stored until setDatabaseLogMode has supplied an EntityManager.
			if (em != null) {
				LogMsg m = new LogMsg(u, message, typ);
				m.setCpuLoad(getCpuLoad());
				try {
					// Each message is saved in its own transaction.
					utx.begin();
					em.persist(m);
					utx.commit();
				} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
						| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
					e.printStackTrace();
				} catch (PersistenceException e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
				}

			}

		}
		if (mode == LOGMODES.LOGFILE || mode == LOGMODES.PRINTandLOGFILE) {
			
		}
	}

	public static int MsgFull(String methodName, Integer idPrev, User u, String message) {
		int id = 0;
		// As a side effect, this switches every later Msg1 call to DATABASE mode and stops
		// printing.
		mode = LOGMODES.DATABASE;
		if (em != null) {
			LogMsg m = new LogMsg(u, message, TYPE.LOG);
			m.setCpuLoad(getCpuLoad());
			m.setMethodName(methodName);
			m.setIdPrev(idPrev);
			try {
				utx.begin();
				em.persist(m);
				utx.commit();
				// The id is read after the commit. The method returns 0 when no EntityManager is
				// set or the transaction fails.
				id = m.getId();
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
				e.printStackTrace();
			}

		}
		return id;
	}

	/**
	 * Liefert die System-CPU-Last ueber die per Reflection gesuchte Methode
	 * getSystemCpuLoad, oder -1, wenn sie nicht verfuegbar ist.
	 */
	private static Method sytemCPU = null;
	private static OperatingSystemMXBean osBean;

	public static double getCpuLoad() {
		// While no matching method has been found, the lookup runs again on every call.
		if (sytemCPU == null) {
			osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
			Method[] meths = osBean.getClass().getDeclaredMethods();
			for (Method m : meths) {
				m.setAccessible(true);
				// startsWith also accepts longer names that begin with getSystemCpuLoad. The first
				// public match in declared order is kept.
				if (m.getName().startsWith("getSystemCpuLoad") && Modifier.isPublic(m.getModifiers())) {
					sytemCPU = m;
					break;
				}
			}
		}
		try {
			// Gives -1 when the invocation throws, including when no method was found and sytemCPU
			// is still null.
			return (double) sytemCPU.invoke(osBean);
		} catch (Exception e) {
			return -1;
		}
	}

}
