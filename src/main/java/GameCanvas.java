/*
 * Runs the game on a full-screen canvas with its own thread: each frame polls one key, hands it to
 * the current screen object, updates, repaints and sleeps to fill a fixed frame time. The five
 * screen fields act as a slot in which switchScreen leaves at most one object, so dispatch, update
 * and paint just test each for null. Screens and dialogs read and write the public fields here
 * (user ID, mode and sub-values, chat message) to pass data to one another. showDisplayable is the
 * one place that swaps the current displayable, and it also resets the key state.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements
        Runnable
{
    /**
     * Written by showNotify and hideNotify on the system thread and read by the loop thread; while
     * false, run skips the whole frame body, the sleep included.
     */
    volatile boolean visible = true;//游戏面板是否可见标志
    isotest midlet = null; //MIDlet主程序
    /**
     * Cleared only by stopGame; run checks it once per iteration, so the loop ends after the frame
     * in progress.
     */
    volatile boolean running = true;//游戏面板是否运行的标志
    /**
     * Set by the splash menu's exit item; run tests it only after the frame has been painted, then
     * stops the loop and destroys the MIDlet.
     */
    boolean exitRequested = false; //退出游戏请求标志
    /**
     * While true and a user ID is set, the splash screen runs a resource sync on every frame; it
     * is cleared only after a sync succeeds.
     */
    boolean updating = true; //游戏资源是否需要更新标志
    /**
     * Target frame length in milliseconds: a frame that took 30 ms sleeps 70, and one that took
     * 100 ms or more does not sleep at all.
     */
    int frameDelay = 100; //游戏帧间延时时间
    private Thread gameThread = null; //主程序主线程
    public boolean registerSuccess = false; //注册成功标志
    public boolean ticketBought = false;

    int deliveryState = 0;
    int deliveryTarget = 0;

    /**
     * Zero means nobody is logged in; the splash screen sends it to the server as a string
     * parameter and sets it back to 0 when a resource sync fails.
     */
    public int userId = 0; //注册或登录后在游戏服务器存储的用户标识
    public int taskStep = 0;
    public String nickname;
    public byte gender;

    public int lastEventId = 0;

    public int returnCol = 0;

    public int returnRow = 0;

    public int toolId = 0; //道具物品标识

    /**
     * Chooses the constructor switchScreen uses: values 1 to 3 for the profile screen (5), and 4
     * to 7 for the item menu (6).
     */
    public int mode = 0; //界面模式
    /**
     * Set together with subKind and extraText by setScene; mode 2 passes all three to the profile
     * screen, and mode 7 passes subType to the item menu.
     */
    public int subType = 0;
    public byte subKind;

    public String extraText;

    /**
     * Filled in by the message form on send: trimmed text, target ID (0 for everyone) and type 1
     * for private, or 2 or 3 for the chosen range.
     */
    public String messageText = ""; //聊天消息内容
    public int messageTarget;//聊天消息的目标ID
    public byte messageType; //聊天类型

    /**
     * keyPressed and keyReleased feed it on the event thread, and processInput drains one key per
     * frame on the loop thread.
     */
    tools.KeyHoldTimer keyInput = null; //游戏面板按键事件处理

    tools.NetworkClient netClient = null; //网络数据传输类

    tools.LoadingCanvas loadingScreen = null; //读取资源界面

    SplashScreen splashScreen = null; //启动菜单

    SceneController worldScreen = null; //游戏主界面

    HelpScreen helpScreen = null; //游戏界面—帮助

    ProfileScreen infoScreen = null; //游戏界面—玩家信息

    ItemMenuPanel menuScreen = null; //游戏界面—菜单

    //构造函数
    public GameCanvas(isotest midlet)
    {
        // Any exception here is only printed, so later fields may stay null.
        try
        {
            this.midlet = midlet;//等于MIDlet引用
            keyInput = new tools.KeyHoldTimer(); //初始化按键事件类对象
            netClient = new tools.NetworkClient(); //初始化联网类对象

            splashScreen = new SplashScreen(this); //初始化启动菜单对象
            splashScreen.setActive(true); //显示启动菜单
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

        if (!isDoubleBuffered())
        {
            System.out.println("no double buffering");
        }
    }

    //游戏运行
    public final void run()
    {
        // Despite its name, it holds the elapsed time of the frame before that is turned into the
        // remaining sleep.
        long sleepTime = 0L;//本帧已用时间
        long nowTime = 0L;//本帧开始时间
        while (running)//如果游戏运行
        {
            if (visible)//如果游戏面板是可见的
            {
                // Order per frame: input, update, repaint of the top 208 rows, then
                // serviceRepaints, which waits for paint to finish so drawing counts toward the
                // frame time; the exit check comes after the frame is on screen.
                nowTime = System.currentTimeMillis(); //记录本帧开始时间
                //处理用户按键请求事件
                processInput();
                //更新面板信息
                updateScreens();
                //重绘面板
                repaint(0, 0, getWidth(), 208);
                //立即执行重绘
                serviceRepaints();

                //退出游戏请求标志
                if (exitRequested)
                {
                    //停止游戏运行
                    stopGame();
                    //通知系统销毁MIDlet
                    midlet.notifyDestroyed();
                }
                sleepTime = System.currentTimeMillis() - nowTime; //本帧已用时间
                if (sleepTime < frameDelay)//如果已用时间小于帧间延时时间
                {
                    try
                    {
                        // An interrupted sleep is ignored, and the next frame starts early.
                        Thread.sleep(frameDelay - sleepTime); //休眠帧间剩余时间
                    } catch (Exception ex)
                    {

                    }
                }
            }
        }
    }

    //显示指定面板
    public final void switchScreen(int screen)
    {
        //停止启动菜单
        if (splashScreen != null)
        {
            // Each live screen is told to deactivate before its field is cleared, so it drops its
            // own resources; every slot is null before the new screen is built.
            splashScreen.setActive(false);
            splashScreen = null;
        }
        //停止游戏主界面
        if (worldScreen != null)
        {
            worldScreen.setActive(false);
            worldScreen = null;
        }
        //停止帮助面板
        if (helpScreen != null)
        {
            helpScreen.setActive(false);
            helpScreen = null;
        }
        //停止玩家信息面板
        if (infoScreen != null)
        {
            infoScreen.setShown(false);
            infoScreen = null;
        }
        //停止主菜单面板
        if (menuScreen != null)
        {
            menuScreen.setActive(false);
            menuScreen = null;
        }
        //回收
        System.gc();
        // Screen numbers: 1 splash, 3 game world, 4 help, 5 profile, 6 item menu; any other number
        // leaves no screen, and the canvas is still made current at the end.
        if (screen == 1)//显示启动面板
        {
            splashScreen = new SplashScreen(this);
            splashScreen.setActive(true);
        }
        if (screen == 4)//显示帮助面板
        {
            helpScreen = new HelpScreen(this);
            helpScreen.setActive(true);
        }
        if (screen == 3)//显示游戏主界面
        {
            // Building the game world runs on the calling thread, so a loading canvas is made
            // current meanwhile; the final showDisplayable(this) replaces it.
            loadingScreen = new tools.LoadingCanvas();
            showDisplayable(loadingScreen);
            loadingScreen.start();

            worldScreen = new SceneController(this, netClient);
            worldScreen.setActive(true);

            loadingScreen.stop();
            loadingScreen = null;
            System.gc();
        }

        if (screen == 5)//显示玩家信息面板
        {
            loadingScreen = new tools.LoadingCanvas();
            showDisplayable(loadingScreen);
            loadingScreen.start();

            // Modes 1 and 3 pick profile variants 1 and 2; mode 2 uses the values stored by
            // setScene.
            switch (mode)
            {
                case 1:
                    infoScreen = new ProfileScreen(this, (byte) 1);
                    break;
                case 2:
                    infoScreen = new ProfileScreen(this, subType, subKind,
                            extraText);
                    break;
                case 3:
                    infoScreen = new ProfileScreen(this, (byte) 2);
                    break;
            }
            infoScreen.setShown(true);

            loadingScreen.stop();
            loadingScreen = null;

            System.gc();
        }

        if (screen == 6)//显示主菜单面板
        {
            loadingScreen = new tools.LoadingCanvas();
            showDisplayable(loadingScreen);
            loadingScreen.start();

            // Modes 4, 5 and 6 map to item menu variants 3, 1 and 2; mode 7 passes subType.
            switch (mode)
            {
                case 4:
                    menuScreen = new ItemMenuPanel(this, (byte) 3);
                    break;
                case 5:
                    menuScreen = new ItemMenuPanel(this, (byte) 1);
                    break;
                case 6:
                    menuScreen = new ItemMenuPanel(this, (byte) 2);
                    break;
                case 7:
                    menuScreen = new ItemMenuPanel(this, subType);
                    break;
            }
            menuScreen.setActive(true);

            loadingScreen.stop();
            loadingScreen = null;
            System.gc();
        }

        //显示游戏面板
        showDisplayable(this);
    }

    // 处理用户按键请求事件
    public final void processInput()
    {
        int key;
        // A result of -999 means there is nothing to dispatch this frame.
        if ((key = keyInput.pollKey()) == -999)
        {
            return;
        }

        // Only the first non-null screen in the order world, splash, help, profile, menu receives
        // the key.
        if (worldScreen != null) //如果游戏主界面非空
        {
            worldScreen.handleKey(key); //按键由游戏主界面处理
            return;
        }

        if (splashScreen != null) //如果启动菜单非空
        {
            splashScreen.handleKey(key);
            return;
        }

        if (helpScreen != null) //如果帮助面板非空
        {
            helpScreen.handleKey(key);
            return;
        }

        if (infoScreen != null) //如果玩家信息面板非空
        {
            infoScreen.handleKey(key);
            return;
        }

        if (menuScreen != null) //如果主菜单面板非空
        {
            menuScreen.handleKey(key);
        }
    }

    //更新面板信息
    public final void updateScreens()
    {
        // Every non-null screen gets its per-frame call; help has none, while profile and menu use
        // handleSelect and confirm as theirs.
        if (worldScreen != null) //如果游戏主界面非空
        {
            worldScreen.update(); //更新游戏主界面
        }

        if (splashScreen != null) //如果启动菜单非空
        {
            splashScreen.update();
        }

        if (infoScreen != null)
        {
            infoScreen.handleSelect();
        }

        if (menuScreen != null)
        {
            menuScreen.confirm();
        }
    }

    //绘图中断调用重绘paint方法
    public final void paint(Graphics screenGraphics)
    {
        // clear background
        screenGraphics.setColor(0, 0, 0);
        // Only the top 208 rows are cleared and redrawn, matching the area run repaints; each
        // non-null screen then draws over the black.
        screenGraphics.fillRect(0, 0, getWidth(), 208); //填充全屏为黑色

        if (worldScreen != null) //如果游戏主界面非空
        {
            worldScreen.paint(screenGraphics); //重绘游戏主界面
        }
        if (splashScreen != null) //如果启动菜单非空
        {
            // This is a static flag: while set, the timed logo sequence with its menu is drawn;
            // once cleared it stays cleared for later splash screens, which then draw the logo and
            // menu at once.
            if (tools.StreamUtil.showSplash) //需要显示启动画面
            {
                splashScreen.paintSplash(screenGraphics); //绘制启动画面和菜单
            }
            else //不再显示启动画面
            {
                splashScreen.paintMenu(screenGraphics); //绘制游戏主界面菜单
            }
        }

        if (helpScreen != null) //如果帮助面板非空
        {
            helpScreen.paintHelp(screenGraphics); //重绘帮助面板
        }

        if (infoScreen != null) //如果玩家信息面板非空
        {
            infoScreen.paint(screenGraphics); //重绘信息面板
        }

        if (menuScreen != null) //如果主菜单面板非空
        {
            menuScreen.paint(screenGraphics); //重绘主菜单面板
        }
    }

    //切换当前显示界面
    public final void showDisplayable(Displayable d)
    {
        // The key state is reset on every switch of the current displayable, including switches
        // back to this canvas.
        midlet.display.setCurrent(d);
        keyInput.reset();
    }

    //设置道具物品标识
    public final void setToolId(int id)
    {
        // IDs of zero or below are ignored but still logged.
        if (id > 0)
        {
            toolId = id;
        }
        System.out.println("set tool id=" + id);
    }

    //设置按键请求时间
    public final void setInputMode(int timeout)
    {
        // Writes the timeout straight into the key timer.
        keyInput.timeout = timeout;
    }

    //设置游戏
    public final void setScene(int mode, int subType, int kind, String text)
    {
        this.mode = mode;
        this.subType = subType;
        subKind = (byte) kind;
        extraText = text;
    }

    //以默认参数设置模式
    public final void selectMode(int mode)
    {
        // Fills subType and kind with 1 and the text with an empty string.
        setScene(mode, 1, 1, "");
    }

    //显示游戏主界面
    public final void showMainScreen()
    {
        switchScreen(3);
    }

    //停止游戏运行
    public final void stopGame()
    {
        // The loop thread sees running go false and leaves run; the thread is not joined.
        running = false;
        gameThread = null;
    }

    //开始游戏运行
    public final void startGame()
    {
        // The loop runs on its own thread so the event thread stays free to deliver keys and paint
        // calls.
        gameThread = new Thread(this); //游戏主线程初始化
        gameThread.start(); //线程开始执行
    }

    //按下按键
    public final void keyPressed(int key)
    {
        // Key events are only recorded here; processInput handles them on the loop thread.
        keyInput.pressKey(key); //按下按键请求
    }

    //放开按键
    public final void keyReleased(int key)
    {
        keyInput.releaseKey(key); //放开按键请求
    }

    //游戏面板可见
    public final void showNotify()
    {
        System.out.println("showNotify");
        visible = true;
    }

    //隐藏游戏面板
    public final void hideNotify()
    {
        System.out.println("hideNotify");
        // MicroEmulator can deliver a late hideNotify after this canvas was made current again;
        // the canvas is still shown then and keeps running.
        visible = isShown();
    }
}
