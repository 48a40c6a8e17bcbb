/*
 * Stores an uploaded file's bytes in the dokument table, together with its type text, its size and
 * an MD5 digest, as the inverse side of a one-to-one link from Activity. calcMD5 has to run after
 * setContent and before saving, so that findMD5 can locate rows with the same content.
 */
package daten.database;

import daten.tools.ENCRYPT;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Hochgeladene Datei einer Aktivität vom Typ "Dokument"; gleiche Inhalte (MD5) werden nur einmal
 * gespeichert.
 */
@Entity
@Table(name = "dokument")
@NamedQueries({
	@NamedQuery(name = "Dokument.findMD5", query = "SELECT d FROM Dokument d where d.md5 = :md5") })
public class Dokument implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Lob
	@Column(length = 16777215)
	private byte[] content;

	private String typ;

	private long fileSize;

	private String md5;

	@OneToOne(mappedBy = "dokument")
	private Activity activity;

	public Dokument() {
	}

	/** wirft NoResultException, wenn kein Dokument mit diesem Inhalt gespeichert ist */
	public static Dokument findMD5(String md5, EntityManager em) {
		// setMaxResults(1) keeps getSingleResult from failing when several rows share a digest; in
		// that case an arbitrary one of them is returned.
		return em.createNamedQuery("Dokument.findMD5", Dokument.class).setParameter("md5", md5).setMaxResults(1)
				.getSingleResult();
	}

	// md5 has no setter, so this is its only writer; if the content changes later, the digest
	// stays stale until this method is called again.
	public void calcMD5() {
		md5 = ENCRYPT.md5(content);
	}

	public int getId() {
		return id;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMd5() {
		return md5;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
