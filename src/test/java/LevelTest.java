/*
 * Each test starts the MIDlet at a level through Game.atLevel, changes TankCanvas fields and calls
 * its private methods by reflection, then waits on the game state or on sprite fields. units and
 * count filter the canvas's live sprite list by unitType, and shotsOf finds a tank's shots in the
 * static bullets list. The game field holds the running game for one test, and stop ends its loop
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Play, enemies, shots, bonuses, death, cleared levels and the system menu.
 */
public class LevelTest {
  private Game game;

  /**
   * Runs after every test, failed ones too, so that the game loop of one test never keeps running
   * into the next.
   */
  @After
  public void stop() throws Exception {
    // Null when Game.atLevel threw before the field was set.
    if(this.game != null) {
      this.game.stop();
    }
  }

  /**
   * Reflection returns the canvas's own Vector, so contains and size see the sprites as they are
   * at the moment of the call.
   */
  private Vector sprites() throws Exception {
    return (Vector)this.game.get("sprites");
  }

  /** The sprites of a unit type: 0 player, 1 enemy, 2 map item. */
  private Vector units(int unitType) throws Exception {
    // A fresh Vector in sprite-list order, so later changes to the game do not alter it.
    Vector units = new Vector();
    Vector sprites = this.sprites();
    for(int i = 0; i < sprites.size(); ++i) {
      if(this.game.getInt(sprites.elementAt(i), "unitType") == unitType) {
        units.addElement(sprites.elementAt(i));
      }
    }
    return units;
  }

  private int count(int unitType) throws Exception {
    return this.units(unitType).size();
  }

  /** The shot sprites of the live shots that a tank fired. */
  private Vector shotsOf(Object shooter) throws Exception {
    Vector shots = new Vector();
    // bullets is static on TankCanvas. Shots are matched to the shooter by identity, and the tests
    // take a size of 0 to mean that all its shots have ended.
    Vector bullets = (Vector)this.game.getStatic("bullets");
    for(int i = 0; i < bullets.size(); ++i) {
      if(this.game.get(bullets.elementAt(i), "shooter") == shooter) {
        shots.addElement(this.game.get(bullets.elementAt(i), "shot"));
      }
    }
    return shots;
  }

  @Test
  public void playerMovesFiresAndTheViewFollows() throws Exception {
    // Level 1 starts with 15 columns, a player with 3 hp and 3 lives, and 3 enemies.
    this.game = Game.atLevel(1);
    Object player = this.game.get("player");
    Object map = this.game.get("map");
    assertEquals(15, this.game.getInt(map, "columnCount"));
    assertEquals(3, this.game.getInt(player, "hp"));
    assertEquals(3, this.game.getInt(player, "lives"));
    assertEquals(3, this.count(1));
    assertTrue(this.count(2) > 0);
    int x = this.game.getInt(player, "worldX");
    int viewX = this.game.getInt(map, "viewX");
    // Holds right for 6 frames of 75 ms. The view moves exactly as far as the player only while
    // MapView.update's clamp is inactive both before and after the move.
    this.game.hold(-4, 6);
    assertTrue(this.game.getInt(player, "worldX") > x);
    assertEquals(3, this.game.getInt(player, "facing"));
    assertEquals(viewX + this.game.getInt(player, "worldX") - x, this.game.getInt(map, "viewX"));
    this.game.frames(2);
    // Key 53 fires during play. The two frames before it let the key release take effect.
    this.game.key(53);
    this.game.frames(4);
    assertEquals(1, this.shotsOf(player).size());
    assertEquals(1, this.game.getInt(player, "shotCount"));
  }

  private Object enemy() throws Exception {
    return this.units(1).firstElement();
  }

  /** The first item straight above the player, in its column. */
  private Object itemAbove(Object player) throws Exception {
    // Keeps the matching item with the largest worldY, which is the nearest one while all items in
    // the column lie above the player.
    Object nearest = null;
    Vector items = this.units(2);
    for(int i = 0; i < items.size(); ++i) {
      Object sprite = items.elementAt(i);
      if(this.game.getInt(sprite, "worldX") == this.game.getInt(player, "worldX")
          && (nearest == null || this.game.getInt(sprite, "worldY") > this.game.getInt(nearest, "worldY"))) {
        nearest = sprite;
      }
    }
    return nearest;
  }

