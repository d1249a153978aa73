/*
 * Drives the MIDlet's registration and login forms through their text fields and commands, then
 * checks the message each form shows in its ticker and the user record the server keeps. The
 * helpers read private state by reflection: the start screen's notice text, and the form's request
 * thread, whose end marks a handled reply. One test holds the server's monitor with stall, so that
 * a confirm press meets a busy server while an earlier game request is still in flight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 4 and 5: register and log in, with the form's rules. */
public class AccountTest extends Play
{
    /**
     * Shared by two validation cases, a name with a space and an empty name, and by the login form
     * when its name field is empty.
     */
    static final String NAME_RULE = "\"用户名\"必须是6到10位的字母或者数字。";

    String ticker(Form form)
    {
        return form.getTicker() == null ? null : form.getTicker().getString();
    }

    Object notice() throws Exception
    {
        return field(canvas.splashScreen.notice, "text");
    }

    /** Waits until the form has handled the reply to its request. */
    void awaitAnswer(final Form form) throws Exception
    {
        await("the reply is handled", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The reply counts as handled once the field is null or the thread it holds has
                // finished, so the ticker can be read without racing the reply.
                Thread request = (Thread) field(form, "request");
                return request == null || !request.isAlive();
            }
        });
    }

    /** Holds the server from now on for this long, as a slow one answers; returns its thread. */
    Thread stall(final long millis) throws Exception
    {
        // Counted down only from inside the synchronized block, so when stall returns the server's
        // monitor is already held and any code locking server waits for the sleep to end.
        final CountDownLatch held = new CountDownLatch(1);
        Thread t = new Thread()
        {
            public void run()
            {
                synchronized (server)
                {
                    held.countDown();
                    try
                    {
                        Thread.sleep(millis);
                    }
                    catch (InterruptedException e)
                    {
                        // let go
                    }
                }
            }
        };
        t.start();
        held.await();
        return t;
    }

    @Test
    public void registerShowsSuccessThenATakenNameOnTheForm() throws Exception
    {
        choose("注册");
        Form form = form("注册");
        // Items 0 to 4 are name, nickname, the gender choice, password and its repeat; choosing
        // index 0 is what the gender assertion below expects.
        type(form, 0, "alice");
        type(form, 1, "Alice");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        type(form, 3, "pw");
        type(form, 4, "pw");
        command(form, "确定");
        await("注册成功! shows on the start menu", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return current() == canvas && "注册成功!".equals(notice());
            }
        });
        assertEquals("Alice", server.user("alice").nick);
        assertEquals(0, server.user("alice").gender);

        // Same name with another nickname and password, so the ticker must show the server's
        // refusal of the taken name.
        choose("注册");
        form = form("注册");
        type(form, 0, "alice");
        type(form, 1, "Other");
        type(form, 3, "pw2");
        type(form, 4, "pw2");
        command(form, "确定");
        // The refusal arrives through the request thread, so reading the ticker before that thread
        // ends would race the reply.
        awaitAnswer(form);
        assertEquals("该用户名已被注册!", ticker(form));
        final Form shown = form;
        await("the form shows again", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() == shown;
            }
        });
    }

    @Test
    public void formRulesStopBeforeTheServer() throws Exception
    {
        choose("注册");
        Form form = form("注册");
        // Each row holds name, nickname, password, repeat and the expected ticker; the same form
        // is reused, so every row overwrites all four text fields and keeps the gender choice.
        String[][] cases = {
            {"al ice", "Alice", "pw", "pw", NAME_RULE},
            {"", "Alice", "pw", "pw", NAME_RULE},
            {"alice", " ", "pw", "pw", "\"昵称\"必须是6到10位的字母、数字或者中文。"},
            {"alice", "Alice", "", "", "\"密码\"必须是6到10位的字母或者数字。"},
            {"alice", "Alice", "pw", "pw2", "两次输入的密码不同，请重新输入。"} };
        for (String[] c : cases)
        {
            type(form, 0, c[0]);
            type(form, 1, c[1]);
            type(form, 3, c[2]);
            type(form, 4, c[3]);
            command(form, "确定");
            // Read right after the command with no wait, so the form must check these rules
            // synchronously in its command handler.
            assertEquals(c[4], ticker(form));
        }
        assertEquals("nothing reached the server", null, server.user("alice"));
    }

    @Test
    public void loginChecksSavesUpdatesAndEntersTheWorld() throws Exception
    {
        register("alice");
        choose("登录");
        Form form = form("登录");
        type(form, 0, "");
        command(form, "确定");
        assertEquals(NAME_RULE, ticker(form));
        type(form, 0, "alice");
        type(form, 1, "wrong");
        command(form, "确定");
        // Unlike the empty name, a wrong password is decided by the server, so the reply is
        // awaited before the ticker is read.
        awaitAnswer(form);
        assertEquals("Wrong user name or password.", ticker(form));
        type(form, 1, "pw");
        // a slow server, and a request of the game's in flight when the player confirms
        Thread slow = stall(5000);
        canvas.netClient.sendLogout(new String[] {"0"});
        // Half of the 5000 ms hold passes here, so the logout request is still blocked when the
        // login is confirmed.
        Thread.sleep(2500);
        command(form, "确定");
        // About 2500 ms of the hold remain, so the command returned without waiting for the reply;
        // the scene wait below covers the rest of the hold.
        assertTrue("the press is over while the reply is awaited", slow.isAlive());
        awaitScene(1009);
        assertEquals("ALICE", canvas.nickname);

        long saved = Long.parseLong(new GameDataStore(canvas).loadString("time"));
        assertTrue("the update's time is kept", saved > System.currentTimeMillis() - 60000);
        RecordStore images = RecordStore.openRecordStore("image", false);
        assertEquals("the update stored its images", 14, images.getNumRecords());
        images.closeRecordStore();

        press(SOFT_LEFT);
        pick(canvas.worldScreen.mainMenu, 3);
        choose("登录");
        form = form("登录");
        assertEquals("alice", ((TextField) form.get(0)).getString());
        assertEquals("pw", ((TextField) form.get(1)).getString());
    }
}
