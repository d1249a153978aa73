/*
 * Plays the item screens reached from the world: the shop, selling, the player's own items and a
 * gift to a friend. Each test seeds the server's user record, walks the hero to the screen and
 * waits for the menu screen's item list. It then picks an entry and an option, sets an amount by
 * key presses and waits for the success banner. Finally it compares the client's and the server's
 * money and item counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;

import tools.NumberSpinner;
import tools.OptionList;

/** Jobs 16 to 19: shop, sell, own items and gifts. */
public class ItemsTest extends Play
{
    ItemList awaitItems() throws Exception
    {
        await("the item list shows", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The Boolean cast is needed because field returns Object; the list counts as
                // ready only once the panel is active and has a selected item.
                return canvas.menuScreen != null && current() == canvas && (Boolean) field(canvas.menuScreen, "active")
                        && field(canvas.menuScreen, "selectedItem") != null;
            }
        });
        return (ItemList) field(canvas.menuScreen, "selectedItem");
    }

    /** Opens the item menu on this entry and chooses the menu's entry at this place. */
    void menu(ItemList list, int item, int entry) throws Exception
    {
        pick(list, item);
        pick((OptionList) field(canvas.menuScreen, "menu"), entry);
    }

    /** Raises the amount box by this many steps and confirms it. */
    void amount(int steps) throws Exception
    {
        for (int i = 0; i < steps; i++)
        {
            press(UP);
        }
        press(FIRE);
    }

    void awaitDone() throws Exception
    {
        await("the request is done", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The request counts as done once no loading screen remains and the banner's text
                // is the success string.
                return canvas.loadingScreen == null && "操作成功".equals(field(field(canvas.menuScreen, "banner"), "text"));
            }
        });
    }

    @Test
    public void shopBoundsTheAmountByMoneyAndBuyingLowersIt() throws Exception
    {
        enterWorld("alice");
        press(RIGHT, RIGHT, UP, UP);
        // Waiting for an idle network before FIRE keeps the shop's request from being answered
        // with a path upload's reply.
        awaitIdleNetwork();
        press(FIRE);
        ItemList list = awaitItems();
        assertEquals(500, field(canvas.menuScreen, "money"));
        assertEquals(11, list.count);
        assertEquals("Basket 3", list.getLabel(8));
        menu(list, 8, 0);
        NumberSpinner box = (NumberSpinner) field(canvas.menuScreen, "amountBox");
        assertEquals("500 buys five at 90", 5, field(box, "max"));
        // Seven steps go past the box's maximum of five, so five are bought: 5 × 90 = 450, which
        // leaves 50 of the 500.
        amount(7);
        awaitDone();
        assertEquals(50, field(canvas.menuScreen, "money"));
        assertEquals(50, server.user("alice").money);
        assertEquals(Integer.valueOf(5), server.user("alice").items.get(281));
    }

    @Test
    public void sellingTakesTheAmountFromTheItem() throws Exception
    {
        register("alice");
        // Seeded before login so that the client's list includes the three items.
        server.user("alice").items.put(290, 3);
        enterWorld("alice");
        press(RIGHT, RIGHT, RIGHT, RIGHT, UP, UP);
        awaitIdleNetwork();
        press(FIRE);
        ItemList list = awaitItems();
        assertEquals("the price is halved", 5, list.cost());
        menu(list, 0, 0);
        // Two steps sell two of the three items at the halved price of 5: money becomes 500 + 2 ×
        // 5 = 510, and one item is left.
        amount(2);
        awaitDone();
        assertEquals(1, list.amount());
        assertEquals(Integer.valueOf(1), server.user("alice").items.get(290));
        assertEquals(510, server.user("alice").money);
    }

    @Test
    public void ownItemsEquipAToolUseAnItemAndShowItsImage() throws Exception
    {
        register("alice");
        server.user("alice").items.put(273, 1);
        server.user("alice").items.put(290, 2);
        enterWorld("alice");
        press(UP, UP);
        awaitIdleNetwork();
        press(FIRE);
        ItemList list = awaitItems();
        // Entry 0 of the first item's menu equips it as the tool; entry 1 of the second item's
        // menu uses one of the two; entry 2 shows its image.
        menu(list, 0, 0);
        assertEquals("the rod is the tool", 273, canvas.toolId);
        menu(list, 1, 1);
        awaitDone();
        assertEquals(5, server.user("alice").charm);
        assertEquals(1, list.amountAt(1));
        menu(list, 1, 2);
        await("the image shows", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return field(canvas.menuScreen, "itemImage") != null;
            }
        });

        // Shows, hides and shows again a fresh panel of kind 3, to check that the banner is
        // cleared when the panel becomes active again.
        ItemMenuPanel again = new ItemMenuPanel(canvas, (byte) 3);
        again.setActive(true);
        again.setActive(false);
        again.setActive(true);
        assertNull("shown again, it lists the items", field(again, "banner"));
    }

    @Test
    public void giftGoesToTheFriend() throws Exception
    {
        register("alice");
        int bob = otherPlayer("bob");
        // The friendship is set on the server directly, so bob is the only entry of alice's friend
        // list.
        server.user("alice").friends.add(bob);
        server.user("alice").items.put(290, 2);
        enterWorld("alice");
        press(SOFT_LEFT);
        pick(canvas.worldScreen.mainMenu, 0);
        awaitIdleNetwork();
        pick(canvas.worldScreen.actionMenu, 3);
        await("the friends show", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.worldScreen.friendMenu != null && canvas.worldScreen.friendMenu.visible;
            }
        });
        pick(canvas.worldScreen.friendMenu, 0);
        pick(canvas.worldScreen.personMenu, 2);
        ItemList list = awaitItems();
        menu(list, 0, 0);
        // One step gives one of alice's two items: bob ends with one and alice keeps one.
        amount(1);
        awaitDone();
        assertEquals(Integer.valueOf(1), server.user("bob").items.get(290));
        assertEquals(Integer.valueOf(1), server.user("alice").items.get(290));
    }
}
