package daten.database;

/**
 * A typed configuration value, global (GlobalConfig) or per user (ConfigUser).
 */
public interface ConfigData {

	String getText();

	GlobalConfig.ConfigTyp getTyp();
}
