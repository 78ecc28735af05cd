/*
 * Holds string constants that name placeholders. Each URL-encoded key is built by appending a
 * suffix to its base key, so changing a base key also changes its encoded partner.
 */
package nl.syrira.core.i18n;

@SuppressWarnings({"ALL"})
public class PlaceholderKeys {
    public static final String APP_VERSION = "app.version";
    // Resolves to "app.version.urlencoded"; APP_NAME_URLENCODED follows the same pattern.
    public static final String APP_VERSION_URLENCODED = APP_VERSION + ".urlencoded";

    public static final String APP_NAME = "app.name";
    public static final String APP_NAME_URLENCODED = APP_NAME + ".urlencoded";

    // location
    public static final String WORKING_DIR_PATH = "working.dir.path";

    // input file
    public static final String INPUT_FILE_NAME = "input.file.name";
    public static final String INPUT_FILE_EXTENSION = "input.file.extension";
    public static final String INPUT_FILE_DATE = "input.file.date";
    public static final String INPUT_FILE_PATH = "input.file.path";

    public static final String DATE_TODAY = "date.today";

    public static final String CERTIFICATE_VALIDITY_ENDDATE = "certificate.validity.endDate";
    public static final String CERTIFICATE_VALIDITY_STARTDATE = "certificate.validity.startDate";
    public static final String CERTIFICATE_VALIDITY_DAYS_REMAINING = "certificate.validity.days.remaining";
    public static final String CERTIFICATE_ISSUER = "certificate.issuer";
    // Resolves to "certificate.issuer.urlEncoded", with a capital E, so lookups must use that
    // exact casing.
    public static final String CERTIFICATE_ISSUER_URLENCODED = CERTIFICATE_ISSUER + ".urlEncoded";
    // The key reads "certificate.input.file.path", not "certificate.file.path" as the constant
    // name might suggest.
    public static final String CERTIFICATE_FILE_PATH = "certificate.input.file.path";
    // The key ends in "subject.cn" although the constant says COMMON_NAME.
    public static final String CERTIFICATE_COMMON_NAME = "certificate.subject.cn";

    public static final String CERTIFICATE_SHA1_SHORT = "certificate.sha1.short";
    public static final String CERTIFICATE_SHA1 = "certificate.sha1";
}
