/*
 * Reports the outcome of authentication: a null error means success, and otherwise one of four
 * Error constants gives a numeric code from the shared Code table and a readable description.
 * getError narrows the base class's error to this enum.
 */
package net.midanex.sdk.event.global;

public class AuthenticatedEvent extends GlobalResultEvent<AuthenticatedEvent.Error> {

    public AuthenticatedEvent(Error error) {
        super(error);
    }

    @Override
    public Error getError() {
        // The cast cannot fail because the constructor accepts only this enum; a null error passes
        // through unchanged, which is the success case.
        return (Error) super.getError();
    }

    public enum Error implements net.midanex.sdk.Error {

        /** Wrong credentials. */
        BAD_CREDENTIALS {
            @Override
            public final int code() {
                return net.midanex.sdk.Error.Code.BAD_CREDENTIALS;
            }

            @Override
            public final String description() {
                return "Bad credentials! Either the appId or the uid is incorrect";
            }
        },
        /** Lost network connection. */
        NETWORK_LOST {
            @Override
            public final int code() {
                return net.midanex.sdk.Error.Code.NETWORK_LOST;
            }

            @Override
            public final String description() {
                return "The device lost network connection";
            }
        },
        /** Authentication failed. */
        SIP_NOK {
            @Override
            public final int code() {
                return net.midanex.sdk.Error.Code.SIP_NOK;
            }

            @Override
            public final String description() {
                return "Something went wrong on the server during authentication. Verify the appId and the uid.";
            }
        },
        /**
         * Has the same code and description text as ConnectedEvent.Error.NETWORK_ERROR, but it is
         * a distinct enum constant, so an equals or == check between the two is false.
         */
        NETWORK_ERROR {
            @Override
            public final int code() {
                return net.midanex.sdk.Error.Code.NETWORK_ERROR;
            }

            @Override
            public final String description() {
                return "Could not connect to server";
            }
        };
    }
}
