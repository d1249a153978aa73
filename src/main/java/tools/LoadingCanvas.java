/*
 * Full-screen loading animation driven by its own thread. start launches run, which repaints about
 * every frameDelay ms. Each paint shows the text with 0 to 3 trailing dots and a disc whose filled
 * arc grows or shrinks by 15 degrees. A key press reverses the arc's direction, hideNotify and
 * showNotify pause and resume redrawing, and stop ends the loop.
 */
package tools;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas
    extends FullCanvas
    implements Runnable
{
  /**
   * Both flags are written from other threads, which is why they are volatile: isRunning pauses
   * drawing, and isThreadRunning ends run.
   */
  volatile boolean isRunning = true;
  volatile boolean isThreadRunning = true;
  boolean forward = true;
  String text = "";
  int frameDelay = 100;
  int dotCount=0;
  int sweepAngle=0;
  private Thread thread = null;
  public LoadingCanvas(String text){
      this.text=text;
 }
 

 public LoadingCanvas()
  {
     text="读取中";
  }
  
  public final void run()
  {
	  long frameStart = 0L;
      long frameEnd = 0L;
    while (isThreadRunning) {
      if (isRunning) {
        frameStart = System.currentTimeMillis();
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
       
        frameEnd = System.currentTimeMillis();
        // Sleeps only the rest of the frame. Example: if a paint took 30 ms, it sleeps 70 ms.
        if (frameEnd - frameStart < frameDelay) {
          try
          {
            Thread.sleep(frameDelay - (frameEnd - frameStart));
          }catch (Exception ex) {}
        }
      }
    }
  }

 public final void paint(Graphics g) {
   g.setColor(0, 0, 0);
   g.fillRect(0, 0, getWidth(), getHeight());
   // The layout assumes a 176x208 screen, so x 88 is its centre.
   g.setClip(0, 0, 176, 208);
  Font font=g.getFont();
  g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  // dotCount cycles 0 to 3, choosing one of the four frames below.
  if (dotCount>3)dotCount=0;
  String frames[]= {
     text,
    text+".",
    text+"..",
    text+"..."
  };
   
  // shadow, then the text itself
   g.setColor(0xA94CA6);
   g.drawString(frames[dotCount],88+1,60+1,Graphics.HCENTER | Graphics.BASELINE);

   g.setColor(0xFFFFFF);
   g.drawString(frames[dotCount],88,60,Graphics.HCENTER | Graphics.BASELINE);
  dotCount++;

   // The wrap is checked before drawing. Going forward, 360 is still drawn, and the next step,
   // 375, is reset to 0. Going backward, a step below 0 jumps to 360.
   if (forward) {
    if (sweepAngle > 360) {
       sweepAngle = 0;
    }
   } else if (sweepAngle < 0) {
     sweepAngle = 360;
   }

    g.setColor(0xA94CA6);
    // A full disc offset by one pixel acts as a shadow under the swept arc.
    g.fillArc(65, 85, 50, 50, 0, 360);
    g.setColor(0xF975E0);
    g.fillArc(64, 84, 50, 50, 0, sweepAngle);
    g.setColor(0xFC99F8);
    g.drawArc(64, 84, 50, 50, 0, sweepAngle);
 if (forward) {
     sweepAngle += 15;
   } else {
     sweepAngle -= 15;
   }

 }

 /**
  * The loop exits after its current pass. Calling start again creates a new thread.
  */
 public final void stop() {
     isThreadRunning = false;
     thread = null;
 }

 public final void start() {
     thread = new Thread(this);
     thread.start();
     
 }

 /**
  * Any key toggles the sweep direction.
  */
 public final void keyPressed(int keyCode) {
    if (forward){
     forward = false;
    }else{
    forward = true;
}
 }

 public final void showNotify() {
   System.out.println("showNotify");
   isRunning = true;
 }
  
 public final void hideNotify() {
   System.out.println("hideNotify");
   isRunning = false;
 }
}
