/*
 * Stand-in for the call server, which can't be had here: not the real server, only what the app
 * needs of it. It listens on a port of this machine (loopback) and sends each line typed on its
 * standard input, as it is, to every client connected at that moment; a client that has closed is
 * dropped. It has no frames and no timer of its own.
 *
 * Run: java stubs/CallServer.java 5000
 * then type frames such as <<==LIST_SRVCE[2]:1&Accueil[#]2&Soins==>>
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        List<Socket> clients = new CopyOnWriteArrayList<>();

        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    System.out.println("client connected: " + client.getRemoteSocketAddress());
                    // The client sends nothing: the end of its stream means it has closed.
                    Thread watcher = new Thread(() -> {
                        try {
                            while (client.getInputStream().read() != -1) { }
                        } catch (IOException e) {
                            // closed
                        }
                        drop(clients, client);
                    });
                    watcher.setDaemon(true);
                    watcher.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            for (Socket client : clients) {
                try {
                    client.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                    client.getOutputStream().flush();
                } catch (IOException e) {
                    drop(clients, client);
                }
            }
            System.out.println("sent to " + clients.size() + " client(s)");
        }
        server.close();
    }

    private static void drop(List<Socket> clients, Socket client) {
        if (clients.remove(client)) {
            System.out.println("client closed: " + client.getRemoteSocketAddress());
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
