/*
 * Runs a block-pushing maze game on a full-screen canvas. A background thread ticks about every 75
 * ms and advances a state machine held in gameMode. Each tick draws into an offscreen background
 * image, which paint copies to the screen. Sprite frames, font glyph columns and life icons come
 * from three length-prefixed byte resources loaded in the constructor. The level is a 12x12 map
 * array mirrored into the 144x144 maze image, and ten iceObject slots hold the penguin, sliding
 * and crushed blocks and flames. Key handlers only set lastKey, which the loop polls, and the high
 * score table lives as 11-character rows in highchars and a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * gameMode values: 1 builds the intro, 2 cycles help pages, 3 builds a level, 4 reveals it from
 * the centre, 5 is play, 6 shows game over, 7 checks the high score table, 8 wipes to the next
 * level, 9 is name entry and 11 pauses on the level banner.
 */
class iceCanvas extends FullCanvas implements Runnable
{  	private int gameMode=1,
				width,
				height,
				counter,
				helpCount;
					
	/**
	 * The midlet; it is used only to request exit on key code -6.
	 */
	private final ice owner;
	/**
	 * background is the frame copied to the screen by paint; maze holds the level at 12 pixels per
	 * map cell.
	 */
	private Image background,
				  maze;
	private DirectGraphics bgDirect,
						   mazeDirect;
	private Graphics bgGraphics,
					 mazeGraphics;
	
	Thread runner;
	
	private Random rnd = new Random();
	
	/**
	 * Sprite frames are read from imdata at frame*144 with a scan width of 12, so frame n starts
	 * at n*144; textbuf collects the glyph columns of one string.
	 */
	private byte[] 
				   imdata,
				   immask,
				   chardata,
				   textbuf = new byte[28*7];
	
	/**
	 * Indexed by character code minus 32, this gives the first glyph column in chardata; for
	 * example 'A' (65) gives index 33 and base 85.
	 */
	private final int [] charbase = {213,0,0,0,0,0,0,0,0,0,0,0,217,210,207,0,0,8,16,24,32,40,48,56,
								     64,72,0,0,225,0,220,0,80,85,90,95,99,104,108,112,117,122,125,
								     130,135,139,145,150,155,160,165,170,175,179,184,188,194,198,202};

	/**
	 * Column count per glyph, indexed like charbase; 'A' is 5 wide, so it uses columns 85 to 89,
	 * and each digit is 8 wide starting at digit*8.
	 */
	private final int [] charwidth = {4,0,0,0,0,0,0,0,0,0,0,0,3,4,3,0,8,8,8,8,8,8,8,8,
								  8,8,0,0,5,0,5,0,5,5,5,4,5,4,4,5,5,3,5,5,4,6,5,5,
								  5,5,5,5,4,5,4,6,4,4,5};

	/**
	 * Indexed by map value 1 to 3; 2880 is 20*144 and 3888 is 27*144, the same frames the sliding
	 * blocks of map values 1 and 2 are drawn with.
	 */
	private final int [] blockpointer = {0,2880,3888,2736};
	
	/**
	 * The last two characters are overwritten with the level number before the banner is drawn.
	 */
	private char [] levelChars = {'L','E','V','E','L',' ','0','1'};
					
	private final String [] infoStrings = {"BY ALEX SAMPLE","<EXIT","START>",
								"GAME OVER","HIGHSCORES","DONE>"};

	private final String [] helpStrings = {"YOU CONTROL","PIXEL PETE,","THE PENGUIN.",
						 "MOVE BLOCKS","BY WALKING","AGAINST THEM.",
					     "OR CRUSH","THEM AGAINST","OTHER BLOCKS.",
						 "WATCH OUT","FOR THE","EVIL FLAMES.",
						 "SNUFF THEM","WITH ICE.","COLLECT ALL",
						 "FIVE GOLD","COINS ...","TO GET TO","THE NEXT","LEVEL."};
	
	/**
	 * scorehold has 40 columns for five 8-column digits; lifehold has a blank column and then two
	 * 8-column icons, and lifeW clips them, so 17 shows two, 9 shows one and 1 shows none.
	 */
	private byte [] scorehold = new byte [8*5],
					scoremask = new byte [8*5],
					lifehold = new byte [17],
					lifemask = new byte [17];

	private int lifeW,
				maxFlames,
				flames,
				highscores[] = new int [9],
				highpos, highx;
 
	private boolean acceptKey;

