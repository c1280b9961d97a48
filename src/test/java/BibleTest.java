/*
 * Tests for a running Bible sketch check what it loads, the colours its keyword search gives each
 * chapter, chapter marking by mouse, and its screenshot and CSV output. start() launches one
 * sketch that every test shares, and the helpers drive it by posting key and mouse events, then
 * waiting for drawn frames. Name ordering lets the job tests see the keyword and marks left by
 * earlier jobs. The last two tests call the colour methods directly on small hand-built chapters.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// The jobs run in their order: job 1 looks at the sketch as setup() left it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BibleTest {
	/**
	 * The one sketch instance all tests read and change, so each job starts from the state the one
	 * before it left.
	 */
	static Bible sketch;

	// The sketch runs as PApplet runs it, drawn by Java2D in place of OpenGL.
	@BeforeClass
	public static void start() throws Exception {
		sketch = new Bible() {
			public void size(int w, int h, String renderer) {
				super.size(w, h, JAVA2D);
			}
		};
		PApplet.runSketch(new String[] { "Bible" }, sketch);
		// Blocks until three frames have been drawn, so setup and the first search are done before
		// any test runs.
		frames(3);
	}

	static void frames(int n) throws InterruptedException {
		// The target is relative to the current frame count, and the loop polls every 10 ms until
		// the draw loop has advanced n frames.
		int end = sketch.frameCount + n;
		while (sketch.frameCount < end)
			Thread.sleep(10);
	}

	/**
	 * Each character is posted as a TYPE key event, and the two frames after that give the sketch
	 * time to handle the queued events.
	 */
	static void type(String keys) throws InterruptedException {
		for (char k : keys.toCharArray())
			sketch.postEvent(new KeyEvent(null, 0, KeyEvent.TYPE, 0, k, 0));
		frames(2);
	}

	static void search(String words) throws InterruptedException {
		// One backspace per character of the current keyword clears it before the new words and
		// Enter; with keyword "water" that is five backspaces.
		type("\b".repeat(sketch.keyword.length()) + words + "\n");
	}

	static void click(int x, int y) throws InterruptedException {
		// A move is posted before the left click with count 1, both at the same point.
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y, 0, 0));
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, x, y, PApplet.LEFT, 1));
		frames(2);
	}

	// The first press of the key opens the folder dialog; once cancelled, it stays closed.
	static void cancelFolderDialog(String key) throws Exception {
		type(key);
		// Running an empty task with invokeAndWait waits until the AWT events queued before it are
		// handled, so a dialog opened by the key is showing.
		EventQueue.invokeAndWait(() -> {});
		JFileChooser chooser = shownChooser();
		assertNotNull(chooser);
		EventQueue.invokeAndWait(chooser::cancelSelection);
		Thread.sleep(500); // for the callback to open a dialog anew, if it does
		// This flushes the queue again, so a dialog reopened by the cancel callback would be
		// showing before the check.
		EventQueue.invokeAndWait(() -> {});
		assertNull(shownChooser());
	}

	/**
	 * Takes the first showing JDialog and casts its first content component, returning null when
	 * no dialog shows.
	 */
	static JFileChooser shownChooser() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
		return null;
	}

	/**
	 * Linear search of the loaded chapters, returning null when none matches.
	 */
	static Bible.Chapter chapter(String book, int number) {
		for (Bible.Chapter c : sketch.crUtil.chapterList) {
			if (c.book.equals(book) && c.chapterNumber == number)
				return c;
		}
		return null;
	}

	static Bible.Chapter chapterWith(String... words) {
		// The chapter stays out of chapterList, and a word passed several times is added that many
		// times.
		Bible.Chapter c = sketch.new Chapter("Test", 1);
		for (String word : words)
			c.words.add(word);
		return c;
	}

	static int count(Bible.Chapter c, String word) {
		Bible.Word w = c.words.getWord(word);
		// A word the chapter lacks counts as 0.
		return w == null ? 0 : w.count;
	}

	@Test
	public void job1StartLoadsTheBibleAndSearchesWater() {
		assertEquals("Processing Bible Visualization ... water", sketch.frame.getTitle());
		// The list holds all 1189 chapters, Genesis 1 first and Revelation 22 last.
		assertEquals(1189, sketch.crUtil.chapterList.size());
		assertSame(sketch.crUtil.chapterList.get(0), chapter("Genesis", 1));
		assertSame(sketch.crUtil.chapterList.get(1188), chapter("Revelation", 22));
		assertNotNull(chapter("Song of Solomon", 8));
		int lit = 0;
		for (Bible.Chapter c : sketch.crUtil.chapterList) {
			if (sketch.brightness(c.chapterColor) > 0) {
				lit++;
				assertTrue(count(c, "water") > 0);
				// A single keyword lights a chapter grey, so red equals blue.
				assertEquals(sketch.red(c.chapterColor), sketch.blue(c.chapterColor), 0);
			}
		}
		assertTrue(lit > 20);
	}

	@Test
	public void job1WordsAreCountedLowercaseWithoutMarkupOrFootnotes() {
		assertEquals(32, count(chapter("Genesis", 1), "god"));
		// Luke 7 holds "tears" twice, once as <w ...>tear</w>s.
		assertEquals(2, count(chapter("Luke", 7), "tears"));
		assertEquals(0, count(chapter("Luke", 7), "tear"));
		// Psalm 1's footnotes read "ungodly: or, wicked" and "wither: Heb. fade".
		assertEquals(0, count(chapter("Psalms", 1), "wicked"));
		assertEquals(0, count(chapter("Psalms", 1), "fade"));
		// "ungodly" still counts 4, because only the footnote text after it is left out.
		assertEquals(4, count(chapter("Psalms", 1), "ungodly"));
	}

	@Test
	public void job2SearchesOneWord() throws Exception {
		search(" Moses ");
		// The keyword is stored trimmed and lowercased.
		assertEquals("moses", sketch.keyword);
		int exodus3 = chapter("Exodus", 3).chapterColor;
		assertTrue(sketch.red(exodus3) > 0);
		assertEquals(sketch.red(exodus3), sketch.green(exodus3), 0);
		// Genesis 1 lacks "moses", so it stays black.
		assertEquals(0, sketch.brightness(chapter("Genesis", 1).chapterColor), 0);

		search("xyzzy");
		for (Bible.Chapter c : sketch.crUtil.chapterList)
			assertEquals(0, sketch.brightness(c.chapterColor), 0);
	}

	@Test
	public void job3ComparesWordsByColourChannel() throws Exception {
		String[] keys = { "fire", "blood", "gold" };
		// With a comma list, the first word drives red, the second green and the third blue, and a
		// channel may light only where its word occurs.
		search("fire,blood,gold");
		int[] lit = new int[3];
		for (Bible.Chapter c : sketch.crUtil.chapterList) {
			float[] channels = { sketch.red(c.chapterColor), sketch.green(c.chapterColor), sketch.blue(c.chapterColor) };
			for (int i = 0; i < 3; i++)
				if (channels[i] > 0) {
					lit[i]++;
					assertTrue(count(c, keys[i]) > 0);
				}
		}
		assertTrue(lit[0] > 0 && lit[1] > 0 && lit[2] > 0);
	}

	@Test
	public void job4EditsTheWord() throws Exception {
		search("");
		// After "ab," the second comma is dropped and "c" is then erased, which leaves "ab,".
		type("ab,,c\b");
		assertEquals("ab,", sketch.keyword);
	}

	@Test
	public void job5PicksAChapter() throws Exception {
		search("water");
		Bible.Chapter genesis2 = chapter("Genesis", 2); // its square spans x 71 to 88, y 50 to 67
		// The click is inside Genesis 2's square, and a second click on it clears the mark.
		click(79, 58);
		assertTrue(genesis2.marked);
		assertEquals("Genesis 2", sketch.chapterTxt);
		assertEquals("Processing Bible Visualization ... water ==> Genesis 2", sketch.frame.getTitle());
		click(79, 58);
		assertFalse(genesis2.marked);

		// The point lies inside Genesis 2's square close to its corner, and either resulting text
		// is accepted.
		click(73, 52);
		assertFalse(chapter("Genesis", 1).marked);
		assertTrue(sketch.chapterTxt.equals("") || sketch.chapterTxt.equals("Genesis 2"));

		click(5, 5);
		// A click in the margin, outside every square, clears the chapter text.
		assertEquals("", sketch.chapterTxt);

		click(100, 58);
		assertTrue(chapter("Genesis", 3).marked);
		search("water");
		// A new search clears the marks.
		assertFalse(chapter("Genesis", 3).marked);
	}

	@Test
	public void job6SavesScreenshots() throws Exception {
		search("water");
		cancelFolderDialog("P");
		File dir = Files.createTempDirectory("screenshots").toFile();
		// Once a folder is chosen, the second press saves to it without a dialog, so two files are
		// expected.
		sketch.savePictureToPath(dir); // as the folder dialog calls back
		frames(2);
		type("P");
		File[] shots = dir.listFiles();
		assertEquals(2, shots.length);
		for (File shot : shots) {
			assertTrue(shot.getName().matches("processing-bible-visualisation-water-\\d{6}\\.png"));
			PImage image = sketch.loadImage(shot.getPath());
			// The square of Genesis 24 is lit white for "water", that of Genesis 1 stays black.
			assertTrue(sketch.red(image.get(541, 58)) - sketch.red(image.get(58, 58)) > 100);
		}
	}

	@Test
	public void job7SavesTheDataAsCsv() throws Exception {
		search("water");
		cancelFolderDialog("C");
		File dir = Files.createTempDirectory("csv").toFile();
		File csv = new File(dir, "processing-bible-visualisation-data.csv");
		sketch.saveCsvToPath(dir); // as the folder dialog calls back
		String[] lines = sketch.loadStrings(csv.getPath());
		// One header line plus one line per chapter makes 1190.
		assertEquals(1190, lines.length);
		assertEquals("book,chapter,x,y,red,green,blue,overexpose,marked", lines[0]);
		assertTrue(lines[1].startsWith("Genesis,1,50.0,50.0,"));
		assertTrue(lines[1189].startsWith("Revelation,22,"));

		csv.delete();
		type("C");
		// After a folder has been chosen, the key rewrites the file without opening the dialog.
		assertTrue(csv.exists());
	}

	@Test
	public void colourByKeywordGrowsWithTheChaptersShareAndOverexposes() {
		Bible.ChapterReaderUtility util = sketch.crUtil;
		Bible.Chapter c = chapterWith("fire");
		// A word the chapter lacks gives 0.
		assertEquals(0, util.getColorByKeyword("gold", c, sketch.new Word("gold", 100)));
		assertEquals(155, util.getColorByKeyword("fire", c, sketch.new Word("fire", 100)));
		// With one "fire" in a one-word chapter, a total of 100 gives 155, and a total of 1000
		// gives 0.
		assertEquals(0, util.getColorByKeyword("fire", c, sketch.new Word("fire", 1000)));
		assertEquals(0, c.overexpose);
		// A total of 54 caps the value at 255 and raises overexpose to 1.
		assertEquals(255, util.getColorByKeyword("fire", c, sketch.new Word("fire", 54)));
		assertEquals(1, c.overexpose);

		c = chapterWith("fire", "fire", "fire", "fire", "fire", "fire", "fire", "fire", "fire", "fire");
		// Ten of ten words with a total of 1000 also cap at 255, with overexpose 22.
		assertEquals(255, util.getColorByKeyword("fire", c, sketch.new Word("fire", 1000)));
		assertEquals(22, c.overexpose);
	}

	@Test
	public void colorsByKeyWordsSetsGreyOrOneChannelAKey() {
		Bible.ChapterReaderUtility util = sketch.crUtil;
		Bible.Chapter c = chapterWith("fire", "fire", "blood", "blood", "blood", "gold", "gold", "gold", "gold");
		int fire = util.getColorByKeyword("fire", c, util.words.getWord("fire"));
		int blood = util.getColorByKeyword("blood", c, util.words.getWord("blood"));
		int gold = util.getColorByKeyword("gold", c, util.words.getWord("gold"));
		// All three colours are non-zero and distinct, so the array checks below can tell the
		// channels apart.
		assertTrue(fire * blood * gold > 0 && fire != blood && blood != gold && gold != fire);
		assertArrayEquals(new int[] { fire }, util.getColorsByKeyWords("fire", c));
		// With fewer than three keys but more than one, the missing channels are 0, and the key
		// order sets the channel order.
		assertArrayEquals(new int[] { fire, blood, 0 }, util.getColorsByKeyWords("fire,blood", c));
		assertArrayEquals(new int[] { gold, fire, blood }, util.getColorsByKeyWords("gold,fire,blood", c));
	}
}
