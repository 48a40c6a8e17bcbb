/*
 * Builds and edits a session-wide table of dataset values for one question, for a PrimeFaces data
 * table. set hands the question to TestHandler.execWithTimer under the method name setWithTimer.
 * setWithTimer fills the columns and 40 rows of Items, one row per dataset number. A cell edit
 * finds the Item by column header and row index and calls change, which writes the value into the
 * dataset definition and rebuilds that row. onCellEdit keeps the client id of the edited row in
 * upd until updateSelectedRow sends it as an ajax update. Selecting a row loads the question with
 * that row's dataset number and shows it.
 */
package melnoRa.dialoge;

import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.tools.threads.LettoTimer;

import obriZa.Log;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import letto.TestHandler;
import letto.login.Login;

import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.SelectEvent;

@Named("datasets")
@SessionScoped
public class DatasetBean implements Serializable {
	private static final long serialVersionUID = -1L;

	/**
	 * Question whose datasets the table shows; it is only assigned in setWithTimer and read by
	 * Item.change and onRowSelect, so those need a prior setWithTimer.
	 */
	private Question q;
	
	@Inject
	private Login login;

	@Inject
	private LettoWeb lettoWeb;

	/**
	 * One table cell: either a dataset value tied to its MoodleDatasetDefinition in obj, or a
	 * computed subquestion result with obj null; i is the row, which is also the dataset number.
	 */
	public class Item {
		private CalcErgebnis wert;
		private int i;
		private Object obj;

		public Item(MoodleDatasetDefinition ds, int i) {
			wert = ds.getWert(i);
			this.i = i;
			obj = ds;
		}

		public Item(CalcErgebnis x, int i) {
			wert = x;
			this.i = i;
			obj = null;
		}

		/**
		 * Only cells whose obj is a dataset definition are written back; result cells are left
		 * unchanged by this method.
		 */
		public void change() {
			// The returned log id is passed to the closing log call, which is only reached for
			// dataset cells.
			int idLog = Log.MsgFull("Datasetbean:change", null, login.getUser(), "");
			if (obj instanceof MoodleDatasetDefinition) {
				MoodleDatasetDefinition ds = (MoodleDatasetDefinition) obj;
				if (wert instanceof CalcPhysical) {
					// A physical value is converted to its SI value through its unit's optimal
					// unit, because the dataset item is stored as a bare double.
					wert = wert.getRechenEinheit().getOptEinheit().wertToSIwert((CalcPhysical) wert);
				}
				ds.setDatasetItem(i, wert.toDouble() + "");
				ArrayList<Item> line = new ArrayList<Item>();
				// The question is reloaded for row i so the result cells built below reflect the
				// new dataset value.
				q.loadQuestion(i, "");
				for(MoodleDatasetDefinition d : q.getDatasetDefinitions() ) {
					line.add(new Item(d, i ));
				}
				for (SubQuestion sq : q.getSubQuestions()) {
					line.add(new Item(sq.getErg(), i));
				}
				// The whole row is replaced, so this Item and its old neighbours are no longer
				// held in data afterwards.
				data.set(i, line);
				Log.MsgFull("Datasetbean:change", idLog, login.getUser(), "");
			}
		}

		public String getWert() {
			return wert != null ? wert.toString() : "";
		}

		public String getTex() {
			return wert != null ? wert.toTex() : "";
		}
		// Getter und Setter für Eigenschaft

