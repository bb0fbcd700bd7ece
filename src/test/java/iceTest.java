/*
 * Runs the ice MIDlet in MicroEmulator's headless mode on a 96 by 65 device and checks it through
 * its iceCanvas. start waits until the canvas is current and gameMode is 2, and newGame then holds
 * key -7 until play runs in gameMode 5. Tests press keys on the canvas, poll its fields by
 * reflection with waitFor, and write straight into the arrays that map and objs return, because
 * these are the canvas's own arrays. tearDown sends -6 so the runner thread has ended before the
 * next test starts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet ice in MicroEmulator's headless mode and drives its canvas as the device
 * does. Fields are read, and set only where no key reaches a state in time, by reflection.
 */
public class iceTest
{	static
	{	// the file record store of the high-score test goes to a folder of its own
		try {
			// createTempDirectory needs the target folder to exist already, and a static
			// initializer cannot throw a checked exception, so any failure is rethrown unchecked.
			System.setProperty("user.home",Files.createTempDirectory(Paths.get("target"),"home").toString());
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}

	/**
	 * Compared with pixel, which masks off the alpha byte.
	 */
	private static final int BLACK = 0, WHITE = 0xffffff;

	private MIDlet midlet;
	private iceCanvas canvas;

	/**
	 * The rms argument is "memory" or "file", and the high-score test uses "file" so that scores
	 * outlive a restart.
	 */
	private void start(String rms) throws Exception
	{	Headless.main(new String[] {"--usesystemclassloader","--resizableDevice","96","65","--rms",rms,"ice"});
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof iceCanvas);
		canvas = (iceCanvas)Display.getDisplay(midlet).getCurrent();
		waitFor(() -> num("gameMode")==2);
	}

	/**
	 * The runner is kept before canvas is cleared, so tearDown does not exit a second time; the
	 * thread then gets up to 30 s to end.
	 */
	private void exit() throws Exception
	{	Thread runner = canvas.runner;
		canvas.keyPressed(-6);
		canvas = null;
		runner.join(30000);
		assertFalse(runner.isAlive());
	}

	@After
	public void tearDown() throws Exception
	{	if (canvas!=null) exit();
	}

	private void newGame(String rms) throws Exception
	{	start(rms);
		// Holding -7 leaves gameMode 2, and the next wait reaches 5, the mode in which keys move
		// the penguin.
		hold(-7,() -> num("gameMode")!=2);
		waitFor(() -> num("gameMode")==5);
	}

	/** Stops new flames and takes away those on the maze. */
	private void noFlames() throws Exception
	{	set("maxFlames",0);
		// Type 6 marks a flame, as the initiateObject calls below show, and type 0 empties the
		// slot.
		for (iceObject o : objs())
			if (o.type==6) o.type=0;
	}

	/** Ends the game with this score: a flame comes up at the penguin while no life is spare. */
	private void gameOver(int score) throws Exception
	{	noFlames();
		set("score",score);
		set("lives",0);
		// The penguin starts in cell 13 at x 12, so this flame appears in cell 25, the cell just
		// below it.
		canvas.initiateObject(12,24,25,0,6,9);
		waitFor(() -> num("gameMode")==7);
	}

	/**
	 * The key stays down until the state is reached, so one hold can move the penguin more than
	 * one cell.
	 */
	private void hold(int key, Callable<Boolean> until) throws Exception
	{	canvas.keyPressed(key);
		waitFor(until);
		canvas.keyReleased(key);
	}

	/**
	 * counter advances once per frame, so this waits for n frames from now.
	 */
	private void frames(int n) throws Exception
	{	int from = num("counter");
		waitFor(() -> num("counter")>=from+n);
	}

	/**
	 * Polls every millisecond and fails once 60 s have passed.
	 */
	private static void waitFor(Callable<Boolean> state) throws Exception
	{	for (long end=System.currentTimeMillis()+60000;!state.call();Thread.sleep(1))
			assertTrue("state not reached",System.currentTimeMillis()<end);
	}

	private Object get(String name) throws Exception
	{	Field f = iceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	private void set(String name, Object value) throws Exception
	{	Field f = iceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas,value);
	}

	private int num(String name) throws Exception
	{	return (Integer)get(name);
	}

	private int[] map() throws Exception
	{	return (int[])get("map");
	}

	private iceObject[] objs() throws Exception
	{	return (iceObject[])get("objs");
	}

	private String row(int j) throws Exception
	{	return new String((char[])get("highchars"),j*11,11);
	}

