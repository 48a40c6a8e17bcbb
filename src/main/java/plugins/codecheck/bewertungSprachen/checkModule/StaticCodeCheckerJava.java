package plugins.codecheck.bewertungSprachen.checkModule;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.ModulConfiguration;

public class StaticCodeCheckerJava extends StaticCodeChecker {

	/**
	 * A name must start with a lowercase letter or underscore, followed only by word characters:
	 * "myVar" and "_x1" match, "MyVar" and "my-var" do not.
	 */
	private static final Pattern LOWERCASE_VARIABLE_METHOD_REGEX = Pattern.compile("^[a-z_]\\w*$");
	private static final Pattern UPPERCASE_CLASS_INTERFACE_REGEX = Pattern.compile("^[A-Z_]\\w*$");
	/**
	 * Constants may contain only uppercase letters and underscores, with no digits: "MAX_SIZE"
	 * matches, but "MAX2" and "maxSize" do not.
	 */
	private static final Pattern UPPERCASEONLY_CONSTANTS_REGEX = Pattern.compile("^[A-Z_]*$");

	/**
	 * Holds the parsed program once a parse succeeds. A failed parse leaves it null, so the next
	 * entry point tries parsing again.
	 */
	private CompilationUnit cu;
	/**
	 * Counts naming errors for local variables via checkLocalVariables; checkNamingConventions
	 * then reuses it as the running total across all categories.
	 */
	private int nameErrors = 0;

	public StaticCodeCheckerJava(String programm, BewertungConfiguration bewertungConf) {
		super(programm, bewertungConf);
	}

	public String getProgramName() {
		if (cu == null) {
			try {
				cu = JavaParser.parse(programm);
			} catch (Exception e) {
				// If the program cannot be parsed, an empty name is returned instead of an
				// exception.
				return "";
			}

		}
		// Returns the name of the first top-level type declared in the program.
		return cu.getType(0).getNameAsString();
	}

	@Override
	public boolean checkImports() {
		if (cu == null) {
			try {
				cu = JavaParser.parse(programm);
			} catch (Exception e) {
				return false;
			}
		}

		// Normalizes each configured import to a bare name, so "import java.util.*;" becomes
		// "java.util" and can be compared with the parsed import names.
		ArrayList<String> erlaubteImports = new ArrayList<>();
		for (String imp : bewertungConf.getImports()) {
			imp = imp.replace("import", "");
			imp = imp.replace(" ", "");
			imp = imp.replace(";", "");
			imp = imp.replace(".*", "");
			erlaubteImports.add(imp);
		}

		for (ImportDeclaration imp : cu.getImports()) {
			String impString = imp.getNameAsString();
			impString = impString.replace("import", "");
			impString = impString.replace(" ", "");
			impString = impString.replace(";", "");

			boolean erlaubt = false;

			for (String erlaubtImp : erlaubteImports) {
				// Matching is by substring, so an allowed "java.util" accepts "java.util.List" and
				// also "java.util.concurrent.Future".
				if (erlaubtImp.equals(impString) || impString.contains(erlaubtImp)) {
					erlaubt = true;
				}

				if (erlaubt) {
					break;
				}
			}

			if (!erlaubt) {
				// The first import not covered by the allowed list fails the whole check; a
				// program with no imports passes.
				return false;
			}
		}

		return true;
	}

