/*
 * Records CPU load samples as rows of the cpu table, one per application and point in time.
 * Samples are built with the three-argument constructor and read back per application through
 * getLastDay.
 */
package daten.database;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Mean CPU load of one application over one interval.
 */
@Entity
@Table(name = "cpu")
public class Cpu implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * Kept with date and time, because getLastDay compares it against an exact moment.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;

	private double cpuLoad;

	private String application;

	public Cpu() {
	}

	public Cpu(Date datum, double cpuLoad, String application) {
		this.datum = datum;
		this.cpuLoad = cpuLoad;
		this.application = application;
	}

	/**
	 * Entries of the given application from the last 24 hours, oldest first.
	 */
	public static List<Cpu> getLastDay(EntityManager em, String application) {
		// Steps back one calendar day: at 10:00 today the bound is 10:00 yesterday, and the strict
		// comparison in the query leaves out a sample taken exactly at that moment.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return em.createQuery("select c from Cpu c where c.application = :app and c.datum > :date order by c.datum",
				Cpu.class).setParameter("app", application).setParameter("date", cal.getTime()).getResultList();
	}

	public double getCpuLoad() {
		return cpuLoad;
	}

	// Zeitpunkt der Messung
	public Date getTime() {
		return datum;
	}
}