		public void setWert(String wert) {
			// Typed text is parsed with numeric optimisation and solution mode; change later
			// stores this parsed value.
			this.wert = CalcErgebnis.parse(wert, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG));
		}
	}
	

	/**
	 * Rows indexed by dataset number; each row holds one Item per column, in the same order as
	 * columns.
	 */
	private ArrayList<ArrayList<Item>> data = new ArrayList<ArrayList<Item>>();
	private ArrayList<String> header = new ArrayList<String>();
	/**
	 * Dataset columns come first, then subquestion columns; ColumnModel.index is the Item's
	 * position within a row.
	 */
	private ArrayList<ColumnModel> columns;
	
	

	public ArrayList<ColumnModel> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<ColumnModel> columns) {
		this.columns = columns;
	}

	@PostConstruct
	public void init() {
	}

	public void set(Question q) {
		TestHandler.execWithTimer(this, LettoTimer.getSetDatasetBeanTimer(), "setWithTimer", q);
	}

	public void setWithTimer(Question q) {
		this.q = q;
		data = new ArrayList<ArrayList<Item>>();
		header = new ArrayList<String>();
		columns = new ArrayList<ColumnModel>();
		int i= 0;
		for(MoodleDatasetDefinition ds : q.getDatasetDefinitions()) {
			// Dataset definition columns are the editable ones.
			columns.add(new ColumnModel(ds.getName(), i++, true));
		}
		for (SubQuestion sq : q.getSubQuestions()) {
			columns.add(new ColumnModel(sq.getName(), i++, false));
		}
		// The current dataset number is kept because the loop below loads datasets 0 to 39 in
		// turn; it is restored at the end.
		int dsnr =  q.getDsNr();
		for (i = 0; i < 40; i++) {
			ArrayList<Item> line = new ArrayList<Item>();
			q.loadDataset(i, "");
			// Results must be calculated after loading dataset i so that getErg returns that
			// dataset's result.
			q.calcResults();
			for(MoodleDatasetDefinition ds : q.getDatasetDefinitions() ) {
				line.add(new Item(ds, i ));
			}
			for (SubQuestion sq : q.getSubQuestions()) {
				line.add(new Item(sq.getErg(), i));
			}
			data.add(line);
		}
		q.loadQuestion(dsnr, "");
	}

	
	/**
	 * The edited column is matched by header text, so when two columns share a header the first
	 * one wins.
	 */
	public void onCellEdit(CellEditEvent event) {
		 
		for( ColumnModel col : columns) {
			int i = event.getRowIndex();
			if( col.header.equals(event.getColumn().getHeaderText())) {
				Item x = data.get(i).get(col.index);
				x.change();
				break;
			}
		}
		DataTable s = (DataTable) event.getSource();
		// Stores the id of the row's isAutomatic component, e.g. table id "f:tbl" and row 3 give
		// "f:tbl:3:isAutomatic".
		upd =  s.getClientId(FacesContext.getCurrentInstance())+":"+ event.getRowIndex()+":isAutomatic"; 
			
	}
	
	
	public void onRowSelect(SelectEvent event){
		int idLog = Log.MsgFull("Datasetbean:onRowSelect", null, login.getUser(), "qID: "+q.getId() );
		try {
		// The row number comes from the first Item of the selected line; any exception here is
		// caught and the question stays as it was.
		int lineNr = selectedLine.get(0).i;
		q.loadQuestion(lineNr, "");
		lettoWeb.showLoadedPlugin(lineNr);
		}catch (Exception e) {
		}
		Log.MsgFull("Datasetbean:onRowSelect", idLog, login.getUser(), "qID: "+q.getId() );
	}
	
	private String upd = "";
	
	public void updateSelectedRow() {
		// Sends the id saved by the last onCellEdit, then clears it.
		PrimeFaces.current().ajax().update(upd);

		upd = "";
	}
	
	
	 /**
	  * Describes one table column: header text, position in each row and whether its cells may be
	  * edited.
	  */
	 public static class ColumnModel implements Serializable {
        private static final long serialVersionUID = 1L;
        private String header;
        private int index;
        private boolean editable;
         
        public ColumnModel(String header, int index, boolean editable) {
            this.header = header;
            this.index = index;
            setEditable(editable);
        }
        
        public String getHeader() {
            return header;
        }
        
        public int getIndex() {
            return index;
        }

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	 }

	public ArrayList<String> getHeader() {
		return header;
	}

	public void setHeader(ArrayList<String> header) {
		this.header = header;
	}

	public ArrayList<ArrayList<Item>> getData() {
		return data;
	}

	public void setData(ArrayList<ArrayList<Item>> data) {
		this.data = data;
	}

	private ArrayList<Item> selectedLine;

	public ArrayList<Item> getSelectedLine() {
		return selectedLine;
	}

	public void setSelectedLine(ArrayList<Item> selectedLine) {
		this.selectedLine = selectedLine;
	}

}
