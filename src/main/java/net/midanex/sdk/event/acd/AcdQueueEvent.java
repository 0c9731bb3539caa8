package net.midanex.sdk.event.acd;

/**
 * This event is sent in response to a change to queue (identified by <tt>index()</tt>), status (identified by <tt>length()</tt>)
 *
 * The <tt>index</tt> identifies the queue and
 * the <tt>length</tt> defines the status of the queue.
 *
 * @see net.midanex.sdk.Acd
 */
public final class AcdQueueEvent extends AcdEvent {
	
	//==============================================================================
	public AcdQueueEvent(int index, int length) {
		
		// Both values are stored unchecked, so any int, including a negative one, reaches index()
		// and length() unchanged.
		mIndex = index;
		mLength = length;
	}

    /**
	 * Get the queue index
     *
	 * @return index
     */
	public final int index() {
		
		return mIndex;
	}

	/**
	 * Get the length of the queue
     *
	 * @return length
     */
	public final int length() {
		
		return mLength;
	}

	//==============================================================================
	private final int mIndex;
	private final int mLength;
}
