package net.midanex.sdk;

/**
 * An error.
 */
public interface Error {

  /**
   * @return A short description.
   */
  String description();

  /**
   * @return The error code.
   */
  int code();

  /**
   * Error codes.
   */
  public final class Code {

    /**
     * Initialization errors.
     */
    private static final int _INIT = 0x00000100;
    /**
     * Network error.
     */
    public static final int NETWORK_ERROR = _INIT | 0x01;
    /**
     * Bad credentials provided.
     */
    public static final int BAD_CREDENTIALS = _INIT | 0x02;

    /**
     * Connectivity errors.
     */
    private static final int _CONN = 0x00000200;
    /**
     * Network lost.
     */
    public static final int NETWORK_LOST = _CONN | 0x01;
    /**
     * Close connection.
     */
    public static final int CLOSED = _CONN | 0x02;

    /**
     * Authentication errors.
     */
    private static final int _AUTH = 0x00000300;
    /**
     * Authentication failed on the server.
     */
    public static final int SIP_NOK = _AUTH | 0x01;

  }

  /**
   * Error Description.
   */
  public final class Desc {

    /**
     * Each string pairs with the Code constant of the same name. Codes hold the category in the
     * 0x100 step and the index in the low bits, e.g. NETWORK_LOST = 0x200 | 0x01 = 0x201 (513).
     */
    public static final String NETWORK_ERROR = "Could not connect to server";
    public static final String BAD_CREDENTIALS = "Bad credentials! Either the appId or the uid is incorrect";
    public static final String NETWORK_LOST = "The device lost network connection";
    public static final String CLOSED = "Disconnected";
    /**
     * Joined at compile time, so this is still a constant.
     */
    public static final String SIP_NOK = "Something went wrong on the server during authentication." +
        " Verify the appId and the uid.";
  }

}
