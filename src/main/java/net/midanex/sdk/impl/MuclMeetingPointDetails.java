/*
 * Holds the details of a meeting point, converting the integer type code to MeetingPoint.Type.
 */
package net.midanex.sdk.impl;

import net.midanex.sdk.MeetingPoint;

public final class MuclMeetingPointDetails  {
	protected String pointId;
	protected MeetingPoint.Type type;
	protected String title;
	protected String accessCode;
	protected int capacity;
	protected int duration;

	protected MuclMeetingPointDetails(String pointId, int type, String title, String accessCode, int capacity, int duration) {
		this.pointId = pointId;
		this.title = title;
		this.accessCode = accessCode;
		this.capacity = capacity;
		this.duration = duration;

		// Code 1 maps to SCHEDULED and 2 to ADHOC; every other value, including 0 or negatives,
		// becomes PERMANENT.
		switch (type) {
			case 1:
				this.type = MeetingPoint.Type.SCHEDULED;
				break;
			case 2:
				this.type = MeetingPoint.Type.ADHOC;
				break;
			default:
				this.type = MeetingPoint.Type.PERMANENT;
		}
	}
}
