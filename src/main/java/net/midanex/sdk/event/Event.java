package net.midanex.sdk.event;

/**
 * Event base class
 */
public class Event {

  /** 
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Subclasses inherit this, so logs show the concrete event class name.
    return this.getClass().getSimpleName();
  }
}
