/*
 * Stand-in for the JSR-120 Wireless Messaging API type TextMessage (not served on Maven Central).
 * Compile-time type only; see Message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
