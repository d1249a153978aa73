/*
 * Runs the in-scene screen of the game. It builds the menus and the scrolling marquee, loads a
 * scene from the server, and turns key presses into movement, NPC talks, task steps and menu
 * choices. On each update it uploads the player's pending steps and chat, polls for server
 * replies, follows trans points and acts on menu picks, and paint then draws it all. Most requests
 * follow one pattern: send only when netClient.getState() is 0, spin until it is 2, check result,
 * status and the reply's command code, then take the input stream to parse it or drop it. Progress
 * shared with other screens lives in fields of game, and setActive(true) must run first because
 * the menus, marquee and scene exist only after initScene.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import tools.LoadingCanvas;
import tools.Marquee;
import tools.NetworkClient;
import tools.OptionList;
import tools.StreamUtil;

/**
 * No thread is started here, so every method runs on its caller's thread. Several block in
 * busy-wait loops on netClient, which means a slow reply stalls whatever loop calls update or
 * handleKey.
 */
public final class SceneController
{    
	/**
	 * Shared game state, read and written throughout. It holds identity (userId, nickname,
	 * gender), task progress (taskStep, toolId, deliveryState, deliveryTarget, ticketBought) and
	 * the return point (lastEventId, returnCol, returnRow).
	 */
	GameCanvas game = null;
	GameScene scene = null;
	/**
	 * One client serves every request, so callers check getState() before sending and wait for 2
	 * before reading result, status and command.
	 */
	NetworkClient netClient = null;
	
	/**
	 * Built by initScene and set to null by release. handleMenus dispatches on each menu's
	 * selected label text.
	 */
	OptionList mainMenu = null;
	OptionList actionMenu = null;
	OptionList friendMenu = null;
	OptionList personMenu = null;
	OptionList optionMenu = null;
	/**
	 * friendMenu and quizMenu start null and are built only when their server reply arrives, which
	 * is why handleKey, handleMenus and paint test them for null.
	 */
	OptionList quizMenu = null;
	/**
	 * Receives every status line, NPC line and chat line shown to the player.
	 */
	Marquee marquee = null;
	
    /**
     * Taken from the quiz reply and sent back with the picked answer, so the server can match the
     * answer to its question.
     */
    int questionId;
    /**
     * The cell where the pending step string starts. It goes into every movement upload header,
     * moves to the player's current cell after a nonempty upload, and is reset to the spawn cell
     * on each scene load.
     */
    int savedCol;
    int savedRow;

    /**
     * While false, handleKey, update and paint return at once.
     */
    boolean active = false;
    /**
     * True while a menu or the quiz is open. Keys -1 to -6 then no longer move or act, only key -7
     * is read by handleKey, and sendPendingData holds back movement uploads.
     */
    boolean inDialog = false;
    /**
     * Chat filters used by receiveMessages. Type 2 messages show only while sceneMsgOn holds, type
     * 3 only while globalMsgOn holds, and type 1 always shows; handleMenus flips the flags from
     * the option menu.
     */
    boolean globalMsgOn = true;    
    boolean sceneMsgOn = true;
    
    /**
     * Throttle for movement uploads. update sets lastTick on every call and seeds lastSave on the
     * first one. An upload goes out once lastTick exceeds lastSave by more than 8000 ms: for
     * example, lastSave 10000 with lastTick 18001 sends, while 18000 does not.
     */
    long lastSave;
    long lastTick;    
	
    /**
     * Only stores the references; nothing is built or loaded until setActive(true).
     */
    public SceneController(GameCanvas game, NetworkClient net) 
    {    	
        this.game = game;        
		netClient = net;	
    }
    
    /**
     * Builds the four fixed menus and the marquee, loads the starting scene from the server
     * (blocking until it answers) and sets up actor 0 as the player. Each call replaces every
     * menu, so re-entering the screen resets their labels and visibility.
     */
    public final void initScene() 
    {
        // The first constructor argument matches the number of items added below. handleMenus
        // matches items by their exact label text, so a label changed here must change there too.
        mainMenu = new OptionList(4, 5);
        mainMenu.setBounds(5, 25, 60, 100);
        mainMenu.addEnabledItem("\u67E5\u770B", true);
        mainMenu.addEnabledItem("\u516C\u804A", true);		
        mainMenu.addEnabledItem("\u638C\u63A7\u6240\u6709", true);
        mainMenu.addEnabledItem("\u8FD4\u56DE\u73B0\u5B9E", true);        

        actionMenu = new OptionList(6, 5);
        actionMenu.setBounds(5, 25, 60, 100);
        actionMenu.addEnabledItem("\u7269\u54C1", true);
        actionMenu.addEnabledItem("\u81EA\u8EAB", true);
        actionMenu.addEnabledItem("\u6D88\u606F\u8BB0\u5F55", true);
        actionMenu.addEnabledItem("\u597D\u53CB", true);
        actionMenu.addEnabledItem("\u964C\u751F\u4EBA", true);
        actionMenu.addEnabledItem("\u8FD4\u56DE\u4E0A\u7EA7", true);

        // handleMenus enables items 3 and 4 in opposite ways depending on which list the person
        // came from, and changeScene sets item 6.
        personMenu = new OptionList(8, 5);
        personMenu.setBounds(5, 25, 60, 100);
        personMenu.addEnabledItem("\u67E5\u770B", true); 
        personMenu.addEnabledItem("\u5BF9\u8BDD", true);   
        personMenu.addEnabledItem("\u8D60\u9001", true);        
        personMenu.addEnabledItem("\u52A0\u4E3A\u597D\u53CB", true);
        personMenu.addEnabledItem("\u5220\u9664\u597D\u53CB", true);
        personMenu.addEnabledItem("\u9080\u8BF7\u6765\u5BB6", true);        
        // Starts disabled; changeScene enables it only after event 1025 loads.
        personMenu.addEnabledItem("\u7ED3\u5A5A", false);
        personMenu.addEnabledItem("\u8FD4\u56DE\u4E0A\u7EA7", true);        

        // handleMenus swaps three of these labels in place for a paired label each time they are
        // picked, so the text always tracks the current setting.
        optionMenu = new OptionList(4, 5);
        optionMenu.setBounds(5, 25, 60, 100);
        optionMenu.addEnabledItem("\u663E\u793A\u6635\u79F0\u5173", true);
        optionMenu.addEnabledItem("\u5168\u7403\u6D88\u606F\u5F00", true);
        optionMenu.addEnabledItem("\u573A\u666F\u6D88\u606F\u5F00", true);
        optionMenu.addEnabledItem("\u8FD4\u56DE\u4E0A\u7EA7", true);        
        
        // A strip 176 wide and 15 high along the top edge.
        marquee = new Marquee();
        marquee.setBounds(0, 0, 176, 15);
        marquee.setVisible(true);
        
        // Must exist before changeScene runs, because changeScene calls releaseMap and loadScene
        // on it.
        scene = new GameScene();
        // A nonzero lastEventId holds the event id of the last scene loaded. The player
        // re-enters that scene at portal 0 and is placed back on the cell saved by setPosition.
        // Otherwise the default event 1009 at portal 4 is loaded.
        if (game.lastEventId != 0) 
        {
            // changeScene places the player at the entry portal, and the saved cell then overrides
            // that so a return from another screen resumes on the same spot. Example: leaving from
            // cell (12, 7) through the item screen reloads lastEventId and puts actor 0 back on
            // (12, 7).
            changeScene(game.userId, game.lastEventId, 0);
            scene.actors[0].col = game.returnCol;
            scene.actors[0].row = game.returnRow;
        } else {
            // First entry has nothing saved, so the fixed default event and portal are used.
            // handleTransPoint falls back to the same pair when a scene change fails.
            changeScene(game.userId, 1009, 4);
        }        
        // Actor 0 is always the player, and receiveMessages fills other players from index 1
        // upward. These fields are set after the load so they describe the player in the scene
        // just built.
        scene.actors[0].counter = game.userId;
        scene.actors[0].label = game.nickname;
        scene.actors[0].mode = game.gender;
        scene.actors[0].selected = true;
        scene.heroIndex = 0;
        inDialog = false;
        // handleKey and handleMenus switch between modes 300 and 2000 as dialogs open and close;
        // 300 goes with free movement.
        game.setInputMode(300);
    }
    
