package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Any MeetingPoint related error event.
 *
 * @see MeetingPointEvent
 */
@SuppressWarnings("unused")
public class ErrorEvent extends MeetingPointEvent {

    /** The action. */
    private final int action;

    /** The data. */
    private final String data;

    /** The command. */
    private final int command;

    /**
     * Instantiates a new error event.
     *
     * @param meetingPoint
     *            the meeting point
     * @param command
     *            the command
     * @param action
     *            the action
     * @param data
     *            the data
     */
    public ErrorEvent(MeetingPoint meetingPoint, int command, int action, final String data) {

        // command and action are raw ints, stored unchanged and not checked here.
        super(meetingPoint);

        // The constructor takes command, action, data, which is not the order the fields are
        // declared in.
        this.command = command;
        this.action = action;

        this.data = data;
    }

    /**
     * Gets the command id.
     *
     * @return the command
     */
    public int getCommand() {
        return command;
    }

    /**
     * Gets the action.
     *
     * @return the action
     */
    public int getAction() {
        return action;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // Prints "null" for a missing meeting point instead of throwing.
        return String.format("%s: mpid:%s command:%s action:%s data:%s", this.getClass().getSimpleName(),
                (getMeetingPoint() == null ? "null" : getMeetingPoint().getId()), command, action, data);
    }
}
