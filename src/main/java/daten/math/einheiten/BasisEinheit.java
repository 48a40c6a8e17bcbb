/*
 * Models a base unit that is its own SI reference: each constructor hands symbol, names, prefix,
 * factor, TeX text and allowed multiples to GrundEinheit, then points the inherited SIeinheit at
 * itself. Decomposing it into base units yields only itself to power one, and instances sort by
 * symbol.
 */
package daten.math.einheiten;

import java.util.Vector;

public class BasisEinheit extends GrundEinheit implements Comparable<BasisEinheit> {

    /**
     * Uses the neutral prefix EINS, factor 1.0, the symbol as TeX text and the SI thousands
     * multiples.
     */
    public BasisEinheit(String DimensionZeichen, String DimensionName, String Zeichen, String Bezeichnung) {
        super(DimensionZeichen, DimensionName, Zeichen, Bezeichnung, EinheitenVielfache.SI.EINS, 1.0, null, Zeichen, EinheitenVielfache.SI.tausender);
        SIeinheit = this;        
    }
    
    public BasisEinheit(String DimensionZeichen, String DimensionName, String Zeichen, String Bezeichnung, EinheitenVielfache prefix, double Faktor) {
        super(DimensionZeichen, DimensionName, Zeichen, Bezeichnung, prefix, Faktor, null, Zeichen, EinheitenVielfache.SI.tausender);
        SIeinheit = this;        
    }
    
    public BasisEinheit(String DimensionZeichen, String DimensionName, String Zeichen, String Bezeichnung, EinheitenVielfache... Vielfache) {
        super(DimensionZeichen, DimensionName, Zeichen, Bezeichnung, EinheitenVielfache.SI.EINS, 1.0, null, Zeichen, Vielfache);
        SIeinheit = this;        
    }
    
    /**
     * Only constructor taking a separate TeX string; the others reuse the symbol.
     */
    public BasisEinheit(String DimensionZeichen, String DimensionName, String Zeichen, String Bezeichnung, String TeX, EinheitenVielfache... Vielfache) {
        super(DimensionZeichen, DimensionName, Zeichen, Bezeichnung, EinheitenVielfache.SI.EINS, 1.0, null, TeX, Vielfache);
        SIeinheit = this;        
    }
    
    public BasisEinheit(String DimensionZeichen, String DimensionName, String Zeichen, String Bezeichnung, EinheitenVielfache prefix, double Faktor, EinheitenVielfache... Vielfache) {
        super(DimensionZeichen, DimensionName, Zeichen, Bezeichnung, prefix, Faktor, null, Zeichen, Vielfache);
        SIeinheit = this;        
    }

    @Override
    public Vector<SubBasisEinheit> getBasisEinheiten() {
        Vector<SubBasisEinheit> ret = new Vector<SubBasisEinheit>();
        ret.add(new SubBasisEinheit(this, 1));
        return ret;
    }

    @Override
    public String getSIString() {
        // The prefix label goes first, so equalsDimension in Einheit, which compares SI strings,
        // also sees the prefix.
        return prefix.getBezeichner() + zeichen;
    }
        
    @Override
    public int compareTo(BasisEinheit o) {
        // Compares symbols only, ignoring prefix and factor.
        return zeichen.compareTo(o.zeichen);
    }
    
    
}
