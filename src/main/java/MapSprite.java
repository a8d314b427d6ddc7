/*
 * Game objects placed on a 16-pixel grid that draw themselves relative to a camera, react to the
 * player each tick, and remove themselves from game.mapSprites when collected, finished or
 * dismissed. The constructor fixes image and box by type, and paint, drawHint and update branch on
 * that same type. Collision tests work in world pixels, adding game.viewX and game.viewY to the
 * player's screen position, and compare centre distances with half the summed box sizes. Type 9
 * runs a landing, carrying and 400 ms cooldown cycle; types 10 to 13 fire game events once the
 * player stands near them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object placed on a tile grid. The type chosen at construction fixes its image, box size
 * and behaviour in paint and update. Types 0 and 3 have no image of their own and are drawn from
 * the player's frame tables. Type 5 and unlisted types keep a null image and zero size and are
 * skipped by paint and update.
 */
public class MapSprite {
   /**
    * Set only in the constructor, so a sprite never changes behaviour after creation.
    */
   protected int type;
   /**
    * Cleared by releaseReferences; after that, paint and update for types that touch player or
    * game must not be called.
    */
   protected Player2 player;
   protected GameCanvas game;
   protected int tileX;
   protected int tileY;
   /**
    * World-pixel centre; platforms move these while tileX and tileY stay as the centre of their
    * travel range.
    */
   protected int pixelX;
   protected int pixelY;
   /**
    * Box used both for the camera visibility test and for overlap tests with the player.
    */
   protected int width;
   protected int height;
   /**
    * For types 0 and 3 it is passed to player.paintAt; for platforms 0 moves toward larger
    * coordinates and 1 toward smaller; for types 10 to 13 zero draws unflipped and any other value
    * draws mirrored.
    */
   protected int direction;
   /**
    * Platforms use 0 free, 1 carrying and 2 cooldown; types 10 to 13 use 0 waiting and 1
    * triggered; type 15 stays 0 until collected and then counts paints.
    */
   protected int state;
   protected int frame;
   /**
    * Type 9 moves horizontally when this is 0 and vertically otherwise; type 15 uses it to pick a
    * layout in drawHint.
    */
   protected int kind;
   protected Image image;
   /**
    * Time in milliseconds at which a platform entered cooldown state 2.
    */
   protected long stateTime;

   /**
    * Row comes before column. Example: y 3, x 5 gives pixelY 3*16+8 = 56 and pixelX 5*16+8 = 88.
    * Only types 0, 9 and 15 read subType or param.
    */
   public MapSprite(GameCanvas game, Player2 player, int y, int x, int type, int subType, int param) {
      this.game = game;
      this.player = player;
      this.tileY = y;
      this.tileX = x;
      // tiles are 16 pixels; the sprite sits at the tile centre
      this.pixelY = y * 16 + 16 / 2;
      this.pixelX = x * 16 + 16 / 2;
      this.type = type;
      switch(this.type) {
      case 0:
         this.image = null;
         this.width = 16;
         this.height = 17;
         this.direction = subType;
         // For types 0 and 3, state is a row index into player.frameMap, so it must name a valid
         // animation row there.
         this.state = 30;
         break;
      case 1:
         this.image = GameCanvas.loadImage("/fu.png");
         this.width = 23;
         this.height = 22;
         break;
      case 2:
         this.image = GameCanvas.loadImage("/xie.png");
         this.width = 25;
         this.height = 25;
         break;
      case 3:
         this.image = null;
         this.width = 33;
         this.height = 37;
         this.state = 28;
         break;
      case 4:
         this.image = GameCanvas.loadImage("/v10.png");
         this.width = 16;
         this.height = 19;
         break;
      case 6:
         this.image = GameCanvas.loadImage("/v6.png");
         this.width = 20;
         this.height = 17;
         break;
      case 7:
         this.image = GameCanvas.loadImage("/v7.png");
         this.width = 23;
         this.height = 18;
         break;
      case 8:
         this.image = GameCanvas.loadImage("/v8.png");
         this.width = 18;
         this.height = 17;
         break;
      case 9:
         this.image = GameCanvas.loadImage("/v9.png");
         this.width = 32;
         this.height = 16;
         this.kind = subType;
         this.direction = param;
         break;
      case 10:
         this.image = GameCanvas.loadImage("/n10.png");
         this.width = 29;
         this.height = 55;
         break;
      case 11:
         this.image = GameCanvas.loadImage("/n11.png");
         this.width = 35;
         this.height = 55;
         // Only the starting value; update recomputes direction from player.facing on every tick.
         this.direction = 1;
         break;
      case 12:
         this.image = GameCanvas.loadImage("/n12.png");
         this.width = 48;
         this.height = 48;
         break;
      case 13:
         this.image = GameCanvas.loadImage("/n13.png");
         this.width = 38;
         this.height = 52;
         break;
      case 14:
         this.image = GameCanvas.loadImage("/v61.png");
         this.width = 22;
         this.height = 20;
         break;
      case 15:
         this.image = GameCanvas.loadImage("/num.png");
         this.width = 50;
         this.height = 12;
         this.kind = subType;
         break;
      default:
         break;
      }

   }

