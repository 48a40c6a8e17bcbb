/*
 * Handles an upload by reading the file as UTF-8 lines and passing each line to the current
 * question's importDataset. Returns without reading when no question is loaded. A line whose
 * import throws is skipped and the remaining lines still run. Both reader and stream are closed by
 * the try-with-resources block.
 */
package melnoRa.dialoge;

import daten.database.Encoding;
import daten.database.Question;

import java.io.BufferedReader;
import java.io.InputStream;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.Import;

import melnoRa.LettoWeb;

import org.primefaces.event.FileUploadEvent;

@Named("dsImport")
@RequestScoped
public class DatasetImport {

	@Inject
	private LettoWeb moodleWeb;



	@PostConstruct
	public void init() {


	}

	public void importDatasets(FileUploadEvent event) throws Exception {
		Question q = moodleWeb.getQ();
	  if( q == null ) {
		  return;
	  }
		Encoding encode = Encoding.UTF8;
		try (InputStream inputStream = event.getFile().getInputstream();
				BufferedReader datei = Import.getReader(inputStream, encode)) {

		String s;
		while ( (s = datei.readLine()) != null) {
			try {
			q.importDataset(s);
			}catch (Exception x) {
				// da gab es wohl nen Fehler;				
			}
		}
		}
	}
}
