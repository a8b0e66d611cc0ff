/*
 * Checks the story reader through its screens: logo, music prompt, main menu, chapter and stage
 * selection, character-by-character writing, scrolling, folding a page into a bookmark, the leave
 * box, exit, pause and restart. Every test starts its own Phone and waits on frames rather than
 * time. Helpers such as menu, reading and chapterTwo chain to reach a known screen first. Screens
 * are recognised by drawn strings or by a pixel in a known colour of the placeholder art.
 * Bookmarks are read back from the record store named db_t1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the story reader, and the rules they rest on, with Touching001 run by MicroEmulator. */
public class StoryCanvasTest {
    // the colours of the placeholder art: yes.png, no.png and chapterbox.png, fold01/02.png, title.png
    static final int GREY = 0x808080, GREEN = 0x3cb43c, RED = 0xdc3c3c, WHITE = 0xf0f0f0, TITLE = 0xe6dcb4;
    static final String[] CAPTIONS = {"从第一章开始看起", "选择从任何一章看起", "去到左下角折起的那页", "离开感人电影"};
    static final String FOLDED = "折角作书签成功";

    static void prompt(Phone phone) throws InterruptedException {
        // The prompt counts as shown once both bottom corners show the yes and no art, green at
        // the left and red at the right. The helper waits up to 300 frames for this.
        assertNotNull(phone.until(300, s -> s.rgb(5, 310) == GREEN && s.rgb(234, 310) == RED));
    }

    /** A new run, past the music prompt (declined) to the main menu. */
    static Phone menu() throws Exception {
        Phone phone = new Phone();
        prompt(phone);
        // SOFT2 declines the music, so the menu helper leaves no player running.
        phone.press(Phone.SOFT2);
        assertNotNull(phone.until(5, s -> s.shows(CAPTIONS[0])));
        return phone;
    }

    static Phone.Screen shows(Phone phone, String text) throws InterruptedException {
        // A budget of 3000 frames covers chapters that take many paints to write out. The text is
        // used as the failure message.
        Phone.Screen screen = phone.until(3000, s -> s.shows(text));
        assertNotNull(text, screen);
        return screen;
    }

    static void loading(Phone phone) throws InterruptedException {
        // The loading screen is recognised by the title colour at (100, 94) within 5 frames.
        assertNotNull(phone.until(5, s -> s.rgb(100, 94) == TITLE));
    }

    /** Waits for the chapter to be written to its end, the only full stop in it. */
    static Phone.Screen written(Phone phone) throws InterruptedException {
        return shows(phone, "。");
    }

    static Phone reading() throws Exception {
        Phone phone = menu();
        phone.press(Phone.FIRE);
        shows(phone, "第1章");
        return phone;
    }

    /** Chapter 1 written, then RIGHT to the long chapter 2. */
    static Phone chapterTwo() throws Exception {
        Phone phone = reading();
        written(phone);
        phone.press(Phone.RIGHT);
        return phone;
    }

    static Player player(Phone phone) throws Exception {
        // Reflection reads the canvas's private music field, typed as SoundPlayerListener, to
        // reach its Player.
        java.lang.reflect.Field music = StoryCanvas.class.getDeclaredField("music");
        music.setAccessible(true);
        return ((SoundPlayerListener) music.get(phone.canvas)).player;
    }

    static long repaintThreads() {
        // Counts the live threads whose stack contains Touching001.run, taken here as the canvas's
        // repaint loops.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> java.util.Arrays.toString(stack).contains("Touching001.run")).count();
    }

    static RecordStore bookmarks() throws Exception {
        // Passing false means the store is never created here, so a missing store throws instead
        // of reading as empty.
        return RecordStore.openRecordStore("db_t1", false);
    }

    @Test
    public void startShowsTheLogoThenTheMusicPrompt() throws Exception {
        Phone phone = new Phone();
        Phone.Screen logo = phone.frame();
        assertEquals(GREY, logo.rgb(5, 310));
        // The logo frame draws pixels only, with no strings.
        assertTrue(logo.texts.toString(), logo.texts.isEmpty());
        prompt(phone);
    }

