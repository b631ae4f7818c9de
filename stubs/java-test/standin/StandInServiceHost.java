package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's service host (not part of the app). Robolectric records the services an app
 * starts and binds but runs none of them; this shadow runs the app's own services as the device does: the
 * first start or bind creates the service, startService hands the intent to onStartCommand, and bindService
 * gives the connection the service's onBind binder. Named in src/test/resources/robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StandInServiceHost extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static int _startId;
    private static Application _application;

    private static Service service(Intent intent) throws ClassNotFoundException {
        if (_application != RuntimeEnvironment.getApplication()) {
            // a new test's application: the last one's services went with the last one
            RUNNING.clear();
            _application = RuntimeEnvironment.getApplication();
        }
        String name = intent.getComponent().getClassName();
        if (!RUNNING.containsKey(name)) {
            RUNNING.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        }
        return RUNNING.get(name).get();
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        if (intent.getComponent() != null) {
            try {
                // Runs synchronously inside startService; the platform delivers onStartCommand
                // later on the main thread and numbers startIds per service, not across all.
                service(intent).onStartCommand(intent, 0, ++_startId);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() != null) {
            try {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), service(intent).onBind(intent));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.bindService(intent, connection, flags);
    }
}
