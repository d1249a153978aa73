package tools;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas
    extends FullCanvas
    implements Runnable
{
  volatile boolean isRunning = true;
  volatile boolean isThreadRunning = true;
  boolean rt = true;
  String text = "";
  int t_time = 100;
  int curchar=0;
  int nextanglestep=0;
  private Thread thisthread = null;
  public LoadingCanvas(String paramString){
      text=paramString;
 }
 

 public LoadingCanvas()
  {
     text="";
     text+="读取中";
  }
  
  public final void run()
  {
	  long time1 = 0L;
      long time2 = 0L;
    while (isThreadRunning) {
      if (isRunning) {
        time1 = System.currentTimeMillis();
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
       
        time2 = System.currentTimeMillis();
        // Sleeps the rest of a 100 ms frame. A frame slower than that gets no sleep.
        if (time2 - time1 < t_time) {
          try
          {
            Thread.sleep(t_time - (time2 - time1));
          }catch (Exception localException) {}
        }
      }
    }
  }

 public final void paint(Graphics g) {
   g.setColor(0, 0, 0);
   g.fillRect(0, 0, getWidth(), getHeight());
   // Assumes a fixed 176x208 screen. Text and arc are centred on x 88.
   g.setClip(0, 0, 176, 208);
  Font font=g.getFont();
  g.setFont(Font.getFont(0x20,0,8));
  // The dots cycle from none to three, one step per frame.
  if (curchar>3)curchar=0;
  String boxchars[]= {
     text,
    text+".",
    text+"..",
    text+"..."
  };
   
  // shadow, then the text itself
   g.setColor(0xA94CA6);
   g.drawString(boxchars[curchar],88+1,60+1,65);

   g.setColor(0xFFFFFF);
   g.drawString(boxchars[curchar],88,60,65);
  curchar++;

   // The sweep wraps from 360 to 0 going forward and from 0 to 360 going back.
   if (rt) {
    if (nextanglestep > 360) {
       nextanglestep = 0;
    }
   } else if (nextanglestep < 0) {
     nextanglestep = 360;
   }

    g.setColor(0xA94CA6);
    g.fillArc(65, 85, 50, 50, 0, 360);
    g.setColor(0xF975E0);
    g.fillArc(64, 84, 50, 50, 0, nextanglestep);
    g.setColor(0xFC99F8);
    g.drawArc(64, 84, 50, 50, 0, nextanglestep);
 if (rt) {
     // Advances 15 degrees per frame. Any key press reverses the direction.
     nextanglestep += 15;
   } else {
     nextanglestep -= 15;
   }

 }

 public final void stop() {
     // The loop ends after its current frame. The thread is not interrupted.
     isThreadRunning = false;
     thisthread = null;
 }

 public final void start() {
     thisthread = new Thread(this);
     thisthread.start();
     
 }

 public final void keyPressed(int paramInt) {
    if (rt){
     rt = false;
    }else{
    rt = true;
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
