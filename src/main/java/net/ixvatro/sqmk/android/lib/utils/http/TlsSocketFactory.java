/*
 * Apache SSLSocketFactory that makes its sockets from its own TLS SSLContext rather than from the
 * trust store passed to super. The hostname verifier set on the factory is applied to sockets
 * layered over an existing connection.
 */
package net.ixvatro.sqmk.android.lib.utils.http;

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

public final class TlsSocketFactory extends SSLSocketFactory {
  private SSLContext sslContext;

  public TlsSocketFactory(KeyStore trustStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    super(trustStore);

    this.sslContext = SSLContext.getInstance("TLS");
    // Null trust managers select the platform's default certificate validation
    this.sslContext.init(null, null, null);
  }

  @Override
  public final Socket createSocket() throws IOException {
    return this.sslContext.getSocketFactory().createSocket();
  }

  @Override
  public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // Layers TLS over an already connected socket; verify throws IOException on a host mismatch,
    // so such a socket is never returned.
    SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    getHostnameVerifier().verify(host, sslSocket);
    return sslSocket;
  }
}
