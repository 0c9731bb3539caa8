package net.midanex.sdk;

import android.content.Context;

/** 
 * <h3>Platform object</h3>
 * <p class="description">
 * This is the main starting point for the sake of interaction with RTC Cloud Platform.
 * </p> 
 * It permits to <ul>
 *   <li>Connect and disconnect to platform
 *   <li>show the SDK version
 *   <li>create audio/video calls
 * </ul>
 */
public interface RtccEngine {
  /**
   * User types for authentication.
   */
  abstract public class UserType {
    /**
     * Written by setHash. Attendee declares its own hash field, which hides this one.
     */
    public String hash;

    /**
     * 
     * @param uidHash the hash of the user UID
     * @return the current UserType
     */
    public UserType setHash(String uidHash) {
      hash = uidHash;
      return this;
    }

    /** Internal user type without token */
    @Deprecated
    public final static Internal INTERNAL = UserType.internal(null);
    
    /** External user type without uid */
    @Deprecated
    public final static External EXTERNAL = UserType.external(null);

    /** Six digits user type without PIN code */
    @Deprecated
    public final static SixDigits SIX_DIGITS = UserType.sixDigits(null);

    /**
     * 
     * @param token the internal authentication token
     * @return new Internal user type object
     */
    public static Internal internal(String token) {
      // The token may be null; the deprecated INTERNAL constant is built that way.
      return new Internal(token);
    }

    /**
     * internal usertype object
     */
    public static class Internal extends UserType {
      /** holds the internal authentication token */
      public final String token;

      /**
       * Private, so it can only be called from inside UserType. It leaves token null.
       */
      private Internal() {
        token = null;
      }

      private Internal(String token) {
        this.token = token;
      }

      /**
       * Covariant override, so a chained setHash call still yields an Internal.
       */
      @Override
      public Internal setHash(String uidHash) {
        super.setHash(uidHash);
        return this;
      }

      @Override
      public String toString() {
        // Shows only the token. The hash is not included.
        return "Internal [token=" + token + "]";
      }
    }

    /**
     * external usertype object
     */
    public static class External extends UserType {
      /** holds the external authentication uid */
      public final String uid;

      /** suffix of this user */
      public String suffix;

      private External() {
        uid = null;
      }

      private External(String uid) {
        this.uid = uid;
      }

      /**
       * Covariant override, so a chained setHash call still yields an External.
       */
      @Override
      public External setHash(String uidHash) {
        super.setHash(uidHash);
        return this;
      }

      /**
       * 
       * @param suffix the unique external id of this user
       * @return the current UserType
       */
      public External setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
      }

      @Override
      public String toString() {
        // Shows only uid. The suffix and hash are not included.
        return "External [uid=" + uid + "]";
      }
    }

    /**
     * 
     * @param uid the user id
     * @return the external user type object
     */
    public static External external(String uid) {
      return new External(uid);
    }

    /**
     * Six digits usertype object
     * 
     */
    public static final class SixDigits extends External {

      /**
       * <a href="http://en.wikipedia.org/wiki/Personal_Identification_Number">PIN code</a> used
       * to authenticate the user via six digits authentication.
       */
      public final String pin;

      /**
       * Like the other constructor, this one implicitly runs External(), so uid is null for every
       * SixDigits.
       */
      private SixDigits() {
        pin = null;
      }

      /**
       * The implicit super() call goes to External(), which sets uid to null. A six-digits user is
       * known only by pin, suffix and hash.
       */
      private SixDigits(String pin) {
        this.pin = pin;
      }

      /**
       * Covariant overrides keep the SixDigits type through chained setHash and setSuffix calls.
       */
      @Override
      public SixDigits setHash(String uidHash) {
        super.setHash(uidHash);
        return this;
      }

      @Override
      public SixDigits setSuffix(String suffix) {
        super.setSuffix(suffix);
        return this;
      }

      @Override
      public String toString() {
        // Shows only the pin. The uid, suffix and hash are not included.
        return "SixDigits [pin=" + pin + "]";
      }
    }

    /**
     * 
     * @param pin
     *          the PIN code used for user authentication
     * @return the sixDigits user type object
     */
    public static SixDigits sixDigits(String pin) {
      return new SixDigits(pin);
    }

        
    /**
     * Attendee user object
     * 
     */
    public static final class Attendee extends UserType{
      /**
       * These fields hide External-style fields and UserType.hash. They are fixed when the object
       * is built.
       */
      public final String uid;
      public final String suffix;
      public final String mpid;
      public final String hash;


      private Attendee() {
        uid = null;
        suffix = null;
        mpid = null;
        hash = null;
      }
      /**
       * Attendee does not override setHash. Calling setHash changes only the inherited
       * UserType.hash and returns a UserType. This hash field keeps the value passed here.
       */
      private Attendee( String uid, String suffix, String mpid, String hash) {
        this.uid = uid;
        this.suffix = suffix;
        this.mpid = mpid;
        this.hash = hash;
      }
      
      @Override
      public final String toString() {
        // Reads this class's own final hash, not the one set through setHash.
        return "Attendee [uid=" + uid + ", suffix=" + suffix + ", mpid=" + mpid + ", hash=" + hash
            + "]";
      }
    }

    
    