    @Test
    public void musicPromptAcceptPlaysAndDeclineDoesNot() throws Exception {
        Phone accepted = new Phone();
        prompt(accepted);
        // '5' accepts the music, the opposite of SOFT2 in menu().
        accepted.press('5');
        shows(accepted, CAPTIONS[0]);
        assertEquals(Player.STARTED, player(accepted).getState());

        Phone declined = menu();
        assertNotEquals(Player.STARTED, player(declined).getState());
    }

    @Test
    public void mainMenuWrapsAndShowsEachCaption() throws Exception {
        Phone phone = menu();
        // From the first caption, '2' wraps up to the last caption and DOWN wraps back to the
        // first. '8' and UP then step one caption each way.
        assertTrue(phone.press('2').shows(CAPTIONS[3]));
        assertTrue(phone.press(Phone.DOWN).shows(CAPTIONS[0]));
        assertTrue(phone.press('8').shows(CAPTIONS[1]));
        assertTrue(phone.press(Phone.UP).shows(CAPTIONS[0]));
    }

    @Test
    public void readFromChapterOneWritesItCharacterByCharacter() throws Exception {
        Phone phone = menu();
        phone.press(Phone.FIRE);
        loading(phone);
        // The first frame with any text has drawn only the first character, which shows the
        // writing goes one character at a time.
        assertEquals("[第]", shows(phone, "第").texts.toString());
        assertTrue(written(phone).shows("第1章　这是第1章"));
    }

    @Test
    public void chapterSelectWrapsAndOpensTheStagesFirstChapter() throws Exception {
        Phone phone = menu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // A red mark at (165, 10) with no strings marks the first row of the stage list as
        // selected.
        assertNotNull(phone.until(5, s -> s.rgb(165, 10) == RED && s.texts.isEmpty()));
        // UP from the first row wraps to the tenth. Rows are 11 px apart, so the mark moves to y =
        // 10 + 11 * 9 = 109.
        assertEquals(RED, phone.press(Phone.UP).rgb(165, 10 + 11 * 9));
        assertEquals(RED, phone.press('8').rgb(165, 10));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        loading(phone);
        // The third row opens chapter 27, the first chapter of that stage, behind a loading
        // screen.
        shows(phone, "第27章");
    }

