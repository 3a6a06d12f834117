package cfm.constant;

/**
 * The packages of a NexStar+ hand control and the bundles they are installed in.
 */
public final class PlusConstants {

    private PlusConstants() {
    }

    /**
     * A package: dbName is the start of its file name, dbNumber the number the hand control
     * keeps for it.
     */
    public enum PackageID {
        PLUS_UPDATER("PlusUpdater_", 1),
        PLUS_APP_AAM("PlusAppAAM_", 2),
        PLUS_APP_GEM("PlusAppGEM_", 3),
        PLUS_CATALOG("PlusCatalog_", 4),
        PLUS_TEXT_ALPHABET("PlusTextAlphabet_", 5),
        PLUS_TEXT_JA("PlusTextJA_", 6);

        public final String dbName;
        public final int dbNumber;

        PackageID(String dbName, int dbNumber) {
            this.dbName = dbName;
            this.dbNumber = dbNumber;
        }
    }

    public static final PackageID[] PLUS_UPDATER = {PackageID.PLUS_UPDATER};
    public static final PackageID[] PLUS_APP_AAM = {PackageID.PLUS_APP_AAM};
    public static final PackageID[] PLUS_APP_GEM = {PackageID.PLUS_APP_GEM};
    public static final PackageID[] PLUS_NONLOCALIZED_BUNDLE = {PackageID.PLUS_CATALOG};
    public static final PackageID[] ALPHABET_LANGUAGE_BUNDLE = {PackageID.PLUS_TEXT_ALPHABET};
    public static final PackageID[] ASIAN_LANGUAGE_BUNDLE = {PackageID.PLUS_TEXT_JA};
}
