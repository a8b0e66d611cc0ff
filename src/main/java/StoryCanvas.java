/*
 * Runs a MIDP story reader on one canvas whose paint method is both renderer and game loop. Each
 * call re-extracts the current chapter when textDirty is set, draws the screen chosen by
 * screenState (logo, music prompt, menu, loading, reading) and advances the frame counters. It
 * then lets applyKeys act on the key bits that keyPressed gathered since the previous paint.
 * Chapters are the lines of one UTF-8 resource; wrapLines splits each into screen-width rows and
 * drawWrappedText reveals them a character at a time. Stages group chapters: stageIndex picks the
 * background and overlay, and chapterStarts gives each stage's first chapter. The bookmark is a
 * single record that drawBookmark writes and loadSavedChapter reads back.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/*
 故事阅读画布：菜单、章节选择、逐字显示文本与折角书签
 */
public final class StoryCanvas extends Canvas {
    // 布局与计时用的参数表
    private int[] params = { 62, 52, 30, 20, 54, 100, 10, 4, 60, 100, 30, 60, 286, 287, 40, 0, 113, -12 };

    // 粗体字体
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // 全部章节文本，每行一章
    private String chapterText = null;
    // 各段落使用的背景图像名称
    private static String[] stageNames = { "cinde", "hug", "rain", "love", "lite", "rose", "ring", "1", "1", "phone" };
    // 主菜单各项的说明文字
    private static String[] menuTitles = { "从第一章开始看起", "选择从任何一章看起", "去到左下角折起的那页", "离开感人电影" };
    /**
     * Pixel height of one text row; drawWrappedText uses it both for row positions and for the
     * auto-scroll test.
     */
    private int lineHeight = font.getHeight();
    // 每个段落起始的章节号
    private static int[] chapterStarts = new int[] {1, 11, 27, 43, 52, 62, 72, 85, 96, 112, 125 };
    // 最后一章
    private int chapterCount = 125;

    // 文本区域顶部的 y 坐标
    private static int textTop = 130;
    /**
     * Set when reading resumes from the bookmark, so the "bookmark saved" message is not shown on
     * that chapter; the next page turn clears it.
     */
    private boolean bookmarkSaved = false;
    /**
     * Key bits collected by keyPressed; applyKeys reads and clears them once per paint, so several
     * presses between two paints are merged into one set.
     */
    private int inputFlags = 0;
    /**
     * Loading-screen countdown: entries set it to 6, and drawStageOverlay lowers it once per
     * 31-call frameTimer cycle, so loading lasts roughly 6 × 31 paints.
     */
    private byte transitionTimer = 0;
    // -1 标志画面，0 菜单，1 阅读，2 载入，8 音乐询问
    private byte screenState = -1;
    /**
     * Sub-mode of the current screen: on the menu 0 is the main list and 1 is chapter selection;
     * while reading 0 is normal, 1 is a paused '@' chapter, -1 is that pause confirmed, and 8 is
     * the continue/leave box.
     */
    private byte subState = 0;
    /**
     * Opening counter for the continue/leave box: it starts at params[5] (100) and drops by
     * params[7] (4) per paint, and the box width is 100 minus this value, so the box reaches full
     * size after 25 paints.
     */
    private byte continueProgress = 0;
    /**
     * Menu slide counter: key handlers set it to 30 and each menu paint lowers it, which moves the
     * title strip from x = -60 to x = 60; overlay images only change while it is 0.
     */
    private byte slideTimer = 0;
    /**
     * Bookmark animation counter: 30 after the fold key, 28 after a page turn; drawBookmark saves
     * at 29 and swaps the corner image at 19.
     */
    private byte foldTimer = 0;

    /**
     * 1-based index of the chapterText line being read.
     */
    private int currentChapter = 1;
    /**
     * Chapter that the loading screen switches to once transitionTimer reaches 0.
     */
    private int chapterAfterLoading = 1;
    /**
     * Index into stageNames and chapterStarts; it picks the background, the overlay and the text
     * colour.
     */
    private int stageIndex = 1;
    /**
     * Highlighted entry: 0..3 on the main menu and 0..9 on chapter selection, wrapping at both
     * ends.
     */
    private byte menuCursor = 0;

    /**
     * Running character total at the end of each wrapped row; wrapLines fills it together with
     * lines.
     */
    private int[] lineEnds = null;
    /**
     * Chapter held in the bookmark record; when it equals currentChapter, the folded corner is
     * shown.
     */
    private int savedChapter = 1;
    private String[] lines = null;
    /**
     * Characters revealed so far in the current chapter; the reading paint raises it and a page
     * turn resets it to 0.
     */
    private int charCount = 0;

    /**
     * Stays null if opening fails; both users of the store catch the exception that follows.
     */
    private RecordStore recordStore = null;
    private SoundPlayerListener music = null;
    private Touching001 midlet = null;

    /**
     * Tells the current screen branch of paint to rebuild its images; each branch loads them once
     * and then clears it. Screen changes set it again.
     */
    private boolean imageDirty = true;
    /**
     * Logo countdown from params[9] (100): 100 decrements and then one switching paint, so the
     * logo is drawn for 101 paints.
     */
    private byte logoTimer = (byte) params[9];
    private boolean frameReady = true;
    /**
     * Counts from params[2] (30) down to 0 and then restarts, a 31-call cycle; overlays are drawn
     * only while it is below params[3] (20).
     */
    private byte frameTimer = (byte) params[2];
    /**
     * Countdown for the pen blink once a chapter is fully written.
     */
    private byte penBlink = 0;
    /**
     * Number of rows fully written in the current frame; each drawWrappedText call recounts it and
     * resets it to 0.
     */
    private byte linesVisible;
    /**
     * First wrapped row drawn; it rises automatically while writing and is moved by up/down
     * afterwards.
     */
    private byte scrollOffset = 0;
    /**
     * Scroll position reached when writing finished; the down key may not go past it.
     */
    private byte maxScroll = 0;
    private boolean autoAdvance = true;
    /**
     * Set by chapter selection so the next paint wraps the chosen chapter while switching to the
     * loading screen.
     */
    private boolean loadRequested = false;
    /**
     * Makes the next paint re-extract currentChapter from chapterText and, on the reading screen,
     * wrap it again.
     */
    private boolean textDirty = true;
    /**
     * Option selected in the continue/leave box; left and right toggle it.
     */
    private boolean choiceYes = true;

