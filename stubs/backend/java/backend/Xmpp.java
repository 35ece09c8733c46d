package backend;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSession;

/**
 * The XMPP side of the stand-in: creates members' accounts by in-band registration and sends the
 * alert messages (the "oasis" element in jabber:client that AlertPacketProvider parses) as the
 * service account. When the server cannot be reached it logs and skips, so REST keeps working.
 */
final class Xmpp {

    static final String DOMAIN = "localhost";
    static final String SERVICE_USER = "oasis-service";
    private static final String SECRET = "oasis-backend-xmpp";
    private static final int PORT = Integer.getInteger("backend.xmpp.port", 5222);

    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-xmpp");
        t.setDaemon(true);
        return t;
    });
    private XMPPTCPConnection service;

    /** The account password of a username; derived, so an account kept by the server still matches. */
    static String password(String username) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(username.toLowerCase().getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.substring(0, 20);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static XMPPTCPConnection connection() {
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(DOMAIN).setHost(DOMAIN).setPort(PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier(Xmpp::verifyHost)
                .setSendPresence(false)
                .build());
    }

    /** Accepts the server certificate when its DNS name or CN is the host. */
    private static boolean verifyHost(String host, SSLSession session) {
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            if (cert.getSubjectAlternativeNames() != null)
                for (List<?> name : cert.getSubjectAlternativeNames())
                    if (Integer.valueOf(2).equals(name.get(0)) && host.equalsIgnoreCase((String) name.get(1))) return true;
            return cert.getSubjectX500Principal().getName().matches("(?i)(.*,)?CN=" + Pattern.quote(host) + "(,.*)?");
        } catch (Exception e) {
            return false;
        }
    }

    /** Creates the account (XEP-0077); an existing account counts as created. False when unreachable. */
    boolean register(String username, String password) {
        XMPPTCPConnection c = connection();
        try {
            c.connect();
            AccountManager.getInstance(c).createAccount(username.toLowerCase(), password);
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() == XMPPError.Condition.conflict) return true;
            BackendServer.log("xmpp: registering " + username + " failed: " + e.getMessage());
        } catch (Exception e) {
            BackendServer.log("xmpp: not available, skipping account " + username + ": " + e);
        } finally {
            c.disconnect();
        }
        return false;
    }

    /** Queues an "oasis" message with the JSON to the jid; sent in order by one thread. */
    void send(final String jid, final String json) {
        sender.execute(() -> {
            try {
                if (service == null || !service.isAuthenticated()) {
                    if (service != null) service.disconnect();
                    service = null;
                    register(SERVICE_USER, password(SERVICE_USER));
                    XMPPTCPConnection c = connection();
                    c.connect();
                    c.login(SERVICE_USER, password(SERVICE_USER), "backend");
                    service = c;
                }
                Message message = new Message(jid);
                message.addExtension(new OasisElement(json));
                service.sendStanza(message);
            } catch (Exception e) {
                BackendServer.log("xmpp: message to " + jid + " not sent: " + e);
                if (service != null) service.disconnect();
                service = null;
            }
        });
    }

    /** Waits until the queued messages have been handed to the server (tests). */
    void flush() {
        try {
            sender.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            BackendServer.log("xmpp: flush: " + e);
        }
    }

    void stop() {
        sender.execute(() -> {
            if (service != null) service.disconnect();
            service = null;
        });
        sender.shutdown();
    }

    /** {@code <oasis xmlns='jabber:client'>json</oasis>} */
    static final class OasisElement implements ExtensionElement {
        private final String json;

        OasisElement(String json) {
            this.json = json;
        }

        @Override
        public String getElementName() {
            return "oasis";
        }

        @Override
        public String getNamespace() {
            return "jabber:client";
        }

        @Override
        public CharSequence toXML() {
            return new XmlStringBuilder(this).rightAngleBracket().escape(json).closeElement(this);
        }
    }
}
