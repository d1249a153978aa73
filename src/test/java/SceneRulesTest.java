/*
 * Checks the client's scene rules against the workshop scene that the game server builds: loading
 * its layers, gates, objects and NPCs, walking and heights, gate targets, neighbours, and the task
 * actions that change cells. It then checks the drawing of scrolling labels, the record store,
 * length-prefixed images and the item list's cursor. workshop logs in and fetches scene 1005 with
 * command 1020, and place sets the hero's (actor 0's) column, row and height directly, so each
 * check starts from a known cell without walking there. Map layers are indexed
 * [layer][column][row].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import tools.OptionList;
import tools.ScrollLabel;
import tools.StreamUtil;

/** The rules under the jobs that need the emulator: the scene, the record store, images, item lists. */
public class SceneRulesTest extends Play
{
    /** The workshop as the stand-in server sends it, loaded into a new scene: the hero at (9, 1). */
    GameScene workshop() throws Exception
    {
        // Login (1001) is sent with session 0. The scene request then uses alice's id as the
        // session, since the server looks up the player for every other command by that id.
        register("alice");
        post(1001, 0, "name=alice&pwd=pw");
        GameScene scene = new GameScene();
        // The request arrives through gate 22, and the server's reply bytes go straight to
        // loadScene.
        scene.loadScene(post(1020, server.user("alice").id, "scene-id=1005&gate-id=22"));
        return scene;
    }

    void place(GameScene scene, int col, int row, int height)
    {
        // Only actor 0's fields change and nothing is checked against the map, so callers can put
        // the hero on any cell and at any height.
        scene.actors[0].col = col;
        scene.actors[0].row = row;
        scene.actors[0].height = height;
    }

    @Test
    public void loadSceneReadsLayersGatesObjectsAndNpcs() throws Exception
    {
        GameScene scene = workshop();
        assertEquals(1005, scene.sceneId);
        assertEquals("Workshop", scene.sceneName);
        assertEquals(9, scene.actors[0].col);
        assertEquals(1, scene.actors[0].row);
        // A layer's first index is the column, so the map is 12 columns wide.
        assertEquals("columns outside", 12, scene.mapLayers[0].length);
        assertEquals("water", 2, scene.mapLayers[0][4][10]);
        assertEquals("a weed patch", 5, scene.mapLayers[1][3][2]);
        assertEquals("a wall", 9, scene.mapLayers[2][0][4]);
        assertEquals(2, scene.transPoints.length);
        assertEquals(10, scene.mapObjects.length);
        assertEquals(9, scene.mapObjects[8].type);
        assertEquals(5, scene.npcs.length);
        assertEquals("Gardener", scene.npcs[0].name);
        assertEquals(2, scene.npcs[0].id);
        // The label depends on index; with 1 it is the text asserted below.
        scene.npcs[0].index = 1;
        assertEquals("Thank you!", scene.npcs[0].getLabel());
        assertNotNull("the task scene's tip", scene.tipImages[1]);
    }

    @Test
    public void walkingNeedsTheMapAndAHeightStepUnderTwo() throws Exception
    {
        GameScene scene = workshop();
        Piece hero = scene.actors[0];
        // move returns true when the step is refused and false when it is taken; the step left
        // reaches (8, 1) at height 1.
        hero.selected = true;
        assertFalse(hero.move(Piece.LEFT, scene));
        assertEquals(8, hero.col);
        assertEquals(1, hero.height);
        assertTrue("a wall", hero.move(Piece.UP, scene));
        assertEquals(1, hero.row);
        // From height 3, the step down to the height-1 cell is refused, a difference of two; from
        // height 2 the same step is taken.
        place(scene, 8, 1, 3);
        assertTrue("two down is too far", hero.move(Piece.DOWN, scene));
        assertEquals(1, hero.row);
        place(scene, 8, 1, 2);
        assertFalse(hero.move(Piece.DOWN, scene));
        // Column 11 is the last of 12, so a step right would leave the map.
        place(scene, 11, 5, 9);
        assertTrue("off the map", hero.move(Piece.RIGHT, scene));
        assertEquals(11, hero.col);
        // Steps are queued as digits whether or not they were taken: left, up, down, down and
        // right give 13442.
        assertEquals("every step of the player is queued, blocked or not", "13442", hero.pending.toString());
    }

