/*
 * Keeps named variables as Var objects in a hashtable and converts between that table and a text
 * form of name:value; pairs. The string constructor splits the text on ';' and stores each pair
 * through put, while toString writes the pairs back sorted by name, so equal tables give equal
 * text. Entries can be copied from, or removed by, the key set of another VarHash. The getters
 * return null for unknown names rather than failing.
 */
package daten.math;

import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.tools.RegExp;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.regex.MatchResult;

public class VarHash
{
    /**
     * Backing table from name to Var; a Hashtable throws on null keys or values, which is why
     * every put method checks its arguments before storing.
     */
    private Hashtable<String,Var> vars = new Hashtable<String,Var>();

    public VarHash()
    {

    }

    /**
     * liest Variablen im Format name:wert; ein
     * @param werte
     */
    public VarHash(String werte)
    {
        this();
        // a:b;
        for(String wert:werte.split(";"))
        {
            // The pattern takes the name up to the first colon and everything after it as the
            // value, so "a:b:c" gives name "a" and value "b:c"; a piece without a colon cannot
            // match and adds nothing.
            MatchResult r = RegExp.findMatchFirst("^([^:]+):(.*)$", wert);
            if(r != null){
                String name = r.group(1);
                String value = r.group(2);
                // Empty values are dropped, so "x:;" adds nothing; the name test always passes,
                // because the first group needs at least one character.
                if(name.length() > 0 && value.length() > 0){
                    this.put(name, value);
                }
            }
        }
    }

    /**
     * Copies each key of h into this table with the same Var instance, overwriting entries that
     * have equal names.
     */
    public void addHashtableCalcErgebnis(VarHash h){
        for(String s:h.keySet()){
            this.putGet(h, s); // impliziert, dass die ZielEinheit und die TexEinheit auch übergeben werden
        }
    }
    /**
     * Key names are copied into a Vector first, so the loop does not walk a live key set while
     * removing from it; this matters when h is this same object.
     */
    public void removeHashtableCalcErgebnis(VarHash h){
        Vector<String> v = new Vector<String>();
        v.addAll(h.keySet());
        for(String s:v){
            this.remove(s);
        }
    }

    public void put(String var, String wert)
    {
        if(var != null && wert != null &&  var.length()  >  0){
            vars.put(var, new Var(wert));
        }
    }

    public Var get(String var){
        return vars.get(var);
    }

    /**
     * setzt eine Variable, in die vorher die Variablen aus hv eingesetzt werden
     * @param var
     * @param wert
     * @param hv
     * @param cp
     */
    public void putInsertVars(String var, Var wert, VarHash hv, CalcParams cp)
    {
        if(var != null && wert != null &&  var.length()  >  0){
            vars.put(var, wert.insertVars(hv,cp));
        }
    }

    public void put(String var, CalcErgebnis wert)
    {
        if(var != null && wert != null &&  var.length()  >  0){
            Var v = new Var(wert);
            vars.put(var, v);
        }
    }

    public void put(String var, CalcErgebnis wert, ZielEinheit ze)
    {
        if(var != null && wert != null &&  var.length()  >  0){
            Var v = new Var(wert, ze);
            vars.put(var, v);
        }
    }

    /**
     * Stores h's Var instance itself, not a new one, so both tables then hold the same object
     * under this name; unknown names leave this table unchanged.
     */
    public void putGet(VarHash h, String var){
        if(h.vars.containsKey(var)){
            Var v = h.vars.get(var);
            this.vars.put(var, v);
        }
    }

    public String getString(String var)
    {
        Var v = vars.get(var);
        if(v != null){
            return v.getS();
        }
        return null;
    }

    public CalcErgebnis getErgebnis(String var){
        Var v = vars.get(var);
        if(v != null){
            return v.getE();
        }
        return null;
    }
    public ZielEinheit getZielEinheit(String var){
        Var v = vars.get(var);
        if(v != null){
            return v.getZe();
        }
        return null;
    }

    public String getTex(String var){
        Var v = vars.get(var);
        if(v != null){
            return v.getTex();
        }
        return null;
    }

    public Set<String> keySet(){
        return vars.keySet();
    }

    @Override
    public String toString(){

        String ret = "";

        // Variablen sortieren, damit sie immer in der gleichen Reihenfolge ausgegeben werden
        Vector<String> keys = new Vector<String>();
        for(String s:vars.keySet()){
            keys.add(s);
        }
        // Sorting by natural String order keeps the output stable, e.g. keys b and a are always
        // written a first, then b.
        Collections.sort(keys);

        for(String s:keys){
            String v =this.getString(s);
            // Skips null or empty strings and strings containing ';', since a ';' inside a value
            // would split it into wrong pairs when the text is parsed again by the string
            // constructor.
            if(v != null && v.length() > 0 && s.length() > 0 && !v.contains(";")){
                ret += s+":"+v+";";
            }
        }
        return ret;
    }

    public void remove(String s){
        if(vars.containsKey(s)){
            vars.remove(s);
        }
    }

    public boolean containsKey(String s){

        if(vars.containsKey(s)){
            return true;
        }
        return false;
    }

    public int size(){
        return vars.size();
    }
}
