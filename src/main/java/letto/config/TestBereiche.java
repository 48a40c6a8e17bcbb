/*
 * Builds selectable range options (TestBereich) from a definition string whose options are
 * separated by "*". When a test is given, one option joined from the ranges of its first group
 * comes first.
 */
package letto.config;

import daten.database.Selectable;
import daten.database.Test;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TestBereiche {

	private List<TestBereich> bereiche = new ArrayList<>();

	public TestBereiche (String defString, Test t) {
		if (t!=null) {
			try {
				// Any exception while reading the test's ranges is printed, and that extra option
				// is skipped.
				String ber = t.getTestGruppe().get(0).getBereiche().stream().map(g -> g.getBereichsDef()).collect(Collectors.joining(","));
				if ( !ber.isEmpty() )
					bereiche.add(new TestBereich(ber));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty definition still yields one option, because split returns a single empty piece,
		// which TestBereich labels "Keine Bereiche".
		for (String ber : defString.split("\\*")) {
			bereiche.add(new TestBereich(ber));
		}
	}

	public List<TestBereich> getBereiche() {
		return bereiche;
	}

	public class TestBereich implements Selectable {

		private String defString;
		private String text;
		private int id;

		public TestBereich(String def) {
			this.defString = def;
			// The label is the part before the first hyphen of each comma-separated range, e.g.
			// "A-1,B-2" gives "A,B".
			String name = Arrays.stream(def.split(",")).map(ber -> 
			ber.split("-")[0]).collect(Collectors.joining(","));
			name = name.trim();
			if (name.isEmpty()) {
				name = "Keine Bereiche";
				def = name;
			}
			text = name;
			// The id is the definition read as a base-36 number after removing whitespace, dots,
			// commas, semicolons and hyphens, e.g. "A-1,B-2" becomes "A1B2" = 468254. intValue
			// keeps only the low 32 bits of longer values, and any other character makes
			// BigInteger throw NumberFormatException.
			id = new BigInteger(def.replaceAll("[\\s\\.\\,\\;\\-]*", ""), 36).intValue();
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getText() {
			return text;
		}

		public String getVal() {
			return defString;
		}

	}

}
