/*
 * Runs one player character: its position, health, energy, weapons and items, an animation state
 * machine, drawing, and collision against game.tileMap in 16-pixel cells. Each tick update() first
 * handles weapon and item switching and the powered timeout, then dispatches on state to a handler
 * that reads game.keyState, advances frame and probes tiles before moving. Movement goes through
 * moveRight, moveLeft, moveUp and moveDown, which shift posX and posY toward a home point on
 * screen and hand any excess to the game's scroll calls. Drawing and every box probe index the
 * tables filled by loadData through frameMap[state][frame], so loadData must run before paint,
 * update or any collision call. setState is the single place that changes state; it resets frame
 * and the state timer, and handlers rely on that reset.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 {

    /**
     * Player position in screen pixels. The tile probes turn it into map pixels as posX - scrollX
     * + game.viewX, and the same for y with scrollY and game.viewY.
     */
    int posX, posY;

    /**
     * Resting point on screen. Facing right, moveRight moves posX on screen until it reaches homeX
     * and scrolls after that. Facing left, the mirrored point 176 - homeX, which is 112, plays the
     * same role.
     */
    int homeX = 64;
    int homeY = 160;
    int baseY = 155;
    /**
     * Subtracted from posX and posY when drawing and when the hitbox and attack-box probes build
     * map coordinates. The foot-box probes leave them out.
     */
    int scrollX = 0;
    int scrollY = 0;

    /**
     * Index of the current behaviour and animation row in frameMap; update() dispatches on it.
     * hurt() ignores damage while it is above 14, which covers states 15 to 31, including every
     * powered state from 20 up.
     */
    int state = 0;
    /**
     * Index into frameMap[state]. setState resets it to 0; some handlers wrap it with nextFrame
     * and others count past the end to detect that an animation has finished.
     */
    int frame;
    /**
     * 0 draws normally and probes to the right of posX; 1 draws mirrored and probes to the left.
     */
    int facing = 0;
    /**
     * Direction of the current jump: 0 straight up, 1 to the left, 2 to the right. It selects the
     * branch in updateJump, updatePoweredJump and the landing probe in handleTileEvents.
     */
    int actionType;

    GameCanvas game;
    Image image;

    /**
     * Pixel distances per tick. Walking uses stepSize, running uses runSpeed, and getStepLength
     * returns jumpStep for state 3. Falling uses fallStep, which is also how far findSurface looks
     * below the feet.
     */
    int stepSize = 6;
    int runSpeed = 10;
    int jumpStep = 6;
    int fallStep = 13;

    /**
     * Screen limits applied by stepRight, stepLeft and stepUp; stepDown uses a fixed 208 instead.
     */
    int marginX = 20;
    int marginY = 40;
    /**
     * Kept in 0..9 by addHealth, loseHealth and hurt; reaching 0 in hurt starts state 16.
     */
    int health;
    /**
     * weapon indexes ammo and picks the attack in updateIdleState; item indexes items and, when it
     * is 1, sets the jump bonuses.
     */
    int weapon;
    int item;
    /**
     * Per-frame jump amounts: baseReach horizontally and baseStep vertically. bonusReach and
     * bonusStep are added on top and are set only by nextItem.
     */
    int baseReach = 10;
    int baseStep = 15;
    int bonusReach, bonusStep;

    /**
     * frameMap[action][frame] gives a sequence index. partTable[sequence] lists parts as {module,
     * x offset, y offset}, and partRects[module] is {x, y, width, height} on the sprite sheet.
     * hitBoxes and attackBoxes are indexed by sequence and hold {x1, y1, x2, y2} relative to the
     * position.
     */
    int[][] frameMap;
    int[][][] partTable;
    int[][] partRects;
    int[][] hitBoxes;
    int[][] attackBoxes;

    /**
     * Size of the small foot box centred on posX and posY. The floor, surface and tile-presence
     * probes use it instead of the animation hitbox.
     */
    int boxW = 4;
    int boxH = 8;

    /**
     * stateStartTime is set by every setState and drives the 4000 ms idle check. invincibleStart
     * marks when powered began, and update clears powered 8000 ms later. lastTime and nowTime time
     * the 300 ms double press of weapon 0.
     */
    long stateStartTime, invincibleStart;
    long lastTime, nowTime;

    /**
     * stageCleared sends both idle handlers to state 11. disabled makes moveWithCollision report a
     * free path and isClear report solid ground. tapped records a first attack press that is still
     * waiting for the 300 ms window to close.
     */
    boolean stageCleared;
    boolean disabled;
    boolean tapped;

    /**
     * Counts up to 3; on the third, countFruit resets it and adds one health.
     */
    int fruitCount;

    int energy;
    /**
     * Per-index counts. nextWeapon and nextItem only select an index whose entry is above 0, and
     * weapons 2 and 3 spend one unit of ammo per use.
     */
    int[] ammo;
    int[] items;

    /**
     * Tile ids chosen per role by setRole. Wall ids stop horizontal movement and rising. Solid ids
     * are landed on. The death id triggers state 16. The trap, slide and the two floor ids are
     * reacted to in handleTileEvents, and the floor ids also count as empty in the ground-ahead
     * test of moveWithCollision.
     */
    private int[] wallTiles;
    int[] solidTiles;
    private int deathTile;
    private int trapTileRight;
    private int trapTileLeft;
    private int floorTileA;
    private int floorTileB;
    private int slideTile;

    /**
     * Set when weapon 3 fires. It routes state changes to the 20 to 27 family, blocks weapon and
     * item switching, and is cleared by update after 8000 ms, by state 11, or by the stage change
     * in state 19.
     */
    boolean powered;

    /**
     * Cell remembered by handleTileEvents. A trap only fires when both column and row differ from
     * it, and state 9 moves the player to it when its animation ends. setState clears it for
     * states 0, 1, 20 and 21.
     */
    int cellCol;
    int cellRow;

    /**
     * Largest distance driftToHome passes to one walkRight or walkLeft call on its long approach;
     * it is set back to 16 whenever posX is exactly at home.
     */
    int stepMax = 16;
    int altStepSize = 6;
    int altRunSpeed = 10;

    /**
     * Tile cell under posX and posY in map space, refreshed by updateCell after each update. It is
     * read on the next tick by the trigger in update and by updateThrow, which also changes it.
     */
    int tileRow;
    int tileCol;

    /**
     * loadData runs before setRole so the tables are in place before any drawing or probing; every
     * role loads the same "role" data set.
     */
    public Player2(GameCanvas g, int role) {
        game = g;
        loadData("role");
        setRole(role);
    }

    /**
     * Each table and the sheet image is replaced from game under the one key, so the six tables
     * always come from the same data set and stay consistent with each other.
     */
    public void loadData(String path) {
        frameMap = game.getActions(path);
        partTable = game.getFrames(path);
        partRects = game.getModules(path);
        hitBoxes = game.getCollisions(path);
        attackBoxes = game.getAttacks(path);
        image = game.getImage(path);
    }

    /**
     * Resets position, stats and flags for a new start and sets state 0. It then picks the tile
     * ids for the role, with roles sharing a case sharing tile sets. A role outside the listed
     * cases leaves the tile fields as they were.
     */
    public void setRole(int role) {
        posX = homeX;
        posY = homeY;

        // The player starts with 5 health, ammo only in weapon 0 and only item 0 enabled.
        health = 5;
        energy = 0;
        fruitCount = 0;
        weapon = 0;
        ammo = new int[]{1, 0, 0, 0};
        item = 0;
        items = new int[]{1, 0};
        stageCleared = false;
        // Because lastTime becomes the current time, an attack press with weapon 0 within 300 ms
        // of this call already counts as a second press in updateIdleState and starts state 18.
        lastTime = System.currentTimeMillis();
        setState(0);

        switch (role) {
            case 1:
            case 6:
            case 7:
                wallTiles = new int[]{-1};
                solidTiles = new int[]{107};
                deathTile = 22;
                trapTileRight = -1;
                trapTileLeft = -1;
                floorTileA = 123;
                floorTileB = 126;
                slideTile = -1;
                break;
            case 8:
            case 9:
                wallTiles = new int[]{-1};
                solidTiles = new int[]{75};
                deathTile = 22;
                trapTileRight = -1;
                trapTileLeft = -1;
                floorTileA = 74;
                floorTileB = 76;
                slideTile = -1;
                break;
            case 2:
            case 3:
                wallTiles = new int[]{87};
                solidTiles = new int[]{75};
                deathTile = 22;
                trapTileRight = -1;
                trapTileLeft = -1;
                floorTileA = 89;
                floorTileB = 95;
                slideTile = -1;
                break;
            case 4:
            case 5:
                wallTiles = new int[]{-1};
                solidTiles = new int[]{119};
                deathTile = 22;
                trapTileRight = -1;
                trapTileLeft = -1;
                floorTileA = 118;
                floorTileB = 120;
                slideTile = 76;
                break;
            case 10:
            case 11:
            case 12:
                wallTiles = new int[]{-1};
                solidTiles = new int[]{3};
                deathTile = 22;
                trapTileRight = -1;
                trapTileLeft = -1;
                floorTileA = 1;
                floorTileB = 5;
                slideTile = -1;
                break;
        }
    }

    /**
     * Delegates on facing using the current state and frame; paintAt does the same for any action,
     * frame and point without touching the fields.
     */
    public void paint(Graphics g) {
        if (facing == 0) {
            drawParts(g, posX, posY, state, frame);
        } else {
            drawPartsMirrored(g, posX, posY, state, frame);
        }
    }

    public void paintAt(Graphics g, int x, int y, int mirror, int a, int f) {
        if (mirror == 0) {
            drawParts(g, x, y, a, f);
        } else {
            drawPartsMirrored(g, x, y, a, f);
        }
    }

    /**
     * Each part is drawn by clipping to the module's size at its destination and drawing the whole
     * sheet shifted so only that module shows. Example: module {32, 0, 16, 24} with part offset -8
     * at x 64 and scrollX 0 gives dx 56; the clip spans 56 to 71 and the sheet is drawn at 56 - 32
     * = 24, putting sheet column 32 at 56. The clip set by the last part stays on g after
     * returning.
     */
    public void drawParts(Graphics g, int x, int y, int action, int f) {
        int seq = frameMap[action][f];
        int[][] parts = partTable[seq];
        int ox = x - scrollX;
        int oy = y - scrollY;
        for (int i = 0; i < parts.length; i++) {
            int p = parts[i][0];
            int[] r = partRects[p];
            int dx = ox + parts[i][1];
            int dy = oy + parts[i][2];
            g.setClip(dx, dy, r[2], r[3]);
            g.drawImage(image, dx - r[0], dy - r[1], 0);
        }
    }

    public void drawPartsMirrored(Graphics g, int x, int y, int action, int f) {
        // The flip is done through DirectGraphics obtained from the same g, so the clip set with
        // g.setClip also limits the mirrored drawing.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int seq = frameMap[action][f];
        int[][] parts = partTable[seq];
        int ox = x + scrollX;
        int oy = y - scrollY;
        for (int i = 0; i < parts.length; i++) {
            int p = parts[i][0];
            int[] r = partRects[p];
            // Part x offsets are negated so the pose mirrors around x.
            int dx = ox - parts[i][1];
            int dy = oy + parts[i][2];
            // The clip ends at dx instead of starting there, because a mirrored module extends to
            // the left of its anchor.
            g.setClip(dx - r[2], dy, r[2], r[3]);
            // Flipping mirrors the whole sheet, so the module that starts at r[0] lands at image
            // width minus (r[0] + r[2]). Subtracting that puts the flipped module exactly inside
            // the clip. Example: with a sheet 100 wide, a module at x 10 and width 20 flips to
            // columns 70..89, so the sheet is drawn at dx - 20 - 70 and the module fills dx - 20
            // to dx.
            dg.drawImage(image, dx - r[2] - (image.getWidth() - (r[0] + r[2])), dy - r[1], 0, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Only the upper bound is enforced here.
     */
    public void addHealth(int a) {
        health += a;
        if (health >= 9) health = 9;
    }

    /**
     * Only the lower bound is enforced here, and unlike hurt() reaching 0 does not change state.
     */
    public void loseHealth(int a) {
        health -= a;
        if (health <= 0) health = 0;
    }

    /**
     * Example: the third call sets fruitCount from 2 to 3, resets it to 0 and adds one health,
     * which addHealth caps at 9.
     */
    public void countFruit() {
        fruitCount++;
        if (fruitCount >= 3) {
            fruitCount = 0;
            addHealth(1);
        }
    }

    /**
     * Energy is capped at 9000 here and floored at 0 by useEnergy.
     */
    public void addEnergy(int a) {
        energy += a;
        if (energy >= 9000) energy = 9000;
    }

    public void useEnergy(int a) {
        energy -= a;
        if (energy <= 0) energy = 0;
    }

    /**
     * Wraps to 0 after the last frame of the current row. With a 4-frame row, frame 3 goes to 0;
     * handlers test frame == 0 after this call to detect a completed cycle.
     */
    public void nextFrame() {
        frame++;
        if (frame >= frameMap[state].length) frame = 0;
    }

    /**
     * Splits the move between the screen and the scroll. Example: posX 60 and amt 10 give next 70,
     * so amt becomes 4 and 6 goes to game.scrollRight. Then stepRight(4) puts posX at homeX, 64.
     * At or past home the whole amount scrolls.
     */
    public void moveRight(int amt) {
        if (posX < homeX) {
            int next = posX + amt;
            if (next >= homeX) { amt = homeX - posX; game.scrollRight(next - homeX); }
            stepRight(amt);
        } else {
            game.scrollRight(amt);
        }
    }

    /**
     * Same split against homeY. Example: posY 150 and amt 13 give next 163, so 3 scrolls and
     * stepDown moves 10, to 160.
     */
    public void moveDown(int amt) {
        if (posY < homeY) {
            int next = posY + amt;
            if (next >= homeY) { amt = homeY - posY; game.scrollDown(next - homeY); }
            stepDown(amt);
        } else {
            game.scrollDown(amt);
        }
    }

    /**
     * Uses the mirrored home 112. Example: posX 120 and amt 10 give next 110, so amt becomes 8, 2
     * goes to scrollLeft, and posX ends at 112.
     */
    public void moveLeft(int amt) {
        if (posX > 176 - homeX) {
            int next = posX - amt;
            if (next <= 176 - homeX) { amt = posX - (176 - homeX); game.scrollLeft(176 - homeX - next); }
            stepLeft(amt);
        } else {
            game.scrollLeft(amt);
        }
    }

    /**
     * Above homeY on screen, moveUp only scrolls. Example: posY 170 and amt 15 give next 155, so
     * amt becomes 10, 5 scrolls up, and posY ends at 160.
     */
    public void moveUp(int amt) {
        if (posY > homeY) {
            int next = posY - amt;
            if (next <= homeY) { amt = posY - homeY; game.scrollUp(homeY - next); }
            stepUp(amt);
        } else {
            game.scrollUp(amt);
        }
    }

    /**
     * The clamp applies only when posX is already at or past 156, so one step can overshoot and is
     * pulled back on the next call. Example: posX 150 plus 10 gives 160, and the next call sets
     * 156. stepLeft, stepUp and stepDown work the same way against marginX, marginY and 208.
     */
    public void stepRight(int amt) {
        if (posX >= 176 - marginX) posX = 176 - marginX;
        else posX += amt;
    }

    public void stepLeft(int amt) {
        if (posX <= marginX) posX = marginX;
        else posX -= amt;
    }

    public void stepUp(int amt) {
        if (posY <= marginY) posY = marginY;
        else posY -= amt;
    }

    public void stepDown(int amt) {
        if (posY >= 208) posY = 208;
        else posY += amt;
    }

    /**
     * True only for states 0, 1, 2, 4 and 10.
     */
    public boolean isGrounded() {
        boolean g = false;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 10:
                g = true;
                break;
        }
        return g;
    }

    /**
     * Any state above 14 ignores the hit, so a hit during the hurt animation or while powered
     * costs nothing. Health at 0 starts state 16, which update holds on its last frame while
     * setting game.subState to 2.
     */
    public void hurt(int dmg, int dir) {
        if (state > 14) return;
        health -= dmg;
        if (health <= 0) {
            health = 0;
            setState(16);
        } else {
            setState(15);
        }
    }

    // scrolls the view so the player drifts back to its home position on screen
    public void driftToHome() {
        if (facing == 0) {
            // When posX is ahead of home, walkRight gets the distance capped at stepMax. When it
            // is behind, the chunk is dx % 4, or 4 when dx is a multiple of 4. Example: dx 10
            // gives 2, and dx 8 gives 4.
            if (posX > homeX) {
                int dx = posX - homeX;
                if (dx >= stepMax) game.walkRight(stepMax);
                else game.walkRight(dx);
            } else if (posX < homeX) {
                int dx = homeX - posX;
                int s = (dx % 4 == 0) ? 4 : dx % 4;
                game.walkLeft(s);
            } else {
                stepMax = 16;
            }
        } else {
            if (posX < 176 - homeX) {
                int dx = (176 - homeX) - posX;
                if (dx >= stepMax) game.walkLeft(stepMax);
                else game.walkLeft(dx);
            } else if (posX > 176 - homeX) {
                int dx = posX - (176 - homeX);
                int s = (dx % 4 == 0) ? 4 : dx % 4;
                game.walkRight(s);
            } else {
                stepMax = 16;
            }
        }
        // The vertical correction runs on every call regardless of facing, with the same chunking:
        // dy 6 gives 2, and dy 12 gives 4.
        if (posY < homeY) {
            int dy = homeY - posY;
            int s = (dy % 4 == 0) ? 4 : dy % 4;
            game.walkUp(s);
        } else if (posY > homeY) {
            int dy = posY - homeY;
            int s = (dy % 4 == 0) ? 4 : dy % 4;
            game.walkDown(s);
        }
    }

    /**
     * True only for states 0 to 5, 20, 21, 23 and 24.
     */
    public boolean isActiveState() {
        boolean r = false;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 20:
            case 21:
            case 23:
            case 24:
                r = true;
                break;
        }
        return r;
    }

    /**
     * Horizontal distance for the current state. Unlisted states use stepSize, and states 6 and 25
     * use reach (10 plus the item bonus).
     */
    public int getStepLength() {
        int amt = stepSize;
        switch (state) {
            case 0:
            case 1:
            case 20:
            case 21:
                amt = stepSize;
                break;
            case 2:
            case 23:
                amt = runSpeed;
                break;
            case 3:
                amt = jumpStep;
                break;
            case 4:
                amt = stepSize;
                break;
            case 6:
            case 25:
                amt = baseReach + bonusReach;
                break;
        }
        return amt;
    }

    /**
     * Same table, except that states 6 and 25 use the vertical step (15 plus the item bonus); used
     * by the vertical probes.
     */
    public int getStepLengthAlt() {
        int amt = stepSize;
        switch (state) {
            case 0:
            case 1:
            case 20:
            case 21:
                amt = stepSize;
                break;
            case 2:
            case 23:
                amt = runSpeed;
                break;
            case 3:
                amt = jumpStep;
                break;
            case 4:
                amt = stepSize;
                break;
            case 6:
            case 25:
                amt = baseStep + bonusStep;
                break;
        }
        return amt;
    }

    /**
     * Tests the current hitbox against a box {x1, y1, x2, y2} placed at x2, y2 and mirrored when
     * mirror is not 0. The test compares centre distance with half the summed sizes on each axis,
     * and the comparison is inclusive. Example: widths 10 and 20 whose centres are 15 apart give
     * 15 <= 15, which counts as a hit.
     */
    public boolean overlaps(int mirror, int[] box2, int x2, int y2) {
        boolean hit = false;
        int ax, ay, aw, ah;

        if (facing == 0) {
            int idx = hitBoxes[frameMap[state][frame]][0];
            int idy = hitBoxes[frameMap[state][frame]][1];
            int idw = hitBoxes[frameMap[state][frame]][2];
            int idh = hitBoxes[frameMap[state][frame]][3];
            // Facing right, the box spans from position + x1 to position + x2. Facing left it is
            // reflected to span from position - x2 to position - x1, which is why ax starts at
            // -idw.
            ax = posX - scrollX + game.viewX + idx;
            ay = posY - scrollY + game.viewY + idy;
            aw = idw - idx; ah = idh - idy;
        } else {
            int idx = hitBoxes[frameMap[state][frame]][0];
            int idy = hitBoxes[frameMap[state][frame]][1];
            int idw = hitBoxes[frameMap[state][frame]][2];
            int idh = hitBoxes[frameMap[state][frame]][3];
            ax = posX - scrollX + game.viewX - idw;
            ay = posY - scrollY + game.viewY + idy;
            aw = idw - idx; ah = idh - idy;
        }

        int bx, by, bw, bh;
        if (mirror == 0) {
            bx = x2 + box2[0]; by = y2 + box2[1];
            bw = box2[2] - box2[0]; bh = box2[3] - box2[1];
        } else {
            bx = x2 - box2[2]; by = y2 + box2[1];
            bw = box2[2] - box2[0]; bh = box2[3] - box2[1];
        }

        int dx = Math.abs(ax + aw / 2 - (bx + bw / 2));
        int dy = Math.abs(ay + ah / 2 - (by + bh / 2));
        if (dx <= (aw + bw) / 2 && dy <= (ah + bh) / 2) hit = true;
        return hit;
    }

    /**
     * Same player box and centre test as overlaps, against a rectangle that is already in map
     * coordinates.
     */
    public boolean overlapsBox(int mirror, int bx, int by, int bw, int bh) {
        boolean hit = false;
        int ax, ay, aw, ah;

        if (facing == 0) {
            int idx = hitBoxes[frameMap[state][frame]][0];
            int idy = hitBoxes[frameMap[state][frame]][1];
            int idw = hitBoxes[frameMap[state][frame]][2];
            int idh = hitBoxes[frameMap[state][frame]][3];
            ax = posX - scrollX + game.viewX + idx;
            ay = posY - scrollY + game.viewY + idy;
            aw = idw - idx; ah = idh - idy;
        } else {
            int idx = hitBoxes[frameMap[state][frame]][0];
            int idy = hitBoxes[frameMap[state][frame]][1];
            int idw = hitBoxes[frameMap[state][frame]][2];
            int idh = hitBoxes[frameMap[state][frame]][3];
            ax = posX - scrollX + game.viewX - idw;
            ay = posY - scrollY + game.viewY + idy;
            aw = idw - idx; ah = idh - idy;
        }

        int dx = Math.abs(ax + aw / 2 - (bx + bw / 2));
        int dy = Math.abs(ay + ah / 2 - (by + bh / 2));
        if (dx <= (aw + bw) / 2 && dy <= (ah + bh) / 2) hit = true;
        return hit;
    }

    // checks walls ahead and whether there is still ground under the feet
    public boolean moveWithCollision() {
        // Returns false only after snapping posX against a wall ahead. It returns true when the
        // way is open, even if it has just started a fall, so the caller still moves that tick.
        if (disabled) return true;
        boolean ok = true;

        if (facing == 0) {
            // The wall probe covers from the hitbox front edge to that edge plus getStepLength,
            // across the hitbox rows. Example: px 100, box[2] 8 and step 6 give columns 108/16 = 6
            // through 114/16 = 7.
            int[] box = hitBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            int left = (px + box[2]) / 16;
            int top = (py + box[1]) / 16;
            int right = (px + box[2] + getStepLength()) / 16;
            int bottom = (py + box[3]) / 16;

            for (int i = left; i <= right; i++) {
                for (int j = top; j <= bottom; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < wallTiles.length; k++) {
                        if (tile == wallTiles[k]) {
                            // Snaps posX so the hitbox front edge lands on the left edge of wall
                            // column i, solving posX - scrollX + viewX + box[2] = i * 16.
                            posX = i * 16 + scrollX - box[2] - game.viewX;
                            return false;
                        }
                    }
                }
            }

            // The ground-ahead probe is the foot box moved forward by the step. Example: posX 64,
            // viewX 0 and step 6 give cx 62 and columns 68/16 to 72/16, both 4.
            int cx = posX - boxW / 2 + game.viewX;
            int cy = posY - boxH / 2 + game.viewY;
            left = (cx + getStepLength()) / 16;
            top = cy / 16;
            right = (cx + boxW + getStepLength()) / 16;
            bottom = (cy + boxH) / 16;

            boolean clear = true;
            for (int i = left; i <= right; i++) {
                for (int j = top; j <= bottom; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < wallTiles.length; k++) {
                        if (tile == wallTiles[k]) {
                            posX = i * 16 - boxW / 2 - game.viewX;
                            return false;
                        }
                    }
                    // clear stays true only while every probed cell is 0 or one of the two floor
                    // ids. Any other tile, solids included, counts as something to stand on, so a
                    // fully clear probe switches to falling: state 7, or 26 when powered.
                    if (tile != 0 && tile != floorTileA && tile != floorTileB) clear = false;
                }
            }

            if (clear) {
                if (powered) setState(26);
                else setState(7);
            }

        } else {
            int[] box = hitBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            // Mirrored probe toward lower columns, scanned from the nearest column outward so the
            // closest wall sets the snap.
            int left = (px - box[2] - getStepLength()) / 16;
            int top = (py + box[1]) / 16;
            int right = (px - box[2]) / 16;
            int bottom = (py + box[3]) / 16;

            for (int i = right; i >= left; i--) {
                for (int j = top; j <= bottom; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < wallTiles.length; k++) {
                        if (tile == wallTiles[k]) {
                            // The extra 16 puts the hitbox back edge on the right edge of wall
                            // column i rather than its left edge.
                            posX = i * 16 + scrollX + box[2] - game.viewX;
                            posX += 16;
                            return false;
                        }
                    }
                }
            }

            int cx = posX - boxW / 2 + game.viewX;
            int cy = posY - boxH / 2 + game.viewY;
            left = (cx - getStepLength()) / 16;
            top = cy / 16;
            right = (cx - getStepLength() + boxW) / 16;
            bottom = (cy + boxH) / 16;

            boolean clear = true;
            for (int i = right; i >= left; i--) {
                for (int j = top; j <= bottom; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < wallTiles.length; k++) {
                        if (tile == wallTiles[k]) {
                            posX = i * 16 + boxW / 2 - game.viewX;
                            posX += 16;
                            return false;
                        }
                    }
                    if (tile != 0 && tile != floorTileA && tile != floorTileB) clear = false;
                }
            }

            if (clear) {
                if (powered) setState(26);
                else setState(7);
            }
        }
        return ok;
    }

    /**
     * Returns false as soon as any cell under the foot box holds a solid id. updateIdleState
     * treats a true result as no ground and starts a fall. When disabled, this returns false, so
     * the idle state never falls.
     */
    public boolean isClear() {
        if (disabled) return false;

        boolean ok = true;

        int cx = posX - boxW / 2 + game.viewX;
        int cy = posY - boxH / 2 + game.viewY;

        int l2 = cx / 16;
        int t2 = cy / 16;
        int r2 = (cx + boxW) / 16;
        int b2 = (cy + boxH) / 16;

        for (int i = l2; i <= r2; i++) {
            for (int j = t2; j <= b2; j++) {
                int tile = game.tileMap.getTile(j, i);
                for (int k = 0; k < solidTiles.length; k++) {
                    if (tile == solidTiles[k]) return false;
                }
            }
        }
        return ok;
    }

    /**
     * Compares cell coordinates only, without reading the tile map: true when (row, col) is one of
     * the cells the foot box covers.
     */
    public boolean isOnTile(int row, int col) {
        int cx = posX - boxW / 2 + game.viewX;
        int cy = posY - boxH / 2 + game.viewY;

        int l2 = cx / 16;
        int t2 = cy / 16;
        int r2 = (cx + boxW) / 16;
        int b2 = (cy + boxH) / 16;

        for (int i = l2; i <= r2; i++) {
            for (int j = t2; j <= b2; j++) {
                if (j == row && i == col) return true;
            }
        }
        return false;
    }

    /**
     * Lands on the first solid cell under the foot box and snaps posY to that row's centre.
     * Example: row 10 with viewY 0 gives posY 168. Facing decides the column order, so it decides
     * which match is found first.
     */
    public boolean landOnFloor() {
        boolean ok = false;

        int cx = posX - boxW / 2 + game.viewX;
        int cy = posY - boxH / 2 + game.viewY;

        int l2 = cx / 16;
        int t2 = cy / 16;
        int r2 = (cx + boxW) / 16;
        int b2 = (cy + boxH) / 16;

        if (facing == 0) {
            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < solidTiles.length; k++) {
                        if (tile == solidTiles[k]) {
                            posY = j * 16 + 16 / 2 - game.viewY;
                            return true;
                        }
                    }
                }
            }
        } else {
            for (int i = r2; i >= l2; i--) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < solidTiles.length; k++) {
                        if (tile == solidTiles[k]) {
                            posY = j * 16 + 16 / 2 - game.viewY;
                            return true;
                        }
                    }
                }
            }
        }
        return ok;
    }

    public boolean canAct() { return true; }

    public boolean isBlocked() { return false; }

    // 0: nothing below, 1: landed on solid ground, 2: landed on the death tile
    public int findSurface() {
        int result = 0;

        int cx = posX - boxW / 2 + game.viewX;
        int cy = posY - boxH / 2 + game.viewY;

        int l2 = cx / 16;
        int t2 = cy / 16;
        int r2 = (cx + boxW) / 16;
        // The bottom row is pushed down by fallStep so the surface that the next fall step would
        // cross is found before moving. Example: cy 160 and boxH 8 give row 10 without the
        // extension and row 11 with it.
        int b2 = (cy + boxH + fallStep) / 16;

        if (facing == 0) {
            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    // Within each cell the death tile is tested before solids, so it wins when
                    // both match. The probe reaches fallStep (13) below the foot box.
                    if (tile == deathTile) {
                        // Snaps posY to the centre of the matching row, as landOnFloor does.
                        posY = j * 16 + 16 / 2 - game.viewY;
                        return 2;
                    }
                    for (int k = 0; k < solidTiles.length; k++) {
                        if (tile == solidTiles[k]) {
                            posY = j * 16 + 16 / 2 - game.viewY;
                            return 1;
                        }
                    }
                }
            }
        } else {
            for (int i = r2; i >= l2; i--) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    if (tile == deathTile) {
                        posY = j * 16 + 16 / 2 - game.viewY;
                        return 2;
                    }
                    for (int k = 0; k < solidTiles.length; k++) {
                        if (tile == solidTiles[k]) {
                            posY = j * 16 + 16 / 2 - game.viewY;
                            return 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Places the attack box of any action and frame at ox, oy, with no scroll or view offset
     * added, and tests it against every element of game.npcs. Each overlapping one gets
     * takeDamage(5, 0). A Monster with direction 1 uses its body box unmirrored, and any other
     * direction mirrors it.
     */
    public boolean damageSprites(int mirror, int act, int frm, int ox, int oy) {
        boolean hit = false;
        int ax, ay, aw, ah;

        if (mirror == 0) {
            int idx = attackBoxes[frameMap[act][frm]][0];
            int idy = attackBoxes[frameMap[act][frm]][1];
            int idw = attackBoxes[frameMap[act][frm]][2];
            int idh = attackBoxes[frameMap[act][frm]][3];
            ax = ox + idx; ay = oy + idy; aw = idw - idx; ah = idh - idy;
        } else {
            int idx = attackBoxes[frameMap[act][frm]][0];
            int idy = attackBoxes[frameMap[act][frm]][1];
            int idw = attackBoxes[frameMap[act][frm]][2];
            int idh = attackBoxes[frameMap[act][frm]][3];
            ax = ox - idw; ay = oy + idy; aw = idw - idx; ah = idh - idy;
        }

        // Every element of game.npcs is cast to Monster, so any other element type throws
        // ClassCastException here.
        Vector sprites = game.npcs;
        for (int i = 0; i < sprites.size(); i++) {
            Monster s = (Monster) sprites.elementAt(i);
            int bx, by, bw, bh;
            if (s.direction == 1) {
                int[] body = s.getBodyBox();
                bx = s.x + body[0]; by = s.y + body[1];
                bw = body[2] - body[0]; bh = body[3] - body[1];
            } else {
                int[] body = s.getBodyBox();
                bx = s.x - body[2]; by = s.y + body[1];
                bw = body[2] - body[0]; bh = body[3] - body[1];
            }

            int dx = Math.abs(ax + aw / 2 - (bx + bw / 2));
            int dy = Math.abs(ay + ah / 2 - (by + bh / 2));
            if (dx <= (aw + bw) / 2 && dy <= (ah + bh) / 2) s.takeDamage(5, 0);
        }
        return hit;
    }

    /**
     * Uses the current frame's attack box and hits every overlapping Monster, not just the first.
     * Damage depends on weapon: 0 deals 2, 1 deals 3, 2 deals 5, and any other value deals 6. The
     * attack states call this on each tick, so takeDamage is called on every tick the boxes
     * overlap.
     */
    public boolean attackEnemies() {
        boolean hit = false;
        int ax, ay, aw, ah;

        if (facing == 0) {
            int idx = attackBoxes[frameMap[state][frame]][0];
            int idy = attackBoxes[frameMap[state][frame]][1];
            int idw = attackBoxes[frameMap[state][frame]][2];
            int idh = attackBoxes[frameMap[state][frame]][3];
            ax = posX - scrollX + game.viewX + idx;
            ay = posY - scrollY + game.viewY + idy;
            aw = idw - idx; ah = idh - idy;
        } else {
            int idx = attackBoxes[frameMap[state][frame]][0];
            int idy = attackBoxes[frameMap[state][frame]][1];
            int idw = attackBoxes[frameMap[state][frame]][2];
            int idh = attackBoxes[frameMap[state][frame]][3];
            ax = posX - scrollX + game.viewX - idw;
            ay = posY - scrollY + game.viewY + idy;
            aw = idw - idx; ah = idh - idy;
        }

        Vector sprites = game.npcs;
        for (int i = 0; i < sprites.size(); i++) {
            Monster s = (Monster) sprites.elementAt(i);
            int bx, by, bw, bh;
            if (s.direction == 1) {
                int[] body = s.getBodyBox();
                bx = s.x + body[0]; by = s.y + body[1];
                bw = body[2] - body[0]; bh = body[3] - body[1];
            } else {
                int[] body = s.getBodyBox();
                bx = s.x - body[2]; by = s.y + body[1];
                bw = body[2] - body[0]; bh = body[3] - body[1];
            }

            int dx = Math.abs(ax + aw / 2 - (bx + bw / 2));
            int dy = Math.abs(ay + ah / 2 - (by + bh / 2));
            if (dx <= (aw + bw) / 2 && dy <= (ah + bh) / 2) {
                switch (weapon) {
                    case 0: s.takeDamage(2, 0); break;
                    case 1: s.takeDamage(3, 0); break;
                    case 2: s.takeDamage(5, 0); break;
                    default: s.takeDamage(6, 0); break;
                }
            }
        }
        return hit;
    }

    /**
     * False if the given tile id appears in any cell under the foot box.
     */
    public boolean isTileClear(int tile) {
        int cx = posX - boxW / 2 + game.viewX;
        int cy = posY - boxH / 2 + game.viewY;

        int l2 = cx / 16;
        int t2 = cy / 16;
        int r2 = (cx + boxW) / 16;
        int b2 = (cy + boxH) / 16;

        for (int i = l2; i <= r2; i++) {
            for (int j = t2; j <= b2; j++) {
                if (game.tileMap.getTile(j, i) == tile) return false;
            }
        }
        return true;
    }

    /**
     * Same test over the cells of the current attack box, mirrored when facing left. State 17
     * calls it with slideTile to decide when the slide ends.
     */
    public boolean isPathClear(int tile) {
        if (facing == 0) {
            int[] box = attackBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            int l2 = (px + box[0]) / 16;
            int t2 = (py + box[1]) / 16;
            int r2 = (px + box[2]) / 16;
            int b2 = (py + box[3]) / 16;

            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    if (game.tileMap.getTile(j, i) == tile) return false;
                }
            }
        } else {
            int[] box = attackBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            int l2 = (px - box[2]) / 16;
            int t2 = (py + box[1]) / 16;
            int r2 = (px - box[0]) / 16;
            int b2 = (py + box[3]) / 16;

            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    if (game.tileMap.getTile(j, i) == tile) return false;
                }
            }
        }
        return true;
    }

    // reacts to special tiles under the attack box, then checks for landing while airborne
    public boolean handleTileEvents() {
        int l2, t2, r2, b2;

        // In each cell the checks run in a fixed order: trap, then slide, then floor. The first
        // match in column-then-row order wins. A true return means the state has changed and the
        // caller skips its own movement for the tick.
        if (facing == 0) {
            int[] box = attackBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            l2 = (px + box[0]) / 16;
            t2 = (py + box[1]) / 16;
            r2 = (px + box[2]) / 16;
            b2 = (py + box[3]) / 16;

            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    // setState runs before the box is fetched, so the centring uses the attack box
                    // of the new state's first frame.
                    if (tile == trapTileRight && cellCol != i && cellRow != j) {
                        setState(16);
                        cellCol = i; cellRow = j;
                        int[] ab = attackBoxes[frameMap[state][frame]];
                        // Puts the midpoint of the attack box on the cell centre. Example: cell
                        // column 5, scrollX and viewX 0, and box x 0 to 10 give posX 88 - 5 = 83.
                        posX = i * 16 + 16 / 2 + scrollX - game.viewX - (ab[2] + ab[0]) / 2;
                        posY = j * 16 + 16 / 2 + scrollY - game.viewY - (ab[3] + ab[1]) / 2;
                        return true;
                    }
                    if (tile == slideTile) {
                        setState(17);
                        int[] ab = attackBoxes[frameMap[state][frame]];
                        posX = i * 16 + 16 / 2 + scrollX - game.viewX - (ab[2] + ab[0]) / 2;
                        posY = j * 16 + 16 / 2 + scrollY - game.viewY - (ab[3] + ab[1]) / 2;
                        return true;
                    }
                    if (tile == floorTileA) {
                        setState(9);
                        // The floor id met while facing right stores the next column to the right.
                        // State 9 moves the player to that cell when its animation ends; facing
                        // left uses floorTileB and the column to the left.
                        cellCol = i + 1; cellRow = j;
                        int[] ab = attackBoxes[frameMap[state][frame]];
                        posX = i * 16 + 16 / 2 + scrollX - game.viewX - (ab[2] + ab[0]) / 2;
                        posY = j * 16 + 16 / 2 + scrollY - game.viewY - (ab[3] + ab[1]) / 2;
                        return true;
                    }
                }
            }
        } else {
            int[] box = attackBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            l2 = (px - box[2]) / 16;
            t2 = (py + box[1]) / 16;
            r2 = (px - box[0]) / 16;
            b2 = (py + box[3]) / 16;

            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    if (tile == trapTileLeft && cellCol != i && cellRow != j) {
                        setState(16);
                        cellCol = i; cellRow = j;
                        int[] ab = attackBoxes[frameMap[state][frame]];
                        // The mirrored attack box lies to the left of posX, so half its width is
                        // added instead of subtracted.
                        posX = i * 16 + 16 / 2 + scrollX - game.viewX + (ab[2] + ab[0]) / 2;
                        posY = j * 16 + 16 / 2 + scrollY - game.viewY - (ab[3] + ab[1]) / 2;
                        return true;
                    }
                    if (tile == slideTile) {
                        setState(17);
                        int[] ab = attackBoxes[frameMap[state][frame]];
                        posX = i * 16 + 16 / 2 + scrollX - game.viewX + (ab[2] + ab[0]) / 2;
                        posY = j * 16 + 16 / 2 + scrollY - game.viewY - (ab[3] + ab[1]) / 2;
                        return true;
                    }
                    if (tile == floorTileB) {
                        setState(9);
                        cellCol = i - 1; cellRow = j;
                        int[] ab = attackBoxes[frameMap[state][frame]];
                        posX = i * 16 + 16 / 2 + scrollX - game.viewX + (ab[2] + ab[0]) / 2;
                        posY = j * 16 + 16 / 2 + scrollY - game.viewY - (ab[3] + ab[1]) / 2;
                        return true;
                    }
                }
            }
        }

        // Landing is only tested from the second frame on. Frames below 3 probe above the foot box
        // by the rise, and later frames probe below it by the drop, matching the up-then-down move
        // in updateJump.
        if (frame >= 1 && frame <= frameMap[state].length - 1) {
            // Landing probe shape by actionType: 0 uses the foot box, 1 widens it to the left by
            // the step, and 2 widens it to the right. In frames before 3 it reaches up by
            // getStepLengthAlt, and after that it reaches down. States 7 and 26 also come through
            // here, and for them both step getters fall back to stepSize.
            switch (actionType) {
                case 0: {
                    int cx = posX - boxW / 2 + game.viewX;
                    int cy = posY - boxH / 2 + game.viewY;
                    l2 = cx / 16;
                    r2 = (cx + boxW) / 16;
                    if (frame < 3) {
                        t2 = (cy - getStepLengthAlt()) / 16;
                        b2 = (cy + boxH) / 16;
                    } else {
                        t2 = cy / 16;
                        b2 = (cy + boxH + getStepLengthAlt()) / 16;
                    }
                    break;
                }
                case 1: {
                    int cx = posX - boxW / 2 + game.viewX;
                    int cy = posY - boxH / 2 + game.viewY;
                    l2 = (cx - getStepLength()) / 16;
                    r2 = (cx + boxW) / 16;
                    if (frame < 3) {
                        t2 = (cy - getStepLengthAlt()) / 16;
                        b2 = (cy + boxH) / 16;
                    } else {
                        t2 = cy / 16;
                        b2 = (cy + boxH + getStepLengthAlt()) / 16;
                    }
                    break;
                }
                case 2: {
                    int cx = posX - boxW / 2 + game.viewX;
                    int cy = posY - boxH / 2 + game.viewY;
                    l2 = cx / 16;
                    r2 = (cx + boxW + getStepLength()) / 16;
                    if (frame < 3) {
                        t2 = (cy - getStepLengthAlt()) / 16;
                        b2 = (cy + boxH) / 16;
                    } else {
                        t2 = cy / 16;
                        b2 = (cy + boxH + getStepLengthAlt()) / 16;
                    }
                    break;
                }
            }

            for (int i = l2; i <= r2; i++) {
                for (int j = t2; j <= b2; j++) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < solidTiles.length; k++) {
                        if (tile == solidTiles[k]) {
                            // Snaps both coordinates to the centre of the solid cell found and
                            // starts the landing state: 8, or 27 when powered.
                            posX = i * 16 + 16 / 2 - game.viewX;
                            posY = j * 16 + 16 / 2 - game.viewY;
                            if (powered) setState(27);
                            else setState(8);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // checks the ceiling above the head while rising
    public boolean canJumpUp() {
        // Scans from the hitbox top row upward by getStepLengthAlt, taking the nearest row first.
        // On a wall it starts a fall and returns false, so the caller skips the rise for that
        // tick.
        boolean ok = true;

        if (facing == 0) {
            int[] box = hitBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            int l2 = (px + box[0]) / 16;
            int t2 = (py + box[1] - getStepLengthAlt()) / 16;
            int r2 = (px + box[2]) / 16;
            int b2 = (py + box[1]) / 16;

            for (int i = l2; i <= r2; i++) {
                for (int j = b2; j >= t2; j--) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < wallTiles.length; k++) {
                        if (tile == wallTiles[k]) {
                            // fy puts the hitbox top at the bottom edge of wall row j. posY only
                            // takes fy when that does not raise its value, so the snap never
                            // pushes the player downward.
                            int fy = j * 16 + scrollY - box[1] - game.viewY;
                            fy += 16;
                            if (fy <= posY) posY = fy;
                            if (powered) setState(26);
                            else setState(7);
                            return false;
                        }
                    }
                }
            }
        } else {
            int[] box = hitBoxes[frameMap[state][frame]];
            int px = posX - scrollX + game.viewX;
            int py = posY - scrollY + game.viewY;

            int l2 = (px - box[2]) / 16;
            int t2 = (py + box[1] - getStepLengthAlt()) / 16;
            int r2 = (px - box[0]) / 16;
            int b2 = (py + box[1]) / 16;

            for (int i = l2; i <= r2; i++) {
                for (int j = b2; j >= t2; j--) {
                    int tile = game.tileMap.getTile(j, i);
                    for (int k = 0; k < wallTiles.length; k++) {
                        if (tile == wallTiles[k]) {
                            int fy = j * 16 + scrollY - box[1] - game.viewY;
                            fy += 16;
                            if (fy <= posY) posY = fy;
                            if (powered) setState(26);
                            else setState(7);
                            return false;
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Runs the same ceiling test as canJumpUp for facing right, then the forward wall probe of
     * moveWithCollision. Either hit snaps the position, starts a fall and returns false.
     */
    public boolean canMoveRight() {
        boolean ok = true;

        int[] box = hitBoxes[frameMap[state][frame]];
        int px = posX - scrollX + game.viewX;
        int py = posY - scrollY + game.viewY;

        int l2 = (px + box[0]) / 16;
        int t2 = (py + box[1] - getStepLengthAlt()) / 16;
        int r2 = (px + box[2]) / 16;
        int b2 = (py + box[1]) / 16;

        for (int i = l2; i <= r2; i++) {
            for (int j = b2; j >= t2; j--) {
                int tile = game.tileMap.getTile(j, i);
                for (int k = 0; k < wallTiles.length; k++) {
                    if (tile == wallTiles[k]) {
                        int fy = j * 16 + scrollY - box[1] - game.viewY;
                        fy += 16;
                        if (fy <= posY) posY = fy;
                        if (powered) setState(26);
                        else setState(7);
                        return false;
                    }
                }
            }
        }

        int sl = (px + box[2]) / 16;
        int st = (py + box[1]) / 16;
        int sr = (px + box[2] + getStepLength()) / 16;
        int sb = (py + box[3]) / 16;

        for (int i = sl; i <= sr; i++) {
            for (int j = st; j <= sb; j++) {
                int tile = game.tileMap.getTile(j, i);
                for (int k = 0; k < wallTiles.length; k++) {
                    if (tile == wallTiles[k]) {
                        posX = i * 16 + scrollX - box[2] - game.viewX;
                        if (powered) setState(26);
                        else setState(7);
                        return false;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Mirror of canMoveRight: the ceiling test over the left-facing hitbox columns, then a wall
     * probe toward lower columns, nearest column first.
     */
    public boolean canMoveLeft() {
        boolean ok = true;

        int[] box = hitBoxes[frameMap[state][frame]];
        int px = posX - scrollX + game.viewX;
        int py = posY - scrollY + game.viewY;

        int l2 = (px - box[2]) / 16;
        int t2 = (py + box[1] - getStepLengthAlt()) / 16;
        int r2 = (px - box[0]) / 16;
        int b2 = (py + box[1]) / 16;

        for (int i = l2; i <= r2; i++) {
            for (int j = b2; j >= t2; j--) {
                int tile = game.tileMap.getTile(j, i);
                for (int k = 0; k < wallTiles.length; k++) {
                    if (tile == wallTiles[k]) {
                        int fy = j * 16 + scrollY - box[1] - game.viewY;
                        fy += 16;
                        if (fy <= posY) posY = fy;
                        if (powered) setState(26);
                        else setState(7);
                        return false;
                    }
                }
            }
        }

        int sl = (px - box[2] - getStepLength()) / 16;
        int st = (py + box[1]) / 16;
        int sr = (px - box[2]) / 16;
        int sb = (py + box[3]) / 16;

        for (int i = sr; i >= sl; i--) {
            for (int j = st; j <= sb; j++) {
                int tile = game.tileMap.getTile(j, i);
                for (int k = 0; k < wallTiles.length; k++) {
                    if (tile == wallTiles[k]) {
                        // The added 16 places the hitbox back edge on the right edge of wall
                        // column i.
                        int fx = i * 16 + scrollX + box[2] - game.viewX;
                        fx += 16;
                        posX = fx;
                        if (powered) setState(26);
                        else setState(7);
                        return false;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Calling it with the current state still restarts the animation and the timer. For example,
     * turning in updateIdleState calls setState(0) from state 0 and resets the 4000 ms idle count.
     */
    public void setState(int s) {
        state = s;
        frame = 0;
        stateStartTime = System.currentTimeMillis();
        switch (state) {
            case 0:
            case 1:
            case 20:
            case 21:
                // Clearing the remembered cell on these ground states allows a trap at any cell to
                // fire again.
                cellCol = 0; cellRow = 0;
                break;
        }
    }

    public void updateCell() {
        // The cell is computed after update so it reflects this tick's movement. It uses posX +
        // viewX without scrollX, unlike the hitbox probes.
        update();
        tileRow = (posY + game.viewY) / 16;
        tileCol = (posX + game.viewX) / 16;
    }

    public void nextWeapon() {
        // Advances one slot, then searches forward cyclically for ammo above 0. Example: ammo {1,
        // 0, 3, 0} and weapon 0 go to slot 1, which is empty, then to slot 2. If every slot is
        // empty, weapon stays on the advanced slot.
        weapon++;
        if (weapon >= ammo.length) weapon = 0;
        int w = weapon;
        int tries = 0;
        while (tries++ < ammo.length) {
            if (ammo[w] > 0) { weapon = w; break; }
            w++;
            if (w >= ammo.length) w = 0;
        }
    }

    public void nextItem() {
        // Same cyclic search over items; with items {1, 0} a press from item 0 checks slot 1,
        // finds it empty and returns to 0.
        item++;
        if (item >= items.length) item = 0;
        int m = item;
        int tries = 0;
        while (tries++ < items.length) {
            if (items[m] > 0) { item = m; break; }
            m++;
            if (m >= items.length) m = 0;
        }
        // Item 1 raises reach from 10 to 23 and step from 15 to 35; any other item clears the
        // bonus.
        if (item == 1) { bonusReach = 13; bonusStep = 20; }
        else { bonusReach = 0; bonusStep = 0; }
    }

    public void checkSwitchKeys() {
        // The key bit is cleared so the same press is not acted on again by this method on the
        // next tick. Both switches are refused while powered.
        if ((game.keyState & game.keyStar) != 0 && !powered) {
            game.keyState &= ~game.keyStar;
            nextWeapon();
        }
        if ((game.keyState & game.keyPound) != 0 && !powered) {
            game.keyState &= ~game.keyPound;
            nextItem();
        }
    }

    public void updateIdleState() {
        // The checks run in priority order and each tick takes at most one branch: stage end,
        // falling, attack, tap timeout, walk or turn, the three jumps, state 4, then the idle
        // timeout.
        if (stageCleared) { setState(11); return; }
        driftToHome();
        nextFrame();
        // Runs before any input check, so a missing floor starts a fall even while keys are held.
        if (isClear()) { setState(7); return; }

        if ((game.keyState & 0x40200) != 0) {
            switch (weapon) {
                case 0:
                    game.keyState &= ~0x40200;
                    nowTime = System.currentTimeMillis();
                    // a second press within 300 ms triggers the rapid attack
                    if (nowTime - lastTime < 300L) { tapped = false; setState(18); }
                    else { tapped = true; }
                    lastTime = nowTime;
                    break;
                case 1:
                    game.keyState &= ~0x40200;
                    setState(13);
                    break;
                case 2:
                    game.keyState &= ~0x40200;
                    setState(14);
                    break;
                case 3:
                    game.keyState &= ~0x40200;
                    // Weapon 3 spends one ammo and starts the powered phase. update ends it 8000
                    // ms after invincibleStart, and weapon returns to 0 once ammo[3] reaches 0.
                    powered = true;
                    ammo[3]--;
                    if (ammo[3] <= 0) { ammo[3] = 0; weapon = 0; }
                    invincibleStart = System.currentTimeMillis();
                    setState(19);
                    break;
            }
        } else if (tapped && (game.keyState & 0x40200) == 0) {
            // Example: a press at 1000 ms sets tapped and lastTime 1000. With no second press,
            // state 12 starts on the first tick at or after 1300. A second press at 1200 would
            // have given 200 < 300 and started state 18 instead.
            if (System.currentTimeMillis() - lastTime >= 300L) { setState(12); tapped = false; }
        } else if ((game.keyState & 0x408) != 0) {
            // Pressing toward the facing direction starts state 1 and moves stepSize at once.
            // Pressing the other way only turns and restarts state 0, with no movement that tick.
            if (facing == 0) { setState(1); if (moveWithCollision()) moveRight(stepSize); }
            else { facing = 0; setState(0); }
        } else if ((game.keyState & 0x104) != 0) {
            if (facing == 1) { setState(1); if (moveWithCollision()) moveLeft(stepSize); }
            else { facing = 1; setState(0); }
        } else if ((game.keyState & 0x41) != 0) {
            // Each jump sets actionType, and the last two also set facing, before the state-5
            // wind-up. Update moves from state 5 to the jump itself in state 6 once its row has
            // played.
            actionType = 0; setState(5);
        } else if ((game.keyState & game.key1) != 0) {
            actionType = 1; facing = 1; setState(5);
        } else if ((game.keyState & game.key3) != 0) {
            actionType = 2; facing = 0; setState(5);
        } else if ((game.keyState & 0x1002) != 0) {
            setState(4);
        } else if (state == 0 && System.currentTimeMillis() - stateStartTime > 4000L) {
            setState(10);
        } else if (state == 10 && frame == 0) {
            setState(0);
        }
    }

    public void updateWalk() {
        // Releasing the direction key returns to state 0 on the same tick, without the state 3
        // stop that updateRun uses.
        if (facing == 0) {
            if ((game.keyState & 0x408) != 0) {
                nextFrame();
                if (moveWithCollision()) moveRight(stepSize);
                // After one full walk cycle the walk becomes state 2, which updateRun handles at
                // runSpeed.
                if (frame == 0) setState(2);
            } else { setState(0); }
        } else {
            if ((game.keyState & 0x104) != 0) {
                nextFrame();
                if (moveWithCollision()) moveLeft(stepSize);
                if (frame == 0) setState(2);
            } else { setState(0); }
        }
    }

    /**
     * Powered counterpart of updateWalk: a full cycle leads to state 23, and releasing the key
     * gives state 20.
     */
    public void updatePoweredWalk() {
        if (facing == 0) {
            if ((game.keyState & 0x408) != 0) {
                nextFrame();
                if (moveWithCollision()) moveRight(stepSize);
                if (frame == 0) setState(23);
            } else { setState(20); }
        } else {
            if ((game.keyState & 0x104) != 0) {
                nextFrame();
                if (moveWithCollision()) moveLeft(stepSize);
                if (frame == 0) setState(23);
            } else { setState(20); }
        }
    }

    /**
     * Also handles state 23. Releasing the key gives state 3, which plays once and then returns to
     * 0, or state 20 when powered.
     */
    public void updateRun() {
        if (facing == 0) {
            if ((game.keyState & 0x408) != 0) {
                nextFrame();
                if (moveWithCollision()) moveRight(runSpeed);
            } else {
                if (powered) setState(20);
                else setState(3);
            }
        } else {
            if ((game.keyState & 0x104) != 0) {
                nextFrame();
                if (moveWithCollision()) moveLeft(runSpeed);
            } else {
                if (powered) setState(20);
                else setState(3);
            }
        }
    }

    public void updateJump() {
        // A direction press during the jump redirects it and consumes the key bit, so each press
        // changes direction once.
        if ((game.keyState & 0x408) != 0) {
            game.keyState &= ~0x408;
            actionType = 2; facing = 0;
        } else if ((game.keyState & 0x104) != 0) {
            game.keyState &= ~0x104;
            actionType = 1; facing = 1;
        }
        switch (actionType) {
            case 0:
                // Each tick runs tile events first, then the clearance test, which may itself
                // start a fall, and only then moves. frame is advanced by hand rather than with
                // nextFrame, so the row does not wrap. Running out of frames without a floor
                // starts state 7.
                if (handleTileEvents()) { }
                else if (canJumpUp()) {
                    // With baseStep 15 and no bonus, frames 0-2 rise 15, 12 and 9, and frames 3-5
                    // fall 9, 12 and 15, so a six-frame sequence ends at its starting height. Item
                    // 1 adds 20 to each amount.
                    if (frame < 3) moveUp(baseStep + bonusStep - frame * 3);
                    else moveDown(baseStep + bonusStep - (5 - frame) * 3);
                    frame++;
                    if (frame >= frameMap[state].length) {
                        if (landOnFloor()) setState(8); else setState(7);
                    } else if (landOnFloor()) { setState(8); }
                }
                break;
            case 1:
                if (handleTileEvents()) { }
                else if (canMoveLeft()) {
                    if (frame < 3) moveUp(baseStep + bonusStep - frame * 3);
                    else moveDown(baseStep + bonusStep - (5 - frame) * 3);
                    // Horizontal travel is baseReach + bonusReach per frame. Example: a six-frame
                    // sequence covers 60 pixels, or 138 with item 1 selected.
                    moveLeft(baseReach + bonusReach);
                    frame++;
                    if (frame >= frameMap[state].length) {
                        if (landOnFloor()) setState(8); else setState(7);
                    } else if (landOnFloor()) { setState(8); }
                }
                break;
            case 2:
                if (handleTileEvents()) { }
                else if (canMoveRight()) {
                    if (frame < 3) moveUp(baseStep + bonusStep - frame * 3);
                    else moveDown(baseStep + bonusStep - (5 - frame) * 3);
                    moveRight(baseReach + bonusReach);
                    frame++;
                    if (frame >= frameMap[state].length) {
                        if (landOnFloor()) setState(8); else setState(7);
                    } else if (landOnFloor()) { setState(8); }
                }
                break;
        }
    }

    public void updateThrow() {
        // The projectile appears on frame 5 at the cell one column ahead and one row up. tileRow
        // and tileCol are changed here and recomputed by updateCell after update.
        frame++;
        if (frame == 5) {
            if (facing == 0) tileCol++; else tileCol--;
            tileRow--;
            game.mapSprites.addElement(new MapSprite(game, this, tileRow, tileCol, 0, facing, 0));
            ammo[2]--;
            // The throw spends ammo from weapon 2; when that reaches 0, nextWeapon picks the next
            // weapon with ammo.
            if (ammo[2] <= 0) { ammo[2] = 0; nextWeapon(); }
        }
        if (frame >= frameMap[state].length) setState(0);
    }

    /**
     * Powered variant of updateIdleState: the attack key always starts state 22, and there is no
     * ground check, tap timing or idle timeout.
     */
    public void updatePoweredIdle() {
        if (stageCleared) { setState(11); return; }
        driftToHome();
        nextFrame();
        if ((game.keyState & 0x40200) != 0) {
            game.keyState &= ~0x40200;
            setState(22);
        } else if ((game.keyState & 0x408) != 0) {
            if (facing == 0) { setState(21); if (moveWithCollision()) moveRight(stepSize); }
            else { facing = 0; setState(20); }
        } else if ((game.keyState & 0x104) != 0) {
            if (facing == 1) { setState(21); if (moveWithCollision()) moveLeft(stepSize); }
            else { facing = 1; setState(20); }
        } else if ((game.keyState & 0x41) != 0) {
            actionType = 0; setState(24);
        } else if ((game.keyState & game.key1) != 0) {
            actionType = 1; facing = 1; setState(24);
        } else if ((game.keyState & game.key3) != 0) {
            actionType = 2; facing = 0; setState(24);
        }
    }

    /**
     * Same jump as updateJump, except that landing goes straight to state 20 with no landing
     * animation, and running out of frames starts the powered fall, 26.
     */
    public void updatePoweredJump() {
        if ((game.keyState & 0x408) != 0) {
            game.keyState &= ~0x408;
            actionType = 2; facing = 0;
        } else if ((game.keyState & 0x104) != 0) {
            game.keyState &= ~0x104;
            actionType = 1; facing = 1;
        }
        switch (actionType) {
            case 0:
                if (handleTileEvents()) { }
                else if (canJumpUp()) {
                    if (frame < 3) moveUp(baseStep + bonusStep - frame * 3);
                    else moveDown(baseStep + bonusStep - (5 - frame) * 3);
                    frame++;
                    if (frame >= frameMap[state].length) {
                        if (landOnFloor()) setState(20); else setState(26);
                    } else if (landOnFloor()) { setState(20); }
                }
                break;
            case 1:
                if (handleTileEvents()) { }
                else if (canMoveLeft()) {
                    if (frame < 3) moveUp(baseStep + bonusStep - frame * 3);
                    else moveDown(baseStep + bonusStep - (5 - frame) * 3);
                    moveLeft(baseReach + bonusReach);
                    frame++;
                    if (frame >= frameMap[state].length) {
                        if (landOnFloor()) setState(20); else setState(26);
                    } else if (landOnFloor()) { setState(20); }
                }
                break;
            case 2:
                if (handleTileEvents()) { }
                else if (canMoveRight()) {
                    if (frame < 3) moveUp(baseStep + bonusStep - frame * 3);
                    else moveDown(baseStep + bonusStep - (5 - frame) * 3);
                    moveRight(baseReach + bonusReach);
                    frame++;
                    if (frame >= frameMap[state].length) {
                        if (landOnFloor()) setState(20); else setState(26);
                    } else if (landOnFloor()) { setState(20); }
                }
                break;
        }
    }

    public void update() {
        // Weapon and item switching runs before the state dispatch, so a switch takes effect
        // within the same tick.
        checkSwitchKeys();
        // The timeout applies whatever the current state is, so the powered phase can end mid-jump
        // and restart at state 0.
        if (powered && System.currentTimeMillis() - invincibleStart > 8000L) { powered = false; setState(0); }

        // Fires when events[11] is set and events[12] is not, while tileRow from the previous
        // updateCell is 8 and tileCol is 61 or 62. It skips the rest of the tick; state 31 is
        // excluded.
        if (game.events[11] && !game.events[12] && tileRow == 8 && tileCol > 60 && tileCol < 63 && state != 31) {
            game.setEvent(35);
            return;
        }

        switch (state) {
            case 0:
            case 10:
                updateIdleState();
                break;
            case 1:
                updateWalk();
                break;
            case 2:
            case 23:
                updateRun();
                break;
            case 3:
                if (facing == 0) {
                    frame++;
                    if (frame >= frameMap[state].length) setState(0);
                } else {
                    frame++;
                    if (frame >= frameMap[state].length) setState(0);
                }
                break;
            // Waits for a direction or jump key. Any of these is consumed and returns to state 0;
            // a direction also sets facing.
            case 4:
                nextFrame();
                if ((game.keyState & 0x408) != 0) {
                    game.keyState &= ~0x408; facing = 0; setState(0);
                } else if ((game.keyState & 0x104) != 0) {
                    game.keyState &= ~0x104; facing = 1; setState(0);
                } else if ((game.keyState & 0x41) != 0) {
                    game.keyState &= ~0x41;
                    setState(0);
                }
                break;
            case 5:
                frame++;
                if (frame >= frameMap[state].length) setState(6);
                break;
            case 6:
                updateJump();
                break;
            // Falling: a direction key only turns the player. Tile events may take over first;
            // otherwise findSurface decides between falling further, landing in state 8, and the
            // death state 16.
            case 7:
                nextFrame();
                if ((game.keyState & 0x408) != 0) { game.keyState &= ~0x408; facing = 0; }
                else if ((game.keyState & 0x104) != 0) { game.keyState &= ~0x104; facing = 1; }
                if (handleTileEvents()) break;
                switch (findSurface()) {
                    // With nothing within reach, the player falls by fallStep, the same distance
                    // the probe looked ahead.
                    case 0: moveDown(fallStep); break;
                    case 1: setState(8); break;
                    case 2: setState(16); break;
                }
                break;
            // Landing animation that plays once and returns to state 0.
            case 8:
                frame++;
                if (frame >= frameMap[state].length) setState(0);
                break;
            // When the animation ends, posX and posY are set to the centre of the cell stored by
            // handleTileEvents. Example: cellCol 5 with viewX 0 gives posX 88.
            case 9:
                frame++;
                if (frame >= frameMap[state].length) {
                    posX = cellCol * 16 + 16 / 2 - game.viewX;
                    posY = cellRow * 16 + 16 / 2 - game.viewY;
                    setState(0);
                }
                break;
            // game.useBuffer is true only for the tick on the last frame; after that the stage
            // advances or, on stage 12, game.subState becomes 3.
            case 11:
                frame++;
                if (frame == frameMap[state].length - 1) game.useBuffer = true;
                if (frame >= frameMap[state].length) {
                    frame = 0; game.useBuffer = false; powered = false;
                    // On stage 12 subState becomes 3, the ending; on any other stage the game advances.
                    if (game.stage == 12) game.subState = 3;
                    else game.nextStage();
                }
                break;
            // These attacks damage on every tick of the animation except the one where it ends,
            // then return to state 0, or 20 when powered.
            case 12:
            case 13:
            case 22:
                frame++;
                if (frame >= frameMap[state].length) {
                    if (powered) setState(20);
                    else setState(0);
                } else {
                    attackEnemies();
                }
                break;
            case 14:
                updateThrow();
                break;
            // Hurt animation that plays once and returns to state 0.
            case 15:
                frame++;
                if (frame >= frameMap[state].length) setState(0);
                break;
            case 16:
                frame++;
                // State 16 holds its last frame and sets subState 2 on every tick after that.
                if (frame >= frameMap[state].length) { frame = frameMap[state].length - 1; game.subState = 2; }
                break;
            case 17:
                nextFrame();
                // Moves 16 pixels per tick in the facing direction until no slide tile is under the
                // attack box, then falls.
                if (isPathClear(slideTile)) { setState(7); }
                else {
                    if (facing == 0) moveRight(16); else moveLeft(16);
                }
                break;
            // Rapid attack reached by a double press; it damages like the other attack states and
            // returns to state 0.
            case 18:
                frame++;
                if (frame >= frameMap[state].length) setState(0);
                else attackEnemies();
                break;
            // Power-up animation: it holds the last frame and, on stage 5 with events[3] or stage
            // 9 with events[12], ends the powered phase and advances the stage. Otherwise it
            // continues in state 20.
            case 19:
                frame++;
                if (frame == frameMap[state].length - 1) game.useBuffer = true;
                if (frame >= frameMap[state].length) {
                    frame--; game.useBuffer = false;
                    if ((game.events[3] && game.stage == 5) || (game.events[12] && game.stage == 9)) {
                        powered = false; game.nextStage();
                    } else { setState(20); }
                }
                break;
            case 20:
                updatePoweredIdle();
                break;
            case 21:
                updatePoweredWalk();
                break;
            case 24:
                frame++;
                if (frame >= frameMap[state].length) setState(25);
                break;
            case 25:
                updatePoweredJump();
                break;
            // Powered fall; it matches state 7 except that landing returns to state 20 with no
            // landing animation.
            case 26:
                nextFrame();
                if ((game.keyState & 0x408) != 0) { game.keyState &= ~0x408; facing = 0; }
                else if ((game.keyState & 0x104) != 0) { game.keyState &= ~0x104; facing = 1; }
                if (handleTileEvents()) break;
                switch (findSurface()) {
                    case 0: moveDown(fallStep); break;
                    case 1: setState(20); break;
                    case 2: setState(16); break;
                }
                break;
            // Powered landing animation that plays once and returns to state 20.
            case 27:
                frame++;
                if (frame >= frameMap[state].length) setState(20);
                break;
            // Holds the last frame and calls game.setEvent(34) on every tick after the animation
            // ends.
            case 31: {
                frame++;
                if (frame >= frameMap[state].length) {
                    frame--; game.setEvent(34);
                }
                break;
            }
        }
    }
}
