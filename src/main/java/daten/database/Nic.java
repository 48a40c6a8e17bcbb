package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity // Defines an entity. The entity class name must be unique.
@Table(name = "nic") // These annotations can be used to specify the corresponding table, catalog and schema for the entity.

@NamedQuery(name = "Nic.findAll",
query = "SELECT n FROM Nic n")
public class Nic implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	// Specifies the primary key of an entity.Auto specifies that the persistence provider should pick an
	// appropriate strategy for the particular datenbank
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private int idInventar;

	private int idNICTyp;

	private int idUser;

	// Specifies the name of the column your entity will be persisted to.
	// and whether it can be null, has unique values, an example column
	// definition, and so on
	@Column(nullable = false, length = 40)
	private String mac;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdInventar() {
		return idInventar;
	}

	public void setIdInventar(int idInventar) {
		this.idInventar = idInventar;
	}

	public int getIdNICTyp() {
		return idNICTyp;
	}

	public void setIdNICTyp(int idNICTyp) {
		this.idNICTyp = idNICTyp;
	}

	public int getIdUser() {
		return idUser;
	}

	public void setIdUser(int idUser) {
		this.idUser = idUser;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