  @Test
  public void enemiesSpawnToTheCapFightAndDie() throws Exception {
    // On level 13, each enemy's hp is table[2][kind - 1] + 1.
    this.game = Game.atLevel(13);
    assertEquals(3, this.game.getInt("enemyCount"));
    int[][] table = (int[][])this.game.get("enemyHp");
    Vector enemies = this.units(1);
    for(int i = 0; i < enemies.size(); ++i) {
      Object enemy = enemies.elementAt(i);
      assertEquals(table[2][this.game.getInt(enemy, "kind") - 1] + 1, this.game.getInt(enemy, "hp"));
    }
    Object first = this.enemy();
    int x = this.game.getInt(first, "worldX");
    int y = this.game.getInt(first, "worldY");
    // Waits up to 12 s for the sixth enemy, then 30 more frames (2.25 s) to show that spawning
    // stops at six.
    this.game.waitFor("six enemies", () -> this.game.getInt("enemiesSpawned") == 6, 12000);
    this.game.frames(30);
    assertEquals(6, this.game.getInt("enemiesSpawned"));
    assertEquals(6, this.game.getInt("enemyCount"));
    assertTrue(x != this.game.getInt(first, "worldX") || y != this.game.getInt(first, "worldY"));
    // The next sprite in the list. A hit from the first enemy leaves its hp unchanged.
    Object other = this.sprites().elementAt(this.sprites().indexOf(first) + 1);
    int otherHp = this.game.getInt(other, "hp");
    this.game.waitUntilIdle(other);
    this.game.call("hit", first, other);
    assertEquals(otherHp, this.game.getInt(other, "hp"));
    // With 1 hp, one hit by the player kills the enemy. Score becomes 2 and enemyCount falls from
    // 6 to 5.
    this.game.set(first, "hp", 1);
    this.game.waitUntilIdle(first);
    this.game.call("hit", this.game.get("player"), first);
    this.game.waitFor("the enemy to die", () -> !this.sprites().contains(first), 3000);
    assertEquals(2, this.game.getInt("score"));
    assertEquals(5, this.game.getInt("enemyCount"));
  }

  @Test
  public void playerShotsDamageItemsAndEndAtTheMapEdge() throws Exception {
    // The player faces up at the start, so its shot flies up into the nearest item and takes 1 hp,
    // which is weaponLevel 0 + 1.
    this.game = Game.atLevel(1);
    Object player = this.game.get("player");
    Object item = this.itemAbove(player);
    int hp = this.game.getInt(item, "hp");
    this.game.key(53);
    this.game.waitFor("the shot", () -> this.shotsOf(player).size() == 1, 2000);
    this.game.waitFor("the shot to end", () -> this.shotsOf(player).size() == 0, 5000);
    assertEquals(hp - 1, this.game.getInt(item, "hp"));
    // One frame of right turns the player, so the next shot flies to the map edge. shotCount
    // returning to 0 shows the shot slot was given back.
    this.game.hold(-4, 1);
    this.game.frames(2);
    this.game.key(53);
    this.game.frames(4);
    assertEquals(1, this.shotsOf(player).size());
    this.game.waitFor("the shot to end", () -> this.shotsOf(player).size() == 0, 5000);
    assertEquals(0, this.game.getInt(player, "shotCount"));
  }

