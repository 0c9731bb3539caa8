package net.midanex.sdk;

/**
 * Represent a MeetingPoint.
 */
public interface MeetingPoint {

  /**
   * The meeting point type.
   */
  enum Type {
    /**
     * The meeting is permanent.
     */
    PERMANENT,
    /**
     * The meeting is scheduled.
     */
    SCHEDULED,
    /**
     * The meeting is ad-hoc.
     */
    ADHOC
  }

  /**
   * Applied through mode(Mode).
   */
  enum Mode {
    /**
     * Default mode.
     */
    DEFAULT,
    /**
     * Locked mode.
     */
    LOCK,
    /**
     * Auto accept candidate without any approval.
     */
    AUTO_ACCEPT
  }

  /**
   * The meeting point state.
   */
  enum State {
    /**
     * Idle, there's no pending action.
     */
    IDLE,
    /**
     * The meeting is being created.
     */
    CREATING,
    /**
     * The meeting is being fetched.
     */
    FETCHING,
    /**
     * The meeting is updating.
     */
    UPDATING,
    /**
     * The meeting is being deleted.
     */
    DELETING,
    /**
     * The meeting has been deleted.
     */
    DELETED
  }

  /**
   * Return unique meeting point Id.
   *
   * @return The Id.
   */
  String getId();

  /**
   * Return The meeting point {@link State}.
   *
   * @return The state.
   */
  State getState();

  /**
   * Return The meeting point {@link Type}.
   *
   * @return The type.
   */
  Type getType();

  /**
   * Return The meeting point {@link Mode}.
   *
   * @return The mode.
   */
  Mode getMode();

  /**
   * Define if the client user is host or not.
   *
   * @param isHost <code>true</code> if the client user is a host otherwise <code>false</code>.
   */
  void setIsHost(boolean isHost);

  /**
   * Returns <code>true</code> if this is a host otherwise <code>false</code>.
   *
   * @return <code>true</code> if this is a host otherwise <code>false</code>.
   */
  boolean isHost();

  /**
   * Returns <code>true</code> if this meeting point is hosted otherwise <code>false</code>.
   *
   * @return <code>true</code> if this meeting point is hosted otherwise <code>false</code>.
   */
  boolean isHosted();

  /**
   * Return a title of <code>MeetingPoint</code>.
   *
   * @return The title.
   */
  String getTitle();

  /**
   * Return a location of <code>MeetingPoint</code>.
   *
   * @return The location.
   */
  String getLocation();

  /**
   * Return the start time.
   *
   * @return The start time.
   */
  int getStartTime();

  /**
   * Return the end time.
   *
   * @return The end time.
   */
  int getEndTime();

  /**
   * Return host url.
   *
   * @return the host url.
   */
  String getHostUrl();

  /**
   * Return attendee url.
   *
   * @return The attendee url.
   */
  String getAttendeeUrl();

  /**
   * Create an editor.
   *
   * @return The editor.
   */
  Editor edit();

  /**
   * Request details for a MeetingPoint.
   *
   * @see #getStartTime()
   * @see #getEndTime()
   */
  void details();

  /**
   * Delete the MeetingPoint.
   */
  void delete();

  /**
   * Call the room.
   */
  void call();

  /**
   * Call the room with the given starting options.
   */
  void call(Call.StartingOptions startingOptions);

  /**
   * Host an instant meeting.
   */
  void host();

  /**
   * Join the Meeting.
   */
  void join();

  /**
   * Cancel the MeetingPoint.
   */
  void cancel();

  /**
   * Cancel the MeetingPoint for given contact.
   */
  void cancel(String uid);

  /**
   * Invite the given contact.
   */
  void invite(String uid);

  /**
   * Deny the candidate.
   */
  void deny(final String uid);

  /**
   * Accept the candidate.
   */
  void accept(final String uid);

  /**
   * Stop the meeting point.
   */
  void stop();

  /**
   * Define the meeting point mode.
   *
   * @param mode The mode. See {@link Mode}.
   */
  void mode(Mode mode);

  /**
   * Query the candidates in the meeting point.
   */
  void list();

