/*
 * Holds a user name and a message text as public mutable fields.
 */
package com.lannorio.android.xmppcomponents;

public class ChatMessage {
    public String UserName;
    public String Message;
}
