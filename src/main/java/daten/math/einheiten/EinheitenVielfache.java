/*
 * Models a unit prefix as a symbol, a spelled-out name, a multiplying factor and a TeX form, and
 * keeps the standard SI prefixes as shared static instances in the nested SI class. The arrays in
 * SI group those instances into the sets a unit may choose its prefix from, each listed by rising
 * factor. Instances cannot change after construction, and GrundEinheit compares them by identity,
 * for example against SI.EINS.
 */
package daten.math.einheiten;

public class EinheitenVielfache {

	public static class SI {
		public static EinheitenVielfache y = new EinheitenVielfache("y", "Yocto", 1e-24);
		public static EinheitenVielfache z = new EinheitenVielfache("z", "Zepto", 1e-21);
		public static EinheitenVielfache a = new EinheitenVielfache("a", "Atto", 1e-18);
		public static EinheitenVielfache f = new EinheitenVielfache("f", "Femto", 1e-15);
		public static EinheitenVielfache p = new EinheitenVielfache("p", "Piko", 1e-12);
		public static EinheitenVielfache n = new EinheitenVielfache("n", "Nano", 1e-9);
		/**
		 * Only micro passes a separate TeX form, \mu, so its TeX output differs from its plain
		 * symbol u.
		 */
		public static EinheitenVielfache u = new EinheitenVielfache("u", "Mikro", 1e-6, "\\mu");
		public static EinheitenVielfache m = new EinheitenVielfache("m", "Milli", 1e-3);
		public static EinheitenVielfache c = new EinheitenVielfache("c", "Zenti", 1e-2);
		public static EinheitenVielfache d = new EinheitenVielfache("d", "Dezi", 1e-1);

		/**
		 * Neutral prefix with factor 1; GrundEinheit checks for it by identity, for example when
		 * deciding whether a factor may become an exact long, and uses it as the fallback in
		 * getEinheitWithoutPrefix.
		 */
		public static EinheitenVielfache EINS = new EinheitenVielfache("", "", 1);

		public static EinheitenVielfache da = new EinheitenVielfache("da", "Deka", 1e1);
		public static EinheitenVielfache h = new EinheitenVielfache("h", "Hekto", 1e2);
		public static EinheitenVielfache k = new EinheitenVielfache("k", "Kilo", 1e3);
		public static EinheitenVielfache M = new EinheitenVielfache("M", "Mega", 1e6);
		public static EinheitenVielfache G = new EinheitenVielfache("G", "Giga", 1e9);
		public static EinheitenVielfache T = new EinheitenVielfache("T", "Tera", 1e12);
		public static EinheitenVielfache P = new EinheitenVielfache("P", "Peta", 1e15);
		public static EinheitenVielfache E = new EinheitenVielfache("E", "Exa", 1e18);
		public static EinheitenVielfache Z = new EinheitenVielfache("Z", "Zetta", 1e21);
		public static EinheitenVielfache Y = new EinheitenVielfache("Y", "Yotta", 1e24);

		public static EinheitenVielfache[] all = { y, z, a, f, p, n, u, m, c, d, EINS, da, h, k, M, G, T, P, E, Z, Y };

		/**
		 * Gramm leaves out c, d and h but keeps da.
		 */
		public static EinheitenVielfache[] Gramm = { y, z, a, f, p, n, u, m, EINS, da, k, M, G, T, P, E, Z, Y };

		/**
		 * Meter leaves out da and h but keeps c and d.
		 */
		public static EinheitenVielfache[] Meter = { y, z, a, f, p, n, u, m, c, d, EINS, k, M, G, T, P, E, Z, Y };

		/**
		 * Liter leaves out c, d and da but keeps h.
		 */
		public static EinheitenVielfache[] Liter = { y, z, a, f, p, n, u, m, EINS, h, k, M, G, T, P, E, Z, Y };

		/**
		 * Only steps of 1000 around EINS, so when getOptimalPrefixEinheit picks from this list, a
		 * value inside the covered range ends up between 1 and 1000.
		 */
		public static EinheitenVielfache[] tausender = { y, z, a, f, p, n, u, m, EINS,  k, M, G, T, P, E, Z, Y };

		/**
		 * This list and Ganz start at EINS, so a value below 1 keeps the unprefixed unit, since
		 * EINS then gives the largest result below 1.
		 */
		public static EinheitenVielfache[] tausenderGanz = {  EINS,  k, M, G, T, P, E, Z, Y };

		public static EinheitenVielfache[] Ganz = { EINS, da, h, k, M, G, T, P, E, Z, Y };

		public static EinheitenVielfache[] NurEINS = { EINS };

	}

	private final String bezeichner;
	private final String name;
	private final double faktor;
	private final String tex;

	/**
	 * Without a TeX argument the plain symbol is reused as the TeX form.
	 */
	public EinheitenVielfache(String bezeichner, String name, double faktor) {
		this.bezeichner = bezeichner;
		this.name = name;
		this.faktor = faktor;
		this.tex = bezeichner;
	}

	public EinheitenVielfache(String bezeichner, String name, double faktor, String tex) {
		this.bezeichner = bezeichner;
		this.name = name;
		this.faktor = faktor;
		this.tex = tex;
	}

	public String getBezeichner() {
		return bezeichner;
	}

	public String getName() {
		return name;
	}

	public double getFaktor() {
		return faktor;
	}

	public String getTex() {
		return tex;
	}

	public String toString() {
		return bezeichner;
	}

}
