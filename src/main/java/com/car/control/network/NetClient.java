/*
 * Keeps a TCP connection to one server, reads header-style requests from it into Listener calls,
 * and writes queued text replies back. start launches an OutputThread that connects with retries,
 * starts an InputThread for reading, and then drains replyQueue itself. Both threads share the
 * socket streams and the bStop flag. Once askExit or close sets bStop, the writer's wait is woken
 * and both loops end, and each thread calls close when it exits.
 */
package com.car.control.network;

import android.util.Log;

import com.car.common.model.ResultItem;
import com.car.control.util.NetworkListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

public class NetClient {
    /**
     * Volatile, so the checks made outside the replyQueue lock see a stop set by the other thread.
     */
    volatile boolean bStop;

    private Socket client;
    InputStream in;
    OutputStream out;

    private LinkedList<String> replyQueue = new LinkedList<String>();

    Listener listener;
    /**
     * Static, so one failure count is shared by every NetClient; it is reset on success and after
     * giving up.
     */
    private static int sConnectTimeOut = 0;
    NetworkListener.ServerInfo serverInfo;

    public NetClient(NetworkListener.ServerInfo server, Listener l) {
        this.serverInfo = server;
        listener = l;
    }

    private void connect() {
        // Each failure sleeps one second; the tenth consecutive failure stops the client and
        // reports onConnectFailed. Counts 1 to 9 sleep, so giving up takes about nine seconds of
        // waiting plus connect time.
        while (!this.bStop) {
            try {
                client = new Socket(serverInfo.ipAddress, serverInfo.port);
                // Disables Nagle's algorithm so short replies leave at once instead of being
                // batched.
                client.setTcpNoDelay(true);
                out = client.getOutputStream();
                in = new BufferedInputStream(client.getInputStream());
                sConnectTimeOut = 0;
                break;
            } catch (Exception e) {
                sConnectTimeOut++;
                Log.d("NetClientImpl", "Connect to " + serverInfo.ipAddress + ":" + serverInfo.port
                        + " failed:" + e.toString() + " sConnectTimeOut = "
                        + sConnectTimeOut);
                if (sConnectTimeOut < 10) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    this.askExit();
                    sConnectTimeOut = 0;
                    if (listener != null) {
                        listener.onConnectFailed();
                    }
                    return;
                }
            }
        }
        // The loop also ends when askExit set bStop during retries; the streams are then never
        // opened.
        if (!this.bStop) {
            Log.d("NetClientImpl", "Connect to server ok:" + serverInfo.name);
        } else {
            Log.d("NetClientImpl", "Connect to server stopped:" + serverInfo.name);
        }
    }

    void writeReplies() throws IOException {
        String reply = null;
        while (true) {
            // Waits on replyQueue's monitor until a reply arrives or bStop is set; the notifyAll
            // in close and askExit wakes it.
            synchronized (replyQueue) {
                while (!this.bStop) { // tak na wypadek interrupt()
                    reply = replyQueue.poll();
                    if (reply != null)
                        break;

                    try {
                        replyQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // After a stop wake-up, reply may be null or stale, so nothing is written.
            if (bStop) {
                break;
            }
            Log.d("NetClientImpl", "-------------Reply-------------\n" + reply);
            // Sent as UTF-8 with no added framing, so the reply text must carry its own line
            // breaks.
            out.write(reply.getBytes("UTF-8"));
            out.flush();
        }
    }

    /**
     * Request.parse returns a Request or throws, so this loop runs until the stream ends or fails,
     * surfacing as an exception.
     */
    void readRequests() throws IOException { // tylko w tym watku
        Request request;
        // One 8 KiB buffer is reused for every line; a longer line makes readLine throw
        // ArrayIndexOutOfBoundsException.
        byte []buf = new byte[8*1024];
        while ((request = Request.parse(in, buf)) != null) {
            Log.d("NetClientImpl", "----------Request----------\n" + request);
            // REQ selects at most one control action and unknown values are ignored; QUIT stops
            // the client before onQuit is called.
            String reqPara = request.getHeader("REQ", "");
            if (reqPara.length() > 0) {
                if (reqPara.equals("QUIT")) {
                    this.askExit();
                    if (listener != null) {
                        listener.onQuit();
                    }
                } else if ( reqPara.equals("START")) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }  else if (reqPara.equals("BEGIN")) {
                    if (listener != null) {
                        listener.onBegin();
                    }
                }  else if (reqPara.equals("END")) {
                    if (listener != null) {
                        listener.onEnd();
                    }
                } else if (reqPara.equals("PROGRESS_SHOW")) {
                    if (listener != null) {
                        listener.showProgress(true);
                    }
                } else if (reqPara.equals("PROGRESS_UNSHOW")) {
                    if (listener != null) {
                        listener.showProgress(false);
                    }
                }
            }
            // One request may carry REQ, TIPS and RESULT together; each is handled independently,
            // in that order.
            String tips = request.getHeader("TIPS", "");
            if (tips.length() > 0) {
                if (listener != null) {
                    listener.onTips(tips);
                }
            }
            String str = request.getHeader("RESULT", "");
            if (str.length() > 0) {
                ArrayList<ResultItem> listRet = new ArrayList<ResultItem>();
                // RESULT holds the item count and the items sit in ITEM0 to ITEM(count-1),
                // collected until the first missing one. For example, RESULT:3 with only ITEM0 and
                // ITEM1 yields two items. A non-numeric count throws NumberFormatException and
                // ends the reader.
                int count = Integer.valueOf(str);
                for (int i=0; i<count; i++) {
                    str = request.getHeader("ITEM"+i, "");
                    if (str.length() > 0) {
                        ResultItem item = ResultItem.parse(str);
                        listRet.add(item);
                    } else {
                        break;
                    }
                }
                if (listener != null) {
                    listener.onResult(listRet);
                }
            }
        }
    }

    /**
     * Started only after connect succeeded, so in is already set when it reads.
     */
    final class InputThread extends Thread {
        public void run() {
            try {
                readRequests();
            } catch (IOException e) {
                if (!bStop) {
                    Log.w("NetClientImpl", "Input IO error:", e);
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Input error:", e);
            } finally {
                Log.d("NetClientImpl", "InThread exited.");
                // Closing here also sets bStop, which wakes and ends the writer.
                close();
            }
        }
    }

    final class OutputThread extends Thread {
        public void run() {
            try {
                connect();
                if (!bStop) {
                    InputThread inputThread = new InputThread();
                    inputThread.start();
                }
                // writeReplies returns normally only once bStop is set, so this loop ends with it.
                while (!bStop) {
                    writeReplies();
                }
            } catch (IOException e) {
                if (!bStop) {
                    Log.w("NetClientImpl", "Run error:", e);
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Run error:", e);
            } finally {
                Log.d("NetClientImpl", "OutThread exited.");
                close();
            }
        }
    }

    public void start() {
        OutputThread outputThread = new OutputThread();
        outputThread.start();
    }

    /**
     * Returns at once when already stopped; unlike askExit, it also closes both streams under the
     * lock.
     */
    void close() {
        if (bStop) {
            return;
        }
        synchronized (replyQueue) {
            bStop = true;
            replyQueue.clear();
            replyQueue.notifyAll();
            try {
                in.close();
                out.close();
                if (client != null && !client.isClosed()) {
                    client.close();
                    client = null;
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Exception:", e);
            }
        }
    }

    /**
     * Sets the stop flag and closes only the socket; a blocked read then fails, and the
     * InputThread's finally calls close, which returns early because bStop is already true.
     */
    public void askExit() {
        Log.d("NetClientImpl", "askExit ...");
        if (bStop) {
            return;
        }
        synchronized (replyQueue) {
            bStop = true;
            replyQueue.clear();
            replyQueue.notifyAll();
            try {
                if (client != null && !client.isClosed()) {
                    client.close();
                    client = null;
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Exception:", e);
            }
        }
    }

    public interface Listener {
        void onTips(String str);
        void onStart();
        void onBegin();
        void onEnd();
        void onQuit();
        void showProgress(boolean show);
        void onResult(ArrayList<ResultItem> listItem);
        void onConnectFailed();
    }
}