	@Override
	public Bewertung checkStyle() {
		Bewertung styleBewertung = new Bewertung();
		styleBewertung.setName("Code-Style");
		// The result starts with its own name as its only reason; if the documentation check runs,
		// its reasons replace this list.
		styleBewertung.getBegruendung().add(styleBewertung.getName());

		if (cu == null) {
			try {
				cu = JavaParser.parse(programm);
			} catch (Exception e) {

				List<String> begruendungList = new ArrayList<>();

				String begruendung = "Das Programm konnte aufgrund eines Syntaxfehlers nicht geparsed werden. ";
				begruendungList.add(begruendung);

				// On a syntax error the score is 0. The maximum is either the sum of both module
				// points, so all style points are lost, or 0, so style is left out of the grade.
				double ergebnis = 0;
				double gesamtpunkte = 0;

				if (bewertungConf.isNotParsableAbzug()) {
					begruendung = "Deshalb werden alle Punkte für den Code-Style abgezogen.";
					gesamtpunkte = bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte();
				} else {
          begruendung = "Deshalb wird der Code-Style nicht gewertet.";
				}

				begruendungList.add(begruendung);

				styleBewertung.setBegruendung(begruendungList);
				styleBewertung.setGesamtpunkte(gesamtpunkte);
				styleBewertung.setErgebnis(ergebnis);

				return styleBewertung;
			}
		}

		// Only modules with positive points are run. Documentation sets the base values and naming
		// adds to them: doku 3 of 5 plus naming 2 of 4 gives 5 of 9.
		if (bewertungConf.getDokumentationConfig().getPunkte() > 0) {
			Bewertung dokuBewertung = checkDoku();
			styleBewertung.setBegruendung(dokuBewertung.getBegruendung());
			styleBewertung.setErgebnis(dokuBewertung.getErgebnis());
			styleBewertung.setGesamtpunkte(dokuBewertung.getGesamtpunkte());
			styleBewertung.getSubbewertungen().add(dokuBewertung);
		}

		if (bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
			Bewertung nameConvBewertung = checkNamingConventions();
			styleBewertung.setErgebnis(nameConvBewertung.getErgebnis() + styleBewertung.getErgebnis());
			styleBewertung.setGesamtpunkte(nameConvBewertung.getGesamtpunkte() + styleBewertung.getGesamtpunkte());
			styleBewertung.getSubbewertungen().add(nameConvBewertung);
		}

		return styleBewertung;
	}

	private Bewertung checkNamingConventions() {

		// Resets the shared counter so that repeated calls do not carry over counts from an
		// earlier run.
		nameErrors = 0;
		int methodenNamenErrors = 0;
		int klassenNamenErrors = 0;
		int instanzVariablenErrors = 0;
		int constanteVariablenErrors = 0;
		int localVariablenErrors = 0;
		boolean packageNameError = false;

		List<String> begruendung = new ArrayList<>();
		Bewertung bewertung = new Bewertung();

		NodeList<TypeDeclaration<?>> types = cu.getTypes();

		for (TypeDeclaration<?> type : types) {
			final NodeList<BodyDeclaration<?>> members = type.getMembers();
			Matcher matcher = UPPERCASE_CLASS_INTERFACE_REGEX.matcher(type.getNameAsString());

			if ( ! matcher.matches()) {
				klassenNamenErrors++;
			}

			for (BodyDeclaration<?> member : members) {
				// Walks every local variable declaration anywhere inside the member, including
				// nested lambdas and inner types. Each declarator is checked by
				// checkLocalVariables.
				member.walk(VariableDeclarationExpr.class, declaration -> {
					checkLocalVariables(declaration.getVariables());
				});
				if (member instanceof MethodDeclaration) {
					final MethodDeclaration method = (MethodDeclaration) member;

					matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(method.getNameAsString());
					if ( ! matcher.matches()) {
						methodenNamenErrors++;
					}
				} else if (member instanceof FieldDeclaration) {
					final FieldDeclaration variable = (FieldDeclaration) member;

					// A static final field is held to the constant pattern, other fields to the
					// lowercase pattern. Only the first declarator is checked, so in "int a, B;"
					// only a is tested.
					if (variable.isStatic() && variable.isFinal()) {
						matcher = UPPERCASEONLY_CONSTANTS_REGEX.matcher(variable.getVariable(0).getNameAsString());
						if ( ! matcher.matches()) {
							constanteVariablenErrors++;
						}
					} else {
						matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(variable.getVariable(0).getNameAsString());
						if ( ! matcher.matches()) {
							instanzVariablenErrors++;
						}
					}
				}
			}
		}

		// Moves the local-variable count aside and clears the counter, so it can total only the
		// categories enabled below.
		localVariablenErrors = nameErrors;
		nameErrors = 0;

		try {
			// Without a package declaration get() throws, and the catch treats this as no package
			// error. Each dot-separated segment must match the lowercase pattern.
			String packageName = cu.getPackageDeclaration().get().getNameAsString();
			String[] subNames = packageName.split("\\.");

			for (String subName : subNames) {
				Matcher matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(subName);
				if ( ! matcher.matches()) {
					packageNameError = true;
					break;
				}
			}
		} catch (Exception e) {
			// Kein Packagename
		}

		// A category adds to the total only when its check is switched on in the configuration. A
		// bad package name counts as a single error however many segments fail.
		if (klassenNamenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckKlassenNamen()) {
			begruendung.add("Es gibt " + klassenNamenErrors + " Verstöße bei Klassennamen gegen die Java-Name-Conventions.");
			nameErrors = nameErrors + klassenNamenErrors;
		}
		if (methodenNamenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckMethodenNamen()) {
			begruendung.add("Es gibt " + methodenNamenErrors + " Verstöße bei Methodennamen gegen die Java-Name-Conventions.");
			nameErrors = nameErrors + methodenNamenErrors;
		}
		if (constanteVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckKonstantenNamen()) {
			begruendung.add("Es gibt " + constanteVariablenErrors
					+ " Verstöße bei Konstanten Variablennamen gegen die Java-Name-Conventions.");
			nameErrors = nameErrors + constanteVariablenErrors;
		}
		if (instanzVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckInstanzVariablenNamen()) {
			begruendung.add("Es gibt " + instanzVariablenErrors
					+ " Verstöße bei Instanz-variablennamen gegen die Java-Name-Conventions.");
			nameErrors = nameErrors + instanzVariablenErrors;
		}
		if (packageNameError && bewertungConf.getNameConvConfiguration().isCheckPackageNamen()) {
			begruendung.add("Es gibt einen Verstoß der Packagenamen gegen die Java-Name-Conventions.");
			nameErrors++;
		}
		if (localVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckLocalVariablenNamen()) {
			begruendung.add("Es gibt einen Verstoß der lokalen Variablennamen gegen die Java-Name-Conventions.");
			nameErrors = nameErrors + localVariablenErrors;
		}

		bewertung.setName("Name-Conventions");

		if (begruendung.isEmpty()) {
			begruendung.add("OK");
		}

		bewertung.setBegruendung(begruendung);
		// The score comes from the enabled-category total, while the maximum is always the
		// configured module points.
		bewertung.setErgebnis(calcErgebnisForStylecheck(bewertungConf.getNameConvConfiguration(), nameErrors));
		bewertung.setGesamtpunkte(bewertungConf.getNameConvConfiguration().getPunkte());
		return bewertung;
	}

