/*
 * Entry point of the MIDlet: startApp builds the game canvas once, makes it current and starts its
 * loop, and commandAction starts or ends the game by command label.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

//主程序
public class isotest extends MIDlet implements CommandListener
{
    //显示器
    Display display = Display.getDisplay(this);
    //游戏面板
    GameCanvas canvas;

    //开始运行
    public final void startApp()
    {
        // The check keeps a resumed MIDlet from creating a second canvas and loop.
        if (canvas == null)
        {
            //设置游戏界面
            canvas = new GameCanvas(this);
            //显示游戏界面
            display.setCurrent(canvas);
            //开始游戏运行
            canvas.startGame();
        }
    }

    //命令处理
    public final void commandAction(Command c, Displayable s)
    {
        String label = c.getLabel();
        if (label.equals("start")) //游戏开始
        {
            //开始游戏运行
            canvas.startGame();
        }
        else
        {
            if (label.equals("end")) //游戏结束将游戏面板关闭
            {
                canvas.stopGame(); //结束游戏运行
                notifyDestroyed(); //通知系统销毁MIDlet
            }
        }
    }

    /**
     * Does nothing, so the game thread keeps running while paused.
     */
    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    }
}
