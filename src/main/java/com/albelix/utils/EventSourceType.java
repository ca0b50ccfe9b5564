/*
 * Each constant carries the int sent as an event's sourceTypeId; NATURAL sends 1.
 */
package com.albelix.utils;

/**
 * What caused a logged event.
 */
public enum EventSourceType {
    NATURAL(1);

    private final int value;

    EventSourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
