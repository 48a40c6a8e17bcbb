/*
 * JPA entity for table symbolicrexexp holding a name, a help text and a pattern string. The static
 * find loads every row ordered by id, so a list built from it keeps a fixed order.
 */
package daten.database;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Named check of the form of a symbolic result (offered in the target-unit dialog).
 */
@Entity
@Table(name = "symbolicrexexp")
public class SymbolicRexExp implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	private String help;

	private String rexExp;

	public SymbolicRexExp() {
	}

	/**
	 * Runs a typed JPQL query on the given EntityManager; it returns an empty list when the table
	 * has no rows.
	 */
	public static List<SymbolicRexExp> find(EntityManager em) {
		return em.createQuery("select r from SymbolicRexExp r order by r.id", SymbolicRexExp.class).getResultList();
	}

	public String getName() {
		return name;
	}

	public String getHelp() {
		return help;
	}
}
