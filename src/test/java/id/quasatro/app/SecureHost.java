package id.quasatro.app;

import android.content.Context;

import host.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.security.Security;

import org.robolectric.RuntimeEnvironment;

/** The host side of the encrypted stores: what a device has before the app's code runs. */
final class SecureHost {
    private SecureHost() {}

    /**
     * Installs the keystore stand-in (replacing one a sandbox of other classes installed) and
     * forgets the store singletons an earlier test built over its own app data.
     */
    static Context start() throws Exception {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        forget(SecurityManager.class);
        forget(ArchivedInboxStore.class);
        return RuntimeEnvironment.getApplication();
    }

    /** Drops a singleton, as a new process of the same install would start without it. */
    static void forget(Class<?> singleton) throws Exception {
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
