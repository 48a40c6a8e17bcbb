/*
 * Groups a circuit's signal and power connectors with three default supply rails: positive at grid
 * position 1 with +15, ground at 4 with 0, and negative at 5 with -15. Cloning rebuilds both
 * vectors with cloned connectors.
 */
package daten.plugins.elektronik;

import java.util.Vector;

public class ELConnector implements Cloneable{
    public Vector<Connector> signal=new Vector();
    public Vector<Connector> power=new Vector();

    public Connector gnd=new Connector("GND",4, 0, true, false);
    public Connector Upos=new Connector("pos",1, 15, true, false);
    public Connector Uneg=new Connector("neg",5, -15, true, false);


    @Override
    public ELConnector clone() {
        try {
            // gnd, Upos and Uneg are not cloned again, so the copy refers to the same three
            // Connector objects as the original.
            ELConnector ret=(ELConnector)super.clone();
            ret.signal=new Vector<Connector>();
            for(Connector c: signal) {
                ret.signal.add(c.clone());
            }
            ret.power=new Vector();
            for(Connector c: power) {
                ret.power.add(c.clone());
            }
            return ret;
        } catch (CloneNotSupportedException e){
           return this;
        }
    }
}
