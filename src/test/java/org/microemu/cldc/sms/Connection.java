package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test only: the sms: connection MicroEmulator looks for. It refuses, as the host does, unless a
 * test sets paid; then it records each message it is given.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
    public static boolean paid = false;
    public static final Vector sent = new Vector();
    String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            String text;

            public void setPayloadText(String data) {
                text = data;
            }

            public String toString() {
                return address + " " + text;
            }
        };
    }

    public void send(Message message) {
        sent.addElement(message.toString());
    }

    public void close() {
    }
}
