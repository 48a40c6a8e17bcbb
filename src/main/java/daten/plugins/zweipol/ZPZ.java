/*
 * General impedance of type Z with a value of zero and CZg preset to 1000 + 1000i.
 */
package daten.plugins.zweipol;

import daten.math.complex.Complex;


public class ZPZ extends ZPObjektVariable {

  public ZPZ() {
    super();
    BTwert = 0.0;
    CZg = new Complex(1000.0, 1000.0);
    type = ZPType.Z;
  }
}
