/*
 * Builds PrimeFaces line charts of CPU load for a JSF page, through a request-scoped bean exposed
 * as "cpu". One chart plots the list of recent load values held by ConfigApplication. The other
 * plots the Cpu records that Cpu.getLastDay returns for this application name, read through the
 * injected EntityManager. In both charts each load value is multiplied by 100 and plotted on a y
 * axis labelled in percent.
 */
package letto;

import daten.database.Cpu;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.config.ConfigApplication;

import org.primefaces.model.chart.Axis;
import org.primefaces.model.chart.AxisType;
import org.primefaces.model.chart.DateAxis;
import org.primefaces.model.chart.LineChartModel;
import org.primefaces.model.chart.LineChartSeries;

@Named("cpu")
@RequestScoped
public class CpuUsage implements Serializable{
	private static final long serialVersionUID = 1L;
	@Inject
	private ConfigApplication app;
	@PersistenceContext
	private EntityManager em;

	public LineChartModel getCpuUsage(){
		// The title text says the list from getCpuTimeCurrent covers the last 60 seconds;
		// getLineDiagram turns it into a single-series chart.
		return getLineDiagram(app.getCpuTimeCurrent(),"CPU-Auslastung in den letzen 60 Sekunden","CPU-Auslastung in %");		
	}

	
	public LineChartModel getAverageCpuUsage(){
		List<Cpu> erg=Cpu.getLastDay(em, app.getApplicationName());
		List<Double> werte=new ArrayList<Double>();
        for (Cpu cpu : erg) {
			werte.add(cpu.getCpuLoad());	
		}
        // Each point's x value is the record's time formatted as a "yyyy-MM-dd HH:mm" string, and
        // its y value is the load times 100, so 0.35 becomes 35.
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        LineChartModel dateModel = new LineChartModel();
        LineChartSeries series1 = new LineChartSeries();
        series1.setLabel("CPU-Auslastung");
        for (Cpu cpu : erg) {
			series1.set(df.format(cpu.getTime()),cpu.getCpuLoad() * 100);
		}
        dateModel.addSeries(series1);
        dateModel.setTitle("CPU-Auslastung der letzen 24 Stunden");
        dateModel.setZoom(true);
        dateModel.getAxis(AxisType.Y).setLabel("CPU-Auslastung in %");
        // A DateAxis replaces the default X axis so the string x values are laid out as times,
        // with ticks shown as hour:minute and tilted by -50 degrees.
        DateAxis axis = new DateAxis("Time");
        axis.setTickAngle(-50);
        axis.setTickFormat("%H:%M");    
        dateModel.getAxes().put(AxisType.X, axis);
		return dateModel;		
	}
	
	/**
	 * Builds one series titled and labelled by head, with the y axis fixed to 0..100, and plots
	 * werte in reverse order, so the last list element gets x = 0.
	 */
	private LineChartModel getLineDiagram(List<Double> werte,String head,String yLabel){
		LineChartModel model = new LineChartModel();  
		LineChartSeries series1 = new LineChartSeries();  
		series1.setLabel(head);
		model.setTitle(head);  
		model.setLegendPosition("e");
		Axis yAxis = model.getAxis(AxisType.Y);
		yAxis.setMin(0);
		yAxis.setMax(werte.size());
		yAxis.setLabel(yLabel);
		// These later calls set the final y range to 0..100, whatever werte.size() set just above.
		yAxis.setMin(0);
		yAxis.setMax(100);
		model.addSeries(series1);
				
		// An empty list still returns the model, with its empty series and axes already set.
		if(werte.size()==0) return model;
		double maxWert=werte.get(0);
		int j=0;
		// Example: werte [0.1, 0.2, 0.3] yields the points (0,30), (1,20), (2,10). A null element
		// throws when it is unboxed in the comparison.
		for (int i = werte.size()-1; i >=0; i--) {
			Double cpu=werte.get(i);
			if(cpu>maxWert) maxWert=cpu;
			series1.set(j++,cpu * 100);
		}
		return model;
	}
}