    /**
     * True while the chapter is still being written. It drives auto-scroll and the moving pen, and
     * it blocks manual scrolling and page turns.
     */
    private boolean cursorAtEnd = true;
    /**
     * When it reaches 0, charCount rises and it restarts at penInterval (5), so one character
     * appears every 6 paints.
     */
    private byte penTimer = 0;
    private byte penInterval = 5;
    /**
     * 240×320 off-screen image holding the composed background of the current screen, drawn first
     * on each paint.
     */
    private Image screenImage = null;
    private Image tempImage = null;
    private Image voiceImage = null;
    private Image titleImage = null;

    private Image yesImage = null;
    /**
     * Shared by the music prompt (the "no" button), the menu and loading animations and the stage
     * overlays. Screen and stage changes clear it so that the lazy loads in drawStageOverlay pick
     * the new image.
     */
    private Image overlayImage = null;
    /**
     * Holds pen.png only until the sprite is cut, then the chapter-box marker drawn beside the
     * menu; the reading and loading screens release it.
     */
    private Image penImage = null;
    private Image foldImage = null;
    /**
     * Pen sprite cut into four equal-width frames of pen.png; it is built by the menu screen
     * branches.
     */
    private Sprite penSprite = null;

    /**
     * Loads all chapter text, opens the bookmark store (creating it if absent), reads the saved
     * chapter and prepares the MIDI player; exceptions from the store and the player are
     * swallowed.
     */
    public StoryCanvas(Touching001 midlet) {
        this.midlet = midlet;
        // 读取全部章节文本
        chapterText = this.readResource("/data001.txt");
        try {  // 打开书签存储
            recordStore = RecordStore.openRecordStore("db_t1", true);
        } catch (Exception e) { }
        // 首先读取保存的章节
        savedChapter = (byte) this.loadSavedChapter(1);
        // 实例化声音播放器
        music = new SoundPlayerListener();
        InputStream midiStream = music.getClass().getResourceAsStream("/16.mid");
        try {
            music.player = Manager.createPlayer(midiStream, "audio/midi");
            music.player.addPlayerListener(music);
            // A loop count of -1 repeats without end; playback starts only when the music prompt
            // is accepted.
            music.player.setLoopCount(-1);           // 循环播放背景音乐
        } catch (Exception e) { }
    }



