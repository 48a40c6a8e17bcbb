/*
 * Holds one variable (dataset) of a question as a JPA entity: its settings, a range description in
 * zahlenbereich, an optional unit in einheit, and its values as one ';'-joined string in items,
 * with a transient split-list cache. The entity is read from and written to two XML layouts: the
 * dataset_definition layout (constructor with XMLmode and toXML) and the dataset layout
 * (two-argument constructor and toLettoXML). generateDataset parses the range through
 * ZahlenBereich and rewrites items, minimum, maximum and itemcount; changeDataset calls it and
 * restores the old state when it returns null. getWert turns one stored item, or a fresh draw for
 * index -1, into a CalcErgebnis with unit. getWerte and setDatasetWert then put it into a VarHash,
 * splitting vectors, matrices and complex values into component variables, and setMaximaFeld and
 * addDeclaration adapt Maxima text to match.
 */
package daten.database;

import com.mifmif.common.regex.Generex;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcVector;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.Complex;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.ZahlenBereich;
import daten.tools.xml.XMLnode;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@CascadeOnDelete
@Table(name = "datasetDefinition")
@NamedQueries({
    @NamedQuery(name = "Dataset.findAll", query = "SELECT d FROM MoodleDatasetDefinition d")})
public class MoodleDatasetDefinition implements Serializable, Changeable {

	private static final long serialVersionUID = 1L;

	// An id of 0 marks an entity not yet saved: equals then falls back to identity instead of
	// comparing ids.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	// Most setters below call parent.setChanged() when their value actually changes, so edits
	// propagate to the owning question.
	@ManyToOne
	@JoinColumn(name = "idParent")
	@CascadeOnDelete
	private Question parent;

	@Column(length = 40)
	private String status = "";
	@Column(length = 40)
	private String name = "";
	
	@Column(length = 30)
	private String type = "";
	// A leading "=" is read by getWert as a force flag. Comma-separated parts naming a
	// ZielEinheit.COMPLEXMODE constant set the complex print mode, and other parts are parsed as
	// the unit.
	private String einheit = "";
	
	@Column(length = 20)
	private String distribution = "";

	@Column(length = 20)
	private String minimum = "";
	@Column(length = 20)
	private String maximum = "";

	@Column(length = 20)
	private String decimals = "3";

	// generateDataset sets this to the requested count anz, not to the number of items it actually
	// appended.
	private int itemcount = 0;
	@Lob
	private String zahlenbereich = ""; //Logik des Datasets wird hierin beschrieben
	// The field starts at 6, ini resets it to 3, and generateDataset overwrites it with the digits
	// parsed from zahlenbereich.
	private int ziffern = 6; //die im zahlenbereich angegebenen Ziffern

	// Every change to this string must also reset dataset_items to null, or the cached split list
	// goes stale. setItems and addDatasetItem both do this.
	@Lob
	private String items = ""; //mit ';' getrennte Werte des Datasets

	// A null value means the cache must be rebuilt from items by getDataset_items. It is never
	// persisted.
	@Transient
	private Vector<String> dataset_items = null;

	// Resets every setting to its default. items is already "" when ini runs from a constructor,
	// so setItems finds no change and does not reach setChanged, which would need a parent.
	private void ini() {

		this.status = "shared";
		this.name = "";
		this.type = "calculated";
		this.distribution = "uniform";
		this.minimum = "";
		this.maximum = "";
		this.decimals = "3";
		this.itemcount = 0;

		this.setItems("");

		this.zahlenbereich = "";
		this.ziffern = 3;
	}

	public MoodleDatasetDefinition() {

		ini();
	}

	public MoodleDatasetDefinition(Question parent) {

		this.parent = parent;
		ini();
	}

	// Each child node is passed to every importer, with the current field value as its first
	// argument. Values of dataset_item elements are appended in document order through
	// addDatasetItem. This constructor does not read einheit or ziffern, so those keep their ini
	// values.
	public MoodleDatasetDefinition(Question parent, org.w3c.dom.Node n, XMLnode.XMLMODE XMLmode) {

		ini();

		this.parent = parent;
		NodeList c = n.getChildNodes();

		for (int i = 0; i < c.getLength(); i++) {
			org.w3c.dom.Node quest = c.item(i);
			this.status = XMLnode.NodeImportTagText(this.status, quest, "status");
			this.name = XMLnode.NodeImportTagText(this.name, quest, "name");
			this.type = XMLnode.NodeImportString(this.type, quest, "type");
			this.distribution = XMLnode.NodeImportTagText(this.distribution, quest, "distribution");
			this.minimum = XMLnode.NodeImportTagText(this.minimum, quest, "minimum");
			this.maximum = XMLnode.NodeImportTagText(this.maximum, quest, "maximum");
			this.decimals = XMLnode.NodeImportTagText(this.decimals, quest, "decimals");
			this.itemcount = XMLnode.NodeImportInt(this.itemcount, quest, "itemcount");
			
			if (quest.getNodeName().equals("dataset_items") && quest.getNodeType() == Node.ELEMENT_NODE) {
				NodeList c1 = quest.getChildNodes();
				for (int j = 0; j < c1.getLength(); j++) {
					org.w3c.dom.Node dataset = c1.item(j);
					if (dataset.getNodeName().equals("dataset_item") && dataset.getNodeType() == Node.ELEMENT_NODE) {
						
						NodeList c2 = dataset.getChildNodes();
						for (int k = 0; k < c2.getLength(); k++) {
							
							// A null default is passed so a child without a value element can be
							// told apart and skipped.
							String value = XMLnode.NodeImportString(null, c2.item(k), "value");
							if (value != null)
								addDatasetItem(value);
						}
					}
				}
			}
			this.zahlenbereich = XMLnode.NodeImportString(this.zahlenbereich, quest, "zahlenbereich");
		}
	}

	// Builds a fresh entity bound to the given parent and copies the settings into it. The items
	// cache of the new instance is rebuilt lazily on first use.
	public MoodleDatasetDefinition clone(Question parent, boolean copyId) {

		MoodleDatasetDefinition ret;
		ret = copy(this, new MoodleDatasetDefinition(parent), copyId);
		return ret;
	}

	// Copies every persistent field except parent, and the id only on request. items is assigned
	// directly rather than through setItems, so no change notification is sent.
	public static MoodleDatasetDefinition copy(MoodleDatasetDefinition source, MoodleDatasetDefinition dest, boolean copyId) {

		dest.status = source.status;
		dest.name = source.name;
		dest.type = source.type;
		dest.distribution = source.distribution;
		dest.minimum = source.minimum;
		dest.maximum = source.maximum;
		dest.decimals = source.decimals;
		dest.itemcount = source.itemcount;

		dest.zahlenbereich = source.zahlenbereich;
		dest.ziffern = source.ziffern;
		dest.einheit = source.einheit;

		dest.items = source.items;

		if (copyId)
			dest.id = source.id;

		return dest;
	}

