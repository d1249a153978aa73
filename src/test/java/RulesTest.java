/*
 * Checks client rules that run without the emulator: the option list's selection, the key timer's
 * repeat, the number box's bounds, the marquee's reset, a long replayed path, packet framing and
 * length-prefixed strings. Each test builds its object directly, feeds it keys, bytes or ticks,
 * and then reads the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import tools.KeyHoldTimer;
import tools.Marquee;
import tools.NumberSpinner;
import tools.OptionList;
import tools.StreamUtil;

/** The rules under the jobs that need no emulator: lists, keys, the amount box, packets, strings. */
public class RulesTest
{
    @Test
    public void optionListSkipsDisabledEntriesAndDoesNotWrap()
    {
        OptionList list = new OptionList(4, 4);
        list.addEnabledItem("a", false);
        list.addEnabledItem("b", true);
        list.addEnabledItem("c", false);
        // With only 'a' (disabled), 'b' (enabled) and 'c' (disabled) added, the selection is still
        // 0. Adding 'd' moves it to 1, the first enabled entry.
        assertEquals("the selection waits for the last entry", 0, list.selected);
        list.addEnabledItem("d", true);
        assertEquals(1, list.selected);
        list.handleKey(-2);
        assertEquals("hidden lists take no keys", 1, list.selected);
        list.setVisible(true);
        // -2 moves down and skips disabled entries, so it goes from 1 past 'c' to 3; the next
        // press changes nothing because the list does not wrap.
        list.handleKey(-2);
        assertEquals(3, list.selected);
        list.handleKey(-2);
        assertEquals(3, list.selected);
        // -1 goes back up to 1, and the second press stays there because entry 0 is disabled.
        list.handleKey(-1);
        list.handleKey(-1);
        assertEquals(1, list.selected);
        // -5 raises an action that takeAction reports as 1 once and then as 0.
        list.handleKey(-5);
        assertEquals(1, list.takeAction());
        assertEquals(0, list.takeAction());
        // With the selected entry disabled, -6 leaves takeAction at 0.
        list.setItemEnabled(1, false);
        list.handleKey(-6);
        assertEquals("a disabled entry is not chosen", 0, list.takeAction());
    }

    @Test
    public void keyHoldTimerReportsAtOnceThenRepeatsPastItsTimeout() throws Exception
    {
        KeyHoldTimer keys = new KeyHoldTimer();
        // A 100 ms timeout keeps the test short; pollKey gives -999 when no key is due.
        keys.timeout = 100;
        assertEquals(-999, keys.pollKey());
        // A press reports at once. A second poll within the timeout gives nothing, and after the
        // 150 ms sleep the key, still held, reports again.
        keys.pressKey('4');
        assertEquals("digit 4 is left", -3, keys.pollKey());
        assertEquals(-999, keys.pollKey());
        Thread.sleep(150);
        assertEquals(-3, keys.pollKey());
        keys.releaseKey('4');
        assertEquals(-999, keys.pollKey());
        // With two keys held, -2 is reported before -7 even though it was pressed after it.
        keys.pressKey(-7);
        keys.pressKey(-2);
        assertEquals("down comes before the right soft key", -2, keys.pollKey());
        // reset drops the held keys, so nothing repeats.
        keys.reset();
        assertEquals(-999, keys.pollKey());
    }

    @Test
    public void numberSpinnerStaysWithinItsBounds()
    {
        NumberSpinner box = new NumberSpinner("n");
        // In this test the value stays between 0 and 2: -2 at 0 and the third -1 at 2 change
        // nothing.
        box.setBounds(0, 0, 2, 0);
        box.setVisible(true);
        box.handleKey(-2);
        assertEquals(0, box.getValue());
        box.handleKey(-1);
        box.handleKey(-1);
        box.handleKey(-1);
        assertEquals(2, box.getValue());
        box.handleKey(-2);
        assertEquals(1, box.getValue());
        // takeAction gives 0 until -5 is pressed, then 1 once.
        assertEquals(0, box.takeAction());
        box.handleKey(-5);
        assertEquals(1, box.takeAction());
        assertEquals(0, box.takeAction());
    }

    @Test
    public void marqueeShownAgainTakesNewTextAlone() throws Exception
    {
        Marquee banner = new Marquee();
        banner.setVisible(true);
        // Text appended before the marquee is hidden is dropped when it is shown again, so only
        // "new" remains.
        banner.appendText("old");
        banner.setVisible(false);
        banner.setVisible(true);
        banner.appendText("new");
        assertEquals("new", Play.field(banner, "text"));
    }

    @Test
    public void aPathOfMoreThan127StepsReplaysToItsEnd()
    {
        Piece cart = new Piece();
        // a cart turns in place, so its steps need no scene
        cart.type = Piece.CART;
        // 200 steps is more than 127, the largest byte value; each of the 200 ticks is expected to
        // replay one step, which leaves the cursor at 200.
        for (int i = 0; i < 200; i++)
        {
            cart.pending.append(Piece.LEFT);
        }
        for (int i = 0; i < 200; i++)
        {
            cart.startTime = 1;
            cart.tick(null);
        }
        assertEquals(200, cart.cursor);
    }

    @Test
    public void packetRoundTripsAndRejectsBadLengths()
    {
        Packet out = new Packet();
        out.type = 273;
        out.payload = new byte[] {1, 2, 3};
        // Encoding type 273 with three payload bytes and then decoding it gives both back
        // unchanged.
        byte[] bytes = out.encode();
        Packet in = new Packet();
        in.decode(bytes);
        assertEquals(273, in.type);
        assertArrayEquals(new byte[] {1, 2, 3}, in.payload);

        // Bytes 4 to 7 hold the payload length as a big-endian int. A low byte of 4 claims one
        // byte more than the three that follow, and 0xff in the high byte makes the length
        // negative; in both cases decode leaves payload null.
        bytes[7] = 4;
        Packet tooLong = new Packet();
        tooLong.decode(bytes);
        assertNull(tooLong.payload);
        bytes[4] = (byte) 0xff;
        Packet negative = new Packet();
        negative.decode(bytes);
        assertNull(negative.payload);
        assertNull("no payload, nothing encoded", new Packet().encode());
    }

    @Test
    public void streamStringsReadTheirLengthByteAndStopAtZero()
    {
        // readString reads a length byte that counts bytes, then UTF-16 chars, so 4 gives two
        // chars, 'h' and 'i'; a zero char ends the string early.
        assertEquals("hi", StreamUtil.readString(stream(4, 0, 'h', 0, 'i')));
        assertEquals("h", StreamUtil.readString(stream(4, 0, 'h', 0, 0)));
        // As a byte, 0x82 is negative, so the length counts as none and the result is empty; a
        // stream cut after one char gives that char.
        assertEquals("a length over 127 counts as none", "", StreamUtil.readString(stream(0x82, 0, 'h')));
        assertEquals("a short stream gives what was read", "h", StreamUtil.readString(stream(4, 0, 'h', 0)));
    }

    static DataInputStream stream(int... bytes)
    {
        // Each int is cast to a byte, so values above 127, such as 0x82, become negative.
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) bytes[i];
        }
        return new DataInputStream(new ByteArrayInputStream(b));
    }
}
