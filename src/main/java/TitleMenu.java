/*
 * Runs the title flow of the game as a state machine in `state`: a background thread loads
 * resources while the loading screen runs, then an optional intro animation plays before the main
 * menu, from which help, about, settings, save selection, a scrolling story or an external link
 * branch off. `updateAndPaint` is called once per frame to advance timers and animations and then
 * draw the current state, while `onKey` and `onPointer` change state on input. Most screens rely
 * on shared `GameData` paging and progress values and on `GameCanvas.instance` for screen size and
 * frame count.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class TitleMenu {
	/**
	 * Left x of the three cloud layers drawn by `drawTitleScene`; each wraps back off the left
	 * edge once past the right edge of the screen.
	 */
	public short cloudX1;
	public short cloudX2;
	public short cloudX3;
	/**
	 * Pixels added to each cloud x every third frame; the different speeds of 1, 2 and 3 give the
	 * layers a parallax effect.
	 */
	public short cloudSpeed;
	public short cloudSpeed2;
	public short cloudSpeed3;
	/**
	 * Current screen, one of the `STATE_` constants; `onKey`, `updateAndPaint` and `paintScreen`
	 * each branch on it.
	 */
	public byte state;
	public static byte STATE_SPLASH = 0;
	public static byte STATE_LOADING = 1;
	public static byte STATE_INTRO = 2;
	public static byte STATE_MENU = 3;
	public static byte STATE_HELP = 4;
	public static byte STATE_SETTINGS = 5;
	public static byte STATE_STORY = 7;
	public static byte STATE_PRESS_ANY = 8;
	public static byte STATE_ABOUT = 9;
	public static byte STATE_SAVE_SELECT = 10;
	public Image cursorImage;
	/**
	 * Blink offset of the menu cursor, toggled between 0 and 3 pixels every fourth frame.
	 */
	public byte cursorOffset;
	public byte selectedIndex;
	public String[] menuItems;
	/**
	 * Vertical strip of six equal rows, each `getHeight() / 6` tall, holding the label images for
	 * the menu entries.
	 */
	public Image titleFrames;
	/**
	 * Logo animation played during the intro and looped on the menu; it is set to `null` when the
	 * menu hands over to the game so the menu stops drawing it.
	 */
	public Animation loader;
	public String helpText;
	/**
	 * Wrapped help text, built lazily by `paintScreen` and reset to `null` on leaving help so the
	 * next visit wraps it and recomputes paging again.
	 */
	public String[] helpLines;
	public String aboutText;
	public String storyText;
	public String[] storyLines;
	public short helpTextY;
	public short aboutTextY;
	public String[] aboutLines;
	public Image menuBackground;
	/**
	 * Story scroll position: `storyY` moves up from the screen bottom until it reaches
	 * `storyEndY`, which is minus the total text height.
	 */
	public short storyY;
	public short storyEndY;
	public short storyX;
	public byte storyScrollSpeed;
	/**
	 * Set once the menu hands control to the game; while set, keys and story speed changes are
	 * ignored.
	 */
	public boolean busy;
	/**
	 * Index of the highlighted save slot, kept in the range 0 to `GameData.saveNames.length - 1`.
	 */
	public byte saveSlot;

	// Sets the cloud start values and builds the main menu entries; the settings and link entries are optional
	public TitleMenu() {
		cloudX1 = 50;
		cloudX2 = 30;
		cloudX3 = 16;
		cloudSpeed = 1;
		cloudSpeed2 = 2;
		cloudSpeed3 = 3;

		// Builds the list in its display order: the two fixed entries, the settings entry only
		// when music is allowed, help, about, an optional configured link entry, and exit. That
		// gives five to seven entries.
		Vector vector;
		(vector = new Vector()).addElement("\u521d\u6d89\u6c5f\u6e56");
		vector.addElement("\u518d\u7eed\u60c5\u7f18");
		if (Config.allowMusic) {
			vector.addElement("\u6e38\u620f\u8bbe\u7f6e");
		}
		vector.addElement("\u6e38\u620f\u5e2e\u52a9");
		vector.addElement("\u5173\u4e8e\u6211\u4eec");
		// The link entry is added only when its text is set and not empty; `onKey` and
		// `drawMenuItems` match it by text equality.
		if (GameConfig.addMenu != null && !GameConfig.addMenu.equals("")) {
			vector.addElement(GameConfig.addMenu);
		}
		vector.addElement("\u5f52\u9690\u5c71\u6797");
		// Copies the vector into an array, because selection and drawing index `menuItems`
		// directly.
		this.menuItems = new String[vector.size()];
		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = vector.elementAt(i).toString();
		}
	}

	// Loads the menu resources on a background thread and shows the loading screen meanwhile
	public final void startLoading() {
		// The instance initializer starts a thread on this anonymous `Runnable` as soon as it is
		// created, so loading begins before `state` is set below. Progress is reported through
		// `GameData.progressTarget`.
		new Runnable() {
			public Thread thread;

			{
				this.thread = new Thread(this);
				this.thread.start();
			}

			public final void run() {
				TitleMenu.loadAssets(TitleMenu.this);
			}
		};
		// The loading branch of `paintScreen` now polls `GameData.drawLoading` each frame until it
		// reports completion.
		this.state = STATE_LOADING;
	}

	// Loads menu background, cloud layers, title animation, cursor, title frames and story text, then starts the music
	private void loadResources() {
		// `progressTarget` is raised in steps (0, 10, 30, 50, 70, 100) as resources are loaded, so
		// the loading bar moves while this thread runs.
		GameData.progressTarget = 0;

		// With the start scene enabled, the full title set is loaded: background, three cloud
		// layers, logo animation, label strip and cursor. Otherwise only a cursor and the
		// background are loaded, and `titleFrames` stays `null`, so menus draw text instead.
		if (Config.useStart) {
			this.menuBackground = ImageLoader.load("/start/menuBack.gf", 1);
			this.cloudLayer1 = ImageLoader.load("/start/yun0.gf", 1);
			this.cloudLayer2 = ImageLoader.load("/start/yun1.gf", 1);
			this.cloudLayer3 = ImageLoader.load("/start/yun2.gf", 1);
			// The animation is reused if it already exists, so it is loaded and centred only once.
			if (this.loader == null) {
				this.loader = new Animation();
				this.loader.load("/start/start1.av", 1);
				this.loader.x = (short) (GameCanvas.instance.width / 2);
				this.loader.y = (short) (GameCanvas.instance.height / 2);
			}
			this.titleFrames = ImageLoader.load("/start/fm_bit.gf", 1);
			this.cursorImage = ImageLoader.load("/start/fm_jty.gf", 1);
			GameData.progressTarget = 10;
		} else {
			GameData.progressTarget = 10;
			this.cursorImage = ImageLoader.load("/gf/cursor.gf", 1);
			this.menuBackground = ImageLoader.load("/start/menuBack.gf", 1);
		}
		GameData.progressTarget = 30;

		// `story.bin` supplies both the start music name and the story section. The story is
		// wrapped to the screen width minus 40, leaving 20 pixels on each side.
		String text = AssetUtils.readTextFile("/bin/story.bin");
		startMusic = AssetUtils.getConfigValue(text, "startMusic");
		storyText = AssetUtils.extractSection(text, "startStory:", "startStoryEnd");
		storyLines = AssetUtils.splitAndWrap(storyText, "\r\n",
				GameCanvas.instance.width - 40);
		// Only the wrapped lines are kept; the raw section text is dropped after wrapping.
		storyText = null;
		GameData.progressTarget = 50;

		GameData.progressTarget = 70;
		// Music starts only if the config names a track; the arguments -1 and 100 are passed
		// through to `playMusic` unchanged.
		if (startMusic != null && !startMusic.equals("")) {
			Main.self.playMusic(startMusic, -1, 100);
		}
		GameData.progressTarget = 100;
	}

	/**
	 * Music name read from `story.bin`; played after loading and again whenever music is switched
	 * back on in settings.
	 */
	public String startMusic;

	/**
	 * Cloud layer images loaded only when the start scene is enabled; `drawTitleScene` reads them
	 * without null checks.
	 */
	public Image cloudLayer1;

	public Image cloudLayer2;

	public Image cloudLayer3;

	// Loads help and about text from about.bin; a configured about text takes precedence
	private void loadTexts() {
		// Reads `about.bin` only while either text is still missing, so repeated visits to help or
		// about reuse the loaded strings.
		if (helpText == null || aboutText == null) {
			String text = AssetUtils.readTextFile("/bin/about.bin");
			helpText = AssetUtils.extractSection(text, "help:", "helpEnd");
			if (GameConfig.aboutUs != null) {
				aboutText = GameConfig.aboutUs;
			} else {
				aboutText = AssetUtils.extractSection(text, "aboutUs:", "aboutUsEnd");
			}
		}
	}

	// Speeds up the story scroll while key 6 or 8 is held
	private void updateIntro() {
		// Only the story screen is affected: holding key 6 or 8 raises the speed to 10, otherwise
		// it is 2, so the text moves 30 or 6 pixels per frame in `updateAndPaint`.
		if (this.busy) {
			return;
		}
		if (this.state == STATE_STORY) {
			if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 6)
					|| AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 8)) {
				this.storyScrollSpeed = 10;
				return;
			}
			this.storyScrollSpeed = 2;
		}
	}

	// Routes key input by state: intro skip, menu selection, save slot choice, help/about paging, settings toggle, start after the story
	public final void onKey(int key) {
		if (this.busy) {
			return;
		}
		if (this.state == STATE_INTRO) {
			// The intro can be skipped with confirm only when `GameData` reports the movie store,
			// which `updateAndPaint` creates when the intro plays to its end, or when debug is
			// allowed.
			if ((key == KeyMap.SOFT_LEFT || key == 8)
					&& (GameData.hasMovieStore() || Config.alowDebug)) {
				if (this.loader != null) {
					// Jumps to the last frame of the current action, then switches to action 1 so
					// the menu loop animation plays.
					this.loader.setFrame(this.loader.getFrameCount(this.loader.action) - 1);
				}
				if (this.loader != null) {
					this.loader.setMode(1);
				}
				this.state = STATE_MENU;
				return;
			}
		} else if (this.state == STATE_MENU) {
			if (key == KeyMap.SOFT_LEFT || key == 8) {
				// First entry: starts a new game. If memory is short, the canvas shows screen
				// state 6 instead. If story lines exist, the story scroll runs first, and the name
				// entry is reached later through the press-any-key screen.
				if (this.menuItems[this.selectedIndex].equals("\u521d\u6d89\u6c5f\u6e56")) {
					Main.self.gameStarted = true;
					if (!MemoryCheck.isMemoryOk()) {
						GameCanvas.screenState = 6;
						return;
					}
					if (storyLines != null) {
						this.storyScrollSpeed = 1;
						this.storyX = 10;
						this.storyY = GameCanvas.instance.height;
						// The story ends once the top line has risen one full text height above
						// the screen; for example, 12 lines at a font height of 16 give an end of
						// -192.
						this.storyEndY = (short) -(storyLines.length * AssetUtils.defaultFont
								.getHeight());
						this.state = STATE_STORY;
						this.busy = false;
						return;
					}
					// Without a story, the menu releases its animation and background and goes
					// straight to name entry, clearing image cache 1, which is the cache group
					// every `ImageLoader.load` call here uses.
					this.busy = true;
					this.loader = null;
					this.menuBackground = null;
					if (Main.self.gameStarted) {
						Main.self.showDefineName();
						ImageLoader.clearCache(1);
						return;
					}
					return;
				}
				// Second entry: opens save selection after loading save info, under the same
				// memory check as a new game.
				if (this.menuItems[this.selectedIndex].equals("\u518d\u7eed\u60c5\u7f18")) {
					if (MemoryCheck.isMemoryOk()) {
						this.state = STATE_SAVE_SELECT;
						GameData.loadSaveInfos();
						return;
					}
					GameCanvas.screenState = 6;
					return;
				} else if (this.menuItems[this.selectedIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
					this.loadTexts();
					this.state = STATE_HELP;
					return;
				} else if (this.menuItems[this.selectedIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
					this.state = STATE_SETTINGS;
					return;
				} else if (this.menuItems[this.selectedIndex].equals("\u5173\u4e8e\u6211\u4eec")) {
					this.loadTexts();
					this.state = STATE_ABOUT;
					return;
				} else if (this.menuItems[this.selectedIndex].equals(GameConfig.addMenu)) {
					Main.self.stopThread();
					Main.self.canvas.stageScreen = null;
					try {
						Main.self.platformRequest(GameConfig.addMenuLink);
					} catch (Exception exception) {
						Exception ex = exception;
						exception.printStackTrace();
					}
					try {
						Main.self.destroyApp(true);
						return;
					} catch (MIDletStateChangeException exception) {
						MIDletStateChangeException ex = exception;
						exception.printStackTrace();
						return;
					}
				} else if (this.menuItems[this.selectedIndex].equals("\u5f52\u9690\u5c71\u6797")) {
					try {
						Main.self.destroyApp(true);
						return;
					} catch (MIDletStateChangeException exception) {
						MIDletStateChangeException ex = exception;
						exception.printStackTrace();
						return;
					}
				}
				return;
			} else if (key == 2) {
				if (this.selectedIndex > 0) {
					this.selectedIndex--;
					return;
				}
				this.selectedIndex = (byte) (this.menuItems.length - 1);
				return;
			} else if (key == 5) {
				if (this.selectedIndex < this.menuItems.length - 1) {
					this.selectedIndex++;
					return;
				}
				this.selectedIndex = 0;
				return;
			}
		} else if (this.state == STATE_SAVE_SELECT) {
			if (key == KeyMap.SOFT_RIGHT) {
				this.state = STATE_MENU;
				return;
			}
			// Save selection uses keys 1 and 6 instead and does not wrap, so the slot stays at the
			// first or last index.
			if (key == 1) {
				if (this.saveSlot > 0) {
					this.saveSlot--;
					return;
				}
			} else if (key == 6) {
				if (this.saveSlot < GameData.saveNames.length - 1) {
					this.saveSlot++;
					return;
				}
			} else if (key == 8 || key == KeyMap.SOFT_LEFT) {
				// An empty slot only posts a message. Otherwise the menu releases its resources
				// and passes the slot to `Main.continueGame`.
				if (GameData.saveInfos[this.saveSlot] == null) {
					GameCanvas.instance.postMessage("\u6ca1\u6709\u5b58\u6863\u6570\u636e");
					return;
				}
				this.state = STATE_SPLASH;
				this.busy = true;
				this.loader = null;
				this.menuBackground = null;
				Main.self.loadingSave = true;
				Main.self.saveSlot = this.saveSlot;
				Main.self.continueGame();
				return;
			}
		} else if (this.state == STATE_HELP) {
			if (key == KeyMap.SOFT_RIGHT) {
				this.state = STATE_MENU;
				// Clearing the wrapped lines forces the next visit to rebuild them and reset
				// paging.
				this.helpLines = null;
				return;
			}
			// Pages move within 0 to `pageTotal - 1`, using the shared `GameData` paging set up by
			// `computePaging`.
			if (key == 2) {
				if (GameData.currentPage > 0) {
					GameData.currentPage--;
					return;
				}
			} else if (key == 5 && GameData.currentPage < GameData.pageTotal - 1) {
				GameData.currentPage++;
				return;
			}
		} else if (this.state == STATE_ABOUT) {
			if (key == KeyMap.SOFT_RIGHT) {
				this.state = STATE_MENU;
				this.aboutLines = null;
				return;
			}
			if (key == 2) {
				if (GameData.currentPage > 0) {
					GameData.currentPage--;
					return;
				}
			} else if (key == 5 && GameData.currentPage < GameData.pageTotal - 1) {
				GameData.currentPage++;
				return;
			}
		} else if (this.state == STATE_SETTINGS) {
			if (key == KeyMap.SOFT_LEFT || key == 8) {
				// Confirm toggles music; switching it on restarts the start music and switching it
				// off stops the player.
				Config.playMusic = !Config.playMusic;
				if (Config.playMusic) {
					Main.self.playMusic(startMusic, -1, 100);
					return;
				}
				Main.music.stop();
				return;
			} else if (key == KeyMap.SOFT_RIGHT) {
				this.state = STATE_MENU;
				return;
			}
			return;
		} else if (this.state == STATE_PRESS_ANY) {
			// Any key on this screen hands over to name entry, in the same way as a new game
			// without a story.
			this.busy = true;
			this.loader = null;
			this.menuBackground = null;
			if (Main.self.gameStarted) {
				Main.self.showDefineName();
				ImageLoader.clearCache(1);
				return;
			}
			return;
		}
	}

	// Draws the screen for the current state: loading, title, menu, save slots, help/about pages, settings, story
	private void paintScreen(Graphics graphics) {
		// Clears the whole screen to black before each state draws over it.
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
		int i = 0;
		if (this.state == STATE_LOADING) {
			HitTester.setMode(0);
			boolean loaded;
			// When `drawLoading` reports completion, the state moves to the intro if the start
			// scene is used, otherwise straight to the menu.
			if (loaded = GameData.drawLoading(graphics)) {
				if (Config.useStart) {
					this.state = STATE_INTRO;
				} else {
					this.state = STATE_MENU;
				}
			}
		} else if (this.state == STATE_INTRO) {
			this.drawTitleScene(graphics);
		} else if (this.state == STATE_MENU) {
			HitTester.setMode(0);
			if (Config.useStart) {
				this.drawTitleScene(graphics);
			} else if (this.menuBackground != null) {
				graphics.drawImage(this.menuBackground, GameCanvas.instance.width >> 1,
						GameCanvas.instance.height >> 1, 3);
			}

			// Resets the clip to the full screen, because the animation painted by
			// `drawTitleScene` may leave a smaller clip.
			graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			this.drawMenuItems(graphics);
		} else if (this.state == STATE_SAVE_SELECT) {
			HitTester.setMode(3);
			this.drawBackground(graphics);
			if (this.titleFrames != null) {
				// The heading row comes from the label strip using `selectedIndex`, which is the
				// saved-game entry's position (1) when this screen is opened.
				graphics.drawRegion(this.titleFrames, 0, this.selectedIndex
						* (this.titleFrames.getHeight() / 6), this.titleFrames.getWidth(), this.titleFrames
						.getHeight()
						/ 6, 0, GameCanvas.instance.width / 2, 7, 17);
			} else {
				AssetUtils.drawStringBordered(graphics, "\u8bfb\u53d6\u8bb0\u5f55",
						GameCanvas.instance.width / 2, 7, 16776960, 0, 17);
			}

			// Slots are drawn starting at y 38, with the width reduced by 30; the 15 is passed
			// through to `drawSaveSlots` unchanged.
			GameData.drawSaveSlots(graphics, this.saveSlot, 38, 15, GameCanvas.instance.width - 30);
		} else if (this.state == STATE_HELP) {
			HitTester.setMode(2);
			this.updateIntro();

			this.drawBackground(graphics);
			if (this.titleFrames != null) {
				graphics.drawRegion(this.titleFrames, 0, 3
						* (this.titleFrames.getHeight() / 6), this.titleFrames.getWidth(), this.titleFrames
						.getHeight()
						/ 6, 0, GameCanvas.instance.width / 2, 7, 17);
			} else {
				AssetUtils.drawStringBordered(graphics, "\u6e38\u620f\u5e2e\u52a9",
						GameCanvas.instance.width / 2, 6 + this.helpTextY, 16776960, 0, 17);
			}
			int x = 0;
			int y = 0;
			// Wraps the help text on first draw and sizes the pages to the space below y 38, minus
			// one line height.
			if (this.helpLines == null) {
				this.helpLines = AssetUtils.splitAndWrap(this.helpText, "\r\n",
						GameCanvas.instance.width - 40);
				GameData.computePaging(this.helpLines.length,
						GameCanvas.instance.height - 38 - AssetUtils.fontHeight);
			}
			GameData.drawPagedText(graphics, this.helpLines, 20, 38, 255);
		} else if (this.state == STATE_ABOUT) {
			HitTester.setMode(2);
			this.updateIntro();

			this.drawBackground(graphics);
			if (this.titleFrames != null) {
				graphics.drawRegion(this.titleFrames, 0, 4
						* (this.titleFrames.getHeight() / 6), this.titleFrames.getWidth(), this.titleFrames
						.getHeight()
						/ 6, 0, GameCanvas.instance.width / 2, 7, 17);
			} else {
				AssetUtils.drawStringBordered(graphics, "\u5173\u4e8e\u6211\u4eec",
						GameCanvas.instance.width / 2, 6 + this.aboutTextY, 16776960, 0, 17);
			}
			// Text margin and top depend on width: 240 or wider uses 40 and 78, 176 to 239 uses 30
			// and 48, and narrower screens keep 40 and 78. On a 176-wide screen the text wraps at
			// 116 pixels.
			int x = 40;
			int y = 78;
			if (GameCanvas.instance.width >= 240) {
				x = 40;
				y = 78;
			} else if (GameCanvas.instance.width >= 176) {
				x = 30;
				y = 48;
			}
			if (this.aboutLines == null) {
				this.aboutLines = AssetUtils.splitAndWrap(this.aboutText, "\r\n",
						GameCanvas.instance.width - 2 * x);
				GameData.computePaging(this.aboutLines.length,
						GameCanvas.instance.height - y - AssetUtils.fontHeight);
			}
			GameData.drawPagedText(graphics, this.aboutLines, x, y, 255);
		} else if (this.state == STATE_SETTINGS) {
			HitTester.setMode(3);
			this.drawBackground(graphics);
			if (this.titleFrames != null) {
				graphics.drawRegion(this.titleFrames, 0, this.selectedIndex
						* (this.titleFrames.getHeight() / 6), this.titleFrames.getWidth(), this.titleFrames
						.getHeight()
						/ 6, 0, GameCanvas.instance.width / 2, 7, 17);
			} else {
				AssetUtils.drawStringBordered(graphics, "\u6e38\u620f\u8bbe\u7f6e",
						GameCanvas.instance.width / 2, 6, 16776960, 0, 17);
			}
			graphics.setColor(16711680);
			graphics.drawString("\u97f3  \u4e50", GameCanvas.instance.width / 2,
					GameCanvas.instance.height / 2, 33);
			if (Config.allowMusic) {
				graphics.setColor(255);
				graphics.drawString(Config.playMusic ? "\u5f00" : "\u5173",
						GameCanvas.instance.width / 2, AssetUtils.fontHeight
								+ GameCanvas.instance.height / 2, 33);
			}
		} else if (this.state == STATE_STORY) {
			this.updateIntro();

			graphics.setColor(16777215);
			for (i = 0; this.storyLines != null && i < this.storyLines.length; i++) {
				graphics.drawString(this.storyLines[i], this.storyX, this.storyY + AssetUtils.fontHeight
						* i, 36);
			}
		} else if (this.state == STATE_PRESS_ANY) {
			AssetUtils.drawStringShadow(graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb",
					GameCanvas.instance.width / 2, GameCanvas.instance.height - AssetUtils.fontHeight,
					16771409, 2171169, 33);
		}
		// Drawn last so the touch areas, whose layout is chosen per state by `setMode`, sit on
		// top; `onPointer` tests touches against them.
		HitTester.paint(graphics);
	}

	// Draws the background image on larger screens, a framed panel on small ones
	private void drawBackground(Graphics graphics) {
		// Screens at least 176 wide show the background image when one is loaded. Narrower screens
		// get a panel of nested rectangles, each inset further and filled in a different colour.
		if (GameCanvas.instance.width >= 176) {
			if (this.menuBackground != null) {
				graphics.drawImage(this.menuBackground, 0, 0, 20);
				return;
			}
		} else {
			graphics.setColor(4933123);
			graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			graphics.setColor(0);
			graphics.drawRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			graphics.setColor(2435351);
			graphics.fillRect(1, 1, GameCanvas.instance.width - 2,
					GameCanvas.instance.height - 2);
			graphics.setColor(8950637);
			graphics.fillRect(2, 2, GameCanvas.instance.width - 4,
					GameCanvas.instance.height - 4);
			graphics.setColor(4078103);
			graphics.fillRect(3, 3, GameCanvas.instance.width - 6,
					GameCanvas.instance.height - 6);
			graphics.setColor(14471551);
			graphics.fillRect(5, 5, GameCanvas.instance.width - 10,
					GameCanvas.instance.height - 10);
		}
	}

	// Advances the cursor blink, title animation and story scroll, then paints the current screen
	public final void updateAndPaint(Graphics graphics) {
		this.updateIntro();

		// Toggles the cursor offset every fourth frame, which makes the cursor blink.
		if (GameCanvas.instance.frameCounter % 4 == 0) {
			if (this.cursorOffset == 0) {
				this.cursorOffset = 3;
			} else {
				this.cursorOffset = 0;
			}
		}
		if (this.state == STATE_INTRO) {
			if (this.loader != null) {
				// The intro advances one frame every third tick until the last frame of its
				// action. It then switches to the last action at frame 0, creates the movie store
				// that allows later skips, and shows the menu.
				if (this.loader.frame < this.loader.getFrameCount(this.loader.action) - 1) {
					if (GameCanvas.instance.frameCounter % 3 == 0) {
						this.loader.nextFrame(true);
					}
				} else {
					this.loader.setMode(this.loader.getActionCount() - 1);
					this.loader.setFrame(0);

					GameData.createMovieStore();
					this.state = STATE_MENU;
				}
			}
		} else if (this.state == STATE_MENU) {
			if (GameCanvas.instance.frameCounter % 3 == 0 && this.loader != null) {
				this.loader.nextFrame(true);
			}
		} else if (this.state == STATE_STORY) {
			// Moves the story up by `3 * storyScrollSpeed` pixels per frame. Once it passes
			// `storyEndY`, the state ends on the press-any-key screen and the animation is
			// dropped.
			this.storyY -= 3 * this.storyScrollSpeed;
			if (this.storyY <= this.storyEndY) {
				this.state = STATE_SPLASH;
				this.loader = null;
				this.state = STATE_PRESS_ANY;
			}
		}
		this.paintScreen(graphics);
	}

	// Maps touches on the soft key buttons to the matching key
	public final void onPointer(int x, int y) {
		FrameData frameData;
		if ((frameData = HitTester.hitTest(x, y)) != null) {
			// Hit areas of type 2 act as the right soft key and type 1 as the left one; other hits
			// are ignored.
			if (frameData.type == 2) {
				onKey(KeyMap.SOFT_RIGHT);
				return;
			}
			if (frameData.type == 1) {
				onKey(KeyMap.SOFT_LEFT);
				return;
			}
		}
	}

	// Draws the title background, scrolling cloud layers and the logo animation
	private void drawTitleScene(Graphics graphics) {
		graphics.drawImage(menuBackground, 0, 0, 20);
		int y1;
		int y2;
		// The cloud rows sit 10, 30 and 70 pixels below the screen centre.
		int y3 = (y2 = (y1 = GameCanvas.instance.height / 2 + 10) + 20) + 40;
		graphics.drawImage(cloudLayer1, cloudX1, y1, 20);
		graphics.drawImage(cloudLayer2, cloudX2, y2, 20);
		graphics.drawImage(cloudLayer3, cloudX3, y3, 20);
		if (loader != null) {
			this.loader.x = (short) (GameCanvas.instance.width / 2);
			this.loader.y = (short) (GameCanvas.instance.height / 2);
			this.loader.paint(graphics);
		}
		// Every third frame each layer moves right. Once past the right edge it is moved to the
		// left of the screen by the screen width plus its own width; for example, with a width of
		// 240 and an image 100 wide, x 241 becomes -99.
		if (Main.self.canvas.frameCounter % 3 == 0) {
			cloudX1 += cloudSpeed;
			cloudX2 += cloudSpeed2;
			cloudX3 += cloudSpeed3;
			if (cloudX1 > GameCanvas.instance.width) {
				cloudX1 = (short) (cloudX1 - GameCanvas.instance.width - cloudLayer1
						.getWidth());
			}
			if (cloudX2 > GameCanvas.instance.width) {
				cloudX2 = (short) (cloudX2 - GameCanvas.instance.width - cloudLayer2
						.getWidth());
			}
			if (cloudX3 > GameCanvas.instance.width) {
				cloudX3 = (short) (cloudX3 - GameCanvas.instance.width - cloudLayer3
						.getWidth());
			}
		}
	}

	// Draws the selected menu entry with its cursor
	private void drawMenuItems(Graphics graphics) {
		int i = 0;
		short y;
		// The label baseline sits 38 pixels above the bottom at height 220, 48 at height 320, and
		// 30 at every other height.
		if (GameCanvas.instance.height != 208) {
			if (GameCanvas.instance.height == 220) {
				y = (short) (GameCanvas.instance.height - 38);
			} else if (GameCanvas.instance.height == 320) {
				y = (short) (GameCanvas.instance.height - 48);
			} else {
				y = (short) (GameCanvas.instance.height - 30);
			}
		} else {
			y = (short) (GameCanvas.instance.height - 30);
		}
		// The width of one glyph sets the cursor spacing from the centre.
		byte charWidth = (byte) AssetUtils.defaultFont.stringWidth("\u5b57");
		if (this.titleFrames != null) {
			// With the label strip, the cursor's bottom-right corner (anchor 40) is placed two
			// glyph widths left of centre, level with the bottom of the label row.
			graphics.drawImage(this.cursorImage, GameCanvas.instance.width / 2 - 2 * charWidth
					+ this.cursorOffset, y + this.titleFrames.getHeight() / 6, 40);
			// For the first three entries, the strip row equals `selectedIndex`, which matches
			// their list positions when the settings entry is present. Help, about and exit use
			// fixed rows 3, 4 and 5.
			if (this.menuItems[this.selectedIndex].equals("\u521d\u6d89\u6c5f\u6e56")
					|| this.menuItems[this.selectedIndex].equals("\u518d\u7eed\u60c5\u7f18")
					|| this.menuItems[this.selectedIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
				graphics.drawRegion(this.titleFrames, 0, this.selectedIndex
						* (this.titleFrames.getHeight() / 6), this.titleFrames.getWidth(), this.titleFrames
						.getHeight()
						/ 6, 0, GameCanvas.instance.width / 2, y, 17);
				return;
			}
			if (this.menuItems[this.selectedIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
				graphics.drawRegion(this.titleFrames, 0, 3 * (this.titleFrames.getHeight() / 6),
						this.titleFrames.getWidth(), this.titleFrames.getHeight() / 6, 0,
						GameCanvas.instance.width / 2, y, 17);
				return;
			}
			if (this.menuItems[this.selectedIndex].equals("\u5173\u4e8e\u6211\u4eec")) {
				graphics.drawRegion(this.titleFrames, 0, 4 * (this.titleFrames.getHeight() / 6),
						this.titleFrames.getWidth(), this.titleFrames.getHeight() / 6, 0,
						GameCanvas.instance.width / 2, y, 17);
				return;
			}
			// The configured link entry has no strip row, so it is drawn as shadowed text.
			if (this.menuItems[this.selectedIndex].equals(GameConfig.addMenu)) {
				AssetUtils.drawStringShadow(graphics, this.menuItems[this.selectedIndex],
						GameCanvas.instance.width / 2, y + 5, 16771409, 0, 17);
				return;
			}
			if (this.menuItems[this.selectedIndex].equals("\u5f52\u9690\u5c71\u6797")) {
				graphics.drawRegion(this.titleFrames, 0, 5 * (this.titleFrames.getHeight() / 6),
						this.titleFrames.getWidth(), this.titleFrames.getHeight() / 6, 0,
						GameCanvas.instance.width / 2, y, 17);
				return;
			}
		} else {
			// Without a label strip, the entry is drawn as text with a cursor three glyph widths
			// to the right and a mirrored copy (transform 2) three glyph widths to the left. The
			// blink offset moves the two apart.
			AssetUtils.drawStringShadow(graphics, this.menuItems[this.selectedIndex],
					GameCanvas.instance.width / 2, y + 5, 16771409, 0, 17);
			graphics.drawImage(this.cursorImage, GameCanvas.instance.width / 2 + 3 * charWidth
					+ this.cursorOffset, y + 5, 17);
			graphics.drawRegion(this.cursorImage, 0, 0, this.cursorImage.getWidth(), this.cursorImage
					.getHeight(), 2, GameCanvas.instance.width / 2 - 3 * charWidth
					- this.cursorOffset, y + 5, 17);
			return;
		}
	}

	// Static wrapper to access private loadResources from anonymous Runnable
	public static void loadAssets(TitleMenu menu) {
		// Runs on the loader thread started in `startLoading`.
		menu.loadResources();
	}
}
