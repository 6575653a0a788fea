package net.ralmero;

import androidx.appcompat.widget.z2;

import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import net.connection.CipherSuites;
import net.connection.ConnectionSpec;
import net.util.TlsUtil;

/**
 * Holds state across connection retries: each call to configureSocket moves past the spec it used.
 */
public final class TlsSpecSelector {

    public final List<ConnectionSpec> connectionSpecs;

    public int nextSpecIndex = 0;

    public boolean fallbackPossible;

    public boolean isFallback;


    public TlsSpecSelector(List<ConnectionSpec> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }
    public ConnectionSpec configureSocket(SSLSocket socket) throws UnknownServiceException {
        ConnectionSpec tlsConfiguration = null;

        // The scan starts at nextSpecIndex, so a retry tries the next compatible spec rather than
        // repeating one.
        for (int i = nextSpecIndex, size = connectionSpecs.size(); i < size; i++) {
            ConnectionSpec connectionSpec = connectionSpecs.get(i);
            if (connectionSpec.isCompatible(socket)) {
                tlsConfiguration = connectionSpec;
                nextSpecIndex = i + 1;
                break;
            }
        }

        // No compatible spec remains from nextSpecIndex onward.
        if (tlsConfiguration == null) {
            throw new UnknownServiceException(
                    "Unable to find acceptable protocols. isFallback=" + isFallback
                            + ", modes=" + connectionSpecs
                            + ", supported protocols="
                            + Arrays.toString(socket.getEnabledProtocols()));
        }

        // A later compatible spec means another attempt is still possible.
        boolean isFallbackPossible = false;
        for (int i = nextSpecIndex, size = connectionSpecs.size(); i < size; i++) {
            if (connectionSpecs.get(i).isCompatible(socket)) {
                isFallbackPossible = true;
                break;
            }
        }
        // Tells the caller whether a retry could find another compatible spec.
        fallbackPossible = isFallbackPossible;


        String[] tlsVersions = tlsConfiguration.tlsVersions;
        String[] cipherSuites = tlsConfiguration.cipherSuites;
        // A null list in the spec keeps the socket's enabled values; otherwise only values present
        // in both are kept.
        String[] cipherSuiteSelection = cipherSuites != null
                ? TlsUtil.intersect(CipherSuites.ORDER_BY_NAME, socket.getEnabledCipherSuites(), cipherSuites)
                : socket.getEnabledCipherSuites();
        String[] sslSocketProtocols = tlsVersions != null
                ? TlsUtil.intersect(TlsUtil.NATURAL_ORDER, socket.getEnabledProtocols(), tlsVersions)
                : socket.getEnabledProtocols();

         int mark = -1;
        String[] suites = socket.getSupportedCipherSuites();
         // This searches the supported suites, not the enabled ones, so the marker can be added
         // even when it is not enabled.
         for (int i = 0, length = suites.length; i < length; i++) {
            if (CipherSuites.ORDER_BY_NAME.compare(suites[i], "TLS_FALLBACK_SCSV") == 0) {
                mark = i;
                break;
            }
        }

        // On a fallback attempt, the fallback marker suite is appended after the selected suites.
        if (isFallback && mark != -1) {
            String[] newCipherSuiteSelection = new String[cipherSuiteSelection.length + 1];
            System.arraycopy(
                    cipherSuiteSelection, 0, newCipherSuiteSelection, 0, cipherSuiteSelection.length);
            newCipherSuiteSelection[newCipherSuiteSelection.length - 1] = suites[mark];
            cipherSuiteSelection = newCipherSuiteSelection;
        }

        z2 t = new z2();
        t.a = tlsConfiguration.tls;
        t.c = cipherSuites;
        t.d = tlsVersions;
        t.b = tlsConfiguration.supportsTlsExtensions;
        t.a(cipherSuiteSelection);
        t.c(sslSocketProtocols);
        ConnectionSpec appliedSpec = new ConnectionSpec(t);

        // Enable exactly the right protocols.
        if (appliedSpec.tlsVersions != null) {
            // A null list leaves the socket's current setting unchanged.
            socket.setEnabledProtocols(appliedSpec.tlsVersions);
        }

        // Enable exactly the right cipher suites.
        if (appliedSpec.cipherSuites != null) {
            socket.setEnabledCipherSuites(appliedSpec.cipherSuites);
        }

        // Returns the spec from the list, not the narrowed one applied to the socket.
        return tlsConfiguration;
    }


}