    /**
     * true rebuilds everything and loads a scene over the network; false drops it all. active is
     * assigned first, so both paths leave it matching the flag.
     */
    public final void setActive(boolean flag) 
    {
        active = flag;
        if (flag) {
            initScene();
        } else {
            release();
        }
    }
    
    /**
     * Frees the scene's own resources before dropping the reference. paint, update and handleKey
     * must not run after this, which the active flag cleared by setActive(false) ensures.
     */
    public final void release() 
    {
		if (scene != null) {
			scene.release();
		}
        scene = null;		
        mainMenu = null;
        actionMenu = null;
        friendMenu = null;
        personMenu = null;
        optionMenu = null;
        marquee = null;
    }
    
    /**
     * Keeps game.taskStep and actor 0's type equal. receiveMessages fills the same type field for
     * other players from the server, so each actor carries its own step.
     */
    public final void setStep(int step) 
    {
        game.taskStep = step;
        scene.actors[0].type = step;
    }
    
    /**
     * Saves the player's cell in game before leaving for another screen. initScene reads it back
     * when lastEventId is nonzero.
     */
    public final void setPosition(int col, int row) 
    {
        game.returnCol = col;
        game.returnRow = row;
    }	
	   
    /**
     * Runs after every key -5 press. A positive object type next to the player picks a screen or a
     * server request, and the cell is saved first so initScene can put the player back on return.
     * Types 2, 4, 5 and 6 switch screen, 7 requests a quiz and 8 calls signUp; any other positive
     * type only saves the cell.
     */
    public final void handleFunction() 
    {
    	int func = 0;
        if ((func = scene.getAdjacentObjectType()) > 0) 
        {        	
        	System.out.println("fuction=" + func);
            setPosition(scene.actors[0].col, scene.actors[0].row);            

            if (func == 2) {
                // Types 4, 5 and 6 all go to screen 6 and differ only in the mode passed; type 2
                // goes to screen 5.
                game.selectMode(3);
                game.switchScreen(5);        
            }
            else if (func == 4) {
                game.selectMode(4);
                game.switchScreen(6);
            }
            else if (func == 5) {
                game.selectMode(5);
                game.switchScreen(6);
            }
            else if (func == 6) {
                game.selectMode(6);
                game.switchScreen(6);
            }
            else if (func == 7) {
                String[] params = new String[1];
                params[0] = "" + game.userId;
                // When the client is busy, the request is skipped without any message.
                if (netClient.getState() == 0) {
                    showLoading();
                    netClient.requestQuiz(params);                
                    // Spins on the calling thread until the reply is ready; meanwhile the player
                    // sees only the loading canvas.
                    while (netClient.getState() != 2) {
                        // waiting...
                    }
                    int success = netClient.getResult();
                    int code = netClient.getStatus();
                    System.out.println("getcode=" + success + "/" + code);
                    // A reply counts only when result and status are both zero or more and it
                    // answers command 1034.
                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1034) 
                    {
                    	try
                    	{
	                        DataInputStream din = new DataInputStream(netClient.takeInputStream());
	                        // Reply layout is a count byte, the question id as an int, then four
	                        // UTF strings. Exactly four items are read whatever the count says.
	                        int questionCount = din.readByte();
	                        System.out.println("questcount=" + questionCount);

	                        quizMenu = new OptionList(4, 4);
	                        quizMenu.setBounds(5, 25, 100, 100);
	                        questionId = din.readInt();                                
	                        // Items carry values 0 to 3. handleMenus submits only when the picked
	                        // value is above 0, so picking the first item sends nothing.
	                        quizMenu.addItemWithValue(din.readUTF(), 0, true);
	                        quizMenu.addItemWithValue(din.readUTF(), 1, true);
	                        quizMenu.addItemWithValue(din.readUTF(), 2, true);
	                        quizMenu.addItemWithValue(din.readUTF(), 3, true);
	                        quizMenu.setVisible(true);
	                        // Blocks movement until handleMenus closes the quiz after a pick.
	                        inDialog = true;
	                        game.setInputMode(2000);
                    	}catch(Exception e){
                  			System.out.println(e);
                  		}
                    }                 
                    else {
                        // The reply is taken on the failure path as well, before hideLoading runs
                        // on both paths.
                        netClient.takeInputStream();
                    }
                    hideLoading();
                } 
            } 
            else if (func == 8) 
            {
                String[] params = new String[1];
                params[0] = "" + game.userId;
                if (netClient.getState() == 0) {

                    showLoading();
                    netClient.signUp(params);                
                    while (netClient.getState() != 2) {
                        // waiting...
                    }
                    // The body is discarded before result, status and command are read; those
                    // three alone decide which line the marquee shows.
                    netClient.takeInputStream();
                    int success = netClient.getResult();
                    int code = netClient.getStatus();
                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1035) {
                        marquee.appendText("\u62A5\u540D\u6210\u529F!");
                    } else {
                        marquee.appendText("\u62A5\u540D\u5931\u8D25!");
                    }
                    hideLoading();
                }
            }
        }
    }

    /**
     * Called after every NPC talk from handleKey. With a delivery open, it only checks whether
     * this NPC is the recipient and, if so, hands over through npcAction. Otherwise it rolls for a
     * new delivery task.
     */
    public final void onNpcEvent(int index) 
    {
        System.out.println("npceventover-------------------------" + game.deliveryState + "/" + scene.npcs[index].id);
        // game.deliveryState 99 means a delivery task is open, and game.deliveryTarget holds the id
        // of the NPC to deliver to.
        if (game.deliveryState == 99) {

            // Any other NPC leaves the delivery open. The return below also stops a second task
            // from being rolled while one is open.
            if (game.deliveryTarget == scene.npcs[index].id) 
            {
                System.out.println("npceventover-------------------------");
                // Type 1 with value -1 marks a delivery. The task closes only when npcAction
                // parsed the reply.
                if (npcAction(index, 1, -1)) {
                    game.deliveryState = 0;
                }
            }
            return;
        }

        int ret = 0, btnIndex = 0;
        Random random = new Random();
        // ret falls in 0 to 99 and only 18 starts a task, so about one talk in a hundred opens
        // one.
        ret = Math.abs(random.nextInt()) % 100;
        int npcIds[] = {2, 5, 7, 10, 1};
        // The same index picks both the name in the spoken request and the NPC id stored as
        // deliveryTarget, so the two arrays must stay in the same order. Example: pickIndex 2
        // gives deliveryTarget 7 with prizeName[2] in the text.
        int pickIndex = Math.abs(random.nextInt()) % 4;

        System.out.println("event no=" + pickIndex);
        if (ret == 18) {

            String prizeName[] = new String[5];
            prizeName[0] = "\u82B1\u56ED\u59B9\u59B9";
            prizeName[1] = "\u5154\u5B9D\u5B9D";
            prizeName[2] = "\u552E\u7968\u5C0F\u59D0";
            prizeName[3] = "\u9493\u9C7C\u8001\u5934";
            prizeName[4] = "\u5411\u5BFC\u963F\u59E8";
            marquee.appendText(scene.npcs[index].name + "\u8BF4:\u60A8\u597D\uff0C\u80FD\u9EBB\u70E6\u60A8\u5E2E\u6211\u7ED9" + prizeName[pickIndex] + "\u5E26\u4E2A\u53E3\u4FE1\u5417\uff1F");
            game.deliveryState = 99;
            game.deliveryTarget = npcIds[pickIndex];
        }
    }
    
    /**
     * Reports a finished NPC task or delivery to the server and shows the outcome. Callers pass
     * type 1 with -1 for a delivery, 5 with 1, 3 with scene.score, 6 with scene.bonus and 4 with
     * scene.coins. Returns true only when the reply answered command 1016 and parsed, and callers
     * clear their counters only then.
     */
    public final boolean npcAction(int index, int type, int value) 
    {
        boolean flag = false;
        String[] params = new String[3];
        params[0] = "" + game.userId;
        params[1] = "" + type;
        params[2] = "" + value;
        // The loading canvas is shown before the busy check and is hidden again on every path.
        showLoading();
        if (netClient.getState() == 0) {            
            netClient.giveNpcItem(params);        
        }
        while (netClient.getState() != 2) {
            // waiting...
        }                        
        int statusCode = netClient.getResult();
        int code = netClient.getStatus();
        if ((statusCode >= 0 && code >= 0) && netClient.getCommand() == 1016) 
        {        	 
        	try 
        	{
                DataInputStream din = new DataInputStream(netClient.takeInputStream());
                // A result of 0 means the reply carries a string, which is shown after the fixed
                // text; any other value is shown as a number. Example: result 30 appends the NPC
                // name, the fixed text and 30.
                int result = din.readInt();
                // A successful report ends the task. The step drops back to 0 and the NPC's line
                // index moves to 1, which getLabel reads below.
                setStep(0);
                scene.npcs[index].index = 1;
                // Value -1 comes only from onNpcEvent; task reports instead quote the NPC's own
                // current line before the outcome.
                if (value == -1) {
                    if (result == 0) {
                        marquee.appendText(scene.npcs[index].name + "\u8BF4:\u8C22\u8C22\u4E86!\u60A8\u5F97\u5230\u4E86" + din.readUTF());
                    } else {
                        marquee.appendText(scene.npcs[index].name + "\u8BF4:\u8C22\u8C22\u4E86!\u60A8\u5F97\u5230\u4E86" + result + "\u8D39\u52A0");
                    }                    
                } else {
                    if (result == 0) {
                        marquee.appendText(scene.npcs[index].name + "\u8BF4:" + scene.npcs[index].getLabel() + "\u60A8\u5F97\u5230\u4E86" + din.readUTF());

                    } else {
                        marquee.appendText(scene.npcs[index].name + "\u8BF4:" + scene.npcs[index].getLabel() + "\u60A8\u5F97\u5230\u4E86" + result + "\u8D39\u52A0");
                    }
                }
                flag = true;
            } catch (Exception e) {
            	System.out.println("npcaction" + e.getMessage());
            }
        }
        else {
            netClient.takeInputStream();
            marquee.appendText("\u64CD\u4F5C\u5931\u8D25!");
        }
        hideLoading();
        return flag;
    }    

    /**
     * Sends both message filters, scene and global, 1 for on. The option menu
     * passes the one it does not change as it stands, and updates the local flag itself. No
     * loading screen is shown while waiting.
     */
    public final void sendSettings(int sceneFilter, int globalFilter) 
    {
        String[] params = new String[3];
        params[0] = "" + game.userId;
        params[1] = "" + sceneFilter;
        params[2] = "" + globalFilter;
        if (netClient.getState() == 0) {            
            netClient.sendSceneGlobal(params);
        }

        while (netClient.getState() != 2) {
            // waiting..
        }

        // The reply body is discarded, and only result, status and command 1031 choose the marquee
        // text. handleMenus updates the local flags whatever this shows.
        netClient.takeInputStream();
        int success = netClient.getResult();
        int code = netClient.getStatus();

        if ((success >= 0 && code >= 0) && netClient.getCommand() == 1031) 
        {
            marquee.appendText("\u8BBE\u7F6E\u6210\u529F!");
        } else {
            marquee.appendText("\u8BBE\u7F6E\u5931\u8D25!");
        }
    }

    /**
     * Number-key shortcuts, called by handleKey on every key, even while a menu is open. Key 9
     * opens a message form with target 0 as the main menu's second item does, and 3 opens screen 5
     * in mode 1 as the action menu's second item does. Key 1 toggles the same scene.paused flag as
     * the option menu's first item, and # opens the option menu.
     */
    public final void handleCommand(int key) 
    {
        if (key == Canvas.KEY_NUM9) 
        {
            MessageForm form = new MessageForm("\u5199\u4FE1\u606F", 0, game);
            game.showDisplayable(form);
        } 
        else if (key == Canvas.KEY_NUM3) 
        {
            // Saved so that returning to this screen puts the player back on the same cell.
            setPosition(scene.actors[0].col, scene.actors[0].row);
            game.selectMode(1);
            game.switchScreen(5);
        } 
        else if (key == Canvas.KEY_NUM1) 
        {
            if (scene.paused) {
                scene.paused = false;
            } else {
                scene.paused = true;
            }
        } 
        else if (key == Canvas.KEY_POUND) 
        {        
            inDialog = true;
            optionMenu.setVisible(true);
        } 
    }

    
    /**
     * Routes one key code. Every menu gets it first, then the number shortcuts, then movement, key
     * -5 and key -6 when no dialog is open. Inside a dialog only key -7 is handled here; menu
     * picks are acted on later by handleMenus.
     */
    public final void handleKey(int keyCode) 
    {
    	if(!active) return;
        mainMenu.handleKey(keyCode);
        actionMenu.handleKey(keyCode);
        if (friendMenu != null) {
            friendMenu.handleKey(keyCode);
        }
        if (quizMenu != null) {
            quizMenu.handleKey(keyCode);
        }

        personMenu.handleKey(keyCode);
        optionMenu.handleKey(keyCode);
        handleCommand(keyCode);
                
        // raw device key codes
        if (!inDialog) 
        {
            // The four movement codes map to directions 1 to 4, passed to move along with the
            // scene.
            if (keyCode == -3) 
            {
                scene.actors[0].move(1, scene);
            } else if (keyCode == -4) {
                scene.actors[0].move(2, scene);
            } else if (keyCode == -1) {
                scene.actors[0].move(3, scene);
            } else if (keyCode == -2) {
                scene.actors[0].move(4, scene);
            } else if (keyCode == -5) {

                // With an adjacent NPC, key -5 runs that NPC's dialogue by id; with none, it
                // toggles the task step between 11 and 12. onAction and handleFunction run
                // afterwards in both cases.
                int npcIndex;
                if ((npcIndex = scene.findAdjacentNpc()) != -1) {

                    // Mode 2000 is held only for the NPC exchange and is reset to 300 right after
                    // onNpcEvent.
                    game.setInputMode(2000);
                    System.out.println("npcid=" + scene.npcs[npcIndex].id);
                    // The delivery recipient skips its normal dialogue, because onNpcEvent handles
                    // the handover instead.
                    if (game.deliveryState != 99 || game.deliveryTarget != scene.npcs[npcIndex].id) 
                    {                    
	                    switch (scene.npcs[npcIndex].id) {

	                        case 2:
	                            if (game.taskStep == 0 && scene.npcs[npcIndex].index == 0) {

	                                scene.npcs[npcIndex].index = 0;
	                                marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
	                                setStep(10);

	                            } 
	                            else if (game.taskStep == 10 && scene.npcs[npcIndex].index == 0 && scene.canProceed(10)) 
	                            {    
	                                npcAction(npcIndex, 5, 1);
	                            }
	                            break;

	                        case 7:

	                            // game.ticketBought is set only when the server accepts.
	                            // handleTransPoint then opens the five gated trans points, and the
	                            // flag is cleared on the next scene change.
	                            if (!game.ticketBought) 
	                            {
	                                String[] info = {"" + game.userId, "5", "1", "1"};                                
                                    if (netClient.getState() == 0) {

                                        showLoading();
                                        netClient.buyProp(info);
                                        while (netClient.getState() != 2) {
                                            // waiting...
                                        }
                                        netClient.takeInputStream();
                                        int success = netClient.getResult();
                                        int code = netClient.getStatus();
                                        if ((success >= 0 && code >= 0) && netClient.getCommand() == 1014) {
                                            game.ticketBought = true;
                                            scene.npcs[npcIndex].index = 0;
                                            marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
                                        } else {
                                            scene.npcs[npcIndex].index = 1;
                                            marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
                                        }
                                        hideLoading();
                                    }
	                            } else {
	                                marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u53EF\u4EE5\u8FDB\u5165\u4E86!");
	                            }
	                            break;
	                            
	                        case 10:
	                            System.out.println("fdsjfkldsjf=" + game.toolId);
	                            // One of tools 273, 274 or 275 starts step 11. At step 11 the NPC
	                            // reports scene.score as type 3 and resets it on success.
	                            // Otherwise a fixed line shows only when game.toolId is none of
	                            // those three, so with the right tool at another step nothing is
	                            // shown.
	                            if (game.taskStep == 0 && (game.toolId == 273 || game.toolId == 274 || game.toolId == 275)) {

	                                scene.npcs[npcIndex].index = 0;
	                                marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
	                                setStep(11);

	                            } else if (game.taskStep == 11) 
	                            {
	                                if (npcAction(npcIndex, 3, scene.score)) 
	                                {
	                                    scene.score = 0;                                
	                                }
	                            } else {
	                                if (game.toolId != 273 && game.toolId != 274 && game.toolId != 275) {
	                                    marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u5FC5\u987B\u88C5\u5907\u9C7C\u7AFF");
	                                }
	                            }
	                            break;

	                        case 12:
	                            // Tool 279, 280 or 281 sets scene.capacity to 2, 4 or 8 before
	                            // step 13 starts.
	                            if (game.taskStep == 0 && (game.toolId == 279 || game.toolId == 280 || game.toolId == 281)) 
	                            {
	                                if (game.toolId == 279) {
	                                    scene.capacity = 2;
	                                }
	                                if (game.toolId == 280) {
	                                    scene.capacity = 4;
	                                }
	                                if (game.toolId == 281) {
	                                    scene.capacity = 8;
	                                }

	                                scene.npcs[npcIndex].index = 0;
	                                marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
	                                setStep(13);

	                            } else if (game.taskStep == 13) {
	                                // Reports scene.bonus as type 6; both bonus and carried are
	                                // cleared only when the report succeeds.
	                                if (npcAction(npcIndex, 6, scene.bonus)) 
	                                {
	                                    scene.carried = 0;
	                                    scene.bonus = 0;
	                                }
	                            } else {
	                                if (game.toolId != 279 && game.toolId != 280 && game.toolId != 281) {
	                                    marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u5FC5\u987B\u88C5\u5907\u7BEE\u5B50");
	                                }
	                            }
	                            break;

	                        case 13:

	                            // Same pattern with tools 276 to 278, step 14, and scene.coins
	                            // reported as type 4.
	                            if (game.taskStep == 0 && (game.toolId == 276 || game.toolId == 277 || game.toolId == 278)) {

	                                scene.npcs[npcIndex].index = 0;
	                                marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
	                                setStep(14);

	                            } else if (game.taskStep == 14) 
	                            {
	                                System.out.println("qty=" + scene.coins);
	                                if (npcAction(npcIndex, 4, scene.coins)) 
	                                {
	                                    scene.coins = 0;
	                                }
	                            } else {
	                                if (game.toolId != 276 && game.toolId != 277 && game.toolId != 278) {
	                                    marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u5FC5\u987B\u88C5\u5907\u6355\u5177");
	                                }
	                            }
	                            break;

	                        case 14:
	                            if (!game.ticketBought) {
	                                // Same purchase as NPC 7, except that the second parameter is
	                                // 7.
	                                String[] info = {"" + game.userId, "7", "1", "1"};
	                                if (netClient.getState() == 0) {
	                                    showLoading();
	                                    netClient.buyProp(info);
	                                    while (netClient.getState() != 2) {
	                                        // waiting...
	                                    }
	                                    netClient.takeInputStream();
	                                    int success = netClient.getResult();
	                                    int code = netClient.getStatus();
	                                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1014) {
	                                        game.ticketBought = true;
	                                        scene.npcs[npcIndex].index = 0;
	                                        marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
	                                    } else {
	                                        scene.npcs[npcIndex].index = 1;
	                                        marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());
	                                    }
	                                    hideLoading();
	                                }
	                            } else {
	                                marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u53EF\u4EE5\u8FDB\u5165\u4E86!");
	                            }
	                            break;

	                        // Upgrade request. Only result and command 1032 are checked, because
	                        // the status carries the outcome: 1, -2, -3 and -1 each get their own
	                        // line, and any other status shows nothing.
	                        case 17:
	                            String[] params = new String[1];
	                            params[0] = "" + game.userId;
	                            if (netClient.getState() == 0) 
	                            {
	                                showLoading();
	                                netClient.upgrade(params);
	                                while (netClient.getState() != 2) {
	                                    // waiting...
	                                }
	                                // The reply is taken before the check, so the parse below
	                                // reads this stream; the else path calls takeInputStream
	                                // again.
	                                DataInputStream reply = netClient.takeInputStream();
	                                int success = netClient.getResult();
	                                if (success >= 0 && netClient.getCommand() == 1032) 
	                                {
	                                	try {
		                                    DataInputStream din = new DataInputStream(reply);
		                                    
		                                    // The reply holds the player's nickname, which is
		                                    // copied to game and to actor 0 so the new name shows
		                                    // at once.
		                                    game.nickname = din.readUTF();
		                                    scene.actors[0].label = game.nickname;
		                                    System.out.println("name=" + scene.actors[0].label);                                                                        
	                                	}catch(Exception e){
	                                		System.out.println(e);
	                                	}

                                        int flag = netClient.getStatus();
                                        if (flag == 1) {

                                            marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u5DF2\u6210\u529F\u5347\u7EA7!");
                                        } else if (flag == -2) {

                                            marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u60A8\u8FD8\u4E0D\u5177\u5907\u8DB3\u591F\u7684\u6761\u4EF6\u6216\u91D1\u94B1!");
                                        } else if (flag == -3) {

                                            marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:\u5F88\u9057\u61BE\u60A8\u5347\u7EA7\u5931\u8D25\u4E86");
                                        } else if (flag == -1) {
                                            marquee.appendText("\u8FDE\u63A5\u9519\u8BEF\u8BF7\u5728\u8BD5\uff01");
                                        }

	                                } else {
	                                    netClient.takeInputStream();
	                                }
	                                hideLoading();
	                            }
	                            break;

	                        default:
	                            // Plain NPCs cycle through their lines. With three lines, the
	                            // line index goes 1, 2, 0, 1 on successive presses from 0.
	                            scene.npcs[npcIndex].index++;
	                            if (scene.npcs[npcIndex].index >= scene.npcs[npcIndex].labels.length) {
	                                scene.npcs[npcIndex].index = 0;
	                            }
	                            marquee.appendText(scene.npcs[npcIndex].name + "\u8BF4:" + scene.npcs[npcIndex].getLabel());                                
	                    }
                    }
                    // Runs after every NPC talk, including the recipient's, so a handover or a new
                    // delivery roll happens on the same key press.
                    onNpcEvent(npcIndex);
                    game.setInputMode(300);

                } else if (game.taskStep == 11) {

                    // From step 11, step 12 begins only when scene.canProceed(11) is false;
                    // otherwise a fixed line shows. From step 12 the step returns to 11.
                    if (!scene.canProceed(11)) {
                        setStep(12);
                        marquee.appendText("\u7529\u7AFF\u5F00\u9493!");
                    } else {
                        marquee.appendText("\u8FD9\u91CC\u80FD\u9493\u9C7C\u5417?");
                    }
                } else if (game.taskStep == 12) {
                    setStep(11);
                    marquee.appendText("\u6536\u7AFF\u8D70\u4EBA!");
                }
                // The scene sees the step after any change above, and handleFunction then checks
                // for an adjacent object.
                scene.onAction(game.taskStep);                    
                handleFunction();

            } else if (keyCode == -6) {
                // Opens the main menu and blocks movement until key -7.
                inDialog = true;
                game.setInputMode(2000);
                mainMenu.setVisible(true);
            }
        } 
        else 
        {
            // Key -7 hides the main, action, friend, person and option menus and returns to mode
            // 300.
            if (keyCode == -7) 
            {
                mainMenu.setVisible(false);
                actionMenu.setVisible(false);
                if (friendMenu != null) {
                    friendMenu.setVisible(false);
                }
                personMenu.setVisible(false);
                optionMenu.setVisible(false);                
                inDialog = false;
                game.setInputMode(300);
            }
        }
    }    
    
    /**
     * Uploads the player's movement at most once per 8000 ms while no dialog is open, then sends
     * any queued chat message. Neither send waits; receiveMessages reads whatever reply is ready
     * on later updates.
     */
    public final void sendPendingData() 
    {
        int len;

        if (!inDialog) 
        {
            if (lastTick - lastSave > 8000l) 
            {
                // lastSave moves before the data is built, so the next upload comes at least 8000
                // ms later whether this one goes out or not.
                lastSave = System.currentTimeMillis();
                len = scene.actors[0].pending.length();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(baos);
                try {
                    // Layout: task step, start column and start row as one byte each, then, when
                    // steps are pending, a length byte followed by one byte per step. Example:
                    // step 0 at start cell (5, 7) with pending "1134" gives bytes 0, 5, 7, 4, 1,
                    // 1, 3, 4.
                    dout.writeByte((byte) game.taskStep);
                    dout.writeByte((byte) savedCol);
                    dout.writeByte((byte) savedRow);

                    if (len > 0) {
                        dout.writeByte(len);
                        for (int i = 0; i < len; i++) {

                            // Each pending character is parsed as a decimal digit. A non-digit
                            // throws, the catch logs it, and the bytes written so far are sent.
                            dout.writeByte(Byte.parseByte(String.valueOf(scene.actors[0].pending.charAt(i))));
                        }
                        // The next upload starts from the cell reached after these steps.
                        savedCol = scene.actors[0].col;
                        savedRow = scene.actors[0].row;
                        scene.actors[0].clearPending();
                    }
                } catch (Exception e) {
                	System.out.println(e);
                }
                byte[] data = baos.toByteArray();
                String[] params = {"" + game.userId, "aa", ""};
                if (netClient.getState() == 0) {
                    netClient.sendBinary(params, data);
                }
            }
        }
        // A queued message stays in game.messageText and is retried each update until the client
        // is free; it is cleared only once sent.
        if (game.messageText != "") 
        {
            String[] params = new String[4];
            params[0] = "" + game.userId;
            params[1] = "" + game.messageTarget;
            params[2] = game.messageText;
            params[3] = "" + game.messageType;
            if (netClient.getState() == 0) {
                netClient.sendMessage(params);
                game.messageText = "";
            }
        }
    }    
    
    /**
     * Polls without blocking and acts only when a reply is ready, treating result 0 as success. It
     * parses a command 1010 reply into other players and chat lines, and it takes the stream for
     * command 1007 or for any nonzero result.
     */
    public final void receiveMessages() 
    {  
        if (netClient.getState() == 2) 
        {          	
            if (netClient.getResult() == 0) 
            {              	
                if (netClient.getCommand() == 1010) 
                {          
                    DataInputStream din = new DataInputStream(netClient.takeInputStream());
                    try {

                        scene.effectMode = netClient.isReady();
                        // Layout: a count byte, then per player an int id, type byte, mode byte,
                        // string label, column, row, and a step-count byte with that many step
                        // bytes. After that comes a message-count byte and, per message, a type
                        // byte and two strings. Counts are signed bytes, so a list holds at most
                        // 127 entries.
                        int usercount = din.readByte();
                        System.out.println("usercout=" + usercount);
                        int step;
                        // Other players are reset before the fill. The player count must not
                        // exceed actors.length - 1, since filling starts at index 1.
                        scene.resetEnemies();
                        for (int i = 1; i <= usercount; i++) 
                        {                                                                                                        
                            scene.actors[i].counter = din.readInt();                                 
                            scene.actors[i].type = din.readByte();
                            scene.actors[i].mode = din.readByte();                                
                            
                            scene.actors[i].label = StreamUtil.readString(din);                            
                            
                            scene.actors[i].col = din.readByte();
                            scene.actors[i].row = din.readByte();
                            scene.actors[i].clearPending();

                            int data_length = din.readByte();
                            for (int j = 0; j < data_length; j++) {
                                step = din.readByte();
                                // Each step is appended as decimal digits to the actor's pending
                                // buffer, the same form sendPendingData reads for the player.
                                scene.actors[i].pending.append(step);
                            }
                        }

                        int msgcount = 0;                            
                        StringBuffer sb = new StringBuffer();                            
                        msgcount = din.readByte();
                        System.out.println("msg=" + msgcount);
                        int msg_type; 
                        for (int i = 0; i < msgcount; i++) {
                        
                            msg_type = din.readByte();
                            String sender = StreamUtil.readString(din);
                            String message = StreamUtil.readString(din);

                            // Example: with sceneMsgOn false, a type 2 message is dropped, while
                            // type 1 and (if globalMsgOn holds) type 3 are kept. All kept messages
                            // join with two spaces into one marquee append.
                            if (msg_type == 1) 
                            {
                                sb.append("  ").append(sender).append("\u5BF9\u4F60\u8BF4:").append(message);                                    
                            } 
                            else if (sceneMsgOn && msg_type == 2) 
                            {
                                sb.append("  ").append(sender).append(":").append(message);                                    
                            } 
                            else if (globalMsgOn && msg_type == 3) 
                            {
                                sb.append("  ").append(sender).append(":").append(message);                                    
                            }                                
                        }
                        if (sb.length() > 0) {
                            // White text is set before each chat append.
                            marquee.setTextColor(255, 255, 255);
                            marquee.appendText(sb.toString());
                            sb.delete(0, sb.length());
                        }
                	}catch(Exception e){
                		System.out.println(e);
                	}
                }

                if (netClient.getCommand() == 1007) 
                {
                	netClient.takeInputStream();
                    System.out.println("send messgae ok");
                }                
            } else {                    
                netClient.takeInputStream();
            }
        }
    }
    
    /**
     * Replaces the display with a fresh loading canvas until hideLoading runs; each blocking
     * exchange pairs the two calls.
     */
    public final void showLoading() 
    {
        game.loadingScreen = new LoadingCanvas();
        game.showDisplayable(game.loadingScreen);
        game.loadingScreen.start();
    }
    
    /**
     * Assumes showLoading ran first, since loadingScreen is used without a null check.
     */
    public final void hideLoading() 
    {
        game.showDisplayable(game);
        game.loadingScreen.stop();
        game.loadingScreen = null;
    }

    /**
     * Runs each update. While game.ticketBought holds, it opens the gated trans points
     * (changeScene closes them after every load). It then changes scene if the player stands on an
     * active point.
     */
    public final void handleTransPoint() 
    {
        int target[] = null;
        boolean success;
        if (game.ticketBought) 
        {
            scene.setTransPointEnabled(22, true);
            scene.setTransPointEnabled(23, true);
            scene.setTransPointEnabled(43, true);
            scene.setTransPointEnabled(44, true);
            scene.setTransPointEnabled(45, true);
        }
        // getTransTarget returns the portal in element 0 and the event in element 1, with 0 in
        // element 0 meaning no active point under the player. Example: {3, 1012} loads event 1012
        // at portal 3.
        if ((target = scene.getTransTarget())[0] != 0) 
        {            
            // Cleared before loading, so a ticket lasts for one trip and the new scene starts with
            // the gated points closed.
            game.ticketBought = false;
            showLoading();                
            System.out.println("transpoint=" + target[0] + "/" + target[1]);                

            success = changeScene(game.userId, target[1], target[0]);
            if (!success) {
                marquee.appendText("\u65E0\u6CD5\u8F6C\u6362\u573A\u666F!");
                // Falls back to the default event and portal that initScene uses on first entry.
                changeScene(game.userId, 1009, 4);
            }
            scene.resetEnemies();
            hideLoading();                
            System.out.println("nowmem:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        }
    }
    
    /**
     * Runs each update while a dialog is open and polls every menu's takeAction, treating a return
     * of 1 as a confirmed pick whose selected label chooses the action. Picks that switch screen
     * return at once, so later menus are not polled on that update.
     */
    public final void handleMenus() 
    {
        int retValue = 0;
        if (inDialog) 
        {
            retValue = actionMenu.takeAction();
            if (retValue == 1) 
            {
                if (actionMenu.getLabel(actionMenu.selected) == "\u8FD4\u56DE\u4E0A\u7EA7") 
                {
                    actionMenu.setVisible(false);
                    mainMenu.setVisible(true);
                } 
                else if (actionMenu.getLabel(actionMenu.selected) == "\u6D88\u606F\u8BB0\u5F55") {

                    // Message log request. It blocks until the reply arrives, with no loading
                    // canvas.
                    String[] params = {"" + game.userId};
                    if (netClient.getState() == 0) {
                        netClient.requestMessageLog(params);
                    }
                    while (netClient.getState() != 2) {                        
                    }
                    int ret = netClient.getResult();
                    int code = netClient.getStatus();

                    if ((ret >= 0 && code >= 0) && netClient.getCommand() == 1030) {

                    	try
                    	{
	                        DataInputStream din = new DataInputStream(netClient.takeInputStream());
	                        // Layout: an int count, then per entry an int sender id, a type byte
	                        // and two UTF strings, where type 1 uses a different joining text.
	                        // Each item's value is the sender id, which the person menu uses as
	                        // its target.
	                        int dataCount = din.readInt();
	                        System.out.println("msglog=" + dataCount);
	                        // One slot more than the entries, for the closing item added below.
	                        friendMenu = new OptionList(dataCount + 1, 5);
	                        friendMenu.setBounds(5, 25, 100, 100);
	                        int userId;
	                        byte msgType;
	                        for (int i = 0; i < dataCount; i++){
	                            userId = din.readInt();
	                            System.out.println("userid=" + userId);
	                            msgType = din.readByte();
	                            System.out.println("type=" + msgType);
	                            String line = "";
	                            if(msgType == 1) {
	                            	line = din.readUTF() + "\u5BF9\u4F60\u8BF4:" + din.readUTF();
	                            }else{
	                            	line = din.readUTF() + ":" + din.readUTF();
	                            }
	                           System.out.println(userId + "/" + line);	                            
	                           friendMenu.addItemWithValue(line, userId, true);	                                                            
	                        }
                    	}catch (Exception e){
                    		System.out.println("msglog list error" + e.getMessage());
                    	}

                        // Added even when parsing stopped part way, so the list can still be
                        // closed.
                        friendMenu.addEnabledItem("\u8FD4\u56DE\u4E0A\u7EA7", true);
                        friendMenu.setVisible(true);
                        actionMenu.setVisible(false);
                    } else {
                        netClient.takeInputStream();
                    }

                } else if (actionMenu.getLabel(actionMenu.selected) == "\u964C\u751F\u4EBA") {

                    // Subtracting 1 leaves out the player at index 0, and only actors with a
                    // nonzero id are listed.
                    int playerCount = scene.countAlive() - 1;
                    friendMenu = new OptionList(playerCount + 1, 5);
                    friendMenu.setBounds(5, 25, 60, 100);

                    for (int i = 1; i < scene.actors.length; i++) {
                        if (scene.actors[i].counter != 0) {
                            friendMenu.addItem(scene.actors[i].label, scene.actors[i].counter, scene.actors[i].mode, true);
                        }
                    }
                    friendMenu.addEnabledItem("\u8FD4\u56DE\u4E0A\u7EA7", true);

                    // Items 3 and 4 are enabled in opposite ways here and in the listFriends
                    // branch below, so each list offers only one of the two changeFriend actions.
                    personMenu.setItem(3, "\u52A0\u4E3A\u597D\u53CB", true);
                    personMenu.setItem(4, "\u5220\u9664\u597D\u53CB", false);
                    friendMenu.setVisible(true);
                    actionMenu.setVisible(false);
                }                 
                else if (actionMenu.getLabel(actionMenu.selected) == "\u597D\u53CB") 
                {
                    String[] params = {"" + game.userId, "1", "0"};
                    if (netClient.getState() == 0) {
                        netClient.listFriends(params);
                    }
                    while (netClient.getState() != 2) {                        
                    }
                    int ret = netClient.getResult();
                    int code = netClient.getStatus();

                    if ((ret >= 0 && code >= 0) && netClient.getCommand() == 1021) {                    	
                    	try
                    	{
	                        DataInputStream din = new DataInputStream(netClient.takeInputStream());
	                        // Layout: a page-count byte, an entry-count byte, then per friend an
	                        // int id, a UTF name and a status byte. The status byte is stored as
	                        // the item's kind, which the mode 2 pick passes on.
	                        int pageCount = din.readByte();
	                        System.out.println("pagecount=" + pageCount);
	                        int dataCount = din.readByte();
	                        System.out.println("usercount=" + dataCount);
	                        friendMenu = new OptionList(dataCount + 1, 5);
	                        friendMenu.setBounds(5, 25, 60, 100);
	                        int serialNum, onlineStatus;
	                        for (int i = 0; i < dataCount; i++){
	                            serialNum = din.readInt();
	                            String name = din.readUTF();
	                            System.out.println(serialNum + "/" + name);
	                            onlineStatus = din.readByte();
	                            friendMenu.addItem(name, serialNum, (byte) onlineStatus, true);	                                                            
	                        }
                    	}catch (Exception e){
                    		System.out.println("firend list error" + e.getMessage());
                    	}                                               

                        friendMenu.addEnabledItem("\u8FD4\u56DE\u4E0A\u7EA7", true);
                        personMenu.setItem(3, "\u52A0\u4E3A\u597D\u53CB", false);
                        personMenu.setItem(4, "\u5220\u9664\u597D\u53CB", true);
                        friendMenu.setVisible(true);
                        actionMenu.setVisible(false);
                    } 
                    else {
                        netClient.takeInputStream();
                    }
                } 
                else if (actionMenu.getLabel(actionMenu.selected) == "\u81EA\u8EAB") 
                {
                    // Saving the cell lets initScene restore the player after the other screen.
                    setPosition(scene.actors[0].col, scene.actors[0].row);
                    game.selectMode(1);
                    game.switchScreen(5);
                    return;
                } 
                else if (actionMenu.getLabel(actionMenu.selected) == "\u7269\u54C1") 
                {
                    setPosition(scene.actors[0].col, scene.actors[0].row);
                    game.selectMode(4);
                    game.switchScreen(6);
                    return;
                }
            }

            retValue = 0;
            if (friendMenu != null) {
                retValue = friendMenu.takeAction();
            }
            // Any pick other than the closing item opens the person menu, whose actions all target
            // friendMenu.selected; the closing item returns to the action menu.
            if (retValue == 1) {
                if (friendMenu.getLabel(friendMenu.selected) == "\u8FD4\u56DE\u4E0A\u7EA7") {
                    friendMenu.setVisible(false);
                    actionMenu.setVisible(true);
                } else {
                    friendMenu.setVisible(false);
                    personMenu.setVisible(true);
                }
            }            
            
            retValue = 0;
            if (quizMenu != null) {
                retValue = quizMenu.takeAction();
            }

            // Value 0 is ignored, so only items 1 to 3 submit.
            if (retValue == 1 && quizMenu.getValue(quizMenu.selected) > 0) {

                int resultId = quizMenu.getValue(quizMenu.selected);
                // Sent as user id, the question id saved from the quiz reply, and the picked
                // value.
                String[] params = {"" + game.userId, "" + questionId, "" + resultId};                                
                if (netClient.getState() == 0) {                    
                    showLoading();
                    netClient.submitAnswer(params);
                    while (netClient.getState() != 2) {
                        // waiting...
                    }
                    int success = netClient.getResult();
                    int code = netClient.getStatus();
                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1036) 
                    {
                    	try
                    	{
	                        DataInputStream din = new DataInputStream(netClient.takeInputStream());
	                        // Layout: a flag byte, where above 0 selects the branch that reads an
	                        // int. An int of 0 or less means a UTF string follows and is shown
	                        // instead.
	                        if (din.readByte() > 0) {
	                            int result = din.readInt();
	                            if (result > 0) {
	                                marquee.appendText("\u56DE\u7B54\u6B63\u786E,\u60A8\u5F97\u5230\u4E86" + result + "\u8D39\u52A0");
	                            } else {
	                                marquee.appendText("\u56DE\u7B54\u6B63\u786E,\u60A8\u5F97\u5230\u4E86" + din.readUTF());
	                            }
	                        } else {
	                            marquee.appendText("\u56DE\u7B54\u9519\u8BEF!");
	                        }
	                    } catch (Exception e) {
	                    	System.out.println(e);
	                    }
                    }                     
                    else {
                        netClient.takeInputStream();
                    }
                    hideLoading();
                }
                // The quiz closes and movement resumes even when the client was busy and nothing
                // was sent.
                quizMenu.setVisible(false);
                inDialog = false;
                game.setInputMode(300);
            }

            retValue = 0;
            // The first item flips scene.paused and swaps between its two labels. Each filter pair
            // works alike: the label initScene adds goes with its flag true. Picking it sends 0
            // for that filter with the other filter's current value, swaps the label and clears
            // the flag; picking the paired label sends 1 and sets the flag. Example: with
            // sceneMsgOn true, picking the global label initScene added calls sendSettings(1, 0).
            // The flags change whatever the server answers.
            if ((retValue = optionMenu.takeAction()) == 1) {
                if (optionMenu.getLabel(optionMenu.selected) == "\u663E\u793A\u6635\u79F0\u5173") {
                    optionMenu.setItem(optionMenu.selected, "\u663E\u793A\u6635\u79F0\u5F00", true);
                    scene.paused = true;
                } else if (optionMenu.getLabel(optionMenu.selected) == "\u663E\u793A\u6635\u79F0\u5F00") {
                    optionMenu.setItem(optionMenu.selected, "\u663E\u793A\u6635\u79F0\u5173", true);
                    scene.paused = false;
                } else if (optionMenu.getLabel(optionMenu.selected) == "\u5168\u7403\u6D88\u606F\u5173") {
                    sendSettings(sceneMsgOn ? 1 : 0, 1);
                    optionMenu.setItem(optionMenu.selected, "\u5168\u7403\u6D88\u606F\u5F00", true);
                    globalMsgOn = true;
                } else if (optionMenu.getLabel(optionMenu.selected) == "\u5168\u7403\u6D88\u606F\u5F00") {
                    sendSettings(sceneMsgOn ? 1 : 0, 0);
                    optionMenu.setItem(optionMenu.selected, "\u5168\u7403\u6D88\u606F\u5173", true);
                    globalMsgOn = false;
                } else if (optionMenu.getLabel(optionMenu.selected) == "\u573A\u666F\u6D88\u606F\u5173") {
                    sendSettings(1, globalMsgOn ? 1 : 0);
                    optionMenu.setItem(optionMenu.selected, "\u573A\u666F\u6D88\u606F\u5F00", true);
                    sceneMsgOn = true;
                } else if (optionMenu.getLabel(optionMenu.selected) == "\u573A\u666F\u6D88\u606F\u5F00") {
                    sendSettings(0, globalMsgOn ? 1 : 0);
                    optionMenu.setItem(optionMenu.selected, "\u573A\u666F\u6D88\u606F\u5173", true);
                    sceneMsgOn = false;
                } else if (optionMenu.getLabel(optionMenu.selected) == "\u8FD4\u56DE\u4E0A\u7EA7") {
                    optionMenu.setVisible(false);
                    mainMenu.setVisible(true);
                }
            }

            retValue = 0;
            if ((retValue = personMenu.takeAction()) == 1) {
                if (personMenu.getLabel(personMenu.selected) == "\u8FD4\u56DE\u4E0A\u7EA7") {
                    // Returns to the list the person was picked from.
                    personMenu.setVisible(false);
                    friendMenu.setVisible(true);
                } else if (personMenu.getLabel(personMenu.selected) == "\u8D60\u9001") 
                {
                    // Passes the picked id to game.setScene with mode 7, then switches to screen
                    // 6.
                    int resultId = friendMenu.getValue(friendMenu.selected);                    

                    setPosition(scene.actors[0].col, scene.actors[0].row);
                    game.setScene(7, resultId, 1, "");
                    game.switchScreen(6);
                    return;
                } 
                else if (personMenu.getLabel(personMenu.selected) == "\u67E5\u770B") 
                {
                    int resultId = friendMenu.getValue(friendMenu.selected);
                    byte kindId;
                    String nickName = friendMenu.getLabel(friendMenu.selected);
                    kindId = friendMenu.getKind(friendMenu.selected);

                    setPosition(scene.actors[0].col, scene.actors[0].row);
                    // The picked id, its kind byte and its label go to game.setScene with mode 2
                    // before the switch to screen 5.
                    game.setScene(2, resultId, kindId, nickName);
                    game.switchScreen(5);
                    return;
                } 
                else if (personMenu.getLabel(personMenu.selected) == "\u5BF9\u8BDD") 
                {                        
                    String friendName = friendMenu.getLabel(friendMenu.selected);
                    int friendId = friendMenu.getValue(friendMenu.selected);

                    // Opens a message form addressed to the picked id and titled with its label.
                    MessageForm form = new MessageForm("\u5199\u7ED9" + friendName, friendId, game);
                    game.showDisplayable(form);
                } 
                else if (personMenu.getLabel(personMenu.selected) == "\u52A0\u4E3A\u597D\u53CB") 
                {
                    int targetId = friendMenu.getValue(friendMenu.selected);
                    // Both changeFriend picks share command 1025; the second parameter, 1 or 2,
                    // selects which change is made.
                    String[] params = {"" + game.userId, "1", "" + targetId};

                    if (netClient.getState() == 0) {
                        netClient.changeFriend(params);
                    }

                    while (netClient.getState() != 2) {
                        // waiting...
                    }
                    netClient.takeInputStream();
                    int success = netClient.getResult();
                    int code = netClient.getStatus();

                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1025) {
                        marquee.appendText("\u6DFB\u52A0\u6210\u529F");
                    } else {
                        marquee.appendText("\u6DFB\u52A0\u5931\u8D25");
                    }
                } 
                else if (personMenu.getLabel(personMenu.selected) == "\u5220\u9664\u597D\u53CB") 
                {
                    int targetId = friendMenu.getValue(friendMenu.selected);
                    String[] params = {"" + game.userId, "2", "" + targetId};
                    if (netClient.getState() == 0) {
                        netClient.changeFriend(params);
                    }

                    while (netClient.getState() != 2) {
                        // waiting...
                    }
                    netClient.takeInputStream();
                    int success = netClient.getResult();
                    int code = netClient.getStatus();

                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1025) 
                    {
                        marquee.appendText("\u5220\u9664\u6210\u529F");
                    } else {
                        marquee.appendText("\u5220\u9664\u5931\u8D25");
                    }                                        
                } 
                else if (personMenu.getLabel(personMenu.selected) == "\u9080\u8BF7\u6765\u5BB6") 
                {
                    int targetId = friendMenu.getValue(friendMenu.selected);                        
                    String[] params = {"" + game.userId, "" + targetId};

                    if (netClient.getState() == 0) {
                        netClient.inviteHome(params);
                    }
                    while (netClient.getState() != 2) {
                        // waiting...
                    }

                    netClient.takeInputStream();
                    int success = netClient.getResult();
                    int code = netClient.getStatus();

                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1029) 
                    {
                        marquee.appendText("\u9080\u8BF7\u6210\u529F");
                    } 
                    else {
                        marquee.appendText("\u9080\u8BF7\u5931\u8D25");
                    }

                } 
                else if (personMenu.getLabel(personMenu.selected) == "\u7ED3\u5A5A") 
                {                    
                    int targetId = friendMenu.getValue(friendMenu.selected);
                    String[] params = {"" + game.userId, "" + targetId};
                    if (netClient.getState() == 0) {
                        netClient.marry(params);
                    }
                    while (netClient.getState() != 2) {
                        // waiting...
                    }
                    netClient.takeInputStream();
                    int success = netClient.getResult();
                    int code = netClient.getStatus();
                                        
                    if ((success >= 0 && code >= 0) && netClient.getCommand() == 1026) 
                    {
                        marquee.appendText("\u6C42\u5A5A\u6210\u529F");                    
                        // Success through marry sets task step 51; on failure the status is
                        // appended to the text.
                        setStep(51);
                    } 
                    else {                      
                        marquee.appendText("\u6C42\u5A5A\u5931\u8D25//" + netClient.getStatus());
                    }
                }                                
            }

            if ((retValue = mainMenu.takeAction()) == 1) 
            {
                if (mainMenu.getLabel(mainMenu.selected) == "\u67E5\u770B") 
                {                    
                    actionMenu.setVisible(true);
                    mainMenu.setVisible(false);

                } 
                else if (mainMenu.getLabel(mainMenu.selected) == "\u516C\u804A") 
                {                
                    // Target 0, the same form key 9 opens.
                    MessageForm form = new MessageForm("\u5199\u4FE1\u606F", 0, game);
                    game.showDisplayable(form);

                } 
                else if (mainMenu.getLabel(mainMenu.selected) == "\u638C\u63A7\u6240\u6709") 
                {
                    mainMenu.setVisible(false);
                    optionMenu.setVisible(true);
                } 
                else if (mainMenu.getLabel(mainMenu.selected) == "\u9690\u85CF\u83DC\u5355") 
                {
                    mainMenu.setVisible(false);
                    inDialog = false;
                    game.setInputMode(300);
                }
                else if(mainMenu.getLabel(mainMenu.selected) == "\u8FD4\u56DE\u73B0\u5B9E")
                {
                	// Clears StreamUtil.showSplash before switching to screen 1.
                	StreamUtil.showSplash = false;
                	game.switchScreen(1);
                }
            }                
        }
    }

    /**
     * One frame of scene logic in a fixed order: upload, poll replies, force effects off in three
     * events, trans points, scene key handling, then menus. The effectMode override follows
     * receiveMessages, so it wins over the value set there.
     */
    public final void update() 
    {
    	if(!active) return;
    	 	
        // Seeding lastSave here makes the first upload wait 8000 ms; with lastSave at 0 the
        // throttle would pass on the first update.
        if(lastSave == 0) lastSave = System.currentTimeMillis();    
        lastTick = System.currentTimeMillis();
        sendPendingData();                
        receiveMessages();
        if (game.lastEventId == 1009 || game.lastEventId == 1010 || game.lastEventId == 1014) {
            scene.effectMode = 0;
        }            
        handleTransPoint();        
        // The scene applies the current step and game.toolId after any trans-point load in this
        // frame.
        scene.onKeyEvent(game.taskStep, game.toolId);        
        handleMenus();                
    }
    
    /**
     * Draws the scene first and the marquee last, so menus cover the scene and the marquee covers
     * everything.
     */
    public final void paint(Graphics g) 
    {
    	if(!active) return;
    	
    	scene.draw(g);        
        mainMenu.draw(g);
        actionMenu.draw(g);
        if (friendMenu != null) {
            friendMenu.draw(g);
        }
        if (quizMenu != null) {
            quizMenu.draw(g);
        }
        personMenu.draw(g);
        optionMenu.draw(g);        
        marquee.paint(g);                
    }   
    
    /**
     * Loads event eventId at portal portalId from the server, blocking until the reply, and
     * returns true only when the scene loaded without an exception. On success the pending steps
     * and saved cell reset to the spawn point, the step drops to 0, and lastEventId records the
     * event for initScene. On failure those stay as they were.
     */
    public final boolean changeScene(int userId, int eventId, int portalId) 
    {
        boolean success = false;
        String[] params = {"" + userId, "" + eventId, "" + portalId};

        System.out.println("changescene start..." + userId);
        // The old map is released and a collection requested before the load, so both maps are not
        // held at once.
        scene.releaseMap();
        System.gc();
        // A reply already in progress is awaited and taken so that the enterGate reply is the one
        // read below.
        if (netClient.getState() != 0) {
            
            while (netClient.getState() != 2) {
            }
            // eat up data
            netClient.takeInputStream();
        }

        if (netClient.getState() == 0) {
            netClient.enterGate(params);
        }

        while (netClient.getState() != 2) {
            // waiting...
        }               

        int errId = netClient.getResult();
        int retId = netClient.getStatus();
        int command = netClient.getCommand();

        System.out.println("errid=" + errId);
        System.out.println("retid=" + retId);
        System.out.println("eventid=" + command);
        if ((errId >= 0 && retId >= 0) && command == 1020) 
        {
        	try
        	{
	            DataInputStream din = new DataInputStream(netClient.takeInputStream());

	            scene.loadScene(din);
	            // The five gated trans points start closed in every scene. handleTransPoint opens
	            // them while game.ticketBought holds.
	            scene.setTransPointEnabled(22, false);
	            scene.setTransPointEnabled(23, false);
	            scene.setTransPointEnabled(43, false);
	            scene.setTransPointEnabled(44, false);
	            scene.setTransPointEnabled(45, false);

	            // The seventh person item is enabled only in event 1025.
	            if (eventId == 1025) 
	            {
	                personMenu.setItem(6, "\u7ED3\u5A5A", true);
	            } 
	            else {
	                personMenu.setItem(6, "\u7ED3\u5A5A", false);
	            }

	            // Pending steps from the old scene are dropped, and the upload start cell becomes
	            // the spawn cell.
	            scene.actors[0].clearPending();
	            savedCol = scene.actors[0].col;
	            savedRow = scene.actors[0].row;

	            game.lastEventId = eventId;
	            setStep(0);
	            System.out.println(savedCol + "/" + savedRow);

	            // Two scene names get their own fixed text; any other scene gets a shorter one
	            // built with its name.
	            if (scene.sceneName.trim().equals("\u8F66\u7AD9\u5185")) {
	                marquee.appendText("\u6B22\u8FCE\u6765\u5230\u8F66\u7AD9\u5185\uff01\u4E00\u53F7\u901A\u9053\u524D\u5F80\u9633\u5149\u6D77\u6EE9\u3001\u4E8C\u53F7\u901A\u9053\u524D\u5F80\u5EA6\u5047\u6751\u3001\u4E09\u53F7\u901A\u9053\u524D\u5F80\u5927\u5267\u9662\u3001\u56DB\u53F7\u901A\u9053\u524D\u5F80\u673A\u573A!");
	            } 
	            else if (scene.sceneName.trim().equals("\u673A\u573A\u5185")) {
	                marquee.appendText("\u6B22\u8FCE\u6765\u5230\u673A\u573A\u5185\uff01\u4E00\u53F7\u901A\u9053\u524D\u5F80\u97E9\u56FD\u3001\u4E8C\u53F7\u901A\u9053\u524D\u5F80\u6CD5\u56FD\u3001\u4E09\u53F7\u901A\u9053\u524D\u5F80\u57C3\u53CA\uff01");
	            } 
	            else {
	                marquee.appendText("\u6B22\u8FCE\u6765\u5230" + scene.sceneName + "!");
	            }
	            success = true;
	            System.gc();
        	}catch(Exception e){
        		System.out.println("changescene" + e.getMessage());
        	}
        } 
        else {
            netClient.takeInputStream();
            System.out.println("changescene error!");
        }      
        return success;
    }    
}