	/**
	 * Seven rows of 11 characters: five score digits, three spaces and a three-character name at
	 * positions 8 to 10; rows 0 to 5 are shown and stored, and row 6 is scratch space for
	 * inserting a new score.
	 */
	private char [] highchars = new char [11*7];
	
 	private int scratchI,scratchJ,scratchK,
   				spriteCount,
				scX=16,scY=16 ;
	
 	private int coins=0,
   				lives=0,
   				showW=0, showH=0;
   	
   	/**
   	 * map cell index is column+12*row; 0 is empty, 1 and 2 are movable blocks (crushing a 2 yields
   	 * a coin) and 3 is solid. offsets, dx and dy are indexed by direction: 1 up, 2 down, 3 left, 4
   	 * right, with 0 meaning still.
   	 */
   	private int mapX, mapY,
   				map[] = new int [12*12],
   				cyclic [] = {0,1,2,1},
   				blockNum[] = {0,27,5,6};
   	
   	private iceObject objs []= new iceObject [10];
   	
   	private int
   				score=0,
   				level=0, offsets[] = {0,-12,12,-1,1},
   				dx[] = {0,0,0,-1,1},
   				dy[] = {0,-1,1,0,0};
   				
   	/**
   	 * Indexed by direction, so the key that moves in direction d is motionKeys[d].
   	 */
   	private int lastKey=0,
   				motionKeys[] = {0,KEY_NUM2,KEY_NUM8,KEY_NUM4,KEY_NUM6};

	private RecordStore rs;
	
	private Sound beep1,beep2,beep3;

	/**
	 * Reads a big-endian two-byte length; for example, bytes 1 and 44 give 300.
	 */
	int readLength(InputStream is) throws IOException{
		return 256*is.read() + is.read();
	}

	public iceCanvas(ice midlet)
	{	owner=midlet;
		InputStream is;
		width = getWidth();
		height = getHeight();
		background = Image.createImage(width,height);
		bgGraphics = background.getGraphics();
		bgDirect = DirectUtils.getDirectGraphics(bgGraphics);
		
		// 144 pixels is 12 map cells of 12 pixels each.
		maze = Image.createImage(144,144);
		mazeGraphics = maze.getGraphics();
		mazeDirect = DirectUtils.getDirectGraphics(mazeGraphics);

		try {
			is = this.getClass().getResourceAsStream("imdata.bit");
			imdata = new byte [readLength(is)];
			for (int i=0;i<imdata.length;i++)
				imdata[i]=(byte)is.read();
			is.close();

			is = this.getClass().getResourceAsStream("immask.bit");
			immask = new byte [readLength(is)];
			for (int i=0;i<immask.length;i++)
				immask[i]=(byte)is.read();
			is.close();

			is = this.getClass().getResourceAsStream("chardata.bit");
			chardata = new byte [readLength(is)];
			for (int i=0;i<chardata.length;i++)
				chardata[i]=(byte)is.read();
			is.close();
		}
		catch(Exception e) {};
				
		rnd.setSeed(System.currentTimeMillis());
			
		for (int i=0;i<10;i++) objs[i] = new iceObject();

		// life icons are taken from the end of the character data
		int i1 = 0;
		lifehold[i1] = 0;
		lifemask[i1++] = 0;
		for (int i=0;i<8;i++) {
			lifehold[i1] = chardata[chardata.length-17+i1];
			lifehold[i1+8] = lifehold[i1];
			lifemask[i1] = chardata[chardata.length-9+i1];
			lifemask[i1+8] = lifemask[i1++];
		}				
			
		loadHighscores();

		beep1 = new Sound(1000,150);
		beep2 = new Sound(500,250);
		beep3 = new Sound(220,700);

		// The thread is started last so that run sees every buffer and table already filled.
		runner = new Thread(this);
		runner.start();
	}

	/**
	 * Takes the lowest slot whose type is 0, so after all slots are cleared the first object
	 * created, the penguin, lands in slot 0, which the flame and camera code rely on.
	 */
	void initiateObject( int x1, int y1, int position, int direction, int type, int shape)
	{
		int i2=0;
		while (objs[i2].type>0) i2++;	// find a free slot
		objs[i2].x=x1;
		objs[i2].y=y1;
		objs[i2].pos=position;
		objs[i2].dir=direction;
		objs[i2].type=type;
		objs[i2].look=shape;
	}

