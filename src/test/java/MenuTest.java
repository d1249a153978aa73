/*
 * Opens the world's menus as a player does and checks what each entry does on both ends: the main
 * menu's views, chat and options, the person menu's acts on another player, marriage in the chapel
 * scene, and the number keys that jump to these screens. A second player, bob, registers, enters
 * scenes and sends messages through direct posts, and the server's per-user message log shows what
 * bob receives. Entries are chosen by place, and each choice that sends a request is preceded by
 * awaitIdleNetwork so that it goes out alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import gameserver.GameServer;
import tools.OptionList;

/** Jobs 11, 12 and 13: the main menu, the person menu and the shortcut keys. */
public class MenuTest extends Play
{
    SceneController world()
    {
        return canvas.worldScreen;
    }

    void awaitShown(final OptionList list) throws Exception
    {
        await("the list shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return list != null && list.visible;
            }
        });
    }

    /** Waits until the user's last logged message has this text, and returns it. */
    GameServer.Message awaitLog(final GameServer.User user, final String text) throws Exception
    {
        await(user.name + " receives " + text, new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Synchronizing on server keeps the size check and the read of the last entry from
                // interleaving with other code that locks server.
                synchronized (server)
                {
                    return user.log.size() > 0 && user.log.get(user.log.size() - 1).text.equals(text);
                }
            }
        });
        return user.log.get(user.log.size() - 1);
    }

    /** Opens the list of the action menu's entry (3 friends, 4 strangers) and chooses its first player. */
    void choosePlayer(int entry) throws Exception
    {
        awaitIdleNetwork();
        pick(world().actionMenu, entry);
        await("the player list shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return world().friendMenu != null && world().friendMenu.visible;
            }
        });
        // The list's first entry is chosen, so the caller must make sure the wanted player is
        // listed first.
        pick(world().friendMenu, 0);
        awaitShown(world().personMenu);
    }

    void awaitStrangerListed(final int id) throws Exception
    {
        await("the other player is listed", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Actor 0 is the hero, so bob's id in slot 1 means bob is listed in the scene.
                return world().scene.actors[1].counter == id;
            }
        });
    }

    @Test
    public void mainMenuViewsChatsAndControls() throws Exception
    {
        enterWorld("alice");
        int bob = otherPlayer("bob");
        // bob posts a message addressed to alice's id, so the message log opened below has an
        // entry from him.
        post(1007, bob, "dest=" + server.user("alice").id + "&message-content=hi alice&message-type=1");
        press(SOFT_LEFT);
        awaitShown(world().mainMenu);
        assertTrue(world().inDialog);
        pick(world().mainMenu, 0);
        awaitShown(world().actionMenu);
        assertEquals(6, world().actionMenu.count);
        awaitIdleNetwork();
        pick(world().actionMenu, 2);
        await("the message log shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return world().friendMenu != null && world().friendMenu.visible;
            }
        });
        // The log lists two entries, and bob's message is the first.
        assertEquals("the message log", 2, world().friendMenu.count);
        assertEquals(bob, world().friendMenu.getValue(0));
        assertTrue(world().friendMenu.getLabel(0).endsWith("hi alice"));
        pick(world().friendMenu, 1);
        pick(world().actionMenu, 5);
        pick(world().mainMenu, 1);

        await("the chat form shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() instanceof MessageForm;
            }
        });
        Form chat = (Form) current();
        ((ChoiceGroup) chat.get(1)).setSelectedIndex(1, true);
        type(chat, 0, "hi all");
        command(chat, "确定");
        assertEquals("global", 3, awaitLog(server.user("bob"), "hi all").type);

        pick(world().mainMenu, 2);
        awaitShown(world().optionMenu);
        // Entry 0 shows nicknames on the client only, so no network wait precedes it; entries 1
        // and 2 turn message kinds off on both the server and the client, so each waits first.
        pick(world().optionMenu, 0);
        await("nicknames show", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return world().scene.paused;
            }
        });
        awaitIdleNetwork();
        pick(world().optionMenu, 1);
        await("global messages are off", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !server.user("alice").globalOn && !world().globalMsgOn;
            }
        });
        awaitIdleNetwork();
        pick(world().optionMenu, 2);
        await("scene messages are off", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !server.user("alice").sceneOn && !world().sceneMsgOn;
            }
        });
        pick(world().optionMenu, 3);
        awaitShown(world().mainMenu);
        pick(world().mainMenu, 0);
        pick(world().actionMenu, 0);
        await("the own items show", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.menuScreen != null && current() == canvas;
            }
        });
    }

    @Test
    public void personMenuActsOnTheChosenPlayer() throws Exception
    {
        enterWorld("alice");
        int bob = otherPlayer("bob");
        // choosePlayer takes the list's first entry, so bob must be in the scene before the
        // stranger list opens.
        awaitStrangerListed(bob);
        press(SOFT_LEFT);
        pick(world().mainMenu, 0);
        choosePlayer(4);
        // Outside the chapel the marriage entry 6 is disabled, and entry 4 stays disabled while
        // bob is no friend; after entry 3 makes him one, entry 4 is enabled.
        assertFalse("marriage waits for the chapel", world().personMenu.items[6].enabled);
        assertFalse(world().personMenu.items[4].enabled);
        awaitIdleNetwork();
        pick(world().personMenu, 3);
        await("bob is a friend", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return server.user("alice").friends.contains(server.user("bob").id);
            }
        });
        awaitIdleNetwork();
        // Entry 5 sends bob an invitation, which shows as the last message in his log.
        pick(world().personMenu, 5);
        awaitLog(server.user("bob"), "Come and visit my home!");
        pick(world().personMenu, 1);
        await("the private chat form shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() instanceof MessageForm;
            }
        });
        Form chat = (Form) current();
        // A private chat form holds only the text field, with no range choice.
        assertEquals("no range to choose", 1, chat.size());
        type(chat, 0, "psst");
        command(chat, "确定");
        assertEquals("private", 1, awaitLog(server.user("bob"), "psst").type);

        pick(world().personMenu, 7);
        pick(world().friendMenu, 1);
        // Entry 3 of the action menu opens the friend list, where bob is now the first entry.
        choosePlayer(3);
        assertTrue(world().personMenu.items[4].enabled);
        awaitIdleNetwork();
        pick(world().personMenu, 4);
        await("bob is no friend", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return server.user("alice").friends.isEmpty();
            }
        });
        pick(world().personMenu, 0);
        await("bob's profile shows", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return canvas.infoScreen != null && current() == canvas && field(canvas.infoScreen, "rows") != null;
            }
        });
        // The profile's first row is the nickname, which register stores upper-cased.
        Object nickname = ((Object[]) field(canvas.infoScreen, "rows"))[0];
        assertEquals("BOB", field(nickname, "text"));
    }

    @Test
    public void marriageInTheChapel() throws Exception
    {
        enterWorld("alice");
        int bob = otherPlayer("bob");
        // The walk from the plaza ends in the chapel, scene 1025; bob is then posted into the same
        // scene through gate 7, so that he is listed there.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, RIGHT);
        awaitScene(1025);
        post(1020, bob, "scene-id=1025&gate-id=7");
        awaitStrangerListed(bob);
        press(SOFT_LEFT);
        pick(world().mainMenu, 0);
        choosePlayer(4);
        assertTrue(world().personMenu.items[6].enabled);
        awaitIdleNetwork();
        pick(world().personMenu, 6);
        await("they are married", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Marriage sets both spouses and moves the task step to 51; the assertion below
                // checks the link from bob's side.
                return server.user("alice").spouse == server.user("bob").id && canvas.taskStep == 51;
            }
        });
        assertEquals(server.user("alice").id, server.user("bob").spouse);
    }

    @Test
    public void shortcutKeys() throws Exception
    {
        enterWorld("alice");
        press('9');
        await("the chat form shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() instanceof MessageForm;
            }
        });
        // Opened by key 9, the chat form carries the range choice, unlike the private one.
        assertEquals("a range to choose", 2, ((Form) current()).size());
        command(current(), "返回");
        press('1');
        // Checked without waiting, so key 1 must toggle nicknames before press returns.
        assertTrue("nicknames show", world().scene.paused);
        press('#');
        assertTrue(world().optionMenu.visible && world().inDialog);
        press(SOFT_RIGHT);
        assertFalse(world().optionMenu.visible || world().inDialog);
        press('3');
        await("the own profile shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.infoScreen != null && current() == canvas;
            }
        });
        press(SOFT_RIGHT);
        awaitScene(1009);
    }
}
