/*
 * Keeps one Socket.IO socket for each url, path and namespace in a static map, so repeated connect
 * calls reuse the same socket. connect builds a websocket-only socket that reconnects on its own,
 * adds a hook that copies cookies from ServiceParent's CookieManager into each transport's request
 * headers, registers logging listeners and caches the socket. close and disconnect both disconnect
 * the cached socket and remove it from the map; disconnect also closes it. The map is a plain
 * HashMap with no synchronization.
 */
package io.pelmevex.android.services;

import android.util.Log;

import io.pelmevex.android.Constants;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.client.SocketIOException;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocketIOService {
    private static HashMap<String, Socket> socketHashMap = new HashMap<>();

    /**
     * The map key joins the three parts with '#', e.g. ("host", "/socket.io", "/chat") gives
     * "host#/socket.io#/chat".
     */
    private static String getHash(String  url, String path, String ns ) {
        return url +  "#" + path  + "#" + ns;
    }
    public static boolean ifExists(String url, String path, String ns_){
        String hash = getHash(url, path, ns_);
        return socketHashMap.containsKey(hash);
    }

    /**
     * Returns null whether or not a socket was cached for this key.
     */
    public static Socket close(String url, String path, String ns_ ){
        String hash = getHash(url, path, ns_);
        if(socketHashMap.containsKey(hash)) {
            Socket socket_ = socketHashMap.get(hash);
            Log.v("sktio", "- - Closing socket for " + url + ", path , ns " + ns_);
            socket_.disconnect();
            socketHashMap.remove(hash);
        }
        return null;
    }
    public static Socket connect(final String url, final String path, final String ns_ ) {
        final String hash = getHash(url, path, ns_);

        Log.v("sktio", " -  - Socket for " + url + ", path " + path  + ", ns " + ns_ +" requested");

        // A cached socket is returned as is, without checking whether it is still connected.
        if(socketHashMap.containsKey(hash)){
            return socketHashMap.get(hash);
        }

        try {
            IO.Options options = new IO.Options();

            options.path = path;
            options.transports = new String[]{"websocket"};
            options.reconnection = true;

            // url is used as the URI authority (host and optional port), and the socket is built
            // directly on the resulting Manager for namespace ns_.
            final Socket socket = new Socket(IO.socket(new URI(Constants.httpScheme, url, null, null, null), options).io(), ns_, null);

            // Runs for each transport the Manager creates, so cookies are read again whenever it
            // reconnects.
            socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // Add the stored cookies to the request headers
                            CookieManager cookieManager = ServiceParent.getCookieManager();
                            HashMap<String, List<String>> reqHeaders = new HashMap<>();
                            try {
                                // The lookup URI includes the socket path so that path-scoped
                                // cookies match. Returned entries such as "Cookie" overwrite
                                // same-named headers, and a lookup failure leaves the headers
                                // unchanged.
                                for ( Map.Entry<String, List<String>> entry : cookieManager.get(new URI(Constants.httpScheme, url, path, null, null), reqHeaders).entrySet() ) {
                                    headers.put(entry.getKey(), entry.getValue());
                                }
                            } catch (IOException | URISyntaxException ex) {
                            }
                        }
                    });
                }
            });

            socket.connect();

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v("sktio", "Socket io " + url + ", path : " +path + " is connected");
                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v("sktio", "Socket io " + url + "path : " +path +" is disconnected");
                    for (Object object : args) {
                        Log.e("sktio", "Disconnected - " + object.toString());
                    }

                }

            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v("sktio", "Socket io " + url + "path : " +path +" is erroneous");
                    for (Object object : args) {
                        Log.e("sktio", "object: " + object);
                        if(object instanceof SocketIOException){
                            ((SocketIOException) object).printStackTrace();
                        }
                    }

                }

            });

            // The socket is cached only after it is fully built; a URISyntaxException returns null
            // and caches nothing.
            socketHashMap.put(hash,socket);
            return socket;

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike close, this also calls close() on the socket before it is removed from the map.
     */
    public static void disconnect(String url, String path, String ns_ ) {
        String hash = getHash(url, path, ns_);
        Log.v("sktio", " -  - Socket for " + url + ", path " + path  + ", ns " + ns_ +" disconnecting");
        if (socketHashMap.containsKey(hash)){
            Socket socket_ = socketHashMap.get(hash);
            socket_.disconnect();
            socket_.close();
            socketHashMap.remove(hash);
        }
    }
}
