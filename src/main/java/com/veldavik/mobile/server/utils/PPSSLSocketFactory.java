/*
 * Gives Apache HttpClient TLS 1.2 sockets made by a JDK SSLContext instead of the superclass's
 * own. RestService registers it for https on port 443 and sets its hostname verifier.
 */
package com.veldavik.mobile.server.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

class PPSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

    PPSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
        // default trust managers of the platform
        sslContext.init(null, null, null);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The verifier throws when the host does not match the server certificate, so a socket
        // layered over an existing connection is only returned after that check passes.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
