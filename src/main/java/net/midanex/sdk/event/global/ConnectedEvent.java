/*
 * Reports the outcome of connecting: success when the error is null, otherwise NETWORK_ERROR for a
 * failed connection or CLOSED for a disconnect. Each constant maps to a code from the shared Code
 * table.
 */
package net.midanex.sdk.event.global;

public class ConnectedEvent extends GlobalResultEvent<ConnectedEvent.Error> {

    public ConnectedEvent(Error error) {
        super(error);
    }

    @Override
    public Error getError() {
        // The cast cannot fail since the constructor takes only this enum; a null error stays
        // null.
        return (Error) super.getError();
    }

    public enum Error implements net.midanex.sdk.Error {

        /** Could not connect to a server. */
        NETWORK_ERROR {
            @Override
            public final int code() {
                return net.midanex.sdk.Error.Code.NETWORK_ERROR;
            }

            @Override
            public final String description() {
                return "Could not connect to server";
            }
        },
        /** Disconnected. */
        CLOSED {
            @Override
            public final int code() {
                return net.midanex.sdk.Error.Code.CLOSED;
            }

            @Override
            public final String description() {
                return "Disconnected";
            }
        };
    }
}
