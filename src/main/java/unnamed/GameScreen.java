/*
 * Runs one board-game match on a scrollable board. startGame builds the teams and a flat pawn
 * list, and loadAssets loads images and text. After that, the engine drives start() for per-tick
 * logic, paint() for drawing and onKey() for input. turnState decides what each tick and key does
 * (playing, dice roll, message, menu, end-of-game flags), and savedState holds the state to return
 * to when a message or menu closes. trackCells is the shared board: each row holds a cell's grid
 * position, route types and up to two occupant codes, and claimCell, releaseCell and nextCell move
 * pieces through it, while key presses only set pendingAction for paint to carry out on the next
 * frame.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene
{
	/**
	 * Mode ids. selectedOption steps one at a time between these two, so the value 1 can also be
	 * chosen; applyMode and paint then treat it as not-alternate, while the projection code treats
	 * it as non-classic (isometric).
	 */
	public static int													modeClassic=0;
	public static int													modeAlternate=2;	
	/**
	 * Static, so the chosen mode outlives a GameScreen and is picked up by the next constructor
	 * through applyMode.
	 */
	public static int													currentMode=modeAlternate;	
	
	/**
	 * Two sets of 16 home-cell positions: index 1 is used in modeAlternate, index 0 otherwise.
	 * applyMode copies only the first three values of each row (x, y, route type) into trackCells
	 * rows 0..15, adding 2 to x and y.
	 */
	public byte[][][]													boardLayouts=
	{
		{
			{5,5,00,1,00,00,00,},{13,05,00,1,00,00,00,},{13,13,00,1,00,00,00,},{5,13,00,1,00,00,00,},
			{13,31,00,1,00,00,00,},{13,39,00,1,00,00,00,},{5,39,00,1,00,00,00,},{5,31,00,1,00,00,00,},
			{31,31,00,1,00,00,00,},{39,31,00,1,00,00,00,},{39,39,00,1,00,00,00,},{31,39,00,1,00,00,00,},
			{31,05,00,1,00,00},{39,05,00,1,00,00},{39,13,00,1,00,00},{31,13,00,1,00,00},
		},
		{
			{7,9,1,1,0,0},{9,9,1,1,0,0},{11,9,1,1,0,0},{13,9,1,1,0,0},{9,38,0x10,1,0,0},{9,35,0x10,1,0,0},{9,32,0x10,1,0,0},{9,29,0x10,1,0,0},
			{31,33,0x11,1,0,0},{33,33,0x11,1,0,0},{31,36,0x11,1,0,0},{33,36,0x11,1,0,0},{31,13,00,1,0,0},{31,11,00,1,0,0},{31,8,00,1,0,0},{31,06,00,1,0,0},
		},
	};	

	/**
	 * Board cells. Columns 0 and 1 are grid x and y, column 2 is the route type for the centre
	 * position and column 7 (present only from row 16) the type for the side positions. A non-zero
	 * column 3 blocks captures, columns 4 and 5 hold up to two occupant codes (piece index+1, 0
	 * for empty), and column 6 holds a waiting third piece. Rows 0..15 are home cells, 16..83 the
	 * shared ring, then lanes from 84+7*who and goals from 112+4*who.
	 */
	public byte[][]														trackCells=
		{
		{5,9,1,1,00,00,00},{9,9,1,1,00,00,00},{11,9,1,1,00,00,00},{13,9,1,1,00,00,00},{9,38,0x10,1,00,00,00},{9,35,0x10,1,00,00,00},{9,32,0x10,1,00,00,00},{9,29,0x10,1,00,00,00},

		{31,33,0x11,1,00,00,00},{33,33,0x11,1,00,00,00},{31,36,0x11,1,00,00,00},{33,36,0x11,1,00,00,00},

		{31,14,0,1,00,00,00},{31,11,0,1,00,00,00},{31,8,0,1,00,00,00},{31,06,0,1,00,00,00},
		{16,1,00,00,0,00,00,16},{16,3,00,00,0,00,00,16},{16,5,00,00,0,00,00,16},{16,7,00,00,0,00,00,16},
		{16,9,00,01,0,00,00,16},{16,11,00,00,0,00,00,16},{16,13,00,00,0,00,00,16},{16,15,00,00,0,00,00,16},
		{15,16,0x11,0,00,00,00,01},{13,16,0x11,0,00,00,00,01},{11,16,0x11,0,00,00,00,01},{9,16,0x11,1,00,00,00,01},
		{07,16,0x11,0,00,00,00,01},{05,16,0x11,0,00,00,00,01},{03,16,0x11,0,00,00,00,01},{01,16,00,0,00,00,00,01},
		{01,20,00,1,00,00,00,01},{1,24,1,0,00,00,00,0x11},{3,24,1,0,00,00,00,0x11},{5,24,1,0,00,00,00,0x11},
		{7,24,1,0,00,00,00,0x11},{9,24,1,1,00,00,00,0x11},{11,24,1,0,00,00,00,0x11},{13,24,1,0,00,00,00,0x11},{15,24,1,0,00,00,00,0x11},
		{0x10,25,00,0,00,00,00,16},{0x10,27,00,0,00,00,00,16},{0x10,29,00,0,00,00,00,16},{0x10,31,00,1,00,00,00,16},
		{0x10,33,00,0,00,00,00,16},{0x10,35,00,0,00,00,00,16},{0x10,37,00,0,00,00,00,16},{0x10,39,1,0,00,00,00,16},
		{20,39,1,1,00,00,00,16},{24,39,0x10,0,00,00,00,00},{24,37,0x10,0,00,00,00,00},{24,35,0x10,0,00,00,00,00},{24,33,0x10,0,00,00,00,00},
		{24,31,0x10,1,00,00,00,00},{24,29,0x10,0,00,00,00,00},{24,27,0x10,0,00,00,00,00},{24,25,0x10,0,00,00,00,00},
		{25,24,1,0,00,00,00,0x11},{27,24,1,0,00,00,00,0x11},{29,24,1,0,00,00,00,0x11},{31,24,1,1,00,00,00,0x11},
		{33,24,1,0,00,00,00,0x11},{35,24,1,0,00,00,00,0x11},{37,24,1,0,00,00,00,0x11},{39,24,0x10,0,00,00,00,0x11},
		{39,20,0x10,1,00,00,00,0x11},{39,16,0x11,0,00,00,00,01},{37,16,0x11,0,00,00,00,01},{35,16,0x11,0,00,00,00,01},
		{33,16,0x11,0,00,00,00,01},{31,16,0x11,1,00,00,00,01},{29,16,0x11,0,00,00,00,01},{27,16,0x11,0,00,00,00,01},{25,16,0x11,0,00,00,00,01},
		{24,15,0x10,0,00,00,00,00},{24,13,0x10,0,00,00,00,00},{24,11,0x10,0,00,00,00,00},{24,9,0x10,1,00,00,00,00},
		{24,7,0x10,0,00,00,00,00},{24,5,0x10,0,00,00,00,00},{24,3,0x10,0,00,00,00,00},{24,1,0x11,0,00,00,00,00},
		{20,01,0x11,1,00,00,00,00},{20,03,00,1,00,00,00,16},{20,05,00,1,00,00,00,16},{20,07,00,1,00,00,00,16},
		{20,9,00,1,00,00,00,16},{20,11,00,1,00,00,00,16},{20,13,00,1,00,00,00,16},{20,15,00,1,00,00,00,16},
		{3,20,1,1,00,00,00,01},{5,20,1,1,00,00,00,01},{7,20,1,1,00,00,00,01},{9,20,1,1,00,00,00,01},
		{11,20,1,1,00,00,00,01},{13,20,1,1,00,00,00,01},{15,20,1,1,00,00,00,01},{20,37,0x10,1,00,00,00,00},
		{20,35,0x10,1,00,00,00,00},{20,33,0x10,1,00,00,00,00},{20,31,0x10,1,00,00,00,00},
		{20,29,0x10,1,00,00,00,00},{20,27,0x10,1,00,00,00,00},{20,25,0x10,1,00,00,00,00},{37,20,0x11,1,00,00,00,01},
		{35,20,0x11,1,00,00,00,01},{33,20,0x11,1,00,00,00,01},{31,20,0x11,1,00,00,00,01},
		{29,20,0x11,1,00,00,00,01},{27,20,0x11,1,00,00,00,01},{25,20,0x11,1,00,00,00,01},
		{20,17,00,1,00,00,00,00},{18,17,00,1,00,00,00,00},{22,17,00,1,00,00,00,00},{20,19,00,1,00,00,00,00},
		{17,20,1,1,00,00,00,01},{17,22,1,1,00,00,00,01},{17,18,1,1,00,00,00,01},{19,20,1,1,00,00,00,01},
		{20,23,00,1,00,00,00,00},{22,23,00,1,00,00,00,00},{18,23,00,1,00,00,00,00},{20,21,00,1,00,00,00,00},
		{23,20,1,1,00,00,00,01},{23,18,1,1,00,00,00,01},{23,22,1,1,00,00,00,01},{21,20,1,1,00,00,00,01},
	};

	// values of turnState
	private final static byte											stPlaying=1;
	private final static byte											stFlags=2;
	private final static byte											stMenu=3;
	private final static byte											stMessage=4;
	private final static byte											stRollDice=5;
	
	/**
	 * Route-type values stored in columns 2 and 7. cellX and cellY shift a side position along x
	 * for types 0 and cellTrack1, and along y for cellReserved and cellTrack2.
	 */
	private final static byte											cellReserved=1;
	private final static byte											cellTrack1=0x10;
	private final static byte											cellTrack2=0x11;

	/**
	 * Loading progress, raised step by step through loadAssets until it reaches 100.
	 */
	public static byte													stage=0;
	
	/**
	 * Work requested by onKey and done at the end of paint: 1 closes the current message, 2 leaves
	 * the menu. showMessage and showMenu reset it to 0.
	 */
	public byte															pendingAction=0;
	/**
	 * False until the first update; beginFlagPhase clears it, so the next update shows the start
	 * message again.
	 */
	public boolean														started=false;

	public int															screenWidth;
	public int															screenHeight;
	
	public Player[]														teams;
	public int															teamCount;
	/**
	 * Maps colour 0..3 to its index in teams, or -1 when that colour does not play. Because teams
	 * is packed, only yellow and red playing gives {-1,0,-1,1}.
	 */
	public byte[]														teamSlots;
	/**
	 * Ticks paint waits before a non-autoPlay player in state 1 chooses its move; it is set to 5
	 * when the turn passes.
	 */
	public int															delay;
	public int															currentTeam;
	public int															turnState;
	public boolean														autoPlay=true;
	/**
	 * Ticks left before a finished turn (player state 6) passes on; start() resets it to 20. It
	 * begins at 0, so the first such tick passes the turn at once.
	 */
	public byte															turnCounter;
	
	public Walker[]														pawns;
	/**
	 * Indexed colour*4+piece; each entry gives that pawn's index in pawns. Entries for absent
	 * colours stay 0.
	 */
	public byte[]														pawnSlots;
	public byte															pawnCount;
	
	public Image														pointerImage;
	public byte															pointerHalfWidth;
	public byte															pointerHalfHeight;
	/**
	 * Spread of the two selection shadows, cycled by paint while the player is in state 2.
	 */
	public byte															rotation;
	
	public SpriteSheet													pieceSheet;
	public SpriteSheet													boardSheet;
	public Walker														selectedPawn;
	public IntroAnimation												animator;
	public MessageBox													menu;
	/**
	 * turnState to restore when a message or the menu closes.
	 */
	public byte															savedState;
	public SpriteList													spriteList;
	/**
	 * Wanted board scroll position; start() passes it to camera.scroll every tick after applying
	 * key and pawn-following changes.
	 */
	public int															cameraX,cameraY;
	public Entity														pointer,target,flag;
	public SpriteSheet													flagSheet;
	/**
	 * Vertical offset of the flag's slide-in; starts at -27 and is raised by 2 per frame until it
	 * reaches 0.
	 */
	public int															flagOffset;	
	public byte															flagFrame=0;
	/**
	 * Positions, frame phase (0..2) and drift direction of the 80 falling particles drawn during
	 * stFlags.
	 */
	public short[]														dropY,dropX;
	public byte[]														dropPhase,dropDirection;
	public byte															offsetX,offsetY;
	
	public String[]														menuItems,labels;
	public String[]														savedMenuItems;
	public int															selectedOption;
	public Image[]														labelImages;
	
	public Background													camera=new Background();
	
	public GameScreen()
	{
		stage=20;
		// Every row is shifted by 2, and rows 0..15 are then rewritten by applyMode, which adds
		// the same 2 to the layout values. pawnCount is still 0 here, so applyMode moves no pawns.
		for (int f=0;f<trackCells.length;f++) {trackCells[f][0]+=2;trackCells[f][1]+=2;}
		applyMode(currentMode);
	}

	/**
	 * Builds the match from per-colour counts; a colour plays only when its count is positive. At
	 * least one count must be positive, since the starting team is the clock value modulo
	 * teamCount.
	 */
	public final void startGame(int blue,int yellow,int green,int red,int difficultyBlue,int difficultyYellow,int difficultyGreen,int difficultyRed,int skinBlue,int skinYellow,int skinGreen,int skinRed)
	{
		camera.scroll(cameraX,cameraY);
		camera.setBounds(0,0,Engine.engine.getWidth(),Engine.engine.getHeight());
		// Clears both occupant slots of every cell left from an earlier match; column 6 is not
		// cleared here.
		for (int f=0;f<trackCells.length;f++) {trackCells[f][4]=0;trackCells[f][5]=0;}

		teamSlots=new byte[4];
		this.teamCount=0;
		teams=new Player[4];
		if (blue>0)
		{
			teamSlots[0]=((byte)this.teamCount);
			(teams[this.teamCount++]=new Player()).setup(this,blue,0,difficultyBlue,skinBlue);
		}
		else teamSlots[0]=-1;
		if (yellow>0)
		{
			teamSlots[1]=((byte)this.teamCount);
			(teams[this.teamCount++]=new Player()).setup(this,yellow,1,difficultyYellow,skinYellow);
		}
		else teamSlots[1]=-1;
		if (green>0)
		{
			teamSlots[2]=((byte)this.teamCount);
			(teams[this.teamCount++]=new Player()).setup(this,green,2,difficultyGreen,skinGreen);
		}
		else teamSlots[2]=-1;
		if (red>0)
		{
			teamSlots[3]=((byte)this.teamCount);
			(teams[this.teamCount++]=new Player()).setup(this,red,3,difficultyRed,skinRed);
		}
		else teamSlots[3]=-1;
		currentTeam=(int)(System.currentTimeMillis()%this.teamCount);
		// The random team is marked finished (state 6). turnCounter is 0 on the first playing
		// tick, so start() passes the turn straight to the next team.
		teams[currentTeam].state=6;
		turnState=stPlaying;
		Engine.engine.scrolled=0;

		pawnCount=((byte)(this.teamCount*Player.pieceCount));
		pawns=new Walker[pawnCount];
		pawnSlots=new byte[16];
		byte index=0;
		// Flattens the pieces in colour order: with blue and green playing, blue's pieces come
		// first and green's follow, and pawnSlots records where each one landed.
		for (int team=0;team<4;team++)
		{
			if (teamSlots[team]>=0)
			{
				for (int id=0;id<Player.pieceCount;id++)
				{
					pawnSlots[team*4+id]=index;
					pawns[index++]=teams[teamSlots[team]].pieces[id];
				}
			}
		}
		
		animator=new IntroAnimation();
		menu=new MessageBox();
	}
	
	/**
	 * Releases images, sheets and text, then runs a garbage collection before the Scene cleanup.
	 * It dereferences every sheet and label array, so loadAssets must have run.
	 */
	public final void unload()
	{
		camera.unloadImages();
		menu.unload();
		boardSheet.unload();
		boardSheet=null;
		pieceSheet.unload();
		for (int picked=0;picked<teamCount;picked++) teams[picked].unload();
		labelImages[0]=null;
		labelImages[1]=null;
		labelImages=null;
		animator.unload();
		pointerImage=null;
		for (int picked=labels.length-1;picked>=0;picked--) labels[picked]=null;
		for (int picked=menuItems.length-1;picked>=0;picked--) menuItems[picked]=null;

		System.gc();
		super.unload();	
	}

	/**
	 * Loads board, menu, pointer and piece graphics and the menu text, then creates the pointer,
	 * target and flag sprites in spriteList, updating stage as it goes. startGame must run first,
	 * because menu, animator and teams are used here.
	 */
	public final void loadAssets()
	{
		stage=00;
		this.spriteList=new SpriteList(4*Player.pieceCount+3);

// MENU INICIA ANTES DE CARGAR EL TABLERO
		{
			this.camera.loadImages(currentMode);
			stage=25;
			this.cameraX=camera.imageWidth>>1;
			this.cameraY=camera.imageHeight>>1;
			menu.load();
			{
				int width=Engine.engine.getWidth();
				menu.setAnchor(width,Engine.engine.getHeight());
				stage=40;
				menu.setBox(((width-((width*97)/100))>>1),(width*97)/100);
			}
			pointerImage=Engine.loadImage("/pointers");
		}
		stage=42;
		
		try
		{
			boardSheet=new SpriteSheet().load("/game.s");
			stage=50;
			this.labelImages=new Image[2];
			this.labelImages[0]=Engine.loadImage("/label0");
			this.labelImages[1]=Engine.loadImage("/label1");
		}
		catch (IOException e) {e.printStackTrace();} 
		
		pointerHalfWidth=((byte)(pointerImage.getWidth()>>1));
		// The pointer image is cut into cells of half its width and an eighth of its height;
		// drawShadow shows one such cell at each corner.
		pointerHalfHeight=((byte)(pointerImage.getHeight()>>3));
		stage=52;
		// labels holds the game menu text and menuItems picks from it. Items 2 and 3 embed the
		// mode name (labels 10..12) and the volume name (labels 5..8).
		labels=App.wrapText("/gmenu.txt",null,0,null);
		menuItems=new  String[5];
		menuItems[0]=labels[13];
		menuItems[1]=labels[0];
		menuItems[2]=labels[9]+"  < "+labels[10+currentMode]+" >";
		menuItems[3]=labels[4]+"  < "+labels[5+App.musicVolume]+" >";
		menuItems[4]=labels[3];
		{
			try	{(pieceSheet=new SpriteSheet()).load("/fp.s");animator.load();}
			catch (IOException e) {e.printStackTrace();}
		}
		stage=70;
		// Each team adds 5 to stage as it loads.
		for (int p=0;p<teamCount;p++) {teams[p].load();stage+=5;}
		stage=90;
		pointer=new Entity();
		this.spriteList.add(pointer);
		pointer.sheet=boardSheet;
			
		target=new Entity();
		target.sheet=boardSheet;
		this.spriteList.add(target);
		// Board frame 4; update and paint set its status to 2 only in modeAlternate.
		target.frame=4;
		
		flag=new Entity();
		this.flag.status=0;
		this.spriteList.add(flag);
		this.flag.frame=1;
		// Start of the flag slide-in animated in paint.
		this.flagOffset=-27;
		stage=100;
		super.pause();
	}

	/**
	 * Sets target status by mode and, on the first call of a match, opens the start message; it
	 * always returns true.
	 */
	public final boolean update()
	{
		if (currentMode==modeAlternate)
		{
			this.target.status=2; 
	    }
		else this.target.status=0;
		if (started==false) 
		{
			showMessage("La partida va a comenzar.",0);
		}
		started=true;
		App.playMenuMusic(App.musicVolume);
		return true;
	}
	
	/**
	 * Loads the flag sheet recoloured with the current player's palette (player index 0 uses the
	 * sheet as is) and seeds 80 particles. An IOException leaves the flag unchanged.
	 */
	private void loadFlag()
	{
		try
		{
			if (teams[currentTeam].playerIndex==0) this.flagSheet=(new SpriteSheet()).load("/flag.s");
			else this.flagSheet=(new SpriteSheet()).loadFiltered("/flag.s","/flag"+teams[currentTeam].playerIndex+".pal",-1,-1);
			flag.sheet=flagSheet;
			this.flag.status=2;
			this.dropY=new short[80];
			this.dropX=new short[80];
			this.dropPhase=new byte[80];
			this.dropDirection=new byte[80];
			int height=Engine.engine.getHeight();
			int width=Engine.engine.getWidth();

			for (int i=0;i<80;i++)
			{
				// Subtracting the screen height moves the starting rows a screen above where
				// nextRandom alone would put them, so particles enter from the top over time.
				this.dropY[i]=(short)(App.nextRandom(height)-height);
				this.dropX[i]=(short)App.nextRandom(width);
				this.dropPhase[i]=(byte)App.nextRandom(3);
				this.dropDirection[i]=(byte)App.nextRandom(2);
			}
		}
		catch (IOException e) {}
	}
	
	/**
	 * Recomputes each pawn's screen position from its board coordinates every frame. Non-classic
	 * modes use the isometric projection plus the camera offset, with elevation lifting the pawn;
	 * classic mode uses the coordinates directly and adds elevation.
	 */
	private void updatePawnPositions()
	{
		for (int e=pawnCount-1;e>=0;e--)
		{
			Walker walker; 
			if (currentMode!=modeClassic)
			{
				walker=pawns[e];
				walker.x=isoX(walker.screenX,walker.screenY)+this.camera.drawX;
				walker.y=isoY(walker.screenX,walker.screenY)+this.camera.drawY; 
				walker.y-=walker.elevation;
			}
			else
			{
				walker=pawns[e];
				walker.x=walker.screenX+this.camera.drawX;
				walker.y=walker.screenY+this.camera.drawY; 
				walker.y+=walker.elevation;
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		int rot,half;
		camera.paint(g);
		screenWidth=Engine.engine.getWidth();
		screenHeight=Engine.engine.getHeight();
		int picked=teams[currentTeam].playerIndex;

		switch (teams[currentTeam].state)
		{
		// While the player picks a move, one shadow frames the pawn and the other its destination.
		// Spreads of rotation and 12-rotation make them contract and expand in turn.
		case 2:
			Player player=teams[currentTeam];
			Walker p1=player.pieces[player.selectedPiece];
			drawShadow(g,0,p1.x,p1.y,rotation,p1.speedY);
			drawShadow(g,1,pawnScreenX(p1.destination),pawnScreenY(p1.destination),12-rotation,p1.speedY);
			// rotation eases toward 12 and then restarts: from 0 it goes 3, 5, 6, 7, 8, 9; at 9,
			// (12-9)>>2 is 0, which resets it to 0.
			rot=((12-rotation)>>2);
			this.rotation+=rot;
			if (rot==0) this.rotation=0;
			break;
		}

		updatePawnPositions();	
		
		if (currentMode==modeAlternate)
		{
			// The target sits at the centre of the board image, 6 pixels up.
			target.x=(camera.imageWidth>>1)+this.camera.drawX;
			target.y=(camera.imageHeight>>1)+this.camera.drawY-6;
			
			if (this.selectedPawn!=null)
			{
 			    this.pointer.x=this.selectedPawn.x;
				this.pointer.y=this.selectedPawn.y-1;
				boardSheet.drawFrame(g,3,this.pointer.x,this.pointer.y,0);
			}
			if (this.flag.status==2)
			{	
				// The offset is applied before it is advanced, so the flag starts 28 pixels below
				// the target and rises 2 per frame: -27, -25 ... -1, then 1 is clamped to 0.
				this.flag.y=this.target.y-this.flagOffset+1;
				this.flag.x=this.target.x;
				if (this.flagOffset<0) this.flagOffset+=2; else this.flagOffset=0;
				if (this.flagOffset==0)
				{
					// Once settled, flagFrame counts 0..5, so each of board frames 2, 3 and 4
					// shows for two paints.
					this.flag.frame=(short)(2+(this.flagFrame>>1));
					if (++this.flagFrame==6) this.flagFrame=0;					
				}
			}
			spriteList.draw(g);
			if (this.pointer.status==2)
			{
				// Guide line from the top of the screen down to 47 pixels above the pointer, drawn
				// as five one-pixel columns in three colours.
				int pointerHeight=this.pointer.y-this.pointer.elevation-47;
				g.setColor(0xffffff); g.fillRect(this.pointer.x,0,1,pointerHeight); //Línea guía
				g.setColor(0xA0C8D9);  g.fillRect(this.pointer.x-1,0,1,pointerHeight);
				g.fillRect(this.pointer.x+1,0,1,pointerHeight);
				g.setColor(0x1d4f66); g.fillRect(this.pointer.x-2,0,1,pointerHeight);
				g.fillRect(this.pointer.x+2,0,1,pointerHeight);
				if (this.selectedPawn==null)
				{
					// Without a selected pawn, elevation closes half the gap to y each frame. For
					// y 100 it goes 50, 75, 87, 93, 96, 98, 99; then half is 0, the pointer hides
					// and every pawn in state 10 starts walking.
					half=(this.pointer.y-this.pointer.elevation)>>1;
					if (half==0) 
					{
						this.pointer.status=0;
						for (int f=pawnCount-1;f>=0;f--) if(pawns[f].state==10) pawns[f].startWalk();
					}
					else this.pointer.elevation+=half; 
				}
			}
		}
		else for (int f=0;f<4;f++) 
		{
			// Outside modeAlternate, pieces are drawn straight from pieceSheet with frame
			// 1+2*colour+currentMode.
			if (teamSlots[f]>=0)
			{
				Player player=teams[teamSlots[f]];
				for (int t=0;t<Player.pieceCount;t++) 
					pieceSheet.drawFrame(g,(1+(f*2))+GameScreen.currentMode,player.pieces[t].x,player.pieces[t].y,0);
			}
		}
		
		switch (teams[currentTeam].state)
		{
		case 1:
			if (autoPlay==false)
			{
				// delay counts down once per paint; when it goes below 0, the player picks its
				// move and the open message is closed.
				if (--delay<0)
				{
					teams[currentTeam].chooseMove();
					this.showMessage(null,0);
				}
			}
			break;
		case 2:
			// label0 is drawn at the bottom left; both of its coordinates use offsetX.
			if (this.turnState==stPlaying) g.drawImage(this.labelImages[0],1+this.offsetX,(screenHeight-1-labelImages[0].getHeight())+this.offsetX,0);
			break;
		}
		
		int sx,sy;
		switch (this.turnState)
		{
		case stFlags:
			for (int f=79;f>=0;f--)
			{
				// A particle leaving the bottom restarts at the top at a new x.
				if (++this.dropY[f]>screenHeight) {this.dropY[f]=0;this.dropX[f]=(short)App.nextRandom(screenWidth);}
				// Drift is nextRandom(3)-1 plus 1 in the particle's direction; x then wraps across
				// the screen width.
				this.dropX[f]+=(short)((App.nextRandom(3)-1)+(this.dropDirection[f]==0?-1:1));
				
				if (this.dropX[f]<0) this.dropX[f]+=screenWidth;
				else if (this.dropX[f]>screenWidth) this.dropX[f]-=screenWidth;
				sx=this.dropX[f];
				sy=this.dropY[f];
				this.flag.sheet.drawFrame(g,5+this.dropPhase[f],sx,sy,this.dropDirection[f]);
				// The phase runs 0, 1, 2, and the direction flips each time the phase wraps,
				// giving a zig-zag fall; the direction is also passed to drawFrame.
				if (++this.dropPhase[f]==3) {this.dropDirection[f]=(byte)(this.dropDirection[f]==0?1:0); this.dropPhase[f]=0;}
			}
			g.drawImage(labelImages[1],screenWidth-2,screenHeight-1-labelImages[0].getHeight(),Graphics.TOP|Graphics.RIGHT);
			break;
		case stRollDice:
			animator.draw(g,picked);
			break;
		}
		g.drawImage(this.labelImages[1],screenWidth-1+this.offsetY,(screenHeight-1-labelImages[0].getHeight())+this.offsetY,Graphics.TOP|Graphics.RIGHT);
		menu.paint(g);
		
		if (this.pendingAction>0)
		{
			if (this.pendingAction==1)
			{
				showMessage(null,0);
				// Closing the message moves player state 8 to 2 and state 10 to 6.
				if (teams[currentTeam].state==8) teams[currentTeam].state=2;
				else if (teams[currentTeam].state==10) teams[currentTeam].state=6;
			}
			else
			{
				// Leaving the menu restores the pre-menu state and the options shown before it.
				// When those options are not null, showMenu then switches to stMessage with them.
				this.turnState=savedState;
				showMenu(savedMenuItems);
				App.playMenuMusic(App.musicVolume);
				this.menu.selectedItem=-1;
				// A mode chosen in the menu takes effect only here: home cells and pawns are
				// repositioned, the board images are reloaded and target visibility is reset.
				if (this.selectedOption!=currentMode)
				{
					applyMode(selectedOption);
					camera.loadImages(selectedOption);
					currentMode=selectedOption;
					if (currentMode==modeAlternate)
					{
						this.target.status=2; 
				    }
					else this.target.status=0;
				}
			}
			this.pendingAction=0;
		}
	}
	
	/**
	 * Per-tick game logic. In stMenu it returns before sprites, teams or the camera update, so the
	 * game stands still behind the menu.
	 */
	public final void start()
	{
		switch (this.turnState)
		{
		case stPlaying:
			if (teams[currentTeam].state==6)
			{
				// Once the current team is done (state 6), the camera follows its pawn for
				// turnCounter ticks. The next team in teams order is then woken, wrapping from the
				// last team to the first.
				if (--this.turnCounter<=0) 
				{
					currentTeam++;
					if (currentTeam>=this.teamCount) currentTeam=0;
					teams[currentTeam].beginWait();
					this.delay=5;
					this.turnCounter=20;
				}
				else moveCameraToPawn();
			}
			else if (teams[currentTeam].state==3 || teams[currentTeam].state==2 || teams[currentTeam].state==5 || teams[currentTeam].state==6)
			{
				// In these states the camera follows the pawn only while Engine.engine.scrolled is
				// 0.
				if (Engine.engine.scrolled==0) moveCameraToPawn();
			}
			break;
		// The dice animation runs until advance() reports it finished; its value is then handed to
		// the current team and play resumes.
		case stRollDice: if (animator.advance())
			{
				this.turnState=stPlaying;
				teams[currentTeam].rollDice(animator.value); 
			}
			break;
		case stFlags:
			// End-of-game animation for idle pieces (state 0): a current-team piece ends its
			// animation when nextRandom(12) gives 6, and any other team's piece is knocked out
			// when nextRandom(70) gives 40.
			for (int team=0;team<this.teamCount;team++)
			{
				for (int piece=0;piece<Player.pieceCount;piece++)
				{
					if (teams[team].pieces[piece].state==0)
					{
						if (currentTeam==team) {if (App.nextRandom(12)==6) teams[team].pieces[piece].animationEnded(); }
						else if (App.nextRandom(70)==40) teams[team].pieces[piece].knockOut(false);
					}
				}
			}
			break;
		case stMenu: return;
		}
		this.spriteList.update();
		for (int t=teamCount-1;t>=0;t--) {teams[t].update();}
		// scroll the board with the direction keys
		int CAMERA_UPDATE_DELAY=10;
		// Either key of each pair scrolls the camera 10 pixels per tick.
		if (Engine.engine.isKeyDown(11) || Engine.engine.isKeyDown(3)) cameraX+=CAMERA_UPDATE_DELAY;
		if (Engine.engine.isKeyDown(10) || Engine.engine.isKeyDown(2)) cameraX-=CAMERA_UPDATE_DELAY;
		if (Engine.engine.isKeyDown(8) || Engine.engine.isKeyDown(0)) cameraY-=CAMERA_UPDATE_DELAY;
		if (Engine.engine.isKeyDown(9) || Engine.engine.isKeyDown(1)) cameraY+=CAMERA_UPDATE_DELAY;
		camera.scroll(cameraX,cameraY);
	}
	
	/**
	 * Moves the camera a quarter of the remaining distance toward the selected piece on each call.
	 * With the piece at 100 and cameraX at 20, cameraX becomes 40, then 55, then 66.
	 */
	private void moveCameraToPawn()
	{
		int wx=teams[currentTeam].pieces[teams[currentTeam].selectedPiece].x-this.camera.drawX;
		int wy=teams[currentTeam].pieces[teams[currentTeam].selectedPiece].y-this.camera.drawY;
		cameraX+=(wx-cameraX)>>2;
		cameraY+=(wy-cameraY)>>2;
	}
	
	/**
	 * The *24/12 and >>1 cancel for non-negative input, giving 264+gridX-gridY; grid (60,30) maps
	 * to 294.
	 */
	private static int isoX(int gridX, int gridY)
	{
		int tileWidth=12;
		int offsetX=264;
		return offsetX+(((gridX*24)/tileWidth)>>1)-(((gridY*24)/tileWidth)>>1);
	}

	/**
	 * Each coordinate is halved separately, so (60,30) gives 45 and (61,31) also gives 45.
	 */
	private static int isoY(int gridX, int gridY)
	{
		int tileHeight=12;
		return (((gridX*12)/tileHeight)>>1)+(((gridY*12)/tileHeight)>>1);
	}

	/**
	 * Handles keys by turnState. In stFlags only keyCodes[14] acts, starting App.worker in mode 1.
	 * The menu consumes every key. In stMessage, a confirm key (unless the player is in state 9)
	 * queues closing the message and then continues to the general keys below.
	 */
	public final synchronized void onKey(int key)
	{
		switch (this.turnState)
		{
		case stFlags:	if (key==Engine.engine.keyCodes[14]) {App.worker.mode=1;Engine.engine.start(App.worker);} return; //ganar
		case stMenu:
			// Item 0 is never selectable: moving down past the last item wraps to 1, and moving up
			// past 1 wraps to the last.
			if ((key==Engine.engine.keyCodes[9] || key==Engine.engine.keyCodes[1])) {if (++this.menu.selectedItem>=this.menuItems.length) this.menu.selectedItem=1;}
			if ((key==Engine.engine.keyCodes[8] || key==Engine.engine.keyCodes[0])) {if (--this.menu.selectedItem<1) this.menu.selectedItem=this.menuItems.length-1;}
			// Left and right act on item 2 (mode, stepping selectedOption through 0, 1, 2 with
			// wrap) and item 3 (volume 0..3 with wrap), rebuilding that item's text.
			if (key==Engine.engine.keyCodes[10] || key==Engine.engine.keyCodes[2]) switch (menu.selectedItem-1)
			{
			case 1:	if (--this.selectedOption<modeClassic) this.selectedOption=modeAlternate; this.menuItems[2]=this.labels[9]+"  < "+this.labels[10+this.selectedOption]+" >"; break;
			case 2:	if (--App.musicVolume<0) App.musicVolume=3; this.menuItems[3]=this.labels[4]+"  < "+this.labels[5+App.musicVolume]+" >";  break;
			}
			if (key==Engine.engine.keyCodes[11] || key==Engine.engine.keyCodes[3]) switch (menu.selectedItem-1)
			{
			case 1:	if (++this.selectedOption>modeAlternate) this.selectedOption=modeClassic; this.menuItems[2]=this.labels[9]+"  < "+this.labels[10+this.selectedOption]+" >"; break;
			case 2:	if (++App.musicVolume>3) App.musicVolume=0; this.menuItems[3]=this.labels[4]+"  < "+this.labels[5+App.musicVolume]+" >";  break;
			}
			// Confirm on item 1 queues leaving the menu; confirm on item 4 starts App.worker in
			// mode 1.
			if (key==Engine.engine.keyCodes[12] || key==Engine.engine.keyCodes[4])
			{
				switch (this.menu.selectedItem-1)
				{
				case 0: this.pendingAction=2; Engine.engine.scrolled=0; return;
				case 3: App.worker.mode=1; Engine.engine.start(App.worker); return;
				}
			}
			return;
		case stMessage:
			if ((key==Engine.engine.keyCodes[12] || key==Engine.engine.keyCodes[13] || key==Engine.engine.keyCodes[4]) && (teams[currentTeam].state!=9)) {this.pendingAction=1; Engine.engine.scrolled=0;}
			break;
		}

		// A confirm key while the player is in state 1 starts the dice roll; keyCodes[14] opens
		// the menu from any state that reaches here.
		if (key==Engine.engine.keyCodes[12] || key==Engine.engine.keyCodes[4])
		{
			switch (teams[currentTeam].state)
			{
			case 1: rollDice(); break;
			}
		}
		if (key==Engine.engine.keyCodes[14]) this.enterMenu();
	} 

	private void enterMenu()
	{
		// The pre-menu state is kept unless a message is open; in that case savedState already
		// holds the state from before the message. Music drops to volume 0, and the current
		// options are stored for leaving the menu.
		selectedOption=currentMode;
		if (this.turnState!=stMessage) savedState=((byte)this.turnState);
		App.playMenuMusic(0);
		this.savedMenuItems=this.menu.options;
		this.menu.setOptions(menuItems);
		this.menu.selectedItem=1;
		this.turnState=stMenu;
	}
	
	private void applyMode(int mode)
	{
		// Copies the chosen layout into home cells 0..15 and moves every pawn standing on a home
		// cell to its new centre.
		byte sel=0;
		if (mode==modeAlternate) sel=1;
		for (int i=0;i<this.boardLayouts[sel].length;i++)
		{
			trackCells[i][0]=(byte)(this.boardLayouts[sel][i][0]+2);
			trackCells[i][1]=(byte)(this.boardLayouts[sel][i][1]+2);
			trackCells[i][2]=this.boardLayouts[sel][i][2];
		}
		for (int h=pawnCount-1;h>=0;h--)
		{
			Walker current=pawns[h]; 
			if (current.position<16) current.moveTo(cellX(current.position,0),cellY(current.position,0),true);
		}
	}
	
	public final int claimCell(int targetCell,int piece,int team)
	{
		// piece is 0-based (colour*4+index) and stored as piece+1. The method returns 0 for an
		// empty cell, or for a full one when the third argument is 0. It returns 3 after a
		// capture, 1 when the piece now shares the cell, and 4 when it waits in column 6.
		piece++;
		if (trackCells[targetCell][4]==0)
		{
			trackCells[targetCell][4]=((byte)piece);
			trackCells[targetCell][5]=0;
			return 0;
		}
		else if(trackCells[targetCell][5]==0)
		{
			int occupantPiece=trackCells[targetCell][4]-1;
			int occupantTeam=occupantPiece/4;
			occupantPiece=occupantPiece%4;
			Walker occupant=teams[teamSlots[occupantTeam]].pieces[occupantPiece];
			// A capture needs the third argument to be 0, a different colour and a column 3 of 0.
			// For example, piece 5 (code 6, colour 1) landing on code 3 (colour 0, piece 2) knocks
			// that piece out and takes the cell.
			if (team==0 && occupantTeam!=((piece-1)/4) && trackCells[targetCell][3]==0)
			{
				teams[teamSlots[((piece-1)/4)]].markCapture();
				teams[teamSlots[occupantTeam]].pieces[occupantPiece].knockOut(true);
				trackCells[targetCell][4]=(byte)piece;
				return 3;
			}
			else
			{
				// Otherwise the occupant steps aside to position 2 and moves to the second slot,
				// and the newcomer takes the first.
				occupant.moveTo(cellX(targetCell,2),cellY(targetCell,2),false);
				occupant.pendingStop=false;
				occupant.ignoreSafeCell=team>1;
				trackCells[targetCell][5]=trackCells[targetCell][4];
				trackCells[targetCell][4]=(byte)piece;
				return 1;
			}
		}
		else
		{ 
			// Full cell: a non-zero third argument records the piece as waiting in column 6.
			if (team>0)
			{
				trackCells[targetCell][6]=(byte)piece;
				return 4;
			}
			else return 0;
		}
	}

	public final int findFreeSlot(int base)
	{
		// Returns the first home cell from base*4 whose first slot is empty, so base 2 starts at
		// cell 8. The loop stops only at an empty cell.
		base=4*base;
		while (trackCells[base][4]!=0) base++;
		return base;
	}

	public final void releaseCell(int target,int piece)
	{
		// A piece waiting in column 6 is simply cleared. Otherwise the second occupant moves up if
		// the leaver held the first slot, the second slot is emptied, and any remaining occupant
		// walks back to the cell centre.
		piece++;
		if (trackCells[target][6]==piece) {trackCells[target][6]=0; return;}
		
		if (trackCells[target][4]==piece) {trackCells[target][4]=trackCells[target][5];}
		trackCells[target][5]=0;
		if (trackCells[target][4]>0)
		{
			int occupantPiece=trackCells[target][4]-1;
			int occupantTeam=occupantPiece/4;
			occupantPiece=occupantPiece%4;
			Walker occupant=teams[teamSlots[occupantTeam]].pieces[occupantPiece];
			occupant.moveTo(cellX(target,0),cellY(target,0),false);
			occupant.pendingStop=false;
		}
	}
	
	public final boolean isCellPairLinked(int cell)
	{
		// True only when both slots hold pieces of the same colour, (code-1)>>2.
		if (trackCells[cell][4]>0 && trackCells[cell][5]>0)
		{
			if ((trackCells[cell][4]-1)>>2==(trackCells[cell][5]-1)>>2) return true;
			else return false;
		}
		else return false;
	}

	public final boolean isCellInRow(int cell,int row)
	{
		// Compares the colours in both slots with row. An empty slot yields (0-1)>>2 = -1, so row
		// -1 matches a fully empty cell.
		if ((trackCells[cell][4]-1)>>2==row && (trackCells[cell][5]-1)>>2==row) return true;
		else return false;
	}
	
	public final int cellX(int cell,int routeIndex)
	{
		// Pixel x for route position 0 (centre), 1 or 2 (sides), at six pixels per grid unit;
		// position 0 reads column 2, the others column 7. Row 16 (x 18, column 7 = cellTrack1)
		// gives 108 at position 0 and 114 at position 2.
		int route=2;
		if (routeIndex==0) route=2; else route=7;
		if (trackCells[cell][route]==cellReserved || trackCells[cell][route]==cellTrack2) return (trackCells[cell][0])*12>>1;
		else
		{
			if (trackCells[cell][route]==cellTrack1) switch (routeIndex)
			{
			case 1 : return ((trackCells[cell][0]-1))*12>>1;
			case 2 : return ((trackCells[cell][0]+1))*12>>1;
				default: return (trackCells[cell][0])*12>>1;
			}
			else switch (routeIndex)
			{
			case 1 : return ((trackCells[cell][0]+1))*12>>1;
			case 2 : return ((trackCells[cell][0]-1))*12>>1;
				default: return (trackCells[cell][0])*12>>1;
			}
		}
	}
	
	public final int cellY(int cell,int routeIndex)
	{
		// Same scheme on y. Types 0 and cellTrack1 keep y; cellTrack2 gives y-1 and y+1 for
		// positions 1 and 2, and other types the reverse. Row 16 has y 3, so every position gives
		// 18.
		int route=2;
		if (routeIndex==0) route=2; else route=7;
		if (trackCells[cell][route]==0 || trackCells[cell][route]==cellTrack1) return (trackCells[cell][1]*12)>>1;
		else
		{
			if (trackCells[cell][route]==cellTrack2) switch (routeIndex)
			{
			case 1 : return ((trackCells[cell][1]-1))*12>>1;
			case 2 : return ((trackCells[cell][1]+1))*12>>1;
				default: return (trackCells[cell][1]*12)>>1;
			}
			else switch (routeIndex)
			{
			case 1 : return ((trackCells[cell][1]+1))*12>>1;
			case 2 : return ((trackCells[cell][1]-1))*12>>1;
				default: return (trackCells[cell][1]*12)>>1;
			}
		}
	}

	public static int stepToward(int myPiece,int otherPiece)
	{
		// Returns 3 or -3 by which index is larger, or 0 when they are equal; stepFrom computes
		// the same.
		if (otherPiece>myPiece) return 3; else if (otherPiece<myPiece) return -3;
		return 0;
	}
	
	public static int stepFrom(int myPiece,int otherPiece)
	{
		if (otherPiece>myPiece) return 3; else if (otherPiece<myPiece) return -3;
		return 0;
	}

	public final void beginFlagPhase()
	{
		// Switches to stFlags, where start() animates idle pieces and paint draws the falling
		// particles.
		this.turnState=stFlags;
		this.started=false;
		loadFlag();
	}

	// counts the steps along the outer track (cells 16..83) while the cells hold no rival piece
	public final int stepsToEmptyCell(boolean reverse,int startCell,int team)
	{
		int direction=1;
		if (reverse) {direction=-1;}
		// steps counts the move that lands on the checked cell, so a rival two cells ahead gives
		// 2; the loop also stops at 68 steps, one full lap.
		byte steps=0;
		int cell,trackCell1,trackCell2;
		cell=startCell;
		do
		{
			steps++;
			cell+=direction; 
			// The ring is cells 16..83: stepping below 16 wraps to 83, and above 83 wraps to 16.
			if (cell<16) cell=83; else if (cell>16+64+3) cell=16;
			// Occupant codes minus 1: -1 means empty; otherwise >>2 gives the colour compared with
			// team.
			trackCell1=trackCells[cell][4]-1;
			trackCell2=trackCells[cell][5]-1;
		}
		while ((trackCell1<0 || trackCell1>>2==team) && (trackCell2<0 || trackCell2>>2==team) && steps<68);
		return steps;
	}

	public final void showMessage(String text,int time)
	{
		// Opens a message and saves turnState, or, given null, closes it and restores savedState.
		if (text==null)
		{
			this.turnState=savedState;
			menu.showMessage(null,0);
		}
		else
		{
			savedState=(byte)turnState;
			this.turnState=stMessage;
			menu.showMessage(text,time);
		}
		this.pendingAction=0;
	}

	private void showMenu(String[] options)
	{
		// Like showMessage, but shows an option list instead of text; null closes the box.
		if (options==null)
		{
			this.turnState=savedState;
			menu.showMessage(null,0);
		}
		else
		{
			savedState=(byte)turnState;
			this.turnState=stMessage;
			menu.setOptions(options);
		}
		this.pendingAction=0;
	}
	
	public final void rollDice()
	{
		// Starts the dice animation unless one is already running; start() advances it.
		if (this.turnState==stRollDice) return;
		this.turnState=stRollDice;
		animator.reset();
	}

	public final int cellHighNibble(int cell,boolean currentRoute)
	{
		// Splits a cell's route type into nibbles. Column 2 is used unless both slots are filled
		// and currentRoute is false, in which case column 7 is used; type 0x11 gives 0x10 and 1.
		if (trackCells[cell][4]==0 || trackCells[cell][5]==0 || currentRoute) return (trackCells[cell][2]&0xf0);
		else return (trackCells[cell][7]&0xf0);
	}

	public final int cellLowNibble(int cell,boolean currentRoute)
	{
		if (trackCells[cell][4]==0 || trackCells[cell][5]==0 || currentRoute) return (trackCells[cell][2]&0x0f);
		else return (trackCells[cell][7]&0x0f);
	}
	
	// draws the four corners of the selection marker around (shadowX,shadowY)
	private void drawShadow(Graphics g,int state,int shadowX,int shadowY,int spread,int frame)
	{
		// Saves the clip so it can be restored at the end.
		int cx=g.getClipX(),cy=g.getClipY(),cw=g.getClipWidth(),ch=g.getClipHeight();
		// Corners sit spread pixels out horizontally and spread/2 vertically.
		int left=shadowX-spread-pointerHalfWidth;
		int top=shadowY-(spread>>1)-pointerHalfHeight;
		// Each frame step moves two cell rows down the pointer image; states 0 and 1 pick the
		// cells of those rows in opposite arrangements.
		int heightCorrection=((pointerHalfHeight<<1)*frame);
		
		g.setClip(left,top,pointerHalfWidth,pointerHalfHeight); 
		if (state==0) g.drawImage(pointerImage,left-pointerHalfWidth,top-heightCorrection-pointerHalfHeight,0);
		else g.drawImage(pointerImage,left,top-heightCorrection,0);
		
		int right=shadowX+spread;
		g.setClip(right,top,pointerHalfWidth,pointerHalfHeight);	
		if (state==0) g.drawImage(pointerImage,right,top-heightCorrection-pointerHalfHeight,0);
		else g.drawImage(pointerImage,right-pointerHalfWidth,top-heightCorrection,0);
		
		int bottom=shadowY+(spread>>1);
		g.setClip(left,bottom,pointerHalfWidth,pointerHalfHeight);
		if (state==0) g.drawImage(pointerImage,left-pointerHalfWidth,bottom-heightCorrection,0);
		else g.drawImage(pointerImage,left,bottom-pointerHalfHeight-heightCorrection,0);
		
		g.setClip(right,bottom,pointerHalfWidth,pointerHalfHeight);
		if (state==0) g.drawImage(pointerImage,right,bottom-heightCorrection,0);
		else g.drawImage(pointerImage,right-pointerHalfWidth,bottom-pointerHalfHeight-heightCorrection,0);
		
		g.setClip(cx,cy,cw,ch);
	}

	private int pawnScreenX(int cell)
	{
		// Screen position of a cell's centre, projected the same way as pawns in
		// updatePawnPositions.
		int x=cellX(cell,0);
		int y=cellY(cell,0);
		if (currentMode!=modeClassic) return isoX(x,y)+this.camera.drawX;
		return x+this.camera.drawX;
	}

	private int pawnScreenY(int cell)
	{
		int x=cellX(cell,0);
		int y=cellY(cell,0);
		if (currentMode!=modeClassic) return isoY(x,y)+this.camera.drawY;
		return y+this.camera.drawY;
	}
	
	public final int nextCell(int cell,boolean bouncing,int stepsLeft,int who)
	{
		// Returns the next cell for a piece of colour who, or the previous one while bouncing. For
		// who 1, home cells lead to entry 37, cell 32 leads into lane 91..97, and 97 leads to a
		// free goal cell among 116..119; bouncing from 91 returns to 32. Colour 0 leaves the ring
		// from 83, because cell 15 is a home cell.
		if (!bouncing && cell==90+7*who) return freeGoalSlot(who);
		else if (bouncing && cell==84+7*who) if (who==0) return 83; else return 15+17*who;
		else if (cell<16) return 20+17*who;
		else if (cell==15+17*who || (who==0 && cell==83)) {if (!bouncing) return 84+7*who; else return cell-1;}
		else if (cell==84+7*who+6) {if (bouncing) return cell-1; else return 16*7+4*who;} 
		else if (cell==83) return 16;
		else if (cell>=16*7)
		{
			// On a goal cell (112 and up), the piece stays once stepsLeft is negative; otherwise
			// it is sent back to the last lane cell.
			if (stepsLeft<0) return cell; 
			else return 84+7*who+6;
		}
		else if (bouncing) return cell-1;
		else return cell+1;
	}

	private int freeGoalSlot(int who)
	{
		// Tries the fourth goal cell, then the second, then the third, and takes the first whose
		// first slot is empty, where (0-1)%4 gives -1. If none is empty, the first goal cell is
		// returned unchecked.
		int goalCell=16*7+(who*4);
		int second=(trackCells[goalCell+1][4]-1)%4;
		int third=(trackCells[goalCell+2][4]-1)%4;
		int fourth=(trackCells[goalCell+3][4]-1)%4;
		if (fourth<0) return goalCell+3;
		if (second<0) return goalCell+1;
		if (third<0) return goalCell+2;
		return goalCell;
	}

	public final void onFocus(boolean s)
	{
		// On a focus change, the engine's hidden flag follows it, and the menu opens unless it is
		// already shown.
		Engine.engine.scrolled=0;
		Engine.engine.hidden=!s;
		if (this.turnState!=stMenu) this.enterMenu();
	}
}
