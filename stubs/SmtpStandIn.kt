// Stand-in for the SMTP server: GreenMail (Maven Central) on loopback with implicit TLS, as
// GreenMail has no STARTTLS; its self-signed certificate is made trusted by this JVM.
package stubs

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object SmtpStandIn {
    fun start(user: String, password: String): GreenMail {
        val keys = KeyStore.getInstance("PKCS12")
        GreenMail::class.java.getResourceAsStream("/greenmail.p12").use { keys.load(it, "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        // GreenMail's server socket wants an anonymous cipher, and the JDK's TLS its own EC
        // parameters, which Conscrypt (Robolectric's first provider) does not give: the JDK's
        // providers serve TLS in this JVM.
        Security.removeProvider("Conscrypt")
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
        return GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)).apply {
            start()
            setUser(user, user, password)
        }
    }
}