	private void checkLocalVariables(final NodeList<VariableDeclarator> variables) {

		for (VariableDeclarator var : variables) {
			Matcher matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(var.getNameAsString());
			if ( ! matcher.matches()) {
				nameErrors++;
			}
		}
	}

	private Bewertung checkDoku() {
		int countErrors = 0;

		List<String> begruendung = new ArrayList<>();
		Bewertung bewertung = new Bewertung();

		NodeList<TypeDeclaration<?>> types = cu.getTypes();

		for (TypeDeclaration<?> type : types) {

			// A class passes only if its Javadoc comment renders to more than one character.
			if ( ! (type.hasJavaDocComment() && (type.getJavadocComment().get().toString().length() > 1))) {
				countErrors++;
				begruendung.add("Die Klasse " + type.getNameAsString() + " wurde nicht mit gültigem Javadoc dokumentiert.");
			}

			final NodeList<BodyDeclaration<?>> members = type.getMembers();

			for (BodyDeclaration<?> member : members) {
				if (member instanceof MethodDeclaration) {
					final MethodDeclaration method = (MethodDeclaration) member;

					// A main method is recognized by its name plus a single parameter whose type
					// is written as "String[]"; the configuration may exempt it from
					// documentation.
					if (method.getName().toString().equals("main")	&& (method.getParameters().size() == 1)
							&& method.getParameter(0).getType().asString().equals("String[]")) {

						if ( ! bewertungConf.getDokumentationConfig().isCheckMainMethod()) {
							continue;
						}
					}

					Optional<JavadocComment> comment = method.getJavadocComment();
					// Missing Javadoc costs one error for the description, plus one more for
					// parameters if there are any, otherwise one for a non-void return. For
					// example, an undocumented int add(int a, int b) gives 2 errors.
					if ( ! comment.isPresent()) {
						countErrors++;
						begruendung.add("Die Methode " + method.getNameAsString()
						+ " enthält keine gültige Javadoc-Allgemeine Beschreibung.");

						if (method.getParameters().size() > 0) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString()
							+ " enthält keine gültige Javadoc-Beschreibung der Parameter.");

						} else if ( ! method.getTypeAsString().toLowerCase().equals("void")) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString()
							+ " enthält keine gültige Javadoc-Beschreibung des Return-Values.");
						}
						continue;

					} else {
						Javadoc currentComment = comment.get().parse();

						if (currentComment.getDescription().isEmpty()) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString()
							+ " enthält keine gültige Javadoc-Allgemeine Beschreibung.");
						}

						// A non-void method needs an @return tag with more than two characters of
						// text, so "@return x" does not count. If it is missing, the method's
						// parameter checks are skipped.
						if ( ! method.getTypeAsString().toLowerCase().equals("void")) {
							boolean containsReturn = false;
							for (JavadocBlockTag tag : currentComment.getBlockTags()) {
								if (tag.getType().equals(JavadocBlockTag.Type.RETURN)) {
									if ((tag.getContent().isEmpty()) || (tag.getContent().toText().length() <= 2)) {
										continue;
									} else {
										containsReturn = true;
										break;
									}
								}
							}
							if ( ! containsReturn) {
								countErrors++;
								begruendung.add("Die Methode " + method.getNameAsString()
								+ " enthält keine gültige Javadoc-Beschreibung des Return-Values.");
								continue;
							}
						}

						int numParams = method.getParameters().size();
						if (numParams > 0) {
							// A method with parameters whose Javadoc has no block tags at all gets
							// one parameter error.
							if (currentComment.getBlockTags().isEmpty()) {
								countErrors++;
								begruendung.add("Die Methode " + method.getNameAsString()
								+ " enthält keine gültige Javadoc-Beschreibung der Parameter.");
								continue;
							}

							for (JavadocBlockTag tag : currentComment.getBlockTags()) {

								if (tag.getType().equals(JavadocBlockTag.Type.PARAM)) {

									boolean containsParam = false;
									for (Parameter param : method.getParameters()) {
										// Each @param tag must name an actual parameter of the
										// method.
										if (param.getNameAsString().equals(tag.getName().get())) {
											containsParam = true;
										}
									}

									if ( ! containsParam) {
										countErrors++;
										begruendung.add("Die Methode " + method.getNameAsString()
												+ " enthält die Beschreibung des Parameters: " + tag.getName().get()
												+ " welche keinen Parameter der Methode beschreibt.");
										// The break stops at the first faulty @param tag, so each
										// method adds at most one parameter error.
										break;
									}

									if (tag.getContent().isEmpty() || (tag.getContent().toText().length() <= 2)) {
										countErrors++;
										begruendung.add("Die Methode " + method.getNameAsString()
										+ " enthält keine gültige Javadoc-Beschreibung des Parameters: "
										+ tag.getName().get());
										// A @param description must have more than two characters
										// of text to count as valid.
										break;
									}

								}
							}
						}
					}

				} else if (member instanceof FieldDeclaration) {
					final FieldDeclaration variable = (FieldDeclaration) member;

					// Fields use the same length rule as classes. The message calls a static field
					// a class variable and any other field an instance variable.
					if ( ! (variable.hasJavaDocComment() && (variable.getJavadocComment().get().toString().length() > 1))) {

						countErrors++;

						String variablenTyp = "Instanzvariable";

						if (variable.isStatic()) {
							variablenTyp = "Klassenvariable";
						}

						begruendung.add("Die " + variablenTyp + " " + variable.getVariable(0).getNameAsString()
								+ " wurde nicht mit gültigem Javadoc dokumentiert.");
					}
				}
			}
		}

		bewertung.setName("Dokumentation");

		if (begruendung.isEmpty()) {
			begruendung.add("OK");
		}

		bewertung.setBegruendung(begruendung);
		bewertung.setErgebnis(calcErgebnisForStylecheck(bewertungConf.getDokumentationConfig(), countErrors));
		bewertung.setGesamtpunkte(bewertungConf.getDokumentationConfig().getPunkte());
		return bewertung;
	}

	/**
	 * Errechnet die Punktzahl für den gegebenen Stylecheck basierend auf Anzahl Fehlern und der
	 * übergebenen {@link ModulConfiguration} Instanz.
	 *
	 * @param config Konfiguration für den beurteilten Stylecheck.
	 * @param errors Anzahl der gefundenen Fehler.
	 * @return Score für den beurteilten Stylecheck.
	 */
	private double calcErgebnisForStylecheck(ModulConfiguration config, int errors) {
		double ergebnis = 0;
		// Zero errors earns full points. Up to teilpunkte errors, points scale down linearly: with
		// punkte 10 and teilpunkte 5, 2 errors give 10/5*3 = 6. From teilpunkte+1 up to maxFehler
		// errors the score is 0. Above maxFehler it is the negated magnitude of abzug, so abzug 2
		// or -2 both give -2.
		if (errors == 0) {
			ergebnis = config.getPunkte();
		} else if (errors <= config.getTeilpunkte()) {
			ergebnis = (((double) config.getPunkte() / (double) config.getTeilpunkte()) * (config.getTeilpunkte() - errors));
		} else if (errors > config.getMaxFehler()) {
			ergebnis = -Math.abs(config.getAbzug());
		}
		return ergebnis;
	}

}
