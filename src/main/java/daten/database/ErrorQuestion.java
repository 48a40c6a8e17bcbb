/*
 * Persistent message attached to one Question, storing the text, the reporting user's name, a
 * category path and the creation time. The constructor fills these from its arguments and sets the
 * time itself. The nested ErrMsgType enum supplies localized labels through Conf.Res and builds an
 * HTML help table listing every ZielEinheit.MODE.
 */
package daten.database;

import daten.math.einheiten.ZielEinheit;
import daten.tools.Conf;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the errorquestion database table.
 * 
 */
@Entity
@Table(name="errorquestion")
@NamedQuery(name="ErrorQuestion.findAll", query="SELECT e FROM ErrorQuestion e")
public class ErrorQuestion implements Serializable {
	
	/**
	 * toString is lowercase, but getText builds its resource key from the original constant name,
	 * for example "ErrMsgType.TEXT.FehlerFrage".
	 */
	public static enum ErrMsgType implements Selectable{Entwickler, FehlerFrage; 
	
		@Override public String toString() {return super.toString().toLowerCase();}
		
		@Override
		public String getText() {
			String resname = "ErrMsgType.TEXT."+super.toString();
			return Conf.Res(resname);
		}
		
		/**
		 * One table row per ZielEinheit.MODE, showing its label, its command string and its help
		 * text.
		 */
		public static String getGeneralHelp() {
			String resname = "ErrMsgType.GENERAL";
			String ret = Conf.Res(resname)+"<br>";
			ret += "<table><tr><td>"  + Conf.Res("Modus") + "</td><td>" + Conf.Res("Kommando")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
			for (ZielEinheit.MODE o : ZielEinheit.MODE.values()) {	
				
				ret +="<tr><td>" + o.getText()+"</td><td>" + o.toString() + "</td><td>" + o.getHelp()+"</td></tr>";						
			}
			ret += "</table>";
			return ret;			
		}

		@Override
		public int getId() {
			// The id is the ordinal, so reordering the constants changes every id.
			return ordinal();
		}
	
	
	};
	
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
	
	@Lob
	private String msgtext;
	
	private String user;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;
	
	//bi-directional many-to-one association to Question
		@ManyToOne
		@JoinColumn(name="idQuestion",  nullable = false)
		private Question question;
	
	private String catPath;
	
	private ErrMsgType type;
	
	private boolean erledigt = false;

	public ErrorQuestion() {
		
	}
	
	/**
	 * Only the user's name is kept, not a reference to the User, and a null user throws
	 * NullPointerException. The type stays null and erledigt stays false.
	 */
	public ErrorQuestion(String msg, Question q, String catPath, User u) {
		this.msgtext = msg;
		this.question = q;
		this.catPath = catPath;
		this.datum = new Date();
		this.user = u.getName();

	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getMsgtext() {
		return msgtext;
	}

	public void setMsgtext(String msgtext) {
		this.msgtext = msgtext;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public String getCatPath() {
		return catPath;
	}

	public void setCatPath(String catPath) {
		this.catPath = catPath;
	}

	public ErrMsgType getType() {
		return type;
	}

	public void setType(ErrMsgType type) {
		this.type = type;
	}

	public boolean isErledigt() {
		return erledigt;
	}

	public void setErledigt(boolean erledigt) {
		this.erledigt = erledigt;
	}
	
	
}
