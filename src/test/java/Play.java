import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

/**
 * Runs the MIDlet isotest in MicroEmulator's Headless against a fresh stand-in game server on
 * this machine, and plays it as a player does: keys through the canvas, forms through their
 * own commands.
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
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses a key and holds it until the frame loop has taken it, then releases it. */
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

    Displayable current()
    {
        return midlet.display.getCurrent();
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
}
