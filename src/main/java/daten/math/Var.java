package daten.math;

import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

/**
 * Entry of a VarHash: a value held as text or as CalcErgebnis, with an optional ZielEinheit for
 * output. The missing form is made from the other on first use.
 */
public class Var
{
    private String s;
    private CalcErgebnis e;
    private final ZielEinheit ze;

    public Var(String s)
    {
        this.s = s;
        this.ze = null;
    }

    public Var(CalcErgebnis e)
    {
        this(e, null);
    }

    public Var(CalcErgebnis e, ZielEinheit ze)
    {
        this.e = e;
        this.ze = ze;
    }

    /**
     * Text form; for a value it is written in the ZielEinheit if one is set.
     */
    public String getS()
    {
        if(s == null)
        {
            s = ze == null ? e.toString() : e.toString(ze);
        }
        return s;
    }

    /**
     * Value; text is evaluated numerically with the complex constants, and text that cannot be
     * evaluated becomes a CalcString.
     */
    public CalcErgebnis getE()
    {
        if(e == null)
        {
            e = CalcErgebnis.parse(s, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));
        }
        return e;
    }

    public ZielEinheit getZe()
    {
        return ze;
    }

    public String getTex()
    {
        return ze == null ? getE().toTex() : getE().toTex(ze);
    }

    /**
     * New entry whose value has the variables of vars inserted; the ZielEinheit is kept.
     */
    public Var insertVars(VarHash vars, CalcParams cp)
    {
        return new Var(getE().insertVars(vars, cp), ze);
    }
}
