package net.midanex.sdk.event.acd;

/**
 * This event is sent in response to a successful <tt>register()</tt> call 
 *
 * @see net.midanex.sdk.Acd
 */
public final class AcdReadyEvent extends AcdEvent {

	//==============================================================================
	public AcdReadyEvent(final String uid) {
		
		// A null uid is not rejected, so uid() can return null.
		mUid = uid;
	}

	/**
	 * Get the UID assigned to this registration
	 * @return The unique ACD ID
     */
	public final String uid() {
		
		return mUid;
	}
	
	//==============================================================================
	private final String mUid;
}
