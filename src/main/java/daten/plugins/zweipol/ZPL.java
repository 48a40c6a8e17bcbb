package daten.plugins.zweipol;


public class ZPL extends ZPObjektVariable {

  public ZPL() {
    super();
    // Default value 0.1. It stays until setVars or a fixed value overwrites BTwert.
    BTwert = 0.1;
    type = ZPType.L;
  }
}