    // 按当前画面状态绘制，并处理按键
    public final void paint(Graphics g) {
        String currentText = null;
        g.setFont(font);               // 设置字体

        if (textDirty) {             // 文本需要更新
            int start = 1;
            int end = 0;
            int chapterNum = 1;

            // Chapter n is the text between the (n-1)th and nth newline. start begins at 1, and
            // end is the newline index minus 1, so the file's first character and the character
            // before each newline are left out. E.g. for "XAB\r\nCD\r\n", chapter 1 is
            // substring(1, 3) = "AB" and chapter 2 is substring(5, 7) = "CD".
            for (int i = 0; i < chapterText.length(); i++) {
                if (chapterText.charAt(i) == '\n') {
                    if (chapterNum == currentChapter) {
                        // 找到当前章节所在的行
                        end = i - 1;
                        currentText = chapterText.substring(start, end);
                        break;
                    } else {
                        chapterNum++;
                        start = i + 1;
                    }
                }
            }
            // This branch runs instead of the marker checks below, so a leading '#', '>' or '@' of
            // the chosen chapter stays in the wrapped text.
            if (loadRequested) {         // 从章节选择进入
                loadRequested = false;
                transitionTimer = 6;
                screenState = 2;
                imageDirty = true;
                overlayImage = null;
                subState = 0;
                slideTimer = 0;
                chapterAfterLoading = chapterStarts[stageIndex];
                lines = wrapLines(currentText);
                textDirty = false;
                cursorAtEnd = true;
                maxScroll = 0;
                scrollOffset = 0;
            } else if (currentText.substring(0, 1).equals("#")) {
                // '#' 开头：进入下一段落
                currentText = currentText.substring(1);
                imageDirty = true;
                // A '#' chapter opens the next stage: stageIndex advances, and the loading screen
                // then jumps to that stage's first chapter. From stage 0, for example, the target
                // is chapterStarts[1] = 11.
                if (autoAdvance) {
                    if (stageIndex < stageNames.length - 1) {
                        stageIndex++;
                        transitionTimer = 6;
                        screenState = 2;
                        imageDirty = true;
                        overlayImage = null;
                        subState = 0;
                        slideTimer = 0;
                        chapterAfterLoading = chapterStarts[stageIndex];
                        lines = wrapLines(currentText);
                        textDirty = false;
                        cursorAtEnd = true;
                        maxScroll = 0;
                        scrollOffset = 0;
                    } else if (stageIndex > 1) {
                        stageIndex--;
                    }
                }
            } else if (currentText.substring(0, 1).equals(">")) {
                // '>' 开头：去掉标记
                if (autoAdvance) {
                    // With autoAdvance set, only the marker character is dropped.
                    currentText = currentText.substring(1);
                } else {
                    imageDirty = true;
                    if (stageIndex > 1) {
                        stageIndex--;
                    }
                    currentText = currentText.substring(1);
                }
            } else if (currentText.substring(0, 1).equals("@")) {
                // '@' 开头：暂停等待确认
                if (subState == 0) {
                    // First pass of an '@' chapter: strip the marker and pause in subState 1.
                    // Confirm then sets subState -1 and textDirty, and the second pass below
                    // clears the pause and switches to the loading screen without wrapping again.
                    currentText = currentText.substring(1);
                    subState = 1;
                    textDirty = false;
                } else {
                    subState = 0;
                    if (!autoAdvance) {
                        currentChapter--;
                        imageDirty = true;
                        textDirty = true;
                        return;
                    }
                    imageDirty = true;
                    screenState = 2;
                    textDirty = false;
                }
            }
            // Only the reading screen wraps here, and it restarts writing from the top. On other
            // screens textDirty stays set, so the extraction repeats on later paints.
            if (screenState == 1) {
                lines = wrapLines(currentText);
                textDirty = false;
                cursorAtEnd = true;
                maxScroll = 0;
                scrollOffset = 0;
            }
        }

        // 清屏
        g.setColor(0, 0, 0);
        // Every screen starts from a black background; images narrower than the screen leave black
        // margins.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        switch (screenState) {
            case -1:    // 标志画面
                if (imageDirty) {
                    imageDirty = false;
                    try {
                        screenImage = Image.createImage("/logo.png");
                    } catch (Exception ignore) { }
                }
                // The logo is centred and stays until logoTimer runs out, then the music prompt
                // (state 8) follows.
                g.drawImage(screenImage, (this.getWidth() - screenImage.getWidth()) / 2, (this.getHeight() - screenImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                if (logoTimer > 0) {
                    logoTimer--;
                } else {
                    logoTimer = (byte) params[9];
                    screenState = 8;
                    imageDirty = true;
                }
                break;

            case 0:     // 菜单
                if (subState == 0) {   // 主菜单
                    // The menu background is built once: cp.png with chapterb.png over it. pen.png
                    // is cut into the four-frame sprite, and penImage is then reused for the
                    // chapter-box marker.
                    if (imageDirty) {
                        imageDirty = false;
                        try {
                            screenImage = Image.createImage(240, 320);
                            tempImage = Image.createImage("/cp.png");
                            Graphics g2 = screenImage.getGraphics();
                            g2.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            tempImage = Image.createImage("/chapterb.png");
                            g2.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            penImage = Image.createImage("/pen.png");
                            penSprite = new Sprite(penImage, penImage.getWidth() / 4, penImage.getHeight());

                            penImage = Image.createImage("/chapterbox.png");
                            titleImage = Image.createImage("/title.png");
                        } catch (Exception ignore) { }
                    }
                    // At slideTimer 30, the first paint after a cursor move, the title row is
                    // cropped. Rows are 105×13 at 15-pixel spacing and main-menu rows start at row
                    // 10, so cursor 2 crops y = 180. The crop must come after the image block
                    // above, which loads titleImage.
                    if (slideTimer > 0) {
                        if (slideTimer == 30) {
                            this.foldImage = Image.createImage(titleImage, 0, (menuCursor + 10) * 15, 105, 13, Sprite.TRANS_NONE);
                        }
                        slideTimer--;
                    }
                    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Marker y = 7 + 11 × cursor, e.g. cursor 3 gives 40.
                    g.drawImage(penImage, 160, 7 + 11 * menuCursor, Graphics.TOP | Graphics.LEFT);
                    // x = 60 - 4 × slideTimer: -60 at 30, reaching 60 when the slide ends.
                    g.drawImage(this.foldImage, (60 - (slideTimer << 2)), 37, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    // The description rises as slideTimer falls: from y = height + 5 down to
                    // height - 25, e.g. 325 to 295 on a 320-pixel screen.
                    g.drawString(menuTitles[menuCursor], 2, this.getHeight() + 5 - (30 - slideTimer), Graphics.TOP | Graphics.LEFT);

                    this.drawStageOverlay(g);
                } else if (subState == 1) { // 章节选择
                    // Same construction as the main menu, with chapter.png as the list background.
                    if (imageDirty) {
                        imageDirty = false;
                        try {
                            screenImage = Image.createImage(240, 320);
                            tempImage = Image.createImage("/cp.png");
                            Graphics g2 = screenImage.getGraphics();
                            g2.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            tempImage = Image.createImage("/chapter.png");
                            g2.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            penImage = Image.createImage("/pen.png");
                            penSprite = new Sprite(penImage, penImage.getWidth() / 4, penImage.getHeight());

                            penImage = Image.createImage("/chapterbox.png");
                            titleImage = Image.createImage("/title.png");
                        } catch (Exception ignore) { }
                    }
                    if (slideTimer > 0) {
                        if (slideTimer == 30) {
                            // Chapter selection uses rows 0..9, the same row the loading screen
                            // crops for a stage.
                            this.foldImage = Image.createImage(titleImage, 0, menuCursor * 15, 105, 13, Sprite.TRANS_NONE);
                        }
                        slideTimer--;
                    }
                    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(penImage, 160, 7 + 11 * menuCursor, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.foldImage, (60 - (slideTimer << 2)), 37, Graphics.TOP | Graphics.LEFT);
                    this.drawStageOverlay(g);
                }
                // Keys are applied after drawing, so their effect shows on the next paint.
                this.applyKeys();

                break;
            case 1:     // 阅读
                if (imageDirty) {
                    imageDirty = false;
                    try {
                        // The menu marker is not needed while reading.
                        penImage = null;
                        screenImage = Image.createImage(240, 320);
                        // The stage background is aligned to the bottom-right corner over black;
                        // the corner image shows folded only when this chapter is the bookmarked
                        // one.
                        tempImage = Image.createImage("/" + stageNames[stageIndex] + ".png");
                        Graphics g2 = screenImage.getGraphics();
                        g2.setColor(0, 0, 0);
                        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
                        g2.drawImage(tempImage, screenImage.getWidth() - tempImage.getWidth(), screenImage.getHeight() - tempImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        if (savedChapter == currentChapter) {
                            // 当前章节已有书签时显示折起的角
                            this.foldImage = Image.createImage("/fold02.png");
                        } else {
                            this.foldImage = Image.createImage("/fold01.png");
                        }
                    } catch (Exception ignore) { }
                }

                g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.drawStageOverlay(g);
                this.drawBookmark(g);

                // 按段落选择文字颜色与纵向偏移
                if (stageIndex == 4) {
                    // Colour and vertical shift per stage: 4 and 9 white, 80 pixels up; 0 and 5
                    // black, 100 up; 1 dark red, 30 down; others white, unshifted. The shift moves
                    // only the drawing, not the scroll test.
                    this.drawWrappedText(g, 0xffffffff, -80);
                } else if (stageIndex == 0) {
                    this.drawWrappedText(g, 0xff000000, -100);
                } else if (stageIndex == 1) {
                    this.drawWrappedText(g, 0xffaa0000, 30);
                } else if (stageIndex == 5) {
                    this.drawWrappedText(g, 0xff000000, -100);
                } else if (stageIndex == 9) {
                    this.drawWrappedText(g, 0xffffffff, -80);
                } else {
                    this.drawWrappedText(g, 0xffffffff, 0);
                }

                if (cursorAtEnd) {
                    // 书写中：笔随文字进度移动并画出下划线
                    penSprite.setFrame(0);
                    // Pen x cycles 50, 53, … 77 with charCount % 10 and then jumps back, e.g.
                    // charCount 23 gives 59; y is params[12] (286).
                    penSprite.setPosition((charCount % 10) * 3 + 50, params[12]);
                    penSprite.paint(g);
                    g.setColor(0x00000000);
                    // Underline from x 50 to the pen, just below the sprite.
                    g.drawLine(50, params[12] + penSprite.getHeight(), (charCount % 10) * 3 + 50, params[12] + penSprite.getHeight());
                } else {
                    // 写完后笔图标闪烁
                    if (penBlink > 0) {
                        // Blink cycle: at 0 it resets to params[11] (60) with frame 1 at (52,
                        // params[13]); at params[10] (30) it switches to frame 2 while paused or
                        // frame 3 otherwise, so each frame lasts about 30 paints.
                        if (penBlink == (byte) params[10]) {
                            penSprite.setFrame(subState == 1 ? 2 : 3);
                        }
                        penBlink--;
                    } else {
                        penBlink = (byte) params[11];
                        penSprite.setFrame(1);
                        penSprite.setPosition(52, params[13]);
                    }
                    penSprite.paint(g);
                }

                if (subState == 8) {
                    // 继续/离开 选择框从右下角展开
                    byte boxHeight = (byte) ((params[5] - this.continueProgress) / 3);
                    g.setColor(0x00000000);
                    g.fillRoundRect(this.getWidth() - (params[5] - this.continueProgress) - 3, this.getHeight() - boxHeight - 3, params[5] - this.continueProgress, boxHeight, 10, 10);
                    g.setColor(0xffffb1bf);
                    g.drawRoundRect(this.getWidth() - (params[5] - this.continueProgress) - 3, this.getHeight() - boxHeight - 3, params[5] - this.continueProgress, boxHeight, 10, 10);
                    // The labels appear only once progress is at most params[6] (10), i.e. the box
                    // is at least 90 wide.
                    if (this.continueProgress <= params[6]) {
                        if (choiceYes) {
                            g.setColor(77, 77, 77);
                            // The two labels are 50 pixels apart; choiceYes decides which one is
                            // grey and which is pink.
                            g.drawString("继续", this.getWidth() - (params[5] - continueProgress) + 2, this.getHeight() - boxHeight + 2, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0xffffb1bf);
                            g.drawString("离开", this.getWidth() - (params[5] - continueProgress) + 2 + 50, this.getHeight() - boxHeight + 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(0xffffb1bf);
                            g.drawString("继续", this.getWidth() - (params[5] - continueProgress) + 2, this.getHeight() - boxHeight + 2, Graphics.TOP | Graphics.LEFT);
                            g.setColor(77, 77, 77);
                            g.drawString("离开", this.getWidth() - (params[5] - continueProgress) + 2 + 50, this.getHeight() - boxHeight + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // 100 is a multiple of 4, so the count stops exactly at 0.
                    if (continueProgress > 0) {
                        continueProgress -= params[7];
                    }
                } else {
                    // 逐字推进文本
                    if (penTimer > 0) {
                        // Only this branch raises charCount, so writing stops while the
                        // continue/leave box is open.
                        penTimer--;
                    } else {
                        penTimer = penInterval;
                        charCount++;
                    }
                }
                this.applyKeys();
                break;
            case 2:     // 载入画面
                if (imageDirty) {
                    imageDirty = false;
                    try {
                        penImage = null;

                        // titleImage is released when reading starts, so it is reloaded here to
                        // crop the stage title.
                        if (this.titleImage == null) {
                            this.titleImage = Image.createImage("/title.png");
                        }
                        screenImage = Image.createImage(240, 320);
                        tempImage = Image.createImage("/loading.png");
                        Graphics g2 = screenImage.getGraphics();
                        g2.setColor(0, 0, 0);
                        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
                        g2.drawImage(tempImage, screenImage.getWidth() - tempImage.getWidth(), screenImage.getHeight() - tempImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                        // Stage title row at y = stageIndex × 15, e.g. stage 3 crops y = 45.
                        this.foldImage = Image.createImage(titleImage, 0, stageIndex * 15, 105, 13, Sprite.TRANS_NONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.drawStageOverlay(g);
                // With slideTimer at 0, as the loading entries set it, the title rests at x = 60,
                // y = 88.
                g.drawImage(this.foldImage, (60 - (slideTimer << 2)), 88, Graphics.TOP | Graphics.LEFT);
                // transitionTimer only falls inside drawStageOverlay, so this switch comes a few
                // overlay cycles after entry; it releases titleImage and jumps to
                // chapterAfterLoading.
                if (transitionTimer == 0) {
                    titleImage = null;
                    screenState = 1;
                    imageDirty = true;
                    overlayImage = null;
                    subState = 0;
                    currentChapter = chapterAfterLoading;
                }
                this.applyKeys();

                break;
            case 8:      // 询问是否开启音乐
                // The prompt images are loaded once; accepting or declining releases them.
                if (imageDirty) {
                    imageDirty = false;
                    try {
                        voiceImage = Image.createImage("/voice.png");
                        yesImage = Image.createImage("/yes.png");
                        overlayImage = Image.createImage("/no.png");
                    } catch (Exception ignore) { }
                }
                // Prompt centred, "yes" at the bottom-left, "no" at the bottom-right, each 2
                // pixels from the edges.
                g.drawImage(voiceImage, (this.getWidth() - voiceImage.getWidth()) / 2, (this.getHeight() - voiceImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(yesImage, 2, this.getHeight() - yesImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(overlayImage, this.getWidth() - overlayImage.getWidth() - 2, this.getHeight() - overlayImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);

                this.applyKeys();
        }
    }

    /**
     * Draws the rows written so far, complete rows first and then the partial row, and keeps
     * auto-scroll and the end-of-writing switch. E.g. with lineEnds {13, 27, 30} and charCount 20,
     * row 0 is complete and row 1 shows its first 7 characters.
     */
    private void drawWrappedText(Graphics g, int color, int yOffset) {
        g.setColor(color);
        // A row counts as complete once charCount is past its end total.
        for (int i = 0; i < lineEnds.length; i++) {
            if (charCount > lineEnds[i]) {
                linesVisible++;
            }
        }
        // Scrolls one row per paint while the row after the complete ones would pass the bottom.
        // With a 320-pixel screen and 20-pixel rows, this first happens when 9 rows are complete:
        // 130 + 10 × 20 = 330 > 320.
        if (textTop + linesVisible * lineHeight + lineHeight - scrollOffset * lineHeight > this.getHeight() && cursorAtEnd) {
            // 书写中超出屏幕时向下滚动
            scrollOffset++;
        }

        // Complete rows are drawn from scrollOffset on, each shifted up by scrollOffset rows.
        for (int i = scrollOffset; i < linesVisible; i++) {
            g.drawString(lines[i], 7, textTop + i * lineHeight - scrollOffset * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
        }
        // The partial row is lines[linesVisible], showing charCount minus the previous row's end
        // total. Once charCount passes the last total, linesVisible equals lines.length and no
        // partial row is drawn.
        for (int i = 0; i < this.lines.length; i++) {
            if (this.linesVisible == i) {
                if (i == 0) {
                    g.drawString(lines[i].substring(0, charCount), 7, textTop + i * lineHeight - scrollOffset * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(lines[i].substring(0, charCount - lineEnds[i - 1]), 7, textTop + i * lineHeight - scrollOffset * lineHeight + yOffset, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
        }
        // charCount stays at the final total for several frames, so only the first of them ends
        // the writing. After that it keeps rising, but cursorAtEnd stays false until the next wrap.
        if (charCount == lineEnds[lineEnds.length - 1] && cursorAtEnd) {
            cursorAtEnd = false;
            maxScroll = scrollOffset;    // 全部写完，记录最大滚动位置
        }
        // Reset so that the next call counts from zero again.
        linesVisible = 0;
    }

    /**
     * Runs the bookmark animation: lower foldTimer, save at 29, refresh the corner at 19, then
     * draw the message and the corner.
     */
    private void drawBookmark(Graphics g) {
        if (foldTimer > 0) {
            foldTimer--;
        }
        try {
            // The fold key sets 30 and the decrement above comes first, so 29 is seen on the very
            // next paint. A page turn sets 28, which skips the save but still reaches 19 to
            // refresh the corner for the new chapter.
            if (foldTimer == 29) {
                byte[] recordData = String.valueOf(currentChapter).getBytes();
                try {
                    // getNextRecordID above 1 means a record was added before, so record 1 is
                    // overwritten; otherwise this add creates it. The chapter is stored as decimal
                    // digits.
                    if (recordStore.getNextRecordID() > 1) {
                        recordStore.setRecord(1, recordData, 0, recordData.length);
                    } else {
                        recordStore.addRecord(recordData, 0, recordData.length);
                    }
                } catch (Exception ignore) { }
                savedChapter = currentChapter;
            } else if (foldTimer == 19) {
                if (savedChapter == currentChapter) {
                    this.foldImage = Image.createImage("/fold02.png");
                } else {
                    this.foldImage = Image.createImage("/fold01.png");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The message shows whenever this chapter is the bookmarked one, unless it was opened by
        // resuming. It is drawn black one pixel right and down, then white, as a shadow, and with
        // y = height - lineHeight - foldTimer it slides down into place as foldTimer runs out.
        if (savedChapter == currentChapter && !bookmarkSaved) {
            g.setColor(0x00000000);
            g.drawString("折角作书签成功", 33, this.getHeight() - lineHeight - foldTimer + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x00ffffff);
            g.drawString("折角作书签成功", 32, this.getHeight() - lineHeight - foldTimer, Graphics.TOP | Graphics.LEFT);
        }
        // Corner image at the bottom-left.
        g.drawImage(this.foldImage, 0, this.getHeight() - foldImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called once per paint by the menu, loading and reading screens. It advances the shared
     * frameTimer cycle, lowers transitionTimer once per cycle, and draws the overlay for the
     * current screen or stage.
     */
    private void drawStageOverlay(Graphics g) {
        if (frameTimer > 0) {
            frameTimer--;
        } else {
            if (transitionTimer > 0) {
                transitionTimer--;
            }
            frameReady = true;
            frameTimer = (byte) params[2];
        }
        if (screenState == 0) {
            // Animated overlays: in the drawn window (frameTimer 19 down to 0), the "2" image is
            // loaded at 19 and the "3" image at 10, so they show for 9 and 11 paints, followed by
            // 11 paints with nothing drawn. While the menu slides, the current image is kept.
            if (frameReady && frameTimer < params[3]) {
                try {
                    if (slideTimer == 0) {
                        if (frameTimer == 10) {
                            overlayImage = Image.createImage("/cp3.png");
                        } else if (frameTimer == 19) {
                            overlayImage = Image.createImage("/cp2.png");
                        } else if (frameTimer > 19) {
                            overlayImage = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (overlayImage != null) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (screenState == 2) {
            if (frameReady && frameTimer < params[3]) {
                try {
                    if (slideTimer == 0) {
                        if (frameTimer == 10) {
                            overlayImage = Image.createImage("/loading3.png");
                        } else if (frameTimer == 19) {
                            overlayImage = Image.createImage("/loading2.png");
                        } else if (frameTimer > 19) {
                            overlayImage = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (overlayImage != null) {
                    // The loading animation sits at the bottom-right, over the loading image.
                    g.drawImage(overlayImage, this.getWidth() - overlayImage.getWidth(), this.getHeight() - overlayImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (!stageNames[stageIndex].equals("hug")) {
            // On the reading screen "hug" has no overlay. Static overlays load once while
            // overlayImage is null and blink by being drawn only in the last 20 paints of each
            // cycle; both "1" stages share /2.png.
            if (stageNames[stageIndex].equals("1")) {
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/2.png");
                    } catch (Exception ignore) { }
                }
                if (frameReady && frameTimer < params[3]) {
                    g.drawImage(this.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (stageNames[stageIndex].equals("lite")) {
                // "lite" and "cinde" animate like the menu, alternating their "2" and "3" images
                // at the bottom-right.
                if (frameReady && frameTimer < params[3]) {
                    try {
                        if (slideTimer == 0) {
                            if (frameTimer == 10) {
                                overlayImage = Image.createImage("/lite3.png");
                            } else if (frameTimer == 19) {
                                overlayImage = Image.createImage("/lite2.png");
                            } else if (frameTimer > 19) {
                                overlayImage = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (overlayImage != null) {
                        g.drawImage(overlayImage, this.getWidth() - overlayImage.getWidth(), this.getHeight() - overlayImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (stageNames[stageIndex].equals("cinde")) {
                if (frameReady && frameTimer < params[3]) {
                    try {
                        if (slideTimer == 0) {
                            if (frameTimer == 10) {
                                overlayImage = Image.createImage("/cinde3.png");
                            } else if (frameTimer == 19) {
                                overlayImage = Image.createImage("/cinde2.png");
                            } else if (frameTimer > 19) {
                                overlayImage = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (overlayImage != null) {
                        g.drawImage(overlayImage, this.getWidth() - overlayImage.getWidth(), this.getHeight() - overlayImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (stageNames[stageIndex].equals("rain")) {
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/rain2.png");
                    } catch (Exception ignore) {
                    }
                }
                if (frameReady && frameTimer < params[3]) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (stageNames[stageIndex].equals("love")) {
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/love2.png");
                    } catch (Exception ignore) { }
                }
                if (frameReady && frameTimer < params[3]) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (stageNames[stageIndex].equals("rose")) {
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/rose2.png");
                    } catch (Exception ignore) { }
                }
                if (frameReady && frameTimer < params[3]) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (stageNames[stageIndex].equals("ring")) {
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/ring2.png");
                    } catch (Exception ignore) { }
                }
                if (frameReady && frameTimer < params[3]) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (stageNames[stageIndex].equals("phone")) {
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/phone2.png");
                    } catch (Exception ignore) { }
                }
                if (frameReady && frameTimer < params[3]) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (stageNames[stageIndex].equals("9")) {
                if (frameReady && frameTimer < params[4]) {
                    g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // 以 UTF-8 读取整个资源文件
    private String readResource(String filename) {
        // Reads the whole resource one character at a time as UTF-8; on a read error it returns
        // what was read so far, and the stream is closed in finally.
        InputStream is = this.getClass().getResourceAsStream(filename);
        StringBuffer contentBuffer = new StringBuffer();

        try {
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            int c = 0;
            while ((c = isr.read()) >= 0) {
                contentBuffer.append((char) c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        return contentBuffer.toString();
    }

    // 按屏幕宽度把文本切成多行，并记录每行结束时的累计字数
    private String[] wrapLines(String text) {
        int lineStart = 0;
        int currentWidth = 0;
        int i = lineStart;
        Vector lineList = new Vector();

        // Widths add up per character. When the total reaches getWidth() - 30 (210 on a 240-wide
        // screen), the text before the current character becomes a row, and the next row starts at
        // that character with the width reset to 0. E.g. 30 characters 16 pixels wide give rows of
        // 13, 14 and 3.
        for (int j = 0; j < text.length(); ) {
            i++;
            currentWidth += font.charWidth(text.charAt(j));
            if (currentWidth >= this.getWidth() - 30) { // 超出宽度则换行
                lineList.addElement(text.substring(lineStart, j));
                lineStart = j;
                currentWidth = 0;
            }
            j++;
        }
        // i ends equal to text.length(), so this adds the remainder; for empty text it yields a
        // single empty row.
        lineList.addElement(text.substring(lineStart, i));

        String[] result = new String[lineList.size()];
        // Running totals of row lengths, e.g. {13, 27, 30} for the example above; drawWrappedText
        // compares charCount against them.
        lineEnds = new int[lineList.size()];
        int totalChars = 0;
        for (int n = 0; n < lineList.size(); n++) {
            result[n] = (String) lineList.elementAt(n);
            totalChars += result[n].length();
            lineEnds[n] = totalChars;
        }
        return result;
    }

    private void applyKeys() {
        // Groups are tested in a fixed order (up, down, left, right, fold, soft key, confirm) and
        // each returns, so one group acts per paint and a bit in two masks goes to the earlier
        // one. For example, 0x40000 is in both the fold and confirm masks and reaches only the
        // fold branch.
        int keys = inputFlags;
        inputFlags = 0;
        if ((keys & 0x808000) != 0) {
            // 上
            switch (screenState) {
                case -1:
                    break;
                case 0:
                    // Moving the cursor restarts the slide, so the next paint crops the new title
                    // row.
                    this.slideTimer = 30;
                    if (subState == 0) {
                        if (menuCursor <= 0) {
                            menuCursor = 3;
                        } else {
                            menuCursor--;
                        }
                    } else if (subState == 1) {
                        if (menuCursor <= 0) {
                            menuCursor = 9;
                        } else {
                            menuCursor--;
                        }
                    }
                    break;
                case 1:
                    // Manual scrolling is allowed only after writing ends, and never above the
                    // first row.
                    if (scrollOffset > 0 && !cursorAtEnd) {
                        scrollOffset--;
                    }

            }
            return;
        }

        if ((keys & 0x10200000) != 0) {
            // 下
            switch (screenState) {
                case 0:
                    this.slideTimer = 30;
                    if (subState == 0) {
                        if (menuCursor >= 3) {
                            menuCursor = 0;
                        } else {
                            menuCursor++;
                        }
                    } else if (subState == 1) {
                        if (menuCursor >= 9) {
                            menuCursor = 0;
                        } else {
                            menuCursor++;
                        }
                    }
                    break;
                case 1:
                    // Down stops at maxScroll, the offset auto-scroll had reached.
                    if (scrollOffset < maxScroll && !cursorAtEnd) {
                        scrollOffset++;
                    }
                    break;
            }
            return;
        }

        if ((keys & 0x1020000) != 0) { // 左
            // Left only toggles the continue/leave choice while the box is open.
            if (subState == 0) {
                return;
            } else if (subState == 8) {
                if (screenState == 1) {
                    this.choiceYes = !this.choiceYes;
                }
            }
            return;
        }

        if ((keys & 0x8100000) != 0) {
            // 右
            if (subState == 0) {
                switch (screenState) {
                    case -1:
                    case 2:
                        break;
                    case 0:
                        break;
                    case 1:
                        // Page turns are ignored while the chapter is still being written.
                        if (!cursorAtEnd) {
                            // 翻到下一章；最后一章之后回到菜单
                            if (currentChapter == chapterCount) {
                                imageDirty = true;
                                screenState = 0;
                                currentChapter = 0; // 下面的翻章把它变成第一章
                                stageIndex = 1;
                                menuCursor = 0;
                            }
                            int nextChapterNum;
                            // Only a chapter number above chapterCount wraps to 1.
                            if (currentChapter <= chapterCount) {
                                nextChapterNum = currentChapter + 1;
                            } else {
                                nextChapterNum = 1;
                            }
                            this.currentChapter = nextChapterNum;
                            // Resets for the next chapter: new text, counter 0, blink restart, and
                            // foldTimer 28 so drawBookmark refreshes the corner; the saved message
                            // is re-enabled.
                            textDirty = true;
                            charCount = 0;
                            autoAdvance = true;
                            overlayImage = null;
                            penBlink = 0;
                            foldTimer = 28;
                            this.bookmarkSaved = false;
                        }
                        break;
                }
            } else if (subState == 8) {
                if (screenState == 1) {
                    this.choiceYes = !this.choiceYes;
                }
            }
            return;
        }

        if ((keys & 0x840000) != 0) {
            // 折角书签 / 开启音乐
            switch (screenState) {
                case 0:
                    break;
                case 1:
                    // drawBookmark saves on the next paint.
                    foldTimer = 30;
                    break;
                case 8:
                    // slideTimer 30 makes the first menu paint crop its title row; the prompt
                    // images are released before the menu is built.
                    this.slideTimer = 30;
                    try {
                        music.player.start();
                    } catch (Exception e) { }
                    screenState = 0;
                    voiceImage = null;
                    yesImage = null;
                    overlayImage = null;
                    imageDirty = true;
                    break;
                default:
                    break;
            }
            return;
        }

        if ((keys & 0x20000100) != 0) {
            // 打开继续/离开选择框 / 不开启音乐
            switch (screenState) {
                case -1:
                    break;
                case 0:
                    break;
                case 1:
                    // Opens the box at its smallest; the reading paint grows it.
                    subState = 8;
                    continueProgress = (byte) params[5];
                    break;
                case 2:
                    break;
                case 8:
                    // Declining stops the player if one was created and goes to the menu.
                    slideTimer = 30;
                    voiceImage = null;
                    yesImage = null;
                    overlayImage = null;
                    try {
                        if (music.player != null) {
                            music.player.stop();
                        }
                    } catch (Exception e) { }
                    screenState = 0;
                    imageDirty = true;
                    break;
            }
            return;
        }

        if ((keys & 0x40040000) != 0) {
            // 确定
            switch (screenState) {
                case -1:
                    break;
                case 0:
                    if (subState == 0) {
                        if (menuCursor == 3) {
                            try {
                                this.midlet.destroyApp(true);
                                return;
                            } catch (Exception e) { }
                            break;
                        } else if (menuCursor == 2) {
                            this.bookmarkSaved = true;
                            titleImage = null;
                            screenState = 1;
                            imageDirty = true;
                            // The byte cast keeps values up to 127, which covers chapterCount 125.
                            currentChapter = (byte) loadSavedChapter(1);
                            // The stage is the one before the first start not below the chapter:
                            // for chapter 30 the first start at or above it is 43 at index 3,
                            // giving stage 2, which starts at 27. With no record the result is 0,
                            // so stage 0 and then chapter 1.
                            for (int i = 0; i < chapterStarts.length; i++) {
                                if (this.currentChapter <= chapterStarts[i]) {
                                    this.stageIndex = i - 1 < 0 ? 0 : i - 1;
                                    break;
                                }
                            }
                            if (currentChapter <= 0) {
                                currentChapter = 1;
                            }
                            overlayImage = null;
                        } else if (menuCursor == 1) {
                            // Entering chapter selection resets the cursor to the first stage,
                            // whose start is chapter 1.
                            slideTimer = 30;
                            subState = 1;
                            imageDirty = true;
                            menuCursor = 0;
                            this.chapterAfterLoading = chapterStarts[menuCursor];
                            break;
                        } else if (menuCursor == 0) {
                            // Starts from chapter 1 at stage 0, going through the loading screen,
                            // which then sets currentChapter to chapterAfterLoading (1).
                            transitionTimer = 6;
                            screenState = 2;
                            imageDirty = true;
                            overlayImage = null;
                            subState = 0;
                            slideTimer = 0;
                            chapterAfterLoading = 1;
                            stageIndex = 0;
                            break;
                        }
                    } else if (subState == 1) {
                        transitionTimer = 6;
                        screenState = 2;
                        imageDirty = true;
                        overlayImage = null;
                        subState = 0;
                        slideTimer = 0;
                        // loadRequested makes paint wrap the text during loading.
                        // chapterAfterLoading then becomes chapterStarts[stageIndex], the same
                        // chapter.
                        currentChapter = chapterStarts[menuCursor];
                        stageIndex = menuCursor;
                        loadRequested = true;
                        break;
                    }
                    break;
                case 2:
                    break;
                case 1:
                    // Confirm while paused moves to -1 and forces re-extraction; paint then finds
                    // the '@' again with subState non-zero and leaves for the loading screen.
                    if (subState == 1) {
                        subState = -1;
                        overlayImage = null;
                        penBlink = 0;
                        textDirty = true;
                        break;
                    } else if (subState == 8) {
                        // choiceYes returns to the main menu at chapter 1, stage 1, with text and
                        // counter reset; otherwise the box just closes.
                        if (choiceYes) {
                            this.slideTimer = 30;
                            imageDirty = true;
                            screenState = 0;
                            currentChapter = 1;
                            stageIndex = 1;
                            overlayImage = null;
                            subState = 0;
                            this.menuCursor = 0;
                            this.textDirty = true;
                            charCount = 0;
                        } else {
                            subState = 0;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
            }
            return;
        }
    }

    public final void keyPressed(int keyCode) {
        // 软键、数字键（位 0..22）与游戏动作（位 23..30）记入按键标志
        if (keyCode == -7) {
            this.inputFlags |= 0x100;
        }
        if (keyCode == -6) {
            this.inputFlags |= 0x40000;
        }
        // Codes from KEY_POUND (35) to KEY_NUM9 (57) set bit keyCode - 35: '#' bit 0, '*' bit 7,
        // '0' bit 13, '9' bit 22.
        if (keyCode >= KEY_POUND && keyCode <= KEY_NUM9) {
            this.inputFlags |= 1 << (keyCode - KEY_POUND);
            return;
        } else {
            int gameAction;
            // Other codes go through getGameAction: UP (1) to FIRE (8) set bits 23 to 30, so UP is
            // 0x800000 and FIRE is 0x40000000.
            if (keyCode != 0 && (gameAction = this.getGameAction(keyCode)) >= UP && gameAction <= FIRE) {
                this.inputFlags |= 1 << (gameAction + 22);
            }
        }
    }

    /**
     * Reads record 1 as decimal text and returns its number. It returns 0 when nothing was ever
     * stored, when no record remains, or on any exception such as non-numeric content.
     */
    private int loadSavedChapter(int keyNum) {
        try {
            if (recordStore.getNextRecordID() == 1) {
                return 0;
            }
            // The buffer starts at 5 bytes and grows to the record size when the record is larger,
            // so the whole record fits.
            byte[] recordData = new byte[5];
            if (1 <= recordStore.getNumRecords()) {
                if (recordStore.getRecordSize(1) > recordData.length) {
                    recordData = new byte[recordStore.getRecordSize(1)];
                }
                int bytesRead = recordStore.getRecord(1, recordData, 0);
                return Integer.parseInt(new String(recordData, 0, bytesRead));
            }
        } catch (Exception e) {
            return 0;
        }

        return 0;
    }
}
