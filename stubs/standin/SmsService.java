package standin;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's SMS service ("isms"), which Robolectric doesn't register: SmsManager asks it
 * for the subscription to send with. It answers with subscription 1, and every other call with its type's
 * default. Robolectric's own SmsManager shadow records what is sent.
 */
public final class SmsService {

    private SmsService() {
    }

    /** Registers the service; call it before the app runs, in each Robolectric test. */
    public static void install() {
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return new Binder();
                        case "getPreferredSmsSubscription":
                            return 1;
                        default:
                            Class<?> type = method.getReturnType();
                            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }
}
