/*
 * Loads an isometric tile scene from a binary stream, draws it centred on the hero, and runs the
 * scene's pickup, portal and scoring rules. initialize must run first, because it sets the tile
 * half-sizes and the ten actors that loadScene and draw use. loadScene reads images, the hero's
 * start, map layers, gates, objects and NPCs in a fixed order that the stream must follow. draw
 * sets heroTileX/heroTileY, which drawTiles and drawObjects then use to choose the visible window.
 * Layer 0 holds tiles, layer 1 holds object ids, and layer 2 holds walk heights; onAction,
 * onKeyEvent and canProceed read and change layer 1.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.StreamUtil;

public final class GameScene {

	// 场景地图图层
	byte mapLayers[][][] = null;
	public Image sceneImage = null;
	public Image heroImage = null;
	public Image shadowImage = null;
	public Image tipImages[] = null;
	public Image pictures[] = null;
	// 物件列表
	public SpriteLayout mapObjects[] = null;
	// 精灵列表
	public Piece actors[] = null;
	// NPC列表
	public Hint npcs[] = null;
	// 出入口列表
	public Rect transPoints[] = null;
	public int sceneId = 0;
	public String sceneName = "";
	public int screenWidth;
	public int screenHeight;
	public int heroIndex;
	/**
	 * Copied from the followed actor at the start of each draw; drawTiles and drawObjects centre
	 * their 9x9 tile window on these.
	 */
	public int heroTileX;
	public int heroTileY;
	/**
	 * Filled by setTileSize; a 30x16 tile gives halfTileWidth 16 and halfTileHeight 8, which is
	 * the isometric step per tile.
	 */
	public int halfTileHeight;
	public int halfTileWidth;
	// 场景特效
	public int effectMode;
	public boolean paused = false;

	// 此处自定义的标志
	public int score = 0;
	/**
	 * onAction adds to carried only while the sum stays within capacity; with capacity left at 0,
	 * nothing is ever picked up.
	 */
	public int carried = 0;
	public int bonus = 0;
	public int capacity = 0;

	/**
	 * True while a 9 placed by onAction sits at heldRow/heldCol; onKeyEvent may turn that cell
	 * into a 6, 7 or 8.
	 */
	boolean holding = false;
	/**
	 * heldRow stores the actor's col and heldCol its row, so map[heldRow][heldCol] addresses the
	 * same cell as map[col][row].
	 */
	public int heldRow;
	public int heldCol;

	public int coins = 0;

	public GameScene() {
		initialize();
	}

	/**
	 * Any exception, such as a missing image, is printed and swallowed, so the fields may be only
	 * partly set afterwards.
	 */
	public final void initialize() {
		try {
			screenWidth = 176;
			screenHeight = 208;
			heroIndex = 0;

			shadowImage = Image.createImage("/shadow.png");
			heroImage = Image.createImage("/man.png");
			setTileSize(30, 16);

			// All ten pieces share the hero image; index 0 is treated as the hero by the gate,
			// object and action rules.
			actors = new Piece[10];
			for (int i = 0; i < 10; i++) {
				actors[i] = new Piece();
				actors[i].icon = heroImage;
				actors[i].cellSize = 34;
				actors[i].width = 23;
				actors[i].frameCount = 1;
			}
		} catch (Exception e) {
			System.out.println("engininiterror" + e.getMessage());
		}
	}

	/**
	 * Index 0 is skipped; a counter of 0 hides an actor from drawObjects and from countAlive.
	 */
	public final void resetEnemies() {
		for (int i = 1; i < this.actors.length; i++) {
			this.actors[i].counter = 0;
		}
	}

	/**
	 * Leaves actors, transPoints and the hero images in place; loadScene must run again before
	 * draw, since the drawing code reads mapLayers.
	 */
	public final void releaseMap() {
		this.tipImages = null;
		this.sceneImage = null;
		this.mapObjects = null;
		this.npcs = null;
		this.pictures = null;
		mapLayers = null;
	}

	/**
	 * One exception aborts the rest of the load after being printed, so fields read later keep
	 * their old or null values.
	 */
	public final void loadScene(DataInputStream stream) {
		try {
			byte pictureCount = stream.readByte();
			this.pictures = new Image[pictureCount];
			for (int i = 0; i < pictureCount; i++) {
				// Each image is stored at the id read from the stream, so ids must lie below
				// pictureCount.
				int id = stream.readInt();
				System.out.println("picid=" + id);
				this.pictures[id] = StreamUtil.readImage(stream); // 加载图像列表
			}

			System.out.println("picload ok=" + pictureCount);

			this.actors[0].col = stream.readByte();
			this.actors[0].row = stream.readByte();
			System.out.println("init posion ok=" + this.actors[0].col + "/"
					+ this.actors[0].row);

			this.sceneId = stream.readInt();
			// 场景名称
			this.sceneName = stream.readUTF();

			// 场景图像
			this.sceneImage = this.pictures[stream.readInt()];

			System.out.println("scenenameload ok");

			// 加载地图
			byte layerCount = stream.readByte();
			// At least three layers are needed, because other methods index layers 0, 1 and 2.
			mapLayers = new byte[layerCount][][];
			for (int k = 0; k < layerCount; k++) {
				byte width = stream.readByte(); // 宽度
				byte height = stream.readByte(); // 高度
				// The stream gives height groups of width bytes each; other methods use the first
				// index as the column.
				byte[][] layer = new byte[height][width];
				System.out.println("mapsize=" + width + "/" + height);
				for (int col = 0; col < height; col++) {
					for (int row = 0; row < width; row++)
						layer[col][row] = stream.readByte();
				}
				mapLayers[k] = layer;
			}
			System.out.println("mapload ok");

			// 加载入口列表
			byte gateCount = stream.readByte();
			System.out.println("gatecount=" + gateCount);
			// With no gates, the next 20 bytes are read and printed, so they are consumed before
			// the object list is parsed.
			if (gateCount == 0) {
				for (int n = 0; n < 20; n++)
					System.out.println("byte=" + stream.readByte());

			}
			transPoints = new Rect[gateCount];
			for (int i1 = 0; i1 < gateCount; i1++) {
				transPoints[i1] = new Rect();
				// A gate record is an int, a byte col, a byte row and an int; getTransTarget
				// matches col/row against the hero and returns left/top, and setTransPointEnabled
				// selects gates by left.
				transPoints[i1].left = stream.readInt(); // 入口位置参数以及控制标志（供关卡控制用）
				transPoints[i1].width = stream.readByte();
				transPoints[i1].height = stream.readByte();
				System.out.println("tranpoint" + transPoints[i1].left + "="
						+ transPoints[i1].width + "/" + transPoints[i1].height);
				transPoints[i1].top = stream.readInt(); // 对应的出口参数
			}

			System.out.println("transpoint ok=" + gateCount);

			// 加载物件列表
			byte objectCount = stream.readByte();
			// One extra slot lets object ids 1..objectCount index directly; slot 0 stays null
			// because a 0 in layer 1 means an empty cell.
			mapObjects = new SpriteLayout[objectCount + 1];
			System.out.println("objectcout=" + objectCount);
			for (int n = 1; n <= objectCount; n++) {
				int objectId = stream.readInt();
				mapObjects[objectId] = new SpriteLayout();
				int picId = stream.readInt(); // 物件图像
				System.out.println(objectId + "picid=" + picId);
				mapObjects[objectId].image = pictures[picId];
				mapObjects[objectId].height = mapObjects[objectId].image.getHeight();
				mapObjects[objectId].type = stream.readByte(); // 物件类型
				mapObjects[objectId].state = stream.readByte(); // 状态位
			}
			System.out.println("mapobject ok" + objectCount);

			// 加载NPC列表
			byte npcCount = stream.readByte();
			this.npcs = new Hint[npcCount];
			for (int n = 0; n < npcCount; n++) {
				this.npcs[n] = new Hint();
				this.npcs[n].id = stream.readInt(); // id
				this.npcs[n].col = stream.readByte(); // x
				this.npcs[n].row = stream.readByte(); // y

				System.out.println("npc xy" + this.npcs[n].col + "/"
						+ this.npcs[n].row);

				this.npcs[n].name = stream.readUTF(); // 名称
				// The type int is read and discarded to keep the stream aligned, as is the int
				// before each label.
				stream.readInt(); // 类型

				this.npcs[n].portrait = pictures[stream.readInt()]; // 头像图像
				this.npcs[n].imageHeight = this.npcs[n].portrait.getHeight();
				byte lineCount = stream.readByte(); // 文本信息列表
				this.npcs[n].labels = new String[lineCount];

				for (int line = 0; line < lineCount; line++) {
					stream.readInt();
					this.npcs[n].labels[line] = stream.readUTF();
				}
			}

			System.out.println("npcload ok");

			// Slot 1 is set only for the four listed scene ids and stays null for all others.
			this.tipImages = new Image[2];
			tipImages[0] = Image.createImage("/tip01.png");
			if (sceneId == 1005)
				this.tipImages[1] = Image.createImage("/tip02.png");
			if (sceneId == 1017)
				this.tipImages[1] = Image.createImage("/tip03.png");
			if (sceneId == 1012)
				this.tipImages[1] = Image.createImage("/tip04.png");
			if (sceneId == 1025)
				this.tipImages[1] = Image.createImage("/tip07.png");

		} catch (Exception e) {
			System.out.println("loadresourceserror" + e.getMessage());
		}
	}

	public final void release() {
		this.releaseMap();
		actors = null;
		heroImage = null;
		shadowImage = null;
	}

	// 以主角为中心绘制场景
	public final void draw(Graphics g) {
		// translate is relative, so subtracting the current translation makes the offset absolute;
		// with the hero at pixel (100,60) on a 176x208 screen, the origin lands at (-12,44).
		try {
			heroTileX = actors[heroIndex].col;
			heroTileY = actors[heroIndex].row;
			int newX = actors[heroIndex].colX(halfTileWidth);
			int newY = actors[heroIndex].rowY(halfTileHeight);
			g.translate((screenWidth / 2 - newX) - g.getTranslateX(),
					(screenHeight / 2 - newY) - g.getTranslateY());
			// Actors other than index 0 update before any drawing, so they are drawn at their new
			// cells.
			for (int i = 1; i < this.actors.length; i++) {
				actors[i].tick(this);
			}

			// 绘制图层
			drawTiles(g);

			// 绘制物件
			drawObjects(g);

			// 绘制特效
			drawEffects(g);
		} catch (Exception e) {
			System.out.println("maindrawerror" + e.getMessage());
		}
	}

	// 绘制地图
	public final void drawTiles(Graphics g) {
		byte map[][] = this.mapLayers[0]; // 获取地图数据
		// The window runs from 5 tiles before to 4 after the hero on each axis and is clamped to
		// the layer's bounds.
		int start_x = heroTileX - 5;
		int end_x = heroTileX + 4;
		int start_y = heroTileY - 5;
		int end_y = heroTileY + 4;
		if (start_x < 0)
			start_x = 0; // 确定地图显示范围
		if (start_x > map.length)
			start_x = map.length;
		if (end_x < 0)
			end_x = 0;
		if (end_x > map.length)
			end_x = map.length;
		if (start_y < 0)
			start_y = 0;
		if (start_y > map[0].length)
			start_y = map[0].length;
		if (end_y < 0)
			end_y = 0;
		if (end_y > map[0].length)
			end_y = map[0].length;

		// 绘制地图
		int old_clip_x = g.getClipX();
		int old_clip_y = g.getClipY();
		int offset[] = null;
		for (int x = start_x; x < end_x; x++) {
			for (int y = start_y; y < end_y; y++) {
				// Isometric projection; with halves 16x8, tile (3,1) lands at (32,32).
				int _x = halfTileWidth * (x - y); // 确定图素位置
				int _y = halfTileHeight * (x + y);

				// Clipping to one cell lets the whole sheet be drawn while only the chosen tile
				// shows.
				g.setClip(_x, _y, 30, 16);
				if (map[x][y] != 0) // 绘制地图图素
				{
					// Shifts the sheet left and up by the frame's position so that frame falls
					// inside the clip.
					offset = getTileOffset(sceneImage, map[x][y], 30, 16);
					int map_x = _x - offset[0];
					int map_y = _y - offset[1];
					g.drawImage(sceneImage, map_x, map_y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Restores the old clip origin, but uses the screen size rather than the old clip size.
		g.setClip(old_clip_x, old_clip_y, screenWidth, screenHeight);

		if (effectMode == 1) {
			// With effect mode 1, five small ellipses are drawn at random offsets from the
			// screen's top-left corner.
			Random random = new Random(0 - System.currentTimeMillis());
			g.setColor(155, 142, 68);
			for (int i = 1; i < 6; i++) {
				int k = Math.abs(random.nextInt()) % 20;
				int h = Math.abs(random.nextInt()) % 20;
				g.drawArc((0 - g.getTranslateX()) + i * h,
						(0 - g.getTranslateY()) + i * k + 20, 6, 2, 0, 360);
			}
		}
	}

	public final void drawObjects(Graphics g) {
		// 绘制物件层
		byte map[][] = this.mapLayers[1];
		int posX = 0;
		int posY = 0;
		int start_x = heroTileX - 5;
		int end_x = heroTileX + 4;
		int start_y = heroTileY - 5;
		int end_y = heroTileY + 4;
		if (start_x < 0)
			start_x = 0;
		if (start_x > map.length)
			start_x = map.length;
		if (end_x < 0)
			end_x = 0;
		if (end_x > map.length)
			end_x = map.length;
		if (start_y < 0)
			start_y = 0;
		if (start_y > map[0].length)
			start_y = map[0].length;
		if (end_y < 0)
			end_y = 0;
		if (end_y > map[0].length)
			end_y = map[0].length;

		// The cells are walked in order, and each cell draws its object, then its actors, then its
		// NPCs, so later cells paint over earlier ones.
		for (int x = start_x; x < end_x; x++) {
			for (int y = start_y; y < end_y; y++) {
				if (map[x][y] != 0) {
					// Object instances are shared by every cell with the same id, so col/row are
					// rewritten before each use.
					mapObjects[map[x][y]].col = x;
					mapObjects[map[x][y]].row = y;
					posX = mapObjects[map[x][y]].colX(halfTileWidth);
					posY = mapObjects[map[x][y]].rowY(halfTileHeight);
					g.drawImage(mapObjects[map[x][y]].image, posX, posY, Graphics.TOP | Graphics.LEFT);
				}

				// 绘制精灵
				for (int i2 = 0; i2 < this.actors.length; i2++) {
					if (actors[i2].col == x && actors[i2].row == y
							&& actors[i2].counter != 0)
						actors[i2].drawAt(g, halfTileWidth, halfTileHeight,
								shadowImage, this);
				}

				// 绘制NPC
				for (int l1 = 0; l1 < this.npcs.length; l1++) {
					if (npcs[l1].col == x && npcs[l1].row == y)
						npcs[l1].drawAt(g, halfTileWidth, halfTileHeight,
								shadowImage, this);
				}

			}
		}
	}

	public final void drawEffects(Graphics g) {
		// 绘制字效
		if (effectMode == 1) {
			// The current font is saved and restored around five randomly placed "/" strings.
			Font font = g.getFont();
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.setColor(143, 246, 255);
			Random random = new Random();
			for (int j = 1; j < 6; j++) {
				int l = Math.abs(random.nextInt()) % 20;
				int i1 = Math.abs(random.nextInt()) % 20;
				g.drawString("/", (0 - g.getTranslateX()) + j * i1 + 20,
						(0 - g.getTranslateY()) + j * l, 0);
			}
			g.setFont(font);
		}
	}

	// 检查下一个位置是否能通过
	public final boolean isWalkable(Piece actor) {
		// A move passes when the cell is in bounds and its height differs from the actor's by less
		// than 2. For example, an actor at height 3 may enter a cell at 4 and takes that height,
		// but a cell at 5 fails and the height stays unchanged.
		byte walkMap[][] = mapLayers[2];
		boolean flag = false;
		int i = actor.col;
		int j = actor.row;
		if (i < walkMap.length && i >= 0 && j >= 0
				&& j < walkMap[0].length
				&& Math.abs(actor.height - walkMap[i][j]) < 2) {
			flag = true;
			actor.height = walkMap[i][j];
		}
		return flag;
	}

	// 获取出入口指向位置
	public final int[] getTransTarget() {
		// Returns {0,0} when no enabled gate is under the hero; if several match, the last one in
		// the array wins.
		int xy[] = { 0, 0 };
		for (int i = 0; i < transPoints.length; i++) {
			if (actors[0].col == transPoints[i].width
					&& actors[0].row == transPoints[i].height
					&& transPoints[i].enabled) {
				xy[0] = transPoints[i].left;
				xy[1] = transPoints[i].top;
			}
		}

		return xy;
	}

	public final void setTransPointEnabled(int portal, boolean enabled) {
		for (int i = 0; i < this.transPoints.length; i++) {
			if (transPoints[i].left == portal)
				transPoints[i].enabled = enabled;
		}
	}

	// 检查周围的物件
	public final int getAdjacentObjectType() {
		// Returns 0 when the hero is on any map edge, even if a neighbour holds an object.
		// Otherwise the neighbours are checked in the order row+1, row-1, col+1, col-1, and the
		// first one found decides.
		byte map[][] = this.mapLayers[1];
		if (actors[0].col + 1 >= map.length) // 如果已经距离边界
			return 0;
		if (actors[0].col - 1 < 0)
			return 0;
		if (actors[0].row + 1 >= map[0].length)
			return 0;
		if (actors[0].row - 1 < 0)
			return 0;

		if (map[actors[0].col][actors[0].row + 1] > 0) // 获取前方物件
			return mapObjects[map[actors[0].col][actors[0].row + 1]].type;
		if (map[actors[0].col][actors[0].row - 1] > 0)
			return mapObjects[map[actors[0].col][actors[0].row - 1]].type;
		if (map[actors[0].col + 1][actors[0].row] > 0)
			return mapObjects[map[actors[0].col + 1][actors[0].row]].type;
		if (map[actors[0].col - 1][actors[0].row] > 0)
			return mapObjects[map[actors[0].col - 1][actors[0].row]].type;
		return 0;
	}

	// 检查周围的NPC
	public final int findAdjacentNpc() {
		// 检查NPC
		int xy[] = getHeroTile();
		// Returns the first NPC in array order that is orthogonally next to the followed actor, or
		// -1.
		for (int i = 0; i < npcs.length; i++) {
			if (xy[0] == npcs[i].col && xy[1] == npcs[i].row + 1)
				return i;
			// 检查上方
			if (xy[0] == npcs[i].col && xy[1] == npcs[i].row - 1) // 检查下分
				return i;
			if (xy[0] == npcs[i].col + 1 && xy[1] == npcs[i].row)// 检查左方
				return i;
			if (xy[0] == npcs[i].col - 1 && xy[1] == npcs[i].row)// 检查右方
				return i;
		}
		return -1;
	}

	/**
	 * cmd 13 loads cars by the object type under the hero and then runs the shared place/clear
	 * step below, as does cmd 14. cmd 10 only clears a 5 under the hero, which is the value
	 * canProceed(10) waits on. Other commands do nothing.
	 */
	public final void onAction(int cmd) {
		byte map[][] = mapLayers[1];
		switch (cmd) {
		default:
			return;


		case 13:
			// The layer 1 value is used directly as the index into mapObjects.
			byte object = map[this.actors[0].col][this.actors[0].row];
			if(object > 0){
				int type = mapObjects[object].type;
				if(type == 7 ){// 1 car
					// For example, with capacity 5 and carried 3, a type 8 brings carried to 5 and
					// adds 6 to bonus; a following type 9 would need 6 and is refused.
					if(carried + 1 <= this.capacity){
						this.carried += 1;
						this.bonus = this.bonus + 3;
					}
				}else if(type == 8){// 2 car
					if(carried + 2 <= this.capacity){
						this.carried += 2;
						this.bonus = this.bonus + 6;
					}
				}else if(type == 9){// 3 car
					if(carried + 3 <= this.capacity){
						this.carried += 3;
						this.bonus = this.bonus + 10;
					}
				}

			}
			break;

		case 14:
			break;

		case 10:
			System.out.println("at=" + this.actors[0].col + "/"
					+ this.actors[0].row);
			if (map[actors[0].col][actors[0].row] == 5) {
				map[actors[0].col][actors[0].row] = 0;
				return;
			}
			return;
		}

		// 命令13和14都会在当前位置放下或收起物件
		byte cell = map[this.actors[0].col][this.actors[0].row];
		if(cell == 0){
			if(!holding){
				map[this.actors[0].col][this.actors[0].row] = 9;
				heldRow = this.actors[0].col;
				heldCol = this.actors[0].row;
				holding = true;

			}else{
				return;
			}

		}else if(cell == 9){
			map[this.actors[0].col][this.actors[0].row] = (byte)0;
			holding = false;

		}else{
			if(cell != 6 && cell != 7 && cell != 8)
				return ;


			map[this.actors[0].col][this.actors[0].row] = (byte)0;
			holding = false;
		}
	}

	public final void onKeyEvent(int cmd, int key) {
		Random random = null;
		int i = 0;
		switch (cmd) {
		default:
			return;

		case 14:
			// With a 1-in-125 chance, the held 9 becomes a 6, 7 or 8 for keys 276, 277 or 278,
			// worth 20, 60 or 200 coins; a later onAction on that cell clears it.
			if (holding) {
				random = new Random();
				i = Math.abs(random.nextInt()) % 125;
				if (i == 18) {
					System.out.println("catch it!!!!!!!!!!!!");
					byte map[][] = mapLayers[1];
					if (key == 276) {
						map[heldRow][heldCol] = 6;
						coins += 20;
					}
					else if (key == 277) {
						map[heldRow][heldCol] = 7;
						coins += 60;
					}
					else if (key == 278) {
						map[heldRow][heldCol] = 8;
						coins += 200;
					}
				}
			}
			break;

		case 12:
			// A 1-in-25 roll adds 3, 2 or 1 for keys 275, 274 or 273. Only if that roll misses is
			// a second 1-in-1000 roll made for 100.
			random = new Random();
			i = Math.abs(random.nextInt()) % 25;
			if (i == 18) {
				if (key == 275)
					score += 3;
				if (key == 274)
					score += 2;
				if (key == 273)
					score++;
				break;
			}
			i = Math.abs(random.nextInt()) % 1000;
			if (i == 188) {
				score += 100;
			}
			break;
		}
	}

	public final boolean canProceed(int cmd) {
		byte map[][] = null;
		int i = 0;
		int j = 0;
		switch (cmd) {
		default:
			return true;

		case 11:
			map = mapLayers[0];
			// Only when the hero's height is above 0 are the tiles at row+1 and row-1 checked, where
			// they lie on the map, and a value above 1 blocks.
			if (actors[0].height > 0) {
				if (actors[0].row + 1 < map[actors[0].col].length && map[actors[0].col][actors[0].row + 1] > 1) {
					return false;
				}
				if (actors[0].row > 0 && map[actors[0].col][actors[0].row - 1] > 1)
					return false;
			}
			break;

		case 10:
			// Blocks while any cell in layer 1 still holds a 5, scanning the whole layer.
			map = mapLayers[1];
			for (i = 0; i < map.length; i++) {
				for (j = 0; j < map[i].length; j++) {
					if (map[i][j] == 5) {
						System.out.println("nono=" + i + "/" + j);
						return false;
					}
				}
			}
			break;
		}
		return true;
	}

	// 设置图素大小
	public final void setTileSize(int tileWidth, int tileHeight) {
		// For a 30x16 tile, this gives 16 (15+1) and 8.
		halfTileWidth = tileWidth / 2 + 1;
		halfTileHeight = tileHeight / 2;
	}

	// 获取主角所在的图素坐标
	public final int[] getHeroTile() {
		// A new array is returned on each call, so callers may keep or change it.
		int posTile[] = new int[2];
		posTile[0] = actors[heroIndex].col;
		posTile[1] = actors[heroIndex].row;
		return posTile;
	}

	/**
	 * Index 0 is counted as well, when its counter is non-zero.
	 */
	public final int countAlive() {
		int i = 0;
		for (int j = 0; j < actors.length; j++) {
			if (actors[j].counter != 0)
				i++;
		}
		return i;
	}

	// 获取图素位置 count = x, count2 = y
	public final int[] getTileOffset(Image tile, int cur, int width, int height) {
		int offset[] = new int[2];
		int tileWidth = tile.getWidth();
		int tileHeight = tile.getHeight();

		// Tile numbers run from 1, left to right and then top to bottom. On a sheet 120 wide (4
		// per row), tile 4 gives count2 1 and remainder 0, which is corrected to row 0, column 3,
		// offset (90,0); tile 5 gives (0,16).
		int count = tileWidth / width;
		int count2 = 0;

		count2 = cur / count;
		cur = cur % count;

		if (cur == 0) // 处理边界
			count2--;

		if (cur == 0)
			cur = count;

		cur--;
		tileWidth = cur * width;
		tileHeight = count2 * height;
		offset[0] = tileWidth;
		offset[1] = tileHeight;
		return offset;
	}


}
