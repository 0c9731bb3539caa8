package net.midanex.sdk;

import net.midanex.sdk.view.VideoInFrame;

/**
 * Represent a call contact.
 */
public interface Contact {

  /**
   * Interface fields are implicitly public, static and final, so this is a compile-time constant
   * inlined into callers. Call.getContact takes an int, while getUid returns a String.
   */
  public static final int DEFAULT_CONTACT_ID = 0;

  /**
   * Get the contact's call.
   *
   * @return The call.
   */
  Call getCall();

  /**
   * @return The contact ID.
   */
  int getId();

  /**
   * @return Get the contact's uid.
   */
  String getUid();

  /**
   * Get the contact's display name.
   *
   * @return The display name.
   */
  String getDisplayName();

  /**
   * Returns <code>true</code> if this contact is myself.
   *
   * @return <code>true</code> if this contact is myself otherwise <code>false</code>.
   */
  boolean isMyself();

  /**
   * Set the contact's video in view.
   *
   * @param view The view.
   */
  void setView(VideoInFrame view);

  /**
   * Get the contact's video in view.
   *
   * @return The view.
   */
  VideoInFrame getView();

  /**
   * Remove the view.
   */
  void removeView();

  /**
   * @return The video profile.
   */
  Call.VideoProfile getVideoProfile();

  /**
   * @return The video width and height.
   */
  Call.Size getVideoSize();

  /**
   * Check if the contact is on admin mode in a conference.
   *
   * @return <code>true</code> if the contact is admin, otherwise <code>false</code>.
   */
  boolean isAdmin();

  /**
   * Check if the contact is on hold.
   *
   * @return <code>true</code> if the contact is on hold, otherwise <code>false</code>.
   */
  boolean isOnHold();

  /**
   * Returns <code>true</code> if it has video otherwise <code>false</code>.
   *
   * @return <code>true</code> if it has video otherwise <code>false</code>.
   */
  boolean hasVideo();

  /**
   * Check if the contact is talking.
   *
   * @return <code>true</code> if the contact is talking, otherwise <code>false</code>.
   */
  boolean isTalking();

  /**
   * Kick.
   */
  void kick();

  /**
   * Hand up a contact.
   *
   * @param enable <code>true</code> for hand up otherwise <code>false</code>.
   */
  void handUp(boolean enable);

  /**
   * Returns <code>true</code> if is hand up otherwise <code>false</code>.
   *
   * @return <code>true</code> if is hand up otherwise <code>false</code>.
   */
  boolean isHandUp();

  /**
   * Deafen a contact.
   *
   * @param deafen <code>true</code> to put in deafen otherwise <code>false</code>.
   */
  void deafen(boolean deafen);

  /**
   * Returns <code>true</code> if contact is deafen otherwise <code>false</code>.
   *
   * @return <code>true</code> if contact is deafen otherwise <code>false</code>.
   */
  boolean isDeafen();

  /**
   * Mute a contact.
   *
   * @param mute <code>true</code> to put in mute otherwise <code>false</code>.
   */
  void mute(boolean mute);

  /**
   * Returns <code>true</code> if contact state is mute otherwise <code>false</code>.
   *
   * @return <code>true</code> if contact state is mute otherwise <code>false</code>.
   */
  boolean isMute();

  /**
   * Lock a contact.
   *
   * @param lock <code>true</code> to lock otherwise <code>false</code>.
   */
  void lock(boolean lock);

  /**
   * Returns <code>true</code> if it's locked otherwise <code>false</code>.
   *
   * @return <code>true</code> if it's locked otherwise <code>false</code>.
   */
  boolean isLocked();
}
