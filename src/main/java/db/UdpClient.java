/*
 * Sends datagrams to one device address and hands every received datagram to a TaskListener on a
 * background daemon thread, which runs until close shuts the socket.
 */
package db;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/*
 * 与设备之间的UDP收发；系统属性 xp.device.address 设置时发往该地址
 * */
public class UdpClient {
    public static final String TAG = "UdpClient";
    public String ip;
    public int port;
    public DatagramSocket socket;

    public UdpClient(String ip, int port, TaskListener listener) {
        // The xp.device.address system property, when set, overrides the given ip.
        this.ip = System.getProperty("xp.device.address", ip);
        this.port = port;
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "socket error: ", e);
            return;
        }
        Thread receiver = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }
                // Copied to the received length because buf is reused for the next packet; onData
                // runs on the receiver thread.
                listener.onData(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        });
        // A daemon thread, so it does not keep the process alive.
        receiver.setDaemon(true);
        receiver.start();
    }

    public void send(byte[] data) throws IOException {
        // The host name is resolved on every send.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
    }

    public void close() {
        if (socket != null) socket.close();
    }
}
