package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event is sent in response to <tt>Call.setAudioRoute(value)</tt>
 *
 * @see net.midanex.sdk.Call
 * @see Call.AudioRoute
 */
public class AudioRouteEvent extends CallEvent {

    /**
     * Get the new audio route
     * @return new audio route
     */
    public Call.AudioRoute getAudioRoute() {
        return audioRoute;
    }


    private final Call.AudioRoute audioRoute;

    /**
     * @param call The call associated with this event
     * @param audioRoute The new audio route
     */
    public AudioRouteEvent(Call call, Call.AudioRoute audioRoute) {
        super(call);
        this.audioRoute = audioRoute;
    }

    @Override
    public String toString() {
        // Prints -1 as the id when there is no call, as the other call events do, so logging never
        // throws on a null call.
        return String.format("%s: id:%d audioRoute:%s", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), audioRoute);
    }
}
