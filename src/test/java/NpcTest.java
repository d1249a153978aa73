/*
 * Walks the hero to NPCs in the plaza and the workshop and checks their replies in the marquee,
 * the task steps they start and the money the server pays. talk waits for an idle network, presses
 * FIRE and awaits the reply. The task tests then await the step on both the canvas and the hero's
 * type. Entering the workshop leaves 480 money, which the task tests use as their base.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 9: the NPCs, their tickets, upgrade, tasks and the delivery. */
public class NpcTest extends Play
{
    /** Buys a ticket from NPC 7 and goes through gate 22 into the workshop, at (9, 1). */
    void enterWorkshop() throws Exception
    {
        enterWorld("alice");
        press(LEFT, DOWN);
        talk("Here is your ticket");
        press(UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        awaitScene(1005);
    }

    void awaitStep(final int step) throws Exception
    {
        await("step " + step, new Callable<Boolean>()
        {
            public Boolean call()
            {
                // A task step shows in both the canvas's taskStep and the hero's type, so waiting
                // on both confirms the hero has switched.
                return canvas.taskStep == step && hero().type == step;
            }
        });
    }

    @Test
    public void plainLinesCycleAndTheTrainerUpgrades() throws Exception
    {
        enterWorld("alice");
        press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
        talk("Old man");
        assertTrue(marquee().contains("The workshop lies east."));
        // Each further talk to the same NPC shows the next line of its text.
        talk("Have you met the clerk?");
        talk("Nice weather today.");

        press(LEFT, LEFT, UP);
        talk("Trainer");
        assertEquals("ALICE Lv1", canvas.nickname);
        assertEquals("ALICE Lv1", hero().label);
        // The upgrade costs 100, taking money from 500 to 400, and adds the level to the nickname
        // and to the hero's label.
        assertEquals(400, server.user("alice").money);
    }

    @Test
    public void deliveryTaskRewardsAtItsNpc() throws Exception
    {
        enterWorld("alice");
        // the state a delivery to NPC 5 starts with, which a talk opens at random
        canvas.deliveryState = 99;
        canvas.deliveryTarget = 5;
        press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
        talk("Flower");
        // Talking to the target NPC ends the delivery, and the server adds one item 290.
        assertEquals(0, canvas.deliveryState);
        assertEquals(Integer.valueOf(1), server.user("alice").items.get(290));
    }

    @Test
    public void gardenerTaskThenTheGatekeepersTicket() throws Exception
    {
        enterWorkshop();
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, DOWN);
        talk("Clear the two weed patches for me.");
        awaitStep(10);
        press(UP, RIGHT, FIRE);
        // Clearing the first patch empties its cell in map layer 1, but canProceed(10) stays false
        // until the second patch is cleared.
        assertEquals(0, canvas.worldScreen.scene.mapLayers[1][3][2]);
        assertFalse(canvas.worldScreen.scene.canProceed(10));
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertTrue(canvas.worldScreen.scene.canProceed(10));
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN);
        talk("Thank you!");
        awaitStep(0);
        // 480 after the workshop ticket plus a reward of 10 gives 490.
        assertEquals(490, server.user("alice").money);

        press(RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN);
        talk("Here is your ticket, the west gate is open.");
        press(UP, UP, UP, UP, UP, UP, UP, LEFT, LEFT);
        awaitScene(1025);
    }

    @Test
    public void fishingNeedsARodAndPaysForTheCatch() throws Exception
    {
        enterWorkshop();
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        talk("Fisher");
        // With no tool set, the fisher's talk starts no task; setToolId(273) gives the rod
        // directly instead of buying it.
        assertEquals("no rod, no task", 0, canvas.taskStep);
        canvas.setToolId(273);
        talk("Fish from the shore.");
        awaitStep(11);
        press(LEFT, LEFT, LEFT, DOWN, FIRE);
        awaitStep(12);
        // A bite can take long, so this wait allows 60 s instead of the default 30 s.
        await("a fish bites", 60000, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.worldScreen.scene.score > 0;
            }
        });
        press(FIRE);
        awaitStep(11);
        int score = canvas.worldScreen.scene.score;
        press(UP, RIGHT, RIGHT, RIGHT);
        talk("Fine fish!");
        awaitStep(0);
        assertEquals(0, canvas.worldScreen.scene.score);
        // The reward is 10 per point of score: a score of 3 gives 480 + 30 = 510.
        assertEquals(480 + score * 10, server.user("alice").money);
    }

    @Test
    public void cartsLoadByTheBasketAndAreHandedIn() throws Exception
    {
        enterWorkshop();
        canvas.setToolId(281);
        press(LEFT, LEFT, LEFT, LEFT, DOWN, DOWN);
        talk("Load the carts with your basket.");
        awaitStep(13);
        assertEquals(8, canvas.worldScreen.scene.capacity);
        press(LEFT, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, FIRE);
        press(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(3, canvas.worldScreen.scene.carried);
        // The two loads carry 3 and set the bonus to 9; handing in pays bonus × 10, so 480 + 90 =
        // 570.
        assertEquals(9, canvas.worldScreen.scene.bonus);
        assertEquals("the carts are gone", 0, canvas.worldScreen.scene.mapLayers[1][5][7]);
        press(UP, UP);
        talk("Well loaded!");
        assertEquals(0, canvas.worldScreen.scene.bonus);
        assertEquals(480 + 90, server.user("alice").money);
    }

    @Test
    public void catcherWaitsForACatchAndHandsItIn() throws Exception
    {
        enterWorkshop();
        canvas.setToolId(276);
        press(LEFT, DOWN, DOWN);
        talk("Set your catcher on the ground.");
        awaitStep(14);
        // The set catcher shows as tile 9 in map layer 1 and turns to tile 6 once something is
        // caught, which may take up to 120 s.
        assertEquals("the catcher is set", 9, canvas.worldScreen.scene.mapLayers[1][8][3]);
        await("something is caught", 120000, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.worldScreen.scene.coins > 0;
            }
        });
        assertEquals(6, canvas.worldScreen.scene.mapLayers[1][8][3]);
        talk("Good catch!");
        assertEquals(0, canvas.worldScreen.scene.coins);
        int paid = server.user("alice").money - 480;
        // Only multiples of 20 pass, since the catcher can catch more than once before the
        // hand-in.
        assertTrue("20 a catch, and the catcher stays set: " + paid, paid > 0 && paid % 20 == 0);
    }
}