	/**
	 * Concatenates the glyph columns of each character into textbuf and draws the result as one
	 * block count2 columns wide and 8 high.
	 */
	void drawString(String s, int x1, int y1, DirectGraphics g1)
	{	int count2,b2,len,curC,cp;
		count2=0;
		len=s.length();		// notice no behond-the-edge safety check !!!
		for (int count1=0;count1<len;count1++)
		{	curC=s.charAt(count1)-32;
			cp=charbase[curC];
			for (b2=0;b2<charwidth[curC];b2++)
				textbuf[count2++]=chardata[cp++];
		}
		g1.drawPixels(textbuf,null,0,count2,x1,y1,count2,8,0,0xffffffff);
	}
	
	/**
	 * Setting gameMode to 2 makes the loop start cycling help pages from page 0.
	 */
	void prepareIntro ()
	{
		bgGraphics.setColor(0);
		bgGraphics.fillRect(0,0,width,height);
		bgDirect.drawPixels(imdata,null,96*51,90,3,1,90,26,0,1);
		drawString(infoStrings[0],15,27,bgDirect);
		drawString(infoStrings[1],1,58,bgDirect);
		drawString(infoStrings[2],68,58,bgDirect);
		drawHelp(0);
		lastKey=0;
		helpCount=0;
		gameMode=2;
	}

	/**
	 * gameMode 3 makes the next tick build level 1.
	 */
	void prepareGame ()
	{
		score=0;
		lives=2;
		level=1;
		lifeW=17;
		buildScore();
		getLevelParameters();
		gameMode=3;
	}

	/**
	 * Writes digits from least significant, starting at columns 32-39 and stepping back 8 columns
	 * each time; for example, 1250 fills the slots from right to left with 0, 5, 2, 1, 0. The
	 * masks sit 230 columns after the digit data.
	 */
	void buildScore()
	{	int digitBase,count1,score1=score;
		for (int pos=32,digit=0;digit<5;digit++)
		{	digitBase=(score1%10)<<3;
			for (count1=0;count1<8;count1++)
			{	scoremask[pos]=chardata[count1+digitBase+230];
				scorehold[pos++]=chardata[count1+digitBase];
			}
			pos-=16;
			score1/=10;
		}
	}
	
	/**
	 * Pages 0-6 show icons and text, page 7 shows the high scores and page 8 calls prepareIntro,
	 * which resets helpCount so the cycle repeats.
	 */
	void drawHelp(int step)
	{	bgGraphics.setColor(0);
		bgGraphics.fillRect(0,35,width,23);
		switch (step)
		{	case 0:
				bgDirect.drawPixels(imdata,null, 96*9,12,15,40,12,12,0,1);				
				drawString(helpStrings[0],36,36,bgDirect);
				drawString(helpStrings[1],36,42,bgDirect);
				drawString(helpStrings[2],36,48,bgDirect);
				break;
			case 1:
				bgDirect.drawPixels(imdata,null, 30*96,12,5,40,12,12,0,1);				
				bgDirect.drawPixels(imdata,null, 720,12,17,40,12,12,0,1);				
				drawString(helpStrings[3],36,36,bgDirect);
				drawString(helpStrings[4],36,42,bgDirect);
				drawString(helpStrings[5],36,48,bgDirect);
				break;
			case 2:
				bgDirect.drawPixels(imdata,null, 96*30,12,1,40,12,12,0,1);
				bgDirect.drawPixels(imdata,null, 96*33,12,13,40,12,12,0,1);				
				bgDirect.drawPixels(imdata,null, 720,12,25,40,12,12,0,1);				
				drawString(helpStrings[6],39,36,bgDirect);
				drawString(helpStrings[7],39,42,bgDirect);
				drawString(helpStrings[8],39,48,bgDirect);
				break;
			case 3:
				bgDirect.drawPixels(imdata,null, 15*96,12,15,40,12,12,0,1);
				drawString(helpStrings[9],36,36,bgDirect);
				drawString(helpStrings[10],36,42,bgDirect);
				drawString(helpStrings[11],36,48,bgDirect);
				break;
			case 4:
				bgDirect.drawPixels(imdata,null, 15*96,12,1,40,12,12,0,1);
				bgDirect.drawPixels(imdata,null, 96*30,12,9,40,12,12,0,1);				
				bgDirect.drawPixels(imdata,null, 720,12,28,40,12,12,0,1);				
				drawString(helpStrings[12],45,39,bgDirect);
				drawString(helpStrings[13],45,45,bgDirect);
				break;
			case 5:
				bgDirect.drawPixels(imdata,null, 96*9,12,5,40,12,12,0,1);				
				bgDirect.drawPixels(imdata,null, 3888,12,17,40,12,12,0,1);				
				drawString(helpStrings[14],36,36,bgDirect);
				drawString(helpStrings[15],36,42,bgDirect);
				drawString(helpStrings[16],36,48,bgDirect);
				break;
			case 6:
				bgDirect.drawPixels(imdata,null, 12*96,12,15,40,12,12,0,1);				
				drawString(helpStrings[17],36,36,bgDirect);
				drawString(helpStrings[18],36,42,bgDirect);
				drawString(helpStrings[19],36,48,bgDirect);
				break;
			case 7:
				drawHighscores();
				break;
			case 8:
				prepareIntro();
				break;
		}
	}
	
