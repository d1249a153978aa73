/*
 * Drives the start-up screen: a timed logo sequence followed by a menu and a one-line notice bar.
 * On each frame, update reveals the menu, reports a finished registration, runs a blocking
 * resource sync once a user ID is set, and acts on the menu item chosen through handleKey. Login,
 * registration, payment and password items open account dialogs, help switches screens, and the
 * exit item logs out if needed and asks the canvas to quit. setActive(true) loads the images,
 * builds the menu and resets the start time that both update and paintSplash measure from.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏启动菜单
public final class SplashScreen
{
    GameCanvas game = null; //游戏面板
    tools.NetworkClient netClient = null; //网络连接处理类
    boolean active = false; //是否显示主菜单参数
    /**
     * Set by update each frame; paintSplash uses this value, so drawing follows the last update.
     */
    long currentTime; //当前系统时间
    long startTime; //程序开始时间

    tools.OptionList menu = null; //菜单选择项

    tools.Marquee notice = null; //文本框管理类

    Image mologoImage = null; //启动图片
    Image logoImage = null; //logo
    Image gslogoImage = null; //公司logo

    /**
     * Holds the open account dialog; it is replaced each time another item is picked.
     */
    AccountForm activeDialog = null; //点击菜单选择项弹出账户对话框

    //构造函数
    public SplashScreen(GameCanvas g)
    {
        game = g;
        netClient = g.netClient;
    }

    //启动菜单资源初始化设置
    public final void initResources()
    {
        // A missing image is ignored, and its field stays null.
        try
        {
            //加载启动图片
            mologoImage = Image.createImage("/mologo.png");
            logoImage = Image.createImage("/logo.png");
            gslogoImage = Image.createImage("/gslogo.png");
        }
        catch (Exception ex)
        {
        }

        // The change-password and system-settings items are added with false, all others with
        // true.
        menu = new tools.OptionList(7, 5); //初始设置菜单控件
        menu.setBounds(40, 80, 100, 80); //设置菜单控件的显示位置
        menu.addEnabledItem("登录", true); //添加登录菜单项
        menu.addEnabledItem("注册", true); //添加注册菜单项
        menu.addEnabledItem("付费", true); //添加付费菜单项
        menu.addEnabledItem("修改密码", false); //添加修改密码菜单项
        menu.addEnabledItem("系统设置", false); //添加系统设置菜单项
        menu.addEnabledItem("帮助", true); //添加帮助菜单项
        menu.addEnabledItem("返回现实", true); //添加返回现实菜单项

        notice = new tools.Marquee(); //初始化信息提示类
        // The bar spans the full 176-pixel width at the top; the start time recorded next is the
        // zero point for the logo and menu timings.
        notice.setBounds(0, 0, 176, 15); //设置信息提示栏为宽为屏幕，高15的矩形
        notice.setVisible(true); //显示信息提示栏

        //记录启动时间
        startTime = System.currentTimeMillis();
    }

    //释放资源
    public final void releaseResources()
    {
        activeDialog = null;
        menu = null;
        notice = null;
        logoImage = null;
        gslogoImage = null;
    }

    //系统菜单可见
    public final void setActive(boolean flag)
    {
        active = flag;
        if (flag)
        {
            initResources();
            return;
        }
        releaseResources();
    }

    //按键处理
    public final void handleKey(int key)
    {
        if (active)
        {
            // Keys only move through the menu; update picks up the chosen item through takeAction.
            menu.handleKey(key); //启动按键检测
        }
    }

    //更新系统相关数据
    public final void update()
    {
        if (active) //如果主菜单可见
        {
            //保存系统当前时间
            currentTime = System.currentTimeMillis();

            //超过3秒显示启动菜单
            if ((currentTime - startTime) > 3000)
            {
                // The menu becomes visible after 3 s, though paintSplash draws it only after 5 s.
                menu.setVisible(true); //显示当前菜单
            }

            //注册成功
            if (game.registerSuccess)
            {
                notice.appendText("注册成功!"); //显示注册成功提示
                // Clearing the flag shows the message once per registration.
                game.registerSuccess = false; //注册标志
            }

            //已登录且需要更新资源时
            if ((game.userId != 0) && game.updating)
            {
                //初始化LoadingCanvas游戏更新资源
                game.loadingScreen = new tools.LoadingCanvas("更新资源中");
                //显示当前资源界面
                game.showDisplayable(game.loadingScreen);
                //开始更新资源
                game.loadingScreen.start();

                //新建资源存储器
                GameDataStore store = new GameDataStore(game);
                //获取游戏资源更新时间
                String oldTimeStr = store.loadString("time");
                //联网更新资源
                int sync = store.syncUpdate(oldTimeStr);
                //更新成功，保存新的更新时间
                if (sync > 0)
                {
                    // The sync runs on the game loop thread and blocks the frame, with the loading
                    // canvas shown meanwhile; the new update time is taken from the network client
                    // only when the sync succeeded.
                    store.saveString("time",
                                    ""+ netClient.getTimestamp());
                }

                //输出当前保存的更新时间
                System.out.println("loadtimenow=" + store.loadString("time"));
                //显示游戏面板
                game.showDisplayable(game);
                //停止读取
                game.loadingScreen.stop();
                //当前读取资源对象为空
                game.loadingScreen = null;

                // A result of 1 ends update mode, resets the last event ID and enters the game
                // world, which deactivates this screen, so it returns at once.
                if (sync > 0)
                {
                    game.updating = false; //当前更新资源停止
                    game.lastEventId = 0;
                    game.switchScreen(3); //进入游戏主界面
                    return;
                }
                if (sync == -1)
                {
                    notice.appendText("资源更新错误！"); //显示更新错误
                }

                if (sync == -2)
                {
                    notice.appendText("请重新下载游戏客户端！");
                }

                // Any failure (-1 or -2) also logs the user out locally, so the sync is not
                // retried every frame and a new login is needed.
                game.userId = 0; //由于发生错误将用户标识置为0
                return;
            }

            // Only action 1 is handled; the item is told apart by the label of menu.selected.
            switch (menu.takeAction())
            {
                case 1: //有菜单选择进行响应
                    //返回现实
                    if (menu.
                        getLabel(menu.selected) ==
                        "返回现实")
                    {

                        //如果玩家标识大于零
                        if (game.userId > 0)
                        {
                            //请求参数 (用户标识)
                            String[] params =
                            new String[]
                            {
                                    ""+ game.userId};

                            //网络连接空闲时发送请求
                            if (netClient.getState() == 0)
                            {
                              // Logout is sent only for a logged-in user and only when the client
                              // is idle; the loop then spins until state 2, and the reply is taken
                              // and dropped.
                              netClient.sendLogout(params);
                            }

                            //等待网络请求完成
                            while (netClient.getState() != 2)
                            {
                            }

                            System.out.println("errid=" + netClient.
                                               getResult());
                            System.out.println("retid=" + netClient.
                                               getStatus());

                            netClient.takeInputStream();
                        }

                        // The canvas loop sees this after its next paint, then stops and destroys
                        // the MIDlet.
                        game.exitRequested = true; //退出游戏请求
                        return;
                    }

                    //登录
                    if (menu.getLabel(menu.selected) ==
                        "登录")
                    {
                        //弹出用户身份验证提示框
                        activeDialog = new AccountForm("登录", game);
                        // Each account item opens a dialog titled with its label, which replaces
                        // the canvas as the current display; this screen stays active behind it.
                        game.showDisplayable(activeDialog);
                    }

                    //注册
                    if (menu.getLabel(menu.selected) ==
                        "注册")
                    {
                        //弹出用户注册提示框
                        activeDialog = new AccountForm("注册", game);
                        game.showDisplayable(activeDialog);
                    }

                    //付费
                    if (menu.getLabel(menu.selected) == "付费")
                    {
                        //弹出用户付费提示框
                        activeDialog = new AccountForm("付费", game);
                        game.showDisplayable(activeDialog);
                    }

                    //修改密码
                    if (menu.
                        getLabel(menu.selected) ==
                        "修改密码")
                    {
                        activeDialog = new AccountForm("修改密码", game);
                        game.showDisplayable(activeDialog);
                    }

                    //帮助
                    if (menu.getLabel(menu.selected) == "帮助")
                    {
                        // The flag is static, so after leaving help the rebuilt splash screen
                        // skips the logo sequence and draws the menu at once.
                        tools.StreamUtil.showSplash = false; //之后不再显示启动画面
                        game.switchScreen(4); //切换到帮助界面
                        return;
                    }
                    break;
            }
        }
    }

    //绘制启动菜单
    public final void paintSplash(Graphics g)
    {
        if (active)
        {
            g.setColor(255, 255, 255);
            // Timeline from startTime: up to 2 s the first image, then the second, from 4 s the
            // third drawn over it, and from 5 s the menu and notice on top; at 4.5 s both later
            // logos are drawn, with the last one visible.
            g.fillRect(0, 0, 176, 208);

            //绘图时间小于2秒紧显示启动画面
            if ((currentTime - startTime) <= 2000)
            {
                g.drawImage(mologoImage, 88, 104, Graphics.VCENTER |
                            Graphics.HCENTER);
            }

            if ((currentTime - startTime) > 2000)
            {
                g.drawImage(gslogoImage, 88, 104, Graphics.VCENTER |
                            Graphics.HCENTER);
            }

            if ((currentTime - startTime) > 4000)
            {
                g.drawImage(logoImage, 88, 104, Graphics.VCENTER |
                            Graphics.HCENTER);
            }

            //超过5秒显示菜单和提示栏
            if ((currentTime - startTime) > 5000)
            {
                menu.draw(g);
                notice.paint(g);
            }
        }
    }

    //绘制主菜单窗口
    public final void paintMenu(Graphics g)
    {
        if (active)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 176, 208);
            // Here the logo is drawn at the top left instead of centred.
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            menu.draw(g);
            notice.paint(g);
        }
    }
}
