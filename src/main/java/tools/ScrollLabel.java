/*
 * Draws a title with a value text. With align 1 the text goes on the next line and bounces
 * sideways when it is wider than the box. With align 2 it follows the title on the same line.
 * paint trims its clip to the screen area inside a 2 px margin and draws nothing when the box lies
 * wholly outside that area.
 */
package tools;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollLabel{
  private boolean visible=false ;
  private String title;
  private String text;
  private int x,y;
  private int width,height;
  private int scrollOffset;
  private int scrollStep;
  private int titleColor;
  private int textColor;
  /**
   * 1 puts the text below the title, 2 puts it beside the title, and any other value draws the
   * title only.
   */
  private byte align;
  public ScrollLabel(String title, String text, byte align){      
   this.title=title;
   this.text=text;
   this.scrollOffset=0;
   this.scrollStep=1;
   this.align=align;
   this.titleColor=0x996633;
   this.textColor=0xCCFFFF;
 }
 
 public ScrollLabel(String title,byte align){
   this(title,null,align);
 }

 public final void setBounds(int x,int y,int width,int height){
 this.x=x; this.y=y;
 this.width=width; this.height=height;
 }

 public final void setVisible(boolean visible){
	// Hiding discards both strings, so the label shows nothing after being shown again until its
	// text is set.
	if (!visible){ this.title=null; this.text=null; }
    this.scrollOffset = 0;
    this.scrollStep = 1;
	this.visible=visible;
  }

 /**
  * The scroll restarts only when both the old and the new text are non-null and different.
  * Replacing null text keeps the current offset.
  */
 public final void setText(String textStr){
	if ((text!=null)&&(textStr!=null)&&(text.compareTo(textStr))!=0){
	scrollOffset=0;
	scrollStep=1;	
	}
	text=textStr;
 }

 public final boolean isVisible() {return visible;}

 final public void paint(Graphics g){
  if (!visible) return;

  // Content is inset 5 px from the left and top.
  int drawX=x+(g.getTranslateX()*-1)+5;
  int drawY=y+(g.getTranslateY()*-1)+2+3;
  int clipX=drawX;
  int clipY=drawY;
  int clipW=width-10;
  int clipH=(height-2-2)+3;
  Font font=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  g.setFont(font);
  // Drawing is skipped when the clip lies entirely outside the area from 2 to 174 across and 2 to
  // 206 down. Otherwise the edges are trimmed. Example: clipX -10 with clipW 100 becomes clipX 2
  // with clipW 90.
  if (!((clipX>=(176-1-1))||((clipX+clipW)<=2)||(clipY>=(208-1-1))||((clipY+clipH)<=2))) {
   if (clipX<2){
    clipW-=Math.abs(clipX);
    clipX=2;
   }
   if ((clipX+clipW)>(176-1-1))clipW=(176-1-1)-clipX;
   if (clipY<2){
    clipH-=Math.abs(clipY);
    clipY=2;
   }
   if ((clipY+clipH)>(208-1-1))clipH=(208-1-1)-clipY;
   g.setClip(clipX,clipY,clipW,clipH);
   int pixelCount=0;
   if (title!=null){
    g.setColor(titleColor);
    g.drawString(title,drawX,drawY, Graphics.TOP | Graphics.LEFT);
    // pixelCount shifts the text. With align 1 it moves down one line plus 2 px, and with align 2
    // it moves right past the title plus 2 px.
    if (align==1)pixelCount=font.getHeight()+2;
	 else if (align==2)pixelCount=font.stringWidth(title)+2;

   }
   if (text!=null){
    g.setColor(textColor);
   if(align==1){

     // Same bounce as in OptionList: the offset moves one character per paint and reverses at 0
     // and at length - 1.
     int delta = font.stringWidth (text) - (width - 10);
     if(delta > 0){
        scrollOffset += scrollStep;
       if(Math.abs(scrollOffset) >= text.length() - 1 || Math.abs(scrollOffset)<=0)
            scrollStep = -scrollStep;
      }

    g.drawString(text,drawX-font.stringWidth(text.substring(0, Math.abs(scrollOffset))),drawY+pixelCount, Graphics.TOP | Graphics.LEFT);
  }else if (align==2){

    g.drawString(text,drawX+pixelCount,drawY, Graphics.TOP | Graphics.LEFT);
   }

  }
  }
 }
}
