/*
 * Backs a dialog that edits an answer's target unit. init builds SelectItem options for each
 * ZielEinheit mode enum and for print precision, plus result-check options from the SymbolicRexExp
 * records in the database. setZielEinheitFromString parses the answer's unit text against the
 * question's dataset definitions into zielEinheit. The dialog then edits that object through the
 * setters. onOK writes its text form back into the answer and clears it. Because zielEinheit is
 * null before setZielEinheitFromString and after onOK, the precision properties and onOK need a
 * parsed unit in between.
 */
package melnoRa.dialoge;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SymbolicRexExp;
import daten.math.einheiten.FunctionParameter;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.ZielEinheit;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.components.Msg;
import letto.moodle;

@Named("einheit")
@ViewScoped
public class EinheitBean implements Serializable {

	private static final long serialVersionUID = -1L;

	/**
	 * Unit being edited; null outside an open dialog.
	 */
	private ZielEinheit zielEinheit;

	@Inject
	private moodle m;

	private SelectItem[] modes;
	private SelectItem[] complexModes;
	private SelectItem[] forceModes;
	private SelectItem[] precisionModes;
	private SelectItem[] constModes;
	private SelectItem[] datasetConstModes;
	private SelectItem[] optModes;
	private Object[] datasetsQuestion;
	
	/**
	 * Answer whose unit is edited; set by setZielEinheitFromString and written to by onOK.
	 */
	private Answer a;
	
    public PrintPrecision.PRECISIONMODE getPrecisionMode() {
    	return zielEinheit.getPrintPrec().mode;    	
    }
    
    public int getPrecisionStellen() {
    	return zielEinheit.getPrintPrec().stellen;    	
    }
    
    /**
     * PrintPrecision is replaced rather than changed, keeping the other field: mode M with 3
     * digits and setPrecisionStellen(4) gives new PrintPrecision(M, 4).
     */
    public void setPrecisionMode(PrintPrecision.PRECISIONMODE precisionMode) {
    	zielEinheit.setPrintPrec(new PrintPrecision(precisionMode, zielEinheit.getPrintPrec().stellen));    	
    }
    
    public void setPrecisionStellen(int stellen) {    	
    	zielEinheit.setPrintPrec(new PrintPrecision(zielEinheit.getPrintPrec().mode, stellen));
    }

	@PersistenceContext
	private EntityManager em;

	private String paramName;
	private String paramEH;

	private SelectItem[] regExps;
	private List<SymbolicRexExp> regExp;
	
	
	
	/**
	 * Both fields must be non-null; empty text passes this check. After adding they are reset to
	 * empty text.
	 */
	public void addFunctionParameter() {
		if( paramName==null || paramEH == null ) {
			Msg.warn("Es müssen beide Eingabefelder gesetzt sein!", "");
			return;
		}
		
		zielEinheit.getFunctionParams().add( new FunctionParameter(paramName,paramEH));
		paramName="";
		paramEH="";
	}
	
	
	public String getModeHelp() { return ZielEinheit.MODE.getGeneralHelp(); }
	public String getOptModeHelp() { return ZielEinheit.OPTMODE.getGeneralHelp(); }
	public String getConstModeHelp() { return ZielEinheit.CONSTMODE.getGeneralHelp(); }
	public String getDatasetConstModeHelp() { return ZielEinheit.DATASETCONSTMODE.getGeneralHelp(); }
	