  @Test
  public void shotsHitByWeaponLevelAndEnemyShotsPassOverHeavyItems() throws Exception {
    this.game = Game.atLevel(1);
    Object player = this.game.get("player");
    Object enemy = this.enemy();
    // weaponLevel 1 does 2 damage per shot, so hp goes from 5 to 3.
    this.game.set(enemy, "hp", 5);
    this.game.set(player, "weaponLevel", 1);
    this.game.key(53);
    this.game.waitFor("the shot", () -> this.shotsOf(player).size() == 1, 2000);
    this.game.waitUntilIdle(enemy);
    Object shot = this.shotsOf(player).firstElement();
    // Puts the enemy 15 px ahead of the player's upward shot, so that a coming update's hit test
    // finds it. waitUntilIdle comes first so that the hit takes.
    this.game.set(enemy, "worldX", this.game.getInt(shot, "worldX"));
    this.game.set(enemy, "worldY", this.game.getInt(shot, "worldY") - 15);
    this.game.waitFor("the enemy to be hit", () -> this.game.getInt(enemy, "hp") != 5, 3000);
    assertEquals(3, this.game.getInt(enemy, "hp"));

    // The shield must be down for the enemy shot to cost the player hp.
    this.game.waitShieldDown();
    // Facing 0 is down. Bullet starts such a shot at the enemy's worldY and adds 10 each update,
    // so it reaches the player 40 px below.
    this.game.set(enemy, "facing", 0);
    this.game.set(enemy, "worldY", this.game.getInt(player, "worldY") - 40);
    this.game.call("fire", enemy);
    this.game.waitFor("the player to be hit", () -> this.game.getInt(player, "hp") == 2, 3000);

    // Items of kind 7 and above are the ones that Bullet.update lets an enemy shot fly over.
    Vector items = this.units(2);
    Object heavy = null;
    for(int i = 0; i < items.size() && heavy == null; ++i) {
      if(this.game.getInt(items.elementAt(i), "kind") >= 7) {
        heavy = items.elementAt(i);
      }
    }
    int heavyHp = this.game.getInt(heavy, "hp");
    int heavyY = this.game.getInt(heavy, "worldY");
    this.game.set(enemy, "facing", 2);
    this.game.set(enemy, "worldX", this.game.getInt(heavy, "worldX"));
    // The enemy sits one 32 px cell below the item, facing up (2). fire returns the Bullet, whose
    // shot is followed until it is 40 px beyond the item.
    this.game.set(enemy, "worldY", heavyY + 32);
    Object enemyShot = this.game.get(this.game.call("fire", enemy), "shot");
    this.game.waitFor("the shot to pass", () -> this.game.getInt(enemyShot, "worldY") < heavyY - 40, 3000);
    assertEquals(heavyHp, this.game.getInt(heavy, "hp"));
  }

  /** Drops a bonus of a kind just ahead of the player, facing up, and drives into it. */
  private void collect(Object player, int kind) throws Exception {
    Object bonus = this.game.get("bonusSprite");
    // Drops the bonus 10 px above the player. The action then set on the bonus sprite is the bonus
    // kind.
    this.game.call("dropBonus", this.game.getInt(player, "worldX"), this.game.getInt(player, "worldY") - 10);
    this.game.call("setAction", bonus, kind);
    // Three frames of up drive the player into the bonus, which is hidden once collected.
    this.game.hold(-1, 3);
    assertTrue((Boolean)this.game.get(bonus, "hidden"));
    this.game.frames(1);
  }

  @Test
  public void bonusesGiveTheirEffectAndTheShieldSparesThePlayer() throws Exception {
    this.game = Game.atLevel(1);
    Object player = this.game.get("player");
    // Kind 0 raises weaponLevel, kind 1 adds a life and kind 4 adds hp.
    this.collect(player, 0);
    assertEquals(1, this.game.getInt(player, "weaponLevel"));
    this.game.set(player, "lives", 1);
    this.collect(player, 1);
    assertEquals(2, this.game.getInt(player, "lives"));
    this.game.set(player, "hp", 1);
    this.collect(player, 4);
    assertEquals(2, this.game.getInt(player, "hp"));
    // Waits for the shield to drop first, so that the shield seen afterwards comes from kind 3.
    this.game.waitShieldDown();
    this.collect(player, 3);
    assertFalse((Boolean)this.game.get(this.game.get("shieldSprite"), "hidden"));
    this.game.call("hit", this.enemy(), player);
    this.game.frames(4);
    assertEquals(2, this.game.getInt(player, "hp"));
    Vector enemies = this.units(1);
    // Kind 2 leaves every enemy in action 16 or removed from the sprites.
    this.collect(player, 2);
    for(int i = 0; i < enemies.size(); ++i) {
      Object enemy = enemies.elementAt(i);
      assertTrue(this.game.getInt(enemy, "action") == 16 || !this.sprites().contains(enemy));
    }
    // Five collect calls made five bonuses.
    assertEquals(5, this.game.getInt("bonusesCollected"));

    Object bonus = this.game.get("bonusSprite");
    // An uncollected bonus hides on its own within 7 s.
    this.game.call("dropBonus", 40, 40);
    assertFalse((Boolean)this.game.get(bonus, "hidden"));
    this.game.waitFor("the bonus to go", () -> (Boolean)this.game.get(bonus, "hidden"), 7000);
  }

