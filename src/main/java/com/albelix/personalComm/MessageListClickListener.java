/*
 * Callback from the message list's rows to the screen showing them.
 */
package com.albelix.personalComm;

public interface MessageListClickListener {

    /** A tap on a part of a message: the part's JSON object. */
    void clickOnMessageAction(PCMessage message, Object messagePart);
}
