/*
 * Runs a side panel that lists items fetched from the server and lets the player buy (mode 1),
 * sell (mode 2), equip or use (mode 3) or gift (mode 4) them. setActive(true) builds four labels
 * and blocks on the network for the list. Keys and confirm go to just one layer: the option menu
 * if open, else the number spinner, else the item list. Confirming in the list opens the menu, the
 * menu opens the spinner or acts at once, and the spinner finally calls sendRequest, which posts
 * the action and updates the local amount and money. The labels show name, amount, unit price and
 * charm bonus in stacked 20-pixel rows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenuPanel {
	private GameCanvas game = null; 
	private boolean active; //对话是否激活
	private byte mode; //打开方式
	/**
	 * Four labels: name, amount, unit price and charm bonus of the highlighted item.
	 */
	private tools.ScrollLabel[] slots;
	private ItemList selectedItem = null;
	private tools.OptionList menu = null;
	private int giftTargetId; //赠送对象序号
	private tools.NumberSpinner amountBox = null;
	/**
	 * Read from the server only in mode 1, then changed after each buy or sell; it caps how many
	 * can be bought.
	 */
	private int money; //玩家钱币
	private tools.Marquee banner = null;
	private Image itemImage = null;
	
	public ItemMenuPanel(GameCanvas game, byte mode) {
		slots = new tools.ScrollLabel[4];
		this.game = game;
		this.mode = mode;
	}
	
	/**
	 * Gift mode for the player targetId. The id travels as action targetId + 4 and sendRequest
	 * subtracts 4 again, so id 2 is sent as "2".
	 */
	public ItemMenuPanel(GameCanvas game, int targetId){
		slots = new tools.ScrollLabel[4];
		this.game = game;
		this.mode = 4;
		this.giftTargetId = targetId;
	}
	
	public final void reload(){
		// The labels are made here, and again after close() has dropped them.
		for(int i = 0; i < slots.length; i++){
			if(slots[i] == null)
				slots[i] = new tools.ScrollLabel(null, (byte)1);
		}
		loadItems(mode);
		itemImage = null;
	}
	
	/**
	 * Drops the list and labels and closes any menu, spinner, banner and preview; the slots array
	 * itself stays, so reload can fill it again.
	 */
	public final void close(){
		if(selectedItem != null){
			selectedItem.setVisible(false);
			selectedItem.dispose();
			selectedItem = null;
		}
		if(slots != null){
			for(int i = 0; i < slots.length; i++){
				if(slots[i] != null){
					slots[i].setVisible(false);
					slots[i] = null;
				}
			}
		}
		showPrompt(null, false);
		showAmountBox(null);
		showBanner(null);
		itemImage = null;
	}
	
	/**
	 * Reload runs before active is set, and close before it is cleared, so no key or paint reaches
	 * a half-built panel.
	 */
	public final void setActive(boolean enabled){
		if(enabled)
			reload();
		else
			close();
		active = enabled;
	}
	
	public final void handleKey(int code){
		if(!active)
			return;
		if(code == -7){ // 返回键
			// Back with no menu or spinner open leaves for the main screen; otherwise it closes
			// both and shows the list again.
			if(menu == null && amountBox == null){
				game.showMainScreen();
				return;
			}
			else{
				showPrompt(null, false);
				showAmountBox(null);
				if(selectedItem != null)
					selectedItem.setVisible(true);
				return;
			}
		}
		else if(menu != null)
			menu.handleKey(code);
		else if(amountBox != null)
			amountBox.handleKey(code);
		else if(selectedItem != null){
			selectedItem.handleKey(code);
			// Keys -1 and -2 drop the preview image, so it has to be asked for again through 查看.
			if(code == -1 || code == -2)
				itemImage = null;
		}
		// After every key the labels are refreshed from the highlighted item; the charm label
		// appears only for type 6 items.
		if(selectedItem != null){
			if(slots[0].isVisible())
				slots[0].setText(selectedItem.name());
			if(slots[1].isVisible())
				slots[1].setText(" × "+ selectedItem.amount());
			if(slots[2].isVisible())
				slots[2].setText("单价:"+ selectedItem.cost()+" 费加");
			if(selectedItem.type() == 6){
				slots[3].setText("特效: +"+ selectedItem.rank() +" 魅力");
				if(!slots[3].isVisible())
					slots[3].setVisible(true);
			}
			else if(slots[3].isVisible())
				slots[3].setVisible(false);
		}
	}
	
	public final void confirm(){
		if(!active)
			return;
		int index;
		if(menu != null){
			// Only a takeAction result of 1 acts; any other result just leaves the menu open.
			if((index = menu.takeAction()) == 1){
				index = menu.selected;
				String label = menu.getLabel(index);
				showPrompt(null, false);
				// 返回 closes the menu, 查看 previews the item under the cursor, 装备 sets the tool id,
				// and 使用 sends action 3 with amount 1; any other label (a buy, sell or gift
				// prompt) opens a spinner titled with it.
				if(label.compareTo("返回") == 0)
					return;
				else if(label.compareTo("查看") == 0){
					itemImage = selectedItem.imageAt(selectedItem.selected);
					return;
				}
				else if(label.compareTo("装备") == 0){
					game.setToolId(selectedItem.id());
					showBanner("您已经成功装备上了"+ selectedItem.name());
					if(selectedItem != null)
						selectedItem.setVisible(true);
					return;
				}
				else if(label.compareTo("使用") == 0){
					sendRequest(3, selectedItem.type(), selectedItem.id(), 1);
					return;
				}
				showAmountBox(label);
				return;
			}
			return;
		}
		if(amountBox != null){
			if((index = amountBox.takeAction()) == 1){
				int amount;
				// An amount of 0 leaves the spinner open.
				if((amount = amountBox.getValue()) == 0)
					return;
				showAmountBox(null);
				// Mode 3 sends nothing from the spinner; gifts go out as action giftTargetId + 4.
				if(mode == 1 || mode == 2)
					sendRequest(mode, selectedItem.type(), selectedItem.id(), amount);
				else if(mode == 4)
					sendRequest(giftTargetId + 4, selectedItem.type(), selectedItem.id(), amount);
				if(selectedItem != null)
					selectedItem.setVisible(true);
			}
			return;
		}
		if(selectedItem != null && (index = selectedItem.takeAction()) == 1){
			// The last row is the appended 返回 entry: with 3 items getCount is 4, so cursor 3 gives
			// 3 + 1 == 4 and returns to the main screen.
			if((index = selectedItem.selected + 1) == selectedItem.getCount()){
				game.showMainScreen();
				return;
			}
			if(mode == 1)
				showPrompt("购买", true);
			else if(mode == 2)
				showPrompt("出售", true);
			else if(mode == 3){
				byte type = selectedItem.type();
				// 装备 is enabled only for type 4 items and 使用 only for type 6.
				showMenu(new String [] {"装备", "使用"}, new boolean [] {type == 4, type == 6});
			}
			else if(mode == 4)
				showPrompt("赠送", true);
		}
		return;
	}
	
	/**
	 * Fills a gold frame and a purple panel over the right half, then draws list, menu, spinner,
	 * labels, preview and finally the banner on top.
	 */
	public final void paint(Graphics g){
		if(!active)
			return;
		g.setColor(0xd7, 0xa3, 0x06);
		g.fillRect(88, 0, 88, 208);
		g.setColor(0x9900ff);
		g.fillRect(90, 2, 84, 204);
		if(selectedItem != null)
			selectedItem.draw(g);
		if(menu != null)
			menu.draw(g);
		if(amountBox != null)
			amountBox.paint(g);
		if(slots != null)
			for(int i = slots.length - 1; i >= 0; i--){
				if(slots[i] != null)
					slots[i].paint(g);
			}
		if(itemImage != null){
			g.setClip(88, 0, 88, 208);
			// The preview sits below the visible labels: with name and amount shown, y is 2 + 20 +
			// 20 = 42.
			g.drawImage(itemImage, 131, 2 + 
					(slots[0].isVisible() ? 20 : 0) + 
					(slots[1].isVisible() ? 20 : 0) + 
					(slots[2].isVisible() ? 20 : 0) + 
					(slots[3].isVisible() ? 20 : 0), Graphics.TOP | Graphics.HCENTER);
		}
		if(banner != null)
			banner.paint(g);
	}
	
	/**
	 * Any old banner is replaced; null only clears it.
	 */
	private final void showBanner(String message){
		if(banner != null){
			banner.setVisible(false);
			banner = null;
		}
		if(message != null){
			banner = new tools.Marquee();
			banner.setBounds(0, 0, 176, 15);
			banner.appendText(message);
			banner.setVisible(true);
		}
	}
	
	/**
	 * The menu holds the given entries, then 查看 (enabled only when no preview is shown) and 返回,
	 * hence capacity texts.length + 2; the list is hidden while it is open.
	 */
	private final void showMenu(String[] texts, boolean[] enables){
		showBanner(null);
		if(texts != null){
			showPrompt(null, false);
			menu = new tools.OptionList(texts.length + 2, 4);
			menu.setBounds(33, 89, 44, 63);
			for(int i = 0; i < texts.length; i++){
				menu.addEnabledItem(texts[i], enables[i]);
			}
			menu.addEnabledItem("查看", itemImage == null);
			menu.addEnabledItem("返回", true);
			menu.setVisible(true);
			selectedItem.setVisible(false);
			return;
		}
		showPrompt(null, false);
	}
	
	/**
	 * A non-null prompt becomes a one-entry menu; null closes the menu and shows the list again.
	 */
	private final void showPrompt(String prompt, boolean enabled){
		if(prompt != null)
			showMenu(new String[] { prompt }, new boolean[] { enabled });
		else{
			if(selectedItem != null)
				selectedItem.setVisible(true);
			if(menu != null){
				menu.clear();
				menu.setVisible(false);
				menu = null;
			}
		}
	}
	
	private final void showAmountBox(String question){
		showBanner(null);
		if(question != null){
			showAmountBox(null);
			amountBox = new tools.NumberSpinner(question);
			// In mode 1 the third value is money / cost capped at 9999, e.g. 500 / 30 = 16; in
			// other modes it is the held amount.
			amountBox.setBounds(10, 69, mode == 1 ? Math.min(9999, money / selectedItem.cost()) : selectedItem.amount(), 0);
			amountBox.setVisible(true);
			selectedItem.setVisible(false);
			return;
		}
		if(amountBox != null){
			amountBox.setVisible(false);
			amountBox = null;
		}
	}
	
	/**
	 * Mode 1 asks for the shop list and the others for the player's own items, then spins until
	 * state 2. A reply is taken only if result and status are not negative and the command is 1023
	 * for mode 1 or 1012 otherwise; the mode 1 reply starts with the player's money.
	 */
	private final void loadItems(byte type){
		String data[];
		if(type == 1){
			data = new String[4];
			data[0] = "" + game.userId;
			data[1] = "0";
			data[2] = "0"; 
			data[3] = "0";
			game.netClient.listByKind(data);
		}
		else{
			data = new String[3];
			data[0] = "" + game.userId;
			data[1] = "0";
			data[2] = "0";
			game.netClient.listOwnItems(data);
		}
		while(game.netClient.getState() != 2){
			// 等待服务器响应
		}
		if(game.netClient.getState() == 2){
			if(game.netClient.getResult() >= 0 && 
			game.netClient.getStatus() >= 0 && 
			(game.netClient.getCommand() == 1023 && type == 1 || 
			game.netClient.getCommand() == 1012 && type != 1)){
				try{
					DataInputStream dis = new DataInputStream(game.netClient.takeInputStream());
					if(type == 1)
						money = dis.readInt();
					readItems(dis, type);
					// Each visible label pushes the next one 20 pixels down; amount is hidden in
					// mode 1 or when it is -1, and price shows only in modes 1 and 2 when cost is
					// not -1.
					if(selectedItem != null){
						slots[0].setText(selectedItem.name());
						slots[0].setBounds(88, 2, 88, 20);
						slots[0].setVisible(selectedItem.name() != null);
						slots[1].setText(selectedItem.amount() != -1 ? " × "+ selectedItem.amount() : null);
						slots[1].setBounds(88, 2 + (slots[0].isVisible() ? 20 : 0), 88, 20);
						slots[1].setVisible(type != 1 && selectedItem.amount() != -1);
						slots[2].setText(selectedItem.cost() != -1 && 
						(type == 1 || type == 2) ? "单价:"+ selectedItem.cost()+" 费加" : null);
						slots[2].setBounds(88, 2 + (slots[0].isVisible() ? 20 : 0) + (slots[1].isVisible() ? 20 : 0), 88, 20);
						slots[2].setVisible(selectedItem.cost() != -1 && (type == 1 || type == 2));
						slots[3].setText(selectedItem.type() == 6 ? "特效: +"+ selectedItem.rank() +" 魅力" : null);
						slots[3].setBounds(88, 2 + (slots[0].isVisible() ? 20 : 0) + (slots[1].isVisible() ? 20 : 0) + (slots[2].isVisible() ? 20 : 0), 88, 20);
						slots[3].setVisible(selectedItem.type() == 6);
					}
				} catch(Exception e){
					showBanner("获得的信息错误.");
					e.printStackTrace();
				}
			}
			else{
				showBanner("网络连接失败.");
				game.netClient.takeInputStream();
			}
		}
	}
	
	/**
	 * Each record is a byte type, short category id, int amount, int cost, UTF name and int index,
	 * plus a short rank for type 6. The list gets count + 1 rows for the trailing 返回 entry, and an
	 * empty reply still builds a list holding only that entry.
	 */
	private final void readItems(DataInputStream dis, byte mode) {
		try {
			short count = dis.readShort();
			selectedItem = new ItemList(game, count + 1, 8, 1, false);
			if (count == 0) 
				showBanner("没有相应的信息.");
			for (short i = 0; i < count; i++) {
				byte type = dis.readByte();
				short itemCatId = dis.readShort();
				int amount = dis.readInt();
				int cost = dis.readInt();
				String name = dis.readUTF();
				int index = dis.readInt();
				short rank = 0;
				if (type == 6)
					rank = dis.readShort();
				// Outside mode 1 the cost is halved, so a price of 30 lists as 15.
				selectedItem.addItem(type, type, itemCatId, amount, mode == 1 ? 
						cost : cost / 2, name, index, rank, true);
			}
			selectedItem.addEnabledItem("返回", true);
			selectedItem.setBounds(5, 5, 88, 208);
			selectedItem.setVisible(true);
		} catch (Exception e) {
			showBanner("获得的信息错误.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a loading screen, sends the action, and waits for state 2. Success needs command 1014
	 * for a buy, 1015 for a sell or 1033 for a use; for a gift (action 4 or more) any command is
	 * accepted.
	 */
	private final void sendRequest(int action, byte type, int id, int amount){
		game.loadingScreen = new tools.LoadingCanvas("数据处理中");
		game.showDisplayable(game.loadingScreen);
		game.loadingScreen.start();
		boolean finished = false;
		boolean success = false;
		String data[];
		if(action == 1){
			data = new String[4];
			data[0] = "" + game.userId;
			data[1] = "" + type;
			data[2] = "" + id;
			data[3] = "" + amount;
			game.netClient.buyProp(data);
		} 
		else if(action == 2){
			data = new String[4];
			data[0] = "" + game.userId;
			data[1] = "" + type;
			data[2] = "" + id;
			data[3] = "" + amount;
			game.netClient.sellProp(data);
		} 
		else if(action == 3){
			data = new String[2];
			data[0] = "" + game.userId;
			data[1] = "" + id;
			game.netClient.useProp(data);
		}
		else{
			data = new String[5];
			data[0] = ""+ game.userId;
			data[1] = ""+ (action - 4);
			data[2] = ""+ type;
			data[3] = ""+ id;
			data[4] = ""+ amount;
			game.netClient.giveProp(data);
		}
		while (!finished) {
			if (game.netClient.getState() != 2) {
				continue;
			}
			if (game.netClient.getState() == 2) {
				success = game.netClient.getResult() >= 0
						&& game.netClient.getStatus() >= 0
						&& (game.netClient.getCommand() == 1014
								&& action == 1
								|| game.netClient.getCommand() == 1015
								&& action == 2
								|| game.netClient.getCommand() == 1033
								&& action == 3 || action >= 4);
				finished = true;
			}
		}
		if (success) {
			game.netClient.takeInputStream();
			if(action != 1){
				byte t = selectedItem.type();
				byte sub_t = selectedItem.subtype();
				int id0 = selectedItem.id();
				// The cursor row is rebuilt with the amount reduced and floored at 0, e.g. 5 held
				// minus 2 sold leaves 3; at 0 the last argument is false.
				int amount0 = Math.max(0, selectedItem.amount() - amount);
				int cost0 = selectedItem.cost();
				int imageIndex0 = selectedItem.imageIndex();
				short rank0 = selectedItem.rank();
				String name0 = selectedItem.name();
				selectedItem.addItemAtCursor(t, sub_t, id0, amount0, cost0, name0, imageIndex0, rank0, amount0 != 0);
				slots[1].setText(" × "+ selectedItem.amount());
			}
			// Money changes by amount times the listed cost: selling 3 at 15 adds 45.
			if(action == 1)
				money -= amount * selectedItem.cost();
			else if (action == 2)
				money += amount * selectedItem.cost();
			showBanner("操作成功");
		} 
		else{
			showBanner("网络连接失败.");
			game.netClient.takeInputStream();
		}
		// The game is shown again before the loading screen is stopped and dropped.
		game.showDisplayable(game);
		game.loadingScreen.stop();
		game.loadingScreen = null;
	}
}
