package tr.net.lorlabex.instagramanalysis.util;

/**
 * Values loaded by ApiUtils.loadConfig. databasePassword opens the database; while it is unset or
 * still the default, AnalysisDatabase loads the configuration again.
 */
public class ServerConfig {

    public static String defaultDatabasePassword = "default";
    public static String databasePassword;
    public static String signatureKey;
}
