/*
 * Stand-in for the JSR-120 Wireless Messaging API type MessageConnection (not served on Maven
 * Central). Compile-time type only: nothing here implements it, so on MicroEmulator
 * Connector.open("sms://...") throws ConnectionNotFoundException and every send fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
