package net.midanex.sdk.event.presence;

import java.util.HashMap;
import java.util.Map;

/**
 * Event that contains the presence for the corresponding UIDs.
 */
public final class PresenceRequestEvent extends PresenceEvent {

    /**
     * Holds a private copy of the map, so later changes to the caller's map do not show up in this
     * event.
     */
    private final Map<String, Integer> mMap;
    private final boolean mIsRoster;

    /**
     * Constructor
     *
     * @param map presence for each UID.
     * @param isRoster True if the first argument is a map with full roster presence information
     */
    public PresenceRequestEvent(Map<String, Integer> map, boolean isRoster) {
        // putAll throws NullPointerException on a null map, so the argument must not be null.
        mMap = new HashMap<>();
        mMap.putAll(map);
        mIsRoster = isRoster;
    }

    /**
     * Check whether a presence is known for the specific uid.
     *
     * @param uid the uid
     * @return    true if map contains the value for the corresponding uid, false otherwise
     */
    public final boolean contains(String uid) {
        return mMap.containsKey(uid);
    }

    /**
     * Get the presence for the specific uid.
     *
     * @param uid the presence is requested for this uid
     * @param defaultPresence the presence to return if there is no presence for the requested uid
     * @return the presence for the uid or defaultPresence if there is not presence for this uid
     */
    public final int get(String uid, int defaultPresence) {
        // A uid with no entry yields defaultPresence rather than an exception.
        if (mMap.containsKey(uid)) {
            return mMap.get(uid);
        }
        return defaultPresence;
    }

    /**
     * Get all the presences
     *
     * @return a map with the UIDs as keys and their presence as values.
     */
    public final Map<String, Integer> get() {
        return mMap;
    }

    /**
     * Get if full roster presence update was requested or not.
     *
     * @return true if a full roster presence update was requested
     */
    public final boolean isRoster() {
        return mIsRoster;
    }

    @Override
    public final String toString() {
        return String.format("%s: isRoster:%b presence:%s", getClass().getSimpleName(), mIsRoster, mapToString());
    }

    /**
     * The order of entries is whatever HashMap gives. Every entry ends with " | ", so one entry
     * prints as "{u1->2 | }" and an empty map prints as "{}".
     */
    private String mapToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Map.Entry<String, Integer> entry : mMap.entrySet()) {
            sb.append(entry.getKey()).append("->").append(entry.getValue()).append(" | ");
        }
        sb.append("}");
        return sb.toString();
    }
}
