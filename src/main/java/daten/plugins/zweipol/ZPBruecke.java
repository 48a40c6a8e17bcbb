/*
 * Bridge node with positional branches. Reduction works in place on each branch and keeps each
 * branch's index.
 */
package daten.plugins.zweipol;


public class ZPBruecke extends ZweipolFunction {
  
  public ZPBruecke() {
    super();
    type = ZPType.BRUECKE;
  }

  public Zweipol reduceSerPar() {
    for (int i = 0; i < Z.size(); i++) {
      Z.set(i, Z.get(i).reduceSerPar());
    }
    // missing bridge branches are filled with copies of the last one
    while (Z.size() < 5) {
      Zweipol Zneu = Z.get(Z.size() - 1).clone();
      Z.add(Zneu);
    }
    return this;
  }

  @Override
  public Zweipol reduceDraht() {
    // Unlike series and parallel nodes, nothing is removed here, so the five positions stay
    // intact.
    for (int i = Z.size() - 1; i >= 0; i--) {
      Zweipol zp = Z.get(i).reduceDraht();
      Z.set(i, zp);
    }
    return this;
  }
}
