/*
 * Checks the app's socket.io connection end to end. A socket.io server, built from
 * socket.io-server over engine.io-server, is bridged onto a Java-WebSocket server on a free
 * loopback port. The page asks the host to connectWebSocket, and the test watches the server's
 * lists of connected sockets and handshake paths. Server messages must reach the page as a
 * webSocketEvent call, and a repeated connect must open no second connection. Pausing the activity
 * must drop the connection, and resuming must open a new one.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J13: connectWebSocket against a socket.io server on 127.0.0.1; pause disconnects, resume reconnects. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    /** A socket.io server (socket.io-server over engine.io-server) on a plain WebSocket server. */
    private static class SocketIo extends WebSocketServer {
        /**
         * Fed one EngineIoWebSocket per raw connection in onOpen; the socket.io server built in
         * the constructor sits on top of it.
         */
        final EngineIoServer engine = new EngineIoServer();
        /**
         * Live socket.io sockets: added on connection and removed on disconnect, so its size
         * counts open connections. Server threads write it while the test thread reads it.
         */
        final List<SocketIoSocket> connected = new CopyOnWriteArrayList<>();
        /**
         * One handshake path per opened WebSocket, reconnects included, so its size counts every
         * connect.
         */
        final List<String> paths = new CopyOnWriteArrayList<>();
        /**
         * Maps each raw connection to its engine.io wrapper, so frames and closes reach the right
         * session.
         */
        final Map<WebSocket, EngineIoWebSocket> open = new ConcurrentHashMap<>();
        /**
         * Counted down in onStart; the test waits on it before reading the port.
         */
        final CountDownLatch started = new CountDownLatch(1);

        SocketIo() {
            // Port 0 binds a free port, read later through getPort().
            super(new InetSocketAddress("127.0.0.1", 0));
            // The root namespace's connection handler keeps the connected list current: it adds
            // each socket and removes it on its disconnect.
            new SocketIoServer(engine).namespace("/").on("connection", args -> {
                SocketIoSocket socket = (SocketIoSocket) args[0];
                connected.add(socket);
                socket.on("disconnect", a -> connected.remove(socket));
            });
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The resource descriptor is the request path plus query, e.g.
            // /live/socket.io/?...&domain=example.org&uuid=u-1. The path is kept for the test, and
            // the query is decoded for engine.io.
            URI uri = URI.create(handshake.getResourceDescriptor());
            paths.add(uri.getPath());
            Map<String, String> query = new HashMap<>();
            // Values are URL-decoded; a pair without '=' maps its key to the empty string, e.g.
            // "uuid=u-1" gives uuid → u-1.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            // Adapts the raw connection to engine.io: writes go out as text or binary frames,
            // close closes the connection, and no headers are passed on.
            EngineIoWebSocket socket = new EngineIoWebSocket() {
                public Map<String, String> getQuery() {
                    return query;
                }

                public Map<String, List<String>> getConnectionHeaders() {
                    return new HashMap<>();
                }

                public void write(String message) {
                    conn.send(message);
                }

                public void write(byte[] message) {
                    conn.send(message);
                }

                public void close() {
                    conn.close();
                }
            };
            open.put(conn, socket);
            // From here on engine.io runs the handshake and the session over this wrapper.
            engine.handleWebSocket(socket);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // Client text frames enter the session as message events.
            open.get(conn).emit("message", message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            open.get(conn).emit("message", (Object) message.array());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            // Removing the wrapper and emitting close ends the session, which makes socket.io fire
            // disconnect and so empties connected. A connection not in the map is skipped.
            EngineIoWebSocket socket = open.remove(conn);
            if (socket != null) {
                socket.emit("close");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    @Test
    public void messagesReachThePageWhileTheAppIsInFront() throws Exception {
        SocketIo server = new SocketIo();
        server.start();
        // The server must be listening before its port goes into the driver's options.
        assertTrue(server.started.await(10, TimeUnit.SECONDS));
        // The socket server URL and path come from these options; the path /live makes the
        // handshake go to /live/socket.io/.
        PageDriver page = new PageDriver("uuid", "u-1",
                "socketserverurl", "http://127.0.0.1:" + server.getPort(), "socketserverpath", "/live");
        try {
            // The domain argument reaches the server as a query parameter of the handshake, next
            // to the uuid option.
            page.send("connectWebSocket", null, "domain", "example.org");
            page.await(() -> server.connected.size() == 1);
            assertEquals("/live/socket.io/", server.paths.get(0));
            Map<String, String> query = server.connected.get(0).getInitialQuery();
            assertEquals("example.org", query.get("domain"));
            assertEquals("u-1", query.get("uuid"));

            // a second connect while connected opens no second connection
            page.send("connectWebSocket", null, "domain", "example.org");
            // A server message; the page must receive its JSON through a call guarded by a check
            // that window.webSocketEvent exists.
            server.connected.get(0).send("message", new JSONObject().put("text", "hi"));
            page.await(() -> page.posted("if (window.webSocketEvent) {webSocketEvent({\"text\":\"hi\"})}"));
            // Still one handshake path: the second connectWebSocket did not open a new connection.
            assertEquals(1, server.paths.size());

            // Pausing must close the connection; resuming must connect again, which adds a second
            // handshake path.
            page.controller.pause();
            page.await(() -> server.connected.isEmpty());
            page.controller.resume();
            page.await(() -> server.connected.size() == 1);
            assertEquals(2, server.paths.size());
        } finally {
            // Drops the app's socket first, so no reconnect is attempted while the driver and the
            // server shut down.
            page.host.app.disconnectSocket();
            page.close();
            server.stop();
        }
    }
}
