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
    return started(previous);
  }

  /** Waits for a MIDlet other than the previous one to be started. */
  static Game started(MIDlet previous) throws Exception {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    for(int i = 0; i < 200 && (midlet == null || midlet == previous); ++i) {
      Thread.sleep(20);
      midlet = MIDletBridge.getCurrentMIDlet();
    }
    return new Game(midlet);
  }

  /** Starts the game and goes on to the main menu. */
  static Game atMainMenu() throws Exception {
    Game game = start();
    game.toMainMenu();
    return game;
  }

  /** Answers the sound prompt with music off and waits for the main menu. */
  void toMainMenu() throws Exception {
    this.waitState(3, 8000);
    this.key(-7);
    this.waitState(11, 5000);
  }

  /**
   * Begins behind the purchase check, as the tests may: sets fullVersion, chooses the level in
   * mission select and waits until the player's spawn animation has run.
   */
  static Game atLevel(int level) throws Exception {
    Game game = atMainMenu();
    game.set("fullVersion", true);
    game.key(53);
    game.waitState(9, 5000);
    game.set("level", level);
    game.key(53);
    game.waitState(8, 5000);
    game.waitUntilIdle(game.get("player"));
    return game;
  }

  /** Waits until a tank is neither hit, dying nor spawning, so that a hit can take. */
  void waitUntilIdle(Object sprite) throws Exception {
    for(int i = 0; i < 100 && this.getInt(sprite, "action") >= 12; ++i) {
      Thread.sleep(20);
    }
  }

  /** Waits until the player's shield sprite is hidden again. */
  void waitShieldDown() throws Exception {
    Object shield = this.get("shieldSprite");
    this.waitFor("the shield to go", () -> (Boolean)this.get(shield, "hidden"), 5000);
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

  /** An element of a two-dimensional array field. */
  int getInt(Object target, String name, int row, int column) throws Exception {
    return java.lang.reflect.Array.getInt(java.lang.reflect.Array.get(this.get(target, name), row), column);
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

  int smsState() throws Exception {
    return ((Byte)this.getStatic("smsState")).intValue();
  }

  /** Calls a private method of TankCanvas, one that the game itself calls, with Sprite or int arguments. */
  Object call(String name, Object... args) throws Exception {
    Method[] methods = this.canvasClass.getDeclaredMethods();
    for(int i = 0; i < methods.length; ++i) {
      if(methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
        methods[i].setAccessible(true);
        return methods[i].invoke(this.canvas, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  void key(int keyCode) throws Exception {
    this.hold(keyCode, 0);
  }

  /** Presses a key and keeps it down for a number of frames. */
  void hold(int keyCode, int frames) throws Exception {
    this.canvasClass.getMethod("keyPressed", int.class).invoke(this.canvas, keyCode);
    this.frames(frames);
    this.canvasClass.getMethod("keyReleased", int.class).invoke(this.canvas, keyCode);
  }

  /** The lines of a wrapped text, joined again. */
  static String joined(String[] lines) {
    StringBuffer text = new StringBuffer();
    for(int i = 0; i < lines.length; ++i) {
      text.append(lines[i]);
    }
    return text.toString();
  }

  void frames(int count) throws Exception {
    Thread.sleep(75L * count);
  }

  interface Check {
    boolean holds() throws Exception;
  }

  void waitFor(String what, Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while(!check.holds()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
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
