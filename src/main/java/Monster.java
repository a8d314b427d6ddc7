/*
 * Models one actor on a tile map. The constructor picks its size, ranges, stats and sprite tables
 * from a type code. update advances a state machine for that type once per tick, and paint draws
 * the current animation frame from image modules. x and y are the pixel centre in map coordinates,
 * and tileRow/tileCol are recomputed from them after each update, so the tile tests (checkContact,
 * canStrikePlayer, hasFloorAhead) compare cells with the player's. Type 0 only animates and may
 * set the player's stageCleared; type 4 waits, then runs across the view once; the other listed
 * types stand, walk, strike, react to hits and die on random choices. takeDamage pushes a monster
 * into its hit or death state, and the death and exit paths remove it from game.npcs, so game and
 * player must stay set while update is driven from outside.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {
    /**
     * Shared world: supplies tileSize, the tile map, view origin, random numbers, events and the
     * npcs and mapSprites lists this monster adds to or removes itself from.
     */
    protected GameCanvas game;
    /**
     * Target of every contact, strike and overlap test; its tileRow and tileCol are compared with
     * this monster's cell.
     */
    protected Player2 player;
    protected Image image;
    /**
     * Pixel centre in map coordinates; paint subtracts the view origin from it.
     */
    protected int x;
    protected int y;
    /**
     * Anchor shift taken off the centre before parts are placed; paintMirrored adds offsetX
     * instead, so the shift flips with the sprite.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * Distance kept from the map's left and right edges by moveLeft and moveRight.
     */
    protected int edgeMargin;
    /**
     * Index into animFrames[state]; setState resets it to 0.
     */
    protected int frame;
    /**
     * Half extents used to cull drawing, to place the hp bar and to set a type 4 entry point just
     * outside the view.
     */
    protected int halfWidth;
    protected int halfHeight;
    /**
     * Selects stats, sprite tables and which update routine runs.
     */
    protected int type;
    protected int hp;
    protected int maxHp;
    protected int damage;
    /**
     * Pixels moved per walking tick.
     */
    protected int speed;
    protected int turnSpeed;
    /**
     * 0 draws unmirrored and walks toward higher x; 1 draws mirrored and walks toward lower x.
     */
    protected int direction;
    /**
     * Behaviour phase, also the row of animFrames; for the fighting types 0 stands, 1 walks, 2
     * strikes, 3 follows a hit that leaves hp above 0 and 4 follows hp reaching 0.
     */
    protected int state;
    /**
     * Tile distances: range gates checkContact, chaseRange is the column reach of canStrikePlayer
     * and attackRange its row reach.
     */
    protected int range;
    protected int chaseRange;
    protected int attackRange;
    protected int tileRow;
    protected int tileCol;
    /**
     * Spawn cell; type 4 uses spawnCol to cap how far it runs.
     */
    protected int spawnCol;
    protected int spawnRow;
    protected int pauseTicks;
    protected int delayTicks;
    /**
     * Value passed to the MapSprite created on death; 0 or less drops nothing.
     */
    protected int dropCount;
    /**
     * Set by the first hit taken and cleared when the death animation ends.
     */
    protected boolean showHpBar;
    /**
     * animFrames[state][frame] gives a frame index into parts, hitBoxes and attackBoxes; each
     * parts entry is {module, dx, dy} and each pixelBoxes module is {srcX, srcY, width, height}
     * within image.
     */
    protected int[][] animFrames;
    protected int[][][] parts;
    protected int[][] pixelBoxes;
    protected int[][] hitBoxes;
    protected int[][] attackBoxes;
    long lastTime;

    /**
     * Centres the monster on its spawn cell, then fills stats by type. Every listed type loads its
     * tables through loadResources, which needs game already set; a type with no case keeps zero
     * stats and no tables. The dropCount argument is kept for every listed type except 0, which
     * sets 0, and 4, which leaves it at 0.
     */
    public Monster(GameCanvas game, Player2 player, int tileRow, int tileCol, int type, int maxHp, int dropCount) {
        this.game = game;
        this.player = player;
        // The sprite sits at the cell centre; for example, with a 16-pixel cell, tileRow 3 gives
        // y = 3*16 + 8 = 56.
        this.y = (tileRow * game.tileSize) + game.tileSize/2;
        this.x = (tileCol * game.tileSize) + game.tileSize/2;
        this.tileRow = tileRow;
        this.tileCol = tileCol;
        this.spawnRow = tileRow;
        this.spawnCol = tileCol;
        this.direction = 1;
        this.type = type;
        switch (this.type) {
            case 0: {
                this.halfWidth = 26;
                this.halfHeight = 44;
                this.range = 0;
                this.chaseRange = 0;
                this.attackRange = 0;
                this.hp = 6;
                this.damage = 0;
                this.speed = 0;
                this.turnSpeed = 0;
                this.dropCount = 0;
                this.loadResources("men");
                break;
            }
            case 1: {
                this.halfWidth = 26;
                this.halfHeight = 43;
                this.range = 4;
                this.chaseRange = 2;
                this.attackRange = 2;
                this.maxHp = 6;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("ball");
                break;
            }
            case 2: {
                this.halfWidth = 34;
                this.halfHeight = 36;
                this.range = 4;
                this.chaseRange = 4;
                this.attackRange = 2;
                this.maxHp = 6;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("niuzai");
                break;
            }
            case 3: {
                this.halfWidth = 34;
                this.halfHeight = 32;
                this.range = 4;
                this.chaseRange = 3;
                this.attackRange = 2;
                this.maxHp = 8;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("jiqi");
                break;
            }
            case 4: {
                // Type 4 picks its facing at random, and the facing decides which view edge it
                // later enters from.
                this.direction = this.game.randomInt(2);
                this.halfWidth = 29;
                this.halfHeight = 25;
                this.range = 4;
                this.chaseRange = 2;
                this.attackRange = 2;
                this.maxHp = 1;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 3;
                this.turnSpeed = 3;
                this.loadResources("dan");
                break;
            }
            case 6: {
                this.halfWidth = 16;
                this.halfHeight = 30;
                this.range = 4;
                this.chaseRange = 2;
                this.attackRange = 2;
                this.maxHp = 8;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("xiaohai");
                break;
            }
            case 7: {
                this.halfWidth = 43;
                this.halfHeight = 40;
                this.range = 5;
                this.chaseRange = 3;
                this.attackRange = 2;
                this.maxHp = 10;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("xiaoshe");
                break;
            }
            case 8: {
                this.halfWidth = 46;
                this.halfHeight = 48;
                this.range = 5;
                this.chaseRange = 4;
                this.attackRange = 2;
                this.maxHp = 10;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("tianbing");
                break;
            }
            case 9: {
                this.halfWidth = 40;
                this.halfHeight = 42;
                this.range = 4;
                this.chaseRange = 3;
                this.attackRange = 2;
                this.maxHp = 8;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("shujing");
                break;
            }
            case 11: {
                this.halfWidth = 40;
                this.halfHeight = 43;
                this.range = 4;
                this.chaseRange = 5;
                this.attackRange = 3;
                this.maxHp = 10;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("boss1");
                break;
            }
            case 12: {
                this.halfWidth = 40;
                this.halfHeight = 48;
                this.range = 6;
                this.chaseRange = 6;
                this.attackRange = 2;
                this.maxHp = 16;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("boss2");
                break;
            }
            case 13: {
                this.halfWidth = 80;
                this.halfHeight = 96;
                this.range = 8;
                this.chaseRange = 6;
                this.attackRange = 2;
                this.maxHp = 30;
                this.hp = this.maxHp;
                this.damage = 1;
                this.speed = 6;
                this.turnSpeed = 6;
                this.dropCount = dropCount;
                this.loadResources("boss");
            }
        }
    }

    /**
     * Draws relative to the view origin (x, y). Type 4 stays invisible while waiting in state 0.
     * Culling keeps a monster whose centre lies within halfWidth/halfHeight of the 176-by-208 area
     * starting at the origin, so a sprite that is only partly inside still draws.
     */
    protected void paint(Graphics g, int x, int y) {
        if (this.type == 4 && this.state == 0 || this.type == 111) {
            return;
        }
        if (this.x > x - this.halfWidth && this.x < x + 176 + this.halfWidth && this.y > y - this.halfHeight && this.y < y + 208 + this.halfHeight) {
            int screenX = this.x - x;
            int screenY = this.y - y;
            if (this.showHpBar) {
                // The bar is 30 by 2 pixels, 3 above the sprite's top: a white track with a red
                // fill scaled by hp/maxHp. For example, hp 3 of maxHp 6 gives 300/6 = 50, then
                // 50*30/100 = 15 pixels; each division rounds down.
                g.setClip(screenX - 20, screenY - this.halfHeight - 3, 30, 2);
                g.setColor(16777215);
                g.fillRect(screenX - 20, screenY - this.halfHeight - 3, 30, 2);
                g.setColor(16711680);
                g.fillRect(screenX - 20, screenY - this.halfHeight - 3, this.hp * 100 / this.maxHp * 30 / 100, 2);
            }
            // Direction 0 draws as stored; direction 1 takes the mirrored path.
            if (this.direction == 0) {
                this.paintParts(g, screenX, screenY);
            } else {
                this.paintMirrored(g, screenX, screenY);
            }
        }
    }

    /**
     * Draws the frame's parts in order, so later parts cover earlier ones. Each part is clipped to
     * its module size at (x - offsetX + dx, y - offsetY + dy), and the whole sheet is drawn
     * shifted by the module's source corner so only that module shows. For example, a module at
     * srcX 40 with width 20 placed at partX 100 draws the image at 60, which puts source pixels 40
     * to 59 at 100 to 119. The clip is left set on return.
     */
    protected void paintParts(Graphics g, int x, int y) {
        int sequence = this.animFrames[this.state][this.frame];
        int[][] frameParts = this.parts[sequence];
        x -= this.offsetX;
        y -= this.offsetY;
        for (int i = 0; i < frameParts.length; ++i) {
            int index = frameParts[i][0];
            int[] module = this.pixelBoxes[index];
            int partX = x + frameParts[i][1];
            int partY = y + frameParts[i][2];
            g.setClip(partX, partY, module[2], module[3]);
            g.drawImage(this.image, partX - module[0], partY - module[1], 0);
        }
    }

    /**
     * Same as paintParts but through the DirectGraphics extension, which flips the whole image
     * horizontally. Part offsets are negated in X and offsetX is added, so the layout mirrors
     * round the same centre.
     */
    protected void paintMirrored(Graphics g, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int sequence = this.animFrames[this.state][this.frame];
        int[][] frameParts = this.parts[sequence];
        x += this.offsetX;
        y -= this.offsetY;
        for (int i = 0; i < frameParts.length; ++i) {
            int index = frameParts[i][0];
            int[] module = this.pixelBoxes[index];
            int partX = x - frameParts[i][1];
            int partY = y + frameParts[i][2];
            // Mirrored part offsets grow leftward from x, so a module covers partX - width to
            // partX. In the flipped sheet a module starts at imageWidth - (srcX + width). For
            // example, a 100-wide image with srcX 10 and width 20 gives 70, so the image is drawn
            // at partX - 20 - 70 and the module lands inside the clip.
            g.setClip(partX - module[2], partY, module[2], module[3]);
            dg.drawImage(this.image, partX - module[2] - (this.image.getWidth() - (module[0] + module[2])), partY - module[1], 0, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Runs one tick of the type's behaviour; a type with no case here only has its cell refreshed.
     */
    protected void update() {
        switch (this.type) {
            case 0: {
                this.updateDoor();
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                this.updateFighter();
                break;
            }
            case 11: 
            case 12: 
            case 13: {
                this.updateBoss();
                break;
            }
            case 4: {
                this.updateAmbusher();
            }
        }
        // Tiles are recomputed after movement: the row comes from y and the column from x. This also
        // runs on a tick where the monster removed itself from npcs.
        this.tileRow = this.y / this.game.tileSize;
        this.tileCol = this.x / this.game.tileSize;
    }

    /**
     * Type 0 depends on game.stage: in stage 2 it always runs, in stage 3 only while events[8] is
     * set and events[2] is not, and in stage 6 only while events[9] is set; in other stages its
     * frame never advances. While it runs, it loops its animation and sets player.stageCleared
     * when the player stands on its cell in player state 0 or 20.
     */
    private void updateDoor() {
        switch (this.game.stage) {
            case 2: {
                ++this.frame;
                if (this.frame >= this.animFrames[this.state].length) {
                    this.frame = 0;
                }
                if (this.player.tileRow == this.tileRow && this.player.tileCol == this.tileCol && (this.player.state == 0 || this.player.state == 20)) {
                    this.player.stageCleared = true;
                }
                break;
            }
            case 3: {
                if (this.game.events[8] && !this.game.events[2]) {
                    ++this.frame;
                    if (this.frame >= this.animFrames[this.state].length) {
                        this.frame = 0;
                    }
                    if (this.player.tileRow == this.tileRow && this.player.tileCol == this.tileCol && (this.player.state == 0 || this.player.state == 20)) {
                        this.player.stageCleared = true;
                    }
                }
                break;
            }
            case 6: {
                if (this.game.events[9]) {
                    ++this.frame;
                    if (this.frame >= this.animFrames[this.state].length) {
                        this.frame = 0;
                    }
                    if (this.player.tileRow == this.tileRow && this.player.tileCol == this.tileCol && (this.player.state == 0 || this.player.state == 20)) {
                        this.player.stageCleared = true;
                    }
                }
            }
        }
    }

    /**
     * Type 4 life cycle: state 0 waits unseen until the player touches its body box, state 1 runs
     * across the view once, and state 2 plays out after a hit and then removes it.
     */
    private void updateAmbusher() {
        switch (this.state) {
            case 0: {
                // The test uses frame 0 of state 0 at the spawn position. When it passes, the
                // monster jumps just outside the view edge behind its facing and rises one tile;
                // with direction 0 it starts left of the view and runs right.
                if (!this.player.overlaps(this.direction, this.hitBoxes[this.animFrames[this.state][0]], this.x, this.y)) break;
                if (this.direction == 0) {
                    this.x = this.game.viewX - this.halfWidth;
                } else {
                    this.x = this.game.viewX + 176 + this.halfWidth;
                }
                this.y -= this.game.tileSize;
                this.setState(1);
                break;
            }
            case 1: {
                // setState(1) here only restarts the run animation at frame 0.
                ++this.frame;
                if (this.frame >= this.animFrames[this.state].length) {
                    this.setState(1);
                }
                // It is removed once past the far view edge or more than 176 pixels beyond its
                // spawn cell centre, whichever comes first; for example, spawn column 20 with
                // 16-pixel tiles caps a rightward run at x = 328 + 176 = 504.
                if (this.direction == 0) {
                    this.x += this.speed;
                    if (this.x > this.game.viewX + 176 + this.halfWidth) {
                        this.game.npcs.removeElement(this);
                        break;
                    }
                    if (this.x > this.spawnCol * this.game.tileSize + this.game.tileSize / 2 + 176) {
                        this.game.npcs.removeElement(this);
                        break;
                    }
                } else {
                    this.x -= this.speed;
                    if (this.x < this.game.viewX - this.halfWidth) {
                        this.game.npcs.removeElement(this);
                        break;
                    }
                    if (this.x < this.spawnCol * this.game.tileSize + this.game.tileSize / 2 - 176) {
                        this.game.npcs.removeElement(this);
                        break;
                    }
                }
                // A touch on the current attack box hurts the player once, since state 2 never
                // tests again.
                if (this.player.overlaps(this.direction, this.attackBoxes[this.animFrames[this.state][this.frame]], this.x, this.y)) {
                    this.player.hurt(this.damage, 0);
                    this.setState(2);
                }
                break;
            }
            case 2: {
                // After the last frame it holds the final index and removes itself; takeDamage
                // also sends a hit type 4 straight here.
                ++this.frame;
                if (this.frame < this.animFrames[this.state].length) break;
                this.frame = this.animFrames[this.state].length - 1;
                this.game.npcs.removeElement(this);
            }
        }
    }

    /**
     * Has a side effect: each call with the player in reach sets event 39 unless events[15] is
     * set, and updateFighter and updateBoss call it on every standing tick.
     */
    public boolean checkContact() {
        boolean flag = false;
        // Contact means same row and within range columns; for example, column 10 with range 4
        // covers columns 6 to 14.
        if (this.player.tileRow == this.tileRow && this.player.tileCol <= this.tileCol + this.range && this.player.tileCol >= this.tileCol - this.range) {
            if (!this.game.events[15]) {
                this.game.setEvent(39);
            }
            flag = true;
        }
        return flag;
    }

    public boolean canStrikePlayer() {
        boolean flag = false;
        // Striking needs four things. The player must be in a different column within chaseRange.
        // player.tileRow must be in (tileRow - attackRange, tileRow]; for example, tileRow 10 with
        // attackRange 2 allows 9 or 10. The monster must face the player, with direction 0 facing
        // higher columns and direction 1 lower.
        if (this.player.tileCol != this.tileCol && this.player.tileCol >= this.tileCol - this.chaseRange && this.player.tileCol <= this.tileCol + this.chaseRange && this.player.tileRow <= this.tileRow && this.player.tileRow > this.tileRow - this.attackRange && (this.player.tileCol > this.tileCol && this.direction == 0 || this.player.tileCol < this.tileCol && this.direction == 1)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Starts the new state at its first frame; moveLeft and moveRight change state by direct
     * assignment and zero frame themselves.
     */
    public void setState(int st) {
        this.frame = 0;
        this.state = st;
    }

    /**
     * Reads the tile beside the monster in its own row, on the side it faces, and returns true
     * only if that value appears in player.solidTiles. The walking code moves only while this
     * holds and turns round otherwise.
     */
    public boolean hasFloorAhead() {
        boolean flag = false;
        int tileAhead = this.direction == 0 ? this.game.tileMap.getTile(this.tileRow, this.tileCol + 1) : this.game.tileMap.getTile(this.tileRow, this.tileCol - 1);
        for (int i = 0; i < this.player.solidTiles.length; ++i) {
            if (tileAhead != this.player.solidTiles[i]) continue;
            flag = true;
            break;
        }
        return flag;
    }

    public void moveRight(int offset) {
        // This moves x toward higher columns. At mapWidth*tileSize - edgeMargin it clamps,
        // turns round and drops back to idle state 0.
        if (this.x >= this.game.tileMap.mapWidth * this.game.tileSize - this.edgeMargin) {
            this.x = this.game.tileMap.mapWidth * this.game.tileSize - this.edgeMargin;
            this.direction = this.direction == 0 ? 1 : 0;
            // Setting state and frame directly has the same effect as setState(0).
            this.state = 0;
            this.frame = 0;
        } else {
            this.x += offset;
        }
    }

    public void moveLeft(int offset) {
        // This moves x toward lower columns. At edgeMargin it clamps, turns round and drops back
        // to idle state 0.
        if (this.x <= this.edgeMargin) {
            this.x = this.edgeMargin;
            this.direction = this.direction == 0 ? 1 : 0;
            this.state = 0;
            this.frame = 0;
        } else {
            this.x -= offset;
        }
    }

    /**
     * Returns the attackBoxes entry, the box updateAmbusher tests against the player to deal damage.
     */
    public int[] getAttackBox() {
        // Indexed by the current state and frame, so the box follows the animation; the stored row
        // itself is returned, not a copy.
        return this.attackBoxes[this.animFrames[this.state][this.frame]];
    }

    /**
     * Returns the hitBoxes entry, the box updateAmbusher uses to trigger a waiting type 4.
     */
    public int[] getBodyBox() {
        return this.hitBoxes[this.animFrames[this.state][this.frame]];
    }

    /**
     * Only types 12 and 13 react, and only while canStrikePlayer holds: type 12 sets event 14 in
     * stage 7 until events[4] is set, and type 13 sets event 21 until events[6] is set. It runs on
     * each standing tick that checkContact passes.
     */
    private void triggerSpecial() {
        if (this.canStrikePlayer()) {
            switch (this.type) {
                case 12: {
                    if (this.game.stage != 7 || this.game.events[4]) break;
                    this.game.setEvent(14);
                    break;
                }
                case 13: {
                    if (this.game.events[6]) break;
                    this.game.setEvent(21);
                }
            }
        }
    }

    /**
     * Bosses share the fighter state machine but add triggerSpecial on contact, their own hit
     * frames and stage events on death.
     */
    private void updateBoss() {
        switch (this.state) {
            case 0: {
                ++this.frame;
                if (this.frame >= this.animFrames[this.state].length) {
                    this.frame = 0;
                }
                if (!this.checkContact()) break;
                this.triggerSpecial();
                // posX plus viewX is compared with the map x. A monster not facing the player only
                // turns on this tick, so it can attack or walk from the next one.
                int playerX = this.player.posX + this.game.viewX;
                if (playerX <= this.x && this.direction != 1) {
                    this.direction = 1;
                    break;
                }
                if (playerX > this.x && this.direction != 0) {
                    this.direction = 0;
                    break;
                }
                // Result 1 tries an attack and 3 starts walking when hasFloorAhead holds; any other
                // result idles this tick.
                int randomMode = this.game.randomInt(9);
                switch (randomMode) {
                    case 1: {
                        if (!this.canStrikePlayer()) break;
                        this.setState(2);
                        break;
                    }
                    case 3: {
                        if (!this.hasFloorAhead()) break;
                        this.setState(1);
                        if (this.direction == 0) {
                            this.moveRight(this.speed);
                            break;
                        }
                        this.moveLeft(this.speed);
                    }
                }
                break;
            }
            case 1: {
                ++this.frame;
                if (this.frame >= this.animFrames[this.state].length) {
                    this.frame = 0;
                }
                // While walking, result 1 tries an attack, 2 stops to stand, and any other result
                // keeps walking if hasFloorAhead holds or else turns round while staying in state
                // 1. A result 1 that cannot strike skips movement for that tick.
                if (this.direction == 0) {
                    int randomMode = this.game.randomInt(9);
                    switch (randomMode) {
                        case 1: {
                            if (!this.canStrikePlayer()) break;
                            this.setState(2);
                            break;
                        }
                        case 2: {
                            this.setState(0);
                            break;
                        }
                        default: {
                            if (this.hasFloorAhead()) {
                                this.moveRight(this.speed);
                                break;
                            }
                            this.direction = 1;
                        }
                    }
                    break;
                }
                int randomMode = this.game.randomInt(9);
                switch (randomMode) {
                    case 1: {
                        if (!this.canStrikePlayer()) break;
                        this.setState(2);
                        break;
                    }
                    case 2: {
                        this.setState(0);
                        break;
                    }
                    default: {
                        if (this.hasFloorAhead()) {
                            this.moveLeft(this.speed);
                            break;
                        }
                        this.direction = 0;
                    }
                }
                break;
            }
            case 2: {
                ++this.frame;
                // Damage lands when frame reaches the type's hit frame while the player is still
                // in reach: frame 2 for type 11, frame 6 for types 12 and 13. Frame is incremented
                // first, so frame 2 is reached on the second tick of the attack.
                if (this.canStrikePlayer()) {
                    if (this.type == 11 && this.frame == 2) {
                        this.player.hurt(this.damage, 0);
                    } else if (this.type == 12 && this.frame == 6) {
                        this.player.hurt(this.damage, 0);
                    } else if (this.type == 13 && this.frame == 6) {
                        this.player.hurt(this.damage, 0);
                    }
                }
                // A finished attack continues into walking state 1 rather than standing.
                if (this.frame < this.animFrames[this.state].length) break;
                this.setState(1);
                break;
            }
            // State 3 follows a hit that left hp above 0; takeDamage ignores hits until it ends
            // and returns to state 0.
            case 3: {
                ++this.frame;
                if (this.frame < this.animFrames[this.state].length) break;
                this.setState(0);
                break;
            }
            // When the death animation ends the frame is held on the last index, a drop is added
            // if dropCount is positive, and the boss leaves npcs. Type 11 then sets event 5 only
            // in stages 3 and 6, type 12 sets event 19 only in stage 7, and type 13 sets event 29
            // in any stage; each also puts the player in state 0.
            case 4: {
                ++this.frame;
                if (this.frame < this.animFrames[this.state].length) break;
                this.showHpBar = false;
                this.frame = this.animFrames[this.state].length - 1;
                if (this.dropCount > 0) {
                    // The drop is placed three rows above the monster (tileRow - 3), in its column.
                    this.game.mapSprites.addElement(new MapSprite(this.game, this.player, this.tileRow - 3, this.tileCol, this.dropCount, 0, 0));
                }
                this.game.npcs.removeElement(this);
                switch (this.type) {
                    case 11: {
                        if (this.game.stage != 3 && this.game.stage != 6) break;
                        this.player.setState(0);
                        this.game.setEvent(5);
                        break;
                    }
                    case 12: {
                        if (this.game.stage != 7) break;
                        this.player.setState(0);
                        this.game.setEvent(19);
                        break;
                    }
                    case 13: {
                        this.player.setState(0);
                        this.game.setEvent(29);
                    }
                }
            }
        }
    }

    /**
     * Runs the same five states for types 1, 2, 3, 6, 7, 8 and 9, with the random choices of
     * updateBoss but no triggerSpecial.
     */
    private void updateFighter() {
        switch (this.state) {
            case 0: {
                ++this.frame;
                if (this.frame >= this.animFrames[this.state].length) {
                    this.frame = 0;
                }
                if (!this.checkContact()) break;
                // As in updateBoss, turning to face the player uses up the tick.
                int playerX = this.player.posX + this.game.viewX;
                if (playerX <= this.x && this.direction != 1) {
                    this.direction = 1;
                    break;
                }
                if (playerX > this.x && this.direction != 0) {
                    this.direction = 0;
                    break;
                }
                int randomMode = this.game.randomInt(9);
                switch (randomMode) {
                    case 1: {
                        if (!this.canStrikePlayer()) break;
                        this.setState(2);
                        break;
                    }
                    case 3: {
                        if (!this.hasFloorAhead()) break;
                        this.setState(1);
                        if (this.direction == 0) {
                            this.moveRight(this.speed);
                            break;
                        }
                        this.moveLeft(this.speed);
                    }
                }
                break;
            }
            case 1: {
                ++this.frame;
                if (this.frame >= this.animFrames[this.state].length) {
                    this.frame = 0;
                }
                // Same walking choices as updateBoss: attack on 1, stand on 2, otherwise walk on
                // or turn round.
                if (this.direction == 0) {
                    int randomMode = this.game.randomInt(9);
                    switch (randomMode) {
                        case 1: {
                            if (!this.canStrikePlayer()) break;
                            this.setState(2);
                            break;
                        }
                        case 2: {
                            this.setState(0);
                            break;
                        }
                        default: {
                            if (this.hasFloorAhead()) {
                                this.moveRight(this.speed);
                                break;
                            }
                            this.direction = 1;
                        }
                    }
                    break;
                }
                int randomMode = this.game.randomInt(9);
                switch (randomMode) {
                    case 1: {
                        if (!this.canStrikePlayer()) break;
                        this.setState(2);
                        break;
                    }
                    case 2: {
                        this.setState(0);
                        break;
                    }
                    default: {
                        if (this.hasFloorAhead()) {
                            this.moveLeft(this.speed);
                            break;
                        }
                        this.direction = 0;
                    }
                }
                break;
            }
            case 2: {
                ++this.frame;
                // attack frame on which the hit lands
                int hitFrame = 1;
                // Type 7 hits on frame 3, types 2, 3, 6 and 8 on frame 2, and the rest on frame 1.
                // Because frame is incremented first, hitFrame 1 lands on the first tick of the
                // attack and hitFrame 3 on the third.
                switch (this.type) {
                    case 7: {
                        hitFrame = 3;
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 6: 
                    case 8: {
                        hitFrame = 2;
                        break;
                    }
                    case 1: 
                    case 9: {
                        hitFrame = 1;
                    }
                }
                if (this.frame == hitFrame && this.canStrikePlayer()) {
                    this.player.hurt(this.damage, 0);
                }
                // A finished attack continues into walking state 1.
                if (this.frame < this.animFrames[this.state].length) break;
                this.setState(1);
                break;
            }
            case 3: {
                ++this.frame;
                if (this.frame < this.animFrames[this.state].length) break;
                this.setState(0);
                break;
            }
            // Unlike updateBoss, this death gives the player 50 energy and removes the monster
            // before adding any drop; with dropCount 0 or less it ends without one.
            case 4: {
                ++this.frame;
                if (this.frame < this.animFrames[this.state].length) break;
                this.showHpBar = false;
                this.frame = this.animFrames[this.state].length - 1;
                this.player.addEnergy(50);
                this.game.npcs.removeElement(this);
                if (this.dropCount <= 0) break;
                this.game.mapSprites.addElement(new MapSprite(this.game, this.player, this.tileRow - 3, this.tileCol, this.dropCount, 0, 0));
            }
        }
    }

    /**
     * For the fighting types the first hit shows the hp bar, and hits taken in state 3 or 4 are
     * ignored. Otherwise hp falls by damageValue and the monster enters state 4 at 0 or below,
     * else state 3: from hp 6, a 4-point hit leaves 2 and state 3, and a second one gives -2 and
     * state 4. Type 4 always loses hp and goes to state 2. stunTime is not read, and types with no
     * case here, 0 among them, ignore damage.
     */
    protected void takeDamage(int damageValue, int stunTime) {
        switch (this.type) {
            case 1: 
            case 2: 
            case 3: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 11: 
            case 12: 
            case 13: {
                this.showHpBar = true;
                if (this.state == 3 || this.state == 4) break;
                this.hp -= damageValue;
                if (this.hp <= 0) {
                    this.setState(4);
                    break;
                }
                this.setState(3);
                break;
            }
            case 4: {
                this.hp -= damageValue;
                this.setState(2);
            }
        }
    }

    /**
     * Drops the game and player references; any later update, paint or tile test that reads them
     * throws NullPointerException.
     */
    protected void release() {
        this.game = null;
        this.player = null;
    }

    /**
     * Fetches the six sprite tables for one name from game. paint and update index into them, so
     * this must run before either.
     */
    public void loadResources(String name) {
        this.animFrames = this.game.getActions(name);
        this.parts = this.game.getFrames(name);
        this.pixelBoxes = this.game.getModules(name);
        this.hitBoxes = this.game.getCollisions(name);
        this.attackBoxes = this.game.getAttacks(name);
        this.image = this.game.getImage(name);
    }
}