	// Two saved entities are equal when their ids match. If the other object still has id 0, only
	// the same instance counts as equal.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MoodleDatasetDefinition ds = (MoodleDatasetDefinition) obj;
		if (ds.id == 0)
			return super.equals(obj);
		return (ds.getId() == this.id);
	}

	@Override
	public int hashCode() {
		// Only the id enters the hash, as equals compares ids or instances.
		return Objects.hash(id);
	}

	// getNumber_of_items builds the dataset_items cache as a side effect.
	@Override
	public String toString() {
		return "MoodleDatasetDefinition [status=" + status + ", name=" + name + ", eh=" + einheit + ", type="
				+ type + ", distribution=" + distribution + ", minimum=" + minimum + ", maximum=" + maximum
				+ ", decimals=" + decimals + ", itemcount=" + itemcount + ", items=" + this.getItems()
				+ ", number_of_items=" + this.getNumber_of_items() + "]";
	}

	// Unlike the other XML constructor, this one skips ini, so fields start from their declared
	// initializers (ziffern 6, status ""). It also reads id, ziffern, einheit and the whole items
	// string.
	public MoodleDatasetDefinition(Question parent, org.w3c.dom.Node n) {

		this.parent = parent;
		NodeList c = n.getChildNodes();

		for (int i = 0; i < c.getLength(); i++) {
			org.w3c.dom.Node quest = c.item(i);
			this.id = XMLnode.NodeImportLong(this.id, quest, "id");
			this.status = XMLnode.LettoImportCData(this.status, quest, "status");
			this.name = XMLnode.LettoImportCData(this.name, quest, "name");
			this.type = XMLnode.LettoImportCData(this.type, quest, "type");
			this.distribution = XMLnode.LettoImportCData(this.distribution, quest, "distribution");
			this.minimum = XMLnode.LettoImportCData(this.minimum, quest, "minimum");
			this.maximum = XMLnode.LettoImportCData(this.maximum, quest, "maximum");
			this.decimals = XMLnode.LettoImportCData(this.decimals, quest, "decimals");
			this.itemcount = XMLnode.NodeImportInt(this.itemcount, quest, "itemcount");

			this.zahlenbereich = XMLnode.LettoImportCData(this.zahlenbereich, quest, "zahlenbereich");
			this.ziffern = XMLnode.NodeImportInt(this.ziffern, quest, "ziffern");
			this.einheit = XMLnode.LettoImportCData(this.einheit, quest, "einheit");

			this.setItems(XMLnode.LettoImportCData(this.getItems(), quest, "items"));
		}
	}

	// Writes the same tags that the two-argument XML constructor reads, so the output can be
	// imported again with its id and items kept.
	public String toLettoXML(int tabs) {

		String ret = "";
		ret += XMLnode.tab(tabs) + "<dataset>\n";

		ret += XMLnode.XMLInt(tabs + 1, "id", this.id);
		ret += XMLnode.XMLCData(tabs + 1, "status", this.status);
		ret += XMLnode.XMLCData(tabs + 1, "name", this.name);
		ret += XMLnode.XMLCData(tabs + 1, "type", this.type);
		ret += XMLnode.XMLCData(tabs + 1, "distribution", this.distribution);
		ret += XMLnode.XMLCData(tabs + 1, "minimum", this.minimum);
		ret += XMLnode.XMLCData(tabs + 1, "maximum", this.maximum);
		ret += XMLnode.XMLCData(tabs + 1, "decimals", this.decimals);
		ret += XMLnode.XMLInt(tabs + 1, "itemcount", this.itemcount);

		ret += XMLnode.XMLCData(tabs + 1, "zahlenbereich", this.zahlenbereich);
		ret += XMLnode.XMLInt(tabs + 1, "ziffern", this.ziffern);
		ret += XMLnode.XMLCData(tabs + 1, "einheit", this.einheit);

		ret += XMLnode.XMLCData(tabs + 1, "items", this.getItems());

		ret += XMLnode.tab(tabs) + "</dataset>\n";
		return ret;
	}

	// Indents by tabs+3 for the element and tabs+4 for its children. number_of_items is computed
	// from the split item list, not from itemcount.
	public String toXML(int tabs) {

		String ret = "";
		ret += XMLnode.tab(tabs + 3) + "<dataset_definition>\n";

		ret += XMLnode.XMLTagText(tabs + 4, "status", this.status);
		ret += XMLnode.XMLTagText(tabs + 4, "name", this.name);
		ret += XMLnode.XMLString(tabs + 4, "type", this.type);
		ret += XMLnode.XMLTagText(tabs + 4, "distribution", this.distribution);
		ret += XMLnode.XMLTagText(tabs + 4, "minimum", this.minimum);
		ret += XMLnode.XMLTagText(tabs + 4, "maximum", this.maximum);
		ret += XMLnode.XMLTagText(tabs + 4, "decimals", this.decimals);

		ret += XMLnode.XMLString(tabs + 4, "zahlenbereich", this.zahlenbereich);
		ret += XMLnode.XMLInt(tabs + 4, "itemcount", this.itemcount);

		ret += XMLnode.XMLCData(tabs + 4, "einheit", this.einheit);
		ret += XMLnode.XMLDatasetItems(this.getDataset_items(), tabs);

		ret += XMLnode.XMLInt(tabs + 4, "number_of_items", this.getNumber_of_items());

		ret += XMLnode.tab(tabs + 3) + "</dataset_definition>\n";

		return ret;
	}

	// The value kinds that ZahlenBereich.modi selects between in generateDataset.
	public enum DATASETTYPE {

		DOUBLE, INT, MATRIX, VECTOR, COMPLEX, COMPLEXPOL, COMPLEXKAR, STRING, REGEXP,SORTEDINT,SORTEDFLOAT,SORTEDSTRING
	}

	// Turns a comma list of value and range specifications into candidate values. Each entry is
	// tested against the patterns in a fixed order, and the first match wins. A
	// NumberFormatException drops just that entry. For example "1.5e3" fails the prefix-value
	// pattern because 'e' is not an allowed prefix, so it reaches pdblwert further down.
	private Vector<CalcNumerical> parseDatasetWerte(DATASETTYPE modi, String werteString, boolean winkel, int printPrec) {

		Vector<CalcNumerical> werte = new Vector<CalcNumerical>();

		String[] sl = werteString.split(",");

		final String REwert = "([+\\-]?\\d*\\.?\\d*[munpfakMGT]?)";
		final String REber = REwert + "\\-" + REwert;

		Pattern pwert = Pattern.compile("^" + REwert + "$");
		Pattern pber = Pattern.compile("^" + REber + "$");

		Pattern pberct = Pattern.compile("^(\\d+)\\:" + REber + "$");

		Pattern pnorm = Pattern.compile("^E(\\d+)\\:" + REber + "$");
		Pattern pDnorm = Pattern.compile("^D(\\d+)\\:" + REber + "$");

		Pattern pint = Pattern.compile("^I([+\\-]?\\d+?)$");
		Pattern pberint = Pattern.compile("^I([+\\-]?\\d+?)\\-([+\\-]?\\d+?)$");

		Pattern pdblwert = Pattern.compile("^\\s*(?<var>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*$");
		Pattern pdblber = Pattern.compile("^\\s*(?<von>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*\\-\\s*(?<bis>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)$");

		// split drops trailing empty strings, so this case only arises for an input made of commas
		// alone, such as ",".
		if (sl.length < 1)
			return null;
		// If any single entry matches no pattern, the whole result is null, and generateDataset
		// then fails in its outer catch.
		for (String w : sl) {
			w = w.trim();

			// In angle mode degree signs are removed before matching, so "I0-360°" is read as the
			// integer range I0-360.
			if (winkel) {
				if (w.endsWith("°"));
				{
					w = w.replaceAll("°", "");
				}
			}

			Matcher m;
			// A single value, optionally with an SI prefix letter. In INT mode it is truncated to
			// a long.
			if ((m = pwert.matcher(w)).find()) {
				try {
					if (modi == DATASETTYPE.INT) {
						werte.add(new CalcLong((long) Werte.parseWert(w)));
					} else
						werte.add(new CalcDouble(Werte.parseWert(w)));
				} catch (NumberFormatException e) {
				}
				// Moodle Standards
			} else if ((m = pber.matcher(w)).find()) {

				// A plain range "a-b". The ends are ordered first. INT mode casts the ends to int
				// and uses the integer overload (100 draws), otherwise the double overload (40
				// draws, or log spacing).
				MatchResult r = m.toMatchResult();
				try {

					double von = Werte.parseWert(r.group(1));
					double bis = Werte.parseWert(r.group(2));
					if (von > bis) {
						double p = von;
						von = bis;
						bis = p;
					}

					if (modi == DATASETTYPE.INT)
						getBereich(printPrec, werte, (int) von, (int) bis);
					else
						getBereich(printPrec, werte, von, bis);
				} catch (NumberFormatException e) {
				}
			} else if ((m = pberct.matcher(w)).find()) {

				// A "count:a-b" range. In INT mode the count is ignored. Otherwise count>1 gives
				// evenly spaced values: "5:0-1" yields 0, 0.25, 0.5, 0.75 and 1 before rounding,
				// because von=0 rules out log spacing.
				MatchResult r = m.toMatchResult();
				try {

					int ct = Integer.parseInt(r.group(1));
					double von = Werte.parseWert(r.group(2));
					double bis = Werte.parseWert(r.group(3));
					if (von > bis) {
						double p = von;
						von = bis;
						bis = p;
					}

					if (modi == DATASETTYPE.INT)
						getBereich(printPrec, werte, (int) von, (int) bis);
					else
						getBereich(printPrec, werte, von, bis, ct);
				} catch (NumberFormatException e) {
				}

				//Nun  die erweiterten Bereiche beginnend mit E oder D
			} else if ((m = pnorm.matcher(w)).find()) {
				// An E-series range "E<n>:a-b". Only the counts 3, 6, 12, 24 and 48 are accepted.
				// Any other count makes the whole parse return null, while a bad number only drops
				// this entry.
				try {
					MatchResult r = m.toMatchResult();

					int ct = Integer.parseInt(r.group(1));
					double von = Werte.parseWert(r.group(2));
					double bis = Werte.parseWert(r.group(3));

					switch (ct) {
					case 3:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.E3);
						break;
					case 6:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.E6);
						break;
					case 12:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.E12);
						break;
					case 24:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.E24);
						break;
					case 48:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.E48);
						break;
					default:
						return null;
					}
				} catch (NumberFormatException e) {
				}
			} else if ((m = pDnorm.matcher(w)).find()) {
				// The D-series counterpart. It accepts the counts 2, 5, 10, 20 and 40, each mapped
				// to the Werte table in its case below. Any other count returns null.
				try {
					MatchResult r = m.toMatchResult();

					int ct = Integer.parseInt(r.group(1));
					double von = Werte.parseWert(r.group(2));
					double bis = Werte.parseWert(r.group(3));

					switch (ct) {
					case 2:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.D2);
						break;
					case 5:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.D4);
						break;
					case 10:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.D10);
						break;
					case 20:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.D20);
						break;
					case 40:
						getEBereich(werte, von, bis, modi == DATASETTYPE.INT, Werte.D40);
						break;
					default:
						return null;
					}
				} catch (NumberFormatException e) {
				}

				//jetzt die Integer-Formate
			} else if ((m = pberint.matcher(w)).find()) {
				// pberint is tested before pint because "I1-6" would otherwise fail pint. Matching
				// an I-form also sets decimals to "0" as a side effect on the entity.
				try {
					MatchResult r = m.toMatchResult();

					int von = Integer.parseInt(r.group(1));
					int bis = Integer.parseInt(r.group(2));
					getBereich(printPrec, werte, von, bis);
					this.decimals = "0";

				} catch (NumberFormatException e) {
				}
			} else if ((m = pint.matcher(w)).find()) {
				// von equals bis, so the integer overload adds 100 copies of this one value.
				try {
					MatchResult r = m.toMatchResult();

					int wert = Integer.parseInt(r.group(1));
					getBereich(printPrec, werte, wert, wert);
					this.decimals = "0";
				} catch (NumberFormatException e) {
				}

			} else if ((m = pdblwert.matcher(w)).find()) {
				try {
					double wert = Double.parseDouble(m.group("var"));

					getBereich(printPrec, werte, wert, wert);

				} catch (NumberFormatException e) {
				}
			} else if ((m = pdblber.matcher(w)).find()) {
				try {
					double von = Double.parseDouble(m.group("von"));
					double bis = Double.parseDouble(m.group("bis"));

					getBereich(printPrec, werte, von, bis);

				} catch (NumberFormatException e) {
				}

			} else
				return null;
		}
		return werte;
	}

	// Returns null instead of throwing when the range string cannot be parsed.
	public ZahlenBereich getZahlenBereichsObjekt() {

		try {
			return new ZahlenBereich(this.zahlenbereich, this.einheit);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * @param anz
	 *            Anzahl der zu generierenden Werte; Anzahl=1 nur
	 *            einen Wert generieren
	 * @return null, wenn Fehler auftreten, bei Anzahl=1 der generierte Wert,
	 *         sonst die mit ';' getrennten Werte
	 */
	@SuppressWarnings("unused")
	public String generateDataset(int anz) {

		if (anz < 1)
			return null;

		try {
			
			// Imported ranges generate nothing. The first stored item is returned for any anz, and
			// items is left unchanged, so changeDataset counts this as success.
			if(this.zahlenbereich.startsWith("import")) {
				
				String s[] = items.split(";");
				String ret = s[0];
				return ret;
			}
				
			// A parse failure throws here and is caught at the end of the method, which then
			// returns null.
			ZahlenBereich ZBS = new ZahlenBereich(this.zahlenbereich, this.einheit);
			this.ziffern = ZBS.ziffern;

			// Only a full generation replaces the stored list. With anz==1 a single value is
			// returned and items stays as it was, which getWert(-1) relies on.
			if (anz > 1)
				this.setItems(""); //bisherigen String löschen

			// Output formatting uses Werte.PRINTPREC+1 digits, while ZBS.ziffernGen governs
			// rounding of the generated numbers.
			int ziff = Werte.PRINTPREC + 1;

			String zb = ZBS.zb;
			if (ZBS.modi != DATASETTYPE.STRING && ZBS.modi != DATASETTYPE.REGEXP) {

				// Sorted integers are emitted in the order given, unshuffled, after conversion to
				// the SI value of ZBS.einheit. min and max are compared on the raw numbers but
				// stored as the formatted strings. With anz==1 the first parsable entry is
				// returned.
				if (ZBS.modi == DATASETTYPE.SORTEDINT) {
					boolean first = true;
					long min = 0, max = 0;
					String mins = "", maxs = "";

					String[] rs = zb.split(",");
					for (String s : rs) {
						if (s.trim().length() > 0) {
							try {
								long w = Long.parseLong(s.trim());

								CalcLong wl = new CalcLong(w);
								CalcNumerical x = (ZBS.einheit != null) ? ZBS.einheit.wertToSIwert(wl) : wl;
								String ws = x.toString(new PrintPrecision(ziff));
								if (anz == 1)
									return ws;
								this.addDatasetItem(ws);

								if (first) {
									min = w;
									max = w;
									mins = ws;
									maxs = ws;
									first = false;
								}
								if (w < min) {
									min = w;
									mins = ws;
								}
								if (w > max) {
									max = w;
									maxs = ws;
								}


							} catch (Exception e) {
							}
						}
					}

					if (anz == 1)
						return null;

					this.minimum = mins;
					this.maximum = maxs;
					this.itemcount = anz;

					return this.items;
				}
				else
				if (ZBS.modi == DATASETTYPE.SORTEDFLOAT) {
					// Same as the integer case, but entries go through Werte.parseWert, so
					// prefixed values like "4.7k" are accepted.
					Vector<Double> werte = new Vector<Double>();

					boolean first = true;
					double min = 0, max = 0;
					String mins = "", maxs = "";

					String[] rs = zb.split(",");
					for (String s : rs) {
						if (s.trim().length() > 0) {
							try {
								double w = Werte.parseWert(s.trim());

								CalcDouble wl = new CalcDouble(w);
								CalcNumerical x = (ZBS.einheit != null) ? ZBS.einheit.wertToSIwert(wl) : wl;
								String ws = x.toString(new PrintPrecision(ziff));
								werte.addElement(w);
								if (anz == 1)
									return ws;
								this.addDatasetItem(ws);

								if (first) {
									min = w;
									max = w;
									mins = ws;
									maxs = ws;
									first = false;
								}
								if (w < min) {
									min = w;
									mins = ws;
								}
								if (w > max) {
									max = w;
									maxs = ws;
								}

							} catch (Exception e) {
							}
						}
					}

					if (anz == 1)
						return null;

					this.minimum = mins;
					this.maximum = maxs;
					this.itemcount = anz;

					return this.items;

				}
				else
				if (ZBS.modi == DATASETTYPE.SORTEDSTRING) {
					// Strings are emitted in the given order. A sorted copy supplies the
					// lexicographic minimum and maximum. With no non-blank entries, get(0) throws
					// and the method returns null.
					Vector<String> werte = new Vector<String>();

					String[] rs = zb.split(",");
					for (String s : rs) {
						if (s.trim().length() > 0) {
							try {
								s = s.trim();
								werte.add(s);
								
								if (anz == 1)
									return s;
								this.addDatasetItem(s);

							} catch (Exception e) {
							}
						}
					}

					if (anz == 1)
						return null;

					Collections.sort(werte);

					this.minimum = werte.get(0);
					this.maximum = werte.get(werte.size() - 1);
					this.itemcount = anz;

					return this.items;

				}
				else {

					// A null result from parseDatasetWerte leads to an exception further down, so
					// the method returns null.
					Vector<CalcNumerical> werte = new Vector<CalcNumerical>();
					werte = parseDatasetWerte(ZBS.modi, zb, false, ZBS.ziffernGen);
					// For complex kinds, werte holds the first components and werte2, parsed from
					// ZBS.zbw, holds the second components.
					if (ZBS.modi == DATASETTYPE.COMPLEX || ZBS.modi == DATASETTYPE.COMPLEXKAR
							|| ZBS.modi == DATASETTYPE.COMPLEXPOL) {
						Vector<CalcNumerical> werte2 = new Vector<CalcNumerical>();
						if (ZBS.modi == DATASETTYPE.COMPLEX) {
							ZBS.zbw = "I0-360°"; //standard
						}

						// Only COMPLEXKAR parses its second list without angle mode. The other
						// complex kinds strip degree signs first.
						if (ZBS.modi == DATASETTYPE.COMPLEXKAR) // komplex kar
							werte2 = parseDatasetWerte(ZBS.modi, ZBS.zbw, false, ZBS.ziffernGen);
						else
							// Komplex Pol und Komplex default
							werte2 = parseDatasetWerte(ZBS.modi, ZBS.zbw, true, ZBS.ziffernGen);

						// A single first component is paired with every second value: "5" with
						// I0-360 gives 100 complex values of magnitude 5. Otherwise each first
						// component gets one randomly chosen second value.
						if (werte.size() == 1 && werte2.size() > 0) {
							CalcNumerical w1 = werte.get(0);
							for (int i = 0; i < werte2.size(); i++) {
								CalcNumerical w;
								if (ZBS.modi == DATASETTYPE.COMPLEXKAR)
									w = new CalcComplex(new Complex(w1.toDouble(), werte2.get(i).toDouble()));
								else
									w = new CalcComplex(
											new Complex(w1.toDouble(), werte2.get(i).toDouble(), false));
								if (i == 0)
									werte.set(0, w);
								else
									werte.add(w);
							}
						} else
							for (int i = 0; i < werte.size(); i++) {
								Collections.shuffle(werte2);
								if (ZBS.modi == DATASETTYPE.COMPLEXKAR)
									werte.set(i, new CalcComplex(
											new Complex(werte.get(i).toDouble(), werte2.get(0).toDouble())));
								else
									werte.set(i, new CalcComplex(new Complex(werte.get(i).toDouble(),
											werte2.get(0).toDouble(), false)));
							}
					}

					// Every candidate is converted to its SI value through the unit, and complex
					// results take the print mode ZBS.cm.
					Vector<CalcNumerical> werteEH = new Vector<CalcNumerical>(); //Modifikation der Liste mit zur Verfügung stehenden Werten
					for (CalcNumerical w : werte) {
						CalcNumerical x = (ZBS.einheit != null) ? ZBS.einheit.wertToSIwert(w) : w;
						if (x instanceof CalcComplex)
							((CalcComplex) x).toComplex().printmode = ZBS.cm;

						werteEH.add(x);
					}
					Collections.shuffle(werteEH);

					// An empty candidate list throws here, which also ends in a null result.
					double min = werteEH.get(0).doubleNorm();
					double max = werteEH.get(0).doubleNorm();

					// Each round takes the head of the shuffled list and then reshuffles, so
					// values are drawn with replacement. Forty items from 5 candidates necessarily
					// repeat, and min and max follow only the drawn values.
					for (int num = 1; num <= anz; num++) {
						double w = werteEH.get(0).doubleNorm();

						if (w < min)
							min = w;
						if (w > max)
							max = w;

						try {
							switch (ZBS.modi) {
							case DOUBLE:
							case INT:
							case COMPLEX:
							case COMPLEXPOL:
							case COMPLEXKAR:
								String s = werteEH.get(0).toString(new PrintPrecision(ziff));
								if (anz == 1)
									return s;
								this.addDatasetItem(s);
								break;
							case MATRIX:
								// Cells are filled row-major by cycling through the candidates
								// with a modulo. A 2x3 matrix from 4 candidates uses indices
								// 0,1,2,3,0,1, so the same candidate can fill several cells.
								CalcNumerical[][] ma = new CalcNumerical[ZBS.m1][ZBS.m2];
								for (int i = 0; i < ZBS.m1; i++)
									for (int j = 0; j < ZBS.m2; j++)
										ma[i][j] = werteEH.get((i * ZBS.m2 + j) % werteEH.size());

								String sx = new CalcMatrix(ma).toString(new PrintPrecision(ziff));
								if (anz == 1)
									return sx;
								this.addDatasetItem(sx);
								break;
							case VECTOR:
								// Vector components cycle through the candidates the same way,
								// index i taking candidate i mod size.
								CalcNumerical[] v = new CalcNumerical[ZBS.m1];
								for (int i = 0; i < v.length; i++)
									v[i] = werteEH.get(i % werteEH.size());

								String svv = new CalcVector(v).toString(new PrintPrecision(ziff));
								if (anz == 1)
									return svv;
								this.addDatasetItem(svv);

								break;
							default:
								break;
							}
						} catch (Exception e) {
						}

						// A failing round adds no item but still counts toward anz, so fewer than
						// anz items can result.
						Collections.shuffle(werteEH);
					}

					if (anz == 1)
						return null;

					// min and max are taken from doubleNorm, so for complex, vector or matrix
					// values they hold a scalar measure, not an element.
					this.minimum = Werte.doubleToString(min, new PrintPrecision(ziff), false);
					this.maximum = Werte.doubleToString(max, new PrintPrecision(ziff), false);
					this.itemcount = anz;

					return this.items;
				}
			} else {
				// String bzw. Regexp

				Vector<String> werte = new Vector<String>();
				// Strings are drawn with replacement from the comma list. An empty list makes
				// get(0) throw, which gives null.
				if (ZBS.modi == DATASETTYPE.STRING) {

					String[] rs = zb.split(",");
					for (String s : rs) {
						if (s.trim().length() > 0) {
							werte.add(s.trim());
						}
					}

					Collections.shuffle(werte);
					for (int num = 1; num <= anz; num++) {

						if (anz == 1)
							return werte.get(0);
						this.addDatasetItem(werte.get(0));
						Collections.shuffle(werte);
					}
				} else {

					// The character set that stands in for an unescaped '.' and for the complement
					// of a negated class. It contains no ';', ',' or '-'.
					final String pkt = "[abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\\.!:#\\+\\*\\?\\[\\]\\{\\}\\(\\)§\\$ ]";
					
					// Splitting with limit -1 keeps empty pieces at the ends. A piece ending in a
					// backslash keeps its literal dot, and every other dot becomes pkt: "a.b"
					// turns into a, then pkt, then b.
					String[] zbx = zb.split("\\.", -1);
					if (zbx.length != 0)
					{

						zb = zbx[0];
						for (int i = 1; i < zbx.length; i++)
							if (zb.endsWith("\\"))
								zb += '.' + zbx[i];
							else
								zb += pkt + zbx[i];
					} else if (zb.equals("."))
						zb = pkt; //komplett ersetzen
		
					zb.replaceAll("\\,", "");
					// Removing ';' from the pattern keeps the item separator out of generated
					// strings, where it would split one item into two.
					zb = zb.replaceAll("\\;", "");

					// A "\s" in the pattern is replaced by a single literal space.
					zb = zb.replaceAll("\\\\s", " ");
					Matcher m;
					String bs;

					// negierte Zeichenklassen durch die Menge der erlaubten Zeichen ersetzen
					while ((m = Pattern.compile("^(.*)\\[\\^([^\\]]+)\\](.*)").matcher(zb)).find()) {
						// Each "[^...]" is replaced by pkt minus the listed characters, and the
						// loop repeats until none is left. For "[^0-9]" the range branch removes
						// "0.*9" from pkt, leaving pkt without its digits.
						bs = pkt;
						char[] ca = m.group(2).toCharArray();
						for (int i = 0; i < ca.length; i++) {

							// For an escape, \w removes the whole letter, digit and underscore
							// span of pkt, \d the digits, \s the space, and any other escape that
							// escaped character. The i++ below then skips the escaped character.
							if (ca[i] == '\\') {
								if (i < ca.length - 1 && ca[i + 1] != '\\') {
									if (ca[i + 1] == 'w') {
										bs = bs.replaceAll("a.*_", "");
									}

									else if (ca[i + 1] == 'd') {
										bs = bs.replaceAll("0.*9", "");
									}

									else if (ca[i + 1] == 's') {
										bs = bs.replaceAll(" ", "");
									} else {
										bs = bs.replaceAll("\\\\" + ca[i + 1], "");
									}
								}
								i++;
							} else if (ca[i] != '[' && ca[i] != ']') {
								// A range like "a-f" removes everything in pkt from its first to
								// its last character, which matches pkt's ordered layout.
								if (i < ca.length - 2 && ca[i + 1] == '-') {
									bs = bs.replaceAll(ca[i] + ".*" + ca[i + 2], "");
								} else
									// Einzelzeichen ersetzen
									bs = bs.replaceAll(ca[i] + "", "");
							}
						}
						zb = m.group(1) + bs + m.group(3);
					}

					// At most 1000 attempts are made. If fewer than anz strings succeed, items
					// holds fewer entries. With none at all, werte.get(0) later throws and the
					// method returns null.
					int num = 1;
					int ct = 0;
					while (num <= anz && ct < 1000) {
						try {
							Generex random = new Generex(zb);
							String s = random.random(ZBS.m1, ZBS.m2);

							// Strings außerhalb der Längengrenzen nur bei Wiederholungsoperatoren verwerfen
							if ((s.length() >= ZBS.m1 && s.length() <= ZBS.m2) || !this.zahlenbereich.matches(".*[\\*\\+].*")) {
								if (anz == 1)
									return s;
								this.addDatasetItem(s);
								werte.add(s);
								num++;
							}
						} catch (Exception e) {
						}
						ct++;
					}
				}

				// With anz==1 every branch above has already returned on success, so reaching this
				// line means no value could be produced.
				if (anz == 1)
					return null;

				// minimum and maximum are the lexicographic first and last of the generated
				// strings.
				Collections.sort(werte);

				this.minimum = werte.get(0);
				this.maximum = werte.get(werte.size() - 1);
				this.itemcount = anz;

				return this.items;
			}
		} catch (Exception e) {

			// Any failure yields null, which changeDataset takes as a signal to restore the
			// previous range, unit and items.
			return null;
		}
	}

	// anz 0 selects the random branch of the overload below, not the evenly spaced one.
	private static void getBereich(int printPrec, Vector<CalcNumerical> werte, double von, double bis) {

		getBereich(printPrec, werte, von, bis, 0);
	}

	// Chooses among three ways to fill werte, rounding each candidate to printPrec significant
	// digits. Draws that round outside [von, bis] are rejected, and after about 1000 attempts the
	// method returns with whatever it has.
	private static void getBereich(int printPrec, Vector<CalcNumerical> werte, double von, double bis, int anz) {
		if (bis < von) {
			double h = bis;
			bis = von;
			von = h;
		}

		// Log spacing applies only when both ends are positive: after ordering, two negative ends
		// give a ratio of at most 1, and mixed signs give a negative ratio. For 1..1000 the
		// exponent is uniform in [0,3], so each decade gets a similar share.
		if (bis / von > 100 && Math.abs(von) > 1E-20) // logaritmisch
		{
			double vz = 1;
			if (bis < 0) {
				bis = -bis;
				von = -von;

				vz = -1;
			}
			double v = Math.log10(von), b = Math.log10(bis);

			int i =0,j=0;
			// Here anz>1 means anz random log-spaced draws, not evenly spaced values.
			while (i < (anz < 1 ? 40 : anz)) {
				double z = Math.random();
				double w = v + (b - v) * z;

				CalcNumerical c;
				c = new CalcDouble(Math.pow(10, w) * vz);

				c = c.roundRel(printPrec);

				if (Werte.greaterEquals(c.toDouble(), von) && Werte.lessEquals(c.toDouble(), bis)) {
					werte.add(c);
					i++;
				}
				if(j>1000)
					return;
				j++;
			}

		} else
		if (anz > 1) {
			// Evenly spaced from von to bis inclusive. anz==1 falls to the random branch because a
			// single step would divide by zero.
			double delta = (bis - von) / (anz - 1);
			for (int i = 0; i < anz; i++) {
		
				CalcNumerical c;
				c = new CalcDouble(von + delta * i);
				c = c.roundRel(printPrec);
				werte.add(c);

			}

		} else {
			// Draws 40 uniform values in [von, bis].
			int i=0,j=0;
			while (i < 40) {
				double z = Math.random();
				double w = von + (bis - von) * z;

				CalcNumerical c;
				c = new CalcDouble(w);

				c = c.roundRel(printPrec);

				if (Werte.greaterEquals(c.toDouble(), von) && Werte.lessEquals(c.toDouble(), bis)) {
					werte.add(c);
					i++;
				}
				if(j>1000)
				return;
				j++;
			}
		}
	}

	// Always aims for 100 values, so duplicates are expected, and equal ends produce 100 copies of
	// that value.
	private static void getBereich(int printPrec, Vector<CalcNumerical> werte, int von, int bis) {
		if (bis < von) {
			int h = bis;
			bis = von;
			von = h;
		}
			//linar und runden

			int i = 0, j = 0;
			while (i < 100) { //insgesamt

				if (von == bis) {
					werte.add(new CalcLong(von));
					i++;
				} else {
					double z = Math.random();
					// This draws from von-1 up to just below bis+1, and the cast truncates.
					// Candidates outside [von, bis] are rejected below. Example: von=1, bis=3
					// gives 0..3, and 0 is thrown away. As in the double overload, it returns
					// with whatever it has after about 1000 attempts.
					long w = (long) (von - 1 + (bis - von + 2) * z);
					CalcNumerical c;
					c = new CalcLong(w);

					c = c.roundRel(printPrec);

					if (c.toLong() >= von && c.toLong() <= bis) {
						werte.add(c);
						i++;
					}
					if (j > 1000)
						return;
					j++;
				}
			}
	}

	/*
	 Erzeugt die Werte der übergebenen E- bzw. D-Reihe R im Bereich von von bis bis,
	 je nach Vorzeichen des Bereichs positiv, negativ oder beides.
	 */

	private static void getEBereich(Vector<CalcNumerical> werte, double von, double bis, boolean ganzzahl, double... R) {

		// vz 0 means positive values only, 1 negative only and 2 both. Zero counts on both sides,
		// so a range 0-100 yields both positive and negative series values.
		int vz = 0;
		if (von <= 0 && bis <= 0)
			vz = 1;
		if (von <= 0 && bis >= 0)
			vz = 2;
		if (von >= 0 && bis <= 0)
			vz = 2;

		// The range 0-0 produces a single integer zero and no series.
		if (von == 0 && bis == 0) {
			werte.add(new CalcLong(0)); //keine E-Bereich
			return;
		}

		// From here on only magnitudes are walked. The sign is reapplied when the values are
		// added, according to vz.
		if (von < 0)
			von = -von;
		if (bis < 0)
			bis = -bis;
		if (von > bis) {
			double h = von;
			von = bis;
			bis = h;
		}

		// A zero lower end is replaced by 1E-12 so the series walk has a positive starting value.
		if (von == 0)
			von = 1E-12;

		// The start is snapped to the series table R before the walk begins.
		von = Werte.getWert(von, R);

		// Each value is added once per required sign. In integer mode it is truncated to a long,
		// so series values below 1 become 0.
		do {

			if (ganzzahl) {
				if (vz != 1)
					werte.add(new CalcLong((long) von));
				if (vz != 0)
					werte.add(new CalcLong(-(long) von));
			} else {
				if (vz != 1)
					werte.add(new CalcDouble(von));
				if (vz != 0)
					werte.add(new CalcDouble(-von));
			}

			// Each step raises the value by 1% and passes it through Werte.getAuf with the same
			// table. The loop stops once the value exceeds bis.
			von *= 1.01;
			von = Werte.getAuf(von, R);
		} while (von <= bis);
	}

	// The result of changeDataset is ignored. If generation fails, zahlenbereich and einheit are
	// reset to their ini values and items stays empty.
	public MoodleDatasetDefinition(Question parent, String name, String zahlenbereich, String einheit) {

		this.parent = parent;
		ini();
		this.name = name;
		changeDataset(zahlenbereich, einheit, true);
	}

	// Regenerates 40 items only when the range differs or a non-blank different unit is given. On
	// failure it restores range, unit and items, clears the cache and returns false. Example: with
	// the same range, einheit "m", ehString "" and forceEH true, nothing is regenerated, but the
	// unit becomes "".
	public boolean changeDataset(String zahlenbereich, String ehString, boolean forceEH) {

		if (this.einheit == null)
			this.einheit = "";

		if (this.zahlenbereich == null || !this.zahlenbereich.equals(zahlenbereich) || (!this.einheit.equals(ehString) && ehString.trim().length() > 0)) {
			String oldZahlenbereich;
			oldZahlenbereich = this.zahlenbereich;
			String oldEinheit = this.einheit;
			String oldItems = this.items;
			this.zahlenbereich = zahlenbereich;
			this.einheit = ehString;
			// The new range and unit are already set at this point, because generateDataset reads
			// them from the fields.
			if (generateDataset(40) == null) {
				this.zahlenbereich = oldZahlenbereich;
				this.einheit = oldEinheit;
				this.items = oldItems;
				this.dataset_items = null;
				return false;
			}
		}
		// On success or no change, the range is stored, and the unit too if it is non-blank or
		// forced.
		this.zahlenbereich = zahlenbereich;

		if (ehString.trim().length() > 0 || forceEH)
			this.einheit = ehString;

		return true;
	}

	// Empty items still count as 1, because "".split(";") yields one empty string. Trailing empty
	// entries such as in "a;;" are dropped by split.
	public int getNumber_of_items() {
		return this.getDataset_items().size();
	}

	// Appends without calling setChanged. Data that itself contains ';' ends up as several items
	// when the string is split again.
	public String addDatasetItem(String data) {
		if(this.items==null)
			this.items="";
		if (this.items.length() > 0) {
			String items = this.items;
			this.items = items + ";" + data;
		} else
			this.items = data;
		dataset_items = null;
		return data;
	}

	// Works on the cached list, then joins it back through setDataset_items, which notifies the
	// parent if the text changed. Only the upper bound is checked.
	public void removeDatasetItem(int index) {
		Vector<String> ditems = this.getDataset_items();
		if(index<ditems.size())
		{
			ditems.remove(index);
			this.setDataset_items(ditems);
		}
	}

	// Throws for an index outside the split list.
	public String getDatasetItem(int index) {
		return this.getDataset_items().get(index);
	}

	public void setDatasetItem(int index, String wert) {
		Vector<String> ditems = this.getDataset_items();
		if(index<ditems.size()) {
			ditems.set(index, wert);
			this.setDataset_items(ditems);
		}
	}

	// Returns the cache itself, so callers that change it must write it back through
	// setDataset_items to update items.
	private Vector<String> getDataset_items() {
		if (this.dataset_items != null)
			return this.dataset_items;
		else {
			this.dataset_items = new Vector<String>();
			for (String item : this.items.split(";"))
				this.dataset_items.add(item);
			return this.dataset_items;
		}
	}

	public String getItems() {
		return this.items;
	}

	// Widens each separator for display. The matching setter below ignores its input.
	public String getItemsSepareted() {
		return this.items.replaceAll(";", ";  ");
	}

	public void setItemsSepareted(String items) {
		// nichts machen
	}

	// Null is stored as "". The parent is notified only when the text differs, but the cache is
	// cleared in every case.
	public void setItems(String items) {
		if (items == null)
			items = "";
		if(this.items==null)
			this.items="";
		if (!this.items.equals(items))
			setChanged();
		this.items = items;

		this.dataset_items = null;
	}

	// Joins with ';'. An empty list gives "".
	public void setDataset_items(Vector<String> dataset_items) {
		String newitems = "";

		for (String item : dataset_items) {
			if (newitems.length() > 0) {
				newitems += ";" + item;
			} else
				newitems = item;
		}

		this.setItems(newitems);
	}

	public Question getParent() {
		return parent;
	}

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDistribution() {
		return distribution;
	}

	public String getMinimum() {
		return minimum;
	}

	public String getMaximum() {
		return maximum;
	}

	public String getDecimals() {
		return decimals;
	}

	public int getItemcount() {
		return itemcount;
	}

	public String getZahlenbereich() {
		return zahlenbereich;
	}

	public int getZiffern() {
		return ziffern;
	}

	// This and the following setters compare with the current value and notify the parent only on
	// a real change. A null argument throws on the equals call.
	public void setStatus(String status) {
		if (!status.equals(this.status))
			parent.setChanged();
		this.status = status;
	}

	public void setName(String name) {
		if (!name.equals(this.name))
			parent.setChanged();
		this.name = name;
	}

	public void setType(String type) {
		if (!type.equals(this.type))
			parent.setChanged();
		this.type = type;
	}

	public void setDistribution(String distribution) {
		if (!distribution.equals(this.distribution))
			parent.setChanged();
		this.distribution = distribution;
	}

	public void setMinimum(String minimum) {
		if (!minimum.equals(this.minimum))
			parent.setChanged();
		this.minimum = minimum;
	}

	public void setMaximum(String maximum) {
		if (!maximum.equals(this.maximum))
			parent.setChanged();
		this.maximum = maximum;
	}

	public void setDecimals(String decimals) {
		if (!decimals.equals(this.decimals))
			parent.setChanged();
		this.decimals = decimals;
	}

	public void setItemcount(int itemcount) {
		if (itemcount != this.itemcount)
			parent.setChanged();
		this.itemcount = itemcount;
	}

	// Only stores the range. Unlike changeDataset it does not regenerate items, and it skips
	// notification when there is no parent.
	public void setZahlenbereich(String zahlenbereich) {

		if (zahlenbereich != null && !zahlenbereich.equals(this.zahlenbereich) && this.parent != null)
			this.parent.setChanged();
		this.zahlenbereich = zahlenbereich;
	}

	public void setZiffern(int ziffern) {
		if (ziffern != this.ziffern)
			parent.setChanged();
		this.ziffern = ziffern;
	}

	// Delegates to the owning question, which must be set.
	@Override
	public void setChanged() {
		this.parent.setChanged();
	}

	public String getEinheit() {
		return einheit;
	}

	// Notifies the parent even when the value is unchanged, and does not regenerate items.
	public void setEinheit(String einheit) {
		this.einheit = einheit;
		setChanged();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// Returns null when no value can be obtained or parsed. Unit errors are swallowed, in which
	// case the value comes back without a unit.
	public CalcErgebnis getWert(int nr) {

		String value = "(undef)";
		// Index -1 asks for a fresh single draw. Larger indexes wrap around the stored items, so
		// with 40 items nr 45 returns item 5.
		if (nr == -1)
			// a dataset without a range (as a Moodle import gives) has only its stored items
			value = zahlenbereich == null || zahlenbereich.isEmpty() ? null : this.generateDataset(1);
		else if (this.getNumber_of_items() > nr)
			value = this.getDatasetItem(nr);
		else if (this.getNumber_of_items() > 0)
			value = this.getDatasetItem(nr % this.getNumber_of_items());

		if (value != null && !value.equals("(undef)")) {
			try {
				CalcErgebnis wert = null;

				if (this.getZahlenbereich().matches("^:?\\s*I.*")) {
					try {
						wert = new CalcLong(value);
					} catch (Exception e1) {
						wert = new CalcDouble(value);
					}
				} else if (this.getZahlenbereich().matches("^:?\\s*C\\d*\\:.*")) {
					wert = new CalcComplex(value);
				} else if (this.getZahlenbereich().matches("^:?\\s*V\\d+\\:.*")) {
					wert = new CalcVector(value);
				} else if (this.getZahlenbereich().matches("^:?\\s*M\\d+x\\d+\\:.*")) {
					wert = new CalcMatrix(value);
				} else if (this.getZahlenbereich().matches("^:?\\s*(S|R|(R\\d+)|(R\\d+\\-\\d+)):.*")) {
					// String kinds return at once, without applying any unit.
					return new CalcString(value);

				} else if (this.getZahlenbereich().matches("^:?\\s*sS\\:.*")) {
					return new CalcString(value);

				} else if (this.getZahlenbereich().matches("^:?\\s*sI\\:.*")) {
					try {
						wert = new CalcLong(value);
					} catch (Exception e1) {
						wert = new CalcDouble(value);
					}
				} else {
					wert = new CalcDouble(value);
				}

				// A leading "=" in the unit string, as in "=m", sets the force flag and is
				// stripped before parsing.
				try {
					String ehs = this.getEinheit();
					boolean ehforce = false;

					// alte Einheit
					if (ehs.startsWith("=")) {

						ehs = ehs.substring(1);
						ehforce = true;
					}
					
					String ex[] = ehs.split(",");
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;

					Einheit e = null;
            
					// Each comma part is either a complex print-mode name or a unit. When several
					// parts parse as units, the last one wins.
					for (String exx : ex) {
						boolean ok = false;
						for (ZielEinheit.COMPLEXMODE cx : ZielEinheit.COMPLEXMODE.values()) {

							if (cx.toString().equals(exx.trim())) {
								ok = true;
								cm = cx;
							}

						}

						if (!ok)
							e = EinheitenParser.parseSIEinheit(exx);
					}

					if (e == null)
						e = Einheit.EINS;

					if (wert instanceof CalcComplex)
						((CalcComplex) wert).toComplex().printmode = cm;

					// The unit is applied only when it differs from the dimensionless unit, with
					// ehforce passed through.
					if(e != Einheit.EINS)
						wert = wert.setEinheit(e, ehforce);

				} catch (Exception e) {
				}

				return wert;
			} catch (Exception e4) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Der String wird geparst und als Wert der Variable in vars eingetragen
	 * @param wert
	 * @param vars
	 */
	public void setDatasetWert(String wert, VarHash vars) {
		// Any failure leaves vars untouched, because the outer catch swallows it.
		try {
			CalcErgebnis val;


			ZielEinheit ze = null;

			// If the unit or the range cannot be parsed, ze stays null and the value is stored
			// without a target unit.
			String DatasetEinheit = "";
			try {
				DatasetEinheit = this.getEinheit().trim();
				ze = new ZielEinheit(DatasetEinheit);
				ze.setPrintPrec(new PrintPrecision( new ZahlenBereich(this.zahlenbereich,this.einheit).ziffern ));
			} catch (Exception e) {
			}

			String zb = this.getZahlenbereich();
			// String kinds keep the text as it is, with one pair of surrounding double quotes
			// removed.
			if (zb.matches("^\\s*(sS|S|R|(R\\d+)|(R\\d+\\-\\d+)):.*")) {

				if (wert.trim().startsWith("\"") && wert.trim().endsWith("\"")) {
					String s = wert.trim();
					val = new CalcString(s.substring(1, s.length() - 1));
				} else
					val = new CalcString(wert);
			}

			else {
				// The input must be consumed completely in LOESUNG mode. Otherwise it is parsed
				// again in numeric Maxima mode.
				try {
					CalcErgebnis.ParseResult result = CalcErgebnis.parse(wert.trim(), CalcErgebnis.ParseMode.LOESUNG);
					if (result.rest.trim().length() != 0)
						throw new RuntimeException("out");
					val = result.ergebnis;
				} catch (Exception ex) {
					val = CalcErgebnis.parse(wert.trim(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));

				}

				try {

					// When ze is null this call throws and the catch skips the unit. With a forced
					// unit the leading marker is dropped before parsing.
					if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE)
						DatasetEinheit = DatasetEinheit.substring(1);

					Einheit e = Einheit.parseEinheit(DatasetEinheit);

					boolean ehforce = false;
					if (val instanceof CalcPhysical)
						ehforce = ((CalcPhysical) val).getEhForce();

					if (!e.equals(Einheit.EINS))
						val = val.setEinheit(e, ehforce);

				} catch (Exception e) {
				}
			}

			// Parses of string kinds reach this line too, so every stored value carries ze as its
			// target unit, possibly null.
			val.setZielEinheit(ze);

			// An F anywhere in the first non-blank run of zahlenbereich turns integer results into
			// doubles.
			if (zb.matches("^\\S*F.*")) {

				if (val instanceof CalcLong) {
					val = new CalcDouble(val.toDouble());
				}
			}

			// A variable already present keeps its existing target unit. A new one gets ze.
			if (vars.containsKey(name))
				vars.put(name.trim(), val, vars.getZielEinheit(name));
			else
				vars.put(name.trim(), val, ze);
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * @param nr
	 *            der Datensatz Index der gewählt werden soll
	 * @param vars
	 *            die Einträge werden in die Hashtable eingetragen
	 */
	public void getWerte(int nr, VarHash vars) {
		// With nr -1 the drawn value is not stored under the name itself; only the component
		// entries below are written.
		CalcErgebnis w = this.getWert(nr);

		if (w != null) {
			// The value is passed through setDatasetWert so it is stored with unit and target
			// unit, then read again for the component split.
			if (nr >= 0) {
				setDatasetWert((w instanceof CalcString) ? ((CalcString) w).toStringUnquoted() : w.toString(), vars);
				w = this.getWert(nr);
			}

			// Components get 1-based suffixes: vector "U" gives U_1, U_2 and so on, and a 2x2
			// matrix gives U_1_1, U_1_2, U_2_1 and U_2_2.
			if (w instanceof CalcVector) {
				CalcVector v = (CalcVector) w;
				for (int i = 0; i < v.getDimension(); i++)
					vars.put(this.getName().trim() + "_" + (i + 1), v.get(i));
			} else if (w instanceof CalcMatrix) {
				CalcMatrix m = (CalcMatrix) w;
				for (int z = 0; z < m.getZeilen(); z++) {
					for (int s = 0; s < m.getSpalten(); s++) {
						vars.put(this.getName().trim() + "_" + (z + 1) + "_" + (s + 1),
								m.get(z, s));
					}
				}

			} else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
				// Complex values add name_abs, carrying the dataset target unit, and name_arg
				// without it. With a unit, the magnitude keeps the calculation unit and the
				// original unit.
				ZielEinheit ze = null;
				try {
					String DatasetEinheit = this.getEinheit().trim();
					ze = new ZielEinheit(DatasetEinheit);
					ze.setPrintPrec(new PrintPrecision(new ZahlenBereich(this.zahlenbereich,this.einheit).ziffern));
				} catch (Exception e) {
				}
				if (w instanceof CalcComplex)  {
					Complex c = ((CalcComplex) w).toComplex();
					vars.put(this.getName() + "_abs", new CalcDouble(c.getAbs()), ze);
					vars.put(this.getName() + "_arg", new CalcDouble(c.getArg()));

				} else {
					Complex c = ((CalcComplexEinheit) w).toComplex();
					RechenEinheitNumeric re = ((CalcComplexEinheit) w).getRechenEinheit();
					Einheit e = ((CalcComplexEinheit) w).getOriginalEinheit();

					vars.put(this.getName() + "_abs", new CalcDoubleEinheit(c.getAbs(), re, e), ze);
					vars.put(this.getName() + "_arg", new CalcDouble(c.getArg()));

				}

			}
		}
	}

	// Drops every line that assigns var with ':' or starts a declare whose first argument begins
	// with var. For var "U" that removes "U: 5", "declare([U,V],complex)" and also
	// "declare(UX,...)". Every kept line is followed by a newline.
	private static String removeVarDefinitionFromMaxima(String var, String maxima) {
		String[] ma = maxima.split("\n");
		if (ma.length == 0)
			return "";
		String ret = "";
		// var goes into the pattern unescaped, so regex characters in the name act as regex
		// syntax.
		String ps = "^\\s*((" + var + "\\s*\\:.*)|(declare\\(\\[?" + var + ".*))";
		Pattern pa = Pattern.compile(ps);

		for (String m : ma) {

			if (!pa.matcher(m).find())
				ret += m + "\n";
		}
		return ret;
	}

	// Decides by the shape of item 0. Vectors and matrices replace any definition of the name with
	// a line built from component names, which are added to varlist. Complex values only lose
	// their definition. Other values leave maxima unchanged, and in both of these cases only the
	// plain name is added.
	public String setMaximaFeld(String maxima, Vector<String> varlist) {
		CalcErgebnis w = this.getWert(0);

		// For vector U of dimension 3 this produces "U:[U_1,U_2,U_3]" at the top of the text.
		if (w instanceof CalcVector) {
			maxima = removeVarDefinitionFromMaxima(this.getName(), maxima);
			String s = this.getName() + ":[";
			for (int i = 0; i < ((CalcVector) w).getDimension(); i++) {
				String n = this.getName() + "_" + (i + 1);
				s += (i > 0 ? "," : "") + n;
				varlist.add(n);
			}
			s += "]";

			maxima = s + "\n" + maxima;
		} else if (w instanceof CalcMatrix) {
			// For a 2x2 matrix U this produces "U:matrix([U_1_1,U_1_2],[U_2_1,U_2_2])" at the top
			// of the text.
			maxima = removeVarDefinitionFromMaxima(this.getName(), maxima);
			String s = this.getName() + ":matrix(";
			for (int i = 0; i < ((CalcMatrix) w).getZeilen(); i++) {

				s += (i > 0 ? "," : "");
				s += "[";
				for (int j = 0; j < ((CalcMatrix) w).getSpalten(); j++) {
					String n = this.getName() + "_" + (i + 1) + "_" + (j + 1);
					s += (j > 0 ? "," : "") + n;
					varlist.add(n);
				}
				s += "]";
			}
			s += ")";

			maxima = s + "\n" + maxima;
		} else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
			// also komplexe Zahlen
			maxima = removeVarDefinitionFromMaxima(this.getName(), maxima);
			// The _abs and _arg entries written by getWerte are not added to varlist here.
			varlist.add(this.getName());
		}

		else
			varlist.add(this.getName());

		return maxima;
	}

	// Prepends a single declare line chosen by the value's type. Values of any other type, such as
	// CalcDouble, leave maxima unchanged.
	public static String addDeclaration(CalcErgebnis w, String name, String maxima) {

		if (w instanceof CalcVector || w instanceof CalcMatrix)
			maxima = "declare(" + name + ",nonscalar)\n" + maxima;
		else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit)
			maxima = "declare(" + name + ",complex)\n" + maxima;
		else if (w instanceof CalcString)
			maxima = "declare(" + name + ",alphabetic)\n" + maxima;
		else if (w instanceof CalcLong) //integer wird verwendet, wenn der Variablenwert als ganzahlig deklariert wurde
			maxima = "declare(" + name + ",integer)\n" + maxima;

		return maxima;
	}

}
