/*
 * Runs the main menu and its sub-screens as one state machine held in state, switching to
 * ConfirmScreen, GridScreen or exiting when a choice leaves the menu. handleKey moves between
 * states and the cursor. update calls wrapOptions while one of two popups is up. paint draws
 * whichever screen the state selects. Music is released on entries that leave the menu or open
 * text screens, and restarted on the ways back. onShowChanged applies the same rule when the app
 * is hidden or shown again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends BaseScreen {
   /**
    * Glyph ids drawn as the main-menu labels; the cursor in state 30 indexes this array and
    * CoordTables.menuCoords.
    */
   public static int[] mainMenuItems = new int[]{2, 3, 5, 4, 6};
   /**
    * State codes: 30 main menu, 31 options list, 40 language picker, 32 two-column name list, 34
    * and 37 popups, 35 and 36 two text pages.
    */
   public byte state;
   /**
    * Row index within the current list; every state change in handleKey that opens a list resets
    * it to 0, except the language picker, which uses languageIndex.
    */
   private int cursor = 0;

   public MenuScreen() {
   }

   protected final void init() {
      // Always opens on the main menu.
      this.state = 30;
      ObrSW.game.canvas.state = 0;
      ObrSW.game.canvas.flush();
   }

   protected final void onShowChanged(boolean hidden) {
      if(hidden) {
         if(ObrSW.game.gameScreen.musicOn) {
            ObrSW.game.gameScreen.releasePlayer();
         }
      } else if(this.state != 34 && this.state != 35 && this.state != 32 && ObrSW.game.gameScreen.musicOn) {
         ObrSW.game.gameScreen.playMusic((byte)0, true);
         return;
      }

   }

   public final void update() {
      if(this.state == 37) {
         // Each popup state gets its own wrapOptions arguments on every tick; paint draws a popup
         // for both 34 and 37.
         ObrSW.game.gameScreen.wrapOptions(0, 10, 108);
      } else {
         if(this.state == 34) {
            ObrSW.game.gameScreen.wrapOptions(1, 8, 108);
         }

      }
   }

   protected final void handleKey(int keyCode) {
      int action = 0;
      // -6 and -7 are the left and right soft keys
      if(keyCode != -6 && keyCode != -7) {
         try {
            action = ObrSW.game.canvas.getGameAction(keyCode);
         } catch (Exception e) {
            action = 0;
         }
      }

      // In the main menu, options and language picker, the left key acts as fire; in the other
      // states only the raw soft key codes below do anything.
      if(keyCode == -6 && (this.state == 30 || this.state == 31 || this.state == 40)) {
         action = Canvas.FIRE;
      }

      // -7 backs out one level: options to main menu, picker to options. Leaving the picker this
      // way keeps the language in use, because only the fire path copies languageIndex into
      // language.
      if(keyCode == -7 && this.state == 31) {
         this.state = 30;
         this.cursor = 0;
      } else if(keyCode == -7 && this.state == 40) {
         this.state = 31;
         this.cursor = 0;
      } else {
         // -7 on the main menu opens the exit popup (state 37) and returns at once.
         if(keyCode == -7 && this.state == 30) {
            this.state = 37;
            this.cursor = 0;
            return;
         }

         // Every path inside case 30 and case 31 leaves through break handled, so neither falls
         // into the next case.
         handled:
         switch(this.state) {
         case 30:
            switch(action) {
            // The main menu wraps around: up from row 0 goes to the last row, and down from the
            // last row goes to row 0.
            case Canvas.UP:
               if(this.cursor > 0) {
                  --this.cursor;
               } else {
                  this.cursor = mainMenuItems.length - 1;
               }
               break handled;
            case Canvas.DOWN:
               if(this.cursor < mainMenuItems.length - 1) {
                  ++this.cursor;
               } else {
                  this.cursor = 0;
               }
               break handled;
            case Canvas.FIRE:
               switch(this.cursor) {
               case 0:
                  // With a save present, state 34 asks first; otherwise ConfirmScreen 0 opens
                  // directly after music is released.
                  if(Settings.hasSave) {
                     this.state = 34;
                  } else {
                     ObrSW.game.gameScreen.releasePlayer();
                     ObrSW.game.screen = new ConfirmScreen((byte)0);
                  }
                  break handled;
               case 1:
                  ObrSW.game.gameScreen.releasePlayer();
                  this.state = 32;
                  break handled;
               case 2:
                  ObrSW.game.gameScreen.releasePlayer();
                  this.state = 35;
                  break handled;
               case 3:
                  ObrSW.game.gameScreen.releasePlayer();
                  // Falls into default, which breaks, so the GridScreen switch needs no break of
                  // its own.
                  ObrSW.game.screen = new GridScreen((byte)41);
               default:
                  break handled;
               case 4:
                  // After this last case, control drops out of the inner switch into the outer
                  // default, which breaks.
                  this.state = 31;
                  this.cursor = 0;
               }
            default:
               break handled;
            }
         case 31:
            switch(action) {
            // The options list does not wrap: the cursor stops at 0 and at the last index of
            // GameScreen.menuItems.
            case Canvas.UP:
               if(this.cursor > 0) {
                  --this.cursor;
               }
               break handled;
            case Canvas.DOWN:
               if(this.cursor < GameScreen.menuItems.length - 1) {
                  ++this.cursor;
               }
               break handled;
            case Canvas.FIRE:
               switch(this.cursor) {
               case 0:
                  // Toggles music and applies it at once, starting the menu track or releasing the
                  // player.
                  ObrSW.game.gameScreen.musicOn = !ObrSW.game.gameScreen.musicOn;
                  if(ObrSW.game.gameScreen.musicOn) {
                     ObrSW.game.gameScreen.playMusic((byte)0, true);
                  } else {
                     ObrSW.game.gameScreen.releasePlayer();
                  }
                  break handled;
               case 1:
                  this.state = 30;
                  this.cursor = 0;
                  break handled;
               case 2:
                  this.state = 40;
                  // The picker starts on the language now in use, and the same value is stored in
                  // cursor.
                  this.cursor = GameScreen.languageIndex = GameScreen.language;
               default:
                  break handled;
               }
            default:
               break handled;
            }
         case 32:
            // The left key here follows the same rule as the main menu's first item, but without
            // releasing music, which was already released when state 32 was entered.
            if(keyCode == -6) {
               if(Settings.hasSave) {
                  this.state = 34;
               } else {
                  ObrSW.game.screen = new ConfirmScreen((byte)0);
               }
            } else if(keyCode == -7) {
               this.state = 30;
               ObrSW.game.gameScreen.playMusic((byte)0, true);
               this.cursor = 0;
            }
            break;
         case 34:
            if(keyCode == -6) {
               // Both keys clear the save flag before leaving; the left key opens ConfirmScreen 1
               // and the right key ConfirmScreen 0.
               Settings.hasSave = false;
               ObrSW.game.screen = new ConfirmScreen((byte)1);
            } else if(keyCode == -7) {
               Settings.hasSave = false;
               ObrSW.game.screen = new ConfirmScreen((byte)0);
            }
            break;
         case 35:
            if(keyCode == -6) {
               // The left key moves from the first text page to the second; on the second page it
               // returns to the main menu with music restarted.
               this.state = 36;
            } else if(keyCode == -7) {
               this.state = 30;
               ObrSW.game.gameScreen.playMusic((byte)0, true);
               this.cursor = 0;
            }
            break;
         case 36:
            if(keyCode == -6) {
               this.state = 30;
               ObrSW.game.gameScreen.playMusic((byte)0, true);
               this.cursor = 0;
            } else if(keyCode == -7) {
               this.state = 35;
            }
            break;
         case 37:
            if(keyCode == -6) {
               // The left key exits; the right key resets gameScreen and returns to the main menu.
               ObrSW.exit();
               return;
            }

            if(keyCode == -7) {
               ObrSW.game.gameScreen.reset();
               this.state = 30;
               this.cursor = 0;
            }
            break;
         case 40:
            switch(action) {
            case Canvas.UP:
               if(GameScreen.languageIndex > 0) {
                  GameScreen.languageIndex--;
               }
               break handled;
            case Canvas.DOWN:
               if(GameScreen.languageIndex < ObrSW.game.font.getLanguageNames().length - 1) {
                  GameScreen.languageIndex++;
               }
               break handled;
            case Canvas.FIRE:
               // Confirming stores the choice, loads its glyphs and makes it current before
               // returning to options.
               GameScreen.saveLanguage();
               ObrSW.game.font.loadGlyphData(GameScreen.languageIndex);
               GameScreen.language = GameScreen.languageIndex;
               this.state = 31;
               this.cursor = 0;
               break handled;
            default:
               break handled;
            }
         }
      }

   }

   protected final void paint(Graphics g) {
      BitmapFont font = ObrSW.game.font;
      byte anchor = Graphics.TOP | Graphics.HCENTER;
      switch(this.state) {
      case 30:
      case 31:
      case 40:
         ObrSW.game.gameScreen.drawImage(g, (byte)4, 0, 0, Graphics.TOP | Graphics.LEFT);
         // The picker draws over the background and skips the soft key labels below.
         if(this.state == 40) {
            GameScreen.drawListPicker(g, GameScreen.languageIndex, true);
            return;
         }

         if(this.state == 30) {
            int count = mainMenuItems.length;

            for(int index = 0; index < count; ++index) {
               if(this.state == 30) {
                  if(index == this.cursor) {
                     // Style 0 marks the row under the cursor and style 1 marks the others, with
                     // x, y and width-like data taken from CoordTables.menuCoords rows 0 to 2.
                     ObrSW.game.gameScreen.drawButtonRow(g, CoordTables.menuCoords[0][index], CoordTables.menuCoords[1][index], CoordTables.menuCoords[2][index], anchor, (byte)0);
                  } else {
                     ObrSW.game.gameScreen.drawButtonRow(g, CoordTables.menuCoords[0][index], CoordTables.menuCoords[1][index], CoordTables.menuCoords[2][index], anchor, (byte)1);
                  }
               }

               font.activeSet = 1;
               // Each label is drawn 2 pixels below its button's y, centred on the same x.
               font.drawGlyphAt(g, mainMenuItems[index], CoordTables.menuCoords[0][index], CoordTables.menuCoords[1][index] + 2, anchor);
            }
         }

         ObrSW.game.gameScreen.drawIndexedText(g, 85, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
         // The right label uses text 87 on the main menu and text 90 in options.
         int rightTextId = 90;
         if(this.state == 30) {
            rightTextId = 87;
         }

         ObrSW.game.gameScreen.drawIndexedText(g, rightTextId, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
         // Resets the clip to the full screen before drawing the options menu, in case earlier
         // drawing narrowed it.
         g.setClip(0, 0, 128, 160);
         if(this.state == 31) {
            ObrSW.game.gameScreen.drawMenu(g, (byte)1, this.cursor, -1);
         }
         break;
      case 32:
         drawFrame(g);
         font.activeSet = 1;
         font.drawGlyphAt(g, 11, 64, 0, anchor);
         // Line spacing is the set-1 baseline plus half the space below it, since >> binds after
         // the subtraction; e.g. row height 12 and baseline 8 give 8 + (4 >> 1) = 10, so rows
         // start at y 19, 29, 39 and so on.
         int lineHeight = font.baselineAt(1) + (font.getRowHeight() - font.baselineAt(1) >> 1);

         for(byte row = 0; row < 10; ++row) {
            // Null and empty names are skipped. Column 0 is drawn at x 12 and column 1 at x 96,
            // both for rows 0 to 9.
            if(ObrSW.game.slotScreen.recordNames[0][row] != null && !"".equals(ObrSW.game.slotScreen.recordNames[0][row])) {
               font.drawString(g, BitmapFont.encodeText(ObrSW.game.slotScreen.recordNames[0][row]), 12, 19 + row * lineHeight, Graphics.TOP | Graphics.LEFT);
            }

            if(ObrSW.game.slotScreen.recordNames[1][row] != null && !"".equals(ObrSW.game.slotScreen.recordNames[1][row])) {
               font.drawString(g, BitmapFont.encodeText(ObrSW.game.slotScreen.recordNames[1][row]), 96, 19 + row * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
         }

         ObrSW.game.gameScreen.drawIndexedText(g, 88, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
         ObrSW.game.gameScreen.drawIndexedText(g, 90, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
         return;
      case 33:
      case 38:
      case 39:
      default:
         break;
      case 34:
      case 37:
         ObrSW.game.gameScreen.drawImage(g, (byte)4, 0, 0, Graphics.TOP | Graphics.LEFT);
         ObrSW.game.gameScreen.drawPopup(g, 84, 83);
         break;
      case 35:
      case 36:
         drawFrame(g);
         font.activeSet = 1;
         font.drawGlyphAt(g, 5, 64, 0, anchor);
         byte[] text = font.getGlyphData(12);
         int textAnchor = Graphics.TOP | Graphics.LEFT;
         int textX = 12;
         int leftTextId = 89;
         if(this.state == 36) {
            // The second page joins glyph text 13, the encoded ObrSW.label and glyph text 14 with
            // byte 5 between them, and centres the result at x 64 instead of left-aligning it at x
            // 12.
            text = BitmapFont.concat(BitmapFont.concat(font.getGlyphData(13), BitmapFont.encodeText(ObrSW.label), (byte)5), font.getGlyphData(14), (byte)5);
            textX = 64;
            textAnchor = Graphics.TOP | Graphics.HCENTER;
            leftTextId = 82;
         }

         // Text wraps to a width of 104 starting at y 19, inside the panel that drawFrame draws.
         GameScreen.drawWrappedText(g, text, textX, 19, 104, 0, textAnchor, -1);
         ObrSW.game.gameScreen.drawIndexedText(g, leftTextId, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
         ObrSW.game.gameScreen.drawIndexedText(g, 90, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
      }

   }

   private static void drawFrame(Graphics g) {
      // Draws the shared background for the text screens: image 4 anchored bottom-centre at (64,
      // 160), a 15-pixel top bar, then nested rounded and square rectangles forming a panel from y
      // 3 to y 128, with the innermost fill 107 by 105 pixels at (11, 13).
      ObrSW.game.gameScreen.drawImage(g, (byte)4, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
      g.setColor(4605560);
      g.fillRect(0, 0, 128, 15);
      g.setColor(9245710);
      g.fillRoundRect(1, 3, 126, 126, 5, 5);
      g.setColor(13325397);
      g.fillRoundRect(3, 5, 122, 122, 5, 5);
      g.setColor(14994505);
      g.drawRect(7, 9, 114, 112);
      g.setColor(5707579);
      g.fillRect(8, 10, 113, 111);
      g.setColor(7221072);
      g.fillRect(11, 13, 107, 105);
   }
}