	@PostConstruct
	public void init() {

		zielEinheit = null;

		// Option value k stands for regExp.get(k - 1): value 0 is "no result check", value 2 is
		// the list's second entry.
		regExp =SymbolicRexExp.find(em) ;
		regExps  = new SelectItem[regExp.size() + 1];
		regExps[0] = new SelectItem(0, "Keine Ergebniskontrolle");
		regExps[0].setDescription("");
		for(int i=0;i<regExp.size();i++) {
			regExps[i+1] =  new SelectItem(i+1,regExp.get(i).getName() ) ;
			regExps[i+1].setDescription(regExp.get(i).getHelp());
		}
		// Each option carries the enum constant as value, its text as label and its help as
		// description.
		modes = new SelectItem[ZielEinheit.MODE.values().length];
		for (int i = 0; i < modes.length; i++) {
			modes[i] = new SelectItem(ZielEinheit.MODE.values()[i], ZielEinheit.MODE.values()[i].getText());
			modes[i].setDescription(ZielEinheit.MODE.values()[i].getHelp());
		}
		
		complexModes = new SelectItem[ZielEinheit.COMPLEXMODE.values().length];
		for (int i = 0; i < complexModes.length; i++) {
			complexModes[i] = new SelectItem(ZielEinheit.COMPLEXMODE.values()[i], ZielEinheit.COMPLEXMODE.values()[i].getText());
			complexModes[i].setDescription(ZielEinheit.COMPLEXMODE.values()[i].getHelp());
		}

		optModes = new SelectItem[ZielEinheit.OPTMODE.values().length];
		for (int i = 0; i < optModes.length; i++) {
			optModes[i] = new SelectItem(ZielEinheit.OPTMODE.values()[i], ZielEinheit.OPTMODE.values()[i].getText());
			optModes[i].setDescription(ZielEinheit.OPTMODE.values()[i].getHelp());
		}

		
		// Const and dataset-const options are built without a description.
		constModes = new SelectItem[ZielEinheit.CONSTMODE.values().length];
		for (int i = 0; i < constModes.length; i++) {
			constModes[i] = new SelectItem(ZielEinheit.CONSTMODE.values()[i], ZielEinheit.CONSTMODE.values()[i].getText());
		}
		
		datasetConstModes = new SelectItem[ZielEinheit.DATASETCONSTMODE.values().length];
		for (int i = 0; i < datasetConstModes.length; i++) {
			datasetConstModes[i] = new SelectItem(ZielEinheit.DATASETCONSTMODE.values()[i], ZielEinheit.DATASETCONSTMODE.values()[i].getText());
		}
		
		
		forceModes = new SelectItem[ZielEinheit.FORCEMODE.values().length];
		for (int i = 0; i < forceModes.length; i++) {
			forceModes[i] = new SelectItem(ZielEinheit.FORCEMODE.values()[i], ZielEinheit.FORCEMODE.values()[i].getText());
			forceModes[i].setDescription(ZielEinheit.FORCEMODE.values()[i].getHelp());
		}
		
		precisionModes = new SelectItem[PrintPrecision.PRECISIONMODE.values().length];
		for (int i = 0; i < precisionModes.length; i++) {
			precisionModes[i] = new SelectItem(PrintPrecision.PRECISIONMODE.values()[i], PrintPrecision.PRECISIONMODE.values()[i].getText());
			precisionModes[i].setDescription(PrintPrecision.PRECISIONMODE.values()[i].getHelp());
		}

	}

	public void setZielEinheitFromString(Answer a) {
		
		
		// The dialog load flag is set even when no answer is given.
		m.setLoadDialogs(true);
		if( a== null ) return;
		this.a = a;
		Question q = a.getParent().getParent();
		try {
			// On a parse failure the answer's unit is cleared and an error shown; zielEinheit
			// keeps its previous value.
			zielEinheit = new ZielEinheit( a.getEinheit(), q.getDatasetDefinitions() );
		}catch ( Exception e ) {
			a.setEinheit("");
			Msg.err("Einheit wurde nicht korrekt eingegeben!", "Die fehlerhafte Einheit wurde gelöscht");
		}
		
		List<MoodleDatasetDefinition> ds = q.getDatasetDefinitions();
		
		
		// Sized to the question's number of dataset definitions.
		datasetsQuestion = new SelectItem[ ds.size() ]; 
		
	}	

	public void onOK(  ) {
		
		// The edited unit is stored in its string form and the dialog state reset.
		a.setEinheit(zielEinheit.toString());
		zielEinheit = null;
	}

	
	/**
	 * Starts as an empty array rather than null.
	 */
	private MoodleDatasetDefinition selDatatsets[] = new MoodleDatasetDefinition[0];
	
	public Object[] getModes() {
		return modes;
	}
	
	public Object[] getComplexModes() {
		return complexModes;
	}
	
	public Object[] getForceModes() {
		return forceModes;
	}
	
	public Object[] getPrecisionModes() {
		return precisionModes;
	}

	public Object[] getConstModes() {
		return constModes;
	}
	
	public Object[] getDatasetConstModes() {
		return datasetConstModes;
	}
	
	public Object[] getOptModes() {
		return optModes;
	}
	
	public Object[] getDatasetsQuestion() {
		return datasetsQuestion;
	}

	public ZielEinheit getZielEinheit() {
		return zielEinheit;
	}

	public void setZielEinheit(ZielEinheit zielEinheit) {
		this.zielEinheit = zielEinheit;
	}

	public MoodleDatasetDefinition[] getSelDatatsets() {
		return selDatatsets;
	}

	public void setSelDatatsets(MoodleDatasetDefinition[] selDatatsets) {
		this.selDatatsets = selDatatsets;
	}

	/**
	 * Exposes the regExps options built in init.
	 */
	public SelectItem[] getRexExps() {
		return regExps;
	}

	public void setRexExps(SelectItem[] rexExps) {
		this.regExps = rexExps;
	}


	public String getParamName() {
		return paramName;
	}


	public void setParamName(String paramName) {
		this.paramName = paramName;
	}


	public String getParamEH() {
		return paramEH;
	}


	public void setParamEH(String paramEH) {
		this.paramEH = paramEH;
	}


}
