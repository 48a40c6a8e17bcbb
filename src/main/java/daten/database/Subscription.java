/*
 * Persistent record linking a User to a LehrerKlasse over a date range. toString encodes it as a
 * hyphen-separated key, and load rebuilds an unsaved instance from such a key by looking up both
 * entities through an EntityManager. Equality and hashing compare the dates by calendar day only,
 * and isValid tests whether now lies strictly inside the range.
 */
package daten.database;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import letto.login.LicenceKey;

@Entity
@Table(name = "subscription")
public class Subscription implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id ;

	@Temporal(TemporalType.DATE)
	private Date von;

	@Temporal(TemporalType.DATE)
	private Date bis;
	
	@ManyToOne
	@JoinColumn(name = "idThema")
	private LehrerKlasse thema;
	
	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;
	
	
	/**
	 * Key layout is id-von-bis-themaId-userId; load reads parts 1 to 4 and ignores the id in part
	 * 0. A null date, thema or user makes this throw.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(this.id)
			.append("-")
			.append( LicenceKey.df.format( this.von ))
			.append("-")
			.append( LicenceKey.df.format(this.bis ))
			.append("-")
			.append( this.thema.getId() )
			.append("-")
			.append( this.user.getId() )
				.toString();
	}
	
	/**
	 * Each field is restored on its own: a date that fails to parse or a lookup that throws leaves
	 * that field null. The id stays 0, so the result is a new, unsaved object.
	 */
	public static Subscription load( String key, EntityManager em ) {
		String[] info = key.split("-");
		Subscription s = new Subscription();
		try {
			s.von = LicenceKey.df.parse(info[1]);
		} catch( ParseException e ) {
		}
		try {
			s.bis = LicenceKey.df.parse(info[2]);
		} catch( ParseException e ) {
			
		}
		
		try {
			s.thema = LehrerKlasse.find(Integer.parseInt(info[3]), em);
		} catch( Exception e ) {
			
		}

		try {
			s.user = User.findUser(Integer.parseInt(info[4]), em);
		} catch( Exception e ) {
			
		}		
		return s;
	}
	
	
	/**
	 * Dates match by day with the time ignored, and thema and user must be equal; any null field
	 * ends as false through the caught exception.
	 */
	@Override
	public boolean equals(Object obj) {
	        if (obj == null) return false;
	        if (getClass() != obj.getClass())
	            return false;

	        Subscription s = (Subscription) obj;
	        try {
	        if( compareDate( s.bis, this.bis ) && compareDate( s.von, this.von ) && s.thema.equals(this.thema) && s.user.equals(this.user))  	
	        	return true;
	        return false;
	        } catch( Exception e ) {
	        	return false;
	        }
	}
	
	/**
	 * Day comparison uses the default time zone and calendar; a null date throws here and is
	 * caught by equals.
	 */
	private boolean compareDate( Date d1, Date d2 )
	{
	    Calendar cal1 = Calendar.getInstance();      
	    Calendar cal2 = Calendar.getInstance();
	    cal1.setTime(d1);         
	    cal2.setTime(d2);
	    boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	                      cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	    return sameDay;
	}
	
	/**
	 * Only the dates feed the hash, which stays consistent with equals because equal objects share
	 * both days.
	 */
	@Override
	public int hashCode() {
		return 31 * dayHash(this.von) + dayHash(this.bis);
	}
	
	/**
	 * 400 exceeds the largest day-of-year, so distinct days give distinct values: year 10, day 5
	 * gives 4005. A null date gives 0.
	 */
	private int dayHash( Date d )
	{
		if (d == null) return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal.get(Calendar.YEAR) * 400 + cal.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Strict on both ends, so a subscription is not valid at exactly von or bis; a null date
	 * throws.
	 */
	public boolean isValid() {
		Date d = new Date();
		return von.before(d) && bis.after(d);  
	}
	
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getVon() {
		return this.von;
	}

	public void setVon(Date von) {
		this.von = von;
	}

	public Date getBis() {
		return this.bis;
	}

	public void setBis(Date bis) {
		this.bis = bis;
	}

	public LehrerKlasse getThema() {
		return this.thema;
	}

	public void setThema(LehrerKlasse thema) {
		this.thema = thema;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
