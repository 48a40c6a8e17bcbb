/*
 * Immutable integer 2D vector; its arithmetic returns new instances and never changes the
 * receiver.
 */
package drabevan.graphic.coords;

import daten.math.vektor.Vekt2D;

public class IVect {
  public final int x;

  public final int y;

  /**
   * Shared zero vector.
   */
  public static IVect N = new IVect();

  public IVect() {
    this.x = 0;
    this.y = 0;
  }

  public IVect(int x, int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public IVect clone() {
    return new IVect(x, y);
  }

  public Vekt2D Vekt2D() {
    return new Vekt2D(x, y);
  }

  public IVect add(IVect v) {
    return new IVect(x + v.x, y + v.y);
  }

  public IVect sub(IVect v) {
    return new IVect(x - v.x, y - v.y);
  }

  public static int distanceQuadrat(IVect p1, IVect p2) {
    return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
  }

  public static IVect normalVector(IVect v) {
    // Rotates by a quarter turn: (3,4) becomes (-4,3).
    return new IVect(-v.y, v.x);
  }

  public static IVect setLength(IVect v, int l) {
    // Scales to length l, with each coordinate truncated toward zero: (3,4) with l=10 gives (6,8).
    double f = l / Math.sqrt(v.x * v.x + v.y * v.y);
    return new IVect((int) (v.x * f), (int) (v.y * f));
  }
}
