/*
 * Runs the startup sequence as a small stage machine: a first splash, then an extra full-screen
 * image when the More-Games property is set, then a second splash, a language picker when one is
 * needed, and a prompt that hands over to MenuScreen. The stages go 1, then 5 if the property is
 * set, then 2, then 3 if needed, then 4. update moves the timed stages on every 3000 ms. handleKey
 * drives the picker and the final prompt. paint draws the current stage on a fixed 128x160 area,
 * using gameScreen images 3 and 4, which are loaded here before the stages that draw them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScreen extends BaseScreen {
   /**
    * Read once in init; a non-null value is the only thing that sends stage 1 to stage 5 instead
    * of stage 2.
    */
   public static String moreGamesUrl;
   /**
    * Stage codes as paint uses them: 1 first splash, 5 extra image, 2 second splash and language
    * check, 3 language picker, 4 start prompt.
    */
   public byte stage = 1;
   private static Image moreImage;
   /**
    * -1 means the timer has not started; update starts it on the first tick that runs.
    */
   private long timerStart = -1L;
   private long lastTick;
   /**
    * Raised by update once 3000 ms have passed since timerStart; stages 1 and 5 clear it when they
    * move on.
    */
   private boolean timeoutFired = false;

   protected final void init() {
      moreGamesUrl = ObrSW.game.getAppProperty("More-Games");
      this.stage = 1;

      try {
         // Loads the image that stage 1 paints; a failed load is ignored.
         ObrSW.game.gameScreen.images[3] = Image.createImage(GameScreen.imagePaths[3]);
      } catch (Exception e) {
      }

   }

   protected final void onShowChanged(boolean hidden) {
   }

   protected final void update() {
      // Stages 1, 2 and 5 only tick while ObrSW.inBackground is false, so the splash timers pause
      // while the app is hidden; stages 3 and 4 run the block either way.
      if(this.stage != 1 && this.stage != 2 && this.stage != 5 || !ObrSW.inBackground) {
         if(this.timerStart == -1L) {
            this.timerStart = System.currentTimeMillis();
         }

         this.lastTick = System.currentTimeMillis();
         // The timer restarts each time it fires, so the flag rises every 3000 ms; e.g. with
         // timerStart 1000, a tick at 4000 fires and the next count starts from 4000.
         if(this.lastTick - this.timerStart >= 3000L) {
            this.timerStart = System.currentTimeMillis();
            this.timeoutFired = true;
         }

         switch(this.stage) {
         case 1:
            if(this.timeoutFired) {
               if(moreGamesUrl != null) {
                  this.stage = 5;

                  try {
                     // Loaded only on this path, so the image is held just while stage 5 is shown;
                     // a failed load leaves moreImage null.
                     moreImage = Image.createImage("/moreImg.png");
                  } catch (Exception e) {
                  }
               } else {
                  this.stage = 2;
               }

               // Restarting the timer and clearing the flag gives the next stage its own full 3000
               // ms.
               this.timerStart = System.currentTimeMillis();
               this.timeoutFired = false;
               ObrSW.game.canvas.flush();
            }
            break;
         case 2:
            if(this.timeoutFired) {
               // -1 means no language has been saved. Several languages with none saved open the
               // picker; a single language always uses glyph set 0; otherwise the saved choice
               // loads without asking.
               int savedLanguage = GameScreen.loadLanguage();
               if(ObrSW.game.font.getLanguageNames().length > 1 && savedLanguage == -1) {
                  this.stage = 3;
               } else {
                  if(ObrSW.game.font.getLanguageNames().length == 1) {
                     ObrSW.game.font.loadGlyphData(0);
                  } else {
                     ObrSW.game.font.loadGlyphData(savedLanguage);
                     GameScreen.language = savedLanguage;
                  }

                  this.stage = 4;
               }
            }
            break;
         case 5:
            if(this.timeoutFired) {
               // Drops the extra image and asks for a collection before loading image 4, which
               // stage 2 and later stages draw.
               moreImage = null;
               System.gc();
               this.stage = 2;

               try {
                  ObrSW.game.gameScreen.images[4] = Image.createImage(GameScreen.imagePaths[4]);
               } catch (Exception e) {
               }

               this.timerStart = System.currentTimeMillis();
               this.timeoutFired = false;
            }
         }

      }
   }

   protected final void handleKey(int keyCode) {
      int action = 0;
      // Key codes -6 and -7 skip getGameAction, so action stays 0 for them; a lookup that throws
      // also leaves 0.
      if(keyCode != -6 && keyCode != -7) {
         try {
            action = ObrSW.game.canvas.getGameAction(keyCode);
         } catch (Exception e) {
            action = 0;
         }
      }

      this.lastTick = System.currentTimeMillis();
      if(this.stage == 4) {
         // The left key or fire starts with music; either way a new MenuScreen replaces this
         // screen.
         if(keyCode == -6 || action == Canvas.FIRE || keyCode == -7) {
            // the right soft key starts without music
            if(keyCode == -7) {
               ObrSW.game.gameScreen.musicOn = false;
            } else {
               ObrSW.game.gameScreen.musicOn = true;
               ObrSW.game.gameScreen.playMusic((byte)0, true);
            }

            ObrSW.game.screen = new MenuScreen();
            this.timeoutFired = false;
            ObrSW.game.canvas.flush();
         }
      } else if(this.stage == 3) {
         switch(action) {
         case Canvas.UP:
            if(GameScreen.languageIndex > 0) {
               GameScreen.languageIndex--;
            }
            break;
         case Canvas.DOWN:
            if(GameScreen.languageIndex < ObrSW.game.font.getLanguageNames().length - 1) {
               GameScreen.languageIndex++;
            }
            break;
         case Canvas.FIRE:
            // Fire is rewritten to -6 so it takes the confirm branch below.
            keyCode = -6;
         }

         if(keyCode == -6 || keyCode == -7) {
            if(keyCode == -6) {
               GameScreen.saveLanguage();
               ObrSW.game.font.loadGlyphData(GameScreen.languageIndex);
               GameScreen.language = GameScreen.languageIndex;
               this.stage = 4;
            } else {
               // In the picker, -7 quits the application instead of choosing a language.
               ObrSW.game.notifyDestroyed();
            }
         }
      }

   }

   protected final void paint(Graphics g) {
      BitmapFont font = ObrSW.game.font;
      if(this.stage == 1) {
         // Fills the whole 128x160 area with a solid colour behind image 3.
         g.setColor(3684448);
         g.fillRect(0, 0, 128, 160);
         ObrSW.game.gameScreen.drawImage(g, (byte)3, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if(this.stage == 2) {
         g.setColor(16777215);
         g.fillRect(0, 0, 128, 160);
         ObrSW.game.gameScreen.drawImage(g, (byte)4, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if(this.stage == 3) {
         GameScreen.drawListPicker(g, GameScreen.languageIndex, false);
      } else if(this.stage == 5) {
         g.setClip(0, 0, 128, 160);
         g.drawImage(moreImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if(this.stage == 4) {
         ObrSW.game.gameScreen.drawImage(g, (byte)4, 0, 0, Graphics.TOP | Graphics.LEFT);
         font.activeSet = 1;
         // Selects font set 1 and calls wrapOptions before drawPopup; MenuScreen calls the same
         // pair for its popups.
         ObrSW.game.gameScreen.wrapOptions(3, 1, 108);
         ObrSW.game.gameScreen.drawPopup(g, 84, 83);
      }

   }
}
