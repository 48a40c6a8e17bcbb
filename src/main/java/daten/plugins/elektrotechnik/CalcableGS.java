/*
 * Marker interface without members; GSSchaltung implements it.
 */
package daten.plugins.elektrotechnik;

public interface CalcableGS {
}
