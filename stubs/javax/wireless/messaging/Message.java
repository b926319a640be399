/*
 * Stand-in for the JSR-120 Wireless Messaging API type Message (MicroEmulator's JSR-120 module is
 * not served on Maven Central). Compile-time type only: MicroEmulator has no sms: connection, so
 * Connector.open("sms://...") fails and no message is ever sent.
 */
package javax.wireless.messaging;

public interface Message {
}