    @Test
    public void gatesTakeTheHeroOnlyWhileEnabled() throws Exception
    {
        GameScene scene = workshop();
        // getTransTarget gives a gate number and a scene id, or {0, 0} off any enabled gate. (10,
        // 1) leads through gate 5 to scene 1009, and (1, 1) through gate 23 to scene 1025.
        assertArrayEquals(new int[] {0, 0}, scene.getTransTarget());
        place(scene, 10, 1, 1);
        assertArrayEquals(new int[] {5, 1009}, scene.getTransTarget());
        place(scene, 1, 1, 1);
        assertArrayEquals(new int[] {23, 1025}, scene.getTransTarget());
        // After gate 23 is disabled, the same cell gives {0, 0}.
        scene.setTransPointEnabled(23, false);
        assertArrayEquals(new int[] {0, 0}, scene.getTransTarget());
    }

    @Test
    public void neighboursAreObjectsAndNpcsBesideTheHero() throws Exception
    {
        GameScene scene = workshop();
        place(scene, 3, 3, 1);
        // Object types are looked up in the cells beside the hero: the weed patch at (3, 2) is
        // above (3, 3), and a cart lies below (2, 6).
        assertEquals("the weed patch above", 1, scene.getAdjacentObjectType());
        place(scene, 2, 6, 1);
        assertEquals("the cart below", 7, scene.getAdjacentObjectType());
        place(scene, 0, 7, 1);
        assertEquals("at the edge nothing is looked for", 0, scene.getAdjacentObjectType());
        place(scene, 2, 3, 1);
        // NPC 0 stands at (2, 4). The cell above it and the cell to its right find it, while its
        // own cell and the diagonal (3, 5) give -1.
        assertEquals(0, scene.findAdjacentNpc());
        place(scene, 3, 4, 1);
        assertEquals(0, scene.findAdjacentNpc());
        place(scene, 2, 4, 1);
        assertEquals("not on the NPC itself", -1, scene.findAdjacentNpc());
        place(scene, 3, 5, 1);
        assertEquals(-1, scene.findAdjacentNpc());
    }

    @Test
    public void tasksChangeTheCellsUnderTheHero() throws Exception
    {
        GameScene scene = workshop();
        byte[][] objects = scene.mapLayers[1];
        // Task 10 cannot proceed until both weed cells, at (3, 2) and (8, 2), have been acted on
        // with the hero standing on them.
        assertFalse(scene.canProceed(10));
        place(scene, 3, 2, 1);
        scene.onAction(10);
        place(scene, 8, 2, 1);
        scene.onAction(10);
        assertTrue("the weeds are gone", scene.canProceed(10));

        // With capacity 2, the second cart would go over it: carried stops at 2, yet both cart
        // cells are cleared.
        scene.capacity = 2;
        place(scene, 5, 7, 1);
        scene.onAction(13);
        place(scene, 8, 7, 1);
        scene.onAction(13);
        assertEquals("the second cart is over the capacity", 2, scene.carried);
        assertEquals(6, scene.bonus);
        assertEquals(0, objects[5][7]);
        assertEquals("a cart is taken even when it does not fit", 0, objects[8][7]);

        place(scene, 6, 5, 1);
        scene.onAction(14);
        assertEquals("the catcher is set", 9, objects[6][5]);
        // 277 is Catcher 2 in the server's catalog (273 + 4: tools[4 / 3] and 4 % 3 + 1). The loop
        // repeats until coins are paid, then expects 60 coins and a cell value of 7.
        while (scene.coins == 0)
        {
            scene.onKeyEvent(14, 277);
        }
        assertEquals(60, scene.coins);
        assertEquals(7, objects[6][5]);
        scene.onAction(14);
        assertEquals("the catch is taken", 0, objects[6][5]);

        // 275 is Rod 3 in the server's catalog (273 + 2). The loop repeats task 12 until a score
        // is set.
        while (scene.score == 0)
        {
            scene.onKeyEvent(12, 275);
        }
        assertTrue("three a fish, or the rare hundred", scene.score == 3 || scene.score == 100);

        // Task 11 looks at the rows beside the hero, and column 6 has water at row 10. So (6, 9)
        // and (6, 11) see it, (6, 8) does not, and height 0 or row 0 change the answer.
        place(scene, 6, 9, 1);
        assertFalse("water below", scene.canProceed(11));
        place(scene, 6, 9, 0);
        assertTrue("too low to fish", scene.canProceed(11));
        place(scene, 6, 8, 1);
        assertTrue(scene.canProceed(11));
        place(scene, 6, 0, 1);
        assertTrue("no row above the first", scene.canProceed(11));
        place(scene, 6, 11, 1);
        assertFalse("water above the last row", scene.canProceed(11));
    }