	/**
	 * For example, level 5 gets 3 flames, 23 plain blocks and 8 inner walls; the count of coin
	 * blocks in blockNum[2] stays 5.
	 */
	void getLevelParameters()
	{
		if (level==1)
		{	maxFlames=1;
			blockNum[1]=27;
			blockNum[3]=6;
		}
		else if (level<4)
		{	maxFlames=2;
			blockNum[1]=25;
			blockNum[3]=7;
		}
		else if (level<6)
		{	maxFlames=3;
			blockNum[1]=23;
			blockNum[3]=8;
		}
		else if (level<9)
		{	maxFlames=4;
			blockNum[1]=21;
			blockNum[3]=9;
		}
		else
		{	maxFlames=5;
			blockNum[1]=19;
			blockNum[3]=10;
		}
	}
	
	public void run() 
	{
		try {
		for (;;)
		{
			// Start time of this tick, used at the end to pad the tick to 75 ms.
			long timer = System.currentTimeMillis();
			counter++;
			switch (gameMode)	// game logic
			{
				case 1:
					prepareIntro();
					break;
				case 2:
					// Advances one help page every 32 ticks.
					if ((counter&31)==0)
					{
						helpCount++;
						drawHelp(helpCount);
					}
					if (lastKey==-7)
					{	prepareGame();
					}
					break;
				// Places the penguin at pixel 12,12, which is cell 13 (1+12*1).
				case 3:	// build level
					flames=0;
					coins=0;
					prepareLevel();

					mapX=-8;
					mapY=-8;

					for (int i=0;i<10;i++)
						objs[i].type=0;

					initiateObject(12,12,13,0,1,2);

					showW=width;
					showH=height;
					// Shrinks both sides in 6-pixel steps until one is 6 or less; for a 96x65
					// canvas this gives 36x5, and case 4 then grows it back by 6 each tick.
					while (showW>6&&showH>6)
					{	showW-=6;
						showH-=6;
					}
					gameMode=4;
					break;
				case 4:	// paint level in center
					// Copies only the centre rectangle of the maze each tick, so the level appears
					// to open outward until showW passes width.
					bgGraphics.setClip((width-showW)/2,(height-showH)/2,showW,showH);
					bgGraphics.drawImage(maze,mapX,mapY,20);
					showW+=6;
					showH+=6;
					if (showW>width)
						gameMode=5;
					break;
				case 5: // gameplay
					// Every 16 ticks, while under maxFlames, a flame enters from the border column
					// away from the penguin. Cell 23 is the right edge heading left and cell 12
					// the left edge heading right, and the row is picked at random from 1 to 8. It
					// moves down one row until the inner neighbour is empty, and gives up at 122
					// or beyond.
					if ((counter&15)==0&&flames<maxFlames)
					{	int flamePos=objs[0].x<80?23:12,direction=objs[0].x<80?3:4;
						flamePos+=12*(rnd.nextInt()&7);
						while (flamePos<122&&map[flamePos+offsets[direction]]>0)
							flamePos+=12;
						if (flamePos<122)
						{	initiateObject(12*(flamePos%12),12*(flamePos/12),flamePos,direction,6,9);
							flames++;
						}
					}
					for (int i=0;i<10;i++)
					{	switch (objs[i].type)
						{	case 1: // penguin
								if (objs[i].x%12+objs[i].y%12==0)
								{	objs[i].dir=0;
									for (scratchI=1;scratchI<5;scratchI++)
									{	if (lastKey==motionKeys[scratchI])
										{	scratchJ=objs[i].pos+offsets[scratchI];
											if (map[scratchJ]==0)
											{	objs[i].dir=scratchI;
												objs[i].pos+=offsets[scratchI];
											}
											else if (map[scratchJ]<3)	// movable block
											{	if (map[scratchJ+offsets[scratchI]]==0)	// free space beyond movable block
												{	initiateObject(objs[i].x+12*dx[scratchI],objs[i].y+12*dy[scratchI],
																objs[i].pos+offsets[scratchI],scratchI,
																map[scratchJ]==1?2:3,map[scratchJ]==1?20:27);
													map[scratchJ]=0;
													mazeGraphics.setColor(0);
													mazeGraphics.fillRect(objs[i].x+12*dx[scratchI],objs[i].y+12*dy[scratchI],12,12);
												}
												else	// occupied space beyond movable block
												{	initiateObject(objs[i].x+12*dx[scratchI],objs[i].y+12*dy[scratchI],
																objs[i].pos+offsets[scratchI],0,
																map[scratchJ]==1?4:5,map[scratchJ]==1?20:27);
													map[scratchJ]=0;
													mazeGraphics.setColor(0);
													mazeGraphics.fillRect(objs[i].x+12*dx[scratchI],objs[i].y+12*dy[scratchI],12,12);
													// The crushed cell stays solid until the crumble
													// animation in case 4/5 clears it.
													map[scratchJ]=3;
												}
											}
										}
									}
								}
								if (objs[i].dir>0)
								{	objs[i].x+=3*dx[objs[i].dir];
									objs[i].y+=3*dy[objs[i].dir];
									objs[i].look=objs[i].dir*2-2+(counter&1);
								}
								// Centres the view on the penguin and clamps the maze offset to
								// -39..-8 horizontally and -70..-8 vertically.
								mapX=42-objs[i].x;
								mapY=24-objs[i].y;
								if (mapX>-8) mapX=-8;
								else if (mapX<-39) mapX=-39;
								if (mapY>-8) mapY=-8;
								else if (mapY<-70) mapY=-70;
								if (coins==5)
								{	flames=50;
									for (int i1=0;i1<10;i1++)
										if (objs[i1].type==6) objs[i1].type=0;
									objs[i].type=10;
									counter=0;
								}
								break;
							case 2: // movable blocks
							case 3:
								// Sliding blocks move 6 pixels per tick, so they cross a cell in 2
								// ticks, and any flame in slots 1-9 overlapping by less than 11
								// pixels is snuffed for 50 points.
								objs[i].x+=6*dx[objs[i].dir];
								objs[i].y+=6*dy[objs[i].dir];
								for (int count2=1;count2<10;count2++)
								{	if (objs[count2].type==6&&objs[count2].x<objs[i].x+11&&objs[i].x<objs[count2].x+11&&objs[count2].y<objs[i].y+11&&objs[i].y<objs[count2].y+11)
									{	score+=50;
										buildScore();
										beep2.play(1);
										objs[count2].type=8;
										objs[count2].temp=0;
									}
								}
								if ((objs[i].x%12)+(objs[i].y%12)==0)
								{
									objs[i].pos += offsets[objs[i].dir];
									// When the next cell is solid the block stops, writes its map
									// value (type-1) back and is drawn into the maze, and its slot
									// is freed.
									if (map[objs[i].pos+offsets[objs[i].dir]]>0)
									{	map[objs[i].pos]=objs[i].type-1;
										mazeDirect.drawPixels(imdata,null,objs[i].look*12*12,12,objs[i].x,objs[i].y,12,12,0,1);
										objs[i].type=0;
									}
								}
								break;
							case 4: // crushed blocks
							case 5:
								objs[i].look++;
								// The crumble runs 7 frames, 20 to 27 or 27 to 34, and then frees
								// the cell; a coin block adds a coin and 100 points, a plain one
								// 5.
								if (objs[i].look==27||objs[i].look==34)
								{	map[objs[i].pos]=0;
									if (objs[i].type==5)
									{	beep1.play(1);
										coins++;
										score+=100;
										buildScore();
									}
									else
									{	score+=5;
										buildScore();
									}
									objs[i].type=0;
								}
								break;
							case 6: // flames
								// Flames move 2 pixels per tick, so 6 ticks per cell.
								objs[i].look = 9 + cyclic[counter&3];
								objs[i].x+=2*dx[objs[i].dir];
								objs[i].y+=2*dy[objs[i].dir];
								if ((objs[i].x%12)+(objs[i].y%12)==0)
								{	objs[i].pos += offsets[objs[i].dir];
									// A stopped flame always turns at random; a moving one turns
									// on ticks whose counter has bits 1-3 clear.
									if (objs[i].dir==0||(counter&14)==0)
										objs[i].dir=1+(rnd.nextInt()&3);
									// A flame within 10 pixels of the penguin's column or row
									// turns toward it, and if the chosen next cell is not empty it
									// stops.
									if (objs[i].x<objs[0].x+10&&objs[i].x>objs[0].x-10)
									{	if (objs[i].y<objs[0].y)
											objs[i].dir=2;
										else
											objs[i].dir=1;
									}
									else if (objs[i].y<objs[0].y+10&&objs[i].y>objs[0].y-10)
									{	if (objs[0].x>objs[i].x)
											objs[i].dir=4;
										else
											objs[i].dir=3;
									}
									if (map[objs[i].pos + offsets[objs[i].dir]]>0)
										objs[i].dir=0;
								}
								// Contact within 8 pixels kills the penguin; flames=50 stops new
								// flames and counter restarts the death timing.
								if (objs[i].x<objs[0].x+8&&objs[i].x>objs[0].x-8&&objs[i].y<objs[0].y+8&&objs[i].y>objs[0].y-8)
								{	objs[0].type=9;
									objs[0].look=14;
									counter=0;
									flames=50;
									for (int i2=1;i2<10;i2++)
										if (objs[i2].type==6) objs[i2].type=0;
									beep3.play(1);
								}
								break;
							case 8: // flame death
								objs[i].look=12+(counter&1);
								// The flame death frames last 11 ticks before the slot is freed
								// and the flame count drops.
								objs[i].temp++;
								if (objs[i].temp>10)
								{	objs[i].type=0;
									flames--;
								}
								break;
							case 9: // penguin death
								if (objs[i].look<18)
									objs[i].look++;
								// After 30 ticks a life is used; a negative lives count ends the
								// game, otherwise one life icon is hidden and flames=0 lets
								// spawning resume.
								if (counter>30)
								{	lives--;
									if (lives<0)
										gameMode=6;
									else
									{	lifeW-=8;
										flames=0;
										objs[i].type=1;
										objs[i].look=2;
									}
								}
								break;
							case 10: // next level gfx
								objs[i].look=2+(counter&1)*6;
								// After 33 ticks the centre-out clearing wipe is set up the same
								// way as the level reveal.
								if (counter>33)
								{	showW=width;
									showH=height;
									while (showW>6&&showH>6)
									{	showW-=6;
										showH-=6;
									}
									gameMode=8;
								}
								break;
						}
					}
					// paint screen
					bgGraphics.drawImage(maze,mapX,mapY,20);
					// Slot order is draw order, so later slots appear over earlier ones.
					for (int screenCount=0;screenCount<10;screenCount++)
					{	if (objs[screenCount].type>0)
						{	if (objs[screenCount].look>13)	// effect frames are drawn without mask
								bgDirect.drawPixels(imdata,null,
								12*12*objs[screenCount].look,12,objs[screenCount].x+mapX,objs[screenCount].y+mapY,12,12,0,1);
							else
								bgDirect.drawPixels(imdata,immask,
								12*12*objs[screenCount].look,12,objs[screenCount].x+mapX,objs[screenCount].y+mapY,12,12,0,1);
						}
					}
 
					// The score is drawn at the top left and the life icons at x 78.
					bgDirect.drawPixels(scorehold,scoremask,0,40,0,0,40,8,0,0xffffffff);
					bgDirect.drawPixels(lifehold,lifemask,0,lifeW,78,0,lifeW,8,0,0xffffffff);
 
					break;
				case 6:
					bgGraphics.setColor(0);
					bgGraphics.fillRect(23,26,48,13);
					drawString(infoStrings[3],27,29,bgDirect);
					counter=0;
					gameMode=7;
					break;
				case 7:
					if (counter>50)
					{
						// A score above the sixth entry is placed in scratch row 6 and bubbled up,
						// moving each lower row's text down. For example, with the table
						// 500,400,300,200,100,0 a score of 250 ends in row 3.
						if (score>highscores[5])
						{	highscores[6]=score;
							int row=6;
							while (row>0&&score>highscores[row-1])
							{
								highscores[row]=highscores[row-1];
								for (int count5=0;count5<11;count5++)
									highchars[row*11+count5] = highchars[row*11+count5-11];
								highscores[--row]=score;
							}
							// The new row gets its name reset to "..." and its five score digits
							// written; the marker icon is placed beside the row and highx points
							// at the first name character.
							highchars[row*11+8]='.';
							highchars[row*11+9]='.';
							highchars[row*11+10]='.';
							for (int count6=4;count6>=0;count6--)
							{	highchars[row*11+count6] = (char)(48+score%10);
								score/=10;
							}
							bgGraphics.setColor(0);
							bgGraphics.fillRect(0,height-8,width,8);
							drawHighscores();
							drawString(infoStrings[5],72,58,bgDirect);
							bgDirect.drawPixels(imdata,null,96*9, 12,83,7+row*7,12,12,0,1);
							highpos=row;
							highx=8;
							gameMode=9;
						}
						else
							gameMode=1;
					}
					break;
				case 8: // clear from center
					bgGraphics.setColor(0);
					bgGraphics.fillRect((width-showW)/2,
										(height-showH)/2,
										showW,showH);
					showW+=6;
					showH+=6;
					// Once the wipe covers the screen, the level number is drawn with one flame
					// icon per flame, centred; for example, 3 flames are drawn at x 26, 42 and 58.
					if (showW>width)
					{	level++;
						getLevelParameters();
						levelChars[6] = (char)(48+(level/10)%10);
						levelChars[7] = (char)(48+(level%10));
						drawString(new String(levelChars),28,22,bgDirect);
						for (int c=0;c<maxFlames;c++)
						{
							bgDirect.drawPixels(imdata,null,
										96*15,12,50-maxFlames*8+16*c,
										34,12,12,0,1);
						}
						counter=0;
						gameMode=11;
					}
					break;
				case 9:
					// A released key re-arms acceptKey, so left and right move the cursor only
					// once per press.
					if (lastKey==0)
					{	acceptKey=true;
						break;
					}
					switch (lastKey)
					{
						case KEY_NUM4:
							if (highx>8&&acceptKey)
							{	highx--;
								acceptKey=false;
							}
							break;
						case KEY_NUM6:
							if (highx<10&&acceptKey)
							{	highx++;
								acceptKey=false;
							}
							break;
						// Up and down repeat every tick while held and cycle through '.', A to Z;
						// for example, 'Z'+1 wraps to '.', and '.'+1 gives '/', which jumps to
						// 'A'.
						case KEY_NUM2:
							highchars[highpos*11+highx]++;
							if (highchars[highpos*11+highx]>'Z')
								highchars[highpos*11+highx]='.';
							else if (highchars[highpos*11+highx]<'A')
								highchars[highpos*11+highx]='A';
							break;
						case KEY_NUM8:
							highchars[highpos*11+highx]--;
							if (highchars[highpos*11+highx]<'.')
								highchars[highpos*11+highx]='Z';
							else if (highchars[highpos*11+highx]<'A')
								highchars[highpos*11+highx]='.';
							break;
					}
					if (lastKey == -7)
					{	storeHighscores();
						counter = 0;
						prepareIntro();
						break;
					}
					// Clears the name area of the edited row before the row is redrawn.
					bgGraphics.fillRect(50,9+highpos*7,32,7);
					drawString(new String(highchars,highpos*11,11),11,9+highpos*7,bgDirect);
					break;
				case 11:
					if (counter>25) gameMode=3;
					break;
			}
			repaint(0,0,width,height);	// sends a repaint request if needed
 			serviceRepaints();			// does actual draw/flush NOW
			timer=System.currentTimeMillis()-timer;
			// Pads each tick to 75 ms; a slower tick runs without sleeping.
			if (timer<75) Thread.sleep(75-timer);
		}
		}
		catch (InterruptedException e) {  }
	}
	