    /**
     * 
     * @param uid the user id
     * @param  suffix the unique external id of this user
     * @param mpid the meeting point id
     * @param hash the hash of the user UID
     * @return the attendee user type object
     */
    public static Attendee attendee(String uid, String suffix, String mpid, String hash) {
      // Every argument is stored as given, with no checks, so any of them may be null.
      return new Attendee( uid, suffix, mpid, hash);
    }
    
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String toString();
  }

  /**
   * RTC Cloud Platform connection status.
   */
  public enum Status { 
    /** platform initial status */
    UNDEFINED, 
    /** initializing status */
    INITIALIZING, 
    /** connected status */
    CONNECTED, 
    /** authenticating status */
    AUTHENTICATING, 
    /** authenticated status */
    AUTHENTICATED, 
    /** network lost status */
    NETWORK_LOST, 
    /** disconnecting status */
    DISCONNECTING
    }

  /**
   * Authenticate a customer identified by a token received from middleware
   * 
   * @param type
   *          user authentication type
   */
  public void authenticate(UserType type);

  /**
   * Authenticate a customer identified by a token received from middleware
   * 
   * @param context
   *          the Android context in which this operation occurs
   * @param token
   *          the token, uid or PIN that the user type is built from
   * @param type
   *          user authentication type
   */
  @Deprecated
  public void authenticate(Context context, String token, UserType type);

  /**
   * Overrides the default encoding parameters for camera
   * 
   * @param maxBits
   *          Target maximum bitrate in bits, including audio
   * @param maxWidth
   *          Target maximum width of video frame in pixels
   * @param maxHeight
   *          Target maximum height of video frame in pixels
   * 
   */
  public void overrideEncodingParameters(int maxBits, int maxWidth,
      int maxHeight);
  
  /**
   * Overrides the default encoding parameters for camera.
   * 
   * @param maxBits
   *          Target maximum bitrate in bits, including audio
   * @param maxWidth
   *          Target maximum width of video frame in pixels
   * @param maxHeight
   *          Target maximum height of video frame in pixels
   * 
   */
  public void overrideEncodingParametersAdvanced(int maxBits, int maxWidth,
      int maxHeight);

  /**
   * Request the status of RTC Cloud Platform connection.
   * 
   * @param notImplemented
   *          unused
   */
  @Deprecated
  public void getStatus(String notImplemented);

  /**
   * Disconnect from RTC Cloud plateform.
   */
  public void disconnect();

  /**
   * Create a one-to-one call
   * 
   * @param endpoint
   *          can be phone number or network address
   */
  public void createCall(String endpoint);
  
  
  /**
   * Create a one-to-one call
   * 
   * @param endpoint
   *          can be phone number or network address
   * @param  options starting call options 
   */
  public void createCall(String endpoint, Call.StartingOptions options);

  /**
   * <em>Create a one-to-one call with something like "24-35-21" PIN code</em>
   */
  @Deprecated
  public void createCallSixDigits();
  
  /**
   * <em>Create a one-to-one call with something like "24-35-21" PIN code</em>
   * 
   * @param  options starting call options 
   */
  @Deprecated
  public void createCallSixDigits(Call.StartingOptions options);

  /**
   * Method to get an instance of the current call
   * 
   * @return Call object
   */
  public Call getCurrentCall();

  /**
   * Get a call object by a given id
   * 
   * @param id
   *          the call id
   * 
   * @return Call object for the given id
   */
  public Call getCall(int id);

  /**
   * Retrieve the current customer display name
   * 
   * @return the display name
   */
  public String getDisplayName();

  /**
   * Change the current customer display name
   * 
   * @param displayName
   *          the display name
   */
  public void setDisplayName(String displayName);

  /**
   * Indicate to the platform that the application has gone in background
   */
  public void goToBackground();

  /**
   * Indicate to the platform that the application has gone in foreground
   */
  public void goToForeground();

  /**
   * tell if the platform is currently in background
   * 
   * @return indicates if application is currently in background
   * @see RtccEngine#goToBackground()
   */
  public boolean isInBackground();

  /**
   * Check SDK version
   * 
   * @param context
   *          Context
   * @return String
   */
  public String getVersionFull(Context context);

  /**
   * Send data to a contact
   * 
   * @param data
   *          a byte chunks of data with no special formatting
   * @param uri
   *          the destination, should be normalized to prevent SDK to make any further resolution
   * @return boolean
   */
  @Deprecated
  public boolean sendDataToContact(byte[] data, String uri);

  /**
   * Reply data to a contact
   * 
   * @param data
   *          a byte chunks of data with no special formatting
   * @param senderId
   *          the id of the sender to reply to
   * @return boolean
   */
  @Deprecated
  public boolean replyDataToContact(byte[] data, int senderId);

  /**
   * 
   * @param identifier the meeting point identifier
   * @return the meeting point
   */
  public MeetingPoint getMeetingPoint(String identifier);
  
  /**
   * 
   * @param identifier the meeting point identifier
   * @param hostedMeeting
   *        whether the meeting is hosted
   * @return the meeting point
   */
  public MeetingPoint getMeetingPoint(String identifier, boolean hostedMeeting);
  
  /**
   * 
   * @param meetingPointBuilder the builder describing the meeting point
   */
  public void createMeetingPoint(MeetingPoint.Builder meetingPointBuilder);

  /**
   * 
   * @return the roster
   */
  public Roster roster(); 
  
  /**
   * 
   * @return the presence
   */
  public Presence presence();
  
  /**
   * 
   * @return the acd
   */
  public Acd acd();
  
  /**
   * 
   * @return the data channel
   */
  public DataChannel dataChannel();

  /**
   * 
   * @param property the extra name
   * @param value the extra value
   */
  public void putExtra(String property, Object value);
  
  /**
   * 
   * @param property the extra name
   * @return the extra value
   */
  public Object getExtra(String property);
  
  /**
   * 
   * @return the utils
   */
  public Utils utils();
  
  /**
   * 
   * @return RtccEngine stats
   */
  public Stats stats();
  
}
