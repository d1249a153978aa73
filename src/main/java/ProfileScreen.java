/*
 * Shows a player profile: a gender-coloured panel with equipment slots on the left, and either
 * text rows (mode 1) or an equipment list (mode 2) on the right. setShown(true) refreshes, which
 * sends a profile request through the app's network client and spins until the reply arrives, then
 * fills the rows, the slots and, in mode 2, the item list. setShown(false) releases all of these.
 * While active, handleKey scrolls the rows or moves the list, and handleSelect runs the list's
 * actions, including submitData, which sends the chosen slots and waits for the reply in the same
 * way.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProfileScreen
{
	private GameCanvas app = null;
	/**
	 * Set by setShown; while false, handleKey, handleSelect and paint return at once.
	 */
	private boolean active;
	/**
	 * Mode 1 shows the text rows with up and down scrolling; mode 2 shows the editable equipment
	 * list.
	 */
	private byte mode;

	private int pid;
	private byte gender;

	private ItemList list = null;

	/**
	 * Row indexes: 0 nickname, 1 gender, 2 title, 3 cash, 4 charm, 5 spouse; loadProfile fills 2
	 * to 5.
	 */
	private tools.ScrollLabel[] rows = new tools.ScrollLabel[6];
	private tools.Marquee banner = null;
	private EquipSlots equipSlots = null;	

	/**
	 * Vertical shift of the rows in pixels, 0 or below; handleKey changes it and layoutRows
	 * applies it.
	 */
	private int scrollOffset = 0;

	public ProfileScreen(GameCanvas app, byte mode) 
	{
		this.app = app;
		this.mode = mode;
		this.pid = app.userId;

		this.gender = app.gender;

		if (app.nickname != null)
		{
			rows[0] = new tools.ScrollLabel("昵称:", app.nickname, (byte) 1);
		}
		// Gender 0 shows 美女 and any other value 帅哥, matching the pink or blue panel drawn in
		// paint.
		rows[1] = new tools.ScrollLabel("性别:", gender == 0 ? "美女":"帅哥", (byte) 1);
	}

	public ProfileScreen(GameCanvas app, int playerId, byte gender, String displayName) 
	{
		this.app = app;
		// Another player's profile is always mode 1, so it cannot be edited here.
		this.mode = 1;
		this.pid = playerId;

		this.gender = gender;
		
		if (displayName != null)
		{
			rows[0] = new tools.ScrollLabel("昵称:", displayName, (byte) 1);
		}
		rows[1] = new tools.ScrollLabel("性别:", gender == 0 ? "美女":"帅哥", (byte) 1);
	}
	
	public final void refresh() 
	{
		// release() drops the rows, so a screen shown again makes the array anew.
		if (rows == null)
		{
			rows = new tools.ScrollLabel[6];
		}
		// Runs a full network round trip on the calling thread before the rows are laid out.
		loadProfile(mode, pid);

		layoutRows(scrollOffset);
	}
	
	public final void release() 
	{
		if (list != null)
		{
			list.setVisible(false);
			list.dispose();
			list = null;
		}
		
		if (rows != null)
		{
	        for (int i = 0; i < rows.length; i++) 
	        {
	        	if (rows[i] != null)
	        	{
	        		rows[i].setVisible(false);
	        		rows[i] = null;
	        	}
	        }
	        rows = null;
		}
        
        // Passing null only hides and drops the current banner.
        showBanner(null);

		if (equipSlots != null)
		{
			equipSlots.setVisible(false);
			equipSlots = null;
		}
	}

	public final void setShown(boolean visible) 
	{
		if (visible)
		{
			refresh();
		}
		else
		{
			release();
		}

		active = visible;
	}

	public final void handleKey(int key) 
	{
		if (!active)
		{
		  return;		
		}

		// 右软键
		if (key == -7) 
		{
			app.showMainScreen();
			return;
		}

		if (mode == 1)
		{
			// A row is two small-font lines plus 4 pixels, and each key moves half a row; with a
			// 12-pixel font h1 is 28 and step is 14.
			int h1 = (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() << 1) + 4;
			int step = h1 >> 1;

			// 上键
			if (key == -1) 
			{
				if (scrollOffset >= 0) 
				{
					return;
				}
				scrollOffset += step;
			} 
			// 下键
			else if (key == -2) 
			{
				// The offset is checked before the move, so from -70 one more press reaches -84;
				// the top stops at 0.
				if (scrollOffset <= -(76))
				{
					return;
				}
				System.out.println("ofPos=" + scrollOffset);
				scrollOffset -= step;
			}
			else
			{
				return;
			}	

			layoutRows(scrollOffset);

			return;
		}
		else if (mode == 2)
		{
			if (list != null)
			{
				list.handleKey(key);
			}
			return;
		}
    }

	public final void handleSelect() 
	{		
		if (!active)
		{
		  return;		
		}

		if (mode == 1)
		{
			return;
		}
		else if (mode == 2)
		{
			if (list != null)
			{
				int action = list.takeAction();
		        if (action == 1)	
		        {
		        	int i;
		        	// Entry 0 confirms, entry 1 unequips all, the last entry goes back, and any
		        	// other entry is an item; with three items the count is 6, so selected 5 gives
		        	// i = 6 and goes back.
		        	if ((i = list.selected + 1) == 1)
		        	{
		        		submitData();
		        	}
		        	else if (i == 2)
		        	{
		        		updateSlots(false);
		        	}
		        	else if (i == list.getCount())
		        	{
		        		app.showMainScreen();
		        	}
		        	else
		        	{
		        		updateSlots(true);			 
		        	}
		        }		
			}

			return;
		}
    }

	public final void paint(Graphics g) 
	{
		if (!active)
		{
		  return;		
		}

		g.setColor(215, 163, 6);
        g.fillRect(0, 0, 176, 208);

		g.setColor(gender == 0 ? 0xffaaaa:0x3399ff);
        g.fillRect(2, 2, 84, 204);

		/* 装备与状态 */

		if (equipSlots != null)
		{
			equipSlots.paint(g);
		}

		/* 列表与标签 */

		if (list != null)
		{
			// In mode 2 the list fills the right side, so the rows are painted only when no list
			// exists.
			list.draw(g);
		}
		else if (rows != null)
		{
			for (int i = 0; i < rows.length; i++) 
			{
				if (rows[i] != null)
				{
					rows[i].paint(g);
				}
			}
		}
		
		/* 横幅 */
		if (banner != null)
		{
			banner.paint(g);
		}		
	}

	private final void showBanner(String text) {
		if (banner != null) 
		{
			banner.setVisible(false);
			banner = null;
		}

		if (text != null) 
		{
			banner = new tools.Marquee();
			banner.setBounds(0, 0, 176, 15);
			banner.appendText(text);
			banner.setVisible(true);
		}
	}

	private final void layoutRows(int offset) 
	{
		if (rows != null) 
		{
			int h1 = (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() << 1) + 4;

			for (int i = rows.length - 1; i >= 0; i--) 
			{
				if (rows[i] != null) 
				{
					// Rows are stacked h1 apart from y = offset + 2 at x 88; they are laid out in
					// both modes but shown only in mode 1.
					rows[i].setBounds(88, offset + 2 + i * h1, 88, h1 + 2);
					rows[i].setVisible(mode == 1);
				}
			}
		}
	}

	private final void loadProfile(byte mode, int pid) 
	{
		// The slots are rebuilt on every refresh, before the request, using this screen's gender.
		equipSlots = new EquipSlots(app, 0, 0, gender);

		app.netClient.requestProfile(new String[] { app.userId + "", pid + ""});

		boolean b = true;
		while (true)
		{
			// 等待网络请求完成
			if (app.netClient.getState() != 2) 
			{
				continue;
			}

			if (app.netClient.getState() == 2) 
			{
				// Only a non-negative result and status on command 1006 is parsed as the profile;
				// anything else shows the connection banner and discards the stream.
				if (app.netClient.getResult() >= 0 && app.netClient.getStatus() >= 0 && app.netClient.getCommand() == 1006) 
				{
					try 
					{
						DataInputStream dis = new DataInputStream(app.netClient.takeInputStream());
						
						// The reply sends spouse, charm, title and cash in that order, which is
						// why the row indexes are filled out of sequence.
						rows[5] = new tools.ScrollLabel("配偶:", dis.readUTF(), (byte) 1);
						rows[4] = new tools.ScrollLabel("魅力值:", dis.readInt() + " 点", (byte) 1);
						rows[2] = new tools.ScrollLabel("称号:", dis.readUTF(), (byte) 1);
						rows[3] = new tools.ScrollLabel("现金:", dis.readInt() + " 贝加", (byte) 1);

						int[] parts = new int[5];		
						int[] indices = new int[5];		
		       
						parts[4] = 0;
						// Slot 4 starts with part 0 and an index offset by gender, and keeps these
						// unless the reply lists category 4.
						indices[4] = 119 + gender;
						
						byte len0 = dis.readByte();					
						for (byte i = 0; i < len0; i++) 
						{
							// The category byte indexes the arrays directly; a value outside 0 to
							// 4 throws into the catch, which shows the error banner.
							byte category = dis.readByte();
							parts[category] = dis.readShort();
							indices[category] = dis.readInt();							
						}

						byte len1 = dis.readByte();					
						for (byte i = 0; i < len1; i++) 
						{
							dis.readByte();
							// Every entry of this second list writes slot 0, so the last one read
							// wins.
							parts[0] = dis.readShort();
							indices[0] = dis.readInt();							
						}
						
						// setSlots sends its own request, which closes this reply's stream, so the
						// rest of the reply is kept first for loadItems
						ByteArrayOutputStream rest = new ByteArrayOutputStream();
						for (int c = dis.read(); c != -1; c = dis.read())
						{
							rest.write(c);
						}
						dis = new DataInputStream(new ByteArrayInputStream(rest.toByteArray()));
						equipSlots.setSlots(parts, indices);
						equipSlots.setVisible(true);

						if (mode == 2)
						{
							// total is the number of slot entries in the reply; loadItems uses it
							// to decide whether unequip-all starts enabled.
							loadItems(dis, (byte)(len0 + len1));
						}
						b = false;
					} 
					catch (Exception e) 
					{
						showBanner("获得的信息错误.");
						e.printStackTrace();
						b = false;
					}
				}
				else
				{
					showBanner("网络连接失败.");
					app.netClient.takeInputStream();
					b = false;
				}
			}

			if (!b)
			{
				return;
			}
		}
	} 

	private final void loadItems(DataInputStream dis, byte total) 
	{
		try 
		{
			short len1 = dis.readShort();					

			// Three extra entries wrap the items: confirm (disabled until something changes) and
			// unequip-all at the top and back at the bottom, which range 0x0201 keeps out of the
			// cursor getters.
			list = new ItemList(app, len1 + 3, 8, 0x0201, false);
			if (len1 == 0) 
			{
				showBanner("没有相应的信息.");
			}
			
			list.addEnabledItem("确认装束", false);
			list.addEnabledItem("全部卸载", len1 != 0 && total != 0);
			
			for (short i = 0; i < len1; i++)
			{
				byte category = dis.readByte();
				short id = dis.readShort();
				int param = dis.readInt();
				int count = dis.readInt();					
				String title = dis.readUTF();
				int idx = dis.readInt();					
				// Category 4 items become type 2, category 0 and are compared with slot 0; the
				// others become type 1 and use their category as the slot. An item is enabled only
				// when its id differs from the one in its slot, so worn items cannot be chosen
				// again.
				list.addItem(
					category == 4 ? (byte) 2 : (byte) 1, 
					category == 4 ? (byte) 0 : category, 
					id, param, count, title, idx, (short)0, id != equipSlots.getItemId(category == 4 ? 0 : (int) category));
			}
			list.addEnabledItem("返回", true);

			list.setBounds(93, 5, 88, 208);
	        list.setVisible(true);
		} 
		catch (Exception e) 
		{
			showBanner("获得的信息错误.");
			e.printStackTrace();
		}
	}
	
	private final void updateSlots(boolean apply) 
	{
		if (apply)
		{
			byte type = list.type(), category = list.subtype();	
			int id = list.id(), imageId = list.imageIndex();

			// The slot's previous id is read before setSlot so that the replaced item can be
			// enabled again below; the category doubles as the slot index.
			int replacedId = equipSlots.getItemId(category);
			
			equipSlots.setSlot(category, id, imageId);
			
			// 禁用选中项目
			list.setSelectedEnabled(false);

			// 启用被替换的项目
			list.findIndex(type, category, replacedId, true);
			list.setItemEnabled(0, true);
			list.setItemEnabled(1, true);
		}
		else
		{
			// Clears each of slots 0 to 3 that is not all zero and enables its item in the list
			// again; afterwards confirm is enabled and unequip-all disabled.
			for (byte i = 0; i < 4; i++)
			{
				byte category = equipSlots.getCategory(i);
	   		byte type = equipSlots.getType(i);
	   		int id = equipSlots.getItemId(i);
				
				if (!(category == 0 && type == 0 && id == 0))
				{
					list.findIndex(type, category, id, true);
					
					equipSlots.setSlot(i, 0, -1);
				}
			}
			
			list.setItemEnabled(0, true);
			list.setItemEnabled(1, false);
		}
	}

	private final void submitData() 
	{
		app.loadingScreen = new tools.LoadingCanvas();
		app.showDisplayable(app.loadingScreen);
		app.loadingScreen.start();

		String[] fields = new String[] { app.userId + "" };

		// 获得创建或取得更新信息的流
		byte[] output = null;

		try 
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// Writes a type byte and an id int for slots 1, 2, 3 and then 0, 20 bytes in all; if
			// writing fails, output stays null and is still sent.
			for (int i = 1; i < 5; i++) 
			{
				dos.writeByte(equipSlots.getType(i == 4 ? 0 : i));	
				dos.writeInt(equipSlots.getItemId(i == 4 ? 0 : i));
			}

			output = bos.toByteArray();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		app.netClient.sendPayload(fields, output);

		boolean b = true;
		while (true)
		{
			// 等待网络请求完成
			if (app.netClient.getState() != 2) 
			{
				continue;
			}

			if (app.netClient.getState() == 2) 
			{
				// Each entry is an int, followed by a byte and a short only when the int is
				// nonzero, so a reply that ends early throws and shows the error banner.
				if (app.netClient.getResult() >= 0 && app.netClient.getStatus() >= 0 && app.netClient.getCommand() == 1005) 
				{
					try 
					{
						DataInputStream dis = new DataInputStream(app.netClient.takeInputStream());

						byte len1 = dis.readByte();

						int[] udids = new int[len1];
						byte[] sigils = new byte[len1];
						int[] chargeLevels = new int[len1];
						
						for (byte i = 0; i < len1; i++) 
						{
							udids[i] = dis.readInt();	
							
							if (udids[i] == 0)
							{
								chargeLevels[i] = 0;
							}
							else
							{
								sigils[i] = dis.readByte();								
								chargeLevels[i] = dis.readShort();
							}							
						}
					
						showBanner("连接成功,数据已更新.");
						
						b = false;
					} 
					catch (Exception e) 
					{
						showBanner("获得的信息错误.");

						e.printStackTrace();
						b = false;
					}
				}
				else
				{
					showBanner("网络连接失败.");
					
					app.netClient.takeInputStream();
					b = false;
				}
			}

			// Every outcome ends here, returning to the game canvas and discarding the loading
			// screen.
			if (!b)
			{
				app.showDisplayable(app);
				app.loadingScreen.stop();
				app.loadingScreen = null;
				return;
			}
		}
	}
}