	void drawHighscores()
    {	bgGraphics.setColor(0);
		// The bottom 8 pixel rows are kept, since they hold the "<EXIT"/"START>" or "DONE>" text.
		bgGraphics.fillRect(0,0,width,height-8);
		drawString(infoStrings[4],28,1,bgDirect);
		for (int count1=0;count1<6;count1++)
			drawString(new String(highchars,count1*11,11),11,9+count1*7,bgDirect);
    }

	void loadHighscores()
	{
		try {
			rs = RecordStore.openRecordStore("iceHigh", true);

			RecordEnumeration e1 = rs.enumerateRecords(null, null, false);

			// Only the first record is used; each row's five leading characters are parsed as
			// decimal digits into highscores.
			if (e1.hasNextElement()) {
				// use the record
				byte[] rldata = e1.nextRecord();
				for (int i=0;i<11*6;i++)
					highchars[i] = (char)rldata[i];
				for (int j=0;j<6;j++)
				{
					highscores[j]=0;
					for (int i=0;i<5;i++)
						highscores[j]=highscores[j]*10+(highchars[j*11+i]-48);
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) { ; }

		// highchars starts as zero characters, so a zero first character means no table was
		// loaded; highscores then stay 0 to match the '0' digits.
		if (highchars[0]==0)
		{
			// no stored table, fill in the default one

			for (int j=0;j<6;j++)
			{	for (int i=0;i<5;i++)
					highchars[j*11+i]='0';
				for (int i=5;i<8;i++)
					highchars[j*11+i]=' ';
				for (int i=8;i<11;i++)
					highchars[j*11+i]='.';
			}
		}
	}

	void storeHighscores()
	{
		// save highscores NOW
	
		try {
			int i;
			byte[] b1 = new byte [11*8];
			for (i=0;i<11*6;i++)
				b1[i] = (byte)highchars[i];
			rs = RecordStore.openRecordStore("iceHigh", true);

			// Deletes the record with the highest id before adding, so the store keeps a single
			// table of 66 characters.
			if (rs.getNumRecords()>0) rs.deleteRecord(rs.getNextRecordID()-1);

			rs.addRecord(b1, 0, 11*6);  
			rs.closeRecordStore();
		} catch (Exception ex) { ; }
	}

	public void paint(Graphics g)
	{	g.drawImage(background,0,0,20);
	}

	/**
	 * Key codes -1 and -2 are mapped to the 2 and 8 keys, so they act as up and down everywhere
	 * motion keys are read.
	 */
	public void keyPressed(int keyCode)
	{	if (keyCode==-6)
			owner.exitRequested();
		else if (keyCode==-1)
			lastKey=KEY_NUM2;
		else if (keyCode==-2)
			lastKey=KEY_NUM8;
		else
			lastKey=keyCode;
	}

	public void keyReleased(int keyCode)
	{
		// lastKey holds the key only while it is down, so movement stops on release.
		lastKey=0;
	}

	/**
	 * Rebuilds the map at random until a breadth-first search from the start cell reaches all five
	 * coin blocks.
	 */
	void prepareLevel()
	{int count,coinsReached=0,queue[] = new int [100];

		// retry until five coin blocks are reachable from the start
		while (coinsReached<5)
		{	for (count=0;count<12;count++)
			{	for (int count2=0;count2<12;count2++)
				{	int a=count2+count*12;
					// The border is solid and the interior empty.
					if (count>0&&count<11&&count2>0&&count2<11)
						map[a]=0;
					else
						map[a]=3;
				}
			}
			// Marking the start solid keeps blocks off it; clearing 143 gives the placement loop
			// an empty cell to exit on.
			map[13]=3;	// start
			map[143]=0;	// end
			for (int count4=1;count4<4;count4++)
			{	for (int count5=0;count5<blockNum[count4];count5++)
				{	int position = 0;
					// position starts at 0, a border cell, so the loop always runs; a hit on an
					// empty cell places the block and sets position to 143 to leave the loop.
					while (map[position]!=0)
					{
						position=12+(rnd.nextInt()&65535)%120;
						if (map[position]!=0)
							position=0;
						else
						{	map[position]=count4;
							position=143;
						}
					}
				}
			}
			// Visited cells get 16 added, so the <3 test skips them; movable blocks count as
			// passable and each reached value-2 cell counts as a coin.
			int head=0,tail=1;
			map[13]=16;
			queue[0]=13;
			coinsReached=0;
			while (head<tail)
			{	int g=queue[head++];
				for (scratchI=1;scratchI<5;scratchI++)
				{	if (map[g+offsets[scratchI]]<3)
					{	queue[tail++]=g+offsets[scratchI];
						if (map[g+offsets[scratchI]]==2)
							coinsReached++;
						map[g+offsets[scratchI]]+=16;
					}
				}
			}
		}

		// Restores the corner wall, strips the visit marks (the start cell becomes 0) and draws
		// every non-empty cell into the maze.
		map[143]=3;
		mazeGraphics.setColor(0);
		mazeGraphics.fillRect(12, 12, 10 * 12, 10 * 12);
		for (count=0;count<144;count++)
		{	map[count]&=15;
			if (map[count]>0)
			{
				mazeDirect.drawPixels(imdata,null,blockpointer[map[count]],12,
									  count%12*12,count/12*12,12,12,0,1);
			}
		}
	}
}
