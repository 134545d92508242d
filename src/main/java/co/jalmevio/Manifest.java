package co.jalmevio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Each permission name is prefixed with the app's own package, co.jalmevio.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="co.jalmevio.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE="co.jalmevio.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA="co.jalmevio.permission.UA_DATA";
    public static final String APP_BROADCAST="co.jalmevio.permission.APP_BROADCAST";
  }
}