  @Test
  public void deathRespawnsWithLivesLeftThenEndsTheGame() throws Exception {
    this.game = Game.atLevel(1);
    Object player = this.game.get("player");
    int startY = this.game.getInt(player, "worldY");
    // Moves the player off its start so that the respawn position can be checked.
    this.game.hold(-1, 4);
    this.game.waitShieldDown();
    this.game.set(player, "hp", 1);
    this.game.call("hit", this.enemy(), player);
    // With lives left, death restores 3 hp, the start worldY and the shield, and lives drop to 2.
    this.game.waitFor("the respawn", () -> this.game.getInt(player, "lives") == 2, 4000);
    assertEquals(3, this.game.getInt(player, "hp"));
    assertEquals(startY, this.game.getInt(player, "worldY"));
    assertFalse((Boolean)this.game.get(this.game.get("shieldSprite"), "hidden"));
    this.game.waitUntilIdle(player);
    this.game.waitShieldDown();
    this.game.set(player, "lives", 1);
    this.game.set(player, "hp", 1);
    // With one life left, death leads to state 13, and a key there returns to the main menu.
    this.game.call("hit", this.enemy(), player);
    this.game.waitState(13, 4000);
    this.game.key(-1);
    this.game.waitState(11, 5000);
  }

  @Test
  public void clearedLevelsLoadTheNextMapUpToLevelEleven() throws Exception {
    this.game = Game.atLevel(1);
    // With enemiesPerLevel at 3, killing the three starting enemies clears the level.
    this.game.set("enemiesPerLevel", 3);
    for(int level = 1; level <= 11; ++level) {
      assertEquals(level, this.game.getInt("level"));
      Object map = this.game.get("map");
      int[] start = (int[])this.game.get("playerSpawn");
      Object player = this.game.get("player");
      // The player starts centred in its cell: column * 32 + 16.
      assertEquals(start[0] * 32 + 16, this.game.getInt(player, "worldX"));
      // The map object byte is 10 under the player start and 11, 12, 13 under the three enemy
      // spawns.
      assertEquals(10, this.game.getInt(map, "cells", start[1], start[0]));
      int[][] spawns = (int[][])this.game.get("enemySpawns");
      for(int i = 0; i < 3; ++i) {
        assertEquals(11 + i, this.game.getInt(map, "cells", spawns[i][1], spawns[i][0]));
      }
      assertEquals(3, this.count(1));
      assertTrue(this.count(2) > 0);
      this.game.call("killAllEnemies");
      // State 15 follows a cleared level, then state 8 returns with the next map loaded.
      this.game.waitState(15, 4000);
      this.game.waitState(8, 6000);
    }
    assertEquals(12, this.game.getInt("level"));
  }

  @Test
  public void clearingLevelTwentyWinsTheGame() throws Exception {
    this.game = Game.atLevel(20);
    this.game.set("enemiesPerLevel", 3);
    this.game.call("killAllEnemies");
    // Clearing level 20 leads to state 14 instead of 15.
    this.game.waitState(14, 4000);
    this.game.key(53);
    this.game.waitState(11, 5000);
  }

  @Test
  public void systemMenuResumesTogglesSoundReturnsToMenuAndExits() throws Exception {
    this.game = Game.atLevel(1);
    // Key -6 opens the system menu (state 6) and -7 closes it.
    this.game.key(-6);
    assertEquals(6, this.game.state());
    this.game.key(-7);
    assertEquals(8, this.game.state());
    this.game.key(-6);
    // 53 on the first item also resumes play.
    this.game.key(53);
    assertEquals(8, this.game.state());
    this.game.key(-6);
    // The second item toggles sound. muted, set by the music-off answer at start, becomes false
    // and the menu stays open.
    this.game.key(-2);
    this.game.key(53);
    assertFalse((Boolean)this.game.getStatic("muted"));
    assertEquals(6, this.game.state());
    // The third item leads to the main menu. Two presses of 53 then start a level again.
    this.game.key(-2);
    this.game.key(53);
    this.game.waitState(11, 5000);
    this.game.key(53);
    this.game.waitState(9, 5000);
    this.game.key(53);
    this.game.waitState(8, 5000);
    this.game.key(-6);
    // Up from the first item wraps to the last one in Menu.handleKey, and choosing it sets state
    // to -1.
    this.game.key(-1);
    this.game.key(53);
    assertEquals(-1, this.game.state());
  }
}
