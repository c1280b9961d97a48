/*
 * An interactive Processing sketch that colours every chapter of the King James Bible by how often
 * typed keywords occur in it. At setup CompressedBible inflates the SWORD module's zlib blocks,
 * counts each lowercased word per chapter and over the whole text, and hands the chapter list and
 * global counts to ChapterReaderUtility. Pressing Enter lays the chapters out on a grid and gives
 * each one a colour, with up to three comma-separated keywords driving the red, green and blue
 * channels. Each frame then draws that grid. A click marks a chapter and names it, and the P and C
 * keys save a screenshot or a CSV of the grid.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class Bible extends PApplet {

	PFont fontBig;
	PFont fontMiddle;
	PFont fontSmall;
	
	/**
	 * Typed text that becomes the search after Enter; commas separate up to three keywords.
	 */
	String keyword = "";
	String lastKeyword = "";
	String result = "";
	String chapterTxt ="";

	/**
	 * Both stay null until a folder is picked in the dialog; after that P and C save straight
	 * there.
	 */
	String savePicturePath = null;
	String saveCsvPath = null;
	/**
	 * Set on the dialog's event thread and cleared by draw, which does the actual save.
	 */
	boolean savePictureNextFrame = false;
	
	int lastMouseX = 0;
	int lastMouseY = 0;

	ChapterReaderUtility crUtil = null;

	public void setup() {
		frameRate(30);
		size(1000, 700, P2D);
		
		crUtil = new ChapterReaderUtility();
		crUtil.initFromCompressedBible();
		
		delay(500);

		fontBig = createFont("Verdana", 48);
		fontMiddle = createFont("Verdana", 24);
		fontSmall = createFont("Verdana", 12);

		keyword = "water";
		startResearch();
		
		frame.toFront();
	}

	public void draw() {
		background(40,30,100,255);

		crUtil.drawAllChapters();

		textFont(fontMiddle);
		// Each label takes the colour of the channel its keyword drives: first red, second green,
		// third blue.
		if (keyword.indexOf(",") > -1) {
			String[] ss = split(keyword, ",");
			if (ss.length > 1) {
				fill(255, 0, 0, 255);
				text(ss[0], 20, 660);
				fill(0, 255, 0, 255);
				text(ss[1], 40, 675);
			}
			if (ss.length > 2) {
				fill(93, 172, 255, 255);
				text(ss[2], 60, 690);
			}

		} else {
			fill(255, 255, 255, 255);
			text(keyword, 20, 660);
		}

		fill(255, 255, 255, 255);
		text(result, 20, 570);

		textFont(fontSmall);
		text("Genesis", 10, 30);
		text(chapterTxt, lastMouseX, lastMouseY);
		text("Revelation", 610, 650);
		
		if (chapterTxt.equals(""))frame.setTitle("Processing Bible Visualization ... "+keyword  );
		else frame.setTitle("Processing Bible Visualization ... "+keyword  + " ==> "+chapterTxt);
	
		if (savePictureNextFrame) {
			savePictureNextFrame = false;
			savePictureToPath(null);
		}
	}

	public void keyTyped() {
		result = "";

		println(key);

		// Only the uppercase letters act as commands, so lowercase p and c go into the keyword.
		if (key == 'P') {
			if (savePicturePath == null) selectFolder("Select a folder where to save the ScreenShot", "savePictureToPath");
			else savePictureToPath(null);
		} else if (key == 'C') {
			if (saveCsvPath == null) selectFolder("Select a folder where to save the CSV Data", "saveCsvToPath");
			else saveCsvToPath(null);
		} else if (key == ENTER) {
			startResearch();

		} else if (key == BACKSPACE) {
			if (keyword.length() > 0)
				keyword = keyword.substring(0, keyword.length() - 1);
		} else {
			keyword = keyword + key;
			// Pressing the comma twice leaves one comma, so no empty keyword sits between two real
			// ones.
			keyword = keyword.replaceAll(",,", ",");
		}

	}

	public void startResearch() {
		try {
			chapterTxt="";
			// The keyword is lowercased because readBook stores every token in lowercase.
			keyword = trim(keyword.toLowerCase());
			
			crUtil.getChaptersByKeyword(keyword);
			
			lastKeyword = keyword;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void mouseClicked() {
		chapterTxt = "";
		// The lookup also toggles the mark, so a second click on the same chapter returns null and
		// clears the label.
		Chapter c = crUtil.getChapterByCoordinates(mouseX, mouseY);
		if (c != null) {
			lastMouseX = mouseX;
			lastMouseY = mouseY;
			c.drawInfo();
			chapterTxt = c.book + " " + c.chapterNumber;
			println(chapterTxt);
		} else {
			lastMouseX = 0;
			lastMouseY = 0;
			println("not found");
		}
	}
	
	public void savePictureToPath(File selection){
			if (savePicturePath == null){
				if (selection == null) {
					// The folder dialog calls this method by name with null when cancelled, else with
					// the chosen folder, which is kept so that later saves skip the dialog.
					return;
				}
				savePicturePath = selection.getAbsolutePath();
				println(savePicturePath);
				// The dialog calls back on Java's event thread, where the renderer reads no pixels:
				// the next frame saves the picture from the sketch's own thread.
				savePictureNextFrame = true;
				return;
			}
			
			// Processing replaces the run of # signs with the frame number, so each save gets a
			// new file name.
			saveFrame(savePicturePath + "/processing-bible-visualisation-"+keyword+"-######.png");
		
	}
	
	public void saveCsvToPath(File selection){
		if (saveCsvPath == null){
			if (selection == null) {
				return;
			}
			saveCsvPath = selection.getAbsolutePath();
			println(saveCsvPath);
		}
		
		// The file name is fixed, and the writer does not append, so each press of C overwrites
		// the previous export.
		crUtil.saveCsvData (saveCsvPath + "/processing-bible-visualisation-data.csv");
		
	}

	class Chapter {
		/**
		 * The word counts of this chapter alone, compared against the global counts when
		 * colouring.
		 */
		Words words = new Words(); //Waerterverzeichnis des Kapitels

		PVector location;
		PVector velocity;
		PVector destiny;
		int iWidth;
		int iHeight;
		int overexpose = 0; //speichert den momentanen ueberschuss
		boolean marked = false;

		String book;
		int chapterNumber;
		int chapterColor = color(0, 0, 0);
		int keywordPresenceColor;

		Chapter(String book, int chapterNumber) {
			this.book = book;
			this.chapterNumber = chapterNumber;
		}

		public void draw() {

			stroke(0);
			if (location == null)return;
			fill(chapterColor);
			rect(location.x, location.y, iWidth, iHeight);
			
			if (marked){
				fill(255,0,0);
				rect(location.x +iWidth/3, location.y +iHeight/3, iWidth/2, iHeight/2);
			}
			
			// Only a chapter whose channel passed 200 gets a glow; its size and alpha grow with
			// the excess, which is at most 55.
			if (overexpose > 0){
				noStroke();
				fill(chapterColor, overexpose/4);
				ellipse(location.x, location.y, iWidth*overexpose, iHeight*overexpose);
			}

		}

		public void drawInfo() {
			fill(255, 255, 255, 255);
			text(book + " " + chapterNumber, location.x, location.y);
		}

	}

	class ChapterReaderUtility {
		Words words = new Words();
		ArrayList<Chapter> chapterList = new ArrayList<Chapter>();

		/**
		 * A grid of 43 columns and 28 rows; a chapter past the 1204th cell gets no location, and
		 * draw skips it.
		 */
		int XSIZE = 43;
		int YSIZE = 28;

		ChapterReaderUtility() {
		}

		public void initFromCompressedBible(){
			println("START initFromCompressedBible");
			CompressedBible cb = new CompressedBible();
			
			words = cb.words;
			chapterList = cb.chapterList;

			println("END initFromCompressedBible");
		}

		public Chapter getChapterByCoordinates(int x, int y) {
			PVector vMouse = new PVector(x, y);
			//Abstand zu Mitten der Rechtecke
			for (int i = 0; i < chapterList.size(); i++) {
				Chapter c = chapterList.get(i);
				PVector vChapter = new PVector(c.location.x + c.iWidth / 2, c.location.y + c.iHeight / 2);
				// Only the chapter whose centre lies within half a cell width of the click is found,
				// so a click never names a neighbour; clicking a marked chapter unmarks it and returns null.
				if (vChapter.dist(vMouse) < c.iWidth / 2) {
					//gefunden, das erste
					if (c.marked){
						c.marked = false;
						//und resettet
						return null;
					} else {
						c.marked = true;
					return c;
					}
					
				}
			}

			return null;
		}
		
		public void saveCsvData(String filePath){
			
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, false));
				
				// Colours are written as the channel values red(), green() and blue() return, not
				// as the packed int.
				String line = "book,chapter,x,y,red,green,blue,overexpose,marked";
				println(line);
				bw.write(line);
				bw.newLine();
				
				for (int i = 0; i < chapterList.size(); i++) {
					Chapter c = chapterList.get(i);
						
					line = ""+
							c.book+","+
							c.chapterNumber+","+
							c.location.x+","+
							c.location.y+","+
							red(c.chapterColor)+","+
							green(c.chapterColor)+","+
							blue(c.chapterColor)+","+
							c.overexpose+","+
							c.marked
							;
					println(line);
					bw.write(line);
					bw.newLine();	
				}
				
				bw.flush();
				bw.close ();
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}

		/**
		 * With a 1000 by 700 window each cell is 1000/43-6 = 17 by 700/28-8 = 17 pixels, and cells
		 * start every 21 pixels from (50,50). The last column therefore sits at x = 932 and the
		 * last row at y = 617.
		 */
		public void getChaptersByKeyword(String keyword) {
			int ix = 0;
			int chapterWidth = width/XSIZE - 6;
			int chapterHeight = height/YSIZE - 8;
			int lrtX = 50, lrtY = 50;

			for (int i = 0; i < chapterList.size(); i++) {
				Chapter c = chapterList.get(i);
				// Glow and marks are cleared before recolouring, because getColorByKeyword only
				// sets overexpose and never lowers it.
				c.overexpose = 0;
				c.marked = false;
			}

			for (int row = 0; row < YSIZE; row++) { //rows
				for (int col = 0; col < XSIZE; col++) { //cols
					if (ix >= chapterList.size()) break;
					Chapter c = chapterList.get(ix);
					if (c == null)  break;

					c.iWidth = chapterWidth;
					c.iHeight = chapterHeight;
					c.location = new PVector(lrtX, lrtY);
					println(ix+" "+c.book + " " + c.chapterNumber);

					int[] colors = getColorsByKeyWords(keyword, c);

					// Two keywords also come back as a three-element array whose third value is 0,
					// so the chapter gets red and green with no blue.
					if (colors.length == 3)
						c.chapterColor = color(colors[0], colors[1], colors[2]);
					else if (colors.length == 3)
						c.chapterColor = color(colors[0], colors[1], 0);
					else if (colors.length == 1)
						c.chapterColor = color(colors[0], colors[0], colors[0]);
					lrtX += chapterWidth + 4;
					ix++;
				}
				lrtX = 50;
				lrtY += chapterHeight + 4;

			}
		}

		/**
		 * A single keyword returns one value, which becomes a grey of that brightness. When
		 * several keywords raise overexpose, the last one to do so wins.
		 */
		public int[] getColorsByKeyWords (String keyword, Chapter c){
			int[] colors = new int[3];
			
			String[] keys = split(keyword, ",");
			
			//Momentan nur CSV oder einfaches Wort
			
			if (keys.length == 3){
				Word word = words.getWord(keys[0]);
				colors[0] = getColorByKeyword(keys[0], c, word);

				word = words.getWord(keys[1]);
				colors[1] = getColorByKeyword(keys[1], c, word);

				word = words.getWord(keys[2]);
				colors[2] = getColorByKeyword(keys[2], c, word);
			} else if (keys.length == 2){
				Word word = words.getWord(keys[0]);
				colors[0] = getColorByKeyword(keys[0], c, word);

				word = words.getWord(keys[1]);
				colors[1] = getColorByKeyword(keys[1], c, word);

			} else {
				colors = new int[1];
				Word word = words.getWord(keys[0]);
				colors[0] = getColorByKeyword(keys[0], c, word);
			}
			
			return colors;
		}

		/**
		 * The channel is 255 minus the ratio of global to local count, so chapters holding a
		 * larger share of the word come out brighter. The global word is never null here, because
		 * every token added to a chapter is also added to the global Words.
		 */
		public int getColorByKeyword(String keyword, Chapter c, Word wordGlobal) {
			Word w = c.words.getWord(keyword);
			if (w == null)
				return 0;

			int k = 0;
			if (wordGlobal.count > 255) { //insgesamte Wortanzahl ueber 255
				// For counts above 255 the ratio is scaled by global/255. Example: global 1000 and
				// local 10 give (1000/10)/(1000/255) = 100/3 = 33 by integer division, so k = 222.
				k = (wordGlobal.count / w.count) / (wordGlobal.count / 255);
			}
			else if (w.count > 0) {  //Verhaeltnis globale zu lokaler Anzahl im Kapitel
				// Example: global 100 and local 1 give k = 100, so the channel becomes 155.
				k = wordGlobal.count / w.count;
			}

			k = 255 - k;
			if (k < 0)
				k = 0;
			
			//zu sehr herausstechende Farbe wird ueberbelichtet
			if (k>200){
				c.overexpose = k-200;
				k = 255; 
			}
			
			return k;
		}

		/**
		 * Each chapter draws at its own stored location, so the order of the two loops does not
		 * affect the picture.
		 */
		public void drawAllChapters() {
			int ix = 0;

			for (int x = 0; x < XSIZE; x++) { //cols
				for (int y = 0; y < YSIZE; y++) { //rows
					if (ix >= chapterList.size()) break;
					Chapter c = chapterList.get(ix);
					if (c == null)  break;

					c.draw();
					ix++;
				}
			}
		}

	}

	class Word {
		public String txt;
		public int count = 1;

		Word(String str, int c) {
			txt = str;
			count = c;
		}

		Word(String str) {
			txt = str;
		}
	}

	// The words of a chapter or of the whole Bible, each with its count.
	class Words {
		HashMap<String, Word> words = new HashMap<String, Word>();

		/**
		 * Returns null for a word never added.
		 */
		Word getWord(String txt) {
			return words.get(txt);
		}

		/**
		 * A new Word starts at count 1, and each repeat increments it.
		 */
		void add(String txt) {
			Word w = getWord(txt);
			if (w == null)
				words.put(txt, new Word(txt));
			else
				w.count++;
		}
	}

	// Reads the King James Version from the compressed SWORD module of Debian's package sword-text-kjv.
	class CompressedBible {
		String path = "/usr/share/sword/modules/texts/ztext/engKJV2006eb/";
		Words words = new Words();
		ArrayList<Chapter> chapterList = new ArrayList<Chapter>();

		CompressedBible() {
			readTestament("ot");
			readTestament("nt");
		}

		void readTestament(String testament) {
			// Each 12 bytes of the .bzs index give a zlib block of the .bzz file: offset, compressed
			// and uncompressed size. Block 0 is the module header, then one block a book.
			ByteBuffer index = ByteBuffer.wrap(loadBytes(path + testament + ".bzs")).order(ByteOrder.LITTLE_ENDIAN);
			byte[] blocks = loadBytes(path + testament + ".bzz");
			// Starting at 12 skips block 0, and each later block holds exactly one book.
			for (int i = 12; i < index.capacity(); i += 12) {
				// The buffer is sized to the uncompressed length from the index, so one inflate
				// call fills it.
				byte[] text = new byte[index.getInt(i + 8)];
				Inflater inflater = new Inflater();
				inflater.setInput(blocks, index.getInt(i), index.getInt(i + 4));
				try {
					inflater.inflate(text);
				} catch (DataFormatException e) {
					throw new RuntimeException(e);
				}
				// end releases the Inflater's native zlib memory, because a new one is created for
				// every block.
				inflater.end();
				readBook(new String(text, StandardCharsets.UTF_8));
			}
		}

		void readBook(String text) {
			// Group 1 of the match is the book's heading, which serves as the book name for all
			// its chapters.
			String book = match(text, "<milestone n=\"([^\"]*)\" type=\"x-usfm-h\"")[1];
			String[] chapters = split(text, "<chapter n=\"");
			// Element 0 is the text before the first chapter tag and is skipped.
			for (int i = 1; i < chapters.length; i++) {
				String s = chapters[i];
				// The chapter number is the digits up to the closing quote of the n attribute.
				Chapter c = new Chapter(book, parseInt(s.substring(0, s.indexOf('"'))));
				// Footnotes and markup are no part of the text; a tag may stand inside a word.
				s = s.substring(s.indexOf("/>") + 2).replaceAll("<note.*?</note>", "").replaceAll("<[^>]*>", "");
				// Every run of non-letters becomes a space, so numbers and punctuation never count
				// as words.
				String[] tokens = splitTokens(s.toLowerCase().replaceAll("\\P{L}+", " "));
				for (int j = 0; j < tokens.length; j++) {
					c.words.add(tokens[j]);
					words.add(tokens[j]);
				}
				chapterList.add(c);
			}
		}
	}

}
