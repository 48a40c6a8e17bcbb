/*
 * Links one Kompetenz to one SubQuestion at a Level, stored in the kompetenz_subquestion table. A
 * comparator sorts these links by sub-question name, competency text and level. clone and copy
 * rebuild a link under another parent SubQuestion. Equality and hash look only at the linked
 * competency's text.
 */
package daten.database;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "kompetenz_subquestion")
public class KompetenzSubquestion implements Serializable {

	private static final long serialVersionUID = -3755884297876270584L;

	/**
	 * Builds keys of the form "subquestionName-kompetenzText-level" and compares them as strings.
	 * For example "A-Lesen-x" sorts before "B-Hören-x". A null subQuestion or kompetenz on either
	 * side throws.
	 */
	public static class KompetenzComparator implements Comparator<KompetenzSubquestion> {

		@Override
		public int compare(KompetenzSubquestion a, KompetenzSubquestion b) {
			String ax = "";
			ax += a.getSubQuestion().getName() + "-";
			ax += a.getKompetenz().getKompetenz() + "-";
			ax += a.getLevel();
			String bx = "";
			bx += b.getSubQuestion().getName() + "-";
			bx += b.getKompetenz().getKompetenz() + "-";
			bx += b.getLevel();
			return ax.compareTo(bx);
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer id;

	@ManyToOne
	@JoinColumn(name = "kompetenzID")
	public Kompetenz kompetenz;

	@ManyToOne
	@JoinColumn(name = "subQuestionsID")
	public SubQuestion subQuestion;

	/**
	 * Stored as the enum's position, so reordering Level constants changes what existing rows
	 * mean.
	 */
	@Column(name = "level")
	@Enumerated(EnumType.ORDINAL)
	public Level level;

	public KompetenzSubquestion() {
	}

	public KompetenzSubquestion(SubQuestion sq) {
		this.subQuestion = sq;
	}

	public KompetenzSubquestion(SubQuestion sq, Kompetenz k, Level l) {
		this.subQuestion = sq;
		this.kompetenz = k;
		this.level = l;
	}

	/**
	 *
	 * @param parent   parent-SubQuestion for clone
	 * @param cloneIDs true, will set clone ID to ID of source
	 * @return clone
	 */
	public KompetenzSubquestion clone(SubQuestion parent, boolean cloneIDs) {
		// The copy gets the given parent, shares the same Kompetenz object and level, and keeps a
		// null id unless cloneIDs is set.
		KompetenzSubquestion ret = copy(this, new KompetenzSubquestion(parent));
		if (cloneIDs)
			ret.id = this.id;
		return ret;
	}

	public KompetenzSubquestion clone(SubQuestion parent) {
		return clone(parent, false);
	}

	/**
	 * Only kompetenz and level are copied. The destination's id and subQuestion are left as they
	 * were, and dest is returned for chaining.
	 */
	public static KompetenzSubquestion copy(KompetenzSubquestion source, KompetenzSubquestion dest) {
		dest.kompetenz = source.kompetenz;
		dest.level = source.level;
		return dest;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		KompetenzSubquestion ks = (KompetenzSubquestion) obj;
		// Two links to the same competency text count as equal even with different levels or
		// sub-questions. A null kompetenz on either side throws.
		return ks.getKompetenz().getKompetenz().equals(this.kompetenz.getKompetenz());
	}

	@Override
	public int hashCode() {
		// Uses only the kompetenz text, matching equals.
		if (kompetenz == null || kompetenz.getKompetenz() == null) {
			return 0;
		}
		return kompetenz.getKompetenz().hashCode();
	}

	@Override
	public String toString() {
		try {
			return getKompetenz().getKompetenz() + ", " + getLevel().toString();
		} catch (Exception e) {
			return "";
		}
	}

	public Kompetenz getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(Kompetenz kompetenz) {
		this.kompetenz = kompetenz;
	}

	public SubQuestion getSubQuestion() {
		return subQuestion;
	}

	public void setSubQuestion(SubQuestion subQuestion) {
		this.subQuestion = subQuestion;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
}
