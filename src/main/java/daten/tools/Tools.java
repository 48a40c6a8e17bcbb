/*
 * Sends data to the browser as a file download through the current JSF response, and turns
 * identifiers into plain ASCII names. Each download method takes the servlet response from the
 * current FacesContext, resets it, sets the content headers, writes the bytes, closes the stream
 * and calls responseComplete. downloadPDF and downloadZIP delegate to downloadFile, which streams
 * a file from disk. download sends a byte array with a content type chosen from its extension, and
 * downloadString both saves the text to disk and streams it. All of these must run inside a JSF
 * request, and streaming errors go to Msg.err instead of being thrown.
 */
package daten.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import letto.components.Msg;

public class Tools {

	/**
	 * The constant name becomes the text subtype in downloadString, so xml is sent as "text/xml".
	 */
	public enum ExportTyp {
		xml, txt
	}

	/**
	 * Removes underscores, braces, commas, backslashes and all whitespace, then replaces umlauts,
	 * ß and é with ASCII, so "Ü_{a b}" becomes "Ueab"; null gives "".
	 */
	public static String removeUmlaute(String Variable) {
		// Falls nicht gesetzt
		if (Variable == null)
			return "";

		Variable = Variable.replaceAll("[_{},\\\\]", "");
		Variable = Variable.replaceAll("\\s*", "");
		
		
		Variable = Variable.replaceAll("ä", "ae");
		Variable = Variable.replaceAll("ö", "oe");
		Variable = Variable.replaceAll("ü", "ue");
		Variable = Variable.replaceAll("Ä", "Ae");
		Variable = Variable.replaceAll("Ö", "Oe");
		Variable = Variable.replaceAll("Ü", "Ue");
		Variable = Variable.replaceAll("ß", "sz");
		Variable = Variable.replaceAll("é", "e");

		return Variable;
	}

	/**
	 * Uses UTF-8 for both the saved file and the streamed bytes.
	 */
	public static void downloadString(String text, String filename, ExportTyp typ) {
		downloadString(text, filename, typ, StandardCharsets.UTF_8);
	}

	public static void downloadString(String text, String filename, ExportTyp typ, Charset charset) {
		try {
			// Saves the text under filename, relative to the working directory; if this write
			// fails, the download still goes ahead.
			Files.write(Paths.get(filename), text.getBytes(charset));
		} catch (IOException e1) {
		}

		FacesContext facesContext = FacesContext.getCurrentInstance();
		HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();

		// Reset drops any buffered page output and headers so that only the text reaches the
		// client; it must come before getOutputStream.
		response.reset();
		response.setHeader("Content-Type", "text/" + typ);
		response.setHeader("Content-Disposition", "attachment; filename=" + filename);
		// Tells the client which charset the bytes below are encoded in.
		response.setCharacterEncoding(charset.name());

		try {
			OutputStream responseOutputStream = response.getOutputStream();

			InputStream stream = new ByteArrayInputStream(text.getBytes(charset.name()));

			byte[] bytesBuffer = new byte[2048];
			int bytesRead;
			// Copies in 2048-byte chunks until read returns -1 at the end of the array.
			while ((bytesRead = stream.read(bytesBuffer)) > 0) {
				responseOutputStream.write(bytesBuffer, 0, bytesRead);
			}

			responseOutputStream.flush();
			stream.close();
			responseOutputStream.close();
		} catch (Exception e) {
			Msg.err("Fehler beim Download", e.toString());
		}

		// Stops JSF from rendering the view, because the response already holds the file.
		facesContext.responseComplete();
	}

	public static void downloadPDF(String filename) {
		downloadFile(filename, "application/pdf");
	}

	public static void download(byte[] data, String typ, String filename) {
		String contentType = "";
		switch (typ) {
		case "png":
			contentType = "image/*";
			break;
		case "jpg":
			contentType = "image/*";
			break;
		case "pdf":
			contentType = "application/pdf";
			break;
		case "txt":
			contentType = "text/plain";
			break;
		case "wav":
			contentType = "audio/wav";
			break;
		case "wma":
			contentType = "audio/wav";
			break;
		case "mp3":
			contentType = "audio/mpeg";
			break;
		case "ogg":
			contentType = "audio/ogg";
			break;
		case "csv":
			contentType = "text/plain";
			break;
		case "zip":
			contentType = "application/zip";
			break;
		default:
			contentType = "application/" + typ;
			break;
		}

		try {
			FacesContext facesContext = FacesContext.getCurrentInstance();
			HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();
			response.reset();
			response.setHeader("Content-Type", contentType);
			// The name is quoted so that a name containing spaces stays whole in the header.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

			OutputStream responseOutputStream = response.getOutputStream();
			responseOutputStream.write(data);
			responseOutputStream.flush();
			responseOutputStream.close();

			facesContext.responseComplete();
		} catch (Exception e) {
			Msg.err("Fehler beim Download", e.toString());
		}
	}

	public static void downloadZIP(String filename) {
		downloadFile(filename, "application/zip");
	}

	/**
	 * Sends errMsg as a plain text body with no attachment header, so the browser shows it instead
	 * of saving it; the bytes use the platform default charset.
	 */
	public static void downloadError(String errMsg) {
		try {
			FacesContext facesContext = FacesContext.getCurrentInstance();
			HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();
			response.reset();
			response.setHeader("Content-Type", "text/plain");

			OutputStream responseOutputStream = response.getOutputStream();
			responseOutputStream.write(errMsg.getBytes());
			responseOutputStream.flush();
			responseOutputStream.close();

			facesContext.responseComplete();
		} catch (Exception e) {
			Msg.err("Fehler beim Drucken", e.getStackTrace().toString());
		}
	}

	/**
	 * The same string is both the path that is read and the download name in the header, so any
	 * directory part is sent as well.
	 */
	public static void downloadFile(String filename, String contentType) {
		try {
			FacesContext facesContext = FacesContext.getCurrentInstance();
			HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();

			response.reset();
			response.setHeader("Content-Type", contentType);
			response.setHeader("Content-Disposition", "attachment; filename=" + filename);

			OutputStream responseOutputStream = response.getOutputStream();
			File pdfFile = new File(filename);
			// try-with-resources closes the file even when a read fails; the outer catch then
			// reports the error.
			try (InputStream pdfInputStream = new FileInputStream(pdfFile)) {

				byte[] bytesBuffer = new byte[2048];
				int bytesRead;
				while ((bytesRead = pdfInputStream.read(bytesBuffer)) > 0) {
					responseOutputStream.write(bytesBuffer, 0, bytesRead);
				}

				responseOutputStream.flush();
				pdfInputStream.close();
			}
			responseOutputStream.close();
			facesContext.responseComplete();

		} catch (Exception e) {
			Msg.err("Fehler beim Drucken", e.getStackTrace().toString());
		}
	}

}
