/*
 * Stand-in game server: the real one can't be had, so this plain HTTP server answers the
 * client's commands (../shared/protocol.md) and keeps in memory just the state that makes a
 * later reply show what an earlier request did: accounts, players' scenes and paths, chat,
 * friends, money, items and equipment. Images are plain generated PNGs.
 *
 * main(port [, main class and its arguments]) serves on that port, then runs the named main
 * class (the emulator) in the same JVM.
 */
package gameserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
    static final int START_MONEY = 500, TICKET_COST = 20, UPGRADE_COST = 100, QUIZ_REWARD = 30;

    static final class Item
    {
        /** the item's image has the item's id */
        final int id, cost;
        final byte type, category;
        final short rank;
        final String name;

        Item(int id, int type, String name, int cost, int category, int rank)
        {
            this.id = id;
            this.type = (byte) type;
            this.name = name;
            this.cost = cost;
            this.category = (byte) category;
            this.rank = (short) rank;
        }
    }

    public static final class Message
    {
        public final int from, type;
        public final String sender, text;

        Message(int from, int type, String sender, String text)
        {
            this.from = from;
            this.type = type;
            this.sender = sender;
            this.text = text;
        }
    }

    public static final class User
    {
        public final int id;
        public final String name, password, nick;
        public final byte gender;
        public int money = START_MONEY, charm, level, spouse, scene, col, row, step;
        public byte[] path = new byte[0];
        public boolean online, signedUp, sceneOn = true, globalOn = true;
        /** item id to count held; wearables are owned apart, with the one worn in each slot (0-3) */
        public final Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
        public final Set<Integer> wearables = new LinkedHashSet<Integer>(Arrays.asList(301, 302, 303, 304));
        public final int[] equipped = new int[4];
        public final Set<Integer> friends = new LinkedHashSet<Integer>();
        public final List<Message> inbox = new ArrayList<Message>(), log = new ArrayList<Message>();

        User(int id, String name, String password, String nick, byte gender)
        {
            this.id = id;
            this.name = name;
            this.password = password;
            this.nick = nick;
            this.gender = gender;
        }

        String label()
        {
            return level == 0 ? nick : nick + " Lv" + level;
        }
    }

    static final Map<Integer, Item> CATALOG = new LinkedHashMap<Integer, Item>();
    static
    {
        String[] tools = {"Rod", "Catcher", "Basket"};
        for (int i = 0; i < 9; i++)
        {
            CATALOG.put(273 + i, new Item(273 + i, 4, tools[i / 3] + " " + (i % 3 + 1), 30 * (i % 3 + 1), 0, 0));
        }
        CATALOG.put(290, new Item(290, 6, "Flower", 10, 0, 5));
        String[] clothes = {"Hat", "Shirt", "Trousers", "Suit"};
        for (int i = 0; i < 4; i++)
        {
            CATALOG.put(301 + i, new Item(301 + i, 1, clothes[i], 50, i + 1, 0));
        }
    }

    /** question, three answers, the number (1-3) of the right one */
    static final String[][] QUIZ = {
        {"How many legs has a spider?", "Six", "Eight", "Ten", "2"},
        {"Which is a fruit?", "Apple", "Carrot", "Potato", "1"} };

    final long started = System.currentTimeMillis();
    public final Map<Integer, User> users = new HashMap<Integer, User>();
    final Map<String, User> byName = new HashMap<String, User>();
    int quizTurn;
    HttpServer http;

    /** the session id of the reply being built */
    private int session;

    public static void main(String[] args) throws Exception
    {
        GameServer server = new GameServer().start(Integer.parseInt(args[0]));
        System.out.println("game server on port " + server.port());
        if (args.length > 1)
        {
            Class.forName(args[1]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        }
    }

    public GameServer start(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this);
        http.start();
        return this;
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public synchronized User user(String name)
    {
        return byName.get(name);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1; )
        {
            request.write(b);
        }
        byte[] reply = answer(request.toByteArray());
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** One request (int command, int session, fields or raw bytes) to one reply (int, int session, byte status, body). */
    synchronized byte[] answer(byte[] request) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int command = in.readInt();
        session = in.readInt();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int status;
        try
        {
            boolean raw = command == 1010 || command == 1027 || command == 1005;
            status = perform(command, raw ? null : fields(in.readUTF()), in, out);
        }
        catch (RuntimeException | IOException e)
        {
            status = -1;
            body.reset();
            if (command == 1001)
            {
                out.writeUTF("Bad request.");
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(reply);
        head.writeInt(0);
        head.writeInt(session);
        head.writeByte(status);
        head.write(body.toByteArray());
        return reply.toByteArray();
    }

    static Map<String, String> fields(String data)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : data.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static int number(Map<String, String> f, String key)
    {
        return Integer.parseInt(f.get(key).trim());
    }

    private int perform(int command, Map<String, String> f, DataInputStream in, DataOutputStream out) throws IOException
    {
        if (command == 1001)
        {
            User u = byName.get(f.get("name"));
            if (u == null || !u.password.equals(f.get("pwd")))
            {
                out.writeUTF("Wrong user name or password.");
                return -1;
            }
            u.online = true;
            session = u.id;
            writeString(out, u.label());
            out.writeInt(u.money);
            out.writeByte(u.gender);
            return 1;
        }
        if (command == 1002)
        {
            String name = f.get("name");
            if (byName.containsKey(name))
            {
                return -2;
            }
            User u = new User(users.size() + 1, name, f.get("pwd"), f.get("nick"), (byte) number(f, "gender"));
            users.put(u.id, u);
            byName.put(name, u);
            return 1;
        }
        User me = users.get(session);
        if (me == null || !me.online)
        {
            return -1;
        }
        switch (command)
        {
            case 1004:
            {
                if (number(f, "current-version") < 1)
                {
                    return -2;
                }
                boolean fresh = Long.parseLong(f.get("last-time")) < started;
                out.writeByte(fresh ? CATALOG.size() : 0);
                for (int id : fresh ? CATALOG.keySet() : new LinkedHashSet<Integer>())
                {
                    byte[] png = png(20, 20, color(id));
                    out.writeByte(0);
                    out.writeInt(id);
                    out.writeShort(png.length);
                    out.write(png);
                }
                return 1;
            }
            case 1099:
                me.online = false;
                return 1;
            case 1020:
            {
                int scene = number(f, "scene-id");
                byte[] data = SceneData.build(scene, number(f, "gate-id"));
                if (data == null)
                {
                    return -1;
                }
                int[] at = SceneData.arrival(scene, number(f, "gate-id"));
                me.scene = scene;
                me.col = at[0];
                me.row = at[1];
                me.step = 0;
                me.path = new byte[0];
                out.write(data);
                return 1;
            }
            case 1010:
            {
                me.step = in.readByte();
                me.col = in.readByte();
                me.row = in.readByte();
                me.path = new byte[in.available() > 0 ? in.readByte() & 255 : 0];
                in.readFully(me.path);
                List<User> others = new ArrayList<User>();
                for (User u : users.values())
                {
                    if (u != me && u.online && u.scene == me.scene && others.size() < 9)
                    {
                        others.add(u);
                    }
                }
                out.writeByte(others.size());
                for (User u : others)
                {
                    out.writeInt(u.id);
                    out.writeByte(u.step);
                    out.writeByte(u.gender);
                    writeString(out, u.label());
                    out.writeByte(u.col);
                    out.writeByte(u.row);
                    out.writeByte(u.path.length);
                    out.write(u.path);
                }
                int count = Math.min(me.inbox.size(), 127);
                out.writeByte(count);
                for (Message m : me.inbox.subList(0, count))
                {
                    out.writeByte(m.type);
                    writeString(out, m.sender);
                    writeString(out, m.text);
                }
                me.inbox.subList(0, count).clear();
                return 1;
            }
            case 1007:
            {
                int type = number(f, "message-type");
                String text = f.get("message-content");
                if (type == 1)
                {
                    return deliver(users.get(number(f, "dest")), new Message(me.id, 1, me.label(), text)) ? 1 : -1;
                }
                for (User u : users.values())
                {
                    if (u.online && (type == 3 || u.scene == me.scene))
                    {
                        deliver(u, new Message(me.id, type, me.label(), text));
                    }
                }
                return 1;
            }
            case 1034:
            {
                int id = quizTurn++ % QUIZ.length;
                out.writeByte(1);
                out.writeInt(id);
                for (int i = 0; i < 4; i++)
                {
                    out.writeUTF(QUIZ[id][i]);
                }
                return 1;
            }
            case 1036:
            {
                String[] question = QUIZ[number(f, "id")];
                boolean right = question[4].equals(f.get("answer"));
                out.writeByte(right ? 1 : 0);
                if (right)
                {
                    me.money += QUIZ_REWARD;
                    out.writeInt(QUIZ_REWARD);
                }
                return 1;
            }
            case 1035:
                if (me.signedUp)
                {
                    return -1;
                }
                me.signedUp = true;
                return 1;
            case 1016:
            {
                // a delivery (-1) earns a flower; a hand-in earns cash by its amount: coins one
                // for one, anything else ten for one
                int type = number(f, "npc-id"), count = number(f, "count");
                if (count == -1)
                {
                    add(me, 290, 1);
                    out.writeInt(0);
                    out.writeUTF(CATALOG.get(290).name);
                    return 1;
                }
                if (count <= 0)
                {
                    return -1;
                }
                int reward = type == 4 ? count : count * 10;
                me.money += reward;
                out.writeInt(reward);
                return 1;
            }
            case 1031:
                me.sceneOn = number(f, "scene") != 0;
                me.globalOn = number(f, "global") != 0;
                return 1;
            case 1014:
            {
                // types 5 and 7 are the tickets of NPC 7 and 14; others buy from the shop
                int type = number(f, "type"), count = number(f, "count");
                Item item = CATALOG.get(number(f, "prop-id"));
                boolean ticket = type == 5 || type == 7;
                if (!ticket && (item == null || item.type == 1))
                {
                    return -1;
                }
                int cost = ticket ? TICKET_COST : item.cost * count;
                if (count <= 0 || me.money < cost)
                {
                    return -1;
                }
                me.money -= cost;
                if (!ticket)
                {
                    add(me, item.id, count);
                }
                return 1;
            }
            case 1032:
            {
                int status = -2;
                if (me.money >= UPGRADE_COST)
                {
                    me.money -= UPGRADE_COST;
                    me.level++;
                    status = 1;
                }
                out.writeUTF(me.label());
                return status;
            }
            case 1030:
                out.writeInt(me.log.size());
                for (Message m : me.log)
                {
                    out.writeInt(m.from);
                    out.writeByte(m.type);
                    out.writeUTF(m.sender);
                    out.writeUTF(m.text);
                }
                return 1;
            case 1021:
                out.writeByte(1);
                out.writeByte(me.friends.size());
                for (int id : me.friends)
                {
                    User u = users.get(id);
                    out.writeInt(u.id);
                    out.writeUTF(u.label());
                    out.writeByte(u.online ? 1 : 0);
                }
                return 1;
            case 1025:
            {
                User u = users.get(number(f, "user-id"));
                if (u == null || u == me)
                {
                    return -1;
                }
                return (number(f, "type") == 1 ? me.friends.add(u.id) : me.friends.remove(u.id)) ? 1 : -1;
            }
            case 1029:
                return deliver(users.get(number(f, "user-id")), new Message(me.id, 1, me.label(), "Come and visit my home!")) ? 1 : -1;
            case 1026:
            {
                User u = users.get(number(f, "id"));
                if (u == null || u == me || me.scene != 1025 || me.spouse != 0 || u.spouse != 0)
                {
                    return -1;
                }
                me.spouse = u.id;
                u.spouse = me.id;
                return 1;
            }
            case 1006:
            {
                User u = users.get(number(f, "qid"));
                if (u == null)
                {
                    return -1;
                }
                out.writeUTF(u.spouse == 0 ? "" : users.get(u.spouse).label());
                out.writeInt(u.charm);
                out.writeUTF(u.level == 0 ? "Newcomer" : "Level " + u.level);
                out.writeInt(u.money);
                // slots 1-3, then slot 0, which holds the category-4 wearable
                int worn = (u.equipped[1] != 0 ? 1 : 0) + (u.equipped[2] != 0 ? 1 : 0) + (u.equipped[3] != 0 ? 1 : 0);
                out.writeByte(worn);
                for (int slot = 1; slot < 4; slot++)
                {
                    writeWorn(out, slot, u.equipped[slot]);
                }
                out.writeByte(u.equipped[0] != 0 ? 1 : 0);
                writeWorn(out, 4, u.equipped[0]);
                out.writeShort(u.wearables.size());
                for (int id : u.wearables)
                {
                    Item item = CATALOG.get(id);
                    out.writeByte(item.category);
                    out.writeShort(id);
                    out.writeInt(0);
                    out.writeInt(1);
                    out.writeUTF(item.name);
                    out.writeInt(item.id);
                }
                return 1;
            }
            case 1005:
            {
                // slots 1, 2, 3, then 0: each byte type, int item id (0 for none)
                int[] chosen = new int[4];
                for (int i = 0; i < 4; i++)
                {
                    in.readByte();
                    int slot = i == 3 ? 0 : i + 1, id = in.readInt();
                    Item item = CATALOG.get(id);
                    if (id != 0 && (!me.wearables.contains(id) || item.category % 4 != slot))
                    {
                        return -1;
                    }
                    chosen[slot] = id;
                }
                System.arraycopy(chosen, 0, me.equipped, 0, 4);
                out.writeByte(4);
                for (int slot = 0; slot < 4; slot++)
                {
                    out.writeInt(chosen[slot]);
                    if (chosen[slot] != 0)
                    {
                        out.writeByte(CATALOG.get(chosen[slot]).category);
                        out.writeShort(0);
                    }
                }
                return 1;
            }
            case 1027:
            {
                int n = in.readInt();
                out.writeInt(n);
                for (int i = 0; i < n; i++)
                {
                    int id = in.readInt();
                    byte[] png = id > 0 ? png(20, 20, color(id)) : new byte[0];
                    out.writeInt(png.length);
                    out.write(png);
                }
                return 1;
            }
            case 1023:
            {
                out.writeInt(me.money);
                List<Item> shop = new ArrayList<Item>();
                for (Item item : CATALOG.values())
                {
                    if (item.type != 1)
                    {
                        shop.add(item);
                    }
                }
                out.writeShort(shop.size());
                for (Item item : shop)
                {
                    writeItem(out, item, 99);
                }
                return 1;
            }
            case 1012:
                out.writeShort(me.items.size());
                for (Map.Entry<Integer, Integer> e : me.items.entrySet())
                {
                    writeItem(out, CATALOG.get(e.getKey()), e.getValue());
                }
                return 1;
            case 1015:
            {
                Item item = CATALOG.get(number(f, "prop-id"));
                int count = number(f, "count");
                if (item == null || !take(me, item.id, count))
                {
                    return -1;
                }
                me.money += count * (item.cost / 2);
                return 1;
            }
            case 1033:
            {
                Item item = CATALOG.get(number(f, "prop-id"));
                if (item == null || item.type != 6 || !take(me, item.id, 1))
                {
                    return -1;
                }
                me.charm += item.rank;
                return 1;
            }
            case 1028:
            {
                User u = users.get(number(f, "user-id"));
                int id = number(f, "prop-id"), count = number(f, "prop-count");
                if (u == null || u == me || !take(me, id, count))
                {
                    return -1;
                }
                add(u, id, count);
                return 1;
            }
        }
        return -1;
    }

    /** Queues a message for u's next 1010 reply, as its filters allow, and logs it. */
    private static boolean deliver(User u, Message m)
    {
        if (u == null)
        {
            return false;
        }
        if (m.type == 1 || (m.type == 2 ? u.sceneOn : u.globalOn))
        {
            u.inbox.add(m);
        }
        u.log.add(m);
        return true;
    }

    private static void add(User u, int id, int count)
    {
        Integer held = u.items.get(id);
        u.items.put(id, (held == null ? 0 : held) + count);
    }

    private static boolean take(User u, int id, int count)
    {
        Integer held = u.items.get(id);
        if (count <= 0 || held == null || held < count)
        {
            return false;
        }
        if (held == count)
        {
            u.items.remove(id);
        }
        else
        {
            u.items.put(id, held - count);
        }
        return true;
    }

    private static void writeWorn(DataOutputStream out, int slot, int id) throws IOException
    {
        if (id != 0)
        {
            out.writeByte(slot);
            out.writeShort(id);
            out.writeInt(id);
        }
    }

    private static void writeItem(DataOutputStream out, Item item, int amount) throws IOException
    {
        out.writeByte(item.type);
        out.writeShort(item.id);
        out.writeInt(amount);
        out.writeInt(item.cost);
        out.writeUTF(item.name);
        out.writeInt(item.id);
        if (item.type == 6)
        {
            out.writeShort(item.rank);
        }
    }

    /** StreamUtil.readString's form: a length byte, then UTF-16BE (at most 63 characters). */
    static void writeString(DataOutputStream out, String s) throws IOException
    {
        String text = s.length() > 63 ? s.substring(0, 63) : s;
        out.writeByte(text.length() * 2);
        out.writeChars(text);
    }

    static int color(int id)
    {
        return (id * 0x9E3779B1) >>> 8;
    }

    /** A plain PNG, cut into equal upright bands of the given colours. */
    static byte[] png(int width, int height, int... colors)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                image.setRGB(x, y, colors[x * colors.length / width]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "png", bytes);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