    /** Records where each string is drawn, and draws nothing. */
    static class Pen extends Graphics
    {
        /**
         * Holds the x of every drawString call, in call order.
         */
        final List<Integer> xs = new ArrayList<Integer>();

        public void drawString(String s, int x, int y, int anchor)
        {
            xs.add(x);
        }

        public void setClip(int x, int y, int width, int height)
        {
        }

        public void fillRect(int x, int y, int width, int height)
        {
        }

        public void setColor(int rgb)
        {
        }

        public void setFont(Font font)
        {
        }
    }

    @Test
    public void longLabelsScrollLeftAndBackWithinTheirRow() throws Exception
    {
        String label = "a label much wider than its row";
        OptionList list = new OptionList(1, 4);
        list.setBounds(0, 0, 40, 40);
        list.addEnabledItem(label, true);
        list.setVisible(true);
        ScrollLabel row = new ScrollLabel("t", label, (byte) 1);
        row.setBounds(-5, 0, 40, 40);
        row.setVisible(true);
        Pen pen = new Pen();
        // Three frames per character give the labels time to scroll left and come back.
        for (int frame = 0; frame < 3 * label.length(); frame++)
        {
            list.draw(pen);
            row.paint(pen);
        }
        // Font.getFont(32, 0, 8) is MIDP's small, plain, monospace font. One drawn x must equal
        // minus the width of "a label ", so the scroll reached that offset.
        assertTrue(pen.xs.contains(-Font.getFont(32, 0, 8).stringWidth("a label ")));
        for (int x : pen.xs)
        {
            assertTrue("never right of the row's start: " + x, x <= 0);
        }
    }

    @Test
    public void recordStoreKeepsOneNamePerStore() throws Exception
    {
        GameDataStore store = new GameDataStore(canvas);
        // A name never saved loads as the empty string, and a second save under the same name
        // replaces the first.
        assertEquals("", store.loadString("user"));
        store.saveString("user", "alice");
        store.saveString("user", "bob");
        assertEquals("bob", store.loadString("user"));
        // At 36 characters, this name is longer than the 32 that MIDP allows for a record store
        // name; loading it gives the empty string.
        String tooLong = "abcdefghijklmnopqrstuvwxyz0123456789";
        store.saveString(tooLong, "alice");
        assertEquals("", store.loadString(tooLong));
    }

    @Test
    public void streamImagesReadTheirLengthFirst() throws Exception
    {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        InputStream tip = getClass().getResourceAsStream("/tip01.png");
        for (int b = tip.read(); b != -1; b = tip.read())
        {
            file.write(b);
        }
        byte[] png = file.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three records follow: the whole PNG after its length, a length of 0, and a length of 10
        // with only 5 bytes after it.
        out.writeInt(png.length);
        out.write(png);
        out.writeInt(0);
        out.writeInt(10);
        out.write(png, 0, 5);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Image image = StreamUtil.readImage(in);
        // The first record gives the 30 by 13 tip image; the empty and the cut records give null.
        assertEquals(30, image.getWidth());
        assertEquals(13, image.getHeight());
        assertNull("an empty image", StreamUtil.readImage(in));
        assertNull("a cut image", StreamUtil.readImage(in));
    }

    @Test
    public void itemListClampsTheCursorToItsItems() throws Exception
    {
        // Four entries: a disabled confirm, all, the shirt 302, and back.
        ItemList list = new ItemList(canvas, 4, 8, 0x0201, false);
        list.addEnabledItem("confirm", false);
        list.addEnabledItem("all", true);
        list.addItem((byte) 1, (byte) 2, 302, 0, 1, "Shirt", 302, (short) 0, true);
        list.addEnabledItem("back", true);
        // The cursor is held on item entries. Selecting confirm (0) or back (3) still reads the
        // shirt, id 302, and its subtype 2, the second byte given to addItem.
        list.selected = 0;
        assertEquals(302, list.id());
        list.selected = 3;
        assertEquals(302, list.id());
        assertEquals(2, list.subtype());
        ItemList empty = new ItemList(canvas, 3, 8, 0x0201, false);
        empty.addEnabledItem("confirm", false);
        empty.addEnabledItem("all", false);
        empty.addEnabledItem("back", true);
        assertEquals("no items, no cursor", -1, empty.id());
    }
}
