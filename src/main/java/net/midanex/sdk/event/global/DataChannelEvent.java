/*
 * Deprecated global event carrying an id, a display name and a byte payload. It shares its simple
 * name with the datachannel package's class but is an unrelated type.
 */
package net.midanex.sdk.event.global;

import android.annotation.SuppressLint;

/**
 * DefaultLocale is suppressed because toString calls String.format without an explicit Locale.
 */
@SuppressWarnings("unused")
@Deprecated
@SuppressLint("DefaultLocale")
public class DataChannelEvent extends GlobalEvent {
    private final int id;
    private final String displayName;
    private final byte[] payload;

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public byte[] getPayload() {
        return payload;
    }

    public DataChannelEvent(String displayName, int id, byte[] payload) {
        super();
        this.id = id;
        this.displayName = displayName;
        this.payload = payload;
    }

    @Override
    public String toString() {
        // id goes through %s, which prints the int in decimal just as %d would; a null payload
        // shows as len:-1.
        return String.format("%s: id:%s displayName:%s len:%d", this.getClass().getSimpleName(), id, displayName,
                (payload != null ? payload.length : -1));
    }
}
