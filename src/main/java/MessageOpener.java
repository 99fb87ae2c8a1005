import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Opens the connection that TankCanvas.sendMessage sends its SMS through.
 */
public final class MessageOpener {
  public static Connection open(String address) throws IOException {
    return Connector.open(address);
  }
}
