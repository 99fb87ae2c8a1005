/*
 * Checks purchases paid by SMS: the full version, which takes three messages and is saved in the
 * Tanke_SMS record store and read back after a restart, and the shop items bought during a level,
 * which change the player's weapon, gun count and shield. Each test registers a PaidSms only after
 * the game starts, because it needs the MIDlet's class loader, and @After unregisters it before
 * stopping the game. send presses -6 and then polls smsState, since the game loop sets the result.
 * buy steps shopMenu.selected with -2, opens the charge screen, pays one message and returns to
 * the shop, state 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The full version and the shop's purchases, with a paying SMS connector that only the tests
 * register. The unpaid failure is shown by MenuTest.
 */
public class PurchaseTest {
  private Game game;
  private PaidSms sms;

  @After
  public void stop() throws Exception {
    if(this.sms != null) {
      this.sms.unregister();
    }
    if(this.game != null) {
      this.game.stop();
    }
  }

  private String shownText() throws Exception {
    return Game.joined((String[])this.game.get("smsLines"));
  }

  /** Sends from the charge text and waits for the game loop to show the result. */
  private void send(int result) throws Exception {
    this.game.key(-6);
    this.game.waitFor("the send result", () -> this.game.smsState() == result, 2000);
  }

  /** Buys the shop item at index through one paid message and comes back to the shop. */
  private void buy(int item) throws Exception {
    Object shop = this.game.get("shopMenu");
    while(this.game.getInt(shop, "selected") != item) {
      this.game.key(-2);
    }
    this.game.key(53);
    assertEquals(18, this.game.state());
    this.send(1);
    this.game.key(-6);
    assertEquals(16, this.game.state());
  }

  @Test
  public void fullVersionTakesThreeMessagesIsSavedAndComesBackAtTheNextStart() throws Exception {
    this.game = Game.atMainMenu();
    this.sms = new PaidSms(this.game);
    this.game.key(53);
    String[][] texts = (String[][])this.game.get("smsTexts");
    for(int i = 0; i < 3; ++i) {
      assertEquals(0, this.game.smsState());
      assertEquals(texts[0][i], this.shownText());
      // The first two sends end at smsState 10, which needs -6 to show the next charge text; the
      // third ends at 1, paid.
      this.send(i < 2 ? 10 : 1);
      if(i < 2) {
        this.game.key(-6);
      }
    }
    assertEquals(3, this.sms.sent.size());
    assertEquals("sms://10600000 000", this.sms.sent.get(2));
    // fullVersion turns true only when the success screen is confirmed with -6, not at the third
    // send.
    assertFalse((Boolean)this.game.get("fullVersion"));
    this.game.key(-6);
    assertTrue((Boolean)this.game.get("fullVersion"));
    assertEquals(11, this.game.state());
    RecordStore store = RecordStore.openRecordStore("Tanke_SMS", false);
    // Record 1 holds the flag as a DataOutput boolean.
    assertTrue(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
    store.closeRecordStore();

    // Stopping and re-initialising the same MIDlet through the emulator acts as the next launch,
    // so fullVersion must come back from the record store.
    this.game.stop();
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    this.game = Game.started(this.game.midlet);
    assertTrue((Boolean)this.game.get("fullVersion"));
    this.game.toMainMenu();
    this.game.key(53);
    this.game.waitState(9, 5000);
  }

  @Test
  public void shopUpgradesWeaponAddsSecondGunAndShieldsToTheLevelEnd() throws Exception {
    this.game = Game.atLevel(1);
    this.sms = new PaidSms(this.game);
    Object player = this.game.get("player");
    this.game.key(-7);
    assertEquals(16, this.game.state());
    this.buy(0);
    this.buy(0);
    assertEquals(2, this.game.getInt("weaponLevel"));
    assertEquals(2, this.game.getInt(player, "weaponLevel"));
    // At weapon level 2 the player's animation frame becomes 40 plus its facing.
    assertEquals(40 + this.game.getInt(player, "facing"), ((int[])this.game.get(player, "animationState"))[1]);
    this.game.key(53);
    // Key 53 in the shop leads to state 19, and -7 there returns to the shop.
    assertEquals(19, this.game.state());
    this.game.key(-7);
    assertEquals(16, this.game.state());
    this.buy(1);
    assertEquals(2, this.game.getInt(player, "maxShots"));
    this.game.key(53);
    assertEquals(19, this.game.state());
    this.game.key(-7);
    this.buy(2);
    // Four messages in all: two weapon upgrades, the second gun and the shield.
    assertEquals(4, this.sms.sent.size());
    this.game.key(-7);
    assertEquals(8, this.game.state());
    Object shield = this.game.get("shieldSprite");
    // The shield is still shown after 40 frames.
    this.game.frames(40);
    assertFalse((Boolean)this.game.get(shield, "hidden"));

    // Lowering enemiesPerLevel to 3 and killing every enemy ends the level; states 15 and then 8
    // mark the next level, where waitShieldDown checks that the shield is gone.
    this.game.set("enemiesPerLevel", 3);
    this.game.call("killAllEnemies");
    this.game.waitState(15, 4000);
    this.game.waitState(8, 6000);
    this.game.waitShieldDown();
  }
}
