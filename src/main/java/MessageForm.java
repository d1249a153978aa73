/*
 * Lets the user type a chat message for one player or for everyone. On OK it writes the trimmed
 * text, target ID and send type into the game canvas fields and shows the canvas again; Back shows
 * the canvas without writing anything.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

//消息输入对话框
public final class MessageForm extends Form implements CommandListener
{
    private GameCanvas game=null;//GUI主面板游戏引用
    /**
     * 0 means the message goes to everyone, which adds the range choice.
     */
    private int target;//消息目标用户ID

    private byte sendType;//发送范围
    private Command sendCommand;//发送命令
    private Command backCommand;//取消命令

    private TextField messageField;//消息内容字段
    private ChoiceGroup rangeGroup;//可选择的发送范围组对象

    public MessageForm(String title, int targetId, GameCanvas game)
    {
        super(title);

        this.target = targetId;
        this.game = game;

        //消息内容字段
        messageField = new TextField("信息内容(1到30位的字母或数字)", null, 30,
                                     TextField.ANY);
        // The text field holds at most 30 characters of any kind.
        append(messageField);

        if (targetId == 0)//消息接受着为全体
        {
            //发送范围选择
            rangeGroup = new ChoiceGroup("发送范围", ChoiceGroup.EXCLUSIVE, new
                                         String[]
                                         {"当前场景", "全球频道"}, null);

            append(rangeGroup);//将选择项加入消息输入对话框
            // 3 marks that the real type comes from the range choice at send time.
            sendType = 3;//发送时按所选范围确定
        }
        else
        {
            sendType = 1;//默认发送范围为单个玩家私聊
        }

        //发送命令
        sendCommand = new Command("确定", Command.OK, 1);//设置确定
        addCommand(sendCommand);//将确定命令加入消息输入对话框

        //返回命令
        backCommand = new Command("返回", Command.BACK, 1);
        addCommand(backCommand);//将返回命令加入消息输入对话框

        setCommandListener(this);//命令监听者
    }

    //命令响应函数
    public final void commandAction(Command c, Displayable d)
    {
        if (c == sendCommand) //点击发送命令
        {
            game.messageText = messageField.getString().trim();
            //发表聊天时，对方玩家的ID
            game.messageTarget = target;

            if (sendType == 3) //需要按所选范围发送
            {
                // Choice index 0 (current scene) gives type 2, and index 1 (global channel) gives
                // type 3.
                sendType = (byte) (rangeGroup.getSelectedIndex() + 2);
                System.out.println("type=" + sendType);
            }
            game.messageType = sendType;

            // Showing the canvas again also resets its key state.
            game.showDisplayable(game);//显示游戏面板

        }

        if (c == backCommand) //点击返回命令
        {
            game.showDisplayable(game);//重新显示游戏界面主面板
        }
    }
}
