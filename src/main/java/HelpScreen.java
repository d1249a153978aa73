/*
 * Shows a fixed list of help and contact lines while active. Activating builds the list and
 * deactivating drops it, and key -7 returns to the splash screen.
 */
import javax.microedition.lcdui.Graphics;

//游戏帮助界面
public final class HelpScreen
{
    GameCanvas game=null;//引用游戏面板
    boolean active=false;//帮助是否显示标记

    tools.OptionList helpMenu=null;//帮助菜单

    public HelpScreen(GameCanvas g)
    {
        game=g;//收集游戏面板信息
    }

    //创建自定义菜单
    public final void buildHelpMenu()
    {
        // Rebuilt on every activation, so the list exists only while the screen is active.
        helpMenu=new tools.OptionList(15,7);//帮助内容列表

        helpMenu.setBounds(5,5,128,128);//菜单显示界面

        //帮助内容条目
        helpMenu.addEnabledItem("功能右键 确认或游戏菜单",true);
        helpMenu.addEnabledItem("功能左键 取消",true);
        helpMenu.addEnabledItem("数字键1 显示玩家姓名",true);
        helpMenu.addEnabledItem("数字键0 公聊",true);
        helpMenu.addEnabledItem("数字键5 操作",true);
        helpMenu.addEnabledItem("数字键3 查看自身",true);
        helpMenu.addEnabledItem("数字键9 显示玩家姓名",true);
        helpMenu.addEnabledItem("功能键# 系统设置",true);
        helpMenu.addEnabledItem("版权所有",true);
        helpMenu.addEnabledItem("示例游戏开发",true);
        helpMenu.addEnabledItem("工作室",true);
        helpMenu.addEnabledItem("示例发行-中国地区发行商",true);
        helpMenu.addEnabledItem("客服电话 000-00000000",true);
        helpMenu.addEnabledItem("客服传真 000-00000001",true);
        helpMenu.addEnabledItem("客服信箱 service@support.example",true);

        helpMenu.setVisible(true); //设置菜单显示
    }

    //清除游戏帮助
    public final void clearHelp()
    {
        helpMenu=null;
    }

    //帮助可见
    public final void setActive(boolean flag)
    {
        active=flag;//设置游戏帮助可见
        if(flag)//游戏帮助
        buildHelpMenu();//设置帮助自定义菜单
        else//清除游戏帮助菜单
        clearHelp();
    }

    //按键绑定
    public final void handleKey(int key)
    {
        if(active) //按键可用
        {
            helpMenu.handleKey(key);
            // The list handles the key first; -7 then calls switchScreen(1), which deactivates
            // this screen and clears the canvas's reference to it.
            if(key==-7)//返回启动菜单
            game.switchScreen(1);
        }
    }

    //绘制游戏帮助窗口
    public final void paintHelp(Graphics g){
        // Draws nothing while inactive.
        if(active)
        helpMenu.draw(g);
    }
}
