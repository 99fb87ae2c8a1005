/*
 * Runs a tank game on a full-screen canvas as a state machine held in the static byte state. A
 * thread in run ticks the logic for the current state, repaints synchronously and sleeps out the
 * rest of frameDelay; keyPressed maps keys and switches states; paint draws each state. Screen
 * changes go through startLoading, which shows state 2 while a LoadingWorker thread runs
 * enterScreen(nextState); enterScreen releases the old screen, builds the new one and sets loaded,
 * which run waits for. In play the sprites and bullets vectors hold the units and shots, and timed
 * actions wait on animation loops that advance only in paint. Purchases go through a text-message
 * screen (state 18), and their results are kept in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class TankCanvas extends Canvas implements Runnable {
  /**
   * Texts opened by main menu entries 2 and 3 (index - 2 picks one); wordWrap breaks them at the
   * '\n' characters when no Latin word is pending.
   */
  public String[] helpTexts = new String[]{"操作说明:\n方向键或数字2468键:\n控制坦克移动和攻击方向\n数字键5:\n开火", "客服电话：010-55500001"};
  /**
   * Screen code read by run, paint and keyPressed: 1 logo, 2 loading, 3 sound prompt, 4 main menu
   * intro, 5 text view, 6 system menu, 7 paused, 8 playing, 9 mission select, 11 main menu, 13
   * game over, 14 game won, 15 level won, 16 shop, 18 purchase screen, 19 item already at its
   * maximum. -1 ends the run loop.
   */
  public static byte state;
  /**
   * Saved by openShop, openSystemMenu and the help entries; closeShop and closeSystemMenu return
   * to it and then set it to -1.
   */
  public static byte previousState;
  /**
   * Set by pause and restored by resume. When it is 6, resume does not restart the music, because
   * openSystemMenu stopped it and the system menu is still open.
   */
  public static byte pausedState;
  /**
   * Screen that enterScreen builds on the loader thread and that run switches to once loaded is
   * true.
   */
  public static byte nextState;
  /**
   * Sub-state of the purchase screen (state 18): -1 send failed, 0 message text shown, 1 purchase
   * complete, 2 sending, 10 one message of several sent. -1 is also the value outside that screen.
   */
  public static byte smsState = -1;
  /**
   * State that closeSms returns to, taken by startSms before it enters state 18.
   */
  public static byte smsReturnState;
  public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * True from startLoading until finishLoading. While it is set, keyPressed ignores every key
   * except -7 in the pause screen.
   */
  public boolean loading;
  /**
   * Direction flags set by keyPressed in play and cleared all together by keyReleased;
   * updatePlayer reads them once per tick.
   */
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  /**
   * A queued shot. The fire key sets it only when a shot is allowed, and updatePlayer clears it
   * when the firing animation completes and the bullet is created.
   */
  public static boolean keyFire;
  /**
   * Set last by enterScreen on the loader thread; run polls it in state 2 and cleared again by
   * startLoading.
   */
  public static boolean loaded;
  private Thread thread;
  /**
   * Target milliseconds per run tick (75); the loop sleeps for whatever part of it the tick did
   * not use.
   */
  public static int frameDelay;
  /**
   * Set to 240 by 320 in the constructor rather than read from the canvas, and used for every
   * layout and the clip resets.
   */
  public static int screenWidth;
  public static int screenHeight;
  public Random random = new Random();
  /**
   * Each menu is built when its screen opens and set to null when it closes or on the next screen
   * change, so outside its screen a menu field can be null.
   */
  public SoundPlayer sound;
  public Menu mainMenu;
  public Menu systemMenu;
  public Menu shopMenu;
  public Menu textView;
  /**
   * Images are loaded for one screen and nulled by releaseAll or by the matching close method, so
   * the heap holds the current screen's art and little else.
   */
  public Image[] logos;
  public Image soundImage;
  public Image selectImage;
  public Image mainBg;
  public Image mainFg;
  public Image mainMenuText;
  public Image mainMenuBg;
  public Image[] menuPointers;
  public Image[] menuLights;
  public Image otherBg;
  public Image missionText;
  public Image missionTitle;
  public Image mainMenuSound;
  public Image uiImage;
  public Image hpImage;
  public Image loadingImage;
  public Image winImage;
  public Image gameOverImage;
  public Image textBg;
  public Image menuBg;
  public Image numberImage;
  public Image pointerImage;
  public Image menuSoundImage;
  public Image pauseImage;
  /**
   * Counts painted frames for the main menu intro and for the level-won banner. enterScreen resets
   * it for screens 4 and 8, and play never increments it.
   */
  public int frameCounter;
  public static boolean muted;
  /**
   * Refreshed from each paint's Graphics before anything is drawn; drawFrame hands it to
   * drawImageRegion for flipped and rotated parts.
   */
  public static DirectGraphics directGraphics;
  public MapView map;
  /**
   * The player's tank, which is also an element of sprites, so collision and sorting loops meet it
   * as well.
   */
  public Sprite player;
  /**
   * Shared sprites that are never added to sprites. bonusSprite is reused for every dropped bonus,
   * so a new drop replaces an uncollected one, and shieldSprite is drawn over the player.
   */
  public Sprite shotSprite;
  public Sprite bonusSprite;
  public Sprite shieldSprite;
  /**
   * Paint decrements it and hides the bonus once it has gone below zero. From 60 the bonus is
   * drawn on 61 frames and hides on the 62nd.
   */
  public int bonusTimer;
  /**
   * First phase of the shield's life in paint, followed by the player's countdown; collectBonus
   * sets it to 60 for a shield bonus.
   */
  public int shieldTimer;
  /**
   * Next sprite id. It is reset to 0 for each level, and ids are what indexOfSprite and
   * collidesWithOthers use to tell sprites apart.
   */
  public int nextId;
  /**
   * A Sprite with hidden == true is hidden or finished and is skipped when drawn. For units,
   * unitType is 0 player, 1 enemy, 2 destructible map item.
   */
  public Vector sprites = new Vector();
  /**
   * The live shots, static so they can be reached from anywhere. Emptied by releaseAll on every
   * screen change.
   */
  public static Vector bullets = new Vector();
  public Bullet currentBullet;
  /**
   * Indexes into this table are what frameData arrays hold. Each frameData lists image indexes
   * with the .bin index as its last element, and drawFrame maps a part's image number through
   * frameData to this table.
   */
  public static String[] resourceNames = {"roleTank.png", "tx.png", "roleTank.bin", "shot.png", "shot.bin", "tank0.png",
      "tank0.bin", "tank1.png", "tank1.bin", "tank2.png", "tank2.bin", "item.png", "item.bin", "wd.png", "wd.bin",
      "mapTile1.png", "mapTile1.bin", "mapTile2.png", "mapTile2.bin", "mapTile3.png", "mapTile3.bin",
      "mapTile4.png", "mapTile4.bin", "mapTile5.png", "mapTile5.bin", "mapTile6.png", "mapTile6.bin",
      "mapTile7.png", "mapTile7.bin", "mapTile8.png", "mapTile8.bin"};
  /**
   * Lazy cache parallel to resourceNames: an Image for each .png entry, a SpriteData for each .bin,
   * null until first use.
   */
  public static Object[] resources = new Object[resourceNames.length];
  /**
   * When false, drawSprite stops advancing animations, which freezes every loopEnded wait. It is
   * set false at game over and true again when a level loads.
   */
  public static boolean animating = true;
  /**
   * Logo timing. startTime marks when the logo appeared, and logoIndex steps past the single logo
   * after four seconds so that run can leave state 1.
   */
  public long startTime;
  public int logoIndex;
  /**
   * Starting hp of map items, indexed by cell value minus 1; e.g. a kind 5 item starts with 4.
   */
  public int[] itemHp = {1, 1, 1, 2, 4, 4, 7, 7, 7};
  /**
   * Indexed [(level - 1) % 10][enemy kind - 1]. There are 10 rows, and levels 11..20 use them again.
   */
  public int[][] enemyHp = {{1, 1, 2}, {1, 1, 3}, {1, 1, 4}, {1, 2, 4}, {1, 3, 4}, {2, 3, 4}, {2, 3, 5}, {2, 4, 5},
      {3, 4, 5}, {3, 4, 6}};
  /**
   * Column and row of the map cell with value 10, filled by enterScreen and used again by
   * respawnPlayer.
   */
  public int[] playerSpawn;
  /**
   * Three column/row pairs taken from map cells 11 to 13 in row-major scan order. The three
   * opening enemies start on them, and spawnEnemies cycles through them.
   */
  public int[][] enemySpawns;
  /**
   * Next spawn point to try, wrapping from 2 back to 0.
   */
  public int spawnIndex;
  /**
   * Ticks counted while fewer than maxEnemies are alive; a spawn attempt happens after more than
   * 20 of them.
   */
  public int spawnTimer;
  /**
   * Limits per level: at most 6 enemies alive at once and 20 spawned in total, with the opening
   * three counted in enemiesSpawned.
   */
  public int maxEnemies = 6;
  public int enemyCount;
  public int enemiesPerLevel = 20;
  public int enemiesSpawned;
  /**
   * Current level, counted from 1. The mission screen picks 1 to 10, and clearing levels raises it
   * up to levelCount (20).
   */
  public int level;
  public int levelCount = 20;
  public int bonusesCollected;
  public int score;
  /**
   * Set by the full-version purchase and stored by saveSms. Without it, the first main menu entry
   * opens the purchase screen instead of mission select.
   */
  public boolean fullVersion;
  /**
   * Purchase that the complete screen grants: 0 full version, 1 weapon, 2 second shot, 3 shield.
   * -1 means none has been chosen yet.
   */
  public int pendingPurchase = -1;
  /**
   * Stored purchase values that createTank copies into each new player tank; loadSms restores them
   * at startup.
   */
  public int maxShots = 1;
  public int weaponLevel = 0;
  /**
   * Keeps the shield shown no matter how its timers run; enterScreen clears it at the start of
   * every level.
   */
  public boolean permanentShield;
  /**
   * The current message text wrapped to the screen width, drawn line by line in purchase sub-state
   * 0.
   */
  public String[] smsLines;
  /**
   * Message texts indexed [smsType][smsIndex]. The first type has three texts, one for each
   * message it sends; the others have one.
   */
  public String[][] smsTexts = {{"超绚酷坦克大战体验猛犸的悍勇，永久购买只需6元，将发送三条短信，当前发送第一条，收取信息费2元，不含通信费。客服电话：010-55500002",
      "超绚酷坦克大战体验猛犸的悍勇，永久购买只需6元，将发送三条短信，当前发送第二条，收取信息费2元，不含通信费。客服电话：010-55500002",
      "超绚酷坦克大战体验猛犸的悍勇，永久购买只需6元，将发送三条短信，当前发送第三条，收取信息费2元，不含通信费。客服电话：010-55500002"},
      {"永久提升武器基础威力，基础威力为原始武器的2倍，永久有效。本道具为2元，需发送一条短信，不含通信费，本次收取信息费2元。客服电话：010-55500002"},
      {"为您的猛犸增加副炮，可连续发射两发炮弹，副炮和主炮威力相同，副炮购买后永久有效。本道具为2元，需发送一条短信，不含通信费，本次收取信息费2元。客服电话：010-55500002"},
      {"发送短信立即获得无敌效果，让你横扫战场，无敌效果持续一直持续到本关结束。本道具为2元，需发送一条短信，不含通信费，本次收取信息费2元。客服电话：010-55500002"}};
  /**
   * smsType and smsIndex pick the shown text, and smsCount is how many messages the purchase
   * needs.
   */
  public int smsType;
  public int smsIndex;
  public int smsCount;
  /**
   * Result of the last send: 5 before any send, 10 on success, -1 on failure. run reads it in
   * sub-state 2.
   */
  public int smsResult;
  /**
   * Set by sendSms when the last message of the purchase has been sent; run then moves to the
   * complete screen.
   */
  public boolean smsDone;

  public TankCanvas() {
    this.setFullScreenMode(true);
    screenWidth = 240;
    screenHeight = 320;
    Menu.owner = this;
    this.map = new MapView(this);
    this.sound = new SoundPlayer("/Image/bg.mid", "audio/midi");
    // Music starts muted, and the sound prompt in state 3 decides whether it plays.
    muted = true;
    // One logo only; run moves past it after four seconds.
    this.logos = new Image[1];

    for(int i = 0; i < this.logos.length; ++i) {
      this.logos[i] = loadImage("/Image/logo" + i + ".png");
    }

    this.soundImage = loadImage("/Image/sound.png");
    this.selectImage = loadImage("/Image/select.png");
    // Stored purchases are read before the loop starts, so the first menu already knows about the
    // full version.
    loadLegacyRecord();
    this.loadSms();
    // Logo screen first. The thread started below drives every state after it.
    state = 1;
    frameDelay = 75;
    this.startTime = System.currentTimeMillis();
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Opens the store, creating it if absent, and reads the first int of record 1 without keeping
   * it. Any exception is swallowed, so a bad store does not stop start-up.
   */
  private static void loadLegacyRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("Tanke_DOUDIAN", true);
      if(store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream input = new ByteArrayInputStream(record);
        DataInputStream data = new DataInputStream(input);
        data.readInt();
        data.close();
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }

  }

  /**
   * Confirm is -6 or -5 after keyPressed has normalised the soft keys, or 53, the code of the '5'
   * key.
   */
  public static boolean isConfirmKey(int keyCode) {
    return keyCode == -6 ||
      keyCode == 53 ||
      keyCode == -5;
  }

  public final void keyPressed(int keyCode) {
    // The game actions UP, LEFT, RIGHT and DOWN are rewritten to -1, -3, -4 and -2, so later
    // checks see one code per direction. getGameAction throws for invalid codes, and the catch
    // leaves those codes as they were.
    try {
      switch(this.getGameAction(keyCode)) {
        case 1:
          keyCode = -1;
          break;
        case 2:
          keyCode = -3;
          break;
        case 5:
          keyCode = -4;
          break;
        case 6:
          keyCode = -2;
          break;
      }
    } catch (Exception e) {
    }

    // soft keys reported with positive or device specific codes
    switch(Math.abs(keyCode)) {
      // Because the switch is on the absolute value, 5, -5, 20 and -20 all become -5; the same
      // holds for the -6 and -7 groups.
      case 5:
      case 20:
        keyCode = -5;
        break;
      case 6:
      case 21:
        keyCode = -6;
        break;
      case 7:
      case 22:
        keyCode = -7;
    }

    // Leaving the pause screen is checked before the loading guard, so -7 resumes even while a
    // screen is loading.
    if(state == 7 && keyCode == -7) {
      this.resume();
    } else if(!this.loading) {
      switch(state) {
        // Sound prompt: confirm turns the music on and -7 leaves it off. Either way the main menu
        // loads next.
        case 3:
          if(isConfirmKey(keyCode)) {
            muted = false;
            this.sound.play();
            this.gotoMainMenu();
          } else if(keyCode == -7) {
            muted = true;
            this.sound.stop();
            this.gotoMainMenu();
          }
          break;
        // Text view: keys scroll it. -7 drops the view and its background and goes straight back
        // to the already built main menu (11) without reloading it.
        case 5:
          this.textView.handleKey(keyCode);
          if(keyCode == -7) {
            this.textView = null;
            this.mainMenu.show();
            this.textBg = null;
            state = 11;
          }

          this.repaint();
          break;
        // -7 closes the system menu and returns to the state saved when it opened; the menu
        // handles other keys itself.
        case 6:
          this.systemMenu.handleKey(keyCode);
          if(keyCode == -7) {
            this.closeSystemMenu();
          }
          break;
        // Play: -7 opens the shop and -6 the system menu. Direction keys only set flags, which
        // updatePlayer acts on during the next tick.
        case 8:
          switch(keyCode) {
            case -7:
              this.openShop();
              break;
            case -6:
              this.openSystemMenu();
              break;
            case -5:
            case 53:
              // A shot is only allowed while idle (action 0), with no shot already queued, and
              // while the live shot count is below the shot cap.
              if(this.player.action == 0 && !keyFire && this.player.shotCount < this.player.maxShots) {
                keyFire = true;
              }
              break;
            case -4:
            case 54:
              keyRight = true;
              break;
            case -3:
            case 52:
              keyLeft = true;
              break;
            case -2:
            case 56:
              keyDown = true;
              break;
            case -1:
            case 50:
              keyUp = true;
          }
          break;
        // Mission select: left and right cycle through levels 1 to 10 and wrap around (right on 10
        // gives 1). Confirm starts the level and -7 returns to the main menu.
        case 9:
          switch(keyCode) {
            case -7:
              this.gotoMainMenu();
              break;
            case -6:
            case -5:
            case 53:
              this.startLevel();
              break;
            case -4:
            case 54:
              ++this.level;
              if(this.level > 10) {
                this.level = 1;
              }
              break;
            case -3:
            case 52:
              --this.level;
              if(this.level < 1) {
                this.level = 10;
              }
          }
          break;
        // The main menu handles its own keys.
        case 11:
          this.mainMenu.handleKey(keyCode);
          break;
        // Game over or game won: any key reloads the main menu.
        case 13:
        case 14:
          this.gotoMainMenu();
          break;
        // -7 closes the shop after the menu has seen the key, returning to the state saved by
        // openShop.
        case 16:
          this.shopMenu.handleKey(keyCode);
          if(keyCode == -7) {
            this.closeShop();
          }
          break;
        // Purchase screen: what a key does depends on smsState.
        case 18:
          switch(smsState) {
            // After a failed send, -7 goes back to the message text (sub-state 0) instead of
            // leaving.
            case -1:
              if(keyCode == -7) {
                smsState = 0;
              }
              break;
            // -6 sends one message synchronously inside this key handler. Sub-state 2 then lets
            // run turn smsResult into the next sub-state.
            case 0:
              if(keyCode == -7) {
                this.closeSms();
              } else if(keyCode == -6) {
                this.sendSms();
                smsState = 2;
              }
              break;
            // Purchase complete: -6 grants pendingPurchase and then leaves the purchase screen.
            case 1:
              if(keyCode == -6) {
                this.applyPurchase(this.pendingPurchase);
                this.closeSms();
              }
              break;
            // One message of several has been sent. -6 rewraps the text for the next message,
            // since sendSms has already advanced smsIndex.
            case 10:
              if(keyCode == -6) {
                this.smsLines = wordWrap(this.currentMessage(), screenWidth - 10, FONT);
                smsState = 0;
              }
          }
          break;
        // Notice that an item is at its maximum: -7 goes back to the shop screen, whose menu is
        // still open.
        case 19:
          if(keyCode == -7) {
            state = 16;
          }
      }
    }

  }

  /**
   * Any key release in play clears all four directions, so releasing one of two held keys stops
   * the tank. keyFire is left set, so a queued shot still fires.
   */
  public final void keyReleased(int keyCode) {
    if(state == 8) {
      keyRight = false;
      keyLeft = false;
      keyDown = false;
      keyUp = false;
    }

  }

  public final void run() {
    try {
      // Each pass runs one logic tick for the current state, repaints and waits for paint through
      // serviceRepaints, then sleeps. The loop ends when state becomes -1.
      while(state != -1) {
        long frameStart = System.currentTimeMillis();
        switch(state) {
          // Logo: after four whole seconds logoIndex becomes 1, and on the next tick the sound
          // prompt (3) begins.
          case 1:
            if(this.logoIndex == 0) {
              if((System.currentTimeMillis() - this.startTime) / 1000L >= 4L) {
                ++this.logoIndex;
                this.startTime = System.currentTimeMillis();
              }
            } else {
              state = 3;
            }
            break;
          // Loading: waits for enterScreen to set loaded, then clears the loading flag and shows
          // nextState.
          case 2:
            if(loaded) {
              this.finishLoading();
              state = nextState;
            }
            break;
          case 5:
            if(this.textView != null) {
              this.textView.animate();
            }
            break;
          // Play tick, in order: win check, player, map, enemies and items, removal of finished
          // sprites, bullets, then spawning.
          case 8:
            // The level ends only after all 20 enemies have spawned and no enemy sprite is left in
            // the list; hidden ones still count until the removal pass below.
            if(this.enemiesSpawned >= this.enemiesPerLevel && this.allEnemiesDead()) {
              this.levelCleared();
              break;
            }

            this.updatePlayer();
            this.map.update();
            // The size is taken once. Enemy and item updates add bullets and move the bonus but
            // never add to sprites, so the count stays valid.
            int count = this.sprites.size();

            for(int i = 0; i < count; ++i) {
              Sprite sprite = (Sprite)this.sprites.elementAt(i);
              if(!sprite.hidden) {
                if(sprite.unitType == 1) {
                  this.updateEnemy(sprite);
                } else if(sprite.unitType == 2) {
                  this.updateItem(sprite);
                }
              }
            }

            // Hidden sprites are removed only after the update pass, so the updates never see the
            // list shrink under them.
            for(int i = 0; i < this.sprites.size(); ++i) {
              Sprite sprite = (Sprite)this.sprites.elementAt(i);
              if(sprite.hidden) {
                this.sprites.removeElementAt(this.indexOfSprite(sprite.id));
              }
            }

            // A finished bullet gives its shooter's shot slot back before it is removed, which
            // lets that unit fire again.
            for(int i = 0; i < bullets.size(); ++i) {
              this.currentBullet = (Bullet)bullets.elementAt(i);
              if(!this.currentBullet.done) {
                this.currentBullet.update();
              } else {
                --this.currentBullet.shooter.shotCount;
                bullets.removeElementAt(i);
              }
            }

            this.spawnEnemies();
            break;
          // While sending (2): a success that completes the purchase moves to sub-state 1;
          // otherwise the result itself, 10 or -1, becomes the sub-state.
          case 18:
            switch(smsState) {
              case 2:
                int result = this.smsResult;
                if(result == 10 || result == -1) {
                  if(this.smsDone) {
                    smsState = 1;
                  } else {
                    smsState = (byte)result;
                  }
                }
            }
        }

        // serviceRepaints returns only after the pending paint has run, so each tick's animation
        // advance in paint finishes before the next tick.
        this.repaint();
        this.serviceRepaints();
        long elapsed;
        // A tick that took longer than frameDelay starts the next one at once. A tick of 30 ms
        // sleeps 45 ms with frameDelay 75.
        if((elapsed = System.currentTimeMillis() - frameStart) <= frameDelay) {
          try {
            Thread.sleep(frameDelay - elapsed);
          } catch (Exception e) {
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private boolean allEnemiesDead() {
    int count = this.sprites.size();

    // Enemies are counted whether hidden or not, so one that has just finished dying keeps the
    // level open until run's removal pass drops it.
    for(int i = 0; i < count; ++i) {
      Sprite sprite;
      if((sprite = (Sprite)this.sprites.elementAt(i)).unitType == 1) {
        return false;
      }
    }

    return true;
  }

  /**
   * The new bullet gets this canvas and is appended to the shared list; callers raise the
   * shooter's shotCount before calling this.
   */
  private Bullet fire(Sprite shooter) {
    Bullet bullet = new Bullet(shooter, this);
    bullets.addElement(bullet);
    return bullet;
  }

  /**
   * The weapon level is capped at 2. It also sets damage (weaponLevel + 1) and the player's
   * animation bank.
   */
  private void upgradeWeapon() {
    // setAction with action 0 picks the animation again, so the new weapon bank shows at once; it
    // also cancels whatever action the player had.
    if(this.player.weaponLevel < 2) {
      this.player.weaponLevel++;
      this.setAction(this.player, 0);
    }

  }

  /**
   * Hit points are capped at 3.
   */
  private void addHp() {
    if(this.player.hp < 3) {
      this.player.hp++;
    }

  }

  /**
   * The life count is capped at 3.
   */
  private void addLife() {
    if(this.player.lives < 3) {
      this.player.lives++;
    }

  }

  /**
   * Actions: 0 idle, 4 firing, 8 moving, 12 hit, 16 dying, 60 spawning. Facings: 0 down, 1
   * left, 2 up, 3 right. Timed actions wait for loopEnded, which is
   * set when their animation completes a loop.
   */
  private void updatePlayer() {
    switch(this.player.action) {
      // Idle: movement keys win over fire. With several held, the facing checks left, then up,
      // then down, and otherwise right.
      case 0:
        if(keyLeft || keyDown || keyUp || keyRight) {
          if(keyLeft) {
            this.player.facing = 1;
          } else if(keyUp) {
            this.player.facing = 2;
          } else if(keyDown) {
            this.player.facing = 0;
          } else {
            this.player.facing = 3;
          }

          // setAction runs after facing is set, because the animation it picks is action + facing.
          this.setAction(this.player, 8);
        } else if(keyFire) {
          this.setAction(this.player, 4);
        }
        break;
      // The shot leaves only when the firing animation loops. Only then is keyFire cleared and the
      // slot counted, so a second press meanwhile is ignored.
      case 4:
        if(this.player.loopEnded) {
          keyFire = false;
          ++this.player.shotCount;
          this.fire(this.player);
          this.setAction(this.player, 0);
        }
        break;
      // Moving: up, down, left, right in that order. setAction forces the animation to restart on
      // every tick a key is held; with no key held the tank goes idle.
      case 8:
        if(keyUp) {
          this.player.facing = 2;
          this.setAction(this.player, 8);
          this.moveUnit(this.player, 2);
        } else if(keyDown) {
          this.player.facing = 0;
          this.setAction(this.player, 8);
          this.moveUnit(this.player, 0);
        } else if(keyLeft) {
          this.player.facing = 1;
          this.setAction(this.player, 8);
          this.moveUnit(this.player, 1);
        } else if(keyRight) {
          this.player.facing = 3;
          this.setAction(this.player, 8);
          this.moveUnit(this.player, 3);
        } else {
          this.setAction(this.player, 0);
        }
        break;
      // One hp is lost when the hit animation ends, not when the hit lands. At 0 hp the dying
      // animation starts.
      case 12:
        if(this.player.loopEnded) {
          --this.player.hp;
          if(this.player.hp > 0) {
            this.setAction(this.player, 0);
          } else {
            this.setAction(this.player, 16);
          }
        }
        break;
      // A life is lost at the end of the dying animation. With lives left the tank respawns;
      // otherwise animations freeze and the game over screen shows.
      case 16:
        if(this.player.loopEnded) {
          --this.player.lives;
          if(this.player.lives > 0) {
            this.respawnPlayer();
          } else {
            animating = false;
            this.showGameOver();
          }
        }
        break;
      // After the spawn animation the player is idle and faces up.
      case 60:
        if(this.player.loopEnded) {
          this.player.facing = 2;
          this.setAction(this.player, 0);
        }
    }

  }

  /**
   * Near means a gap of 10 to 80 pixels on either axis alone. A dx of 50 counts even when dy is
   * 300.
   */
  private boolean isNearPlayer(Sprite sprite) {
    if(this.player.hidden) {
      return false;
    }

    return Math.abs(sprite.worldX - this.player.worldX) <= 80 && Math.abs(sprite.worldX - this.player.worldX) >= 10 || Math.abs(sprite.worldY - this.player.worldY) <= 80 && Math.abs(sprite.worldY - this.player.worldY) >= 10;
  }

  /**
   * Turns along the axis with the larger gap, with ties going horizontal. An equal coordinate on
   * the chosen axis leaves facing as it was.
   */
  private void facePlayer(Sprite sprite) {
    boolean horizontal = true;
    if(Math.abs(sprite.worldX - this.player.worldX) < Math.abs(sprite.worldY - this.player.worldY)) {
      horizontal = false;
    }

    if(horizontal) {
      if(sprite.worldX > this.player.worldX) {
        sprite.facing = 1;
      } else if(sprite.worldX < this.player.worldX) {
        sprite.facing = 3;
      }
    } else if(sprite.worldY > this.player.worldY) {
      sprite.facing = 2;
    } else if(sprite.worldY < this.player.worldY) {
      sprite.facing = 0;
    }

  }

  private void updateEnemy(Sprite sprite) {
    // countdown counts down to zero once per tick.
    if(sprite.countdown > 0) {
      --sprite.countdown;
    }

    switch(sprite.action) {
      // Idle: a roll of 0 to 99 fires when it is below 30, or below 70 near the player, and a shot
      // slot is free. Otherwise the enemy starts moving in its current facing.
      case 0:
        int roll = Math.abs(this.random.nextInt() % 100);
        boolean near = this.isNearPlayer(sprite);
        int threshold = 30;
        if(near) {
          threshold = 70;
        }

        if(roll < threshold && sprite.shotCount < sprite.maxShots) {
          if(near) {
            this.facePlayer(sprite);
          }

          this.setAction(sprite, 4);
        } else {
          this.setAction(sprite, 8);
        }
        break;
      case 4:
        if(sprite.loopEnded) {
          ++sprite.shotCount;
          this.fire(sprite);
          this.setAction(sprite, 0);
        }
        break;
      // Moving goes on every tick until moveUnit finds the way blocked, and turnRandomly then
      // makes the enemy idle again.
      case 8:
        this.moveUnit(sprite, sprite.facing);
        break;
      case 12:
        if(sprite.loopEnded) {
          this.setAction(sprite, 0);
        }
        break;
      // At the end of the death animation: a 10% chance of a bonus, 2 points, one fewer enemy
      // alive, and hidden so that run removes it.
      case 16:
        if(sprite.loopEnded) {
          if(Math.abs(this.random.nextInt() % 100) < 10) {
            this.dropBonus(sprite.worldX, sprite.worldY);
          }

          this.score += 2;
          --this.enemyCount;
          sprite.hidden = true;
        }
        break;
      // After the entrance animation the enemy faces down and becomes idle.
      case 20:
        if(sprite.loopEnded) {
          sprite.facing = 0;
          this.setAction(sprite, 0);
        }
    }

  }

  /**
   * Item actions: 0 intact, 1 damaged, 2 hit while intact, 3 hit while damaged, 4 destroyed. After
   * a hit animation the remaining hp picks the next look.
   */
  private void updateItem(Sprite sprite) {
    // Intact (0) and damaged (1) items need no per-tick work; only the hit and destroyed states
    // wait on loopEnded.
    switch(sprite.action) {
      // After a hit on an intact item, hp 3 or more stays intact, 1 to 2 shows damaged, and 0 or
      // less is destroyed. A kind 5 item (hp 4) hit at weapon level 0 is left with 3 and still
      // looks intact.
      case 2:
        if(sprite.loopEnded) {
          if(sprite.hp <= 0) {
            this.setAction(sprite, 4);
          } else if(sprite.hp <= 2) {
            this.setAction(sprite, 1);
          } else {
            this.setAction(sprite, 0);
          }
        }
        break;
      case 3:
        if(sprite.loopEnded) {
          if(sprite.hp <= 0) {
            this.setAction(sprite, 4);
          } else {
            this.setAction(sprite, 1);
          }
        }
        break;
      // Kinds 7 and above never drop a bonus; the others drop one 10% of the time.
      case 4:
        if(sprite.loopEnded) {
          int roll = Math.abs(this.random.nextInt() % 100);
          if(sprite.kind < 7 && roll < 10) {
            this.dropBonus(sprite.worldX, sprite.worldY);
          }

          sprite.hidden = true;
        }
    }

  }

  /**
   * Applies a hit from attacker to target. Damage is weaponLevel + 1, so a weapon level 2 shot
   * takes 3 points.
   */
  public final void hit(Sprite attacker, Sprite target) {
    switch(target.unitType) {
      case 0:
        // The player only takes the hit when not already hit or dying and the shield is off, that
        // is, when shieldSprite.hidden is true.
        if(target.action < 12 && this.shieldSprite.hidden) {
          this.setAction(target, 12);
        }
        break;
      // Enemy shots pass through other enemies.
      case 1:
        if(attacker.unitType == 1 && target.unitType == 1) {
          return;
        }

        // Action 12 or more (hit, dying or entrance 20) ignores further hits until that animation
        // ends.
        if(target.action < 12) {
          target.hp -= attacker.weaponLevel + 1;
          if(target.hp <= 0) {
            this.setAction(target, 16);
          } else {
            this.setAction(target, 12);
          }
        }
        break;
      // Enemy shots do not damage item kinds 7, 8 and 9.
      case 2:
        if(attacker.unitType == 1 && (target.kind == 7 || target.kind == 8 || target.kind == 9)) {
          return;
        }

        // Only intact (0) and damaged (1) items take damage; items in the middle of a hit or being
        // destroyed ignore it.
        switch(target.action) {
          case 0:
            target.hp -= attacker.weaponLevel + 1;
            this.setAction(target, 2);
            break;
          case 1:
            target.hp -= attacker.weaponLevel + 1;
            this.setAction(target, 3);
        }
    }

  }

  /**
   * Steps a unit one move in direction (same codes as facing) at its speed. worldX is the unit's
   * centre and worldY its bottom edge. Each axis is probed at two points across the unit's width
   * size so that either edge can block.
   */
  private void moveUnit(Sprite sprite, int direction) {
    sprite.velX = 0;
    sprite.velY = 0;
    // The offsets pick the leading edge: down probes 2 px above the bottom, up probes the top, and
    // left or right probe half the size out from the centre.
    int offsetX = 0;
    int offsetY = 0;
    switch(direction) {
      case 0:
        sprite.velY = sprite.speed;
        offsetY = -2;
        break;
      case 1:
        sprite.velX = -sprite.speed;
        offsetX = -sprite.size / 2;
        break;
      case 2:
        sprite.velY = -sprite.speed;
        offsetY = -sprite.size;
        break;
      case 3:
        sprite.velX = sprite.speed;
        offsetX = sprite.size / 2;
    }

    // kind 0 is the player. A map probe result of -1 zeroes that velocity; for other units the
    // cell value 10 does the same.
    if(sprite.kind == 0) {
      if(this.map.checkCollisionX(sprite.worldX + offsetX, sprite.velX, sprite.worldY - 2) == -1) {
        sprite.velX = 0;
      }

      if(this.map.checkCollisionX(sprite.worldX + offsetX, sprite.velX, sprite.worldY - sprite.size) == -1) {
        sprite.velX = 0;
      }

      if(this.map.checkCollisionY(sprite.worldY + offsetY, sprite.velY, sprite.worldX + sprite.size / 2) == -1) {
        sprite.velY = 0;
      }

      if(this.map.checkCollisionY(sprite.worldY + offsetY, sprite.velY, sprite.worldX - sprite.size / 2) == -1) {
        sprite.velY = 0;
      }
    } else {
      // tile 10 blocks every unit except the player
      int cell;
      if((cell = this.map.checkCollisionX(sprite.worldX + offsetX, sprite.velX, sprite.worldY - 2)) == -1 || cell == 10) {
        sprite.velX = 0;
      }

      if((cell = this.map.checkCollisionX(sprite.worldX + offsetX, sprite.velX, sprite.worldY - sprite.size)) == -1 || cell == 10) {
        sprite.velX = 0;
      }

      if((cell = this.map.checkCollisionY(sprite.worldY + offsetY, sprite.velY, sprite.worldX + sprite.size / 2)) == -1 || cell == 10) {
        sprite.velY = 0;
      }

      if((cell = this.map.checkCollisionY(sprite.worldY + offsetY, sprite.velY, sprite.worldX - sprite.size / 2)) == -1 || cell == 10) {
        sprite.velY = 0;
      }
    }

    // Any overlap with another sprite at the new position cancels the whole move.
    if(this.collidesWithOthers(sprite)) {
      sprite.velX = 0;
      sprite.velY = 0;
    }

    // The player picks up a bonus by overlapping it at the position after the move, using the
    // velocity left after blocking.
    if(sprite.unitType == 0 && this.willCollide(sprite, this.bonusSprite) && !this.bonusSprite.hidden) {
      this.collectBonus();
    }

    // An enemy that cannot move turns to a new random direction and goes idle.
    if(sprite.unitType == 1 && sprite.velX == 0 && sprite.velY == 0) {
      this.turnRandomly(sprite);
    }

    sprite.move();
  }

  /**
   * Draws 0 to 3 (abs of nextInt() % 400, divided by 100) until the result differs from the
   * current facing.
   */
  private void turnRandomly(Sprite sprite) {
    int direction;
    for(direction = Math.abs(this.random.nextInt() % 400) / 100; direction == sprite.facing; direction = Math.abs(this.random.nextInt() % 400) / 100) {
    }

    sprite.facing = direction;
    this.setAction(sprite, 0);
  }

  /**
   * Sprites are told apart by id, so the mover is never tested against itself.
   */
  private boolean collidesWithOthers(Sprite sprite) {
    int count = this.sprites.size();

    for(int i = 0; i < count; ++i) {
      Sprite other;
      if((other = (Sprite)this.sprites.elementAt(i)).id != sprite.id && this.willCollide(sprite, other)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Boxes are the current frame's body box (left, top, right, bottom offsets) moved into world
   * space; the mover's box is also moved by its velocity, so this tests the position after the
   * move.
   */
  private boolean willCollide(Sprite mover, Sprite other) {
    short[] moverBox = bodyBox(mover);
    short[] otherBox = bodyBox(other);
    return rectsOverlap(moverBox[0] + mover.worldX + mover.velX, moverBox[1] + mover.worldY + mover.velY, moverBox[2] + mover.worldX + mover.velX, moverBox[3] + mover.worldY + mover.velY, otherBox[0] + other.worldX, otherBox[1] + other.worldY, otherBox[2] + other.worldX, otherBox[3] + other.worldY);
  }

  /**
   * Compares the attacker's attack box in its current frame with the target's body box, both at
   * their current positions.
   */
  public final boolean hits(Sprite attacker, Sprite target) {
    short[] attackerBox = attackBox(attacker);
    short[] targetBox = bodyBox(target);
    return rectsOverlap(attackerBox[0] + attacker.worldX, attackerBox[1] + attacker.worldY, attackerBox[2] + attacker.worldX, attackerBox[3] + attacker.worldY, targetBox[0] + target.worldX, targetBox[1] + target.worldY, targetBox[2] + target.worldX, targetBox[3] + target.worldY);
  }

  /**
   * Box arrays come from the sprite's loaded .bin data, indexed by the frame currently shown.
   */
  private static short[] attackBox(Sprite sprite) {
    SpriteData data = getSpriteData(sprite.frameData);
    return data.attackBoxes[sprite.getFrame()];
  }

  private static short[] bodyBox(Sprite sprite) {
    SpriteData data = getSpriteData(sprite.frameData);
    return data.bodyBoxes[sprite.getFrame()];
  }

  /**
   * Edges are inclusive, so rectangles that only touch count as overlapping. A box whose size is
   * zero on both axes never overlaps, which covers frames read without a box, whose box stays all
   * zeros.
   */
  private static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
    if(left2 > right1) {
      return false;
    } else if(left1 > right2) {
      return false;
    } else if(top2 > bottom1) {
      return false;
    } else if(top1 > bottom2) {
      return false;
    } else if(left1 == right1 && top1 == bottom1) {
      return false;
    } else {
      return left2 != right2 || top2 != bottom2;
    }
  }

  /**
   * loaded is cleared before the worker starts, so an old true value cannot end this load. State 2
   * and the loading flag then hold input back until finishLoading.
   */
  private void startLoading() {
    loaded = false;
    this.loadingImage = loadImage("/Image/loading.png");
    new LoadingWorker(Main.gameScreen);
    state = 2;
    this.loading = true;
  }

  private void finishLoading() {
    this.loadingImage = null;
    this.loading = false;
    System.gc();
  }

  /**
   * Each screen change only sets nextState and loads that screen through the worker thread.
   */
  private void gotoMainMenu() {
    nextState = 4;
    this.startLoading();
  }

  private void gotoMissionSelect() {
    nextState = 9;
    this.startLoading();
  }

  /**
   * The level is raised first. Past levelCount (20) the game-won screen shows; otherwise the
   * level-won banner shows, and its paint starts the next level.
   */
  private void levelCleared() {
    ++this.level;
    if(this.level > this.levelCount) {
      this.showGameWin();
    } else {
      this.showLevelWin();
    }

  }

  private void startLevel() {
    nextState = 8;
    this.startLoading();
  }

  /**
   * The result screens load their image directly, without the worker. Game over (13) and level won
   * (15) are drawn on top of the play field.
   */
  private void showGameWin() {
    this.winImage = loadImage("/Image/gameWin.png");
    state = 14;
  }

  private void showLevelWin() {
    this.winImage = loadImage("/Image/win.png");
    state = 15;
  }

  private void showGameOver() {
    this.gameOverImage = loadImage("/Image/gameOver.png");
    state = 13;
  }

  /**
   * Returns -1 when no sprite has the id.
   */
  private int indexOfSprite(int id) {
    for(int i = 0; i < this.sprites.size(); ++i) {
      if(((Sprite)this.sprites.elementAt(i)).id == id) {
        return i;
      }
    }

    return -1;
  }

  /**
   * The music stops while the shop is open. The three-entry image array stays empty; paint draws
   * the background image and a pointer at the selected entry.
   */
  private void openShop() {
    if(this.sound != null) {
      this.sound.stop();
    }

    this.menuBg = loadImage("/Image/buySkillMenu.png");
    this.pointerImage = loadImage("/Image/systemPoint.png");
    Image[] items = new Image[3];
    this.shopMenu = new Menu(items, 4, 4, 3, 1);
    previousState = state;
    state = 16;
  }

  /**
   * Drops the shop images and menu and returns to the state saved by openShop.
   */
  private void closeShop() {
    this.sound.play();
    this.menuBg = null;
    this.pointerImage = null;
    this.shopMenu = null;
    System.gc();
    state = previousState;
    previousState = -1;
  }

  /**
   * Same pattern as openShop, with four entries and the sound icon image loaded as well.
   */
  private void openSystemMenu() {
    if(this.sound != null) {
      this.sound.stop();
    }

    this.menuBg = loadImage("/Image/systemMenuBg.png");
    this.pointerImage = loadImage("/Image/systemPoint.png");
    this.menuSoundImage = loadImage("/Image/mainMenuSound.png");
    Image[] items = new Image[4];
    this.systemMenu = new Menu(items, 4, 4, 4, 1);
    previousState = state;
    state = 6;
  }

  private void closeSystemMenu() {
    this.sound.play();
    this.menuBg = null;
    this.pointerImage = null;
    this.menuSoundImage = null;
    this.systemMenu = null;
    System.gc();
    state = previousState;
    previousState = -1;
  }

  /**
   * Saves the state for resume. run has no logic for state 7, so play stands still while paused.
   */
  private void pause() {
    if(this.sound != null) {
      this.sound.stop();
    }

    this.pauseImage = loadImage("/Image/pause.png");
    pausedState = state;
    state = 7;
  }

  /**
   * Restores the saved state and sets pausedState to -1.
   */
  private void resume() {
    this.pauseImage = null;
    if(pausedState != 6) {
      this.sound.play();
    }

    state = pausedState;
    pausedState = -1;
  }

  /**
   * Pauses when the canvas loses the display, unless already paused, exiting (notifyDestroyed hides
   * the canvas), or in the SMS flow, which the send may interrupt.
   */
  public final void hideNotify() {
    if(state != 7 && state != 18 && state != -1) {
      this.pause();
    }

  }

  /**
   * Nothing happens on regaining the display; the pause screen waits for -7.
   */
  public final void showNotify() {
  }

  /**
   * The random 0 to 4 becomes the bonus's action, so its animation (action + facing 0) shows the
   * bonus type and collectBonus reads it back. The bonus appears 10 px above the drop point.
   */
  private void dropBonus(int x, int y) {
    int kind = Math.abs(this.random.nextInt() % 500) / 100;
    this.bonusSprite.worldX = x;
    this.bonusSprite.worldY = y - 10;
    this.bonusSprite.hidden = false;
    this.bonusSprite.facing = 0;
    this.bonusTimer = 60;
    this.setAction(this.bonusSprite, kind);
  }

  /**
   * Effects by action: 0 weapon, 1 life, 2 destroy all enemies, 3 shield for 60 ticks, 4 hp.
   */
  private void collectBonus() {
    switch(this.bonusSprite.action) {
      case 0:
        this.upgradeWeapon();
        break;
      case 1:
        this.addLife();
        break;
      case 2:
        this.killAllEnemies();
        break;
      case 3:
        this.shieldSprite.hidden = false;
        this.shieldTimer = 60;
        break;
      case 4:
        this.addHp();
    }

    ++this.bonusesCollected;
    this.bonusSprite.hidden = true;
  }

  private void killAllEnemies() {
    int count = this.sprites.size();

    for(int i = 0; i < count; ++i) {
      Sprite sprite;
      // Only living enemies: not yet hidden and with hit points left. hp -1 marks the kill for
      // the dying animation.
      if(!(sprite = (Sprite)this.sprites.elementAt(i)).hidden && sprite.hp > 0 && sprite.unitType == 1) {
        sprite.hp = -1;
        this.setAction(sprite, 16);
      }
    }

  }

  /**
   * Works out which menu the selection came from by comparing source with each menu instance.
   */
  public final void onMenuSelect(Object source, int index) {
    if(source == this.mainMenu) {
      switch(index) {
        // Start: with the full version it goes to mission select; otherwise it opens the
        // full-version purchase (type 0).
        case 0:
          if(this.fullVersion) {
            this.gotoMissionSelect();
          } else {
            this.startSms("0001", 0);
          }

          return;
        case 1:
          muted = !muted;
          if(muted) {
            this.sound.stop();
          } else {
            this.sound.play();
          }

          return;
        // Both help entries reuse the text view over otherBg.png. More than 10 wrapped lines sets
        // clipped.
        case 2:
        case 3:
          this.textBg = loadImage("/Image/otherBg.png");
          String[] lines = wordWrap(this.helpTexts[index - 2], screenWidth - 35, FONT);
          this.textView = new Menu(lines, 5, 5, 10, 1, screenWidth);
          this.textView.enabled = false;
          if(lines.length > 10) {
            this.textView.clipped = true;
          }

          previousState = state;
          state = 5;
          return;
        // Exit: the loop stops at state -1 before Main.exit runs.
        case 4:
          if(this.sound != null) {
            this.sound.stop();
          }

          state = -1;
          Main.exit();
        default:
          return;
      }
    } else if(source == this.systemMenu) {
      switch(index) {
        case 0:
          this.closeSystemMenu();
          return;
        // Only flips muted here; the menu icon in paint follows it.
        case 1:
          muted = !muted;
          return;
        case 2:
          this.gotoMainMenu();
          return;
        case 3:
          if(this.sound != null) {
            this.sound.stop();
          }

          state = -1;
          Main.exit();
        default:
          return;
      }
    } else if(source == this.shopMenu) {
      // Items already at their cap (weapon level 2, two shots) show notice screen 19 instead of
      // opening a purchase.
      switch(index) {
        case 0:
          if(this.weaponLevel == 2) {
            state = 19;
            return;
          }

          this.startSms("0002", 1);
          return;
        case 1:
          if(this.maxShots == 2) {
            state = 19;
            return;
          }

          this.startSms("0003", 2);
          return;
        case 2:
          this.startSms("0004", 3);
        default:
          return;
      }
    }
  }

  /**
   * kind 0 is the player; kinds 1 to 3 are enemies with rising hp and weapon level and falling
   * speed. frameData holds the body image, the shared image at index 1 and the .bin index.
   */
  private Sprite createTank(int kind, int column, int row) {
    Sprite sprite = new Sprite();
    sprite.kind = kind;
    sprite.id = this.nextId;
    switch(kind) {
      case 0:
        sprite.frameData = new int[]{0, 1, 2};
        sprite.size = 26;
        sprite.unitType = 0;
        sprite.speed = 4;
        sprite.hp = 3;
        sprite.lives = 3;
        sprite.maxShots = this.maxShots;
        sprite.weaponLevel = this.weaponLevel;
        break;
      case 1:
        sprite.frameData = new int[]{5, 1, 6};
        sprite.size = 26;
        sprite.unitType = 1;
        sprite.speed = 6;
        // Enemy hit points come from the level table row (level - 1) % 10 plus level / 10. At level
        // 13 a kind 3 enemy gets 4 + 1 = 5.
        sprite.hp = this.enemyHp[(this.level - 1) % 10][0] + this.level / 10;
        break;
      case 2:
        sprite.frameData = new int[]{7, 1, 8};
        sprite.size = 26;
        sprite.unitType = 1;
        sprite.speed = 4;
        sprite.weaponLevel = 1;
        sprite.hp = this.enemyHp[(this.level - 1) % 10][1] + this.level / 10;
        break;
      case 3:
        sprite.frameData = new int[]{9, 1, 10};
        sprite.size = 26;
        sprite.unitType = 1;
        sprite.speed = 3;
        sprite.weaponLevel = 2;
        sprite.hp = this.enemyHp[(this.level - 1) % 10][2] + this.level / 10;
    }

    // Resources must be loaded before setAction below, which reads the .bin animations straight
    // from the cache.
    loadResources(sprite.frameData);
    // Centre x and bottom y of the cell: column 3, row 2 gives (112, 96).
    sprite.worldX = 32 * column + 16;
    sprite.worldY = 32 * row + 32;
    sprite.facing = 0;
    // The player plays spawn animation 60. Enemies play entrance 20 and count toward the alive and
    // spawned totals.
    if(kind == 0) {
      this.setAction(sprite, 60);
    } else {
      ++this.enemyCount;
      ++this.enemiesSpawned;
      this.setAction(sprite, 20);
    }

    // For the player, countdown is the extra shield time that paint spends after shieldTimer runs
    // out. Enemies only count it down.
    sprite.countdown = 15;
    this.sprites.addElement(sprite);
    ++this.nextId;
    return sprite;
  }

  /**
   * Cell values 1 to 8 use mapTile1 to mapTile8, at indexes 15 + 2(k - 1) and 16 + 2(k - 1); kind
   * 3 uses 19 and 20. Kind 9 uses 23 and 24, the same as kind 5.
   */
  private Sprite createItem(int kind, int column, int row) {
    Sprite sprite = new Sprite();
    sprite.kind = kind;
    sprite.id = this.nextId;
    switch(kind) {
      case 9:
        sprite.frameData = new int[]{23, 1, 24};
        break;
      default:
        sprite.frameData = new int[]{15 + (kind - 1) * 2, 1, 16 + (kind - 1) * 2};
    }

    loadResources(sprite.frameData);
    sprite.unitType = 2;
    // The kind must be 1 to 9, since it indexes itemHp at kind - 1.
    sprite.hp = this.itemHp[kind - 1];
    sprite.worldX = column * 32 + 16;
    // (row + 1) * 32 is the same bottom edge that createTank computes as 32 * row + 32.
    sprite.worldY = (row + 1) * 32;
    sprite.facing = 0;
    this.setAction(sprite, 0);
    this.sprites.addElement(sprite);
    ++this.nextId;
    return sprite;
  }

  private void spawnEnemies() {
    // spawnTimer++ runs only while fewer than maxEnemies are alive. It first exceeds 20 on the
    // 22nd such tick after a reset, and after every attempt it is reset, whether or not a spawn
    // was found.
    if(this.enemyCount < this.maxEnemies && this.spawnTimer++ > 20 && this.enemiesSpawned < this.enemiesPerLevel) {
      if(this.findFreeSpawn()) {
        int roll;
        int kind;
        // Kinds 1, 2 and 3 come 50%, 30% and 20% of the time.
        if((roll = Math.abs(this.random.nextInt() % 100)) < 50) {
          kind = 1;
        } else if(roll < 80) {
          kind = 2;
        } else {
          kind = 3;
        }

        this.createTank(kind, this.enemySpawns[this.spawnIndex][0], this.enemySpawns[this.spawnIndex][1]);
        ++this.spawnIndex;
        if(this.spawnIndex > this.enemySpawns.length - 1) {
          this.spawnIndex = 0;
        }
      }

      this.spawnTimer = 0;
    }
  }

  /**
   * Skips occupied points by advancing spawnIndex. After three occupied points it gives up, having
   * advanced spawnIndex three times.
   */
  private boolean findFreeSpawn() {
    int tries = 0;

    while(this.isSpawnOccupied(this.enemySpawns[this.spawnIndex][0], this.enemySpawns[this.spawnIndex][1])) {
      ++this.spawnIndex;
      if(this.spawnIndex > this.enemySpawns.length - 1) {
        this.spawnIndex = 0;
      }

      if(tries >= 2) {
        return false;
      }

      ++tries;
    }

    return true;
  }

  /**
   * Checks the cells under the four corners of each non-item sprite's 32 by 32 footprint, hidden
   * ones included. A tank at (112, 96) marks columns 3 and 4 in rows 2 and 3.
   */
  private boolean isSpawnOccupied(int column, int row) {
    int count = this.sprites.size();

    for(int i = 0; i < count; ++i) {
      Sprite sprite;
      if((sprite = (Sprite)this.sprites.elementAt(i)).unitType != 2 && ((sprite.worldX - 16) / 32 == column && (sprite.worldY - 32) / 32 == row || (sprite.worldX + 16) / 32 == column && (sprite.worldY - 32) / 32 == row || (sprite.worldX - 16) / 32 == column && sprite.worldY / 32 == row || (sprite.worldX + 16) / 32 == column && sprite.worldY / 32 == row)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the player to the start cell with full hit points, weapon level restored, and the
   * shield shown until countdown runs out.
   */
  private void respawnPlayer() {
    this.player.weaponLevel = this.weaponLevel;
    this.player.facing = 0;
    this.setAction(this.player, 60);
    this.player.worldX = this.playerSpawn[0] * 32 + 16;
    this.player.worldY = (this.playerSpawn[1] + 1) * 32;
    this.player.hp = 3;
    this.player.countdown = 10;
    this.shieldSprite.hidden = false;
  }

  public final void enterScreen(int screen) {
    // Runs on the loader thread. Everything from the previous screen is released first, then the
    // requested screen is built, and loaded is set last so that run switches only once the fields
    // are ready.
    this.releaseAll();
    switch(screen) {
      case 4:
        this.mainBg = loadImage("/Image/mainBg.png");
        this.mainFg = loadImage("/Image/mainFg.png");
        this.frameCounter = 0;
        this.mainMenuText = loadImage("/Image/mainMenuText.png");
        this.mainMenuBg = loadImage("/Image/mainMenuBg.png");
        this.mainMenuSound = loadImage("/Image/mainMenuSound.png");
        this.menuPointers = new Image[2];
        this.menuPointers[0] = loadImage("/Image/mainMenuPoint0.png");
        this.menuPointers[1] = loadImage("/Image/mainMenuPoint1.png");
        this.menuLights = new Image[2];
        this.menuLights[0] = loadImage("/Image/mainMenuLight0.png");
        this.menuLights[1] = loadImage("/Image/mainMenuLight1.png");
        this.sound.play();
        Image[] items = new Image[5];
        this.mainMenu = new Menu(items, 0, 0, 1, 5);
        break;
      case 8:
        animating = true;
        this.enemyCount = 0;
        this.enemiesSpawned = 0;
        this.spawnIndex = 0;
        this.spawnTimer = 0;
        this.frameCounter = 0;
        // Levels 1 to 10 use map0.png and 11 to 20 use map1.png. The layout comes from map(level %
        // 10).bin, so levels 10 and 20 use map0.bin.
        this.map.load("/Image/map" + (this.level <= 10 ? 0 : 1) + ".png", "/Image/map" + this.level % 10 + ".bin", 0);
        this.nextId = 0;
        // Room for exactly three enemy spawn cells. The opening enemies of kinds 1, 2 and 3 take
        // them in scan order.
        this.enemySpawns = new int[3][2];
        this.playerSpawn = new int[2];
        int spawnCount = 0;

        // place items, the player start (10) and enemy spawns (11-13) from the map cells
        for(int row = 0; row < this.map.rowCount; ++row) {
          for(int column = 0; column < this.map.columnCount; ++column) {
            int cell;
            // Cell values 1 to 9 are items, 10 is the player start, and 11 to 13 are enemy spawns.
            if((cell = this.map.getCell(row, column)) > 0 && cell < 10) {
              this.createItem(cell, column, row);
            } else if(cell == 10) {
              this.playerSpawn[0] = column;
              this.playerSpawn[1] = row;
            } else if(cell > 10 && cell < 14) {
              this.enemySpawns[spawnCount][0] = column;
              this.enemySpawns[spawnCount][1] = row;
              ++spawnCount;
            }
          }
        }

        // Tanks are created after every item, so the player's id comes after the items' ids.
        this.player = this.createTank(0, this.playerSpawn[0], this.playerSpawn[1]);
        this.createTank(1, this.enemySpawns[0][0], this.enemySpawns[0][1]);
        this.createTank(2, this.enemySpawns[1][0], this.enemySpawns[1][1]);
        this.createTank(3, this.enemySpawns[2][0], this.enemySpawns[2][1]);
        // These shared sprites get only frameData and are never added to sprites, so paint draws
        // them separately and collidesWithOthers never meets them.
        this.shotSprite = new Sprite(new int[]{3, 4});
        loadResources(this.shotSprite.frameData);
        this.bonusSprite = new Sprite(new int[]{11, 12});
        this.bonusSprite.hidden = true;
        loadResources(this.bonusSprite.frameData);
        this.shieldSprite = new Sprite(new int[]{13, 14});
        this.shieldSprite.hidden = false;
        loadResources(this.shieldSprite.frameData);
        this.uiImage = loadImage("/Image/ui.png");
        this.hpImage = loadImage("/Image/hp.png");
        this.numberImage = loadImage("/Image/number.png");
        // The map view is attached to the player, then updated once so the first frame is already
        // positioned.
        this.map.follow(this.player, true);
        this.map.update();
        // The bought shield lasts only until here, the start of the next level.
        this.permanentShield = false;
        break;
      // The mission screen always opens on level 1.
      case 9:
        this.level = 1;
        this.otherBg = loadImage("/Image/otherBg.png");
        this.missionTitle = loadImage("/Image/selectMissionTitle.png");
        this.missionText = loadImage("/Image/selectMissionText.png");
        this.menuPointers = new Image[2];
        this.menuPointers[0] = loadImage("/Image/mainMenuPoint0.png");
        this.menuPointers[1] = loadImage("/Image/mainMenuPoint1.png");
        this.numberImage = loadImage("/Image/number.png");
    }

    // Set for every screen, including those with no case here.
    loaded = true;
  }

  public static void loadResources(int[] frameData) {
    for(int i = 0; i < frameData.length; ++i) {
      getResource(frameData[i]);
    }

  }

  /**
   * Runs on every screen change; getResource reloads entries when they are next needed.
   */
  private static void clearResources() {
    for(int i = 0; i < resources.length; ++i) {
      resources[i] = null;
    }

  }

  /**
   * Chosen by file extension: .png becomes an Image and .bin a SpriteData. A failed image load
   * leaves null, so the next call tries again.
   */
  private static Object getResource(int index) {
    if(resources[index] == null) {
      String name;
      if((name = resourceNames[index]).endsWith("png")) {
        resources[index] = loadImage("/Image/" + resourceNames[index]);
      } else if(name.endsWith("bin")) {
        resources[index] = readSpriteFile("/Image/" + resourceNames[index]);
      }
    }

    return resources[index];
  }

  /**
   * Reads the cache directly without loading, so the .bin must already have been loaded through
   * loadResources or getResource.
   */
  private static SpriteData getSpriteData(int[] frameData) {
    return (SpriteData)resources[frameData[frameData.length - 1]];
  }

  /**
   * Prints the path and returns null when the image cannot be created.
   */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Exception e) {
      System.out.println(path + " Not Add!");
    }

    return image;
  }

  /**
   * Parses a sprite .bin: a header of nine counts and field sizes, labels, five-value image
   * regions, frames with optional attack and body boxes and their parts, then animations. On an
   * error the partly filled SpriteData is returned, not null.
   */
  private static SpriteData readSpriteFile(String path) {
    SpriteData data = null;

    try {
      data = new SpriteData();
      // path.getClass() is String, so a path that starts with '/' is looked up from the root of
      // the class path.
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      // The size fields choose how wide later values are read by readValue (0 byte, 1 short,
      // otherwise int); the counts themselves are read as unsigned bytes or shorts.
      int labelCount = readValue(stream, 0, true);
      int attributeSize = readValue(stream, 0, true);
      int attributeCount = readValue(stream, 1, true);
      int boxSize = readValue(stream, 0, true);
      int frameCount = readValue(stream, 1, true);
      int offsetSize = readValue(stream, 0, true);
      int frameIndexSize = readValue(stream, 0, true);
      int animationCount = readValue(stream, 1, true);
      int extraSize = readValue(stream, 0, true);
      data.labels = new String[labelCount];

      for(int i = 0; i < labelCount; ++i) {
        data.labels[i] = stream.readUTF();
      }

      // Five shorts per region: image number within frameData, then source x, y, width and height,
      // in the order drawFrame reads them.
      data.attributes = new short[attributeCount * 5];

      for(int i = 0; i < attributeCount * 5; ++i) {
        data.attributes[i] = (short)readValue(stream, attributeSize, true);
      }

      data.frameParts = new short[frameCount][];
      data.attackBoxes = new short[frameCount][];
      data.bodyBoxes = new short[frameCount][];

      for(int i = 0; i < frameCount; ++i) {
        // In the flag byte, the upper nibble means an attack box follows and the lower nibble a
        // body box; a box that is absent stays all zeros.
        int flags = readValue(stream, 0, false);
        data.attackBoxes[i] = new short[4];
        data.bodyBoxes[i] = new short[4];
        if((flags >> 4 & 255) > 0) {
          for(int j = 0; j < 4; ++j) {
            data.attackBoxes[i][j] = (short)readValue(stream, boxSize, false);
          }
        }

        if((flags & 15) > 0) {
          for(int j = 0; j < 4; ++j) {
            data.bodyBoxes[i][j] = (short)readValue(stream, boxSize, false);
          }
        }

        // Each part is four values: a flag byte (bit 0 mirror x, bit 1 mirror y, bit 2 rotate), a
        // region index, and signed x and y offsets.
        int partCount = readValue(stream, 1, true);
        data.frameParts[i] = new short[partCount * 4];

        for(int j = 0; j < partCount * 4; ++j) {
          if(j % 4 == 0) {
            data.frameParts[i][j] = (short)readValue(stream, 0, true);
          } else {
            data.frameParts[i][j] = (short)readValue(stream, offsetSize, false);
          }
        }
      }

      data.animations = new short[animationCount][];
      data.stepCounts = new byte[animationCount];
      data.extra = new byte[animationCount * 4];

      for(int i = 0; i < animationCount; ++i) {
        // Each step is a frame index and a duration in ticks. A nonzero marker after the steps
        // means four extra bytes follow.
        int length = readValue(stream, 1, false);
        data.stepCounts[i] = (byte)length;
        data.animations[i] = new short[length * 2];

        for(int j = 0; j < length; ++j) {
          data.animations[i][j * 2] = (short)readValue(stream, frameIndexSize, false);
          data.animations[i][j * 2 + 1] = (short)readValue(stream, 0, false);
        }

        if(readValue(stream, 0, false) != 0) {
          for(int j = 0; j < 4; ++j) {
            data.extra[i * 4 + j] = (byte)readValue(stream, extraSize, false);
          }
        }
      }

      stream.close();
      System.gc();
      return data;
    } catch (Exception e) {
      System.out.println("IOException " + path);
    }

    return data;
  }

  /**
   * size 0 reads one byte, 1 a short and any other value an int; unsigned applies only to bytes
   * and shorts.
   */
  private static int readValue(DataInputStream stream, int size, boolean unsigned) throws IOException {
    return size == 0 ? (unsigned ? stream.readUnsignedByte() : stream.readByte()) : (size == 1 ? (unsigned ? stream.readUnsignedShort() : stream.readShort()) : stream.readInt());
  }

  /**
   * Releases the screen images and all sprite, bullet and resource state. selectImage,
   * loadingImage, pauseImage and the menu overlay images are not touched here.
   */
  private void releaseAll() {
    this.logos = null;
    this.missionTitle = null;
    this.mainBg = null;
    this.mainFg = null;
    this.soundImage = null;
    this.numberImage = null;
    this.menuLights = null;
    this.mainMenuText = null;
    this.mainMenuBg = null;
    this.missionText = null;
    this.mainMenuSound = null;
    this.winImage = null;
    this.otherBg = null;
    this.gameOverImage = null;
    this.textBg = null;
    this.uiImage = null;
    this.hpImage = null;
    this.menuPointers = null;
    this.sprites.removeAllElements();
    bullets.removeAllElements();
    this.player = null;
    this.bonusSprite = null;
    this.shotSprite = null;
    this.shieldSprite = null;
    this.mainMenu = null;
    clearResources();
    System.gc();
  }

  public final void paint(Graphics g) {
    // Clears to black and then draws the current state. An exception stops this frame's drawing
    // and is printed, not thrown.
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(FONT);
    // DirectGraphics is taken from this frame's Graphics before any sprite is drawn.
    directGraphics = DirectUtils.getDirectGraphics(g);

    try {
      switch(state) {
        case 1:
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          if(this.logos == null) {
            return;
          }

          if(this.logoIndex < this.logos.length) {
            g.drawImage(this.logos[this.logoIndex], (screenWidth - this.logos[this.logoIndex].getWidth()) / 2, (screenHeight - this.logos[this.logoIndex].getHeight()) / 2, 20);
            return;
          }
          break;
        case 2:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(this.loadingImage, 10, screenHeight - 60, 20);
          return;
        case 3:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(this.soundImage, (screenWidth - this.soundImage.getWidth()) / 2, 60, 20);
          // select.png holds 20-pixel icons side by side, and the source x (0, 20 or 40) picks
          // one. The icon on the left marks the -6 action and the one on the right -7.
          drawRegion(g, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 20, 20);
          drawRegion(g, this.selectImage, screenWidth - 20, screenHeight - this.selectImage.getHeight(), 20, 0, 20, 20);
          return;
        case 4:
        case 11: {
          g.drawImage(this.mainBg, 0, 0, 20);
          int menuX = (screenWidth - this.mainMenuBg.getWidth()) / 2;
          int menuY = screenHeight - this.mainMenuBg.getHeight() - 20;
          if(state == 4) {
            // intro animation: the title slides in, then the menu lights flash
            if(this.frameCounter < 5) {
              // The title slides down 30 px per frame over frames 0 to 4, then rests 120 px below
              // its fully hidden position.
              g.drawImage(this.mainFg, (screenWidth - this.mainFg.getWidth()) / 2, -this.mainFg.getHeight() + this.frameCounter * 30, 20);
            } else {
              g.drawImage(this.mainFg, (screenWidth - this.mainFg.getWidth()) / 2, -this.mainFg.getHeight() + 120, 20);
              g.drawImage(this.mainMenuBg, menuX, menuY, 20);
              g.drawImage(this.menuPointers[0], menuX - this.menuPointers[0].getWidth(), menuY + 1, 20);
              g.drawImage(this.menuPointers[1], menuX + this.mainMenuBg.getWidth(), menuY + 1, 20);
              // The lights show on frames 6 and 7. From frame 10 on, the static main menu (11)
              // takes over.
              if(this.frameCounter < 8 && this.frameCounter > 5) {
                g.drawImage(this.menuLights[0], (screenWidth - this.mainFg.getWidth()) / 2, -this.mainFg.getHeight() + 120, 20);
                g.drawImage(this.menuLights[1], menuX - this.menuPointers[0].getWidth(), menuY, 20);
              } else if(this.frameCounter > 9) {
                state = 11;
              }
            }

            ++this.frameCounter;
            return;
          }

          if(state == 11) {
            g.drawImage(this.mainFg, (screenWidth - this.mainFg.getWidth()) / 2, -this.mainFg.getHeight() + 120, 20);
            g.drawImage(this.mainMenuBg, menuX, menuY, 20);
            g.drawImage(this.menuPointers[0], menuX - this.menuPointers[0].getWidth(), menuY + 1, 20);
            g.drawImage(this.menuPointers[1], menuX + this.mainMenuBg.getWidth(), menuY + 1, 20);
            // mainMenuText stacks 17-pixel rows, one per entry, so the selected index picks the
            // row; entry 2 starts at source y 34.
            drawRegion(g, this.mainMenuText, (screenWidth - this.mainMenuText.getWidth()) / 2, menuY + 4, 0, this.mainMenu.getSelected() * 17, 59, 17);
            if(this.mainMenu.getSelected() == 1) {
              // The sound icon image has two 17-pixel cells; muted picks the second.
              drawRegion(g, this.mainMenuSound, (screenWidth - this.mainMenuText.getWidth()) / 2 + 44, menuY + 4, (muted ? 1 : 0) * 17, 0, 17, 17);
              return;
            }
          }
          break;
        }
        case 5:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(this.textBg, 0, 0, 20);
          this.textView.paint(g);
          drawRegion(g, this.selectImage, screenWidth - 20, screenHeight - this.selectImage.getHeight(), 40, 0, 20, 20);
          return;
        case 6: {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          int menuX = (screenWidth - this.menuBg.getWidth()) / 2;
          int menuY = (screenHeight - this.menuBg.getHeight()) / 2;
          g.drawImage(this.menuBg, menuX, menuY, 20);
          drawRegion(g, this.menuSoundImage, menuX + 87, menuY + 41, (muted ? 1 : 0) * 17, 0, 17, 17);
          // The pointer moves 23 px per system menu entry.
          g.drawImage(this.pointerImage, menuX + 10, menuY + 15 + this.systemMenu.getSelected() * 23, 20);
          drawRegion(g, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 20, 20);
          drawRegion(g, this.selectImage, screenWidth - 20, screenHeight - this.selectImage.getHeight(), 40, 0, 20, 20);
          return;
        }
        case 7:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(this.pauseImage, (screenWidth - this.pauseImage.getWidth()) / 2, (screenHeight - this.pauseImage.getHeight()) / 2, 20);
          drawRegion(g, this.selectImage, screenWidth - 20, screenHeight - this.selectImage.getHeight(), 40, 0, 20, 20);
          return;
        case 8:
        case 13:
        case 15: {
          this.map.paint(g);
          // ys and order are working copies, so the sort leaves the order of the sprites vector as
          // it was.
          int[] ys = new int[this.sprites.size()];
          int[] order = new int[this.sprites.size()];

          for(int i = 0; i < ys.length; ++i) {
            ys[i] = ((Sprite)this.sprites.elementAt(i)).worldY;
            order[i] = i;
          }

          // sort by y so lower sprites are drawn on top
          for(int i = 0; i < ys.length - 1; ++i) {
            int minY = ys[i];
            int minIndex = order[i];
            int minPos = i;

            for(int k = i + 1; k < ys.length; ++k) {
              if(ys[k] < minY) {
                minY = ys[k];
                minIndex = order[k];
                minPos = k;
              }
            }

            ys[minPos] = ys[i];
            ys[i] = minY;
            order[minPos] = order[i];
            order[i] = minIndex;
          }

          for(int i = 0; i < order.length; ++i) {
            Sprite sprite;
            if(!(sprite = (Sprite)this.sprites.elementAt(order[i])).hidden) {
              // Positions are converted from world to screen by subtracting the map's view origin.
              this.drawSprite(g, sprite, sprite.worldX - this.map.viewX, sprite.worldY - this.map.viewY);
            }
          }

          if(!this.shieldSprite.hidden) {
            // Drawn 10 px above the player's position, so the shield follows the tank.
            this.drawSprite(g, this.shieldSprite, this.player.worldX - this.map.viewX, this.player.worldY - this.map.viewY - 10);
            // Short-circuit order matters: countdown only starts once shieldTimer has run out.
            // The shield hides when both are spent, unless it was bought.
            if(this.shieldTimer-- < 0 && this.player.countdown-- < 0 && !this.permanentShield) {
              this.shieldSprite.hidden = true;
            }
          }

          for(int i = 0; i < bullets.size(); ++i) {
            ((Bullet)bullets.elementAt(i)).render(g, this.map.viewX, this.map.viewY);
          }

          if(!this.bonusSprite.hidden) {
            this.drawSprite(g, this.bonusSprite, this.bonusSprite.worldX - this.map.viewX, this.bonusSprite.worldY - this.map.viewY);
            if(this.bonusTimer-- < 0) {
              this.bonusSprite.hidden = true;
            }
          }

          // Status bar: one hp icon per point, 16 px apart, then the life count as digit glyphs,
          // then the mini map.
          int barY = screenHeight - this.uiImage.getHeight();
          g.drawImage(this.uiImage, 0, barY, 20);
          if(this.player.hp > 0) {
            for(int i = 0; i < this.player.hp; ++i) {
              g.drawImage(this.hpImage, 10 + i * 16, barY + 10, 20);
            }
          }

          drawNumber(g, this.numberImage, "" + this.player.lives, 107, barY + 7, 15, 0);
          this.drawMiniMap(g);
          if(state == 13) {
            g.drawImage(this.gameOverImage, (screenWidth - this.gameOverImage.getWidth()) / 2, 60, 20);
          }

          // Level-won banner: on the 21st painted frame the next level starts loading.
          // frameCounter was 0 when this level began and play does not change it.
          if(state == 15) {
            g.drawImage(this.winImage, (screenWidth - this.winImage.getWidth()) / 2, 60, 20);
            ++this.frameCounter;
            if(this.frameCounter > 20) {
              this.startLevel();
              return;
            }
          }
          break;
        }
        case 9: {
          // The level number is centred by its digit count, at 15 px per digit, between the two
          // arrows.
          int arrowX = (screenWidth - 42) / 2;
          g.drawImage(this.otherBg, 0, 0, 20);
          g.drawImage(this.missionTitle, (screenWidth - this.missionTitle.getWidth()) / 2, 20, 20);
          g.drawImage(this.missionText, (screenWidth - this.missionText.getWidth()) / 2, 60, 20);
          g.drawImage(this.menuPointers[0], arrowX - this.menuPointers[0].getWidth() - 5, 80, 20);
          g.drawImage(this.menuPointers[1], arrowX + 42 + 5, 80, 20);
          drawNumber(g, this.numberImage, "" + this.level, (screenWidth - (this.level > 9 ? 2 : 1) * 15) / 2, 83, 15, 0);
          drawRegion(g, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 20, 20);
          drawRegion(g, this.selectImage, screenWidth - 20, screenHeight - this.selectImage.getHeight(), 40, 0, 20, 20);
          return;
        }
        case 14:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(this.winImage, 0, 0, 20);
          return;
        case 16: {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          int menuX = (screenWidth - this.menuBg.getWidth()) / 2;
          int menuY = (screenHeight - this.menuBg.getHeight()) / 2;
          g.drawImage(this.menuBg, menuX, menuY, 20);
          // The shop pointer starts 8 px lower than the system menu's and uses the same 23 px
          // step.
          g.drawImage(this.pointerImage, menuX + 10, menuY + 23 + this.shopMenu.getSelected() * 23, 20);
          drawRegion(g, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 20, 20);
          drawRegion(g, this.selectImage, screenWidth - 20, screenHeight - this.selectImage.getHeight(), 40, 0, 20, 20);
          return;
        }
        case 18:
          // Each sub-state draws plain text. A label at the bottom left stands for the -6 action
          // and one at the bottom right for -7, as keyPressed handles them.
          switch(smsState) {
            case -1:
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.setColor(16777215);
              g.drawString("失败", 0, 0, 20);
              g.drawString("返回", screenWidth - g.getFont().stringWidth("返回"), screenHeight - g.getFont().getHeight(), 20);
              return;
            case 0:
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.setColor(16777215);

              for(int i = 0; i < this.smsLines.length; ++i) {
                g.drawString(this.smsLines[i], 0, i * 20, 20);
              }

              g.drawString("发送", 0, screenHeight - g.getFont().getHeight(), 20);
              g.drawString("返回", screenWidth - g.getFont().stringWidth("返回"), screenHeight - g.getFont().getHeight(), 20);
              return;
            case 1:
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.setColor(16777215);
              g.drawString("计费成功", 0, 0, 20);
              g.drawString("确认", 0, screenHeight - g.getFont().getHeight(), 20);
              return;
            case 2:
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.setColor(16777215);
              g.drawString("发送中...", 0, 0, 20);
              return;
            case 10:
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.setColor(16777215);
              g.drawString("成功", 0, 0, 20);
              g.drawString("确认", 0, screenHeight - g.getFont().getHeight(), 20);
              return;
            default:
              return;
          }
        case 19:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(16777215);
          g.drawString("已经是最高级", 0, 0, 20);
          g.drawString("返回", screenWidth - g.getFont().stringWidth("返回"), screenHeight - g.getFont().getHeight(), 20);
          return;
        default:
          return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Draws at four pixels per map tile in the top right corner. A unit at (112, 96) is in tile (3,
   * 3) and is plotted 12 px right of the frame's left edge and 12 px down.
   */
  private void drawMiniMap(Graphics g) {
    int mapWidth = this.map.widthInTiles * 4;
    int mapHeight = this.map.heightInTiles * 4;
    int left = screenWidth - mapWidth - 1;
    g.setColor(16777215);
    g.drawRect(left, 0, mapWidth, mapHeight);
    int count = this.sprites.size();

    for(int i = 0; i < count; ++i) {
      Sprite sprite;
      // Items (unitType 2) are left off the mini map.
      if(!(sprite = (Sprite)this.sprites.elementAt(i)).hidden && sprite.unitType < 2) {
        if(sprite.unitType == 0) {
          g.setColor(65535);
        } else if(sprite.unitType == 1) {
          g.setColor(16711680);
        }

        g.fillRect(sprite.worldX / 32 * 4 + left, sprite.worldY / 32 * 4, 4, 4);
      }
    }

  }

  /**
   * Chooses the animation as action + facing and records the action.
   */
  public final void setAction(Sprite sprite, int action) {
    // player animations are grouped by weapon level, 20 per level
    if(sprite.unitType == 0 && action != 60) {
      // A player at weapon level 1 moving right uses animation 8 + 3 + 20 = 31. Spawning (60) is
      // the same for every level.
      setAnimation(sprite, action + sprite.facing + sprite.weaponLevel * 20, true);
    } else {
      setAnimation(sprite, action + sprite.facing, true);
    }

    sprite.action = action;
  }

  /**
   * Clips to the target rectangle and offsets the whole image so the source region falls inside
   * it. The clip is then set to the full screen, not to what it was before.
   */
  private static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
    g.setClip(x, y, width, height);
    g.drawImage(image, x - srcX, y - srcY, 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Glyphs are digitWidth wide, in character order from '0'. The hashCode of a one-character
   * string is its char code, so '7' (55) draws glyph 7 from source x 7 times digitWidth.
   */
  private static void drawNumber(Graphics g, Image image, String text, int x, int y, int digitWidth, int spacing) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    for(int i = 0; i < text.length(); ++i) {
      int code = text.substring(i, i + 1).hashCode();
      int drawX = i * (digitWidth + spacing) + x;
      int drawY = y;
      // '*' and '=' use the glyphs after the digits
      if(code == 42) {
        code = 59;
      } else if(code == 61) {
        code = 60;
      }

      // The previous clip is saved above and restored after the loop.
      int glyph = code - 48;
      g.setClip(drawX, drawY, digitWidth, image.getHeight());
      g.drawImage(image, drawX - glyph * digitWidth, drawY, 20);
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static int measureText(String text, Font font) {
    int width = 0;

    for(int i = 0; i < text.length(); ++i) {
      width += font.charWidth(text.charAt(i));
    }

    return width;
  }

  /**
   * Latin letters build a word that moves onto the line whole. Any other character is placed on
   * its own, and a new line starts once the line's width reaches maxWidth. A newline ends the line
   * only when no word is pending, and a space right after a word is dropped.
   */
  private static String[] wordWrap(String text, int maxWidth, Font font) {
    Vector lines = new Vector();
    StringBuffer source = new StringBuffer(text);
    StringBuffer word = new StringBuffer();
    StringBuffer line = new StringBuffer();

    for(int i = 0; i < source.length(); ++i) {
      char ch;
      if((ch = source.charAt(i)) >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
        word.append(ch);
      } else if(ch == '\n') {
        if(word.length() != 0) {
          if(font.stringWidth(word.toString()) + font.stringWidth(line.toString()) > maxWidth) {
            lines.addElement(line.toString());
            // delete up to capacity clears the whole buffer, since the capacity is never below the
            // length.
            line.delete(0, line.capacity());
            line.append(word.toString());
          } else {
            line.append(word.toString());
          }

          word.delete(0, word.capacity());
        } else {
          lines.addElement(line.toString());
          line.delete(0, line.capacity());
        }
      } else if(ch == ' ') {
        if(word.length() != 0) {
          if(font.stringWidth(word.toString()) + font.stringWidth(line.toString()) > maxWidth) {
            lines.addElement(line.toString());
            line.delete(0, line.capacity());
            line.append(word.toString());
          } else {
            line.append(word.toString());
          }

          word.delete(0, word.capacity());
        } else {
          line.append(ch);
        }
      } else {
        if(word.length() != 0) {
          if(font.stringWidth(word.toString()) + font.stringWidth(line.toString()) > maxWidth) {
            lines.addElement(line.toString());
            line.delete(0, line.capacity());
            line.append(word.toString());
          } else {
            line.append(word.toString());
          }

          word.delete(0, word.capacity());
        } else if(font.stringWidth(line.toString()) >= maxWidth) {
          lines.addElement(line.toString());
          line.delete(0, line.capacity());
        }

        line.append(ch);
      }
    }

    // The last line is always added, so empty text gives one empty line.
    lines.addElement(line.toString());
    line.delete(0, line.capacity());
    String[] result = new String[lines.size()];

    for(int i = 0; i < lines.size(); ++i) {
      result[i] = (String)lines.elementAt(i);
    }

    return result;
  }

  /**
   * Opens a class path resource through String's class, so the path needs a leading '/' to be
   * looked up from the root.
   */
  public static DataInputStream openStream(String path) {
    return new DataInputStream("QN".getClass().getResourceAsStream(path));
  }

  /**
   * Close errors are ignored.
   */
  public static void closeStream(DataInputStream stream) {
    try {
      stream.close();
      System.gc();
    } catch (Exception e) {
    }

  }

  /**
   * Draws the current frame, then advances the animation only while animating is true. Game logic
   * that waits on loopEnded therefore advances only as frames are painted.
   */
  public final void drawSprite(Graphics g, Sprite sprite, int x, int y) {
    drawFrame(g, sprite.frameData, x, y, sprite.animationState[0], false, false);
    if(animating) {
      sprite.loopEnded = advanceAnimation(sprite);
    }

  }

  /**
   * For each part the region comes from attributes, its flags are combined with the flip arguments
   * by XOR, and the result is mapped to a transform code 0 to 7 for drawImageRegion.
   */
  private static void drawFrame(Graphics g, int[] frameData, int x, int y, int frameIndex, boolean flipX, boolean flipY) {
    SpriteData data = (SpriteData)getResource(frameData[frameData.length - 1]);
    short[] parts = data.frameParts[frameIndex];

    for(int i = 0; i < parts.length; i += 4) {
      int attribute = parts[i + 1] * 5;
      int flags = parts[i] & 255;
      short imageIndex = data.attributes[attribute];
      short srcX = data.attributes[attribute + 1];
      short srcY = data.attributes[attribute + 2];
      short srcWidth = data.attributes[attribute + 3];
      short srcHeight = data.attributes[attribute + 4];
      boolean mirrorX = flipX ^ (flags & 1) != 0;
      boolean mirrorY = flipY ^ (flags & 2) != 0;
      boolean rotate = (flags & 4) != 0;
      int drawX = flipX ? x - parts[i + 2] : x + parts[i + 2];
      int drawY = flipY ? y - parts[i + 3] : y + parts[i + 3];
      short width = rotate ? srcHeight : srcWidth;
      short height = rotate ? srcWidth : srcHeight;
      // For mirrored parts the offset marks the far edge, so the box starts width (or height) back
      // from it; rotation swaps the drawn width and height.
      int left = drawX - (mirrorX ^ rotate ? width : 0);
      int top = drawY - (mirrorY ? height : 0);
      int transform;
      int extra;
      if(rotate) {
        // Codes 4 to 7 are rotated; 0 to 3 are unrotated, with 2 added for mirror x and 1 for
        // mirror y.
        transform = (mirrorX ? 0 : 1) + (mirrorY ? 2 : 0);
        extra = 4;
      } else {
        transform = mirrorX ? 2 : 0;
        extra = mirrorY ? 1 : 0;
      }

      // The part's image number goes through frameData to the resource table, which is read
      // directly, so that image must already be cached.
      drawImageRegion(directGraphics, g, (Image)resources[frameData[imageIndex]], srcX, srcY, srcWidth, srcHeight, transform + extra, left, top, 0);
    }

  }

  /**
   * animationState: [0] frame to draw, [1] animation, [2] step, [3] ticks in the step. Returns
   * true only on the tick that wraps the animation, restarting at startBound when it is not -1.
   */
  private static boolean advanceAnimation(Sprite sprite) {
    boolean finished = false;
    SpriteData data = getSpriteData(sprite.frameData);
    // A step with duration 3 advances on its third call. The step after the last wraps around and
    // reports true on that call.
    sprite.animationState[3]++;
    if(sprite.animationState[3] < data.animations[sprite.animationState[1]][(sprite.animationState[2] << 1) + 1]) {
      return false;
    }

    sprite.animationState[2]++;
    if(sprite.animationState[2] > data.stepCounts[sprite.animationState[1]] - 1) {
      // startBound lets a looping animation restart at a later step instead of step 0.
      sprite.animationState[2] = sprite.startBound != -1 ? sprite.startBound : 0;
      finished = true;
    }

    sprite.animationState[0] = frameAt(data, sprite.animationState[1], sprite.animationState[2]);
    sprite.animationState[3] = 0;
    return finished;
  }

  /**
   * The low byte of the step's frame entry.
   */
  private static int frameAt(SpriteData data, int animation, int step) {
    return data.animations[animation][step << 1] & 255;
  }

  /**
   * Clips to the destination box and draws the whole image with a DirectGraphics manipulation,
   * offset so the wanted source region falls inside the box. For codes 4 to 7 the clip swaps width
   * and height.
   */
  public static void drawImageRegion(DirectGraphics dg, Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int[] offset = anchorOffset(anchor, width, height);
    int drawX = x + offset[0];
    int drawY = y + offset[1];
    switch(transform) {
      case 0:
        g.setClip(drawX, drawY, width, height);
        dg.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
        break;
      case 1:
        g.setClip(drawX, drawY, width, height);
        dg.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - height), 0, 16384);
        break;
      case 2:
        g.setClip(drawX, drawY, width, height);
        dg.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - srcY, 0, 8192);
        break;
      case 3:
        g.setClip(drawX, drawY, width, height);
        dg.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - (image.getHeight() - srcY - height), 0, 180);
        break;
      case 4:
        g.setClip(drawX, drawY, height, width);
        dg.drawImage(image, drawX - srcY, drawY - srcX, 0, 8462);
        break;
      case 5:
        g.setClip(drawX, drawY, height, width);
        dg.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - srcX, 0, 270);
        break;
      case 6:
        g.setClip(drawX, drawY, height, width);
        dg.drawImage(image, drawX - srcY, drawY - (image.getWidth() - srcX - width), 0, 90);
        break;
      case 7:
        g.setClip(drawX, drawY, height, width);
        dg.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - (image.getWidth() - srcX - width), 0, 8282);
        break;
      default:
        g.setClip(drawX, drawY, width, height);
        dg.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
    }

    // Restores the previous clip's width and height, placed at the origin.
    g.setClip(0, 0, clipWidth, clipHeight);
  }

  /**
   * Anchors are sums of Graphics constants: 3 is HCENTER|VCENTER and 40 is RIGHT|BOTTOM. The box
   * is shifted back by half or all of its size, and unlisted values such as 0 or 20 (TOP|LEFT)
   * give no shift.
   */
  private static int[] anchorOffset(int anchor, int width, int height) {
    int dx = 0;
    int dy = 0;
    switch(anchor) {
      case 3:
        dx = width >> 1;
        dy = height >> 1;
        break;
      case 6:
        dy = height >> 1;
        break;
      case 10:
        dx = width;
        dy = height >> 1;
        break;
      case 17:
        dx = width >> 1;
        break;
      case 24:
        dx = width;
        break;
      case 33:
        dx = width >> 1;
        dy = height;
        break;
      case 36:
        dy = height;
        break;
      case 40:
        dx = width;
        dy = height;
    }

    return new int[]{-dx, -dy};
  }

  /**
   * With force set, even the running animation restarts at step 0. loopEnded is cleared so waiting
   * logic needs a full new loop.
   */
  private static void setAnimation(Sprite sprite, int animation, boolean force) {
    if(animation != sprite.animationState[1] || force) {
      sprite.animationState[1] = animation;
      sprite.animationState[2] = 0;
      sprite.animationState[3] = 0;
      // The first frame is the low byte of step 0's entry, as frameAt reads it.
      sprite.animationState[0] = getSpriteData(sprite.frameData).animations[sprite.animationState[1]][sprite.animationState[2] << 1] & 255;
      sprite.loopEnded = false;
    }

  }

  private void unlockFullVersion() {
    this.fullVersion = true;
    this.saveSms();
  }

  /**
   * Grants the purchase chosen in startSms. -1 or any value outside 0 to 3 does nothing.
   */
  private void applyPurchase(int purchase) {
    switch(purchase) {
      case 0:
        this.unlockFullVersion();
        break;
      case 1:
        this.buyWeaponUpgrade();
        return;
      case 2:
        this.buyDoubleShot();
        return;
      case 3:
        this.buyShield();
        return;
    }

  }

  /**
   * player is null outside a level, and then only the stored value changes.
   */
  private void buyDoubleShot() {
    this.maxShots = 2;
    if(this.player != null) {
      this.player.maxShots = this.maxShots;
    }

    this.saveSms();
  }

  private void buyWeaponUpgrade() {
    if(this.weaponLevel < 2) {
      ++this.weaponLevel;
      this.player.weaponLevel = this.weaponLevel;
      this.setAction(this.player, 0);
      this.saveSms();
    }

  }

  /**
   * Not stored: the shield lasts until enterScreen clears permanentShield at the next level.
   */
  private void buyShield() {
    this.permanentShield = true;
    this.shieldSprite.hidden = false;
  }

  /**
   * Record 1 holds boolean fullVersion, int maxShots and int weaponLevel, in the order that
   * loadSms reads them back.
   */
  private void saveSms() {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(output);
      data.writeBoolean(this.fullVersion);
      data.writeInt(this.maxShots);
      data.writeInt(this.weaponLevel);
      RecordStore store;
      // Replaces record 1 when the store has records and adds one otherwise; the first record
      // added to a new store gets id 1.
      if((store = RecordStore.openRecordStore("Tanke_SMS", true)).getNumRecords() > 0) {
        store.setRecord(1, output.toByteArray(), 0, output.toByteArray().length);
      } else {
        store.addRecord(output.toByteArray(), 0, output.toByteArray().length);
      }

      data.close();
      store.closeRecordStore();
    } catch (Exception e) {
    }

  }

  /**
   * Without a stored record the field defaults stay (one shot, weapon level 0, no full version).
   * Errors are ignored.
   */
  private void loadSms() {
    try {
      RecordStore store;
      if((store = RecordStore.openRecordStore("Tanke_SMS", true)).getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream input = new ByteArrayInputStream(record);
        DataInputStream data = new DataInputStream(input);
        this.fullVersion = data.readBoolean();
        this.maxShots = data.readInt();
        this.weaponLevel = data.readInt();
        data.close();
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }

  }

  /**
   * smsReturnState is taken before state changes to 18, so closeSms returns to the screen that
   * opened the purchase.
   */
  private void startSms(String code, int purchase) {
    this.selectSmsItem(code);
    this.smsLines = wordWrap(this.currentMessage(), screenWidth - 10, FONT);
    this.pendingPurchase = purchase;
    smsState = 0;
    smsReturnState = state;
    state = 18;
  }

  private void closeSms() {
    this.smsLines = null;
    state = smsReturnState;
    smsReturnState = -1;
    smsState = -1;
  }

  /**
   * Codes pick message type 0 to 3 and how many messages to send: three for "0001", one for the
   * others. smsResult 5 marks that nothing has been sent yet.
   */
  private void selectSmsItem(String code) {
    this.smsResult = 5;
    if(code.compareTo("0001") == 0) {
      this.smsType = 0;
      this.smsIndex = 0;
      this.smsCount = 3;
    } else if(code.compareTo("0002") == 0) {
      this.smsType = 1;
      this.smsIndex = 0;
      this.smsCount = 1;
    } else if(code.compareTo("0003") == 0) {
      this.smsType = 2;
      this.smsIndex = 0;
      this.smsCount = 1;
    } else if(code.compareTo("0004") == 0) {
      this.smsType = 3;
      this.smsIndex = 0;
      this.smsCount = 1;
    }

  }

  private String currentMessage() {
    return this.smsTexts[this.smsType][this.smsIndex];
  }

  /**
   * On success smsIndex moves to the next text. smsDone is set once smsIndex reaches smsCount, for
   * example on the third successful send of type 0.
   */
  private void sendSms() {
    if(sendMessage("10600000", "000")) {
      this.smsResult = 10;
      ++this.smsIndex;
      if(this.smsIndex >= this.smsCount) {
        this.smsDone = true;
        return;
      }
    } else {
      this.smsDone = false;
      this.smsResult = -1;
    }

  }

  private static boolean sendMessage(String number, String text) {
    if(Runtime.getRuntime().totalMemory() == 8000000L) {
      return false;
    }

    Connection connection = null;
    boolean ok = true;

    try {
      String address = "sms://" + number;
      MessageConnection messageConnection = (MessageConnection)MessageOpener.open(address);
      connection = messageConnection;
      TextMessage message = (TextMessage)messageConnection.newMessage("text");
      message.setAddress(address);
      message.setPayloadText(text);
      messageConnection.send(message);
    } catch (Throwable e) {
      ok = false;
    }

    if(connection != null) {
      try {
        connection.close();
        return ok;
      } catch (Exception e) {
        return false;
      }
    }

    return false;
  }
}
