/*
 * Stores one log message as a row with its user, time, text and Log.TYPE. The constructor fills
 * these and stamps the current time; CPU load, method name and the predecessor id are added
 * afterwards through setters. Only the id can be read back through this class.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import obriZa.Log;

/**
 * Log entry written by obriZa.Log in database mode. idPrev chains entries of one operation.
 */
@Entity
@Table(name = "logMsg")
public class LogMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;

	@Lob
	private String message;

	/**
	 * Saved as the ordinal of Log.TYPE, so the enum's order must stay fixed for stored rows to
	 * keep their type.
	 */
	@Enumerated(EnumType.ORDINAL)
	private Log.TYPE typ;

	private double cpuLoad;

	private String methodName;

	/**
	 * An Integer, so the column can hold null when no earlier entry is linked.
	 */
	private Integer idPrev;

	public LogMsg() {
	}

	public LogMsg(User user, String message, Log.TYPE typ) {
		this.user = user;
		this.message = message;
		this.typ = typ;
		this.datum = new Date();
	}

	public int getId() {
		return id;
	}

	public void setCpuLoad(double cpuLoad) {
		this.cpuLoad = cpuLoad;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setIdPrev(Integer idPrev) {
		this.idPrev = idPrev;
	}
}
