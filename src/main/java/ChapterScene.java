/*
 * Plays one chapter interlude: loadChapter reads a "chapterN:" … "chapterNEnd" block from a script
 * file and builds a background image, an optional animation, a title image and the chapter text.
 * The text goes either into a TypewriterBox or into wrapped lines that scroll upward. Each paint
 * call draws these layers in order, and it paces motion and the title fade with
 * GameCanvas.instance.frameCounter. The chapter text appears only after the title fade ends, or at
 * once if there is no title image. Key and pointer input lead to finishScene, which clears
 * stageScreen.chapterScreen, may pick the next scene, starts a transition and advances the event
 * script.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterScene {
    private String title;
    private byte[] titleImageBytes;
    private Image imgContent;
    public byte moveMode;
    public Animation AV;
    public short[] avPos;
    private TypewriterBox tbContent;
    private short titleY;
    public short[] scrollRect;
    public short scrollY;
    public byte scrollSpeed = 1;
    public byte scrollBoost;
    public String[] scrollLines;
    public byte showType;
    private int textColor = 16776960;
    private int textBorderColor = 0;
    public short[] nextScene;
    public boolean titleFading = true;
    public short titleAlpha = 255;
    public Image titleImage;
    public int bgOffset;

    /**
     * Music is stopped before parsing, so it stays stopped when the section is missing and false
     * is returned. For chapterId 3 the markers are "chapter3:" and "chapter3End". A title ending
     * in .png or .gf keeps its raw bytes so that paint can re-tint and re-decode them on each fade
     * step.
     */
    public final boolean loadChapter(String scriptFile, int chapterId) {
        Main.self.stopMusic();
        String raw = AssetUtils.readTextFile(scriptFile);
        String section = AssetUtils.extractSection(raw, new StringBuffer().append("chapter").append(chapterId).append(":").toString(), new StringBuffer().append("chapter").append(chapterId).append("End").toString());
        if (section == null) return false;
        this.title = AssetUtils.getConfigValue(section, "title");
        if (this.title.endsWith(".png") || this.title.endsWith(".gf")) this.titleImageBytes = AssetUtils.readImageBytes(this.title);
        this.titleY = AssetUtils.getConfigShort(section, "titleY");
        AssetUtils.getConfigValue(section, "subtitle");
        AssetUtils.getConfigShort(section, "subtitleY");
        AssetUtils.getConfigInt(section, "titleCor");
        AssetUtils.getConfigInt(section, "subtitleCor");
        String contentImg = AssetUtils.getConfigValue(section, "contentImg");
        AssetUtils.getConfigShorts(section, "contentImgPos");
        this.moveMode = AssetUtils.getConfigByte(section, "move");
        if (contentImg != null && !contentImg.equals("")) {
            if (contentImg.endsWith(".map")) {
                this.imgContent = AssetUtils.loadMapImage(contentImg);
            } else {
                this.imgContent = AssetUtils.loadImage(contentImg);
            }
        }
        String avFile = AssetUtils.getConfigValue(section, "av");
        this.avPos = AssetUtils.getConfigShorts(section, "avPos");
        // When an .av file is named, avPos must hold at least two values, because indexes 0 and 1
        // are read without a length check.
        if (avFile != null && !avFile.equals("") && avFile.endsWith(".av")) {
            this.AV = new Animation();
            this.AV.load(avFile, 1);
            this.AV.setPosition(this.avPos[0], this.avPos[1]);
            this.AV.setAnchor(3);
            this.AV.visible = true;
        }
        String contentText = AssetUtils.extractSection(section, "content:", "contentEnd");
        short[] contentPos = AssetUtils.getConfigShorts(section, "contentPos");
        this.nextScene = AssetUtils.getConfigShorts(section, "nextScene");
        String music = AssetUtils.getConfigValue(section, "music");
        this.showType = AssetUtils.getConfigByte(section, "contentShowType");
        // Content type 0 uses the typewriter box. Any other value builds the scroll layout, but
        // paint draws scrolling text only for type 1.
        if (this.showType == 0) {
            this.tbContent = new TypewriterBox();
            this.tbContent.setText(contentText);
            this.tbContent.textColor = this.textColor;
            if (contentPos != null) {
                this.tbContent.setPosition(contentPos[0], contentPos[1]);
                // More than two values are read as x, y, width, height. Two values act as margins:
                // the width repeats x on both sides and the height leaves one font line free at
                // the bottom. For example, with a width of 240, a height of 320 and contentPos
                // {10, 20}, the size is 220 by 300 - fontHeight.
                if (contentPos.length > 2) {
                    this.tbContent.setSize(contentPos[2], contentPos[3]);
                } else {
                    this.tbContent.setSize(GameCanvas.instance.width - contentPos[0] * 2, GameCanvas.instance.height - contentPos[1] - AssetUtils.fontHeight);
                }
            } else {
                this.tbContent.setPosition(5, 5);
                this.tbContent.setSize(GameCanvas.instance.width - 10, GameCanvas.instance.height - 10);
            }
        } else {
            if (contentPos != null) {
                if (contentPos.length > 2) {
                    // The parsed array itself becomes the rectangle, so it is later read at
                    // indexes 0 to 3.
                    this.scrollRect = contentPos;
                } else {
                    this.scrollRect = new short[]{
                        contentPos[0],
                        contentPos[1],
                        (short) (GameCanvas.instance.width - contentPos[0] * 2),
                        (short) (GameCanvas.instance.height - AssetUtils.fontHeight - contentPos[1])
                    };
                }
            } else {
                this.scrollRect = new short[]{10, 10, (short) (GameCanvas.instance.width - 20), (short) (GameCanvas.instance.height - AssetUtils.fontHeight - 10)};
            }
            // Scrolling starts with the first line at the bottom edge of the rectangle, so the
            // text rises into view. For a rectangle {10, 10, 220, 300}, scrollY starts at 310.
            this.scrollY = (short) (this.scrollRect[1] + this.scrollRect[3]);
            this.scrollLines = AssetUtils.splitAndWrap(contentText, "\r\n", this.scrollRect[2]);
        }
        Main.self.playMusic(music, -1, 100);
        return true;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        // The background drifts left by 2 px on every other frame, and only in move mode 1. Since
        // bgOffset only ever decreases, the Java remainder below stays in the range (-2w, 0].
        if (GameCanvas.instance.frameCounter % 2 == 0 && this.moveMode == 1) {
            this.bgOffset -= 2;
        }
        if (this.imgContent != null) {
            // The image and its mirror (transform 2) form a tile 2w wide, and two tiles are drawn.
            // With w = 100 and bgOffset = -250, the offset is -250 % 200 = -50, so images go at
            // -50, 50 (mirrored), 150 and 250 (mirrored).
            for (int i = 0; i < 2; i++) {
                g.drawImage(this.imgContent, this.bgOffset % (this.imgContent.getWidth() * 2) + this.imgContent.getWidth() * 2 * i, 0, 20);
                g.drawRegion(this.imgContent, 0, 0, this.imgContent.getWidth(), this.imgContent.getHeight(), 2, this.bgOffset % (this.imgContent.getWidth() * 2) + this.imgContent.getWidth() + this.imgContent.getWidth() * 2 * i, 0, 20);
            }
        }
        if (this.AV != null) {
            this.AV.paint(g);
            if (GameCanvas.instance.frameCounter % 2 == 0) this.AV.nextFrame(true);
        }
        if (this.titleImageBytes != null) {
            // Every third frame the raw bytes are copied, so the stored bytes keep their original
            // state, and the copy is tinted with titleAlpha in the top byte and decoded. The alpha
            // steps 255, 239, … 15. That is 16 passes, and the last one sets the alpha to 0 and
            // ends the fade, leaving that final image drawn.
            if (GameCanvas.instance.frameCounter % 3 == 0 && this.titleFading) {
                byte[] bytes2 = new byte[this.titleImageBytes.length];
                System.arraycopy(this.titleImageBytes, 0, bytes2, 0, this.titleImageBytes.length);
                PngRecolor.tintColors(bytes2, null, this.titleAlpha << 24);
                if (this.titleAlpha > 16) {
                    this.titleAlpha -= 16;
                } else {
                    this.titleAlpha = 0;
                    this.titleFading = false;
                }
                this.titleImage = Image.createImage(bytes2, 0, bytes2.length);
            }
            // Anchor 17 (HCENTER | TOP) centres the title horizontally at titleY.
            if (this.titleImage != null) g.drawImage(this.titleImage, GameCanvas.instance.width / 2, this.titleY, 17);
        }
        if ((this.titleImageBytes != null && !this.titleFading) || this.titleImageBytes == null) {
            if (this.showType == 0) {
                if (this.tbContent == null) return;
                // While a title image exists, the box is placed below it on every frame. With a
                // screen height of 320, a title height of 40 and titleY 10, the top is 60 and the
                // height is 320 - (60 + fontHeight).
                if (this.titleImage != null) {
                    this.tbContent.setSize(this.tbContent.width, GameCanvas.instance.height - (this.titleImage.getHeight() + 2 * this.titleY + AssetUtils.fontHeight));
                    this.tbContent.setPosition((GameCanvas.instance.width - this.tbContent.width) / 2, this.titleImage.getHeight() + 2 * this.titleY);
                }
                this.tbContent.nextParagraph();
                this.tbContent.paint(g);
                // While the text is still being revealed, a short label is drawn at the bottom, at
                // a different x for the listed device models. Once the reveal is complete, a
                // centred prompt (anchor 33) takes its place.
                if (this.tbContent == null || !this.tbContent.isRevealComplete()) {
                    if (!Config.model.equals("L6") && !Config.model.equals("L7") && !Config.model.equals("E398") && !Config.model.equals("E2") && !Config.model.equals("V8")) {
                        AssetUtils.drawStringShadow(g, "\u8df3\u8fc7", GameCanvas.instance.width - 2, GameCanvas.instance.height - 2, 16731392, 16777215, 40);
                    } else {
                        AssetUtils.drawStringShadow(g, "\u8df3\u8fc7", 2, GameCanvas.instance.height - 2, 16731392, 16777215, 40);
                    }
                } else {
                    AssetUtils.drawStringShadow(g, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", GameCanvas.instance.width / 2, GameCanvas.instance.height - 2, 16731392, 16777215, 33);
                }
            } else {
                // A content type other than 0 or 1 draws nothing past the title.
                if (this.showType != 1 || this.scrollLines == null || this.scrollRect == null) return;
                // The boost is refreshed before scrolling, so a held key takes effect in this same
                // frame.
                updateScrollStep();
                g.setClip(this.scrollRect[0], this.scrollRect[1], this.scrollRect[2], this.scrollRect[3]);
                g.setColor(0);
                int i = 0;
                while (this.scrollLines != null && i < this.scrollLines.length) {
                    // Line i is drawn at scrollY + i * fontHeight. The clip set above hides every
                    // part outside the rectangle, and the full clip is restored right after.
                    AssetUtils.drawStringBordered(g, this.scrollLines[i], this.scrollRect[0], this.scrollY + AssetUtils.fontHeight * i, this.textColor, this.textBorderColor, 20);
                    i++;
                }
                g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                // The lines move up by speed plus boost every other frame. For example, 1 + 5 = 6
                // px per two frames while key 6 or 8 is held.
                if (GameCanvas.instance.frameCounter % 2 == 0) this.scrollY -= this.scrollSpeed + this.scrollBoost;
                // The text is finished once its whole block has passed above the top of the
                // rectangle. With a top of 10, 12 lines and a fontHeight of 16, that happens when
                // scrollY drops below -182. handleKey uses the same test.
                if (this.scrollY < this.scrollRect[1] - this.scrollLines.length * AssetUtils.fontHeight) {
                    AssetUtils.drawStringShadow(g, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", GameCanvas.instance.width / 2, GameCanvas.instance.height - 2, 16731392, 16777215, 33);
                } else {
                    if (Config.model.equals("L6") || Config.model.equals("L7") || Config.model.equals("E398") || Config.model.equals("E2") || Config.model.equals("V8")) {
                        AssetUtils.drawStringShadow(g, "\u8df3\u8fc7", 2, GameCanvas.instance.height - 2, 16731392, 16777215, 40);
                    } else {
                        AssetUtils.drawStringShadow(g, "\u8df3\u8fc7", GameCanvas.instance.width - 2, GameCanvas.instance.height - 2, 16731392, 16777215, 40);
                    }
                }
            }
        }
    }

    /**
     * The null check makes keys inert once finishScene has cleared the chapter screen. Key 8
     * finishes the scene only when the typewriter reveal is complete or the scroll is finished.
     * SOFT_RIGHT finishes at any point, and all other keys are ignored.
     */
    public final void handleKey(int keyCode) {
        if (GameCanvas.instance.stageScreen.chapterScreen == null) return;
        if (this.showType == 0) {
            if (keyCode == 8) {
                if (this.tbContent == null || !this.tbContent.isRevealComplete()) return;
                finishScene();
            } else {
                if (keyCode != KeyMap.SOFT_RIGHT) return;
                finishScene();
            }
        } else if (this.showType == 1) {
            if (this.scrollLines == null || this.scrollRect == null) return;
            if (keyCode == 8) {
                if (this.scrollY < this.scrollRect[1] - this.scrollLines.length * AssetUtils.fontHeight) finishScene();
            } else {
                if (keyCode != KeyMap.SOFT_RIGHT) return;
                finishScene();
            }
        }
    }

    /**
     * The extra speed lasts only while key code 6 or 8 is in the pressed set, and it drops back to
     * 0 on release.
     */
    private void updateScrollStep() {
        if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 6) || AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 8)) {
            this.scrollBoost = 5;
        } else {
            this.scrollBoost = 0;
        }
    }

    /**
     * The chapter screen is cleared before anything else, so later key events stop here. The next
     * scene is taken only before the game has started and only when at least two values exist.
     * Both values are narrowed to bytes for the scene index and the entry id.
     */
    private void finishScene() {
        GameCanvas.instance.stageScreen.chapterScreen = null;
        if (!Main.self.gameStarted && this.nextScene != null && this.nextScene.length >= 2) {
            GameData.currentScene = (byte) this.nextScene[0];
            GameScene.pendingEntryId = (byte) this.nextScene[1];
        }
        GameCanvas.instance.stageScreen.playTransition((byte) 1);
        if (GameCanvas.instance.stageScreen.eventScript != null) GameCanvas.instance.stageScreen.eventScript.advance(0);
    }

    /**
     * A 32×32 area in the bottom-right corner acts as a soft key. It sends SOFT_LEFT for the
     * listed device models and SOFT_RIGHT for all others; on the SOFT_RIGHT path handleKey
     * finishes the scene.
     */
    public final void handlePointer(int tapX, int tapY) {
        if (Config.model != null && (Config.model.equals("L6") || Config.model.equals("L7") || Config.model.equals("E398") || Config.model.equals("E2") || Config.model.equals("V8"))) {
            if (tapX > GameCanvas.instance.width - 32 && tapY > GameCanvas.instance.height - 32) {
                handleKey(KeyMap.SOFT_LEFT);
            } else {
                if (tapX < 32 && tapY > GameCanvas.instance.height - 32) return;
            }
        } else if (tapX > GameCanvas.instance.width - 32 && tapY > GameCanvas.instance.height - 32) {
            handleKey(KeyMap.SOFT_RIGHT);
        } else if (tapX < 32) {
            short st = (short) GameCanvas.instance.height;
        }
    }
}
