/*
 * Holds an image and public step fields; rowY and colX scale an index by those fields into
 * offsets.
 */
import javax.microedition.lcdui.Image;

final class SpriteLayout
{
	public Image image;        	// 图片
	public int col;
	public byte type;
	public byte state;
	public int row;
	public int height;

	public final int rowY(int i)
	{
		return i * (col + row) - (height - (i * 2 + i * (state - 1)));
	}
	
	public final int colX(int i)
    {
		return i * (col - row);
	}
}