  /**
   * Editor for MeetingPoint. Changes are committed with {@link net.midanex.sdk.MeetingPoint.Editor#apply apply()}.
   */
  interface Editor {

    /**
     * @param title the title to apply.
     * @return Editor The editor, to allow methods chaining.
     * @see Editor#apply()
     */
    Editor title(String title);

    /**
     * @param location the location to apply.
     * @return Editor The editor, to allow methods chaining.
     * @see Editor#apply()
     */
    Editor location(String location);

    /**
     * @param startTime the scheduled start time to apply.
     * @return Editor The editor, to allow methods chaining.
     * @see Editor#apply()
     */
    Editor startTime(int startTime);

    /**
     * @param endTime the scheduled end time to apply.
     * @return Editor The editor, to allow methods chaining.
     * @see Editor#apply()
     */
    Editor endTime(int endTime);

    /**
     * Commit changes.
     */
    void apply();

  }

  /**
   * To build an instance of a new MeetingPoint.
   */
  class Builder {

    /**
     * A single static logger shared by every Builder instance.
     */
    private static Logger sLogger = Logger.get(Logger.LoggerType.MEETING_POINT);

    private Type type;
    private String title;
    private String location;
    private int startTime;
    private int endTime;

    /**
     * Create new Builder.
     *
     * @param type The type.
     */
    public Builder(final MeetingPoint.Type type) {
      // A null type is logged and left null. startTime and endTime are then always refused,
      // because null is not SCHEDULED.
      if (type == null) {
        sLogger.e("type must not be null");
        return;
      }
      this.type = type;
    }

    /**
     * Set a title, this is optional.
     *
     * @param title the title.
     */
    public Builder title(final String title) {
      this.title = title;
      return this;
    }

    /**
     * Set a location, this is optional.
     *
     * @param location the location.
     */
    public Builder location(final String location) {
      this.location = location;
      return this;
    }

    /**
     * Set a scheduled start time, only for {@link Type#SCHEDULED} meeting points.
     *
     * @param startTime the scheduled time.
     */
    public Builder startTime(final int startTime) {
      // Type is fixed in the constructor, so this check does not depend on call order. A
      // non-scheduled builder keeps startTime at 0.
      if (type != Type.SCHEDULED) {
        sLogger.e("startTime is available only with " + Type.SCHEDULED + " MeetingPoint");
        return this;
      }
      this.startTime = startTime;
      return this;
    }

    /**
     * Set a scheduled end time, only for {@link Type#SCHEDULED} meeting points.
     *
     * @param endTime the scheduled time.
     */
    public Builder endTime(final int endTime) {
      // Same rule as startTime. The two times are not compared, so an end before the start is
      // accepted.
      if (type != Type.SCHEDULED) {
        sLogger.e("endTime is available only with " + Type.SCHEDULED + " MeetingPoint");
        return this;
      }
      this.endTime = endTime;
      return this;
    }

    /**
     * Get the MeetingPoint type.
     *
     * @return The type.
     */
    public Type getType() {
      return type;
    }

    /**
     * Get the MeetingPoint title.
     *
     * @return The title.
     */
    public String getTitle() {
      return title;
    }

    /**
     * Get the MeetingPoint location.
     *
     * @return The location.
     */
    public String getLocation() {
      return location;
    }

    /**
     * Get the MeetingPoint scheduled start time.
     *
     * @return The start time.
     */
    public int getStartTime() {
      return startTime;
    }

    /**
     * Get the MeetingPoint scheduled end time.
     *
     * @return The end time.
     */
    public int getEndTime() {
      return endTime;
    }

    @Override
    public String toString() {
      // With only a type set, this prints, e.g., "Builder [type=ADHOC, startTime=0, endTime=0]".
      return new StringBuilder("Builder [")
          .append(type != null ? "type=" + type + ", " : "")
          .append(title != null ? "title=" + title + ", " : "")
          .append(location != null ? "location=" + location + ", " : "")
          .append("startTime=").append(startTime).append(", endTime=").append(endTime)
          .append("]")
          .toString();
    }

  }

}
