/*
 * Deprecated global event pairing a uid with a canBeCalled flag.
 */
package net.midanex.sdk.event.global;

@SuppressWarnings("unused")
@Deprecated
public class StatusEvent extends GlobalEvent {
    private final String uid;
    private final boolean canBeCalled;

    public String getUid() {
        return uid;
    }

    public boolean canBeCalled() {
        return canBeCalled;
    }

    public StatusEvent(String uid, boolean canBeCalled) {
        super();
        this.uid = uid;
        this.canBeCalled = canBeCalled;
    }

    @Override
    public String toString() {
        // %b renders the flag as true or false, e.g. "StatusEvent: uid:u1 canBeCalled:true".
        return String.format("%s: uid:%s canBeCalled:%b", this.getClass().getSimpleName(), uid, canBeCalled);
    }
}
