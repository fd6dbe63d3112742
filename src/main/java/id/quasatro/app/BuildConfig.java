package id.quasatro.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "id.quasatro.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.200";
    public static final int VERSION_CODE = 200;
    /** Base URL (no trailing slash) untuk backend QuasaTro API. */
    public static final String QUASATRO_API_BASE_URL = "https://quasatro.example";
    /** App-level token. */
    public static final String QUASATRO_APP_TOKEN = "";

    public static final String EXPECTED_SIGNATURE_SHA256 = "D1:83:FE:75:AC:7B:0C:9F:07:CF:A7:75:5A:F0:16:C6:9D:E4:80:5B:2B:CE:37:16:86:61:26:8D:69:19:B7:44";
}
