/*
 * Starts the app and checks the splash and start menu, help, the payment info form and exit,
 * through the app's screens, forms and commands. Menu entries are chosen by the label the app
 * shows. The waits poll until a screen or display change happens, since the app handles key
 * presses and choices in its own time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 3 and 6: the splash and start menu, help, payment info, exit. */
public class StartMenuTest extends Play
{
    @Test
    public void splashLogosThenStartMenu() throws Exception
    {
        SplashScreen splash = canvas.splashScreen;
        assertNotNull(splash.mologoImage);
        assertFalse("the menu waits for the logos", splash.menu.visible);
        choose("登录");
        // Each label is read with "(off)" added when it is disabled, then joined by spaces, which
        // shows the fourth and fifth entries off.
        String[] labels = new String[splash.menu.count];
        for (int i = 0; i < labels.length; i++)
        {
            labels[i] = splash.menu.getLabel(i) + (splash.menu.items[i].enabled ? "" : "(off)");
        }
        assertEquals("登录 注册 付费 修改密码(off) 系统设置(off) 帮助 返回现实", String.join(" ", labels));
    }

    @Test
    public void helpScrollsAndRightSoftReturns() throws Exception
    {
        choose("帮助");
        await("the help list shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.helpScreen != null && canvas.helpScreen.helpMenu.visible;
            }
        });
        HelpScreen help = canvas.helpScreen;
        assertEquals(15, help.helpMenu.count);
        // Eight DOWNs move the selection from 0 to 8; the 300 ms sleep gives the list time to
        // scroll, leaving scrollTop at 3.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(8, help.helpMenu.selected);
        Thread.sleep(300);
        assertEquals("the list scrolled", 3, help.helpMenu.scrollTop);
        // The right soft key closes help, and helpScreen goes back to null.
        press(SOFT_RIGHT);
        await("the start menu is back", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.helpScreen == null && canvas.splashScreen != null && canvas.splashScreen.menu.visible;
            }
        });
    }

    @Test
    public void paymentInfoShowsItsTextAndGoesBack() throws Exception
    {
        choose("付费");
        Form form = form("付费");
        // The form's first item carries the payment text.
        assertTrue(((StringItem) form.get(0)).getText().contains("4元30天"));
        command(form, "返回");
        await("the start menu is back", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() == canvas;
            }
        });
    }

    @Test
    public void exitPingsWhenLoggedInThenEnds() throws Exception
    {
        enterWorld("alice");
        // The left soft key opens the world's main menu, and entry 3 leads to the menu where the
        // exit label is chosen.
        press(SOFT_LEFT);
        pick(canvas.worldScreen.mainMenu, 3);
        choose("返回现实");
        await("the MIDlet is destroyed", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // The only server command that clears online is 1099, so the exit must have sent it.
        assertFalse("the ping logged the player out", server.user("alice").online);
        assertFalse(canvas.running);
    }
}