	private int pixel(int x, int y) throws Exception
	{	int[] rgb = new int[1];
		((Image)get("background")).getRGB(rgb,0,1,x,y,1,1);
		return rgb[0]&0xffffff;
	}

	/** How many cells of the level hold this value, and how many of those the penguin reaches. */
	private static int[] count(int[] map, int value)
	{	int[] n = new int[2];
		// The level is a 12 by 12 grid, and the fill starts from cell 13 (row 1, column 1) through
		// cells below 3. Steps of 12 change the row and steps of 1 the column. No bounds are
		// checked, so the border cells must hold 3 or more.
		boolean[] seen = new boolean[144];
		int[] queue = new int[144];
		int head = 0, tail = 0;
		seen[queue[tail++] = 13] = true;
		while (head<tail)
		{	int cell = queue[head++];
			for (int step : new int[] {-12,12,-1,1})
				if (map[cell+step]<3&&!seen[cell+step])
					seen[queue[tail++] = cell+step] = true;
		}
		// Only inside cells count, columns 1 to 10 of rows 1 to 10: cell 25 counts, cells 12 and
		// 132 do not.
		for (int cell=0;cell<144;cell++)
			if (cell%12>0&&cell%12<11&&cell>12&&cell<132&&map[cell]==value)
			{	n[0]++;
				if (seen[cell]) n[1]++;
			}
		return n;
	}

	@Test
	public void startShowsIntroThenHelpPagesThenHighscores() throws Exception
	{	start("memory");
		// All six rows start as score 00000 with a blank name of three dots.
		for (int j=0;j<6;j++)
			assertEquals("00000   ...",row(j));
		assertEquals(WHITE,pixel(10,5));	// the logo
		waitFor(() -> num("helpCount")==1);
		set("helpCount",6);
		waitFor(() -> num("helpCount")==7&&pixel(10,5)==BLACK);
		waitFor(() -> num("helpCount")==0&&pixel(10,5)==WHITE);
		assertEquals(2,num("gameMode"));
	}

