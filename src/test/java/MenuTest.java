/*
 * Drives the game through the Game helper, which starts the MIDlet, sends key codes, reads and
 * sets its fields by name and waits for state numbers, to check the logo, sound prompt, main menu,
 * text screens, the Start purchase screen, mission select and pause. Each test builds its own
 * Game, and the @After method stops it, so a test that fails midway leaves no running loop behind.
 * The select helper depends on key -4 stepping the menu forward with wrap-around, which
 * mainMenuMovesThroughFiveItemsWithWrapAround checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, sound prompt, main menu, help, sound, exit, the purchase screen for Start, mission select
 * and pause.
 */
public class MenuTest {
  /**
   * Stays null when a test fails before Game.start returns, which is why stop checks it.
   */
  private Game game;

  @After
  public void stop() throws Exception {
    if(this.game != null) {
      this.game.stop();
    }
  }

  /**
   * Presses -4 until mainMenu.selected equals item, then 53. Item must be a menu index (0 to 4) or
   * the loop never ends; for example, from 0, select(2) sends -4 twice and then 53.
   */
  private void select(int item) throws Exception {
    while(this.game.getInt(this.game.get("mainMenu"), "selected") != item) {
      this.game.key(-4);
    }
    this.game.key(53);
  }

  @Test
  public void logoStaysFourSecondsThenSoundPrompt() throws Exception {
    this.game = Game.start();
    // Three seconds falls inside the four-second logo, so the state must still be 1, and waitState
    // allows up to three more seconds to reach 3.
    Thread.sleep(3000);
    assertEquals(1, this.game.state());
    this.game.waitState(3, 3000);
  }

  @Test
  public void confirmingSoundPromptTurnsMusicOnAndLoadsMainMenu() throws Exception {
    this.game = Game.start();
    this.game.waitState(3, 8000);
    this.game.key(-6);
    assertEquals(2, this.game.state());
    assertFalse((Boolean)this.game.getStatic("muted"));
    this.game.waitState(4, 3000);
    this.game.waitState(11, 3000);
    // Read again after states 4 and 11 to show that the prompt's choice survives the menu loading.
    assertFalse((Boolean)this.game.getStatic("muted"));
  }

  @Test
  public void mainMenuMovesThroughFiveItemsWithWrapAround() throws Exception {
    this.game = Game.atMainMenu();
    Object menu = this.game.get("mainMenu");
    assertTrue((Boolean)this.game.getStatic("muted"));
    this.game.key(-4);
    assertEquals(1, this.game.getInt(menu, "selected"));
    // From 1, two presses of -3 go 1 to 0 to 4, and the next -4 wraps 4 to 0, covering both ends
    // of the five items.
    this.game.key(-3);
    this.game.key(-3);
    assertEquals(4, this.game.getInt(menu, "selected"));
    this.game.key(-4);
    assertEquals(0, this.game.getInt(menu, "selected"));
  }

  @Test
  public void helpAndServiceNumberShowTheirTextAndRightSoftGoesBack() throws Exception {
    this.game = Game.atMainMenu();
    String[] texts = (String[])this.game.get("helpTexts");
    // Items 2 and 3 map to helpTexts[0] and [1]; the view splits a text into lines without its
    // newlines, so the expected text drops them before comparing.
    for(int item = 2; item <= 3; ++item) {
      this.select(item);
      assertEquals(5, this.game.state());
      String[] lines = (String[])this.game.get(this.game.get("textView"), "lines");
      assertEquals(texts[item - 2].replace("\n", ""), Game.joined(lines));
      this.game.frames(2);
      this.game.key(-7);
      assertEquals(11, this.game.state());
      // Going back clears textView to null.
      assertNull(this.game.get("textView"));
    }
  }

  @Test
  public void soundItemTogglesMusic() throws Exception {
    this.game = Game.atMainMenu();
    // The menu starts muted, so selecting item 1 turns music on; key -5 then mutes it again and
    // the state stays 11.
    this.select(1);
    assertFalse((Boolean)this.game.getStatic("muted"));
    this.game.key(-5);
    assertTrue((Boolean)this.game.getStatic("muted"));
    assertEquals(11, this.game.state());
  }

  @Test
  public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
    this.game = Game.atMainMenu();
    this.select(4);
    // State -1 ends the loop; joining the thread for up to two seconds and checking the emulator's
    // current MIDlet shows the loop stopped and the MIDlet was destroyed.
    assertEquals(-1, this.game.state());
    Thread loop = (Thread)this.game.get("thread");
    loop.join(2000);
    assertFalse(loop.isAlive());
    assertNotSame(this.game.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void startWithoutFullVersionOpensSmsScreenThatFailsUnpaid() throws Exception {
    this.game = Game.atMainMenu();
    this.select(0);
    // Without fullVersion, Start opens state 18 at smsState 0 with three messages to send.
    assertEquals(18, this.game.state());
    assertEquals(0, this.game.smsState());
    assertEquals(3, this.game.getInt("smsCount"));
    // No sms connector is registered here, so after three frames the send has failed with smsState
    // -1; -7 returns to 0, a second -7 reaches the menu, and fullVersion stays false.
    this.game.key(-6);
    this.game.frames(3);
    assertEquals(-1, this.game.smsState());
    this.game.key(-7);
    assertEquals(0, this.game.smsState());
    this.game.key(-7);
    assertEquals(11, this.game.state());
    assertFalse((Boolean)this.game.get("fullVersion"));
  }

  @Test
  public void missionSelectWrapsLevelsAndRightSoftGoesBack() throws Exception {
    this.game = Game.atMainMenu();
    // With fullVersion set, Start skips the purchase screen and leads to mission select, state 9.
    this.game.set("fullVersion", true);
    this.select(0);
    this.game.waitState(9, 3000);
    assertEquals(1, this.game.getInt("level"));
    // Levels run 1 to 10: -3 from 1 wraps to 10, then two -4 presses go 10 to 1 to 2.
    this.game.key(-3);
    assertEquals(10, this.game.getInt("level"));
    this.game.key(-4);
    this.game.key(-4);
    assertEquals(2, this.game.getInt("level"));
    this.game.key(-7);
    this.game.waitState(11, 3000);
  }

  @Test
  public void losingTheDisplayPausesAndRightSoftResumes() throws Exception {
    this.game = Game.atMainMenu();
    // Calling hideNotify directly, as the platform would on losing the display, enters state 7,
    // where -6 does nothing and -7 resumes.
    this.game.call("hideNotify");
    assertEquals(7, this.game.state());
    this.game.key(-6);
    assertEquals(7, this.game.state());
    this.game.key(-7);
    assertEquals(11, this.game.state());
  }
}
