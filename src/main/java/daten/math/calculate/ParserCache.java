/*
 * A shared cache, obtained through getCache, for parsed unit strings and parsed expressions. Each
 * lookup normalizes its string into a key, tries the cache, and on a miss parses the string and
 * stores the result. The static mode turns caching of units, expressions, both or neither on or
 * off for every caller. Stored entries are clones of what was put in, and lookups hand out clones
 * of the stored objects.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.EinheitenParser;
import daten.math.parser.parse.ParseableClass;
import daten.tools.ENCRYPT;

import obriZa.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ParserCache implements Serializable{
	public enum CACHEMODE {
		NONE,CALC,EINHEIT,ALL
	} ;
	private static final long serialVersionUID = 7828678742535580959L;
	/**
	 * When the key list holds more than this many expressions, the next expression lookup drops
	 * the 100 oldest.
	 */
	private static final int maxSize = 1000;
	private Date startDate;
	
	public static ParserCache getCache() {
		if (staticCache != null) return staticCache;
		return staticCache = new ParserCache();
	}
	
	private ConcurrentHashMap<String, Einheit> ehCache = new ConcurrentHashMap<String, Einheit>();
	private ConcurrentHashMap<String, Vector<CalcCalcable>> cache = new ConcurrentHashMap<String, Vector<CalcCalcable>>();
	private Vector<String> list = new Vector<String>();
	private static ParserCache staticCache = null;
	/**
	 * Static, so the mode applies to every instance; the default is ALL.
	 */
	private static CACHEMODE mode=CACHEMODE.ALL;
	
	private ParserCache(){
		startDate = new Date();
	}
	
	/**
	 * Returns null when unit caching is off, on a miss, or when cloning fails; getEinheit treats
	 * each of these as a miss and parses again.
	 */
	private Einheit getEinheitfromCache(String eh){
		if (mode!=CACHEMODE.ALL && mode!=CACHEMODE.EINHEIT){
			return null;
		}
		Einheit ret=null;
		try {
			Einheit e=ehCache.get(eh);
			if (e!=null){
				ret=e.clone();
			}
		} catch (CloneNotSupportedException e) {
			//das hier ist eigentlich nicht möglich!!
			Log.Msg1("Einheit "+eh+" kann aus dem Parser heraus nicht geklont werden!!");
			return null;
		}
		// The size check runs after the lookup, so with 10001 entries a hit is still cloned and
		// returned before the whole map is cleared.
		if (ehCache.size()>10000){
			ehCache.clear();
			Log.Msg1("Einheitencache wurde geleert!");
		}
		return ret;
	}
	
	private void putEinheitInCache(String eh, Einheit e){
		if (mode==CACHEMODE.ALL || mode==CACHEMODE.EINHEIT){
			// The first unit stored for a key is kept, and a null unit is never stored.
			if (ehCache.get(eh)==null && e!=null) {
				try {
					Einheit ep=e.clone();
					ehCache.put(eh, ep);
				} catch (CloneNotSupportedException e1) {
					Log.Msg1("Einheit "+eh+" kann nicht geklont werden!!");
				}
			}
		}
	}
	
	/**
	 * Carriage returns and line feeds are removed and whitespace runs collapsed, so "m /\n s" and
	 * "m / s" share the key "m / s".
	 */
	public Einheit getEinheit(String eh){
		eh=eh.replaceAll("\\r", "");
		eh=eh.replaceAll("\\n", "");
		eh=eh.replaceAll("\\s+", " ");
		eh=eh.trim();
		
		Einheit ret=getEinheitfromCache(eh);
		if (ret==null){
			try {
				ret=EinheitenParser.parseSIEinheitWithoutCache(eh);
			} catch (Exception e) {
				throw e;
			}
			this.putEinheitInCache(eh, ret);
		}
		return ret;
	}
	
	/**
	 * Only CalcErgebnis and ParseableClass entries can be cloned; any other type, or a clone that
	 * throws, makes the whole lookup count as a miss.
	 */
	private Vector<CalcCalcable> getCalcablefromCache(String key){
		if (mode==CACHEMODE.ALL || mode==CACHEMODE.CALC){
			Vector<CalcCalcable> cv=cache.get(key);
			Vector<CalcCalcable> ret;
			if (cv!=null){
				ret= new Vector<CalcCalcable>();
				try{
					for (CalcCalcable cc:cv){
						if (cc instanceof CalcErgebnis){
							ret.add(((CalcErgebnis)cc).clone());
						} else if (cc instanceof ParseableClass){
							ret.add((CalcCalcable) ((ParseableClass)cc).clone());
						} else {
							Log.Msg1("Ausdruck "+key+" kann aus dem Parser heraus nicht geklont werden, da der Type nicht CalcErgebnis oder Parseable ist!!");
							return null;
						}
					}
				}catch (Exception e){
					Log.Msg1("Ausdruck "+key+" kann aus dem Parser heraus nicht geklont werden!!");
					return null;
				}
			} else {
				ret=null;
			}
				
			// Trimming runs on lookup, not on insert, and takes keys from the front of the
			// insertion-ordered list; 1001 keys become 901.
			if (this.list.size()>maxSize){
				for (int i=0;i<100;i++){
					this.cache.remove(this.list.remove(0));
				}
				Log.Msg1("Calcable Parser-Cache gekürzt um 100 älteste Einträge");
			}
			if (ret!=null){
				return ret;
			}
	
			
		}
		return null;
	}
	
	private void putCalcableInCache(String key, Vector<CalcCalcable> c){
		if (mode==CACHEMODE.ALL || mode==CACHEMODE.CALC){
			// An existing key is never replaced, and the key joins the eviction list only after
			// the whole vector has been cloned and stored.
			if (this.cache.get(key)==null && c!=null) {
				Vector<CalcCalcable> v=new Vector<CalcCalcable>();
				try{
					for (CalcCalcable x:c){
						if (x instanceof CalcErgebnis){
							v.add(((CalcErgebnis)x).clone());
						} else if (x instanceof ParseableClass){
							v.add((CalcCalcable) ((ParseableClass)x).clone());
						} else {
							System.out.println("Ausdruck "+key+" kann aus dem Parser heraus nicht geklont werden, da der Type nicht CalcErgebnis oder Parseable ist!!");
							Log.Msg1("Ausdruck "+key+" kann aus dem Parser heraus nicht geklont werden, da der Type nicht CalcErgebnis oder Parseable ist!!");
							return;
						}
					}
					cache.put(key, v);
					this.list.add(key);
				}catch (CloneNotSupportedException e){
					System.out.println("Ausdruck "+key+" kann aus dem Parser heraus nicht geklont werden!");
					Log.Msg1("Ausdruck "+key+" kann aus dem Parser heraus nicht geklont werden!");
					return;
				}
			}
		}
	}
	
	public Vector<CalcCalcable> getCalcable(String ausdruck) throws Exception{
		ausdruck=ausdruck.replaceAll("\\r", "");
		// Only runs of spaces collapse here, and short expressions are used as the key directly.
		// For example "a  +  b" gives the key "a + b". Expressions longer than 100 characters are
		// keyed by their MD5 hash instead.
		ausdruck = ausdruck.replaceAll(" +", " ");
		ausdruck=ausdruck.trim();
		String key;
		if (ausdruck.length()>100){
			key=ENCRYPT.md5(ausdruck);
		}else{
			key = ausdruck;
		}
		
		Vector<CalcCalcable> ret=getCalcablefromCache(key);
		if (ret==null){
			ret = Calculate.getCalcable(ausdruck);
			putCalcableInCache(key, ret);
		}
		return ret;
			
	}
	
	/**
	 * Evaluates the cached or freshly parsed expression with the given variables and params.
	 */
	public CalcErgebnis calculate(String ausdruck, VarHash vars, CalcParams cp) throws Exception {
		return Calculate.calcableToCalcErgebnis(getCalcable(ausdruck), vars, cp);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public static CACHEMODE getMode() {
		return mode;
	}

	public static void setMode(CACHEMODE mode) {
		ParserCache.mode = mode;
	}

}