	@Test
	public void leftSoftKeyEndsMidletAndItsThread() throws Exception
	{	start("memory");
		exit();
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void rightSoftKeyStartsLevelOneDrawnFromCentre() throws Exception
	{	newGame("memory");
		assertEquals(0,num("score"));
		assertEquals(2,num("lives"));
		assertEquals(1,num("level"));
		assertEquals(102,num("showW"));
		// Five coins, and the penguin can reach all five.
		assertArrayEquals(new int[] {5,5},count(map(),2));
	}

	@Test
	public void keysWalkPenguinUntilWallAndViewFollows() throws Exception
	{	newGame("memory");
		noFlames();
		int[] map = map();
		iceObject pete = objs()[0];
		// This opens row 1 from cell 14 to 17 and column 5 down to cell 53. The wall at 18 stops
		// the walk right at cell 17 (x 60 is 5 × 12), and the wall at 65 stops the walk down at y
		// 48.
		map[14] = map[15] = map[16] = map[17] = map[29] = map[41] = map[53] = 0;
		map[18] = map[65] = 3;
		hold(54,() -> pete.x==60);
		canvas.keyPressed(54);
		// With the key held 8 more frames, the penguin must stay against the wall.
		frames(8);
		canvas.keyReleased(54);
		assertEquals(60,pete.x);
		assertEquals(17,pete.pos);
		hold(-2,() -> num("mapY")==-24);
		assertEquals(48,pete.y);
		assertEquals(-18,num("mapX"));
	}

	@Test
	public void pushedBlockSlidesAndBlockedBlocksCrumble() throws Exception
	{	newGame("memory");
		noFlames();
		int[] map = map();
		map[14] = 1;
		map[15] = map[16] = map[17] = 0;
		map[18] = 3;
		// The block pushed from 14 slides until the wall at 18 stops it in 17.
		hold(54,() -> map[14]==0);
		waitFor(() -> map[17]==1);
		assertEquals(0,map[16]);
		// A block pushed down against the wall at 37 crumbles for 5 points; one holding a coin
		// (value 2) gives 100 more and a coin.
		map[25] = 1;
		map[37] = 3;
		hold(56,() -> map[25]==3);
		waitFor(() -> num("score")==5);
		assertEquals(0,map[25]);
		map[25] = 2;
		hold(56,() -> map[25]==3);
		waitFor(() -> num("score")==105);
		assertEquals(0,map[25]);
		assertEquals(1,num("coins"));
	}

	@Test
	public void flamesEnterAwaySnuffedByBlocksAndKillPenguin() throws Exception
	{	newGame("memory");
		iceObject[] objs = objs();
		iceObject pete = objs[0];
		waitFor(() -> objs[1].type==6);
		assertTrue(objs[1].x>110);	// from the right, away from the penguin at x 12
		frames(40);
		assertEquals(0,objs[2].type);	// one flame at once on level 1
		noFlames();
		int[] map = map();
		map[14] = 1;
		map[15] = map[16] = map[17] = 0;
		map[18] = 3;
		// The flame sits in cell 16, in the sliding block's path, and snuffing it gives 50 points.
		canvas.initiateObject(48,12,16,0,6,9);
		hold(54,() -> map[14]==0);
		waitFor(() -> num("score")==50);
		canvas.initiateObject(12,24,25,0,6,9);
		waitFor(() -> pete.type==9);
		waitFor(() -> pete.type==1);
		assertEquals(1,num("lives"));
		assertEquals(9,num("lifeW"));
		gameOver(50);
	}

	@Test
	public void fifthCoinShowsNextLevelAndItsMaze() throws Exception
	{	newGame("memory");
		noFlames();
		int[] map = map();
		set("coins",4);
		map[14] = 2;
		map[15] = 3;
		hold(54,() -> map[14]==3);
		waitFor(() -> num("gameMode")==11);
		assertEquals("LEVEL 02",new String((char[])get("levelChars")));
		// two flame icons, at x 34 and 50
		assertArrayEquals(new int[] {BLACK,WHITE,BLACK,WHITE,BLACK},
				new int[] {pixel(30,40),pixel(40,40),pixel(48,40),pixel(56,40),pixel(66,40)});
		waitFor(() -> num("gameMode")==5);
		// Level 2 has 25 blocks, all 5 coins reachable and 7 inner walls.
		assertEquals(25,count(map,1)[0]);
		assertEquals(5,count(map,2)[1]);
		assertEquals(7,count(map,3)[0]);
		assertEquals(100,num("score"));
		assertEquals(2,num("lives"));
	}

	@Test
	public void highScoreNameIsStoredAndReadAtNextStart() throws Exception
	{	newGame("file");
		gameOver(1234);
		waitFor(() -> num("gameMode")==9&&(Boolean)get("acceptKey"));
		// Key 54 moves the name cursor to column 9, the middle letter, and key 50 changes it.
		hold(54,() -> num("highx")==9);
		hold(50,() -> row(0).charAt(9)!='.');
		String first = row(0);
		assertTrue(first.matches("01234   \\.[A-Z]\\."));
		hold(-7,() -> num("gameMode")==2);
		exit();
		// a higher score goes above it, and the one stored record is replaced
		newGame("file");
		assertEquals(first,row(0));
		assertEquals(1234,((int[])get("highscores"))[0]);
		gameOver(2000);
		waitFor(() -> num("gameMode")==9);
		hold(-7,() -> num("gameMode")==2);
		exit();
		start("file");
		assertEquals("02000   ...",row(0));
		assertEquals(first,row(1));
		assertEquals("00000   ...",row(2));
		// The two games leave a single record, so the store keeps the whole table in one record.
		assertEquals(1,RecordStore.openRecordStore("iceHigh",false).getNumRecords());
	}

	@Test
	public void levelWithCoinsShutInIsMadeAgain() throws Exception
	{	start("memory");
		set("level",9);
		// Loads the level 9 settings that prepareLevel uses.
		canvas.getLevelParameters();
		// on level 9 the first try of seed 43 shuts in the start cell, that of 318 one coin
		for (long seed : new long[] {43,318})
		{	((Random)get("rnd")).setSeed(seed);
			canvas.prepareLevel();
			assertArrayEquals(new int[] {5,5},count(map(),2));
			assertEquals(10,count(map(),3)[0]);
		}
	}

	@Test
	public void nameLettersCycleThroughDotAndAToZ() throws Exception
	{	newGame("memory");
		gameOver(10);
		waitFor(() -> num("gameMode")==9);
		char[] chars = (char[])get("highchars");
		// Column 8 is the first name letter, after five digits and three spaces.
		int cell = num("highpos")*11+8;
		// Each step gives the letter before, the key and the letter after: key 50 goes from Z to
		// the dot and on to A, and key 56 goes back.
		char[][] steps = {{'Z',50,'.'},{'.',50,'A'},{'A',56,'.'},{'.',56,'Z'}};
		for (char[] step : steps)
		{	chars[cell] = step[0];
			hold(step[1],() -> chars[cell]!=step[0]);
			assertEquals(step[2],chars[cell]);
		}
	}
}
