package standin;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Apache HTTP stack (not part of the app). On the device the platform's Apache
 * classes go together; here the platform jar (android-all, which Robolectric prefers) holds its own
 * org.apache.http.conn.ssl.SSLSocketFactory, which httpclient 4.5's default https scheme then cannot use, so
 * an https request through DefaultHttpClient fails. This shadow builds the default schemes as before, with the
 * platform's TLS socket factory registered through the Scheme constructor that adapts it. Named in
 * src/test/resources/robolectric.properties (with the package as an instrumented one).
 */
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory")
public class StandInHttpsScheme {
    @Implementation
    @SuppressWarnings("deprecation")
    protected static SchemeRegistry createDefault() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
