/*
 * Drives the client through its profile screen, checking the player's rows, the worn-item images,
 * scrolling, showing the screen again and the way back to the scene. It then checks equip mode,
 * where each pick is seen first in the client's slots and then in the player record that the game
 * server keeps. The helpers read the profile screen's fields through Play's field lookup. They
 * poll with await until the screen or a slot reaches the wanted state, so every assertion comes
 * after the app has handled the key or the reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 14 and 15: the profile and the equip mode. */
public class ProfileTest extends Play
{
    void awaitProfile() throws Exception
    {
        await("the profile shows", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // All three must hold: a screen object alone does not count until the canvas is
                // the current display and the screen's active flag is set.
                return canvas.infoScreen != null && current() == canvas && (Boolean) field(canvas.infoScreen, "active");
            }
        });
    }

    String row(int i) throws Exception
    {
        return (String) field(((Object[]) field(canvas.infoScreen, "rows"))[i], "text");
    }

    int rowTop(int i) throws Exception
    {
        // Gives the y of row i; the scroll check compares row 0's y before and after the key
        // presses.
        return (Integer) field(((Object[]) field(canvas.infoScreen, "rows"))[i], "y");
    }

    void awaitSlot(final EquipSlots slots, final int slot, final int id) throws Exception
    {
        await("slot " + slot + " holds " + id, new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Polled rather than asserted once, since the slot changes only after the pick has
                // been handled.
                return slots.getItemId(slot) == id;
            }
        });
    }

    @Test
    public void profileShowsThePlayerAndScrolls() throws Exception
    {
        // Charm and the hat in slot 1 are set on the server's record before entering the world, so
        // the profile that the client loads shows them.
        register("alice");
        server.user("alice").charm = 7;
        server.user("alice").equipped[1] = 301;
        enterWorld("alice");
        // The RIGHT step moves the hero from (4, 5), where enterWorld leaves it, to (5, 5), the
        // cell checked again at the end.
        press(RIGHT);
        press('3');
        awaitProfile();
        assertEquals("ALICE", row(0));
        assertEquals("帅哥", row(1));
        // Newcomer is the server's text for level 0, 500 is its START_MONEY and 7 is the charm set
        // above.
        assertEquals("Newcomer", row(2));
        assertEquals("500 贝加", row(3));
        assertEquals("7 点", row(4));
        assertEquals("", row(5));
        // Index 1 holds the hat, id 301, worn in the server's slot 1.
        Image[] worn = (Image[]) field(field(canvas.infoScreen, "equipSlots"), "images");
        assertNotNull("the hat", worn[1]);
        assertNotNull("the body", worn[4]);
        // Two DOWNs move row 0 up the screen and two UPs bring it back to the same y, so scrolling
        // is undone step for step.
        int top = rowTop(0);
        press(DOWN, DOWN);
        assertTrue("scrolled down", rowTop(0) < top);
        press(UP, UP);
        assertEquals(top, rowTop(0));

        // A second screen that is shown, hidden and shown again must start over, with no banner
        // and the rows loaded again, the money in row 3.
        ProfileScreen again = new ProfileScreen(canvas, (byte) 1);
        again.setShown(true);
        again.setShown(false);
        again.setShown(true);
        assertNull("shown again, it loads", field(again, "banner"));
        assertEquals("500 贝加", field(((Object[]) field(again, "rows"))[3], "text"));
        // The right soft key leaves the profile for scene 1009, with the hero where it stood.
        press(SOFT_RIGHT);
        awaitScene(1009);
        assertAt(5, 5);
    }

    @Test
    public void equipModeEquipsUnequipsAndConfirms() throws Exception
    {
        enterWorld("alice");
        press(LEFT, LEFT, UP, UP);
        awaitIdleNetwork();
        press(FIRE);
        awaitProfile();
        await("the wardrobe shows", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return field(canvas.infoScreen, "list") != null;
            }
        });
        ItemList list = (ItemList) field(canvas.infoScreen, "list");
        EquipSlots slots = (EquipSlots) field(canvas.infoScreen, "equipSlots");
        // There are seven entries: confirm at 0, the take-all-off entry at 1, the server's
        // wearables 301 to 304 in its order at 2 to 5, and back at 6.
        assertEquals(7, list.count);
        assertEquals("Hat", list.getLabel(2));
        assertFalse("nothing to confirm yet", list.items[0].enabled);

        // The hat (301, category 1) goes to slot 1 and the suit (304, category 4) to slot 0, since
        // the server accepts a wearable only in slot category % 4, and 4 % 4 is 0.
        pick(list, 2);
        pick(list, 5);
        awaitSlot(slots, 0, 304);
        assertEquals(301, slots.getItemId(1));
        assertFalse("a worn item is not listed as free", list.items[2].enabled);
        // Confirming sends the outfit, so the server record must show 304 and 301 in slots 0 and
        // 1, with the other two slots empty.
        pick(list, 0);
        await("the outfit reaches the server", new Callable<Boolean>()
        {
            public Boolean call()
            {
                int[] worn = server.user("alice").equipped;
                return worn[0] == 304 && worn[1] == 301 && worn[2] == 0 && worn[3] == 0;
            }
        });

        // Entry 1 empties the worn slots, which makes the hat and the suit selectable in the list
        // again.
        pick(list, 1);
        awaitSlot(slots, 1, 0);
        assertTrue(list.items[2].enabled && list.items[5].enabled);
        pick(list, 0);
        await("the bare outfit reaches the server", new Callable<Boolean>()
        {
            public Boolean call()
            {
                int[] worn = server.user("alice").equipped;
                return worn[0] == 0 && worn[1] == 0;
            }
        });
        // The back entry at index 6 returns to scene 1009.
        pick(list, 6);
        awaitScene(1009);
    }
}
