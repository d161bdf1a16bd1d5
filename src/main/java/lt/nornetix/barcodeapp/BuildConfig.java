package lt.nornetix.barcodeapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.barcodeapp";
  public static final String BUILD_TYPE = "release";
  public static final String LICENSE_SERVER_URL = "https://license-server.example";
  public static final String LICENSE_SERVER_KEYS = "prod-2027-1=MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAES5h19Mo24l9QoxcTHy07DmMfbkVHAYbFVSX-2LTlCsPOj87FgnGzy10oyYGPAr-fampYEMDH5h-ticNwjIWf9A;prod-2027-2=MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEdqVHtPBkNkASSsVh8uQoqZeBFK7aFrFIpHDnRiWE5GsSgUaM2S2Is-oX67yG9sP6Dp67wh4qF2L6Glloh7D4Eg";
  public static final String LICENSE_SERVER_KEYS_CONTINUE_ONLY = "";
  public static final int VERSION_CODE = 145;
  public static final String VERSION_NAME = "1.145";
  public static final String WAREVINTO_BRANCH = "main";
}
