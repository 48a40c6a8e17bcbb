/*
 * Finds the full path of external programs from a list of candidate names given in order of
 * preference. Each public method passes its names to find, which checks every PATH entry with the
 * platform's file endings for one name before it tries the next name. On Windows it then walks
 * both program directories up to five levels deep. findJava first tries the bin directory of the
 * running Java and uses find only when no executable is there.
 */
package daten.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Sucht installierte Programme im Suchpfad und, unter Windows, in den Programmverzeichnissen.
 * Jede Suche liefert den vollen Pfad des ersten gefundenen Programms; wird keines gefunden, bei
 * leer=true "", sonst den ersten Programmnamen, damit er über den Suchpfad aufgerufen wird.
 */
public class Install {

	public static String findJava(boolean leer) {
		File java = new File(System.getProperty("java.home"), "bin/" + (Conf.isWindows() ? "java.exe" : "java"));
		return java.canExecute() ? java.getAbsolutePath() : find(leer, "java");
	}

	public static String findCalc(boolean leer) {
		return find(leer, "localc", "libreoffice", "soffice", "scalc");
	}

	public static String findPDFViewer(boolean leer) {
		return find(leer, "evince", "okular", "atril", "xpdf", "SumatraPDF", "AcroRd32");
	}

	public static String findTex(boolean leer) {
		return find(leer, "pdflatex");
	}

	public static String findTexIDE(boolean leer) {
		return find(leer, "texstudio", "texmaker", "kile", "texworks", "geany");
	}

	public static String findMaxima(boolean leer) {
		return find(leer, "maxima");
	}

	public static String findTextEditor(boolean leer) {
		return find(leer, "geany", "gedit", "kate", "mousepad", "notepad++", "notepad");
	}

	public static String findInkscape(boolean leer) {
		return find(leer, "inkscape");
	}

	public static String findBitmapViewer(boolean leer) {
		return find(leer, "gimp", "eog", "gwenview", "mspaint");
	}

	private static String find(boolean leer, String... namen) {
		// Under Windows a name matches with .exe, .bat or .cmd, elsewhere only under its bare
		// name.
		String[] endungen = Conf.isWindows() ? new String[] { ".exe", ".bat", ".cmd" } : new String[] { "" };
		for (String name : namen) {
			// The name loop is outermost, so an earlier name wins even if a later name sits in an
			// earlier PATH directory.
			for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
				for (String e : endungen) {
					File f = new File(dir, name + e);
					// Empty PATH entries, for example from a doubled separator, are skipped.
					if (!dir.isEmpty() && f.isFile() && f.canExecute()) return f.getAbsolutePath();
				}
			if (Conf.isWindows())
				for (String dir : new String[] { System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)") }) {
					if (dir == null) continue;
					try {
						// The one-element array carries the hit out of the anonymous visitor,
						// which cannot assign a local variable.
						final Path[] treffer = new Path[1];
						// Depth 5 bounds the walk, so programs nested deeper are not found; names
						// are compared case-insensitively, and TERMINATE stops the walk at the
						// first hit.
						Files.walkFileTree(Paths.get(dir), EnumSet.noneOf(FileVisitOption.class), 5, new SimpleFileVisitor<Path>() {
							@Override
							public FileVisitResult visitFile(Path x, BasicFileAttributes a) {
								String n = x.getFileName().toString().toLowerCase();
								for (String e : endungen) if (n.equals(name.toLowerCase() + e)) {
									treffer[0] = x;
									return FileVisitResult.TERMINATE;
								}
								return FileVisitResult.CONTINUE;
							}

							@Override
							public FileVisitResult visitFileFailed(Path x, IOException e) {
								return FileVisitResult.CONTINUE;
							}
						});
						if (treffer[0] != null) return treffer[0].toString();
					} catch (IOException | RuntimeException e) {
					}
				}
		}
		// Example: findCalc(false) with nothing found returns "localc"; findCalc(true) returns "".
		return leer ? "" : namen[0];
	}
}
