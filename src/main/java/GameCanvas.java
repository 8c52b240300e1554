/*
 * Full-screen canvas that owns the game loop and routes input and painting to the screen object
 * chosen by the static screenState. startGame launches one thread whose run loop repaints and
 * paces frames toward frameInterval. hideNotify and showNotify toggle paused, which parks that
 * loop in two-second sleeps. keyPressed and paint both lock on the canvas, so key dispatch and
 * drawing never run at the same time. A queue of short messages, each shown for about a second,
 * and an optional debug readout are drawn over whatever state is active.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable
{
	public GameCanvas()
	{  
		setFullScreenMode(true);
		instance = this;
		// 1000 / 30 gives 33 ms per frame, aiming at about 30 frames a second.
		frameInterval = (short)(1000 / 30);
		running = false;
		paused = false;
		// random is static, so it is created and seeded once even if another canvas is
		// constructed.
		if (random == null)
		{
			random = new Random();
			random.setSeed(System.currentTimeMillis());
		}
		width = (short)super.getWidth();
		height = (short)super.getHeight();
		
		// A 128-wide screen is always treated as 160 tall, and a 176-wide screen reporting under
		// 220 is treated as 208 tall. getWidth and getHeight return these cached values instead of
		// the platform's.
		if (width == 128)
			height = 160;
		else if (width == 176 && height < 220)
			height = 208;
	}
	
	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void startGame()
	{
		// running is set before the thread exists so the loop condition already holds when run
		// starts. A thread is created only while gameThread is null and threadStarted is false.
		running = true;
		if (this.gameThread == null && !this.threadStarted) {
			gameThread = new Thread(this);
			gameThread.start();
			threadStarted = true;
		}
	}
	
	public final void stopGame() {
		// Only clears the flag; run finishes its current frame or pause sleep before exiting,
		// which can take up to 2 s.
		running = false;
	}
	
	public final void hideNotify() {
		// While paused, run skips repainting. Music is paused only when it is enabled and loaded.
		paused = true;
		if(Config.playMusic && Main.music != null)
			Main.music.pause();
	}
	
	public final void showNotify() {
		paused = false;
		if(Config.playMusic && Main.music != null)
			Main.music.resume();
	}
	
	public final void keyPressed(int keyCode) {
		// The raw code is translated by KeyMap first, so pressedKeys, the debug shortcuts and
		// every screen see game key codes. A held key is stored once because duplicates are
		// skipped.
		keyCode = KeyMap.toGameKey(keyCode);
		
		if(!AssetUtils.containsInt(pressedKeys, keyCode))
			pressedKeys = AssetUtils.appendInt(pressedKeys, keyCode);
		
		if(Config.alowDebug)
		{
			// Debug codes: 42 toggles the overlay, 35 toggles the free camera, and 51 starts a
			// battle only when the scene exists and is in subState 0.
			if(keyCode == 42)
				Config.debug = !Config.debug;
			else if(keyCode == 35)
				Config.freeCamera = !Config.freeCamera;
			else if(keyCode == 51 && GameCanvas.instance.stageScreen != null 
					&& GameCanvas.instance.stageScreen.subState == 0)
				GameCanvas.instance.stageScreen.startBattle();
		}

		synchronized (this) {

			switch (screenState) {
				case 1:
					// Music prompt: code 8 or the left soft key turns music on, and the right soft
					// key turns it off. Both continue to showCover; any other key leaves the
					// prompt as it is.
					if (keyCode != 8
							&& keyCode != KeyMap.SOFT_LEFT) {
						if (keyCode != KeyMap.SOFT_RIGHT)
							break;

						Config.playMusic = false;
					} else
						Config.playMusic = true;

					Main.self.showCover();
					break;

				case 2:
					// Any key skips the logos.
					if (logoScreen != null)
						LogoScreen.skipLogos();
					break;

				case 3:
					if (titleMenu != null)
						titleMenu.onKey(keyCode);
					break;

				case 4:
					if (nameScreen != null) {
						nameScreen.handleKey(keyCode);
					}
					break;
					
				case 5:
					if (stageScreen != null) {
						stageScreen.onKeyPressed(keyCode);
					}
					break;

				case 6:
					try {
						// The exit notice closes the application on any key.
						Main.self.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						e.printStackTrace();
					}
					break;
			}

		}
	}
	
	public final void keyReleased(int keyCode) {
		keyCode = KeyMap.toGameKey(keyCode);
		// Drops the translated code from the held set so pressedKeys lists only keys still down.
		if(AssetUtils.containsInt(pressedKeys, keyCode))
			pressedKeys = AssetUtils.removeIntValue(pressedKeys, keyCode);
	}
	
	public final void pointerPressed(int paramInt1, int paramInt2) {
		// Debug hot zones are 32 px squares in the top corners.
		if(Config.alowDebug) {
			// top-left corner toggles the debug overlay, top-right starts the scene event
			if ( paramInt1 < 32 && paramInt2 < 32 ) 
			{
				Config.debug = !Config.debug;
			}
			else if( ( paramInt1 > GameCanvas.instance.width - 32 ) && paramInt2 < 32 )
			{
				if ( GameCanvas.instance.stageScreen != null && Config.debug )
					GameCanvas.instance.stageScreen.startBattle();
			}
		}
		
		if (screenState == 1) {
			// The prompt's bottom corners are mirrored on the listed models, matching the labels
			// paint draws for them. There, bottom-right turns music on; elsewhere, bottom-right
			// turns it off. Taps outside both corners return and stay on the prompt.
			if (Config.model != null && (Config.model.equals("L6") || Config.model.equals("L7")
					  || Config.model.equals("E398") || Config.model.equals("E2") || Config.model.equals("V8"))) {
				if ((paramInt1 > instance.width - 32) && (paramInt2 > instance.height - 32))
					Config.playMusic = true;
				else if ((paramInt1 < 32) && (paramInt2 > instance.height - 32))
					Config.playMusic = false;
				else
					return;
			} else {
				if ((paramInt1 > instance.width - 32) && (paramInt2 > instance.height - 32))
					Config.playMusic = false;
				else if ((paramInt1 < 32) && (paramInt2 > instance.height - 32))
					Config.playMusic = true;
				else
					return;
			}
			
			Main.self.showCover();
		} else if (screenState == 5) {
			if (stageScreen != null)
				stageScreen.onPointerPressed(paramInt1, paramInt2);
		} else if (screenState == 3) {
			if (titleMenu != null)
				titleMenu.onPointer(paramInt1, paramInt2);
		} else if (screenState == 4) {
			if (nameScreen != null)
				nameScreen.handlePointer(paramInt1, paramInt2);
		} else if (screenState == 6) {
			try {
				Main.self.destroyApp(true);
			} catch (MIDletStateChangeException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void pointerDragged(int paramInt1, int paramInt2) {
		if (screenState == 5) {
			if (stageScreen != null)
				stageScreen.setTouchPoint(paramInt1, paramInt2);
		}
	}

	public final void pointerReleased(int paramInt1, int paramInt2) {
		if (screenState == 5) {
			// The release point is forwarded to the scene's onPointerDragged, while moves during
			// the drag go to setTouchPoint.
			if (stageScreen != null)
				stageScreen.onPointerDragged(paramInt1, paramInt2);
		}
	}
	
	public final void run()
	{
		while (running) 
		{
			if (!paused)
			{
				frameStartTime = System.currentTimeMillis();
				
				// serviceRepaints blocks until paint returns, so frameEndTime - frameStartTime is
				// the cost of one frame's drawing.
				repaint();
				serviceRepaints();
		
				frameEndTime = System.currentTimeMillis();
				
				// On L6 and L7 a fixed 10 ms sleep replaces the frame pacing.
				if (Config.model != null && (Config.model.equals("L6") || Config.model.equals("L7")) )
				 {
					try 
					{
						Thread.sleep(10L);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				 } 
				else if (frameEndTime - frameStartTime < frameInterval)
				{
					try 
					{
						// Sleeps the rest of the budget: a 13 ms paint against 33 ms sleeps 20 ms.
						// A paint at or over budget gets no sleep.
						Thread.sleep(frameInterval - (frameEndTime - frameStartTime));
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				afterSleepTime = System.currentTimeMillis();
				// fps covers the whole frame including the sleep: 33 ms gives 1000 / 33 = 30. The
				// guard avoids dividing by zero when the clock has not advanced.
				if (afterSleepTime > frameStartTime)
					fps = 1000L / (afterSleepTime - frameStartTime);
				
			}
			else
			{
				try 
				{
					// While hidden, the loop just polls the flag every two seconds.
					Thread.sleep(2000L);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		threadStarted = false;
	}
	
	private void showMessage(String paramString, boolean paramBoolean) 
	{
		messages = AssetUtils.appendString(messages,paramString);
		// Only the first queued message starts the timer and loads the box; later ones wait in the
		// queue. On the listed models no box is loaded here, so drawMessage falls back to a plain
		// strip unless a box already exists.
		if ( !messageShowing )
		{
			// these models show the message without the animated box
			if (!Config.model.equals("E398") &&
				!Config.model.equals("L7") &&
				!Config.model.equals("K1") &&
				!Config.model.equals("L6") &&
				!Config.model.equals("N6230i"))
			{
				messageBox = new Animation();
				messageBox.load("/av/public/showname.av", 1);
			}
			messageShowing = true;
			messageStartTime = System.currentTimeMillis();
		}
	}
	
	public final void postMessage(String message) {
		showMessage(message, false);
	}
	
	/**
	 * With a box, the text appears only on the box animation's last frame. Without one, a black
	 * strip one font-height plus 2 px tall sits behind the text. Anchor 33 is HCENTER|BOTTOM.
	 */
	private void drawMessage(Graphics paramGraphics) {
		if (messageShowing) {
			if (messageBox != null) {
				messageBox.setPosition(instance.width / 2, instance.height / 2);
				messageBox.paint(paramGraphics);
				messageBox.nextFrame(false);
				
				if (messageBox.frame == messageBox.getFrameCount(messageBox.action) - 1) {
					paramGraphics.setColor(16777215);
					if (messages != null && messages[0] != null)
						paramGraphics.drawString(messages[0], instance.width / 2,
								instance.height / 2 + AssetUtils.fontHeight / 2, 33);
				}
			} else if (messages != null) {
				paramGraphics.setColor(0);
				paramGraphics.fillRect(10, instance.height / 2 - AssetUtils.fontHeight / 2 - 1,
						instance.width - 20, AssetUtils.fontHeight + 2);
				paramGraphics.setColor(16777215);
				if (messages[0] != null)
					paramGraphics.drawString(messages[0], instance.width / 2,
							instance.height / 2 + AssetUtils.fontHeight / 2, 33);
			}
			
			// The head message lasts just over 1000 ms. The next one restarts the timer and the
			// box from frame 0, and once the list becomes null display stops.
			if (System.currentTimeMillis() - messageStartTime > 1000L)
			{
				messages = AssetUtils.removeStringAt(messages, 0);
				if (messages != null) {
					messageStartTime = System.currentTimeMillis();
					if (messageBox != null)
						messageBox.setFrame(0);
				} else {
					messageShowing = false;
				}
			}
		}
	}
	
	
	public final void paint(Graphics paramGraphics) {
		// Locks the canvas so keyPressed cannot change screen state mid-draw.
		synchronized (this) 
		{
			paramGraphics.setFont(AssetUtils.defaultFont);
		
			switch (screenState)
			{
				case 0:
					paramGraphics.setColor(0);
					paramGraphics.fillRect(0, 0, instance.width, instance.height);
					break;
				case 1:
					paramGraphics.setColor(0);
					paramGraphics.fillRect(0, 0, instance.width, instance.height);
					AssetUtils.drawStringShadow(paramGraphics, "是否开启音乐？", instance.width / 2, instance.height / 2, 16776960, 0, 33);
					paramGraphics.setColor(16776960);
					// Labels sit bottom-right (anchor 40) and bottom-left (anchor 36). They are
					// swapped on the listed models to match pointerPressed.
					if (Config.model != null && (Config.model.equals("L6") || Config.model.equals("L7")
							 || Config.model.equals("E398") || Config.model.equals("E2") || Config.model.equals("V8"))) {
						paramGraphics.drawString("是", instance.width - 1, instance.height - 1, 40);
						paramGraphics.drawString("否", 1, instance.height - 1, 36);
					} else {
						paramGraphics.drawString("否", instance.width - 1, instance.height - 1, 40);
						paramGraphics.drawString("是", 1, instance.height - 1, 36);
					}
					break;
				case 2:
					if (logoScreen != null)
						logoScreen.paint(paramGraphics);
					break;
				case 3:
					if (titleMenu != null)
						titleMenu.updateAndPaint(paramGraphics);
					break;
				case 4:
					if (nameScreen != null)
						nameScreen.paint(paramGraphics);
					break;
				case 5:
					if (stageScreen != null) {
						try {
							stageScreen.render(paramGraphics);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 6:
					paramGraphics.setColor(0);
					paramGraphics.fillRect(0, 0, instance.width, instance.height);
					paramGraphics.setColor(16711680);
					paramGraphics.drawString("支持正版!", instance.width / 2, instance.height / 2 - AssetUtils.fontHeight, 33);
					paramGraphics.drawString("请在手机上", instance.width / 2, instance.height / 2, 33);
					paramGraphics.drawString("进行游戏", instance.width / 2, instance.height / 2 + AssetUtils.fontHeight, 33);
					break;
			}

			// Drawn after the screen so messages appear on top.
			if (messages != null && messageShowing)
				drawMessage(paramGraphics);

			// Resets any clip a screen painter left narrowed so the overlay can reach the whole
			// screen.
			paramGraphics.setClip(0, 0, instance.width, instance.height);
			if (Config.debug) {
				paramGraphics.setColor(16711680);
				// >> 10 turns bytes into KB.
				paramGraphics.drawString("内存:"
						+ (Runtime.getRuntime().freeMemory() >> 10) + "/"
						+ (Runtime.getRuntime().totalMemory() >> 10), 2,
						instance.height - 2, 36);
				paramGraphics.drawString("FPS:" + instance.fps, 2, instance.height
						- AssetUtils.fontHeight - 2, 36);
			}
			
			// frameCounter cycles 0 to 126. blinkPhase flips between 0 and 3 when the counter is a
			// multiple of 4, roughly every fourth paint.
			frameCounter = (short) (frameCounter + 1);
			if (frameCounter >= 127)
				frameCounter = 0;
			
			if (instance.frameCounter % 4 == 0) {
				if (blinkPhase == 0)
					blinkPhase = 3;
				else
					blinkPhase = 0;
			}
		}
	}
	
	public Thread gameThread = null;
	
	private boolean running;
	
	public boolean paused;
	
	public long frameStartTime;
	
	public long frameEndTime;
	
	public long afterSleepTime;
	
	public long fps;
	
	public short frameInterval;
	
	public static GameCanvas instance;
	
	/**
	 * 0 blank, 1 music prompt, 2 logos, 3 title menu, 4 name screen, 5 stage, 6 exit notice; read
	 * by both input handlers and paint.
	 */
	public static byte screenState = 0;

	public LogoScreen logoScreen;
	
	public TitleMenu titleMenu;
	
	public StartMenuScreen nameScreen;
	
	public GameScene stageScreen;
	
	/**
	 * Translated codes of keys currently held, each present at most once.
	 */
	public int[] pressedKeys;
	
	public static Random random;
	
	public short width;
	
	public short height;
	
	public short frameCounter;
	
	/**
	 * Pending messages; index 0 is the one on screen.
	 */
	private String[] messages;
	
	private boolean messageShowing;
	
	public long messageStartTime;
	
	private Animation messageBox;
	
	public byte blinkPhase;
	
	public boolean threadStarted;
}
