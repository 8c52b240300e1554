/*
 * Shows spoken or narrated lines in a box at the bottom of the screen, typing them out one
 * character at a time, and can also show a scrolling list of choices. loadEntry takes
 * options[selectedIndex], reads an optional numeric role prefix for the speaker name, portrait and
 * emote marker, and wraps the text into lines. paint reveals the next character every third frame
 * through typeNextChar and draws the page that starts at firstLine. firstLine, visibleLines,
 * charLine and charIndex together say which page is shown and how far typing has reached.
 * revealOrScroll and revealOrNext first complete the reveal, and on a later call page forward or
 * load the next entry. close hides the box and advances the event script.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextDialog {
  public boolean active;
  public static byte MODE_TEXT = 0;
  public static byte MODE_OPTIONS = 1;
  public byte mode;
  public String[] options;
  public String[] optionTexts;
  public byte selectedIndex;
  public byte optionCursor;
  private short boxHeight;
  private short boxWidth;
  private short textWidth;
  private byte linesPerPage;
  private short textX;
  private short boxY;
  private String[] lines;
  private byte lastLine;
  private byte visibleLines;
  private byte firstLine;
  private boolean hasPrevArrow;
  private boolean hasNextArrow;

  private boolean atEnd;

  private Image arrowImage;
  private Image portraitImage;

  public Image backgroundImage;
  private String speakerName;
  private byte charLine;
  private byte charIndex;
  public boolean isNarration;
  public Walker lastItem;

  /**
   * The line height follows the font but is never below 18. For 3 lines with a 16 px font, the
   * height becomes 18 and boxHeight is 3 * 18 + 10 = 64.
   */
  private void setLinesPerPage(int lines) {
    this.lineHeight = (byte) AssetUtils.defaultFont.getHeight();
    if (this.lineHeight < 18) {
      this.lineHeight = 18;
    }
    this.linesPerPage = (byte) lines;
    this.boxHeight = (short) (lines * this.lineHeight + 10);
  }

  public byte lineHeight = 18;

  public TextDialog() {
    setLinesPerPage(3);
    this.textX = 5;
    this.arrowImage = ImageLoader.load("/gf/arrow.gf", 1);
    ImageLoader.load("/gf/cursor.gf", 1);

    // For these device models no background image is built, so paint falls back to drawBox.
    if (Config.model.equals("E398") || Config.model.equals("L7") || Config.model.equals("K1") || Config.model.equals("L6") || Config.model.equals("N6230i")) {
      return;
    }

    // Builds a bar as wide as the screen: the right half of the source image is tiled across it,
    // then the left half is drawn at the left edge, and its mirror is placed at the right edge
    // with anchor 24 (RIGHT | TOP). With a source 40 px wide on a 240 px screen, halfW is 20 and
    // 12 tiles are drawn.
    Image img = ImageLoader.load("/gf/dialog.gf", 1);
    if (this.backgroundImage == null) {
      this.backgroundImage = Image.createImage(GameCanvas.instance.width, img.getHeight());
      Graphics g = this.backgroundImage.getGraphics();
      int halfW = img.getWidth() / 2;
      for (int x = 0; x < GameCanvas.instance.width; x += halfW) {
        g.drawRegion(img, halfW, 0, halfW, img.getHeight(), 0, x, 0, 20);
      }
      g.drawRegion(img, 0, 0, halfW, this.backgroundImage.getHeight(), 0, 0, 0, 20);
      g.drawRegion(img, 0, 0, halfW, this.backgroundImage.getHeight(), Sprite.TRANS_MIRROR, GameCanvas.instance.width, 0, 24);
    }
  }

  /**
   * Resets selection and mode for the next use, hides the emote marker, advances the event script
   * with 3 and clears image cache group 1.
   */
  public final void close() {
    this.active = false;
    this.selectedIndex = 0;
    this.optionCursor = 0;
    this.mode = MODE_TEXT;
    GameCanvas.instance.stageScreen.emoteAnim.visible = false;
    GameCanvas.instance.stageScreen.eventScript.advance(3);
    ImageLoader.clearCache(1);
    System.gc();
  }

  public final void scrollUp() {

    firstLine -= linesPerPage;
    if (firstLine < 0) {
      firstLine = 0;
    }
  }

  public int optionScroll = 0;

  /**
   * A first press while the page is still typing jumps the cursor to the end of the page's last
   * visible line, clamped to the final line. A later press moves forward by a page while lines
   * remain and clamps at lastLine. typing stays set, so the next page then types out from there.
   */
  public final void revealOrScroll() {
    if ((charLine < firstLine + visibleLines - 1 && charLine < lines.length - 1)
        || charIndex < lines[charLine].length() - 1) {

      charLine = (byte) (firstLine + visibleLines - 1);
      if (charLine > lines.length - 1) {
        charLine = (byte) (lines.length - 1);
      }
      charIndex = (byte) (lines[charLine].length() - 1);
      return;
    }
    if (firstLine + visibleLines - 1 < lastLine) {
      firstLine += linesPerPage;
    }
    if (firstLine > lastLine) {
      firstLine = lastLine;
    }
  }

  /**
   * True when the last page is shown and the line under the cursor is fully typed.
   */
  public final boolean isAtEnd() {
    return firstLine + visibleLines - 1 >= lastLine && charIndex >= lines[charLine].length() - 1;

  }

  public final void resetLayout() {
    this.boxY = 0;
    boxWidth = GameCanvas.instance.width;
    textWidth = (short) (GameCanvas.instance.width - textX);
  }

  /**
   * Text such as "2.Hello" gives roleId 2: the name comes from roleNames[1] and the face from
   * roleFaces[1], while role 1 uses the leader's label instead. The shown text becomes the name, a
   * separator, then "Hello". Text with no dot is narration. A prefix that is not a number makes
   * parseByte throw, and that call sits outside the try.
   */
  public final void loadEntry() {
    String text = "";
    if (this.selectedIndex >= 0 && options != null && selectedIndex < options.length) {
      text = options[selectedIndex];
    }

    this.speakerName = null;
    this.portraitImage = null;
    this.isNarration = false;
    this.textX = 5;
    int dotPos = text.indexOf(".");
    if (dotPos != -1) {
      byte roleId = Byte.parseByte(text.substring(0, dotPos));
      String content = text.substring(dotPos + 1);
      String faceRes = GameData.roleFaces[roleId - 1];
      if (roleId == 1) {
        this.speakerName = GameData.roles[GameData.leaderIndex].label;
      } else {
        this.speakerName = GameData.roleNames[roleId - 1];
      }
      if (faceRes != null && !faceRes.equals("")) {
        this.portraitImage = AssetUtils.loadImage(faceRes);
      }
      this.textX = 5;
      text = new StringBuffer().append(this.speakerName).append("\uff1a").append(content).toString();
      // The speaker is looked up first among stage sprites and then among overlay sprites. The
      // marker is set at the sprite's x and its top (y - height). Any exception here is ignored,
      // so the text still loads.
      try {
        // Find sprite for this role ID and show the emote marker above it
        Walker sprite = null;
        sprite = (Walker) GameCanvas.instance.stageScreen.sprites.find(1, roleId);
        if (sprite == null) {
          sprite = (Walker) GameCanvas.instance.stageScreen.overlaySprites.find(roleId);
        }
        if (sprite != null) {
          GameCanvas.instance.stageScreen.emoteAnim.x = sprite.x;
          GameCanvas.instance.stageScreen.emoteAnim.y = (short) (sprite.y - sprite.height);
          GameCanvas.instance.stageScreen.emoteAnim.visible = true;
        }
      } catch (Exception e) {
      }
    } else {
      this.isNarration = true;
      this.textX = 5;
    }
    resetLayout();
    if (text != null) {
      // Lines wrap to 8 px less than textWidth, and lastLine holds the index of the final wrapped
      // line.
      this.lines = AssetUtils.wrapText(text, this.textWidth - 8);
      this.lastLine = (byte) (lines.length - 1);
    }
    // Each new entry starts on page one with typing active from its first character.
    this.visibleLines = linesPerPage;
    this.mode = MODE_TEXT;
    this.firstLine = 0;
    this.charLine = this.firstLine;
    this.charIndex = 0;
    this.typing = true;
  }

  private boolean typing;

  public final void paint(Graphics g) {
    if (!active)
      return;

    if (GameCanvas.instance.frameCounter % 3 == 0) {
      typeNextChar();
    }

    int drawOffsetY = 0;

    // The box sits 4 px above the bottom edge. The translation lets everything below use
    // coordinates inside the box, and the reverse translate at the end must run, or all later
    // drawing would be shifted.
    int yOffset = GameCanvas.instance.height - boxHeight - 4;

    g.translate(0, yOffset);
    if (this.backgroundImage != null)
      g.drawImage(this.backgroundImage, 0, 0, 20);
    else {
      drawBox(g, 0, 0, GameCanvas.instance.width, boxHeight);
    }
    if (mode == MODE_TEXT) {
      if (portraitImage != null) {
        int drawX = 0;
        int drawY = this.boxHeight + 2;

        // When the box is below the top, the portrait is drawn mirrored above it at the left edge
        // (anchor 36, LEFT | BOTTOM). Otherwise it goes below the box at the right edge.
        if (yOffset > 0) {
          g.drawRegion(this.portraitImage, 0, 0, this.portraitImage.getWidth(), this.portraitImage.getHeight(),
              Sprite.TRANS_MIRROR, 1, 0, 36);
        } else {
          g.drawImage(this.portraitImage, GameCanvas.instance.width - 1, drawY, Graphics.RIGHT | Graphics.TOP);

        }
      }
      if (isNarration) {
        g.setColor(16711680);
      } else {
        g.setColor(16777215);
      }
      // Lines before charLine are drawn whole, the line at charLine up to charIndex, and lines
      // after it not at all.
      int i = firstLine;
      while (i < firstLine + visibleLines) {
        if (lines != null && i < lines.length) {
          if (i < charLine) {
            if (lines != null) {
              g.drawString(lines[i], textX + 5,
                  boxY + 5 + (i - firstLine) * lineHeight, 20);
            }
          } else if (i == charLine && lines != null) {
            String visible = lines[i].substring(0, charIndex + 1);
            g.drawString(visible, textX + 5,
                boxY + 5 + (i - firstLine) * lineHeight, 20);
          }
        }
        i += 1;
      }
      // The arrow strip holds 11×7 frames at x 0 (up), 11 (more) and 22 (end), drawn centred with
      // anchor 3. The flags are recomputed each frame from the page position.
      if (firstLine > 0) {
        hasPrevArrow = true;
      }
      if (firstLine + visibleLines - 1 < lastLine) {
        hasNextArrow = true;
        atEnd = false;
      }
      if (firstLine == 0) {
        hasPrevArrow = false;
      }
      if (firstLine + visibleLines - 1 >= lastLine) {
        hasNextArrow = false;
        atEnd = true;
      }
      if (hasPrevArrow) {
        int ax = boxWidth / 2;
        int ay = boxY + 3;
        g.drawRegion(this.arrowImage, 0, 0, 11, 7, 0, ax, ay, 3);
      }
      if (hasNextArrow) {
        int ax = boxWidth / 2;
        int ay = boxY + boxHeight;
        g.drawRegion(this.arrowImage, 11, 0, 11, 7, 0, ax, ay, 3);

      }
      if (atEnd) {
        int ax = boxWidth / 2;
        int ay = boxY + boxHeight;
        g.drawRegion(arrowImage, 22, 0, 11, 7, 0, ax, ay, 3);
      }
    } else if (mode == MODE_OPTIONS) {
      byte maxLines = linesPerPage;
      // Keeps the cursor inside a window of linesPerPage entries. With cursor 5, scroll 0 and 3
      // lines, the scroll becomes 3.
      if (optionCursor < optionScroll && optionCursor >= 0) {
        optionScroll = optionCursor;
      }
      if (optionCursor > optionScroll + maxLines - 1) {
        optionScroll = optionCursor - maxLines + 1;
      }
      int i = optionScroll;
      while (optionTexts != null && i < optionTexts.length && i < optionScroll + maxLines) {
        if (i == optionCursor) {
          if (optionTexts[i] != null) {
            AssetUtils.drawStringShadow(g, this.optionTexts[i], this.textX + 5,
                this.boxY + 10 + (i - optionScroll) * AssetUtils.defaultFont.getHeight(), 13200659, 16777215, 20);
          }
        } else if (optionTexts[i] != null) {
          g.setColor(16777215);
          g.drawString(optionTexts[i], this.textX + 5,
              this.boxY + 10 + (i - optionScroll) * AssetUtils.defaultFont.getHeight(), 20);
        }
        i += 1;
      }
      // The bar size is the visible share and its position the scrolled share, both in percent.
      // For 5 options, 3 lines and scroll 2, these are 60 and 100.
      if (optionTexts.length > maxLines) {
        GameData.drawScrollBar(
            g, GameCanvas.instance.width - 22, this.boxY + 2, maxLines * AssetUtils.defaultFont.getHeight() + 25,
            this.borderColor, this.fillColor, maxLines * 100 / optionTexts.length,
            optionScroll * 100 / (optionTexts.length - maxLines), 2);

      }
    }
    g.translate(0, -yOffset);
  }

  public int borderColor = 3542542;
  public int fillColor = 16771948;

  /**
   * A one-pixel frame is drawn by filling the outer colour first, then the inner colour inset by
   * one pixel.
   */
  private static void drawBox(Graphics g, int x, int y, short w, short h) {
    g.setColor(2043187);
    g.fillRect(x, y, w, h);
    g.setColor(2043221);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
  }

  /**
   * Moves one character along, or to the start of the next line but never past the current page.
   * Typing stops once the final line is fully shown.
   */
  private void typeNextChar() {
    if (typing) {
      if (charIndex < lines[charLine].length() - 1) {
        charIndex++;
      } else if (charLine < firstLine + visibleLines - 1 && charLine < lines.length - 1) {
        charLine++;
        charIndex = 0;
      }
      if (charLine >= lines.length - 1 && charIndex >= lines[lines.length - 1].length() - 1) {
        typing = false;
      }
    }
  }

  /**
   * Like revealOrScroll, a first press completes the page, here also ending typing. A later press
   * loads the next entry from options and does nothing on the last one.
   */
  public final void revealOrNext() {
    if ((charLine < firstLine + visibleLines - 1 && charLine < lines.length - 1)
        || charIndex < lines[charLine].length() - 1) {
      charLine = (byte) (firstLine + visibleLines - 1);
      if (charLine > lines.length - 1) {
        charLine = (byte) (lines.length - 1);
      }
      charIndex = (byte) (lines[charLine].length() - 1);
      typing = false;
    } else if (selectedIndex < options.length - 1) {
      selectedIndex++;
      if (selectedIndex > options.length - 1) {
        selectedIndex = (byte) (options.length - 1);
      }
      firstLine = 0;
      loadEntry();
    }
  }
}
