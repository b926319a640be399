package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the payment SMS on a thread of its own. status is 0 while unknown, 1 when every message
 * went out and 2 when one failed; pendingCount is how many are not sent yet.
 */
final class SmsSender implements Runnable {
    static boolean busy = false;
    int pendingCount;
    int status;
    String content;
    String port;

    final void send(String content, int count, String port) {
        this.content = content;
        this.port = port;
        this.pendingCount = count;
        busy = true;
        new Thread(this).start();
    }

    public final void run() {
        int result = 1;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + port);
            while (pendingCount > 0) {
                TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(content);
                conn.send(message);
                pendingCount--;
            }
        } catch (Exception e) {
            result = 2;
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
        // busy is cleared before the status is set, so the tick that sees the status also sees the
        // sender idle and applies the purchase.
        busy = false;
        status = result;
    }
}
