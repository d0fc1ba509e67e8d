package db;

public class UdpClient {
    public UdpClient(String ip, int port, TaskListener listener) { throw new UnsupportedOperationException("todo"); }
    public void send(byte[] data) throws java.io.IOException { throw new UnsupportedOperationException("todo"); }
    public void close() { throw new UnsupportedOperationException("todo"); }
}
