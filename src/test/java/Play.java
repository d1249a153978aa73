import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import gameserver.GameServer;
import tools.OptionList;

/**
 * Runs the MIDlet isotest in MicroEmulator's Headless against a fresh stand-in game server on
 * this machine, pointed at it by the setting, and plays it as a player does: keys through the
 * canvas, forms through their own commands. A second player talks to the server directly.
 */
public abstract class Play
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    GameServer server;
    isotest midlet;
    GameCanvas canvas;

    @Before
    public void launch() throws Exception
    {
        server = new GameServer().start(0);
        System.setProperty("game.server", "localhost:" + server.port());
        tools.StreamUtil.showSplash = true;
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "isotest"});
        await("the MIDlet starts", new Callable<Boolean>()
        {
            public Boolean call()
            {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m != before && m instanceof isotest && ((isotest) m).canvas != null;
            }
        });
        midlet = (isotest) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    @After
    public void end()
    {
        canvas.stopGame();
        server.stop();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        await(what, 30000, condition);
    }

    static void await(String what, long millis, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call())
        {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses each key and holds it until the frame loop has taken it, then releases it. */
    void press(int... keys) throws Exception
    {
        for (final int key : keys)
        {
            canvas.keyPressed(key);
            await("key " + key + " is taken", new Callable<Boolean>()
            {
                public Boolean call() throws Exception
                {
                    // a poll disarms the key; a screen change resets the timer
                    return !(Boolean) field(canvas.keyInput, "armed") || !(Boolean) field(canvas.keyInput, "timing");
                }
            });
            canvas.keyReleased(key);
            Thread.sleep(150);
        }
    }

    /** Moves the list's selection to the entry with this label and chooses it. */
    void pick(OptionList list, String label) throws Exception
    {
        int target = -1;
        for (int i = 0; i < list.count; i++)
        {
            target = list.getLabel(i).equals(label) ? i : target;
        }
        assertTrue("no entry " + label, target >= 0);
        pick(list, target);
    }

    /** Moves the list's selection to this entry (the scene's menus by place) and chooses it. */
    void pick(final OptionList list, int target) throws Exception
    {
        await("the list shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return list.visible;
            }
        });
        while (list.selected != target)
        {
            press(list.selected < target ? DOWN : UP);
        }
        press(FIRE);
    }

    Displayable current()
    {
        return midlet.display.getCurrent();
    }

    /** Waits for the start menu, then chooses the entry with this label. */
    void choose(String label) throws Exception
    {
        await("the start menu shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.splashScreen != null && canvas.splashScreen.menu != null
                        && canvas.splashScreen.menu.visible && current() == canvas;
            }
        });
        pick(canvas.splashScreen.menu, label);
    }

    Form form(final String title) throws Exception
    {
        await("the form " + title + " shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() instanceof Form && ((Form) current()).getTitle().equals(title);
            }
        });
        return (Form) current();
    }

    /** Registers name on the server (password "pw") unless it is there, logs in from the start menu and waits for the plaza. */
    void enterWorld(String name) throws Exception
    {
        if (server.user(name) == null)
        {
            register(name);
        }
        choose("登录");
        Form login = form("登录");
        type(login, 0, name);
        type(login, 1, "pw");
        command(login, "确定");
        awaitScene(1009);
    }

    void awaitScene(final int sceneId) throws Exception
    {
        await("scene " + sceneId + " is entered", new Callable<Boolean>()
        {
            public Boolean call()
            {
                SceneController world = canvas.worldScreen;
                return world != null && world.scene != null && world.scene.sceneId == sceneId
                        && current() == canvas && canvas.loadingScreen == null;
            }
        });
    }

    Piece hero()
    {
        return canvas.worldScreen.scene.actors[0];
    }

    void assertAt(int col, int row)
    {
        assertEquals("column", col, hero().col);
        assertEquals("row", row, hero().row);
    }

    String marquee() throws Exception
    {
        return (String) field(canvas.worldScreen.marquee, "text");
    }

    void awaitMarquee(final String text) throws Exception
    {
        await("the marquee shows " + text, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return canvas.worldScreen != null && marquee() != null && marquee().contains(text);
            }
        });
    }

    /**
     * Waits until the path upload (every 8 s while no menu is open) is done and the next one is
     * 4 s away: a request of the scene waits for one already in flight and then takes its reply
     * for its own, so a player's request goes out alone.
     */
    void awaitIdleNetwork() throws Exception
    {
        await("the network is idle", new Callable<Boolean>()
        {
            public Boolean call()
            {
                long since = System.currentTimeMillis() - canvas.worldScreen.lastSave;
                return canvas.netClient.getState() == 0 && (canvas.worldScreen.inDialog || since > 2500 && since < 4000);
            }
        });
    }

    /**
     * Talks to the NPC beside the hero and waits for the reply; a delivery that the talk starts
     * at random (one in a hundred) is called off, so that it takes no later talk.
     */
    void talk(final String reply) throws Exception
    {
        awaitIdleNetwork();
        press(FIRE);
        await("the NPC answers " + reply, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return canvas.keyInput.timeout == 300 && canvas.loadingScreen == null && marquee().contains(reply);
            }
        });
        canvas.deliveryState = 0;
    }

    static Object field(Object owner, String name) throws Exception
    {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Chooses the displayable's command with this label, as its soft key does. */
    static void command(Displayable d, String label) throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d))
        {
            if (((Command) c).getLabel().equals(label))
            {
                ((CommandListener) d).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void type(Form form, int item, String text)
    {
        ((TextField) form.get(item)).setString(text);
    }

    /** A second client: sends one request and returns the reply's body; status holds its status. */
    DataInputStream post(int command, int session, String fields) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(fields);
        return post(command, session, bytes.toByteArray());
    }

    int status;

    DataInputStream post(int command, int session, byte[] body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/Familiar").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeInt(command);
        out.writeInt(session);
        out.write(body);
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        in.readInt();
        in.readInt();
        status = in.readByte();
        return in;
    }

    void register(String name) throws Exception
    {
        post(1002, 0, "name=" + name + "&pwd=pw&nick=" + name.toUpperCase() + "&gender=1");
        assertEquals("registered " + name, 1, status);
    }

    /** Registers and logs in another player, who enters the plaza; returns the player's id. */
    int otherPlayer(String name) throws Exception
    {
        register(name);
        post(1001, 0, "name=" + name + "&pwd=pw");
        int id = server.user(name).id;
        post(1020, id, "scene-id=1009&gate-id=4");
        return id;
    }
}
