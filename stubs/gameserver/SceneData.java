/*
 * Part of the stand-in game server (see GameServer): the three scenes it serves, built in code
 * in the layout that GameScene.loadScene reads.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SceneData
{
    /** '#' wall (no tile, height 9), '.' ground (tile 1, height 1), '~' water (tile 2, height 9), '1'-'9' object id on ground. */
    static final String[] PLAZA = {
        "############",
        "#..........#",
        "#.1.2.3.4..#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#.5.6......#",
        "#..........#",
        "############" };
    static final String[] WORKSHOP = {
        "############",
        "#..........#",
        "#..5....5..#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#.6..7..8..#",
        "#..........#",
        "#..........#",
        "#~~~~~~~~~~#",
        "############" };
    static final String[] CHAPEL = {
        "########",
        "#......#",
        "#......#",
        "#......#",
        "#......#",
        "########" };

    /** The types of objects 1 to 9: plaza 2 equip, 4 own items, 5 shop, 6 sell, 7 quiz, 8 sign-up; workshop 5 task marker, 6-8 carts. */
    static final byte[] PLAZA_TYPES = { 2, 4, 5, 6, 7, 8, 1, 1, 1 };
    static final byte[] WORKSHOP_TYPES = { 1, 1, 1, 1, 1, 7, 8, 9, 1 };
    static final byte[] CHAPEL_TYPES = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    /** Returns {col, row} where a player entering sceneId at portal arrives, or null for no such scene. */
    static int[] arrival(int sceneId, int portal)
    {
        switch (sceneId)
        {
            case 1009: return portal == 5 ? new int[] {9, 4} : portal == 8 ? new int[] {9, 7} : new int[] {4, 5};
            case 1005: return new int[] {9, 1};
            case 1025: return new int[] {5, 2};
        }
        return null;
    }

    /** The 1020 reply body for sceneId entered at portal, or null for no such scene. */
    static byte[] build(int sceneId, int portal) throws IOException
    {
        int[] at = arrival(sceneId, portal);
        if (at == null)
        {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (sceneId == 1009)
        {
            write(out, at, sceneId, "Plaza", PLAZA, PLAZA_TYPES,
                new int[][] { {22, 10, 4, 1005}, {7, 10, 7, 1025} },
                new Object[][] {
                    {7, 2, 6, "Ticket clerk", new String[] {"Here is your ticket, the east gate is open.", "A ticket costs 20 cash."}},
                    {17, 6, 6, "Trainer", new String[] {"Training costs 100 cash.", "Come back any time."}},
                    {5, 8, 9, "Old man", new String[] {"Nice weather today.", "The workshop lies east.", "Have you met the clerk?"}} });
        }
        else if (sceneId == 1005)
        {
            write(out, at, sceneId, "Workshop", WORKSHOP, WORKSHOP_TYPES,
                new int[][] { {5, 10, 1, 1009}, {23, 1, 1, 1025} },
                new Object[][] {
                    {2, 2, 4, "Gardener", new String[] {"Clear the two weed patches for me.", "Thank you!"}},
                    {12, 5, 4, "Porter", new String[] {"Load the carts with your basket.", "Well loaded!"}},
                    {13, 8, 4, "Catcher", new String[] {"Set your catcher on the ground.", "Good catch!"}},
                    {10, 9, 9, "Fisher", new String[] {"Fish from the shore.", "Fine fish!"}},
                    {14, 3, 9, "Gatekeeper", new String[] {"Here is your ticket, the west gate is open.", "A ticket costs 20 cash."}} });
        }
        else
        {
            write(out, at, sceneId, "Chapel", CHAPEL, CHAPEL_TYPES, new int[][] { {8, 6, 2, 1009} }, new Object[0][]);
        }
        return bytes.toByteArray();
    }

    /** gates: {portal, col, row, target scene}; npcs: {id, col, row, name, lines}. */
    private static void write(DataOutputStream out, int[] at, int sceneId, String name, String[] map,
            byte[] types, int[][] gates, Object[][] npcs) throws IOException
    {
        // pictures: 0 the tile sheet (ground, water), 1-9 the objects, 10 the NPCs
        out.writeByte(11);
        writePicture(out, 0, GameServer.png(60, 16, 0x55aa55, 0x3366cc));
        for (int i = 0; i < 9; i++)
        {
            writePicture(out, i + 1, GameServer.png(20, 20, GameServer.color(types[i])));
        }
        writePicture(out, 10, GameServer.png(23, 34, 0xcc9966));
        out.writeByte(at[0]);
        out.writeByte(at[1]);
        out.writeInt(sceneId);
        out.writeUTF(name);
        out.writeInt(0);

        int cols = map[0].length(), rows = map.length;
        out.writeByte(3);
        for (int layer = 0; layer < 3; layer++)
        {
            out.writeByte(rows);
            out.writeByte(cols);
            for (int c = 0; c < cols; c++)
            {
                for (int r = 0; r < rows; r++)
                {
                    char cell = map[r].charAt(c);
                    boolean npc = false;
                    for (int i = 0; i < npcs.length; i++)
                    {
                        npc |= (Integer) npcs[i][1] == c && (Integer) npcs[i][2] == r;
                    }
                    if (layer == 0)
                    {
                        out.writeByte(cell == '#' ? 0 : cell == '~' ? 2 : 1);
                    }
                    else if (layer == 1)
                    {
                        out.writeByte(Character.isDigit(cell) ? cell - '0' : 0);
                    }
                    else
                    {
                        out.writeByte(cell == '#' || cell == '~' || npc ? 9 : 1);
                    }
                }
            }
        }

        out.writeByte(gates.length);
        for (int i = 0; i < gates.length; i++)
        {
            out.writeInt(gates[i][0]);
            out.writeByte(gates[i][1]);
            out.writeByte(gates[i][2]);
            out.writeInt(gates[i][3]);
        }

        out.writeByte(9);
        for (int i = 0; i < 9; i++)
        {
            out.writeInt(i + 1);
            out.writeInt(i + 1);
            out.writeByte(types[i]);
            out.writeByte(0);
        }

        out.writeByte(npcs.length);
        for (int i = 0; i < npcs.length; i++)
        {
            out.writeInt((Integer) npcs[i][0]);
            out.writeByte((Integer) npcs[i][1]);
            out.writeByte((Integer) npcs[i][2]);
            out.writeUTF((String) npcs[i][3]);
            out.writeInt(0);
            out.writeInt(10);
            String[] lines = (String[]) npcs[i][4];
            out.writeByte(lines.length);
            for (int j = 0; j < lines.length; j++)
            {
                out.writeInt(j);
                out.writeUTF(lines[j]);
            }
        }
    }

    private static void writePicture(DataOutputStream out, int id, byte[] png) throws IOException
    {
        out.writeInt(id);
        out.writeInt(png.length);
        out.write(png);
    }
}
