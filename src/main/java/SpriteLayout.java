import javax.microedition.lcdui.Image;

final class SpriteLayout
{
	public Image image;        	// 图片
	public int cellWidth;
	public byte column;
	public byte row;
	public int gap;
	public int originX;

	public final int computeX(int directionIndex)
	{
		return directionIndex * (cellWidth + gap) - (originX - (directionIndex * 2 + directionIndex * (row - 1)));
	}
	
	public final int computeY(int rowIndex)
    {
		return rowIndex * (cellWidth - gap);
	}
}
