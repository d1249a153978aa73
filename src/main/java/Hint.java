/*
 * Draws a hint marker at an isometric screen position: the given image, then the portrait over it,
 * then a small animated tip bubble above it cut from the scene's first tip sheet. Each draw flips
 * state between 1 and 2, so the bubble alternates two tiles.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Hint
{
	public Hint() {}

	public final int rowY(int i)
	{
		int k = i * 2;
		// Uses the same projection as Piece.rowY, with imageHeight in place of cellSize.
		return i * (col + row) - (imageHeight - (k + i * (frameCount - 1)));
	}

	public final int colX(int i)
	{
		return i * (col - row);
	}
	
	public final void drawAt(Graphics g, int i, int j, Image image, GameScene gameScene) {
		int kx = colX(i);
		int ky = rowY(j);

		g.drawImage(image, kx, ky, Graphics.TOP | Graphics.LEFT);
		g.drawImage(portrait, kx, ky, Graphics.TOP | Graphics.LEFT);

		Font font = g.getFont();
		g.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		g.setColor(0, 0, 255);
		
		int ix = g.getClipX();
		int jx = g.getClipY();
		if ( state == 1 ) state = 2;
		else  state = 1;
		// The 15 by 13 clip sits 3 pixels left of and 18 above the marker, and shifting the sheet
		// by the tile offset leaves only tile state visible.
		g.setClip( kx - 3, ky - 18, 15, 13);
		int []os = gameScene.getTileOffset(gameScene.tipImages[0], state, 15, 13);
		g.drawImage( gameScene.tipImages[0], kx - 3-os[0], ky - 18 - os[1], Graphics.TOP | Graphics.LEFT);
		g.setClip(ix, jx, gameScene.screenWidth, gameScene.screenHeight);
		g.setFont(font);
	}

	public final String getLabel()
	{
		return labels[index];
	}

	public byte frameCount = 1;
	public String name = "";
	public String [] labels = null;
	public Image portrait;
	public int col;
	public int row;
	public int imageHeight;
	public int id;
	public int index;
	public int state = 1;	
}
