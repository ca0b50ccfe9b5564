/*
 * Immutable message built from one JSON object of the backend's list. The realmGet$ getters return
 * its stored fields. The other methods derive the shown time and the day section, so the list
 * groups messages by local calendar day.
 */
package com.albelix.personalComm;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A message of the club's conversation with the member, as the backend sends it: an id, the time
 * it was created (ms since the epoch) and its parts.
 */
public class PCMessage {
    private final String id;
    private final Date createdTime;
    private final String messageParts;

    public PCMessage(JSONObject json) {
        id = json.optString("id");
        // Null when the key is absent; a value that is not a number reads as 0, the epoch.
        createdTime = json.has("createdTime") ? new Date(json.optLong("createdTime")) : null;
        // The parts stay as JSON text; String.valueOf turns a missing key into "null".
        messageParts = String.valueOf(json.opt("messageParts"));
    }

    public String realmGet$id() {
        return id;
    }

    public Date realmGet$createdTime() {
        return createdTime;
    }

    /** The parts as JSON text. */
    public String realmGet$messageParts() {
        return messageParts;
    }

    public String getCreatedTimeToDisplay() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(createdTime);
    }

    /** One id a day, yyyyMMdd; a message with no time goes with the epoch, as the list sorts it. */
    public long getListSectionId() {
        // The ids are year*10000 + month*100 + day in the default time zone, so later days get
        // larger ids. Locale.US keeps the digits ASCII for parseLong.
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day()));
    }

    public String getSectionTitle() {
        return DateFormat.getDateInstance(DateFormat.FULL).format(day());
    }

    private Date day() {
        return createdTime != null ? createdTime : new Date(0);
    }
}
