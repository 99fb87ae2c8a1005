/*
 * Stand-in for the Wireless Messaging API, which no package registry here serves. Only the member
 * that TankCanvas calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
  void setPayloadText(String text);
}
