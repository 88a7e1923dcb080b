/*
 * Carries a text message plus a float payload that callers can set after creation; instances come
 * from getInstance because the constructor is private.
 */
package com.pelmevex.miniequip.entity;

public class MessageEvent
{
    public final String message;

    public float data;

    public static MessageEvent getInstance(String message)
    {
        return new MessageEvent(message);
    }

    private MessageEvent(String message)
    {
        this.message = message;
    }
}
