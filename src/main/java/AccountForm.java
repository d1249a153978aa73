/*
 * Builds one form whose fields depend on its title: game settings, payment text, login,
 * registration or password change, with the account layouts prefilled from the saved user name and
 * password. On OK, commandAction checks each field the layout has and sends the matching request
 * through the shared network client. It then starts a thread that waits for the reply and either
 * records the session in the game canvas or shows the error in a ticker. Presses are ignored while
 * that thread runs, and Back returns to the game canvas.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class AccountForm extends Form implements CommandListener
{
	private GameCanvas app = null;
	private tools.NetworkClient client = null;
	
	private String title;
	private Command okCommand, backCommand;
	private TextField userNameField, nickNameField, oldPasswordField, passwordField, confirmField, serverField;
	private ChoiceGroup genderGroup, settingsGroup;
	private StringItem paymentInfo = null;
	/**
	 * The reply-waiting thread from the last OK press; while it is alive commandAction returns at
	 * once.
	 */
	private Thread request = null;
	
	public AccountForm(String title, GameCanvas app) 
	{
		super(title);
		this.title = title;
		this.app = app;
		this.client = app.netClient;

		// The title picks the layout here, and commandAction compares it again to choose the
		// request, so both places must use the same title strings.
		if (title.compareTo("游戏设置") == 0)
		{
			serverField = new TextField("修改服务器地址(" + "格式:" + ")", null, 255, TextField.URL);
			append(serverField);
			settingsGroup = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE, new String[] {"恢复默认设置"}, null);
			append(settingsGroup);
		}
		else if (title.compareTo("付费") == 0)
		{
			 paymentInfo = new StringItem("付费说明", 
			 		"1 本游戏收费标准为4元30天。\n" +  
					"2 有三种方式可以购买本游戏，一是在登陆时选择“支付”按钮；二是直接发短信“1 帐号”到12345678900；" +	
					"或者手机登陆http://wap.game.example，到本游戏的支付系统里利用手机钱包购买。");
			append(paymentInfo);		
		}
		else
		{
			// Account layouts start as user name, password, confirm at indexes 0, 1 and 2; the
			// branches below insert or delete relative to that order.
			userNameField = new TextField("用户名:", null, 10, TextField.ANY);			
			GameDataStore record = new GameDataStore(app);
			userNameField.setString(record.loadString("user"));
			append(userNameField);
			passwordField = new TextField("输入密码:", null, 10, TextField.PASSWORD);			
			append(passwordField);
			passwordField.setString(record.loadString("pass"));
			confirmField = new TextField("确认密码:", null, 10, TextField.PASSWORD);			
			append(confirmField);
			
			if (title.compareTo("注册") == 0)
			{
				nickNameField = new TextField("昵称:", null, 10, TextField.ANY);			
				// Registration ends up ordered user name, nickname, gender, password, confirm.
				insert(1, nickNameField);
				genderGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE, new String[] {"女", "男"}, null);
				insert(2, genderGroup);
			}
			else if (title.compareTo("登录") == 0)
			{
				// Index 2 is still the confirm field because nothing was inserted; nulling the
				// field makes commandAction skip the match check for login.
				delete(2); 					
				confirmField = null;
				System.gc();
			}
			else if (title.compareTo("修改密码") == 0) 
			{
				oldPasswordField = new TextField("输入旧密码:", null, 10, TextField.PASSWORD);				
				// The order becomes user name, old password, new password, confirm.
				insert(1, oldPasswordField);			
				passwordField.setLabel("输入新密码:");		
				confirmField.setLabel("确认新密码:");					
			}
		}
		
		// The payment form only shows text, so it gets Back but no OK.
		if (title.compareTo("付费") != 0) 
		{
			okCommand = new Command("确定", Command.OK, 1);
			addCommand(okCommand);
		}
		backCommand = new Command("返回", Command.BACK, 1);			
		addCommand(backCommand);

		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable s) 
	{
		// While a reply is awaited, the form takes no press.
		if (request != null && request.isAlive())
		{
			return;
		}

		if (c == okCommand) 
		{
			String userName = null;		
			// Each check runs only for a field this layout created; a missing field passes its
			// value on as null.
			if (userNameField != null)
			{
				userName = userNameField.getString().trim();
				// Accepts only ASCII letters and digits with at least one character; the text
				// field itself caps the length at 10.
				if (!isAlphanumeric(userName) || !hasMinLength(userName, 1))
				{
					this.setTicker(new Ticker("\"用户名\"必须是6到10位的字母或者数字。"));
					return;
				}
			}
			String nickName = null;
			if (nickNameField != null)
			{
				nickName = nickNameField.getString().trim();				
				if (!hasMinLength(nickName, 1))
				{
					this.setTicker(new Ticker("\"昵称\"必须是6到10位的字母、数字或者中文。"));
					return;
				}
			}
			String gender = null;
			if (genderGroup != null)
			{
				// Sent as the index text, "0" for the first choice (女) and "1" for the second (男).
				gender = genderGroup.getSelectedIndex() + "";				
			}
				
			String oldPassword = null;			
			if (oldPasswordField != null)
			{
				oldPassword = oldPasswordField.getString().trim();				
				if (!hasMinLength(oldPassword, 1))
				{
					this.setTicker(new Ticker("\"密码\"应该是6到10位的字母或者数字。"));
					return;
				}				
			}		
			String password = null; 
			if (passwordField != null)
			{
				password = passwordField.getString().trim();				
				if (!hasMinLength(password, 1))
				{
					this.setTicker(new Ticker("\"密码\"必须是6到10位的字母或者数字。"));
					return;
				}				
			}	
			String confirm = null;			
			if (confirmField != null && passwordField != null)
			{
				confirm = confirmField.getString().trim();		
				// Both values are trimmed, so trailing spaces in either box do not cause a
				// mismatch.
				if (confirm.compareTo(password) != 0)
				{
					this.setTicker(new Ticker("两次输入的密码不同，请重新输入。"));
					return;
				}
			}													 				
			// At most one of these branches runs, chosen by title; the settings layout matches
			// none of them.
			if (title.compareTo("登录") == 0) 
			{
				String[] p = new String[] {"", userName, password};
				client.login(p);
			}
			if (title.compareTo("注册") == 0) 
			{
				String[] p = new String[] {"0", userName, password, nickName, gender};
				client.register(p);
			}
			if (title.compareTo("修改密码") == 0) 
			{
				String[] p = new String[] {app.userId + "", userName, password, nickName, gender};
				client.updateAccount(p);
			}

			// The wait for the reply runs on its own thread, so that the UI thread is not held.
			final String name = userName, pass = password;
			// name and pass are final copies so the anonymous thread can read them after this
			// method returns.
			request = new Thread()
			{
				// Busy-waits until getState() returns 2, then branches on the reply's command
				// code, 1001 or 1002.
				public void run()
				{
					// 等待网络请求完成
					while (client.getState() != 2) 
					{
					}
			
					System.out.println("errcode=" + client.getResult());
					System.out.println("retcode=" + client.getStatus());

					if (client.getCommand() == 1001) 
					{
						System.out.println("ret code>>>" + client.getStatus());
						if (client.getStatus() == 1) 
						{
							// Status 1 is the success path: the session id becomes the app's user
							// id, and the body is read in fixed order as a nickname string, one
							// skipped int, then a gender byte.
							app.userId = client.getSessionId();
					
							DataInputStream dis = client.takeInputStream();							
							try 
							{
								app.nickname = tools.StreamUtil.readString(dis);
								dis.readInt();
								app.gender = dis.readByte();
							} 
							catch (Exception e) 
							{
						
							}						
							// A failure while reading the body is swallowed, so the credentials
							// are still saved and the game canvas is still shown.
							GameDataStore record = new GameDataStore(app);
							record.saveString("user", name);
							record.saveString("pass", pass);

							app.updating = true;
							app.showDisplayable(app);
							return;
						}
						else 
						{
							try 
							{
								// Shows the client's error text and clears it so it is not shown
								// again later; any exception here is only printed.
								setTicker(new Ticker(client.errorMessage));
								client.errorMessage = null;						
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					}

					if (client.getCommand() == 1002) 
					{
						app.loadingScreen = new tools.LoadingCanvas("注册中,请稍等");
						app.showDisplayable(app.loadingScreen);
						app.loadingScreen.start();
						// 判断是否注册成功
						client.takeInputStream();
						// The reply stream is taken before the status is checked; status 1 is
						// success, -2 means the name is already taken, and any other value is
						// reported as a lost connection.
						if (client.getStatus() == 1) 
						{
							app.registerSuccess = true;

							app.showDisplayable(app);
							app.loadingScreen.stop();
							return;
						} 
						else if (client.getStatus() == -2) 
						{
							setTicker(new Ticker("该用户名已被注册!"));
						} 
						else 
						{
							setTicker(new Ticker("注册失败(失去网络链接)"));
						}

						// On either failure the loading screen is stopped and dropped, and this
						// form returns with its ticker set so the user can try again.
						app.loadingScreen.stop();
						app.loadingScreen = null;
						app.showDisplayable(AccountForm.this);
						System.gc();
					}
				}
			};
			request.start();
		}					
		
		if (c == backCommand) 
		{
			app.showDisplayable(app);
		}

	}

    /**
     * False for null or the empty string, otherwise true once the length reaches minLength; for
     * example "ab" with minLength 1 passes.
     */
    public final static boolean hasMinLength(String value, int minLength)
    {
        if (value == null || value == "") 
        {
            return false;
        }
        
        if (value.length() >= minLength) 
        {
            return true;
        }
         
        return false;
    }
    /**
     * Rejects at the first character outside 0-9, A-Z and a-z; "abc_1" fails at '_', and Chinese
     * characters always fail.
     */
    public final static boolean isAlphanumeric(String userName) 
    {
        if (userName == null || userName == "") 
        {
            return false;
        }
         
        for (int i = 0; i < userName.length(); i++) 
        {
            char c = userName.charAt(i);
            if (!((c >= '0') && (c <= '9') || (c >= 'A') && (c <= 'Z') || (c >= 'a') && (c <= 'z'))) 
            {
                return false;
            }
        }
         
        return true;
    }
}
