import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Tests only: an sms:// connector that makes every send succeed and records it, as "address text".
 * Its connection implements the MessageConnection that the game's own class loader sees.
 */
final class PaidSms implements ConnectorDelegate {
  /**
   * Grows by one entry per send, in order, across every connection opened; it is never cleared.
   */
  final List<String> sent = new ArrayList<String>();
  private final ClassLoader loader;

  PaidSms(Game game) {
    this.loader = game.midlet.getClass().getClassLoader();
    ImplFactory.registerGCF("sms", this);
  }

  void unregister() {
    ImplFactory.unregistedGCF("sms", this);
  }

  public Connection open(String name) throws java.io.IOException {
    // Shared by the connection and every message made from it, so a send records the last address
    // and text that were set.
    final String[] message = new String[2];
    InvocationHandler handler = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String call = method.getName();
        if(call.equals("newMessage")) {
          // The message proxy reuses this handler, which routes its setAddress and setPayloadText
          // calls into the shared array.
          return Proxy.newProxyInstance(loader, new Class<?>[]{loader.loadClass("javax.wireless.messaging.TextMessage")}, this);
        } else if(call.equals("setAddress")) {
          message[0] = (String)args[0];
        } else if(call.equals("setPayloadText")) {
          message[1] = (String)args[0];
        } else if(call.equals("send")) {
          sent.add(message[0] + " " + message[1]);
        }
        // All calls, including close, return null.
        return null;
      }
    };
    try {
      return (Connection)Proxy.newProxyInstance(this.loader, new Class<?>[]{this.loader.loadClass("javax.wireless.messaging.MessageConnection")}, handler);
    } catch (ClassNotFoundException e) {
      // Surfaces a missing interface as the IOException that open already declares.
      throw new java.io.IOException(e.toString());
    }
  }

  /**
   * Mode and timeouts are ignored; both overloads build the same recording connection.
   */
  public Connection open(String name, int mode) throws java.io.IOException {
    return this.open(name);
  }

  public Connection open(String name, int mode, boolean timeouts) throws java.io.IOException {
    return this.open(name);
  }

  public DataInputStream openDataInputStream(String name) {
    return null;
  }

  public DataOutputStream openDataOutputStream(String name) {
    return null;
  }

  public InputStream openInputStream(String name) {
    return null;
  }

  public OutputStream openOutputStream(String name) {
    return null;
  }
}
