/*
 * Series connection of child two-terminals. reduceSerPar merges directly nested series nodes into
 * this one. reduceDraht removes wire links and collapses the node when zero or one child remains.
 */
package daten.plugins.zweipol;


public class ZPSerie extends ZweipolFunction {
  public ZPSerie() {
    super();
    type = ZPType.SERIE;
  }

  public ZPSerie(String name, Zweipol... zp) {
    super();
    type = ZPType.SERIE;
    this.name = name;
    for (Zweipol zx : zp) {
      Z.add(zx);
    }
    // Nodes built through this constructor have PrintI switched off.
    PrintI = false;
  }

  public Zweipol reduceSerPar() {
    for (int i = 0; i < Z.size(); i++) {
      Zweipol Zx = Z.get(i).reduceSerPar();
      // Example: Ser(R1, Ser(R2, R3)) becomes one node with R1, R2 and R3. The i-- cancels the
      // loop's i++, so the scan resumes after the inserted children.
      if (Zx instanceof ZPSerie) {
        Z.remove(i);
        for (Zweipol Z1 : Zx.Z) {
          Z.insertElementAt(Z1, i);
          i++;
        }
        i--;
      }
    }
    return this;
  }

  @Override
  public Zweipol reduceDraht() {
    // Iterating backwards keeps the remaining indices valid while wires are removed.
    for (int i = Z.size() - 1; i >= 0; i--) {
      Zweipol zp = Z.get(i).reduceDraht();
      if (zp instanceof ZPDraht) {
        Z.remove(Z.get(i));
      } else {
        Z.set(i, zp);
      }
    }
    // With every child removed, the node becomes a single wire. With one child left, that child
    // replaces the node.
    if (Z.size() == 0) {
      return new ZPDraht();
    }
    if (Z.size() == 1) {
      return Z.get(0);
    }
    return this;
  }
}
