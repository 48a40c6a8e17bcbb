/*
 * Short-circuit component that sets only its type, KS.
 */
package daten.plugins.zweipol;


public class ZPKS extends ZPObjektVariable {
  
  public ZPKS() {
    super();
    type = ZPType.KS;
  }
}