    @Test
    public void nextChapterGoesOnThroughStagesToTheMenu() throws Exception {
        Phone phone = reading();
        for (int chapter = 2; chapter <= 10; chapter++) {
            written(phone);
            // From chapter 2 on, RIGHT and '7' are used in turn, so both keys are checked as going
            // to the next chapter.
            phone.press(chapter % 2 == 0 ? Phone.RIGHT : '7');
            shows(phone, "第" + chapter + "章");
        }
        written(phone);
        phone.press(Phone.RIGHT);
        loading(phone);
        // Leaving chapter 10 crosses into a new stage, which shows the loading screen first.
        // Chapter 11 must be drawn without "#".
        assertFalse(shows(phone, "第11章").shows("#"));

        phone = menu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // UP wraps to the last stage. The loop expects it to open on chapter 112 and run through
        // chapter 125, after which RIGHT returns to the main menu.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        for (int chapter = 113; chapter <= 125; chapter++) {
            written(phone);
            phone.press(Phone.RIGHT);
            shows(phone, "第" + chapter + "章");
        }
        written(phone);
        phone.press(Phone.RIGHT);
        shows(phone, CAPTIONS[0]);
    }

    @Test
    public void scrollStopsAtBothEnds() throws Exception {
        Phone phone = chapterTwo();
        Phone.Screen end = written(phone);
        assertFalse(end.shows("第2章"));
        Phone.Screen top = end;
        int ups = 0;
        // UP is counted until the heading comes back into view, with a cap of 20 presses.
        while (!top.shows("第2章") && ups++ < 20) {
            top = phone.press(Phone.UP);
        }
        assertTrue(top.shows("第2章"));
        // At the top, '2' leaves the frame unchanged.
        assertEquals(top.texts, phone.press('2').texts);
        Phone.Screen bottom = top;
        for (int i = 0; i < ups; i++) {
            // The same number of '8' presses must return exactly to the written end. One more DOWN
            // must then change nothing.
            bottom = phone.press('8');
        }
        assertEquals(end.texts, bottom.texts);
        assertEquals(end.texts, phone.press(Phone.DOWN).texts);
    }

    @Test
    public void foldSavesTheChapterInRecordOne() throws Exception {
        Phone phone = reading();
        // The corner at (5, 315) stays white until a page is folded and turns red once it is.
        assertEquals(WHITE, written(phone).rgb(5, 315));
        phone.press('5');
        assertNotNull(phone.until(40, s -> s.shows(FOLDED) && s.rgb(5, 315) == RED));
        // Record 1 holds the chapter number as text.
        assertEquals("1", new String(bookmarks().getRecord(1)));

        phone.press(Phone.RIGHT);
        assertFalse(shows(phone, "第2章").shows(FOLDED));
        phone.press(Phone.SOFT1);
        assertNotNull(phone.until(40, s -> s.shows(FOLDED) && s.rgb(5, 315) == RED));
        assertEquals("2", new String(bookmarks().getRecord(1)));
        // A second fold, made with SOFT1, overwrites record 1 instead of adding a record.
        assertEquals(1, bookmarks().getNumRecords());
    }

    @Test
    public void bookmarkOpensTheSavedChapterInItsStage() throws Exception {
        Phone phone = menu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // The third caption, the folded page, is expected here to open chapter 1.
        phone.press(Phone.FIRE);
        shows(phone, "第1章");

        phone = menu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        shows(phone, "第11章");
        phone.press('5');
        shows(phone, FOLDED);
        phone.press(Phone.SOFT2);
        shows(phone, "离开");
        phone.press(Phone.FIRE);
        shows(phone, CAPTIONS[0]);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        loading(phone);
        // After chapter 11 is folded and the reader leaves, the third caption reopens chapter 11
        // behind a loading screen. RIGHT then goes on to chapter 12.
        assertTrue(written(phone).shows("第11章"));
        phone.press(Phone.RIGHT);
        shows(phone, "第12章");
    }

    @Test
    public void leaveBoxContinuesOrLeaves() throws Exception {
        Phone phone = reading();
        phone.press(Phone.SOFT2);
        shows(phone, "继续");
        phone.press(Phone.LEFT);
        // LEFT followed by FIRE chooses continue: the box closes and the chapter goes on.
        phone.press(Phone.FIRE);
        assertFalse(written(phone).shows("继续"));

        phone.press(Phone.SOFT2);
        shows(phone, "离开");
        // RIGHT followed by FIRE chooses leave, which returns to the main menu.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        shows(phone, CAPTIONS[0]);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone phone = menu();
        // UP wraps to the last caption, and FIRE on it ends the MIDlet. The test then polls for up
        // to 2 s.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) {
            Thread.sleep(10);
        }
        assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void rightBeforeTheChapterIsWrittenDoesNothing() throws Exception {
        Phone phone = reading();
        phone.press(Phone.RIGHT);
        // RIGHT is ignored while the chapter is still being written, so chapter 1 stays on screen.
        assertTrue(written(phone).shows("第1章"));
    }

    @Test
    public void keyFiveFoldsButNeverConfirms() throws Exception {
        Phone phone = reading();
        phone.press(Phone.SOFT2);
        shows(phone, "离开");
        phone.press('5');
        // '5' folds the page while the leave box is open, and the box stays up. Only FIRE then
        // leaves.
        assertTrue(shows(phone, FOLDED).shows("离开"));
        assertEquals("1", new String(bookmarks().getRecord(1)));
        phone.press(Phone.FIRE);
        shows(phone, CAPTIONS[0]);
    }

    @Test
    public void pauseAndResumeKeepTheChapterAndOneRepaintThread() throws Exception {
        Phone phone = chapterTwo();
        long threads = repaintThreads();
        phone.resume();
        // The sleep gives any thread started by startApp time to appear before the count is taken
        // again.
        Thread.sleep(100);
        assertEquals(threads, repaintThreads());
        assertSame(phone.canvas, phone.display.getCurrent());
        shows(phone, "第2章");
    }

    @Test
    public void newCanvasFindsTheSavedBookmark() throws Exception {
        Phone phone = chapterTwo();
        phone.press('5');
        shows(phone, FOLDED);
        // The fold is saved on chapter 2 before the restart. The new canvas must then show the
        // folded corner when it reaches chapter 2 again.
        phone.restart();
        prompt(phone);
        phone.press(Phone.SOFT2);
        phone.press(Phone.FIRE);
        written(phone);
        phone.press(Phone.RIGHT);
        assertNotNull(phone.until(400, s -> s.shows(FOLDED) && s.rgb(5, 315) == RED));
    }
}
