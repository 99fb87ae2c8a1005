import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's Headless on the 240x320 device and reaches into the
 * running game by reflection, since its classes belong to MicroEmulator's MIDlet class loader.
 */
final class Game {
  final MIDlet midlet;
  final Object canvas;
  private final Class<?> canvasClass;

  private Game(MIDlet midlet) throws Exception {
    this.midlet = midlet;
    this.canvasClass = midlet.getClass().getClassLoader().loadClass("TankCanvas");
    Object screen = null;
    for(int i = 0; i < 200 && screen == null; ++i) {
      screen = midlet.getClass().getField("gameScreen").get(null);
      Thread.sleep(20);
    }
    this.canvas = screen;
  }

  static Game start() throws Exception {
    MIDlet previous = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "Main"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    for(int i = 0; i < 200 && (midlet == null || midlet == previous); ++i) {
      Thread.sleep(20);
      midlet = MIDletBridge.getCurrentMIDlet();
    }
    return new Game(midlet);
  }

  /** Answers the sound prompt with music off and waits for the main menu. */
  static Game atMainMenu() throws Exception {
    Game game = start();
    game.waitState(3, 8000);
    game.key(-7);
    game.waitState(11, 5000);
    return game;
  }

  /** Ends the game loop, so that no thread of this run goes on into the next test. */
  void stop() throws Exception {
    this.setStatic("state", (byte)-1);
  }

  Class<?> type(String name) throws Exception {
    return this.midlet.getClass().getClassLoader().loadClass(name);
  }

  private Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  Object get(String name) throws Exception {
    return this.get(this.canvas, name);
  }

  Object get(Object target, String name) throws Exception {
    return this.field(target.getClass(), name).get(target);
  }

  int getInt(Object target, String name) throws Exception {
    return ((Number)this.get(target, name)).intValue();
  }

  int getInt(String name) throws Exception {
    return this.getInt(this.canvas, name);
  }

  void set(String name, Object value) throws Exception {
    this.set(this.canvas, name, value);
  }

  void set(Object target, String name, Object value) throws Exception {
    this.field(target.getClass(), name).set(target, value);
  }

  Object getStatic(String name) throws Exception {
    return this.field(this.canvasClass, name).get(null);
  }

  void setStatic(String name, Object value) throws Exception {
    this.field(this.canvasClass, name).set(null, value);
  }

  int state() throws Exception {
    return ((Byte)this.getStatic("state")).intValue();
  }

  Object call(String name) throws Exception {
    Method method = this.canvasClass.getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(this.canvas);
  }

  void key(int keyCode) throws Exception {
    this.canvasClass.getMethod("keyPressed", int.class).invoke(this.canvas, keyCode);
    this.canvasClass.getMethod("keyReleased", int.class).invoke(this.canvas, keyCode);
  }

  /** Presses a key and keeps it down for a number of frames. */
  void hold(int keyCode, int frames) throws Exception {
    this.canvasClass.getMethod("keyPressed", int.class).invoke(this.canvas, keyCode);
    this.frames(frames);
    this.canvasClass.getMethod("keyReleased", int.class).invoke(this.canvas, keyCode);
  }

  void frames(int count) throws Exception {
    Thread.sleep(75L * count);
  }

  void waitState(int wanted, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while(this.state() != wanted && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    if(this.state() != wanted) {
      throw new AssertionError("state " + this.state() + ", expected " + wanted);
    }
  }
}
