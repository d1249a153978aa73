/*
 * Holds one piece on an isometric grid: its cell, facing, animation frame and type. It draws the
 * piece with an optional tip bubble and text. move steps one cell, asks GameScene.isWalkable, and
 * rolls back if the step is blocked; a selected piece records each move code in pending. tick,
 * called repeatedly, replays pending through move one code at a time, more than 100 ms apart, and
 * clears it once the cursor passes the end.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Piece			 
{
	public Piece() {}


	// isometric screen y for the given step count
	public final int rowY(int i) 
	{
		int k = i * 2;
		// The result also depends on this piece's col and row. With col 3, row 1, cellSize 20,
		// frameCount 1 and i 2: k is 4, giving 2*4 - (20 - 4) = -8.
		return i * (col + row) - (cellSize - (k + i * (frameCount - 1)));
	}

	// isometric screen x for the given step count
	public final int colX(int i) 
	{
		return i * (col - row);
	}

	public final void drawAt(Graphics g, int i, int j, Image image, GameScene gameScene) 
	{
		int ix = g.getClipX();
		int jx = g.getClipY();
		int kx = colX(i);
		int ky = rowY(j);
		// Raises the sprite 12 pixels per unit of height.
		int w = height * 12;
		
		g.drawImage(image, kx, ky - w, Graphics.TOP | Graphics.LEFT);
		// The clip keeps one tile of width by cellSize, and the sheet is shifted by that tile's
		// offset so only that frame shows. direction picks the table row (0 down, 1 up, 2 left, 3
		// right) and frame picks the column, so mode 1 facing left on frame 1 shows tile 6.
		g.setClip(kx, ky - w, width, cellSize);
		int []os = null;
		if ( mode == 1 )
		{
			 os = gameScene.getTileOffset(icon, frameTable[direction][frame], width, cellSize);
		}
		else
		{
			os = gameScene.getTileOffset(icon, frameTableAlt[direction][frame], width, cellSize);
		}
		g.drawImage(icon, kx-os[0], ky - w - os[1], Graphics.TOP | Graphics.LEFT);
				
		g.setClip(ix, jx, gameScene.screenWidth, gameScene.screenHeight);
		int idx = -1;
		switch ( type )
		{
			case NPC_TOAD:
			{
					idx = 1;
				break;
			}
			case CART:
			{
				idx = 1;
				break;
			}
			case CHOP:
			{
				idx = 1;
				break;
			}
			case TREE:
			{
				idx = 1;
				break;
			}
		}
		if ( idx > -1 )
		{
			// toggle flips on every draw, so the bubble alternates between tiles 1 and 2 of the
			// second tip sheet.
			if ( toggle == 1 )
			{
				toggle = 2;
			}
			else
			{
				toggle = 1;
			}
			g.setClip( kx, ky - w - 18, 15, 13);
			os = gameScene.getTileOffset(gameScene.tipImages[idx], toggle, 15, 13);
			g.drawImage( gameScene.tipImages[idx], kx-os[0], ky - w - 18 - os[1], Graphics.TOP | Graphics.LEFT);
			g.setClip(ix, jx, gameScene.screenWidth, gameScene.screenHeight);
		}
			
		Font f = g.getFont();
		g.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		g.setColor(255, 0, 0);
		// Selected carts show the score, and selected chop pieces show capacity and carried; the
		// label appears only while the scene is paused.
		if ( type == CART && selected == true)
		{
			g.drawString(" * " + gameScene.score, kx+22, ky - w - 18, Graphics.TOP | Graphics.HCENTER);
		}
		else if ( type == CHOP && selected == true)
		{
			g.drawString(gameScene.capacity  + "/" + gameScene.carried, kx+22, ky - w - 18, Graphics.TOP | Graphics.HCENTER);
		}
		
		if ( gameScene.paused == true )
		{
			g.drawString(label, kx+15, ky - w -12, Graphics.TOP | Graphics.HCENTER);
		}
		g.setFont(f);
	}


	public final void tick(GameScene gameScene)
	{
		if ( startTime == 0 )
		{
			startTime = System.currentTimeMillis();
		}
		now = System.currentTimeMillis();
		if ( now - startTime > 100 )
		{
			startTime = 0;
			if ( pending.length() > 0 )
			{
				if ( cursor >=  pending.length() )
				{
					clearPending();
					cursor = 0;
				}
				else
				{
					// Reads a single character as a move code, so codes that move appended as one
					// digit, such as 1 to 4, parse back unchanged.
					move(Byte.parseByte(String.valueOf(pending.charAt( cursor ))), gameScene);
					cursor++;
				}
			}
		}
	}	

	public final void clearPending()
	{
		pending.delete(0, pending.length() );
	}
	
	public final boolean move(int i, GameScene gameScene) 
	{
		boolean flag = false;
		int k = col;
		int l = row;

		// The frame flips even for a cart or a blocked step.
		if ( frame == 0 )
		{
			frame = 1;
		}
		else
		{
			frame = 0;
		}	
		if ( type == CART )
		{
			return flag;
		}
		
		switch (i) 
		{
			default:
				break;

			case LEFT: 
			{
				col--;
				direction = 2;
				// When the step is blocked, both coordinates are restored and true is returned.
				if (!gameScene.isWalkable(this)) 
				{
					col = k;
					row = l;
					flag = true;
				}
				
				break;
			}

			case RIGHT: 
			{ 
				col++;
				direction = 3;
				if (!gameScene.isWalkable(this)) 
				{
					col = k;
					row = l;
					flag = true;
				}
				
				break;
			}
			case UP: 
			{
				row--;
				direction= 1;
				if (!gameScene.isWalkable(this)) 
				{
					col = k;
					row = l;
					flag = true;
				}
				
				break;
			}

			case DOWN: 
			{
				row++;
				direction = 0;
				if (!gameScene.isWalkable(this)) 
				{
					col = k;
					row = l;
					flag = true;
				}
				
				break;
			}
		}
		
		if ( selected == true )
		{
			pending.append( i );
		}
		
		return flag;
	}

	final static int NPC_TOAD = 10;
	final static int CART = 12;
	final static int CHOP = 13;
	final static int TREE = 51;

	final static int LEFT = 1;
	final static int RIGHT = 2;
	final static int UP = 3;
	final static int DOWN = 4;

	public int type;
	public int col;
	public int row;
	public int height;
	public int cellSize;
	public int width;
	public byte frameCount = 1;
	public byte frame = 0;
	public byte direction = 0;
	public boolean selected = false;
	public int counter = 0;
	public String label = "";
	public Image icon;
	public byte mode = 0;
	public int toggle = 1; 
	public long startTime;
	public long now;
	public byte[][] frameTable = 
	{ 
		{ 3, 4 }, 
		{ 7, 8 }, 
		{ 5, 6 }, 
		{ 1, 2 } 
	};
	public byte[][] frameTableAlt = 
	{ 
		{ 11, 12 }, 
		{ 15, 16 }, 
		{ 13, 14 }, 
		{ 9, 10} 
	};
	
	public int cursor = 0;
	StringBuffer pending = new StringBuffer();
}