   /**
    * camX and camY are the world position of the view's top-left. A sprite is drawn while its
    * centre lies within its own size of a 176 by 208 view; with width 23 and camX 100 it shows for
    * 77 < pixelX < 299.
    */
   public void paint(Graphics g, int camX, int camY) {
      switch(this.type) {
      case 0:
      case 3:
         if (this.pixelX > camX - this.width && this.pixelX < camX + 176 + this.width && this.pixelY > camY - this.height && this.pixelY < camY + 208 + this.height) {
            this.player.paintAt(g, this.pixelX - camX, this.pixelY - camY, this.direction, this.state, this.frame);
         }
         break;
      case 1:
      case 2:
      case 4:
      case 9:
      case 14:
         if (this.pixelX > camX - this.width && this.pixelX < camX + 176 + this.width && this.pixelY > camY - this.height && this.pixelY < camY + 208 + this.height) {
            // Top-left on screen is the centre minus half the box. Example: pixelX 88, camX 0,
            // width 23 gives 88-11 = 77.
            int srcX = this.pixelX - camX - this.width / 2;
            int srcY = this.pixelY - camY - this.height / 2;
            // The clip stays set after this call, so later drawing on g has to set its own clip.
            g.setClip(srcX, srcY, this.width, this.height);
            g.drawImage(this.image, srcX, srcY, 0);
         }
         break;
      case 6:
      case 7:
      case 8:
         if (this.pixelX > camX - this.width && this.pixelX < camX + 176 + this.width && this.pixelY > camY - this.height && this.pixelY < camY + 208 + this.height) {
            int srcX = this.pixelX - camX - this.width / 2;
            int srcY = this.pixelY - camY - this.height / 2;
            g.setClip(srcX, srcY, this.width, this.height);
            // The image is a horizontal strip of frames; shifting it left by frame*width brings
            // that cell into the clip. Frame 2 with width 20 draws the image 40 pixels left,
            // showing columns 40 to 59.
            g.drawImage(this.image, srcX - this.frame * this.width, srcY, 0);
         }
         break;
      case 10:
      case 11:
      case 12:
      case 13:
         if (this.pixelX > camX - this.width && this.pixelX < camX + 176 + this.width && this.pixelY > camY - this.height && this.pixelY < camY + 208 + this.height) {
            int drawX = this.pixelX - camX - this.width / 2;
            // Using the full height puts the bottom edge at pixelY. Example: pixelY 56, camY 0,
            // height 55 gives drawY 1.
            int drawY = this.pixelY - camY - this.height;
            if (this.direction == 0) {
               g.setClip(drawX, drawY, this.width, this.height);
               g.drawImage(this.image, drawX, drawY, 0);
               // Leaves the switch so the mirrored draw below is skipped.
               break;
            }

            // mirrored horizontally
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(drawX, drawY, this.width, this.height);
            dg.drawImage(this.image, drawX, drawY, 0, DirectGraphics.FLIP_HORIZONTAL);
         }
         break;
      case 15: {
         int sliceH = 8;
         // Before collection the sprite is neither drawn nor counted down.
         if (this.state == 0) {
            break;
         }

         // After pickup, each paint advances state. On the 26th paint (pre-increment value 26) the
         // object is removed from game.mapSprites, and that frame is still drawn.
         if (this.state++ > 25) {
            this.game.mapSprites.removeElement(this);
         }

         // The margin is 8 pixels on the left, right and top, but the full height below the view.
         if (this.pixelX > camX - sliceH && this.pixelX < camX + 176 + sliceH && this.pixelY > camY - sliceH && this.pixelY < camY + 208 + this.height) {
            this.drawHint(g, camX, camY);
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Draws pieces of the sheet by setting a clip window and shifting the image up so a different
    * band falls inside it. scrX is the centre minus half the 8-pixel slice.
    */
   public void drawHint(Graphics g, int camX, int camY) {
      int sliceH = 8;
      int scrX = this.pixelX - camX - sliceH / 2;
      int scrY = this.pixelY - camY - this.height / 2;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // checkPickup cycles frame through 0, 1 and 2, so this layout shows one tick in three. Kinds
      // 2 and 3 draw nothing on the other two frames, which makes them blink.
      if (this.frame == 0) {
         switch(this.kind) {
         case 0:
            g.setClip(scrX - 4, scrY - 2, 16, 16);
            g.drawImage(this.image, scrX - 4, scrY - 2 - 37, 0);
            g.setClip(scrX, scrY, sliceH, this.height);
            g.drawImage(this.image, scrX, scrY, 0);
            g.setClip(scrX - 16, scrY - 3, 16, 18);
            // Kind 0 draws this side piece mirrored to the left of the slice, while kind 1 draws
            // it unflipped to the right.
            dg.drawImage(this.image, scrX - 16, scrY - 3 - 53, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;
         case 1:
            g.setClip(scrX - 4, scrY - 2, 16, 16);
            g.drawImage(this.image, scrX - 4, scrY - 2 - 37, 0);
            g.setClip(scrX, scrY, sliceH, this.height);
            // Shifting the image left by one slice shows its second 8-pixel column instead of the
            // first.
            g.drawImage(this.image, scrX - sliceH, scrY, 0);
            g.setClip(scrX + sliceH, scrY - 3, 16, 22);
            g.drawImage(this.image, scrX + sliceH, scrY - 3 - 53, 0);
            break;
         case 2:
            g.setClip(scrX, scrY, 16, 13);
            g.drawImage(this.image, scrX, scrY - this.height * 2, 0);
            break;
         case 3:
            g.setClip(scrX, scrY, 16, 13);
            // Same band as kind 2, drawn mirrored.
            dg.drawImage(this.image, scrX, scrY - this.height * 2, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;
         default:
            break;
         }
      } else {
         switch(this.kind) {
         case 0:
            g.setClip(scrX - 4, scrY - 2, 16, 16);
            g.drawImage(this.image, scrX - 4, scrY - 2 - 37, 0);
            g.setClip(scrX, scrY, sliceH, this.height);
            g.drawImage(this.image, scrX, scrY - this.height, 0);
            break;
         case 1:
            g.setClip(scrX - 4, scrY - 2, 16, 16);
            g.drawImage(this.image, scrX - 4, scrY - 2 - 37, 0);
            g.setClip(scrX, scrY, sliceH, this.height);
            g.drawImage(this.image, scrX - sliceH, scrY - this.height, 0);
            break;
         default:
            break;
         }
      }

   }

   public void update() {
      switch(this.type) {
      case 0:
         // The current frame is passed before frame advances, so frames 0 to length-1 of the row
         // are each used once. With a row of length 5, the sprite is removed on the tick where
         // frame becomes 5.
         this.player.damageSprites(this.direction, this.state, this.frame, this.pixelX, this.pixelY);
         ++this.frame;
         if (this.frame >= this.player.frameMap[this.state].length) {
            this.game.mapSprites.removeElement(this);
         }
         break;
      case 1:
      case 2:
      case 4:
      case 6:
      case 7:
      case 8:
      case 14:
      case 15:
         this.checkPickup();
         break;
      case 3:
         // Nothing advances frame for type 3, so the test always uses the hitbox of the first
         // frame of its row.
         if (this.player.overlaps(this.direction, this.player.hitBoxes[this.player.frameMap[this.state][this.frame]], this.pixelX, this.pixelY)) {
            // Removal happens on the same tick; event 38 fires only while events[14] is unset.
            ++this.player.ammo[1];
            this.game.mapSprites.removeElement(this);
            if (!this.game.events[14]) {
               this.game.setEvent(38);
            }
         }
         break;
      case 9:
         if (this.kind == 0) {
            this.updateHorizontal();
            break;
         }

         this.updateVertical();
         break;
      case 10:
      case 11:
      case 12:
      case 13:
         // Turns the sprite toward the player: facing 0 gives 1 (mirrored), any other facing gives
         // 0.
         this.direction = this.player.facing == 0 ? 1 : 0;
         switch(this.state) {
         case 0:
            // Requires the same tile row and at most four columns of distance. With tileX 10,
            // columns 6 to 14 qualify.
            if (!this.player.isActiveState() || this.player.tileRow != this.tileY || Math.abs(this.player.tileCol - this.tileX) > 4) {
               return;
            }

            // Runs before the type check, so for type 10 outside stages 3 and 5 state stays 0 and
            // this repeats on every tick while the player is in range.
            this.player.setState(0);
            switch(this.type) {
            case 10:
               if (this.game.stage == 5) {
                  this.game.setEvent(13);
                  this.state = 1;
                  return;
               }

               if (this.game.stage == 3) {
                  this.game.setEvent(4);
                  this.state = 1;
                  return;
               }
               break;
            case 11:
               // The first meeting fires event 0 and the second fires event 40, setting events[10]
               // here; later meetings only move to state 1.
               if (!this.game.events[0]) {
                  this.game.setEvent(0);
                  this.state = 1;
                  return;
               }

               if (!this.game.events[10]) {
                  this.game.events[10] = true;
                  this.game.setEvent(40);
                  this.state = 1;
                  return;
               }

               this.state = 1;
               return;
            case 12:
               this.game.setEvent(6);
               this.state = 1;
               return;
            case 13:
               if (this.game.stage == 8) {
                  this.game.setEvent(20);
               } else if (this.game.stage == 10) {
                  this.game.setEvent(44);
               } else if (this.game.stage == 11) {
                  this.game.setEvent(43);
               }

               // Reached in every stage, including stages that fire no event.
               this.state = 1;
               break;
            default:
               break;
            }

            return;
         case 1:
            // The sprite stays while game.subState is 4 and is removed on the first update after
            // it changes.
            if (this.game.subState != 4) {
               this.game.mapSprites.removeElement(this);
            }
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   protected void releaseReferences() {
      this.player = null;
      this.game = null;
      this.image = null;
   }

   // platform moving left and right within 32 pixels of its tile, carrying the player
   public void updateHorizontal() {
      switch(this.state) {
      case 0:
         switch(this.direction) {
         case 0:
            // Moves 2 pixels per tick between the centre minus 32 and plus 32. Example: tileX 5
            // has centre 88, so it runs from 56 to 120; even steps from an even centre land
            // exactly on both bounds.
            this.pixelX += 2;
            if (this.pixelX >= this.tileX * 16 + 16 / 2 + 32) {
               this.direction = 1;
            }
            break;
         case 1:
            this.pixelX -= 2;
            if (this.pixelX <= this.tileX * 16 + 16 / 2 - 32) {
               this.direction = 0;
            }
            break;
         default:
            break;
         }

         // Landing is checked only while the player is in state 6, 7, 25 or 26. The doubled
         // box height catches a player moving fast vertically.
         if (this.player.state == 6 || this.player.state == 7 || this.player.state == 25
            || this.player.state == 26) {
            int plW = this.player.boxW;
            int plH = this.player.boxH * 2;
            // posX plus game.viewX converts the player's screen position to world pixels before
            // comparing centres.
            int pdX = Math.abs(this.player.posX + this.game.viewX - this.pixelX);
            int pdY = Math.abs(this.player.posY + this.game.viewY - this.pixelY);
            if (pdX <= (plW + this.width) / 2 && pdY <= (plH + this.height) / 2) {
               // Snaps the player's y to the platform, converted back to screen coordinates, and
               // sets disabled; powered players go to state 27, others to 8.
               this.player.posY = this.pixelY - this.game.viewY;
               this.player.disabled = true;
               if (this.player.powered) {
                  this.player.setState(27);
               } else {
                  this.player.setState(8);
               }

               this.state = 1;
            }
         }
         break;
      case 1:
         switch(this.direction) {
         case 0:
            this.pixelX += 2;
            // The player is shifted by the same 2 pixels so it rides along with the platform.
            this.player.moveRight(2);
            if (this.pixelX >= this.tileX * 16 + 16 / 2 + 32) {
               this.direction = 1;
            }
            break;
         case 1:
            this.pixelX -= 2;
            this.player.moveLeft(2);
            if (this.pixelX <= this.tileX * 16 + 16 / 2 - 32) {
               this.direction = 0;
            }
            break;
         default:
            break;
         }

         // The ride ends at once if the player enters state 6, 7, 25 or 26; otherwise it ends when
         // the boxes stop overlapping, this time with the undoubled height.
         if (this.player.state != 6 && this.player.state != 7 && this.player.state != 25
            && this.player.state != 26) {
            int plW = this.player.boxW;
            int plH = this.player.boxH;
            int pdX = Math.abs(this.player.posX + this.game.viewX - this.pixelX);
            int pdY = Math.abs(this.player.posY + this.game.viewY - this.pixelY);
            if (pdX > (plW + this.width) / 2 || pdY > (plH + this.height) / 2) {
               this.player.disabled = false;
               this.state = 2;
               this.stateTime = System.currentTimeMillis();
            }
         } else {
            this.state = 2;
            this.player.disabled = false;
            this.stateTime = System.currentTimeMillis();
         }
         break;
      case 2:
         switch(this.direction) {
         case 0:
            this.pixelX += 2;
            if (this.pixelX >= this.tileX * 16 + 16 / 2 + 32) {
               this.direction = 1;
            }
            break;
         case 1:
            this.pixelX -= 2;
            if (this.pixelX <= this.tileX * 16 + 16 / 2 - 32) {
               this.direction = 0;
            }
            break;
         default:
            break;
         }

         // The platform keeps moving during cooldown, but landing is not checked until more than
         // 400 ms have passed.
         if (System.currentTimeMillis() - this.stateTime > 400L) {
            this.state = 0;
         }
         break;
      default:
         break;
      }

   }

   // platform moving up and down within four tiles, carrying the player
   public void updateVertical() {
      switch(this.state) {
      case 0:
         switch(this.direction) {
         case 0:
            // Direction 0 moves down, since pixelY grows. Travel spans four tiles either side of
            // the centre; tileY 3 gives centre 56 and bounds -8 and 120.
            this.pixelY += 2;
            if (this.pixelY >= this.tileY * 16 + 16 / 2 + 16 * 4) {
               this.direction = 1;
            }
            break;
         case 1:
            this.pixelY -= 2;
            if (this.pixelY <= this.tileY * 16 + 16 / 2 - 16 * 4) {
               this.direction = 0;
            }
            break;
         default:
            break;
         }

         if (this.player.state == 6 || this.player.state == 7 || this.player.state == 25
            || this.player.state == 26) {
            int plW = this.player.boxW;
            int plH = this.player.boxH * 2;
            int pdX = Math.abs(this.player.posX + this.game.viewX - this.pixelX);
            int pdY = Math.abs(this.player.posY + this.game.viewY - this.pixelY);
            if (pdX <= (plW + this.width) / 2 && pdY <= (plH + this.height) / 2) {
               this.player.posY = this.pixelY - this.game.viewY;
               this.player.disabled = true;
               if (this.player.powered) {
                  this.player.setState(27);
               } else {
                  this.player.setState(8);
               }

               this.state = 1;
            }
         }
         break;
      case 1:
         switch(this.direction) {
         case 0:
            this.pixelY += 2;
            // Moves the player with the platform, as in the horizontal case.
            this.player.moveDown(2);
            if (this.pixelY >= this.tileY * 16 + 16 / 2 + 16 * 4) {
               this.direction = 1;
            }
            break;
         case 1:
            this.pixelY -= 2;
            this.player.moveUp(2);
            if (this.pixelY <= this.tileY * 16 + 16 / 2 - 16 * 4) {
               this.direction = 0;
            }
            break;
         default:
            break;
         }

         if (this.player.state != 6 && this.player.state != 7 && this.player.state != 25
            && this.player.state != 26) {
            int plW = this.player.boxW;
            int plH = this.player.boxH;
            int pdX = Math.abs(this.player.posX + this.game.viewX - this.pixelX);
            int pdY = Math.abs(this.player.posY + this.game.viewY - this.pixelY);
            if (pdX > (plW + this.width) / 2 || pdY > (plH + this.height) / 2) {
               this.player.disabled = false;
               this.state = 2;
               this.stateTime = System.currentTimeMillis();
            }
         } else {
            this.state = 2;
            this.player.disabled = false;
            this.stateTime = System.currentTimeMillis();
         }
         break;
      case 2:
         switch(this.direction) {
         case 0:
            this.pixelY += 2;
            if (this.pixelY >= this.tileY * 16 + 16 / 2 + 16 * 4) {
               this.direction = 1;
            }
            break;
         case 1:
            this.pixelY -= 2;
            if (this.pixelY <= this.tileY * 16 + 16 / 2 - 16 * 4) {
               this.direction = 0;
            }
            break;
         default:
            break;
         }

         if (System.currentTimeMillis() - this.stateTime > 400L) {
            this.state = 0;
         }
         break;
      default:
         break;
      }

   }

   public void checkPickup() {
      ++this.frame;
      // Types 6, 7 and 8 cycle frames 0..2, while 1, 2, 4 and 14 stay on frame 0. Type 15 also
      // cycles, which drives its blinking in drawHint.
      if (this.type != 1 && this.type != 2 && this.type != 4 && this.type != 14) {
         if (this.frame > 2) {
            this.frame = 0;
         }
      } else {
         this.frame = 0;
      }

      // Looks up the hitbox for the player's current animation state and frame; index 0 and 2 are
      // its x bounds, 1 and 3 its y bounds.
      int slot = this.player.frameMap[this.player.state][this.player.frame];
      int[] hb = this.player.hitBoxes[slot];
      int pWX;
      // With facing 0 the box is offset from the left; otherwise it is mirrored around posX, so
      // the left edge comes from hb[2].
      if (this.player.facing == 0) {
         pWX = this.player.posX - this.player.scrollX + hb[0];
      } else {
         pWX = this.player.posX + this.player.scrollX - hb[2];
      }

      int pWY = this.player.posY - this.player.scrollY + hb[1];
      int pW = hb[2] - hb[0];
      int pH = hb[3] - hb[1];
      // Compares centres in world pixels. Example: pW 10 and width 23 overlap horizontally while
      // pDX ≤ 16.
      int pDX = Math.abs(pWX + pW / 2 + this.game.viewX - this.pixelX);
      int pDY = Math.abs(pWY + pH / 2 + this.game.viewY - this.pixelY);
      if (pDX <= (pW + this.width) / 2 && pDY <= (pH + this.height) / 2) {
         switch(this.type) {
         case 1:
            this.game.mapSprites.removeElement(this);
            ++this.player.ammo[2];
            break;
         case 2:
            ++this.player.items[1];
            // The shoes flag and event 36 happen only on the first collection, while items[1]
            // rises every time.
            if (!this.game.shoesFound) {
               this.game.shoesFound = true;
               this.game.setEvent(36);
            }

            this.game.mapSprites.removeElement(this);
            break;
         case 4:
            ++this.player.ammo[3];
            // Event 37 needs events[13] unset, and event 46 fires in stage 4; both can fire on one
            // pickup.
            if (!this.game.events[13]) {
               this.game.setEvent(37);
            }

            if (this.game.stage == 4) {
               this.game.setEvent(46);
            }

            this.game.mapSprites.removeElement(this);
            break;
         case 6:
            // Types 6, 7 and 8 pass 30, 40 and 50 to addEnergy, and each calls countFruit.
            this.player.addEnergy(30);
            this.player.countFruit();
            this.game.mapSprites.removeElement(this);
            break;
         case 7:
            this.player.addEnergy(40);
            this.player.countFruit();
            this.game.mapSprites.removeElement(this);
            break;
         case 8:
            this.player.addEnergy(50);
            this.player.countFruit();
            this.game.mapSprites.removeElement(this);
            break;
         case 14:
            if (this.game.stage == 9) {
               this.game.setEvent(33);
            } else if (this.game.stage == 11) {
               // In stage 11 this spawns a type 13 sprite at row 11, column 24, that is world
               // pixels (392, 184).
               this.game.mapSprites.addElement(
                  new MapSprite(this.game, this.player, 11, 24, 13, 0, 0)
               );
            }

            this.game.mapSprites.removeElement(this);
            break;
         case 15:
            // Collection only starts the counter; paint removes the sprite later, and this method
            // keeps being called meanwhile, so frame keeps cycling for the blink.
            if (this.state == 0) {
               ++this.state;
            }
            break;
         default:
            break;
         }
      }

   }
}
