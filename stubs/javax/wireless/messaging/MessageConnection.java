/*
 * Stand-in for the Wireless Messaging API, which no package registry here serves. Only the members
 * that TankCanvas calls. No class here implements it: MicroEmulator opens no sms:// connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
  Message newMessage(String type);

  void send(Message message) throws IOException;
}
