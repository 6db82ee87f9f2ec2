/*
 * Stand-in for the VPN engine, the native IKEv2 daemon "charon", which cannot run here.
 * CharonVpnService drives it as it would drive the engine: it takes the gateway, the credentials
 * and the trusted CA certificates, refuses when the gateway or a credential is missing, and
 * otherwise reports the connection up with a virtual address for the tunnel. It sends nothing
 * over the network.
 */
package charon;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class Charon {
    private ParcelFileDescriptor tunnel;
    private Collection<X509Certificate> caCertificates;

    public boolean initiate(String gateway, String username, String password,
                            Collection<X509Certificate> caCertificates) {
        if (isEmpty(gateway) || isEmpty(username) || isEmpty(password)) {
            return false;
        }
        this.caCertificates = caCertificates;
        return true;
    }

    public InetAddress getVirtualAddress() throws UnknownHostException {
        return InetAddress.getByAddress(new byte[]{10, 0, 0, 2});
    }

    public Collection<X509Certificate> getCaCertificates() {
        return caCertificates;
    }

    /**
     * The tunnel's file descriptor, which the real engine reads and writes; null where the host
     * has no TUN device.
     */
    public void attachTunnel(ParcelFileDescriptor tunnel) {
        this.tunnel = tunnel;
    }

    public void deinitialize() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                // already closed
            }
            tunnel = null;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
