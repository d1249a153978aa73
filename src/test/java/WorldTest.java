/*
 * Runs the client in the world against the game server. It checks walking by heights, path upload
 * and another player's replay, chat by type and the client's global filter, and gates that load
 * new scenes, one of them only after a ticket. The other player is driven by posting commands
 * straight to the server with bob's id as the session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 7 and 8: the world and its gates. */
public class WorldTest extends Play
{
    @Test
    public void sceneWelcomesAndArrowsWalkWhereHeightsAllow() throws Exception
    {
        enterWorld("alice");
        assertTrue(marquee().endsWith("Plaza!"));
        assertAt(4, 5);
        // RIGHT and then UP reach (5, 4), and the hero takes that cell's height.
        press(RIGHT, UP);
        assertAt(5, 4);
        assertEquals("the step took the cell's height", 1, hero().height);
        press(UP, UP, UP);
        assertAt(5, 1);
        // Row 1 is as far up as the hero can go here, so the extra UP is refused.
        press(UP);
        assertAt(5, 1);
        // From column 5, four steps reach column 1, so one of the five LEFTs is refused.
        press(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertAt(1, 1);
    }

    @Test
    public void pathUploadsOthersReplayAndChatArrivesByType() throws Exception
    {
        enterWorld("alice");
        final int bob = otherPlayer("bob");
        // Command 1010 for bob sends step 0, column 3, row 7, and then a 2-step path of two
        // RIGHTs, so the replay ends at column 5, row 7.
        post(1010, bob, new byte[] {0, 3, 7, 2, Piece.RIGHT, Piece.RIGHT});
        press(RIGHT, RIGHT);
        // The server sends type 2 to the same scene, type 3 to every online player and type 1 to
        // dest alone, here alice's id.
        post(1007, bob, "dest=0&message-content=hello scene&message-type=2");
        post(1007, bob, "dest=0&message-content=hello world&message-type=3");
        post(1007, bob, "dest=" + server.user("alice").id + "&message-content=psst&message-type=1");
        awaitMarquee("BOB:hello scene");
        assertTrue(marquee().contains("BOB:hello world"));
        assertTrue(marquee().contains("psst"));
        final Piece other = canvas.worldScreen.scene.actors[1];
        // The server's 1010 reply lists each other player's user id first, and the client keeps it
        // in counter.
        assertEquals(bob, other.counter);
        assertEquals("BOB", other.label);
        await("the other player replays the path", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return other.col == 5 && other.row == 7;
            }
        });
        // Alice's upload keeps the column her path began at, 4, and her two RIGHT steps.
        assertEquals("the path went up from where it began", 4, server.user("alice").col);
        assertEquals(2, server.user("alice").path.length);

        // The flag is turned off on the client itself. The scene message that follows shows the
        // next batch arrived, while the world message must be absent.
        canvas.worldScreen.globalMsgOn = false;
        post(1007, bob, "dest=0&message-content=second world&message-type=3");
        post(1007, bob, "dest=0&message-content=second scene&message-type=2");
        awaitMarquee("BOB:second scene");
        assertFalse("the global filter holds", marquee().contains("second world"));
    }

    @Test
    public void gatesLoadTheirScenesAndGatedOnesOpenAfterATicket() throws Exception
    {
        enterWorld("alice");
        // UP and six RIGHTs reach gate 22 at (10, 4); without a ticket the scene stays 1009.
        press(UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertAt(10, 4);
        Thread.sleep(300);
        assertEquals("gate 22 stays closed", 1009, canvas.worldScreen.scene.sceneId);

        // Back at (3, 6), talk is refused with 10 cash, less than the 20 a ticket costs. With 500
        // the ticket is sold and 480 remains.
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, DOWN);
        server.user("alice").money = 10;
        talk("A ticket costs 20 cash.");
        assertFalse(canvas.ticketBought);
        server.user("alice").money = 500;
        talk("Here is your ticket");
        assertEquals(480, server.user("alice").money);

        // Back at gate 22 with a ticket, the workshop loads. Its gate at (10, 1) returns to scene
        // 1009 at (9, 4), and a gate there leads on to scene 1025.
        press(UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        awaitScene(1005);
        assertTrue(marquee().endsWith("Workshop!"));
        assertAt(9, 1);
        press(RIGHT);
        awaitScene(1009);
        assertAt(9, 4);
        press(DOWN, DOWN, DOWN, RIGHT);
        awaitScene(1025);
        assertAt(5, 2);
    }
}
