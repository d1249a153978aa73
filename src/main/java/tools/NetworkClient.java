/*
 * Queues one request at a time for a game server and sends it as an HTTP POST on a background
 * thread. Each request method, under the object lock, builds a binary body of command code,
 * current session id and either a UTF string of key=value pairs or raw bytes, then sets state to
 * 1. The worker polls every two seconds, sends the pending body, stores result, status and the new
 * session id, and sets state to 2. The caller then takes the open reply stream, which sets state
 * back to 0; that stream stays open until the next request starts.
 */
package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient implements Runnable {

  Thread thread;

  private static final int RESPONSED_SELECTED = 2;

  /**
   * When true, sendHttp goes to the gateway address in its URL and passes the real host in a
   * header; it is static, so every client shares it.
   */
  public static boolean useProxy = false;

  /**
   * Host and path used only for command 1001; any other command goes to a fixed host, and both can
   * be redirected by the game.server property.
   */
  public String serverUrl = "wap.game.example/spi/verify/qlmy.jsp";

  public String errorMessage;

  /**
   * 0 means idle, 1 means a body is waiting for the worker, and 2 means a reply has been handled;
   * volatile because the worker reads it without the lock.
   */
  private volatile int state = 0;

  /**
   * 0 when sendHttp reports success and -1 otherwise, including while a request is running.
   */
  private int result;

  /**
   * Signed status byte from the reply, or -99 when no reply byte has been read for the current
   * request.
   */
  private int status;

  private int command;

  /**
   * Written into every request body when that body is built, and replaced only when a reply
   * carries a positive id, so later requests pick up the id the server returned.
   */
  private int sessionId;

  /**
   * Wall-clock milliseconds at which the last reported reply completed.
   */
  private long timestamp = 0;

  /**
   * Reply length minus the 9 header bytes (two ints and a status byte); a reported length of 109
   * leaves 100.
   */
  private int contentLength = 0;

  private int stage;

  int requestType;

  String account;
  byte[] payload;

  DataInputStream input;
  HttpConnection connection;

  /**
   * The worker starts here, so each instance owns a polling thread whose loop never ends.
   */
  public NetworkClient() {
    startWorker();

  }

  public final synchronized int getState() {
    return state;
  }

  public final int getResult() {
    return result;
  }

  public final int getStatus() {
    return status;
  }

  public final int getCommand() {
    return command;
  }

  public final int getSessionId() {
    return sessionId;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * The reply stream belongs to the caller once state is 2, with the fields after the 9-byte
   * header left unread; clearing state lets the client accept the next request.
   */
  public final DataInputStream takeInputStream() {
    state = 0;
    return input;
  }

  /**
   * x_Params must hold at least three entries: account, name and password.
   */
  public final synchronized void login(String[] x_Params) {
    command = 1001;
    requestType = command;
    account = x_Params[0];
    String x_Data = "name=" + x_Params[1];
    x_Data += "&pwd=" + x_Params[2];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void sendLogout(String[] x_Params) {
    command = 1099;
    requestType = command;
    account = x_Params[0];
    payload = buildRequest("");
    state = 1;
  }

  /**
   * Needs four entries; the built string is also printed to standard output.
   */
  public final synchronized void sendMessage(String[] x_Params) {
    command = 1007;
    requestType = command;
    account = x_Params[0];
    String x_Data = "dest=" + x_Params[1];
    x_Data += "&message-content=" + x_Params[2];
    x_Data += "&message-type=" + x_Params[3];
    System.out.println(x_Data);
    payload = buildRequest(x_Data);
    state = 1;
  }

  /**
   * Raw bytes follow the two header ints with no length prefix, so the server must use the HTTP
   * length to find their end.
   */
  public final synchronized void sendBinary(String[] x_Params,
      byte[] x_ShapeRawData) {
    command = 1010;
    requestType = command;
    account = x_Params[0];
    payload = buildBinaryRequest(x_ShapeRawData);
    state = 1;
  }

  public final synchronized void enterGate(String[] x_Params) {
    command = 1020;
    requestType = command;
    account = x_Params[0];
    String x_UrlParams = "scene-id=" + x_Params[1];
    x_UrlParams += "&gate-id=" + x_Params[2];
    payload = buildRequest(x_UrlParams);
    state = 1;
  }

  public final synchronized void listOwnItems(String[] x_Params) {
    command = 1012;
    requestType = command;
    account = x_Params[0];
    String x_UrlParams = "scene-id=" + x_Params[1];
    x_UrlParams += "&npc-id=" + x_Params[2];
    payload = buildRequest(x_UrlParams);
    state = 1;
  }

  public final synchronized void buyProp(String[] x_Params) {
    command = 1014;
    requestType = command;
    account = x_Params[0];
    String x_UrlParams = "type=" + x_Params[1];
    x_UrlParams += "&prop-id=" + x_Params[2];
    x_UrlParams += "&count=" + x_Params[3];
    payload = buildRequest(x_UrlParams);
    state = 1;
  }

  public final synchronized void listFriends(String[] x_Params) {
    command = 1021;
    requestType = command;
    account = x_Params[0];
    String x_UrlParams = "type=" + x_Params[1];
    x_UrlParams += "&page-num=" + x_Params[2];
    payload = buildRequest(x_UrlParams);
    state = 1;
  }

  public final synchronized void changeFriend(String[] x_Params) {
    command = 1025;
    requestType = command;
    account = x_Params[0];
    String x_UrlParams = "type=" + x_Params[1];
    x_UrlParams += "&user-id=" + x_Params[2];
    payload = buildRequest(x_UrlParams);
    state = 1;
  }

  /**
   * Body layout is the command int, the session int, then writeUTF's 2-byte length and modified
   * UTF-8; "name=a&pwd=b" gives 4 + 4 + 2 + 12 = 22 bytes, and an empty string still adds two zero
   * length bytes.
   */
  private byte[] buildRequest(String x_Data) {
    ByteArrayOutputStream x_ByteStream = new ByteArrayOutputStream();
    DataOutputStream x_DataStream = new DataOutputStream(x_ByteStream);
    try {
      x_DataStream.writeInt(requestType);
      x_DataStream.writeInt(sessionId);
      x_DataStream.writeUTF(x_Data);
    } catch (Exception x_E) {
    }
    return x_ByteStream.toByteArray();
  }

  /**
   * Same header as buildRequest but the bytes are copied without a length prefix.
   */
  private byte[] buildBinaryRequest(byte[] x_Data) {
    ByteArrayOutputStream x_ByteStream = new ByteArrayOutputStream();
    DataOutputStream x_DataStream = new DataOutputStream(x_ByteStream);
    try {
      x_DataStream.writeInt(requestType);
      x_DataStream.writeInt(sessionId);
      x_DataStream.write(x_Data);
    } catch (Exception x_E) {
    }
    return x_ByteStream.toByteArray();
  }

  /**
   * Runs only on the worker thread; result and status are reset first so readers see failure
   * values while the send is in progress.
   */
  private void performRequest() {
    long x_TimeCache = 0;
    long x_Timespan = 0;
    try {
      x_TimeCache = System.currentTimeMillis();
      result = -1;
      status = -99;
      // The previous reply stream and its connection, kept open for the caller, are closed only
      // now, before a new connection replaces them.
      if (input != null) {
        input.close();
        input = null;
        connection.close();
      }
      // The request's kind and body are taken together; one issued during the send stays
      // pending and is sent next, and this reply is then not reported.
      byte[] x_Payload;
      int x_Kind;
      synchronized (this) {
        x_Payload = payload;
        x_Kind = requestType;
      }
      // sendHttp's boolean decides result; it also sets input, status, sessionId and errorMessage
      // as it reads the reply.
      if (sendHttp(x_Kind, account, x_Payload)) {
        result = 0;
      } else {
        result = -1;
      }
      synchronized (this) {
        if (payload == x_Payload) {
          payload = null;
          System.gc();
          x_TimeCache = System.currentTimeMillis();
          timestamp = x_TimeCache;
          state = 2;
        }
      }
    } catch (Exception ex) {
      System.out.println("net request error");
      ex.printStackTrace();
    }
  }

  /**
   * Returns true only for an HTTP 200 reply that is not a failed command 1001 and whose
   * contentLength is not -1; any exception gives false.
   */
  private boolean sendHttp(int x_Kind, String x_Url,
      byte[] x_UrlParams) {
    HttpConnection x_Connection = null;
    boolean x_Result = false;
    try {
      String x_Host = "";
      String x_Params = "";
      if (x_Kind == 1001) {
        x_Params = serverUrl;
      } else {
        x_Params = "203.0.113.81/Familiar";
      }
      // The setting game.server (host:port) points both addresses at another host, same path.
      String x_Server = System.getProperty("game.server");
      if (x_Server != null) {
        // Only the part from the first slash is kept, so "h:8080" with the default URL gives
        // "h:8080/spi/verify/qlmy.jsp".
        x_Params = x_Server + x_Params.substring(x_Params.indexOf("/"));
      }
      // Through the WAP gateway the real host goes in X-Online-Host.
      if (useProxy) {
        // The host is everything before the first slash and the gateway URL keeps the path after
        // it.
        x_Host = x_Params.substring(0, x_Params.indexOf("/"));
        x_Params = "10.0.0.172:80/"
            + x_Params.substring(x_Host.length() + 1);
      }
      // Both addresses are written without a scheme, so one is added here before Connector.open.
      if (!x_Params.startsWith("http://")) {
        x_Params = "http://" + x_Params;
      }
      x_Connection = (HttpConnection) Connector.open(x_Params);
      x_Connection.setRequestMethod(HttpConnection.POST);
      if (useProxy) {
        x_Connection.setRequestProperty("X-Online-Host", x_Host);
      }
      // The body is written in one block after this header, so the header matches its exact byte
      // count.
      x_Connection.setRequestProperty("Content-Length",
          Integer.toString(x_UrlParams.length));
      OutputStream x_OutputStream = x_Connection.openOutputStream();
      x_OutputStream.write(x_UrlParams);
      x_OutputStream.close();
      int x_Code = x_Connection.getResponseCode();
      if (x_Code == HttpConnection.HTTP_OK) {
        input = x_Connection.openDataInputStream();
        // The reply starts with two ints; only the second is used, as the new session id, and only
        // when above zero.
        int x_InputSessionId = input.readInt();
        int x_SessionId = input.readInt();
        if (x_SessionId > 0) {
          sessionId = x_SessionId;
        }
        status = input.readByte();
        contentLength = (int) x_Connection.getLength() - 9;
        // A failed command 1001 carries a UTF error text right after the status byte; other
        // commands leave their body unread for the caller.
        if (x_Kind == 1001 && status < 0) {
          errorMessage = input.readUTF();
          System.out
              .println("String>usc>))))>"
                  + errorMessage);
          x_Result = false;
        } else {
          if (contentLength != -1) {
            x_Result = true;
          }
        }
      }
    } catch (Exception x_E) {
      x_E.printStackTrace();
      x_Result = false;
    }
    // MicroEmulator's close() also closes the reply stream, so a connection with a reply is
    // closed with it, when the next request starts.
    connection = x_Connection;
    try {
      // When the reply was not 200, no stream was opened, so the connection closes at once.
      if (input == null) {
        x_Connection.close();
      }
    } catch (Exception x_ClsE) {
      x_ClsE.printStackTrace();
    }
    return x_Result;
  }

  /**
   * Same body layout as sendBinary under a different command code.
   */
  public final synchronized void sendRawData(String[] x_Params,
      byte[] x_RawData) {
    command = 1027;
    requestType = command;
    account = x_Params[0];
    payload = buildBinaryRequest(x_RawData);
    state = 1;
  }

  /**
   * Needs five entries; updateAccount builds the same fields under its own command code.
   */
  public final synchronized void register(String[] x_Params) {
    command = 1002;
    requestType = command;
    account = x_Params[0];
    String x_Data = "name=" + x_Params[1];
    x_Data += "&pwd=" + x_Params[2];
    x_Data += "&nick=" + x_Params[3];
    x_Data += "&gender=" + x_Params[4];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void updateAccount(String[] x_Params) {
    command = 1003;
    requestType = command;
    account = x_Params[0];
    String x_Data = "name=" + x_Params[1];
    x_Data += "&pwd=" + x_Params[2];
    x_Data += "&nick=" + x_Params[3];
    x_Data += "&gender=" + x_Params[4];
    payload = buildRequest(x_Data);
    state = 1;
  }

  /**
   * Commands with no fields still send an empty UTF string, which is two zero bytes after the
   * header.
   */
  public final synchronized void requestQuiz(String[] x_Params) {
    command = 1034;
    requestType = command;
    account = x_Params[0];
    payload = buildRequest("");
    state = 1;
  }

  public final synchronized void signUp(String[] x_Params) {
    command = 1035;
    requestType = command;
    account = x_Params[0];
    payload = buildRequest("");
    state = 1;
  }

  public final synchronized void giveNpcItem(String[] x_Params) {
    command = 1016;
    requestType = command;
    account = x_Params[0];
    String x_Data = "npc-id=" + x_Params[1];
    x_Data += "&count=" + x_Params[2];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void sendSceneGlobal(String[] x_Params) {
    command = 1031;
    requestType = command;
    account = x_Params[0];
    String x_Data = "scene=" + x_Params[1];
    x_Data += "&global=" + x_Params[2];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void upgrade(String[] x_Params) {
    command = 1032;
    requestType = command;
    account = x_Params[0];
    payload = buildRequest("");
    state = 1;
  }

  public final int isReady() {
    return stage == RESPONSED_SELECTED ? 1 : 0;
  }

  public final synchronized void requestMessageLog(String[] x_Params) {
    command = 1030;
    requestType = command;
    account = x_Params[0];
    payload = buildRequest("");
    state = 1;
  }

  public final synchronized void submitAnswer(String[] x_Params) {
    command = 1036;
    requestType = command;
    account = x_Params[0];
    String x_Data = "id=" + x_Params[1];
    x_Data += "&answer=" + x_Params[2];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void inviteHome(String[] x_Params) {
    command = 1029;
    requestType = command;
    account = x_Params[0];
    String x_Data = "user-id=" + x_Params[1];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void marry(String[] x_Params) {
    command = 1026;
    requestType = command;
    account = x_Params[0];
    String x_Data = "id=" + x_Params[1];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void requestProfile(String[] x_Params) {
    command = 1006;
    requestType = command;
    account = x_Params[0];
    String x_Data = "qid=" + x_Params[1];
    payload = buildRequest(x_Data);
    state = 1;
  }

  /**
   * Like the other binary senders, the body holds the current session id when built.
   */
  public final synchronized void sendPayload(String[] x_Params,
      byte[] x_ShapeRawData) {
    command = 1005;
    requestType = command;
    account = x_Params[0];
    this.payload = buildBinaryRequest(x_ShapeRawData);
    state = 1;
  }

  public final synchronized void checkUpdate(String[] x_Params) {
    command = 1004;
    requestType = command;
    account = x_Params[0];
    String x_Data = "current-version=" + x_Params[1];
    x_Data += "&last-time=" + x_Params[2];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void listByKind(String[] x_Params) {
    command = 1023;
    requestType = command;
    account = x_Params[0];
    String x_Data = "kind-id=" + x_Params[1];
    x_Data += "&sub-kind=" + x_Params[2];
    x_Data += "&req-page=" + x_Params[3];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void sellProp(String[] x_Params) {
    command = 1015;
    requestType = command;
    account = x_Params[0];
    String x_Data = "type=" + x_Params[1];
    x_Data += "&prop-id=" + x_Params[2];
    x_Data += "&count=" + x_Params[3];
    payload = buildRequest(x_Data);
    state = 1;
  }

  public final synchronized void useProp(String[] x_Params) {
    command = 1033;
    requestType = command;
    account = x_Params[0];
    String x_Data = "&prop-id=" + x_Params[1];
    payload = buildRequest(x_Data);
    state = 1;
  }

  /**
   * Needs five entries: account, user id, prop kind, prop id and count.
   */
  public final synchronized void giveProp(String[] x_Params) {
    command = 1028;
    requestType = command;
    account = x_Params[0];
    String x_Data = "user-id=" + x_Params[1];
    x_Data += "&prop-kind=" + x_Params[2];
    x_Data += "&prop-id=" + x_Params[3];
    x_Data += "&prop-count=" + x_Params[4];
    payload = buildRequest(x_Data);
    state = 1;
  }

  /**
   * Polling every 2000 ms means a request waits up to two seconds before it is sent; exceptions,
   * including interruption, are swallowed so the loop keeps running.
   */
  public final void run() {
    while (true) {
      try {
        Thread.sleep(2000);
        // State 2 is not resent; the worker waits until a new request sets state to 1 again.
        if (state == 1) {
          performRequest();
        }
      } catch (Exception x_Ex) {
      }
    }
  }

  public final void startWorker() {
    thread = new Thread(this);
    thread.start();
  }

}
