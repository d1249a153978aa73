/*
 * Keeps downloaded image data in the record store named image and exchanges requests with the game
 * server through the shared network client. syncUpdate and loadImages follow the same sequence:
 * start a request only when the client state is 0, spin until the state reaches 2, check result,
 * status and command code, and take the input stream on both the success and the error path.
 * Cached images are stored as Packet records whose type holds the resource ID, and a lookup
 * decodes records one by one until the ID matches. Small strings such as the last update time are
 * kept as one UTF record per store, and each record-store operation opens the store and closes it
 * before returning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//游戏数据存储器
final class GameDataStore
{
    GameCanvas game = null; //游戏面板
    tools.NetworkClient netClient = null; //数据网络传输

    public GameDataStore(GameCanvas g)
    {
        game = g;
        netClient = g.netClient;
    }

    //联网更新数据
    public final int syncUpdate(String timeOld)
    {
        DataInputStream din = null;
        String timeNow = timeOld;

        // An empty stored time (loadString returns "" for a new store) is sent as "0"; a null
        // argument would throw here.
        if(timeOld.compareTo("")==0)
        {
            timeNow="0";
        }

        System.out.println("update = " + timeNow);
        int ret = -1;

        // Request parameters in order: user ID, the fixed value 1, and the last update time.
        String[] params = new String[]
                        {
                        ""+ game.userId, // 用户标识
                        "1",
                        timeNow //更新时
                        };

        // A request is sent only when the client is idle; if it is busy, the loop below waits for
        // the request already running.
        if (netClient.getState() == 0)
        {
            netClient.checkUpdate(params);
        }

        // wait data
        while (netClient.getState() != 2)
        {
        }

        System.out.println("errid="+ netClient.getResult());
        System.out.println("retid="+ netClient.getStatus());

        // Status -2 is passed straight up, before the general check and without taking the stream;
        // the splash screen turns it into a message to download the client again.
        if (netClient.getStatus() == -2)
        {
            return -2;
        }

        // got data
        if ((netClient.getResult() < 0) ||
            (netClient.getStatus() < 0) ||
            (netClient.getCommand() != 1004))
        {
            // The reply is taken and dropped even on error, and the method then returns -1.
            netClient.takeInputStream();
            System.out.println("gameupdate error!");
            return ret;
        }

        try
        {
            // 服务器返回加载的数量
            din = new DataInputStream(netClient.takeInputStream());

            // Reply layout: a count byte, then for each entry one skipped byte, an int ID, a short
            // length and that many data bytes. A count of 2 reads two such entries; a negative
            // count reads none and still returns 1.
            byte j = din.readByte();
            System.out.println("lord pic="+ j);

            for (int i = 0; i < j; i++)
            {
                din.readByte(); //跳过资源ID
                int id = din.readInt(); //资源标识

                // The length is signed, so a value above 32767 turns negative and the array
                // allocation throws, which makes the method return -1.
                short length = din.readShort(); //资源长度
                byte[] data = new byte[length]; //资源数据
                din.readFully(data);

                // Only IDs not yet cached are stored, so a repeated ID is written once; each check
                // scans the whole image store.
                if (loadImageRecord("image", id) == null)
                {
                    saveImageRecord("image", id, data);
                }
            }

            // Reached only when every entry was read without an exception; entries stored before a
            // later failure stay in the store.
            ret = 1;
        }
        catch (Exception ex)
        {
            ret = -1;
            System.out.println("gameupdate" + ex.getMessage());
        }

        return ret;
    }

    public final Image loadImage(int id)
    {
        // Returns null when the server reply is rejected.
        return loadImages(new int[]
                          {id})[0];
    }

    public final Image[] loadImages(int[] ids)
    {
        // One slot per requested ID; slots stay null for anything the reply does not fill.
        Image[] list = new Image[ids.length];
        DataInputStream din = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(baos);
        //定义联网数据流

        byte[] data = null;

        try
        {
            // Request body: the ID count followed by each ID as an int, so IDs {5, 9} make 12
            // bytes.
            dout.writeInt(ids.length); //请求的资源数量

            for (int i = 0; i < ids.length; i++) //循环用户请求的资源
            {
                System.out.println("picid---------=" + ids[i]);
                dout.writeInt(ids[i]); //用户请求的资源标识
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
        data = baos.toByteArray(); //将数据流存放在数组中

        String[] params = new String[]
                        {
                        ""+game.userId}; //请求参数 (用户标识)

        if (netClient.getState() == 0)
        {
            netClient.sendRawData(params, data); //请求服务器返回的加载的数据
        }

        while (netClient.getState() != 2)
        {
        }

        // Replies with a negative result or status, or a command other than 1027, are taken and
        // dropped, leaving every slot null.
        if ((netClient.getResult() < 0) ||
            (netClient.getStatus() < 0) ||
            (netClient.getCommand() != 1027))
        {
            netClient.takeInputStream();
        }
        else
        {
            try
            {
                 //返回服务器的加载数量与资源数据
                din = new DataInputStream(netClient.takeInputStream());
                // Images are read in reply order; an exception stops reading and keeps the images
                // already placed.
                int listSize = din.readInt();

                for (int j = 0; j < listSize; j++)
                {
                    list[j] = tools.StreamUtil.readImage(din);
                }
            }
            catch (Exception ex)
            {
                System.out.println("loadnetimage" + ex.getMessage());
            }
        }

        return list;
    }

    /**
     * One value per store: the first save adds a record, and later saves overwrite record ID 1.
     */
    public final void saveString(String storeName, String value)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(baos);

        try
        {
            dout.writeUTF(value);
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }

        byte[] data = baos.toByteArray(); //收集数据

        RecordStore rs = null;

        // Null when the name is too long or the store cannot be opened; the value is then not
        // saved.
        if ((rs = openRecordStore(storeName)) == null)
        {
            System.out.println("error");
        }
        else
        {
            try
            {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                //如果记录中没有数据，添加新记录
                if (re.numRecords() == 0)
                {
                    rs.addRecord(data, 0, data.length);
                    System.out.println("add  ok" + value);
                }
                else //如果记录中已有数据，修改第一条记录
                {
                    rs.setRecord(1, data, 0, data.length);
                    System.out.println("modify  ok");
                }

                rs.closeRecordStore();
            }
            catch (Exception ex)
            {
                System.out.println("insert error");
                // On failure the store is closed through the helper, which swallows its own
                // errors.
                closeRecordStore(rs);
            }
        }
    }

    /**
     * Returns "" when the store cannot be opened, holds no record, or the read fails.
     */
    public final String loadString(String storeName)
    {
        String value = "";

        RecordStore rs = null;

        if ((rs = openRecordStore(storeName)) != null)
        {
            try
            {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.numRecords() <= 0)
                {
                    rs.closeRecordStore();
                    return value;
                }

                System.out.println("load user");

                ByteArrayInputStream bais = new ByteArrayInputStream(rs.
                        getRecord(1));
                DataInputStream din = new DataInputStream(bais);

                value = din.readUTF();
            }
            catch (Exception ex)
            {
                System.out.println("insert error");
            }
            // Closes the store on both the success and the exception path.
            closeRecordStore(rs);
        }
        else
        {
            System.out.println("error");
        }

        return value;
    }

    /**
     * Appends a new record every time without replacing older ones; callers check loadImageRecord
     * first.
     */
    private int saveImageRecord(String storeName, int id, byte[] data)
    {
        int ret = 1;
        RecordStore rs = null;

        Packet pk = new Packet();
        pk.type = id;
        pk.payload = data;

        byte[] record = pk.encode();

        if ((rs = openRecordStore(storeName)) == null)
        {
            System.out.println("error");
        }
        else
        {
            try
            {
                rs.addRecord(record, 0, record.length);

                rs.closeRecordStore();
                ret = 1;
            }
            catch (Exception ex)
            {
                ret = -1;
                System.out.println("insert error");
                closeRecordStore(rs);
            }
        }

        return ret;
    }

    //加载游戏图片
    private byte[] loadImageRecord(String imageName, int id)
    {
        RecordEnumeration re = null;
        RecordStore rs = null;
        byte[] entry = null;

        // A single Packet is reused to decode each record in turn.
        Packet pk = new Packet();

        //加载图片
        if ((rs = openRecordStore(imageName)) != null)
        {
            try
            {
                re = rs.enumerateRecords(null, null, false);

                if (re.numRecords() == 0)
                {
                    closeRecordStore(rs);
                    return null;
                }

                // Record IDs 1 to the record count are decoded in order, and the first whose type
                // equals id wins.
                for (int i = 1; i <= re.numRecords(); i++)
                {
                    entry = rs.getRecord(i);

                    pk.decode(entry);
                    if (pk.type == id)
                    {
                        System.out.println("loadfilestart");
                        entry = pk.payload;
                        System.out.println("loadsize=" + entry.length);
                        System.out.println("load ok" + entry.length);
                        closeRecordStore(rs);
                        return entry;
                    }
                }

                rs.closeRecordStore();
            }
            catch (Exception ex)
            {
                System.out.println("load error");
                closeRecordStore(rs);
            }
        }

        return null;
    }

    private RecordStore openRecordStore(String storeName)
    {
        RecordStore rs = null;

        // MIDP limits record store names to 32 characters, so longer names are rejected before
        // opening.
        if (storeName.length() > 32)
        {
            return null;
        }

        // Opening with true creates the store when it does not exist yet.
        try
        {
            //记录不存在时创建
            rs = RecordStore.openRecordStore(storeName, true);
        }
        catch (Exception ex)
        {
            return null;
        }

        return rs;
    }

    //关闭记录存储
    private void closeRecordStore(RecordStore rs)
    {
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("close error");
        }
    }
}
