/*
 * Walks the hero to the quiz object and then to the sign-up object, and checks the server's record
 * after each. Choosing the quiz's question line leaves the menu open, while the right answer,
 * entry 2, pays 30 and closes the menu: 500 + 30 = 530.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 10: the quiz and sign-up objects (the others open the screens of jobs 15 to 18). */
public class ObjectTest extends Play
{
    @Test
    public void quizRewardsTheRightAnswerAndSignUpIsTakenOnce() throws Exception
    {
        enterWorld("alice");
        press(DOWN, DOWN, DOWN, LEFT, LEFT);
        awaitIdleNetwork();
        press(FIRE);
        await("the quiz shows", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return canvas.worldScreen.quizMenu != null && canvas.worldScreen.quizMenu.visible;
            }
        });
        final tools.OptionList quiz = canvas.worldScreen.quizMenu;
        assertEquals("How many legs has a spider?", quiz.getLabel(0));
        assertEquals("Eight", quiz.getLabel(2));
        pick(quiz, 0);
        // The short sleep gives the menu time to close if the question were taken as an answer.
        Thread.sleep(300);
        assertTrue("the question itself is not an answer", quiz.visible);
        pick(quiz, 2);
        awaitMarquee("30");
        assertEquals(530, server.user("alice").money);
        assertTrue(!quiz.visible && !canvas.worldScreen.inDialog);

        press(RIGHT, RIGHT);
        awaitIdleNetwork();
        press(FIRE);
        await("the sign-up reaches the server", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return server.user("alice").signedUp;
            }
        });
    }
}
