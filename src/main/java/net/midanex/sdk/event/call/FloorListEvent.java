package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;

/**
 * This event is sent in response to <tt>Call.setPointerEnabled(true)</tt> or <tt>Call.requestPointerFloor()</tt> when the floor list has changed.
 * You need to set your UI to point or not point according to the floor id
 *
 * @see net.midanex.sdk.Call
 */
public class FloorListEvent extends CallEvent {

    private final int[] floor;


    /**
     * Get the index of each contact with pointer privileges, the number of elements defines the number of contacts able to use a pointer.
     *
     * @return int[] the floor list, or null
     */
    public int[] getFloor() {
        // Returns the event's own copy, not a further one, so changes made through it are seen by
        // every reader of this event.
        return floor;
    }

    /**
     * @param call The call associated with this event
     * @param floor The floor list, copied
     */
    public FloorListEvent(Call call, int[] floor) {
        super(call);
        // Copies the array so later changes by the caller do not alter the event. Null stays null
        // and an empty array stays empty.
        this.floor = floor == null ? null : Arrays.copyOf(floor, floor.length);
    }


    @Override
    public String toString() {
        return String.format("%s: id:%d floor:%s", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), Arrays.toString(floor));
    }
}
