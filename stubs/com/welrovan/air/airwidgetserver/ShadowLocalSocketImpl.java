// Device stand-in: Android's local sockets under Robolectric, each name a Unix domain socket file in java.io.tmpdir.
package com.welrovan.air.airwidgetserver;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private ServerSocketChannel server;
    private SocketChannel channel;

    private static UnixDomainSocketAddress fileOf(LocalSocketAddress address) {
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), address.getName()));
    }

    /**
     * The socket type is ignored and nothing is opened here, unlike Android's LocalSocketImpl,
     * which creates the socket descriptor in create; in this stub a channel exists only after
     * bind, accept or connect.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        UnixDomainSocketAddress file = fileOf(endpoint);
        Files.deleteIfExists(file.getPath());
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(file);
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        accepted.channel = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        channel = SocketChannel.open(fileOf(address));
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }
}
