/*
 * Runs a side-scrolling adventure game on a 176x208 full-screen canvas. A background thread,
 * started by the constructor, ticks about every 100 ms. Each tick it calls an update method chosen
 * by the screen field and then repaints, and paint dispatches on the same field to the matching
 * draw method. Key events only set and clear bits in keyState; update methods read those bits and
 * clear the ones they act on. Level objects, animation tables and images sit in shared fields that
 * unloadLevel empties between stages, and progress is kept as one 22-byte record in a record
 * store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so that the canvas itself drives the game loop in run.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Sine of each whole degree from 0 to 359, scaled by 1024; initSinTable fills it and only
	 * drawStripedImage reads it.
	 */
	private short[] sinTable;
	/**
	 * One bit per key in keyState. keyPressed ORs the bit in, and keyReleased masks it out with
	 * its complement; for example, keySoftRight 131072 is cleared with -131073, which is ~131072.
	 */
	public final int keyUp = 1;
	public final int keyDown = 2;
	public final int keyLeft = 4;
	public final int keyRight = 8;
	public final int key0 = 16;
	public final int key1 = 32;
	public final int key2 = 64;
	public final int key3 = 128;
	public final int key4 = 256;
	public final int key5 = 512;
	public final int key6 = 1024;
	public final int key7 = 2048;
	public final int key8 = 4096;
	public final int key9 = 8192;
	public final int keyStar = 16384;
	public final int keyPound = 32768;
	public final int keySoftLeft = 65536;
	public final int keySoftRight = 131072;
	public final int keyFire = 262144;

	/**
	 * Keys currently held, written by the key callbacks and read on the game thread. Update
	 * methods clear a bit once they act on it, so a held key counts as a single press.
	 */
	public int keyState;
	public int tickCount;
	public boolean hasSave;
	/**
	 * The run loop repeats while this is true; stopRunning, reached from the exit menu entry, ends
	 * it, and run then saves and destroys the MIDlet.
	 */
	public boolean running = true;
	/**
	 * fadeDone marks that the stage-change effect has started shrinking; fadeStep counts 0 to 40
	 * for it (see updateFadeIn).
	 */
	public boolean fadeDone;
	/**
	 * When true, drawBuffered renders the world into backBuffer first, which also leaves the last
	 * frame there for drawFadeImage.
	 */
	public boolean useBuffer;
	public static int fadeStep;
	/**
	 * Values 0 to 5 are the main menu entries in menuItems order; 10 is help, 11 is about and 12
	 * is sound settings.
	 */
	public int menuMode = 0;
	public final int maxSteps = 100;
	/**
	 * Index of the first help or about line on the current page; each page turn adds 8.
	 */
	public int textOffset = 0;
	public final int halfTile = 8;
	public final int tileSize = 16;
	public int splashStep; // 0..2: screens
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 208;
	/**
	 * Screen centre, used together with the centred anchor value 3 (HCENTER|VCENTER).
	 */
	public int anchorX = SCREEN_WIDTH / 2;
	public int anchorY = SCREEN_HEIGHT / 2;
	/**
	 * Camera limits in world pixels, set by enterLevel. viewX and viewY give the world position of
	 * the screen's top-left corner and are kept within these limits.
	 */
	public int maxX;
	public int maxY;
	public int minX;
	public int minY;
	public int viewX;
	public int viewY;
	/**
	 * Frames still to show for the current splash image in runSplash.
	 */
	public int repaintCount;
	/**
	 * Loading percentage. The bars draw 176*progress/100 pixels, so a value of 50 fills 88.
	 */
	public int progress = 0;
	/**
	 * Starts at six character widths and grows by 3 each tick while the sound settings page is
	 * open, until it reaches the screen width.
	 */
	public int slideX = font.charWidth('是') * 6;
	public Random random = new Random();
	public String[] menuItems = new String[] { "开始游戏", "继续游戏", "帮助", "关于",
			"设置", "退出" };
	public String[] helpLines = new String[] { "本游戏是一款轻松", "的冒险游戏！玩家", "操作狐仙翩翩进行",
			"冒险。游戏中要和", "不同角色对话来了", "解故事情节，捡到",
			"武器和道具提升技", "能，可以使用火神", "扇和神符攻击敌人", "，吃水果可以增加",
			"生命，穿弹力鞋可", "以跳的更远更高！", "", "操作说明", "4/6键：行走/跑动",
			"2键：向上跳", "1/3键：斜上方跳", "8键：趴下", "5键：攻击",
			"长按住左右键：加速", "连续按攻击键：大招", "*键：切换武器", "#键：切换道具" };
	public String[] aboutLines = new String[] { "游戏版本  V1.0.0", "服务提供商",
			"示例网络", "客服电话", "000-00000000", "E-MAIL", "support@mail",
			"game.example" };
	public int stage = 1;
	public Player2 player;
	public MapScroller tileMap;
	public GameMidlet midlet;
	public Vector npcs;
	public Vector mapSprites;
	/**
	 * Image slots by index, shared by all screens. Most draw methods load their slot on first use,
	 * and unloadLevel clears every slot. A slot left null by a failed load is therefore tried
	 * again on the next paint.
	 */
	public Image[] images = new Image[80];
	/**
	 * Gray colours cycled by animateColors; skyColor colours the two rules on the sound settings
	 * page.
	 */
	public int skyColor = 7368816;
	public int glowColor = 10526880;
	/**
	 * Menu opening animation: menuTimer falls from 23 to 0 by a step that grows each tick, and the
	 * menu ignores input until it reaches 0.
	 */
	public int menuTimer = 23;
	public int menuTimerStep = 3;
	/**
	 * Story flags; saveProgress writes these 20 byte for byte after the stage and shoes flag.
	 */
	public boolean[] events = new boolean[20];
	/**
	 * Stored as the second byte of the progress record.
	 */
	public boolean shoesFound;
	/**
	 * When true, levels and some story events add the type-15 hint sprites; startGame switches it
	 * on for every new game.
	 */
	public boolean hintsEnabled = true;
	/**
	 * Image slot of the portrait shown beside a story panel. setStoryImage chooses it, and
	 * drawScrollText loads it on demand as /v<id>.png.
	 */
	int sceneImageId = 54;
	/**
	 * True while the story panel text is moving up by one line; scrollStep is its speed in pixels
	 * per tick.
	 */
	boolean scrolling;
	int scrollStep;
	/**
	 * Story panel texts indexed by event id: setEvent(n) shows storyLines[n], and case n of
	 * updateStory decides what follows.
	 */
	String[] storyLines = new String[] {
			"我收到师傅的手札，得知通天教主已反立刻赶了回来，决定去寻找那三块诛仙剑碎片。",
			"徒儿，虽然你修炼完毕，但缺少实战经验，这回对手又十分强大，路途艰险，为师有些放心不下，所以带你来这里先历练一下，也好考验考验你的修炼成果。这张火神符你拿去吧。",
			"谢谢师傅，那我们就开始吧。",
			"得到了一张火神符，属消耗品，按*键可以在左上角的武器栏里看到它，然后再按OK（或者数字5）键将它抛出杀敌。需要注意的是：没有用完的在进入下个场景后会自动消失。",
			"翩翩，师傅让我告诉你,进到左边那个时空传送门你会找到诛仙剑的碎片之一，不过开启门的钥匙在火童子手里，你快去找他吧。",
			"得到了一把钥匙",
			"啊，一只神奇生物。真稀奇，你是怎么来的呢？你有什么事吗？",
			"我记得是从一个门里进去的，一睁眼就来这了。老先生，你有见过一把宝剑吗？",
			"宝剑没见过，可是多年前倒是见到一不明金属物。",
			"啊，太好了，那可能就是我要找的宝剑碎片，那它现在何处？",
			"就在我这，我留着也没啥用，既然你用的着就送给你吧。",
			"谢谢老先生！", "得到一块宝剑碎片",
			"翩翩，真有你的，你拿到了碎片。听说有一块碎片在奇幻森林里的蛇精手上，只是那个老妖精可不好对付，你要小心了。",
			"妖怪，快交出碎片！",
			"哈哈哈，原来是个小狐狸，我还以为是有多么大神通的神仙！",
			"废话少说，给还是不给？",
			"狂妄小鬼，想要碎片先打倒老娘再说！",
			"可恶，看招！", "得到一块宝剑碎片",
			"翩翩，你拿到第二块碎片了，真是太好了，时间已经不多了，最后一块碎片就在这天宫里，找到后把三块碎片放到雷公台就可以合成一把诛仙剑了。快去吧！",
			"天宫没人了吗，竟然派了了一只小狐狸来应战。",
			"哼，别瞧不起人，让你瞧瞧我的厉害！",
			"口气到不小，我倒要看看你有什么本事。",
			"老怪，你看睁大眼睛看看这是什么。",
			"啊，诛仙剑！倒是真让你找到了。",
			"老怪，这回就让你见识见识我的厉害！",
			"哼，诛仙剑只能破我的剑阵，谅你也不能拿我怎么样，来吧。",
			"啊！原来诛仙剑只能破剑阵，这下我可要小心了。",
			"老怪终于被我送进了地狱，这回天下太平了。",
			"多谢翩翩，救天下百姓于水火之中。",
			"徒儿，你的功力果然增强了好多。", "我们齐心协力，共同对敌，胜利就是我们的正义最终战胜邪恶。",
			"拿到了最后一块碎片", "诛仙剑打造成功！现在可以去找通天教主比试比试了。",
			"这个地方好奇怪，只有两根大柱子，难道这就是雷公台吗？让我试试看……",
			"得到了弹力鞋，按#键将它显示在装备栏里就可以穿上它，就可以跳的更高、更远了！需要注意的是：进入下个场景后它会自动消失。",
			"得到了传说中的变身药水，属消耗品，按*键可以在武器栏里看到它，然后再按OK（或者数字5）键即可使用它，使你在8秒中内无敌。需要注意的是：没有用完的在进入下个场景后会自动消失。",
			"得到了火神扇，利用扇出的火焰来杀伤敌人。按*键可以在武器栏里看到它，然后再按OK（或者数字5）键即可使用它，需要注意的是：进入下个场景后它会自动消失。",
			"现在，我们来学习宝剑的用法。它是小狐仙翩翩的贴身武器，按*键可以在武器栏里选择使用，它与其他武器不同之处在于：无论是身前身后的怪物，都能攻击到，而且如果快速地连续按两下ok键或5键，翩翩就会用他的特殊招式来攻击敌人。",
			"你做的非常好，这样为师就放心了。不过，通天教主已得到消息，一定会派其爪牙在途中拦截，路上千万小心。",
			"小倩好像有消息告诉你，找到她问一下。",
			"据说这里的博士得到一样神秘的东西，还是去了解一下吧。",
			"好悬啊……，翩翩，太极图可算找到了，我这就把它送回宫中去。不过通天教主就在前面，你可要当心了。",
			"翩翩，大事不好！我的太极图被一个不知哪里来的妖怪偷去了，这个如果落入通天教主的手里，就没有办法破他的剑阵了，我们无论如何也要把它找回来……",
			"这里的感觉有点奇怪……", "哈，变身药水！小倩早想要一瓶了，这瓶就送给她好了。", };
	/**
	 * Cycles from 20 to 23 in drawClouds, where it picks the frame and the base count of scattered
	 * images.
	 */
	int animFrame = 20;
	/**
	 * Vertical shift of the HUD; drawHud sets it to 0 before using it.
	 */
	int bobOffset = 35;
	/**
	 * Intro animation state, advanced by updateIntro: introOffset rises to 0, then introX slides
	 * from 176 to 0, and then bounce damps out.
	 */
	int introState;
	int bounce;
	int introOffset = -60;
	int introX;
	/**
	 * Story event whose panel is open; resetScene sets it to -1 when no panel is open.
	 */
	int eventId;
	/**
	 * Resource cache created for each level by enterLevel. The key path holds the image, and path
	 * plus frame, action, module, collide or attack holds each data table.
	 */
	Hashtable cache;
	/**
	 * Tables of the most recently requested resource. Every getter overwrites these fields, so
	 * callers must keep the returned arrays rather than read the fields later.
	 */
	int[][] actions;
	int[][][] frames;
	int[][] modules;
	int[][] collisions;
	int[][] attacks;
	Image currentImage;
	/**
	 * Full-screen image shared by several screens: it holds the opening picture, the buffered
	 * world frame, and the source for the stage-change effect.
	 */
	private static Image backBuffer;
	/**
	 * Scrolling-text state shared by the opening text and story panels. textTopY is the top of the
	 * text area, firstLine is the first wrapped line drawn, visibleLines is how many lines may be
	 * drawn, and textY is the y of the first line.
	 */
	private static int textTopY;
	private static int firstLine;
	private static int visibleLines;
	/**
	 * Shared by the opening text and the story panels; startStory and loadOpeningText each replace
	 * it.
	 */
	private static String[] scrollLines;
	/**
	 * System face, plain style, small size (0, 0 and 8 in the MIDP Font constants).
	 */
	private static final Font font = Font.getFont(0, 0, 8);
	/**
	 * Line pitch of all scrolling text: the font's baseline plus 8 pixels of spacing.
	 */
	private static final int lineHeight = font.getBaselinePosition() + 8;
	/**
	 * Set when the reader finishes or skips the current scrolling text; the update method that
	 * owns the text then moves on.
	 */
	private static boolean scrollDone;
	private static int textY;
	/**
	 * Top-level state read by both run and paint: -2 intro, -1 opening text, 0 splash, 1 menu, 2
	 * and 4 load a stage, 3 play, 5 save then load, 6 stage-change effect.
	 */
	public int screen;
	/**
	 * Used only within screen 3: 0 play, 1 pause, 2 game-over prompt, 3 ending, 4 story panel.
	 */
	public int subState;

	/**
	 * The sine table must exist before any effect draws, and images[0] holds the first splash
	 * image. The thread starts last with screen still 0, so the loop begins with runSplash.
	 */
	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		initSinTable();
		this.images[0] = loadImage("/mw.png");
		new Thread(this).start();
	}

	/**
	 * Called on the system thread through repaint and serviceRepaints in run. Screens 2 and 4, and
	 * any unknown value, show the loading bar.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);
		switch (this.screen) {
		case -2:
			drawIntro(g);
			break;
		case -1:
			drawOpeningText(g);
			break;
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawMenu(g);
			break;
		case 2:
			drawProgressBar(g);
			break;
		case 3:
			drawGameScene(g);
			break;
		case 4:
			drawProgressBar(g);
			break;
		case 5:
			drawLoadingBar(g);
			break;
		case 6:
			drawFadeImage(g);
			break;
		default:
			drawProgressBar(g);
		}
	}

	/**
	 * Every sub-state paints the world and the HUD first, then draws its own panel on top.
	 */
	public void drawGameScene(Graphics g) {
		switch (this.subState) {
		case 0:
			drawBuffered(g);
			drawHud(g);
			break;
		case 1:
			drawBuffered(g);
			drawHud(g);
			drawPauseScreen(g, 0, 0);
			break;
		case 2:
			drawBuffered(g);
			drawHud(g);
			drawGameOverPrompt(g, 0, 0);
			break;
		case 3:
			drawBuffered(g);
			drawHud(g);
			drawEnding(g);
			break;
		case 4:
			drawBuffered(g);
			drawHud(g);
			drawScrollText(g);
		}
	}

	/**
	 * Draws the story panel over the bottom three text lines of the screen. It fills a box, places
	 * the portrait at the left, draws up to visibleLines lines from textY, and then lays frame
	 * strips over the panel's top and bottom edges.
	 */
	public void drawScrollText(Graphics g) {
		if (this.images[50] == null) {
			this.images[50] = loadImage("/v50.png");
		}
		if (this.images[51] == null) {
			this.images[51] = loadImage("/v51.png");
		}
		if (this.images[52] == null) {
			this.images[52] = loadImage("/v52.png");
		}
		if (this.images[53] == null) {
			this.images[53] = loadImage("/v53.png");
		}
		// sceneImageId changes with each event, so its slot is checked on every paint.
		if (this.images[this.sceneImageId] == null)
			this.images[this.sceneImageId] = loadImage("/v"
					+ this.sceneImageId + ".png");
		int w = this.images[51].getWidth();
		int h = this.images[51].getHeight();
		int tilesAcross = 176 / w;
		g.setClip(0, 0, 176, 208);
		g.setColor(2370117);
		// Clips to the panel so that text moving above its top edge is hidden. If lineHeight is
		// 20, the panel spans y 148 to 208.
		g.setClip(0, 208 - 3 * lineHeight, 176, 3 * lineHeight);
		g.fillRect(0, 208 - 3 * lineHeight, 176, 3 * lineHeight);
		// Places the portrait at the panel top plus (3*lineHeight - 28)/2, which centres something
		// 28 pixels tall. With lineHeight 20 the portrait's top lands at 208 - 88/2 = 164.
		g.drawImage(this.images[this.sceneImageId], 2,
				208 - (3 * lineHeight + 28) / 2, 0);
		int y = textY;
		int line = firstLine;
		// Only lines whose y lies more than half a line above the bottom edge are drawn. At rest
		// that leaves two lines, at textTopY plus half a line and one line lower.
		while ((line < firstLine + visibleLines) && (line < scrollLines.length)
				&& (y < 208 - lineHeight / 2)) {
			// fade is how many pixels of the line lie inside the half-line margins at the panel's
			// top and bottom, and a full lineHeight means fully inside. With lineHeight 20 and
			// textTopY 148, a line at y 150 gets 150 - 138 = 12 and is drawn at 12/20 brightness.
			int fade = lineHeight;
			if (y < textTopY + lineHeight / 2) {
				fade = y - (textTopY - lineHeight / 2);
			} else if (y + lineHeight > 208 - lineHeight / 2) {
				fade = 208 - lineHeight / 2 - y;
			}
			int color = 14672074;
			if (fade < lineHeight) {
				// Scales each colour channel of the full colour by fade/lineHeight, and masks each
				// product back into its own byte.
				color = 14614528 * fade / lineHeight & 0xFF0000
						| 0xE000 * fade / lineHeight & 0xFF00
						| 0xCA * fade / lineHeight;
			}
			g.setColor(color);
			// Text starts at x 52, right of the portrait, anchored TOP|LEFT (20). startStory wraps
			// to 124 pixels, so lines end at the 176-pixel edge.
			g.drawString(scrollLines[line], 52, y, 20);
			y += lineHeight;

			line++;
		}

		// tilesAcross + 1 copies cover the full 176-pixel width even when it is not a multiple of the tile
		// width. They are drawn after the text so the frame overlays it.
		for (int i = 0; i <= tilesAcross; i++) {
			g.drawImage(this.images[51], i * w, 208 - 3 * lineHeight, 0);
			g.drawImage(this.images[50], i * w, 208 - h, 0);
		}
		g.drawImage(this.images[53], 160, 200, 0);
	}

	/**
	 * Picks the portrait slot for a story event and then opens its panel. An id without a case
	 * changes nothing, so no panel opens.
	 */
	public void setStoryImage(int index) {
		switch (index) {
		case 0:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 1:
		case 40:
			this.sceneImageId = 55;
			startStory(index);
			break;
		case 2:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 3:
		case 36:
		case 37:
		case 38:
		case 39:
		case 41:
		case 42:
			this.sceneImageId = 55;
			startStory(index);
			break;
		case 4:
			this.sceneImageId = 57;
			startStory(index);
			break;
		case 5:
			this.sceneImageId = 61;
			startStory(index);
			break;
		case 6:
			this.sceneImageId = 56;
			startStory(index);
			break;
		case 7:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 8:
			this.sceneImageId = 56;
			startStory(index);
			break;
		case 9:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 10:
			this.sceneImageId = 56;
			startStory(index);
			break;
		case 11:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 12:
			this.sceneImageId = 61;
			startStory(index);
			break;
		case 13:
			this.sceneImageId = 57;
			startStory(index);
			break;
		case 14:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 15:
			this.sceneImageId = 58;
			startStory(index);
			break;
		case 16:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 17:
			this.sceneImageId = 58;
			startStory(index);
			break;
		case 18:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 19:
			this.sceneImageId = 61;
			startStory(index);
			break;
		case 20:
		case 43:
		case 44:
			this.sceneImageId = 60;
			startStory(index);
			break;
		case 21:
			this.sceneImageId = 59;
			startStory(index);
			break;
		case 22:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 23:
			this.sceneImageId = 59;
			startStory(index);
			break;
		case 24:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 25:
			this.sceneImageId = 59;
			startStory(index);
			break;
		case 26:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 27:
			this.sceneImageId = 59;
			startStory(index);
			break;
		case 28:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 29:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 30:
			this.sceneImageId = 57;
			startStory(index);
			break;
		case 31:
			this.sceneImageId = 55;
			startStory(index);
			break;
		case 32:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 33:
			this.sceneImageId = 61;
			startStory(index);
			break;
		case 34:
			this.sceneImageId = 61;
			startStory(index);
			break;
		case 35:
			this.sceneImageId = 54;
			startStory(index);
			break;
		case 45:
		case 46:
			this.sceneImageId = 54;
			startStory(index);
		}
	}

	/**
	 * Opens a story panel and routes play ticks to updateStory by setting subState 4. The text
	 * area starts three lines above the bottom, and text is wrapped to 124 pixels: 176 minus the
	 * 52-pixel text margin.
	 */
	public void startStory(int id) {
		this.subState = 4;
		scrollDone = false;
		this.scrolling = false;
		this.scrollStep = 1;
		firstLine = 0;
		textTopY = 208 - 3 * lineHeight;
		visibleLines = 4;
		// With lineHeight 20 this is 158, half a line below textTopY at 148. updateScroll returns
		// the text to this same y after each step.
		textY = 208 - 2 * lineHeight - lineHeight / 2;
		scrollLines = wrapText(this.storyLines[id], 124, font);
	}

	/**
	 * Draws the ending picture centred, with a prompt anchored to the bottom-right corner (anchor
	 * 40, RIGHT|BOTTOM).
	 */
	public void drawEnding(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (this.images[38] == null) {
			this.images[38] = loadImage("/v38.png");
		}
		g.drawImage(this.images[38], this.anchorX, this.anchorY, 3);
		if (this.images[33] == null) {
			this.images[33] = loadImage("/v33.png");
		}
		g.drawImage(this.images[33], 176, 208, 40);
	}

	/**
	 * Alternates slots 21 and 22 on each call and scatters slot-24 images at random points in a
	 * 120x120 area. The count is animFrame plus 0 to 8, and animFrame cycles 20 to 23, so 20 to 31
	 * copies are drawn.
	 */
	public void drawClouds(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (this.animFrame % 2 == 0)
			g.drawImage(this.images[21], 100, 5, 0);
		else {
			g.drawImage(this.images[22], 100, 5, 0);
		}
		this.animFrame += 1;
		if (this.animFrame > 23) {
			this.animFrame = 20;
		}
		for (int i = this.animFrame + randomInt(9); i > 0; i--) {
			g.drawImage(this.images[24], 10 + randomInt(120),
					30 + randomInt(120), 0);
		}
		g.drawImage(this.images[23], 5, 25 + randomInt(4), 0);
	}

	/**
	 * Paints back to front: the map buffer, then map sprites, then monsters, then the player.
	 * Sprites and monsters receive the camera position viewX, viewY.
	 */
	public void drawWorld(Graphics g) {
		int sx = this.viewX;
		int sy = this.viewY;

		this.tileMap.drawBuffer(g, 0, 0);

		for (int m = 0; m < mapSprites.size(); m++) {
			((MapSprite) mapSprites.elementAt(m)).paint(g, sx, sy);
		}
		for (int n = 0; n < npcs.size(); n++) {
			((Monster) npcs.elementAt(n)).paint(g, sx, sy);
		}
		// In stage 1, once no monsters remain and events[10] is clear, the player is set to state
		// 0 and a type-11 sprite is placed two columns left of the player's tile.
		if (npcs.size() == 0) {
			switch (this.stage) {
			case 1:
				if (!this.events[10]) {
					this.player.setState(0);
					this.mapSprites
							.addElement(new MapSprite(this, this.player,
									this.player.tileRow, this.player.tileCol - 2,
									11, 0, 0));
				}
				break;
			}

		}

		this.player.paint(g);

		// Stages 3 to 5 get a second tileMap.drawMap pass after the player, so whatever it draws
		// covers every sprite painted before it.
		if ((this.stage == 3) || (this.stage == 4) || (this.stage == 5))
			this.tileMap.drawMap(g, sx, sy);
	}

	/**
	 * With useBuffer set, each call creates a new full-screen image, draws the world into it and
	 * copies it to the screen; backBuffer keeps that frame afterwards.
	 */
	public void drawBuffered(Graphics g) {
		if (this.useBuffer) {
			backBuffer = Image.createImage(176, 208);

			drawWorld(backBuffer.getGraphics());
			g.drawImage(backBuffer, 0, 0, 0);
		} else {
			drawWorld(g);
		}
	}

	/**
	 * True for code points 0x2E80–0xABFF, 0xF900–0xFAFF and 0xFF00–0xFFDF, the CJK and full-width
	 * blocks of Unicode. wrapText may break a line before or after any such character, while other
	 * characters are kept together up to a space.
	 */
	private static boolean isWideChar(int ch) {
		return (ch >= 11904) && (ch < 44032) || (ch >= 63744) && (ch < 64256)
				|| (ch >= 65280) && (ch < 65504);
	}

	/**
	 * Returns the index just past the next unit that wrapText may place on a line. A unit is one
	 * wide character, or a run of other characters up to and including the next space (or the
	 * end), cut short before the first wide character in it. From 0, "ab cd" gives 3 (past the
	 * space) and "ab中" gives 2 (before the wide character).
	 */
	private static int nextBreak(String s, int start) {
		char ch = s.charAt(start);
		if (isWideChar(ch)) {
			return start + 1;
		}
		int idx;
		while ((idx = s.indexOf(' ', start)) == 0) {
			start++;
		}
		int end;
		if (idx == -1)
			end = s.length();
		else {
			end = idx + 1;
		}
		for (start++; start < end; start++) {
			ch = s.charAt(start);
			if (isWideChar(ch)) {
				return start;
			}
		}
		return end;
	}

	/**
	 * Greedy wrap: each line grows one nextBreak unit at a time until its trimmed width exceeds
	 * maxwidth, then falls back to the last unit that fit, and a newline always ends a line. The
	 * text must be non-empty, because nextBreak reads its first character. With a font 12 pixels
	 * per Chinese character and maxwidth 124, ten characters measure 120 and fit, while eleven
	 * make 132, so each line holds ten.
	 */
	public static String[] wrapText(String text, int maxwidth, Font font) {
		Vector lines = new Vector();

		String line = null;

		int start = 0;
		int length = text.length();
		int end;
		do {
			end = start;

			// Position of the next newline, or -1 if there is none. A unit that would run past the
			// newline is cut at it.
			int hardBreak = text.indexOf('\n', end);
			do {
				int prev = end;
				// prev and prevLine keep the last state that fit, so the line can fall back to it
				// when this unit overflows.
				String prevLine = line;
				end = nextBreak(text, end);

				if ((hardBreak > -1) && (end > hardBreak)) {
					end = hardBreak;
				}
				// Trimming drops the spaces that nextBreak includes, so they do not count toward
				// the width.
				line = text.substring(start, end).trim();
				if (font.stringWidth(line) > maxwidth) {
					// a single word too wide for the line is cut to fit
					if (prev == start) {
						// Shortens the piece one character at a time until it is strictly narrower
						// than maxwidth, and starts the next line after the kept characters. If
						// not even one character fits, the whole piece stays on its own line.
						int breaklen = line.length() - 1;
						while (breaklen > 0) {
							String lb = line.substring(0, breaklen);
							if (font.stringWidth(lb) < maxwidth) {
								end = prev + breaklen;
								line = lb;
								break;
							}
							breaklen--;
						}

						break;
					}
					end = prev;
					line = prevLine;

					break;
				}if (end == hardBreak) {
					end++;
					break;
				}
			} while (end < length);

			// A line that is all spaces, or the empty part before a newline, is added as an empty
			// string.
			lines.addElement(line);
			start = end;
		} while (end < length);

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Shows the opening picture from backBuffer with the story text scrolling up through the area
	 * below it. Lines are centred at x 88 (anchor 17, TOP|HCENTER) and fade over one full line
	 * height at both edges. images[0] is the image that startGame loads from /skip.png, clipped to
	 * 16x12 in the bottom-left corner.
	 */
	private void drawOpeningText(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(backBuffer, 0, 0, 0);
		int y = textY;
		int line = firstLine;
		while ((line < firstLine + visibleLines) && (line < scrollLines.length)
				&& (y < 208 - lineHeight)) {
			int fade = lineHeight;
			// Unlike the story panel, the fade margin here is a whole line: a line at textTopY + 5
			// is drawn at 5/lineHeight brightness.
			if (y < textTopY + lineHeight) {
				fade = y - textTopY;
			} else if (y + lineHeight > 208 - lineHeight) {
				fade = 208 - lineHeight - y;
			}
			int color = 14672074;
			if (fade < lineHeight) {
				color = 14614528 * fade / lineHeight & 0xFF0000
						| 0xE000 * fade / lineHeight & 0xFF00
						| 0xCA * fade / lineHeight;
			}
			g.setColor(color);
			g.drawString(scrollLines[line], 88, y, 17);
			y += lineHeight;

			line++;
		}

		if (null != this.images[0]) {
			g.setClip(0, 196, 16, 12);
			g.drawImage(this.images[0], 0, 196, 0);
		}
	}

	public void drawHud(Graphics g) {

		this.bobOffset = 0;
		int bob = this.bobOffset % 5 == 0 ? 5 : this.bobOffset % 5;

		int weaponY = 5 - this.bobOffset;
		g.setClip(5, 5, 30, 30);
		if (this.images[11] == null) {
			this.images[11] = loadImage("/v11.png");
		}
		// Slot 11 is a strip of 30-pixel icons. Shifting it left by 30 per weapon index shows the
		// icon for weapon inside the 30x30 clip.
		g.drawImage(this.images[11], 5 - 30 * this.player.weapon, weaponY, 0);

		g.setClip(73, 5, 30, 30);
		if (this.images[13] == null) {
			this.images[13] = loadImage("/v13.png");
		}
		// Item icons work the same way, from slot 13 at x 73.
		g.drawImage(this.images[13], 73 - 30 * this.player.item, weaponY,
				0);

		int numberY = 15 - this.bobOffset;
		g.setClip(35, numberY, 12, 15);
		if (this.images[12] == null) {
			this.images[12] = loadImage("/v12.png");
		}
		// Slot 12 is a strip of 12-pixel glyphs. Drawn unshifted into the 12-pixel clip at x 35,
		// it shows glyph 0.
		g.drawImage(this.images[12], 35, numberY, 0);

		// digit strip: each glyph is 12 pixels wide
		g.setClip(48, numberY, 12, 15);
		// Shows glyph health+1. At health 3 the strip starts at x 0, so the clip from 48 to 60
		// covers its fifth glyph. Digit d therefore sits at glyph d+1.
		g.drawImage(this.images[12], 36 - 12 * this.player.health, numberY, 0);

		int energy = this.player.energy;
		// Splits energy into thousands, hundreds, tens and units: 1234 gives 1, 2, 3, 4, and 56
		// gives 0, 0, 5, 6.
		int h = energy / 1000;
		int t = (energy - h * 1000) / 100;
		int o = (energy - h * 1000 - t * 100) / 10;
		int n = (energy - h * 1000 - t * 100 - o * 10) % 10;
		// Digits are right-aligned, with the units cell at x 160. Leading zeros are left out by
		// starting at the highest non-zero digit, so 56 uses only the cells at 148 and 160, and 0
		// shows a single 0.
		if (h > 0) {
			g.setClip(124, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 112 - 12 * h, 10 - this.bobOffset, 0);

			g.setClip(136, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 124 - 12 * t, 10 - this.bobOffset, 0);

			g.setClip(148, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 136 - 12 * o, 10 - this.bobOffset, 0);

			g.setClip(160, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 148 - 12 * n, 10 - this.bobOffset, 0);
		} else if (t > 0) {
			g.setClip(136, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 124 - 12 * t, 10 - this.bobOffset, 0);

			g.setClip(148, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 136 - 12 * o, 10 - this.bobOffset, 0);

			g.setClip(160, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 148 - 12 * n, 10 - this.bobOffset, 0);
		} else if (o > 0) {
			g.setClip(148, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 136 - 12 * o, 10 - this.bobOffset, 0);

			g.setClip(160, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 148 - 12 * n, 10 - this.bobOffset, 0);
		} else {
			g.setClip(160, 10 - this.bobOffset, 12, 15);
			g.drawImage(this.images[12], 148 - 12 * n, 10 - this.bobOffset, 0);
		}
		if (this.images[40] == null) {
			this.images[40] = loadImage("/return.png");
		}
		// The return hint is shown only during normal play.
		if (this.subState == 0) {
			g.setClip(160, 194, 15, 14);
			g.drawImage(this.images[40], 160, 194, 0);
		}
	}

	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
	}

	/**
	 * Draws a dark 4-pixel track at y 178 with a 2-pixel bar inside it. 176*progress*100/10000
	 * equals 176*progress/100, so 25 fills 44 pixels. Slot 35 is centred 30 pixels below the
	 * middle.
	 */
	public void drawProgressBar(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);

		g.setColor(50, 50, 50);
		g.fillRect(0, 178, 176, 4);
		g.setColor(80, 0, 0);
		g.fillRect(0, 179, 176 * this.progress * 100 / 10000, 2);

		if (this.images[35] == null) {
			this.images[35] = loadImage("/v35.png");
		}
		g.drawImage(this.images[35], this.anchorX, this.anchorY + 30, 3);
	}

	/**
	 * Draws the same picture as drawProgressBar; paint uses it for screen 5.
	 */
	public void drawLoadingBar(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);

		g.setColor(50, 50, 50);
		g.fillRect(0, 178, 176, 4);
		g.setColor(80, 0, 0);
		g.fillRect(0, 179, 176 * this.progress * 100 / 10000, 2);

		if (this.images[35] == null) {
			this.images[35] = loadImage("/v35.png");
		}
		g.drawImage(this.images[35], this.anchorX, this.anchorY + 30, 3);
	}

	/**
	 * Steps 0 and 1 centre images[0] on white; step 2 shows it on black, anchored at bottom centre
	 * (anchor 33, HCENTER|BOTTOM).
	 */
	public void drawSplash(Graphics g) {
		switch (this.splashStep) {
		case 0:
			fillBackground(g, 16777215);

			g.drawImage(this.images[0], this.anchorX, this.anchorY, 3);
			break;
		case 1:
			fillBackground(g, 16777215);

			g.drawImage(this.images[0], this.anchorX, this.anchorY, 3);
			break;
		case 2:
			fillBackground(g, 0);

			g.drawImage(this.images[0], 88, 208, 33);
		}
	}

	private void drawMenu(Graphics g) {
		switch (this.menuMode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			fillBackground(g, 0);

			// Draw order: the background picture, the slot-3 caption frame clipped to a window
			// that widens as menuTimer falls, the entry label, and then two slot-5 arrows that
			// close in from the sides.
			int marginX = 63;
			g.drawImage(this.images[0], 0, 208, 36);

			int anchor = 3;
			int arrowY = 25;
			int boxH = 19 * 2;
			// The window is 60 - 2*menuTimer wide and starts menuTimer pixels right of x 63. At 23
			// it is 14 wide; at 0 it covers the full 60 pixels from 63 to 123.
			g.setClip(marginX + this.menuTimer, 208 - arrowY - boxH / 2,
					60 - 2 * this.menuTimer, boxH);
			g.drawImage(this.images[3], 88, 208 - arrowY, anchor);

			int cellW = 22 * 2;
			int cellH = 7 * 2;
			g.setClip(66, 208 - arrowY - 5, cellW, cellH);

			// Slot 4 is a column of 14-pixel-tall labels, one per entry. Shifting it up by
			// menuMode*14 shows the current entry in the clip; entry 3, for example, is shifted by
			// 42.
			g.drawImage(this.images[4], 66, 208 - arrowY - 5
					- this.menuMode * cellH, 20);

			// The left arrow shows pixels 0 to 21 of slot 5. The right arrow is drawn at 92 -
			// menuTimer inside a clip at 113 - menuTimer, so it shows pixels 21 to 42. Both move
			// toward the centre as menuTimer falls.
			g.setClip(marginX - 21 + this.menuTimer, 208 - arrowY - 18, 21, 37);
			g.drawImage(this.images[5], marginX - 21 + this.menuTimer, 208
					- arrowY - 18, 20);
			g.setClip(113 - this.menuTimer, 208 - arrowY - 18, 21, 37);
			g.drawImage(this.images[5], 92 - this.menuTimer, 208
					- arrowY - 18, 20);
			break;
		case 10:
			drawHelpPage(g);

			break;
		case 11:
			drawAboutPage(g);

			break;
		case 12:
			drawSoundSettings(g);
		}
	}

	/**
	 * States 1 and 2 clear to black first; state 0 draws over whatever is already on screen.
	 */
	private void drawIntro(Graphics g) {
		switch (this.introState) {
		case 0:
			g.drawImage(this.images[0], 88, 208, 33);
			break;
		case 1:
			fillBackground(g, 0);
			g.drawImage(this.images[0], 88, 208, 33);
			break;
		case 2:
			fillBackground(g, 0);
			g.drawImage(this.images[0], 88, 208, 33);
		}
	}

	/**
	 * Draws the pause panel centred, with prompts in the bottom corners: left (anchor 36) and
	 * right (anchor 40). These match the soft keys that updateGame checks in sub-state 1.
	 */
	public void drawPauseScreen(Graphics g, int x, int y) {
		g.setClip(0, 0, 176, 208);
		if (this.images[32] == null) {
			this.images[32] = loadImage("/v32.png");
		}
		g.drawImage(this.images[32], this.anchorX, this.anchorY, 3);
		if (this.images[39] == null) {
			this.images[39] = loadImage("/v39.png");
		}
		g.drawImage(this.images[39], 0, 208, 36);
		if (this.images[37] == null) {
			this.images[37] = loadImage("/v37.png");
		}
		g.drawImage(this.images[37], 176, 208, 40);
	}

	/**
	 * Draws the game-over panel the same way. updateGame's sub-state 2 reads the two soft keys for
	 * these prompts.
	 */
	public void drawGameOverPrompt(Graphics g, int camX, int camY) {

		g.setClip(0, 0, 176, 208);
		if (this.images[36] == null) {
			this.images[36] = loadImage("/v36.png");
		}
		g.drawImage(this.images[36], this.anchorX, this.anchorY, 3);

		if (this.images[34] == null) {
			this.images[34] = loadImage("/v34.png");
		}
		g.drawImage(this.images[34], 0, 208, 36);

		if (this.images[33] == null)
			this.images[33] = loadImage("/v33.png");
		g.drawImage(this.images[33], 176, 208, 40);
	}

	public void drawSoundSettings(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		g.setColor(15636520);
		g.fillRect(0, this.anchorY - 40, 176, 20);
		g.setColor(this.skyColor);
		g.drawLine(0, this.anchorY - 40, 176, this.anchorY - 40);
		g.drawLine(0, this.anchorY - 20, 176, this.anchorY - 20);

		g.setColor(17408);
		// The prompt is drawn in full in one green, then redrawn in another green inside a clip
		// half the font height tall, which gives its top half a different shade.
		g.drawString("是否开启声音", this.anchorX, this.anchorY - 38, 17);

		g.setClip(0, this.anchorY - 38, 176, font.getHeight() / 2);
		g.setColor(43520);

		g.drawString("是否开启声音", this.anchorX, this.anchorY - 38, 17);
		g.setClip(0, 188, 176, 20);
		g.setColor(0);
		g.fillRect(this.slideX, this.anchorY - 38, 176, font.getHeight() + 1);
		g.setColor(16777215);

		// The yes label sits bottom left and the no label bottom right, matching updateMenu, where
		// soft left turns sound on and soft right turns it off. The right label is placed one
		// character width from the edge.
		g.drawString("是", 0, 208 - font.getHeight(), 0);

		g.drawString("否", 176 - font.charWidth('关'), 208 - font.getHeight(), 0);
	}

	/**
	 * Shows up to 8 lines from textOffset, centred, followed by a footer. The footer asks for 5 or
	 * OK to turn the page when more lines follow, and to return otherwise. Once textOffset passes
	 * the last line nothing is drawn, and updateMenu returns to the main menu on its next tick.
	 * The 8 about lines fit on one page, so its footer offers return.
	 */
	public void drawAboutPage(Graphics g) {
		if (this.textOffset >= this.aboutLines.length) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		int linesPerPage = 8;
		if (null == this.images[55]) {
			this.images[55] = loadImage("/border.png");
		}
		g.drawImage(this.images[55], 0, 0, 0);
		g.setClip(0, 0, 176, 208);

		g.setColor(7221507);

		int top = 41;
		int row = 0;
		int h = font.getHeight() + 1;
		int i = this.textOffset;

		while (i < this.aboutLines.length) {
			g.drawString(this.aboutLines[i], this.anchorX, top + row * h, 17);
			row++;
			if ((row == linesPerPage) || (i == this.aboutLines.length - 1)) {
				g.setColor(4473924);
				if (this.textOffset + 8 < this.aboutLines.length) {
					g.drawString("按5键或ok键翻页", this.anchorX, 208 - h, 17);
				} else {
					g.drawString("按5键或ok键返回", this.anchorX, 208 - h, 17);
				}

				break;
			}
			i++;
		}
	}

	/**
	 * Uses the same paging over helpLines. Its 23 lines give pages starting at 0, 8 and 16, and
	 * the third page shows 7 lines with the return prompt.
	 */
	public void drawHelpPage(Graphics g) {
		if (this.textOffset >= this.helpLines.length) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		int linesPerPage = 8;
		if (null == this.images[55]) {
			this.images[55] = loadImage("/border.png");
		}
		g.drawImage(this.images[55], 0, 0, 0);

		g.setColor(7221507);

		int top = 41;
		int row = 0;
		int h = font.getHeight() + 1;
		int i = this.textOffset;

		while (i < this.helpLines.length) {
			g.drawString(this.helpLines[i], this.anchorX, top + row * h, 17);
			row++;
			if ((row == linesPerPage) || (i == this.helpLines.length - 1)) {
				g.setColor(4473924);
				if (this.textOffset + 8 < this.helpLines.length) {
					g.drawString("按5键或ok键翻页", this.anchorX, 208 - h, 17);
				} else {
					g.drawString("按5键或ok键返回", this.anchorX, 208 - h, 17);
				}

				break;
			}
			i++;
		}
	}

	/**
	 * Returns null when the resource cannot be read. Because logError has no body, a missing image
	 * shows only as a blank, and lazily loaded slots retry on the next paint.
	 */
	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (IOException e) {
			logError("load " + path + " error!");
		}
		return img;
	}

	/**
	 * Pauses only during normal play. Clearing keyState drops any held keys, so none stay set
	 * across the pause.
	 */
	public void pauseGame() {
		if ((this.screen == 3) && (this.subState == 0)) {
			this.keyState = 0;
			this.subState = 1;
		}
	}

	public void showNotify() {
		if (this.screen == 1) {
			if (this.midlet.soundEnabled);
		}
	}

	/**
	 * Losing the screen pauses an active game.
	 */
	public void hideNotify() {
		pauseGame();
	}

	/**
	 * Maps key codes to keyState bits. The negative codes are the soft keys, fire and the four
	 * directions as this canvas uses them, and 35, 42 and 48 to 57 are the character codes of #, *
	 * and 0–9. Other codes are ignored.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case -7:
			this.keyState |= keySoftRight;
			break;
		case -6:
			this.keyState |= keySoftLeft;
			break;
		case -5:
			this.keyState |= keyFire;
			break;
		case -4:
			this.keyState |= keyRight;
			break;
		case -3:
			this.keyState |= keyLeft;
			break;
		case -2:
			this.keyState |= keyDown;
			break;
		case -1:
			this.keyState |= keyUp;
			break;
		case 35:
			this.keyState |= keyPound;
			break;
		case 42:
			this.keyState |= keyStar;
			break;
		case 48:
			this.keyState |= key0;
			break;
		case 49:
			this.keyState |= key1;
			break;
		case 50:
			this.keyState |= key2;
			break;
		case 51:
			this.keyState |= key3;
			break;
		case 52:
			this.keyState |= key4;
			break;
		case 53:
			this.keyState |= key5;
			break;
		case 54:
			this.keyState |= key6;
			break;
		case 55:
			this.keyState |= key7;
			break;
		case 56:
			this.keyState |= key8;
			break;
		case 57:
			this.keyState |= key9;
		}
	}

	/**
	 * Clears the same bit with its complement; for example, releasing 5 (code 53) ANDs keyState
	 * with -513, which is ~512.
	 */
	public void keyReleased(int keyCode) {
		switch (keyCode) {
		case -7:
			this.keyState &= -131073;
			break;
		case -6:
			this.keyState &= -65537;
			break;
		case -5:
			this.keyState &= -262145;
			break;
		case -4:
			this.keyState &= -9;
			break;
		case -3:
			this.keyState &= -5;
			break;
		case -2:
			this.keyState &= -3;
			break;
		case -1:
			this.keyState &= -2;
			break;
		case 35:
			this.keyState &= -32769;
			break;
		case 42:
			this.keyState &= -16385;
			break;
		case 48:
			this.keyState &= -17;
			break;
		case 49:
			this.keyState &= -33;
			break;
		case 50:
			this.keyState &= -65;
			break;
		case 51:
			this.keyState &= -129;
			break;
		case 52:
			this.keyState &= -257;
			break;
		case 53:
			this.keyState &= -513;
			break;
		case 54:
			this.keyState &= -1025;
			break;
		case 55:
			this.keyState &= -2049;
			break;
		case 56:
			this.keyState &= -4097;
			break;
		case 57:
			this.keyState &= -8193;
		}
	}

	private void stopRunning() {
		this.running = false;
	}

	/**
	 * The unsigned shift drops the sign, so the result lies in 0 to max-1. max must be positive.
	 */
	public int randomInt(int max) {
		return (this.random.nextInt() >>> 1) % max;
	}

	/**
	 * skyColor steps through grays from 0x707070 by 0x101010 per tick and wraps back after
	 * reaching 0xF0F0F0, nine values in all. glowColor rises from 0xA0A0A0 by 0x202020 and holds
	 * at 0xF0F0F0 until setSubMode resets it.
	 */
	public void animateColors() {
		if (this.skyColor > 14737632) {
			this.skyColor = 7368816;
		} else {
			this.skyColor += 1052688;
		}
		this.glowColor += 2105376;
		if (this.glowColor >= 15790320) {
			this.glowColor = 15790320;
		}
	}

	/**
	 * Puts the picture in backBuffer and starts the text area 8 pixels below it. visibleLines is
	 * the number of whole lines that fit beneath, and the first line enters one line above the
	 * bottom edge. If the picture is 100 tall and lineHeight is 20, textTopY is 108 and
	 * visibleLines is (208 - 108)/20 = 5. Text wraps to the full 176 pixels.
	 */
	private static void loadOpeningText() {
		scrollDone = false;
		backBuffer = loadImage("/v1.png");
		firstLine = 0;
		textTopY = backBuffer.getHeight() + 8;
		visibleLines = (208 - textTopY) / lineHeight;
		textY = 208 - lineHeight;
		String story = "小狐仙翩翩，刚从九华山上修炼回来，就得知通天教主造反，集结一批邪众要与天庭一决高下，通天教主法力高强，以至深法力布了一个阵，叫诛仙阵，众多天庭神仙也破不了此阵。太上老君说只有用集于天地灵气于一体的诛仙剑才能破此阵。小狐仙翩翩自告奋勇的踏上了寻找诛仙剑的路程---";
		scrollLines = wrapText(story, 176, font);
	}

	public void updateGame() {
		animateColors();

		switch (this.subState) {
		case 0:
			// Play order each tick: the player first, then monsters, then map sprites.
			this.player.updateCell();
			for (int i = 0; i < npcs.size(); i++) {
				((Monster) npcs.elementAt(i)).update();
			}
			for (int i = 0; i < mapSprites.size(); i++) {
				((MapSprite) mapSprites.elementAt(i)).update();
			}
			// Soft right pauses after this tick's updates have run.
			if ((this.keyState & keySoftRight) != 0) {
				this.keyState &= -131073;
				this.subState = 1;
			}
			break;
		case 1:
			// While paused, soft right resumes play, and soft left abandons the level and returns
			// to the menu.
			if ((this.keyState & keySoftRight) != 0) {
				this.keyState &= -131073;
				this.subState = 0;
			} else if ((this.keyState & keySoftLeft) != 0) {
				this.keyState &= -65537;
				this.subState = 0;
				// screen is held at -1 while unloadLevel and loadMenuImages run, and becomes 1
				// once the menu images are back.
				this.screen = -1;
				unloadLevel();
				loadMenuImages();
				this.screen = 1;
			}
			break;
		case 2:
			// At the game-over prompt, soft right goes to the menu. Soft left sets screen 4, which
			// reloads the current stage through enterStage on the next tick.
			if ((this.keyState & keySoftRight) != 0) {
				this.keyState &= -131073;
				this.subState = 0;
				this.screen = -1;
				unloadLevel();
				loadMenuImages();
				this.screen = 1;
			} else if ((this.keyState & keySoftLeft) != 0) {
				this.keyState &= -65537;
				this.subState = 0;
				this.screen = 4;
			}
			break;
		case 3:
			// At the ending, only soft right leaves, back to the menu.
			if ((this.keyState & keySoftRight) != 0) {
				this.keyState &= -131073;
				this.subState = 0;
				this.screen = -1;
				unloadLevel();
				loadMenuImages();
				this.screen = 1;
			}
			break;
		case 4:
			updateStory();
		}
	}

	/**
	 * Also restarts glowColor's rise from 0xA0A0A0.
	 */
	public void setSubMode(int mode) {
		this.menuMode = mode;
		this.glowColor = 10526880;
	}

	/**
	 * Loads the four slots that drawMenu uses: background, caption frame, label column and arrows.
	 */
	public void loadMenuImages() {
		this.images[0] = loadImage("/v0.png");
		this.images[3] = loadImage("/v3.png");
		this.images[4] = loadImage("/v4.png");
		this.images[5] = loadImage("/v5.png");
	}

	/**
	 * Blocks a single loop tick until all three splash images have shown. Each image is repainted
	 * 16 times at 62 ms intervals, about one second, and the first two then hold for another
	 * second. Each image replaces images[0] and is dropped before the next. Afterwards the menu
	 * images and saved progress are loaded and screen becomes 1.
	 */
	public void runSplash() {
		while (this.splashStep <= 2) {
			this.repaintCount = 16;
			switch (this.splashStep) {
			case 0:
				this.images[0] = loadImage("/mw.png");
				break;
			case 1:
				this.images[0] = loadImage("/company.png");
				break;
			case 2:
				this.images[0] = loadImage("/v0.png");
				break;
			}
			while (this.repaintCount > 0) {
				this.repaintCount -= 1;
				repaint();
				serviceRepaints();
				sleepMs(62L);
			}
			if (this.splashStep < 2) {
				sleepMs(1000L);
			}
			this.splashStep += 1;
			this.images[0] = null;
		}
		loadMenuImages();

		loadProgress();

		this.screen = 1;
		System.gc();
	}

	public void updateMenu() {
		animateColors();
		// Input is handled only after the opening animation has finished. Every accepted move sets
		// menuTimer back to 23, which replays the animation.
		if (this.menuTimer <= 0) {
			this.menuTimer = 0;
			this.menuTimerStep = 3;
			switch (this.menuMode) {
			case 0:
				// 0x5 is keyUp|keyLeft and 0xA is keyDown|keyRight; -6 and -11 are their
				// complements. From the first entry, up wraps to exit (5), and down skips continue
				// when there is no save.
				if ((this.keyState & 0x5) != 0) {
					this.keyState &= -6;
					setSubMode(5);
					this.menuTimer = 23;
				} else if ((this.keyState & 0xA) != 0) {
					this.keyState &= -11;
					if (this.hasSave)
						setSubMode(1);
					else {
						setSubMode(2);
					}
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;

					startGame();
				} else if ((this.keyState & keySoftLeft) != 0) {
					this.keyState &= -65537;
					startGame();
				}

				break;
			case 1:
				if ((this.keyState & 0x5) != 0) {
					this.keyState &= -6;
					setSubMode(0);
					this.menuTimer = 23;
				} else if ((this.keyState & 0xA) != 0) {
					this.keyState &= -11;
					setSubMode(2);
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;
					// Continue sets screen 2, which loads the saved stage through enterStage on
					// the next tick.
					this.screen = 2;
					this.progress = 0;
					this.menuTimer = 23;
				} else if ((this.keyState & keySoftLeft) != 0) {
					this.keyState &= -65537;
					this.screen = 2;
					this.progress = 0;
					this.menuTimer = 23;
				}

				break;
			case 2:
				if ((this.keyState & 0x5) != 0) {
					this.keyState &= -6;
					if (this.hasSave)
						setSubMode(1);
					else {
						setSubMode(0);
					}
					this.menuTimer = 23;
				} else if ((this.keyState & 0xA) != 0) {
					this.keyState &= -11;
					setSubMode(3);
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;
					setSubMode(10);
				} else if ((this.keyState & keySoftLeft) != 0) {
					this.keyState &= -65537;
					setSubMode(10);
				}

				break;
			case 3:
				// From about, down goes straight to exit (5).
				if ((this.keyState & 0x5) != 0) {
					this.keyState &= -6;
					setSubMode(2);
					this.menuTimer = 23;
				} else if ((this.keyState & 0xA) != 0) {
					this.keyState &= -11;
					setSubMode(5);
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;
					setSubMode(11);
				} else if ((this.keyState & keySoftLeft) != 0) {
					this.keyState &= -65537;
					setSubMode(11);
				}

				break;
			case 4:
				if ((this.keyState & 0x5) != 0) {
					this.keyState &= -6;
					setSubMode(3);
					this.menuTimer = 23;
				} else if ((this.keyState & 0xA) != 0) {
					this.keyState &= -11;
					setSubMode(5);
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;
					setSubMode(12);
				}

				break;
			case 5:
				if ((this.keyState & 0x5) != 0) {
					this.keyState &= -6;
					setSubMode(3);
					this.menuTimer = 23;
				} else if ((this.keyState & 0xA) != 0) {
					this.keyState &= -11;
					setSubMode(0);
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;

					// Exit ends the run loop, which then saves progress and destroys the MIDlet.
					stopRunning();
				} else if ((this.keyState & keySoftLeft) != 0) {
					this.keyState &= -65537;

					stopRunning();
				}

				break;
			case 10:
				// Once past the last page, the menu returns to the entry that opened the page.
				// Fire or 5 turns 8 lines, and soft right leaves at once; both ways of leaving
				// reset textOffset to 0.
				if (this.textOffset >= this.helpLines.length) {
					setSubMode(2);
					this.textOffset = 0;
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;
					this.textOffset += 8;
				} else if ((this.keyState & keySoftRight) != 0) {
					this.keyState &= -131073;
					setSubMode(2);
					this.textOffset = 0;
					this.menuTimer = 23;
				}

				break;
			case 11:
				if (this.textOffset >= this.aboutLines.length) {
					setSubMode(3);
					this.textOffset = 0;
					this.menuTimer = 23;
				} else if ((this.keyState & keyFire | keyState & key5) != 0) {
					this.keyState &= -262657;
					this.textOffset += 8;
				} else if ((this.keyState & keySoftRight) != 0) {
					this.keyState &= -131073;
					setSubMode(3);
					this.textOffset = 0;
					this.menuTimer = 23;
				}

				break;
			case 12:
				// slideX advances 3 pixels each tick while this page is open.
				if (this.slideX < 176) {
					this.slideX += 3;
				}
				if ((this.keyState & keySoftRight) != 0) {
					this.keyState &= -131073;
					this.midlet.soundEnabled = false;

					setSubMode(0);
					this.menuTimer = 23;
				}
				if ((this.keyState & keySoftLeft) != 0) {
					this.keyState &= -65537;

					this.midlet.soundEnabled = true;
					setSubMode(0);
					this.menuTimer = 23;
				}
			}
		} else {
			// During the animation the step grows by 3 each tick, so 23 falls to 20, 14, 5 and
			// then 0 (clamped from -7): four ticks in all.
			this.menuTimer -= this.menuTimerStep;
			this.menuTimerStep += 3;
			if (this.menuTimer < 0)
				this.menuTimer = 0;
		}
	}

	/**
	 * Advances a story panel by one line per key press. While scrolling, textY rises by
	 * scrollStep, which grows by 1 each tick up to 10. Once the text has moved a full line, below
	 * textTopY minus half a line, it snaps back to textTopY plus half a line and firstLine moves
	 * on, which redraws the same lines one place higher. Only startStory and resetScene reset
	 * scrollStep, so later steps within one panel start at the speed already reached.
	 */
	public void updateScroll() {
		if (this.scrolling) {
			this.textY -= this.scrollStep;
			if (this.textY < textTopY - lineHeight / 2) {
				this.textY = (textTopY + lineHeight / 2);
				firstLine += 1;
				this.scrolling = false;
			}
			this.scrollStep += 1;
			if (this.scrollStep > 10)
				this.scrollStep -= 1;
		} else if ((this.keyState & keyFire | keyState & key5) != 0) {
			this.keyState &= -262657;

			// Two lines show at rest, so the text is done once the last two are on screen. With 3
			// wrapped lines, the first press scrolls to firstLine 1 and the second ends the panel,
			// because 2 >= 2; with one or two lines, the first press ends it.
			if (firstLine + 1 >= scrollLines.length - 1) {
				scrollDone = true;
			} else {
				this.scrolling = true;
			}
		} else if ((this.keyState & 0xA) != 0) {
			this.keyState &= -11;

			if (firstLine + 1 >= scrollLines.length - 1) {
				scrollDone = true;
			} else {
				this.scrolling = true;
			}
		} else if ((this.keyState & keySoftRight) != 0) {
			this.keyState &= -131073;

			if (firstLine + 1 >= scrollLines.length - 1) {
				scrollDone = true;
			} else
				this.scrolling = true;
		}
	}

	/**
	 * Runs the open story event, feeding updateScroll each tick until scrollDone. A dialogue event
	 * then chains to the next id through setEvent, which opens that panel. A final event calls
	 * resetScene and applies its effect, such as setting a flag, adding to player.ammo[2], placing
	 * a sprite or hint, changing player state or marking the stage cleared. For example, event 6
	 * chains through 7 to 12, and 12 sets events[2] and adds a type-10 sprite two columns right of
	 * the player.
	 */
	public void updateStory() {
		switch (this.eventId) {
		case 0:
			if (scrollDone)
				setEvent(1);
			else {
				updateScroll();
			}
			break;
		case 1:
			if (scrollDone)
				setEvent(2);
			else
				updateScroll();
			break;
		case 2:
			if (scrollDone)
				setEvent(3);
			else
				updateScroll();
			break;
		case 3:
			if (scrollDone) {
				// resetScene runs first because it sets subState back to 0, so play resumes next
				// tick with the effects below already applied.
				resetScene();
				this.events[0] = true;
				this.player.ammo[2] += 1;
				if (this.hintsEnabled)
					addMirroredHintNearPlayer();
			} else {
				updateScroll();
			}break;
		case 4:
			if (scrollDone) {
				resetScene();
				this.events[1] = true;
				if (this.hintsEnabled)
					addMirroredHintNearPlayer();
			} else {
				updateScroll();
			}break;
		case 5:
			if (scrollDone) {
				resetScene();
				// Event 5 has a different effect per stage; on any other stage it only closes the
				// panel.
				if (this.stage == 3) {
					this.events[8] = true;
					if (this.hintsEnabled)
						addHintNearPlayer();
				} else if (this.stage == 6) {
					this.events[9] = true;
				}
			} else {
				updateScroll();
			}
			break;
		case 6:
			if (scrollDone)
				setEvent(7);
			else
				updateScroll();
			break;
		case 7:
			if (scrollDone)
				setEvent(8);
			else
				updateScroll();
			break;
		case 8:
			if (scrollDone)
				setEvent(9);
			else
				updateScroll();
			break;
		case 9:
			if (scrollDone)
				setEvent(10);
			else
				updateScroll();
			break;
		case 10:
			if (scrollDone)
				setEvent(11);
			else
				updateScroll();
			break;
		case 11:
			if (scrollDone)
				setEvent(12);
			else
				updateScroll();
			break;
		case 12:
			if (scrollDone) {
				resetScene();
				this.events[2] = true;
				this.mapSprites.addElement(new MapSprite(this, this.player,
						this.player.tileRow, this.player.tileCol + 2, 10, 0, 0));

				this.player.facing = 0;
			} else {
				updateScroll();
			}break;
		case 13:
			if (scrollDone) {
				resetScene();
				this.events[3] = true;
				this.player.setState(19);
			} else {
				updateScroll();
			}break;
		case 14:
			if (scrollDone)
				setEvent(15);
			else
				updateScroll();
			break;
		case 15:
			if (scrollDone)
				setEvent(16);
			else
				updateScroll();
			break;
		case 16:
			if (scrollDone)
				setEvent(17);
			else
				updateScroll();
			break;
		case 17:
			if (scrollDone)
				setEvent(18);
			else
				updateScroll();
			break;
		case 18:
			if (scrollDone) {
				resetScene();
				this.events[4] = true;
			} else {
				updateScroll();
			}break;
		case 19:
			if (scrollDone) {
				resetScene();
				this.player.stageCleared = true;
			} else {
				updateScroll();
			}break;
		case 20:
		case 43:
		case 44:
			if (scrollDone) {
				resetScene();
				this.player.stageCleared = true;
			} else {
				updateScroll();
			}
			break;
		case 21:
			if (scrollDone)
				setEvent(22);
			else
				updateScroll();
			break;
		case 22:
			if (scrollDone)
				setEvent(23);
			else
				updateScroll();
			break;
		case 23:
			if (scrollDone)
				setEvent(24);
			else
				updateScroll();
			break;
		case 24:
			if (scrollDone)
				setEvent(25);
			else
				updateScroll();
			break;
		case 25:
			if (scrollDone)
				setEvent(26);
			else
				updateScroll();
			break;
		case 26:
			if (scrollDone)
				setEvent(27);
			else
				updateScroll();
			break;
		case 27:
			if (scrollDone)
				setEvent(28);
			else
				updateScroll();
			break;
		case 28:
			if (scrollDone) {
				resetScene();
				this.events[6] = true;
			} else {
				updateScroll();
			}break;
		case 29:
			if (scrollDone)
				setEvent(30);
			else
				updateScroll();
			break;
		case 30:
			if (scrollDone)
				setEvent(31);
			else
				updateScroll();
			break;
		case 31:
			if (scrollDone)
				setEvent(32);
			else
				updateScroll();
			break;
		case 32:
			if (scrollDone) {
				resetScene();
				this.events[7] = true;
				this.player.stageCleared = true;
			} else {
				updateScroll();
			}break;
		case 33:
			if (scrollDone) {
				resetScene();
				this.events[11] = true;
				if (this.hintsEnabled)
					addMirroredHintNearPlayer();
				this.player.setState(0);
			} else {
				updateScroll();
			}break;
		case 34:
			if (scrollDone) {
				resetScene();
				this.events[12] = true;
				this.player.setState(19);
			} else {
				updateScroll();
			}break;
		case 35:
			if (scrollDone) {
				resetScene();
				this.player.setState(31);
			} else {
				updateScroll();
			}break;
		case 36:
			if (scrollDone) {
				resetScene();
			} else {
				updateScroll();
			}
			break;
		case 37:
			if (scrollDone) {
				resetScene();
				this.events[13] = true;
			} else {
				updateScroll();
			}break;
		case 38:
			if (scrollDone) {
				resetScene();
				this.events[14] = true;
			} else {
				updateScroll();
			}break;
		case 39:
			if (scrollDone) {
				resetScene();
				this.events[15] = true;
			} else {
				updateScroll();
			}break;
		case 40:
			if (scrollDone) {
				resetScene();

				this.player.stageCleared = true;
			} else {
				updateScroll();
			}break;
		case 41:
		case 42:
		case 45:
			if (scrollDone)
				resetScene();
			else
				updateScroll();
			break;
		case 46:
			if (scrollDone) {
				resetScene();

				this.player.stageCleared = true;
			} else {
				updateScroll();
			}
		}
	}

	/**
	 * After stage 12 the game returns to the menu with stage reset to 1. Otherwise the
	 * stage-change effect starts at full size (fadeStep 40) and ends in screen 5, which saves and
	 * loads the new stage.
	 */
	public void nextStage() {
		this.stage += 1;
		if (this.stage > 12) {
			this.stage = 1;
			this.screen = -1;
			unloadLevel();
			loadMenuImages();
			this.screen = 1;
		} else {
			fadeStep = 40;
			this.fadeDone = false;
			this.screen = 6;
		}
	}

	/**
	 * Scrolls the opening text up one pixel per tick. When the top line rises above textTopY,
	 * textY jumps back one line and firstLine advances. The text ends once the last line has
	 * scrolled off, or when fire, 5 or soft left is pressed; the picture and lines are then
	 * released and screen 2 loads the stage.
	 */
	private void updateOpeningText() {
		if (scrollDone) {
			backBuffer = null;

			scrollLines = null;
			firstLine = 0;
			System.gc();
			this.screen = 2;
			this.progress = 0;
		} else {
			this.textY -= 1;
			if (this.textY < textTopY) {
				this.textY = (textTopY + lineHeight);
				firstLine += 1;
			}
			if (firstLine >= scrollLines.length)
				scrollDone = true;
			if (((this.keyState & keyFire | keyState & key5) != 0)
					|| ((this.keyState & keySoftLeft) != 0)) {
				this.keyState &= -262657;
				this.keyState &= -65537;
				scrollDone = true;
			}
		}
	}

	/**
	 * Advances one step per tick. State 0 moves straight to 1. introOffset then climbs from -60 by
	 * 13 and is clamped to 0 on the fifth tick. introX then slides from 176 by 15 and reaches 0 on
	 * the twelfth tick, setting bounce to 6. bounce then flips sign and shrinks through -5, 4, -3,
	 * 2, -1, 0, and on the tick it stays 0 the menu opens.
	 */
	private void updateIntro() {
		switch (this.introState) {
		case 0:
			this.introState = 1;
			break;
		case 1:
			this.introOffset += 13;
			if (this.introOffset >= 0) {
				this.introOffset = 0;
			}
			if (this.introOffset == 0) {
				this.introState = 2;
				this.introX = 176;
				this.bounce = 0;
			}
			break;
		case 2:
			if (this.introX != 0) {
				this.introX -= 15;
				if (this.introX <= 0) {
					this.bounce = 6;
					this.introX = 0;
				}
			} else {
				this.bounce = (-this.bounce);
				if (this.bounce > 0) {
					this.bounce -= 1;
				} else if (this.bounce < 0) {
					this.bounce += 1;
				} else
					this.screen = 1;
			}
		}
	}

	/**
	 * Each pass updates the current screen, repaints, waits for the paint with serviceRepaints,
	 * and then yields until 100 ms have passed since the pass began, about ten ticks a second. A
	 * pass that takes longer starts the next one at once.
	 */
	public void run() {
		long time = 0L;

		while (this.running) {
			time = System.currentTimeMillis();

			switch (this.screen) {
			case -2:
				updateIntro();
				break;
			case -1:
				updateOpeningText();
				break;
			case 0:
				runSplash();
				break;
			case 1:
				updateMenu();
				break;
			case 2:
				enterStage();
				break;
			case 3:
				updateGame();
				break;
			case 4:
				enterStage();
				break;
			case 5:
				// Screen 5 saves before loading, so the stage reached by nextStage is stored.
				saveProgress();
				enterStage();
				break;
			case 6:
				updateFadeIn();
			}

			repaint();
			serviceRepaints();
			while (System.currentTimeMillis() - time < 100L) {
				Thread.yield();
			}
		}
		// Leaving the loop always saves first.
		saveProgress();
		this.midlet.notifyDestroyed();
	}

	/**
	 * Used for a new game, so no story flag carries over from earlier play.
	 */
	public void clearEvents() {
		for (int i = 0; i < this.events.length; i++) {
			this.events[i] = false;
		}
	}

	/**
	 * Clears the flags tied to the current stage so its events happen again when the stage is
	 * entered. saveProgress calls this first, so these flags are never stored. enterStage calls it
	 * too, except on screen 5, where saveProgress has just done so.
	 */
	public void clearStageEvents() {
		switch (this.stage) {
		case 3:
			this.events[8] = false;
			break;
		case 5:
			this.events[2] = false;
			break;
		case 6:
			this.events[9] = false;
			break;
		case 7:
			this.events[4] = false;
			break;
		case 9:
			this.events[11] = false;
			this.events[12] = false;
			break;
		case 12:
			this.events[6] = false;
		case 4:
		case 8:
		case 10:
		case 11:
		}
	}

	/**
	 * Reads record 1 into stage, shoesFound and events, creating the store with a default record
	 * when it is empty; hasSave tells the menu whether continue can be chosen. Flags are only ever
	 * set here, so flags already true stay true. Any exception is printed, and fields set before
	 * it keep their new values.
	 */
	public void loadProgress() {
		try {
			RecordStore rs = RecordStore.openRecordStore("zhuxian", true);

			if (rs.getNumRecords() <= 0) {
				// Default record of 22 bytes, 2 + events.length: stage 1, shoes flag clear, all 20
				// event flags clear. The first record added to a new store gets id 1, the id read
				// and written later.
				byte[] data = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0 };
				rs.addRecord(data, 0, data.length);
				this.hasSave = false;
			} else {
				byte[] data = rs.getRecord(1);
				// Byte layout: index 0 is the stage, 1 is the shoes flag, and 2 + i is
				// events[i]. A stage of 0 or less is clamped to 1 below.
				this.stage = data[0];
				if (data[1] > 0) {
					this.shoesFound = true;
				}
				for (int i = 0; i < this.events.length; i++)
					if (data[(i + 2)] > 0)
						this.events[i] = true;
				if (this.stage <= 0)
					this.stage = 1;
				this.hasSave = true;
			}
			rs.closeRecordStore();
			System.gc();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Writes the 22-byte record: the stage cast to a byte, the shoes flag, then one byte per
	 * event. setRecord(1, ...) relies on the record that loadProgress created during runSplash,
	 * before any save can run. Store errors are printed, and hasSave is then left unchanged.
	 */
	public void saveProgress() {
		clearStageEvents();
		try {
			RecordStore rs = RecordStore.openRecordStore("zhuxian", true);
			byte stageByte = (byte) this.stage;
			int shoesByte = 0;

			byte[] eventBytes = new byte[this.events.length];
			if (this.shoesFound)
				shoesByte = 1;
			for (int i = 0; i < this.events.length; i++) {
				if (this.events[i])
					eventBytes[i] = 1;
				else {
					eventBytes[i] = 0;
				}
			}
			byte[] data = { stageByte, (byte) shoesByte, eventBytes[0], eventBytes[1],
					eventBytes[2], eventBytes[3], eventBytes[4], eventBytes[5],
					eventBytes[6], eventBytes[7], eventBytes[8], eventBytes[9],
					eventBytes[10], eventBytes[11], eventBytes[12],
					eventBytes[13], eventBytes[14], eventBytes[15],
					eventBytes[16], eventBytes[17], eventBytes[18],
					eventBytes[19] };

			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			this.hasSave = true;
			System.gc();
		} catch (RecordStoreFullException e) {

			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {

			e.printStackTrace();
		} catch (RecordStoreException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Releases a level. Each sprite and monster is told to release its references before the lists
	 * are dropped, the resource cache and tables are cleared, player and tileMap become null, and
	 * every image slot, menu images included, is emptied along with backBuffer. Callers must
	 * reload what they need, for example through loadMenuImages or enterStage.
	 */
	public void unloadLevel() {
		if (this.mapSprites != null) {
			MapSprite spc = null;
			for (int i = 0; i < this.mapSprites.size(); i++) {
				spc = (MapSprite) this.mapSprites.elementAt(i);
				if (spc != null) {
					spc.releaseReferences();
				}
			}
			this.mapSprites.removeAllElements();
			this.mapSprites = null;
		}
		if (this.npcs != null) {
			Monster sp = null;
			for (int i = 0; i < this.npcs.size(); i++) {
				sp = (Monster) this.npcs.elementAt(i);
				if (sp != null) {
					sp.release();

				}
			}
			this.npcs.removeAllElements();
			this.npcs = null;
		}
		if (this.cache != null) {
			this.cache.clear();
			this.cache = null;
			this.actions = null;
			this.frames = null;
			this.modules = null;
			this.attacks = null;
			this.collisions = null;
		}
		this.player = null;
		this.tileMap = null;

		System.gc();
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.images[i] = null;
			}
		}
		if (backBuffer != null) {
			backBuffer = null;
		}
	}

	public void sleepMs(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Moves the view right by inc while the camera can still move, and any part of inc beyond maxX
	 * moves the player instead. With viewX 440, maxX 448 and inc 12, the camera moves 8 and
	 * player.stepRight gets 4. At maxX the player moves the whole inc.
	 */
	public void scrollRight(int inc) {
		if (this.viewX < this.maxX) {
			int next = this.viewX + inc;
			if (next >= this.maxX) {
				inc = this.maxX - this.viewX;
				this.player.stepRight(next - this.maxX);
			}
			this.viewX += inc;
			this.tileMap.scrollRight(inc);
		} else {
			this.player.stepRight(inc);
		}
	}

	/**
	 * Mirror of scrollRight toward minX: the camera takes what it can, and the player.stepLeft
	 * call takes the rest.
	 */
	public void scrollLeft(int inc) {
		if (this.viewX > this.minX) {
			int next = this.viewX - inc;
			if (next <= this.minX) {
				inc = this.viewX - this.minX;
				this.player.stepLeft(this.minX - next);
			}
			this.viewX -= inc;
			this.tileMap.scrollLeft(inc);
		} else {
			this.player.stepLeft(inc);
		}
	}

	/**
	 * Same split as scrollRight, upward, bounded by minY.
	 */
	public void scrollUp(int inc) {
		if (this.viewY > this.minY) {
			int next = this.viewY - inc;
			if (next <= this.minY) {
				inc = this.viewY - this.minY;
				this.player.stepUp(this.minY - next);
			}
			this.viewY -= inc;
			this.tileMap.scrollUp(inc);
		} else {
			this.player.stepUp(inc);
		}
	}

	/**
	 * Same split as scrollRight, downward, bounded by maxY.
	 */
	public void scrollDown(int inc) {
		if (this.viewY < this.maxY) {
			int next = this.viewY + inc;
			if (next >= this.maxY) {
				inc = this.maxY - this.viewY;
				this.player.stepDown(next - this.maxY);
			}
			this.viewY += inc;
			this.tileMap.scrollDown(inc);
		} else {
			this.player.stepDown(inc);
		}
	}

	/**
	 * Pans the camera right by up to steps pixels, clamped to maxX, and moves the player left on
	 * screen by the same amount, so the player keeps its world position. At maxX nothing moves.
	 */
	public void walkRight(int steps) {
		if (this.viewX < this.maxX) {
			if (this.viewX + steps > this.maxX)
				steps = this.maxX - this.viewX;
			this.viewX += steps;
			this.tileMap.scrollRight(steps);
			this.player.stepLeft(steps);
		}
	}

	/**
	 * Same as walkRight, leftward and clamped to minX.
	 */
	public void walkLeft(int steps) {
		if (this.viewX > this.minX) {
			if (this.viewX - steps < this.minX)
				steps = this.viewX - this.minX;
			this.viewX -= steps;
			this.tileMap.scrollLeft(steps);
			this.player.stepRight(steps);
		}
	}

	/**
	 * Same as walkRight, downward and clamped to maxY.
	 */
	public void walkDown(int steps) {
		if (this.viewY < this.maxY) {
			if (this.viewY + steps > this.maxY)
				steps = this.maxY - this.viewY;
			this.viewY += steps;
			this.tileMap.scrollDown(steps);
			this.player.stepUp(steps);
		}
	}

	/**
	 * Same as walkRight, upward and clamped to minY.
	 */
	public void walkUp(int steps) {
		if (this.viewY > this.minY) {
			if (this.viewY - steps < this.minY)
				steps = this.viewY - this.minY;
			this.viewY -= steps;
			this.tileMap.scrollUp(steps);
			this.player.stepDown(steps);
		}
	}

	/**
	 * Places the camera so that the player's screen position posX, posY lands on the centre of
	 * tile (row, col), at 16 pixels per tile. It then clamps the camera one tile inside the map
	 * edges and shifts the player on screen by whatever the clamp took. tileMap must already hold
	 * the map, and a fresh cache is created for the level's resources.
	 */
	private void enterLevel(int id, int row, int col) {
		this.cache = new Hashtable(30);

		if (this.player == null)
			this.player = new Player2(this, id);
		else {
			this.player.setRole(id);
		}

		this.viewX = (col * 16 + 8 - this.player.posX);
		this.viewY = (row * 16 + 8 - this.player.posY);
		// maxX leaves a one-tile margin at the right edge: a 40-tile-wide map gives 39*16 - 176 =
		// 448.
		this.maxX = ((this.tileMap.mapWidth - 1) * 16 - 176);
		this.minX = 16;
		this.maxY = ((this.tileMap.mapHeight - 1) * 16 - 208);
		this.minY = 16;
		// Example: col 3 with posX 88 gives viewX 56 - 88 = -32, below minX 16. The camera stops
		// at 16 and posX becomes 56 - 16 = 40, which keeps the player over tile 3.
		if (this.viewX < this.minX) {
			this.viewX = this.minX;
			this.player.posX = (col * 16 + 8 - this.viewX);
		}
		if (this.viewX > this.maxX) {
			this.viewX = this.maxX;
			this.player.posX = (col * 16 + 8 - this.viewX);
		}
		if (this.viewY < this.minY) {
			this.viewY = this.minY;
			this.player.posY = (row * 16 + 8 - this.viewY);
		}
		if (this.viewY > this.maxY) {
			this.viewY = this.maxY;
			this.player.posY = (row * 16 + 8 - this.viewY);
		}
		// Passes the final camera position to the map.
		this.tileMap.scrollTo(this.viewX, this.viewY);
	}

	/**
	 * Calls enterLevel, then fills the monster and map sprite lists for level id; every object
	 * receives this canvas and the player. For MapSprite the first two numbers are a tile row and
	 * column, as the calls in addHintNearPlayer show. Hint sprites (type 15) are added only when
	 * hintsEnabled is set.
	 */
	public void loadLevel(int id, int row, int col) {
		enterLevel(id, row, col);

		this.npcs = new Vector();

		this.mapSprites = new Vector();

		switch (id) {
		case 1:
			this.npcs.addElement(new Monster(this, this.player, 20, 24, 1, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 7, 13, 1, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 7, 31, 9, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 22, 62, 9, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 20, 40, 7, 0, 3));

			this.mapSprites.addElement(new MapSprite(this, this.player, 5, 60, 4,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 65,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 3, 52, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 5, 13, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 23,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 3, 75, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 50,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 4, 31, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 11, 69,
					2, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 50,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 5, 25, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 65,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 73,
					9, 1, 0));

			// The type-11 sprite is placed only while events[0] is clear, so stage 1 leaves it out
			// once that event has happened.
			if (!this.events[0]) {
				this.mapSprites.addElement(new MapSprite(this, this.player, 22,
						13, 11, 0, 0));
			}

			if (this.hintsEnabled) {
				this.mapSprites.addElement(new MapSprite(this, this.player, 21,
						16, 15, 1, 0));
			}
			break;
		case 2:
			this.npcs
					.addElement(new Monster(this, this.player, 16, 94, 0, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 7, 7, 1, 0, 3));

			this.npcs
					.addElement(new Monster(this, this.player, 13, 62, 1, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 8, 36, 7, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 5, 74, 7, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 8, 45, 9, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 7, 93, 6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 15, 12,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 32,
					9, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 15, 46,
					9, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 15, 88,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 23, 9,
					1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 31, 9,
					1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 85, 9,
					1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 77, 9,
					1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 5, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 5, 39, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 12, 26,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 11, 82,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 16, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 6, 67, 8,
					0, 0));

			break;
		case 3:
			this.npcs.addElement(new Monster(this, this.player, 10, 24, 0, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 21, 49, 1, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 10, 85, 1, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 8, 35, 1, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 24, 93, 7, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 23, 103, 7, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 25, 26, 6, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 9, 51, 1, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 8, 36, 4, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 25, 26, 4, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 10, 106, 11, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 10, 73,
					10, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 44,
					4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 61,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 15, 60,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 12, 63,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 23, 5, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 7, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 26, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 43,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 44, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 21, 70,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 63, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 94, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 67, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 21, 96,
					1, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 77, 1,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 23, 17,
					0, 0, 0));

			if (this.hintsEnabled) {
				this.mapSprites.addElement(new MapSprite(this, this.player, 11,
						60, 15, 0, 0));

				this.mapSprites.addElement(new MapSprite(this, this.player, 11,
						65, 15, 1, 0));
			}break;
		case 4:
			this.npcs.addElement(new Monster(this, this.player, 55, 16, 3, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 18, 10, 3, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 7, 9, 3, 0, 4));

			this.npcs.addElement(new Monster(this, this.player, 80, 17, 2, 0, 3));

			this.npcs.addElement(new Monster(this, this.player, 38, 17, 2, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 89, 6, 2, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 88, 18,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 71, 15,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 47, 9, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 66, 8, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 33, 4, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 57, 6, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 84, 10,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 33, 8, 9,
					1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 25, 7, 9,
					1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 62, 2, 9,
					1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 43, 9, 9,
					1, 0));

			if (this.hintsEnabled) {
				this.mapSprites.addElement(new MapSprite(this, this.player, 68,
						20, 15, 0, 0));
			}

			this.mapSprites.addElement(new MapSprite(this, this.player, 77, 19,
					2, 0, 0));

			break;
		case 5:
			this.npcs.addElement(new Monster(this, this.player, 5, 54, 3, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 22, 23, 3, 0, 3));

			this.npcs.addElement(new Monster(this, this.player, 23, 36, 2, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 24, 57, 3, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 9, 63, 2, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 10, 44, 3, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 10, 51, 2, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 4, 33, 3, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 10, 13, 3, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 10, 2, 2, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 24, 64, 2, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 23, 73, 3, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 20,
					4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 10, 3,
					12, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 22,
					2, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 73,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 23, 6, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 10,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 11,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 19,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 23,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 41,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 15, 71,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 6, 69, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 5, 46, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 2, 22, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 2, 54, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 14, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 12, 7,
					0, 0));

			break;
		case 6:
			this.npcs
					.addElement(new Monster(this, this.player, 17, 42, 9, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 6, 2, 7, 0, 3));

			this.npcs.addElement(new Monster(this, this.player, 5, 40, 7, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 15, 22, 1, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 16, 85, 2, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 8, 60, 11, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 91,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 61,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 69,
					9, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 6, 86, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 68, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 11, 9,
					1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 11, 35,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 91, 9,
					1, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 36, 0, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 3, 8, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 65,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 33,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 3, 47, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 97, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 78,
					2, 0, 0));

			break;
		case 7:
			this.npcs.addElement(new Monster(this, this.player, 10, 3, 12, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 21, 14, 7, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 21, 32, 9, 0, 3));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 60, 7, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 68, 9, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 12, 53, 7, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 8, 63, 7, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 8, 23, 9, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 10, 7, 7, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 52,
					4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 17,
					2, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 4, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 11,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 34,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 40,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 55, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 46, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 39, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 6, 21, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 14, 6,
					0, 0));

			break;
		case 8:
			this.npcs.addElement(new Monster(this, this.player, 30, 16, 6, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 8, 56, 6, 0, 3));

			this.npcs.addElement(new Monster(this, this.player, 17, 14, 8, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 30, 55, 8, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 28, 22, 4, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 6, 29, 4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 26, 12,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 25, 25,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 25,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 28,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 31,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 34,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 37,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 40,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 43,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 24, 46,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 48,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 21, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 27, 9,
					0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 33, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 39, 9,
					0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 45, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 3, 4, 1,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 27, 24,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 31,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 43,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 21, 7, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 12, 5, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 51,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 9,
					13, 0, 0));

			break;
		case 9:
			this.npcs.addElement(new Monster(this, this.player, 20, 23, 8, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 20, 29, 8, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 7, 25, 8, 0, 3));

			this.npcs.addElement(new Monster(this, this.player, 9, 3, 8, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 11, 49, 8, 0,
					14));

			this.npcs.addElement(new Monster(this, this.player, 23, 49, 8, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 23, 52, 4, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 23, 73, 4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 58,
					4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 13,
					2, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 15,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 12, 17,
					9, 10, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 13,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 13,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 13,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 41,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 8, 43, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 58,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 65,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 21, 47,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 6, 7, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 16,
					7, 0, 0));

			break;
		case 10:
			this.npcs.addElement(new Monster(this, this.player, 9, 31, 1, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 9, 8, 11, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 9, 51, 11, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 18, 4, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 40, 4, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 3, 29, 4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 16,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 25,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 38,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 13, 47,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 9, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 16,
					9, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 23,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 4, 37, 9,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 4, 44, 9,
					0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 2, 9, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 2, 31, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 2, 53, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 11,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 55,
					13, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 10, 2,
					0, 0));

			break;
		case 11:
			this.npcs
					.addElement(new Monster(this, this.player, 29, 57, 1, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 3, 1, 0, 3));

			this.npcs
					.addElement(new Monster(this, this.player, 6, 42, 7, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 29, 41, 7, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 29, 4, 11, 0, 6));

			this.npcs.addElement(new Monster(this, this.player, 18, 56, 11, 0,
					7));

			this.npcs.addElement(new Monster(this, this.player, 11, 27, 12, 0,
					14));

			this.mapSprites.addElement(new MapSprite(this, this.player, 30, 20,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 29, 27,
					9, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 30, 33,
					9, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 10, 10,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 22, 13,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 24, 48,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 48,
					9, 1, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 10, 37,
					9, 1, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 15, 55,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 27, 9, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 26, 27,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 18, 41,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 27, 41,
					8, 0, 0));

			break;
		case 12:
			this.npcs.addElement(new Monster(this, this.player, 10, 2, 13, 0, 25));

			this.npcs
					.addElement(new Monster(this, this.player, 20, 31, 7, 0, 0));

			this.npcs
					.addElement(new Monster(this, this.player, 12, 50, 7, 0, 3));

			this.npcs
					.addElement(new Monster(this, this.player, 20, 16, 11, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 8, 19, 11, 0, 1));

			this.npcs
					.addElement(new Monster(this, this.player, 17, 66, 1, 0, 1));

			this.npcs.addElement(new Monster(this, this.player, 8, 38, 1, 0, 0));

			this.npcs.addElement(new Monster(this, this.player, 22, 49, 12, 0, 1));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 20,
					2, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 58,
					4, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 19, 5, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 20, 39,
					6, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 4, 64, 6,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 16, 24,
					7, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 4, 26, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 9, 46, 7,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 17, 36,
					8, 0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 7, 12, 8,
					0, 0));

			this.mapSprites.addElement(new MapSprite(this, this.player, 14, 69,
					8, 0, 0));
		}

		System.gc();
	}

	/**
	 * Has no body, so load failures are silent.
	 */
	public static void logError(String message) {
	}

	/**
	 * Returns the frame table for path, loading the whole resource on a cache miss. The presence
	 * check uses the image key, path alone. The cache exists only between enterLevel and
	 * unloadLevel.
	 */
	public int[][][] getFrames(String path) {
		if (this.cache.get(path) != null)
			this.frames = ((int[][][]) this.cache.get(path
					+ "frame"));
		else {
			loadResource(path);
		}
		return this.frames;
	}

	/**
	 * Same lookup as getFrames, for the action table.
	 */
	public int[][] getActions(String path) {
		if (this.cache.get(path) != null)
			this.actions = ((int[][]) this.cache.get(path + "action"));
		else {
			loadResource(path);
		}
		return this.actions;
	}

	/**
	 * Same lookup as getFrames, for the module table.
	 */
	public int[][] getModules(String path) {
		if (this.cache.get(path) != null)
			this.modules = ((int[][]) this.cache.get(path + "module"));
		else {
			loadResource(path);
		}
		return this.modules;
	}

	/**
	 * Same lookup as getFrames, for the collision table.
	 */
	public int[][] getCollisions(String path) {
		if (this.cache.get(path) != null)
			this.collisions = ((int[][]) this.cache.get(path + "collide"));
		else {
			loadResource(path);
		}
		return this.collisions;
	}

	/**
	 * Same lookup as getFrames, for the attack table.
	 */
	public int[][] getAttacks(String path) {
		if (this.cache.get(path) != null)
			this.attacks = ((int[][]) this.cache.get(path + "attack"));
		else {
			loadResource(path);
		}
		return this.attacks;
	}

	/**
	 * Same lookup as getFrames, returning the image stored under path itself.
	 */
	public Image getImage(String path) {
		if (this.cache.get(path) != null)
			this.currentImage = ((Image) this.cache.get(path));
		else {
			loadResource(path);
		}
		return this.currentImage;
	}

	/**
	 * On a miss, loads /path.png as the image and then reads path as big-endian shorts in five
	 * sections: frames, actions, modules, collisions and attacks. Each section is cached under
	 * path plus its suffix. Every section begins with a count. Frames then give a part count per
	 * frame, followed by three shorts per part; the other sections give a length followed by that
	 * many shorts.
	 */
	public void loadResource(String path) {
		if (this.cache.get(path) != null) {
			this.actions = ((int[][]) this.cache.get(path + "action"));
			this.frames = ((int[][][]) this.cache.get(path + "frame"));
			this.modules = ((int[][]) this.cache.get(path + "module"));
			this.collisions = ((int[][]) this.cache.get(path + "collide"));
			this.attacks = ((int[][]) this.cache.get(path + "attack"));
			this.currentImage = ((Image) this.cache.get(path));
		} else {
			this.currentImage = loadImage("/" + path + ".png");
			// The image is cached before the data is read. After a failed read the path key is
			// therefore present, so later getters take the cache branch and get null for any table
			// that was not stored.
			this.cache.put(path, this.currentImage);
			// A name without a leading slash is resolved against this class's package, while the
			// image above uses a leading slash.
			InputStream in = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(in);
			try {
				int size = dis.readShort();
				this.frames = new int[size][][];
				for (int i = 0; i < size; i++) {
					int len = dis.readShort();
					this.frames[i] = new int[len][];
					for (int j = 0; j < len; j++) {
						this.frames[i][j] = new int[3];
						for (int k = 0; k < 3; k++) {
							this.frames[i][j][k] = dis.readShort();
						}
					}
				}
				this.cache.put(path + "frame", this.frames);

				size = dis.readShort();
				this.actions = new int[size][];
				for (int i = 0; i < size; i++) {
					int len = dis.readShort();
					this.actions[i] = new int[len];
					for (int j = 0; j < len; j++) {
						this.actions[i][j] = dis.readShort();
					}
				}
				this.cache.put(path + "action", this.actions);

				size = dis.readShort();
				this.modules = new int[size][];
				for (int i = 0; i < size; i++) {
					int len = dis.readShort();
					this.modules[i] = new int[len];
					for (int j = 0; j < len; j++) {
						this.modules[i][j] = dis.readShort();
					}
				}
				this.cache.put(path + "module", this.modules);

				size = dis.readShort();
				this.collisions = new int[size][];
				for (int i = 0; i < size; i++) {
					int len = dis.readShort();
					this.collisions[i] = new int[len];
					for (int j = 0; j < len; j++) {
						this.collisions[i][j] = dis.readShort();
					}
				}
				this.cache.put(path + "collide", this.collisions);

				size = dis.readShort();
				this.attacks = new int[size][];
				for (int i = 0; i < size; i++) {
					int len = dis.readShort();
					this.attacks[i] = new int[len];
					for (int j = 0; j < len; j++) {
						this.attacks[i][j] = dis.readShort();
					}
				}
				this.cache.put(path + "attack", this.attacks);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void initSinTable() {
		// sine per degree scaled by 1024, built by incremental rotation
		sinTable = new short[360];
		// Each step rotates the (cosine, sine) pair by 1/57 radian, close to one degree, with both
		// values kept scaled by 57 for precision; dividing by 57 gives the 1024-scaled sine. Entry
		// 0 is 0, after which sine becomes 1024, so entry 1 is 1024/57 = 17, near 1024·sin 1° ≈
		// 17.9.
		int scale = 57;
		int cosine = 1024 * scale;
		int sine = 0;
		for (int i = 0; i < 360; i++) {
			int value = sine / scale;
			sinTable[i] = (short) value;
			cosine -= value;
			sine += cosine / scale;
		}
		// The recurrence drifts, so entries 180 and 270 are set to their exact values.
		sinTable[180] = 0;
		sinTable[270] = -1024;
	}

	/**
	 * nextStage starts fadeStep at 40, so the first tick only sets fadeDone. fadeStep then counts
	 * down one per tick, and when it drops below 0, screen 5 saves and loads the next stage, 42
	 * ticks after nextStage.
	 */
	private void updateFadeIn() {
		if (this.fadeDone) {
			fadeStep -= 1;
			if (fadeStep < 0) {
				fadeStep = 0;
				this.screen = 5;
				return;
			}
		} else if (fadeStep < 40) {
			fadeStep += 1;
		} else
			this.fadeDone = true;
	}

	/**
	 * Draws the last frame left in backBuffer, shrinking on a dark background as fadeStep falls;
	 * if there is no buffered frame, nothing is drawn.
	 */
	private void drawFadeImage(Graphics g) {
		if (backBuffer == null)
			return;
		g.setColor(2236962);
		g.fillRect(0, 0, 176, 208);
		if ((!this.fadeDone) && (fadeStep >= 40)) {
			g.drawImage(backBuffer, 0, 0, 0);
		} else
			drawStripedImage(g, fadeStep, 40, 0, backBuffer, 0, 0, 2);
	}

	// draws the image one line at a time, each line narrowed and shifted along a sine wave
	private void drawStripedImage(Graphics g, int current, int stripes, int vertical, Image image, int x, int y, int limit)
	{
		// current/stripes sets the scale. Each row is clipped to a strip width*current/stripes
		// wide around the centre, and the wave amplitude width*(stripes-current)/(stripes*4) grows
		// as the strip narrows. With width 176, current 20 and stripes 40, strips are 88 wide and
		// the amplitude is 176*20/160 = 22 pixels.
		int width = image.getWidth();
		int height = image.getHeight();
		int center = width / 2;
		int maxStep = height;
		int currentStep = width * current / stripes;

		int angleStep = width * (stripes - current) / (stripes * 4);
		// The starting phase moves with current, and the phase advances 360*limit/height degrees
		// per row, so limit sets how many waves run down the image. For height 208 and limit 2,
		// that is 3 degrees per row.
		int angleIndex = 360 * current / stripes;
		int angleStepStep = 360 * limit / maxStep;

		for (int i = 0; i < maxStep; i++) {
			int index = angleIndex % 360;

			// sinTable is scaled by 1024, so shifting right by 10 turns the product back into
			// pixels.
			int offset = angleStep * sinTable[index] >> 10;

			// vertical 0 shifts whole rows sideways; any other value treats i as a column and
			// shifts it up or down.
			if (vertical == 0) {
				g.setClip(x + center - (currentStep >> 1) + offset, y + i,
						currentStep, 1);
				g.drawImage(image, x + offset, y, 0);
			} else {
				g.setClip(x + i, y + center - (currentStep / 2) + offset, 1,
						currentStep);
				g.drawImage(image, x, y + offset, 0);
			}
			angleIndex = index + angleStepStep;
		}
	}

	/**
	 * Closes the story panel: no event, normal play, and scroll state back to its start values.
	 */
	public void resetScene() {
		this.eventId = -1;
		this.subState = 0;
		scrollDone = false;
		this.scrolling = false;
		this.scrollStep = 1;
	}

	/**
	 * Entry point for story events: storyLines, the portrait and updateStory all use the same id.
	 */
	public void setEvent(int id) {
		this.eventId = id;
		setStoryImage(id);
	}

	/**
	 * Adds a type-15 hint sprite at the given tile.
	 */
	public void addHintAt(int row, int col) {
		this.mapSprites.addElement(new MapSprite(this, this.player, row, col, 15,
				2, 0));
	}

	/**
	 * Places the hint two rows above and two columns left of the player's tile.
	 */
	public void addHintNearPlayer() {
		this.mapSprites.addElement(new MapSprite(this, this.player,
				this.player.tileRow - 2, this.player.tileCol - 2, 15, 2, 0));
	}

	/**
	 * Adds a type-15 hint sprite at the given tile with the mirrored setting (3 instead of 2).
	 */
	public void addMirroredHintAt(int row, int col) {
		this.mapSprites.addElement(new MapSprite(this, this.player, row, col, 15,
				3, 0));
	}

	/**
	 * Places the mirrored hint two rows above and one column right of the player's tile.
	 */
	public void addMirroredHintNearPlayer() {
		this.mapSprites.addElement(new MapSprite(this, this.player,
				this.player.tileRow - 2, this.player.tileCol + 1, 15, 3, 0));
	}

	/**
	 * Starts a new game: loads the opening text and sets screen -1 so that updateOpeningText runs
	 * next. It resets stage, shoes, hints and all story flags, and puts the skip image in
	 * images[0]. The saved record is unchanged until the next save.
	 */
	public void startGame() {
		loadOpeningText();
		this.screen = -1;
		this.stage = 1;
		this.menuTimer = 23;
		this.shoesFound = false;
		this.hintsEnabled = true;
		this.images[0] = loadImage("/skip.png");
		clearEvents();
	}

	/**
	 * Loads the stage numbered by stage. Everything from the previous level is released first, and
	 * a new MapScroller is built because unloadLevel left tileMap null. The map is loaded before
	 * screen 3 starts play, and stages 3, 5 and 12 open with a story panel (events 41, 42 and 45).
	 */
	public void enterStage() {
		unloadLevel();
		if (this.screen != 5) {
			clearStageEvents();
		}
		if (this.tileMap == null)
			this.tileMap = new MapScroller(this, 176, 208, 16);
		this.tileMap.loadMap(this.stage);
		this.progress = 0;
		this.screen = 3;
		switch (this.stage) {
		case 3:
			setEvent(41);
			break;
		case 5:
			setEvent(42);
			break;
		case 12:
			setEvent(45);
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		}
	}
}
