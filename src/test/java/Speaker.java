/*
 * Supplies javax.sound with a single mixer whose lines are dynamic proxies, so playing a sound
 * only raises a counter that tests can read. getMixer ignores the info it is given and returns a
 * new proxy each time. stand builds every proxy from one handler that answers by method name and
 * return type.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** The test machine has no sound card: a stand-in mixer whose clips count the times they are started. */
public class Speaker extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Speaker", "tests", "", "") { };
    static volatile int started = 0;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) stand(Mixer.class);
    }

    static Object stand(Class<?> type) {
        return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> result = method.getReturnType();
            // Counts start on any proxy and then falls through, so the void call gets null.
            if (name.equals("start")) started++;
            if (name.equals("getMixerInfo")) return INFO;
            if (name.equals("getLine")) return stand(Clip.class);
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return proxy == args[0];
            // isLineSupported and isOpen answer true so callers go on to open and start the clip;
            // every other boolean is false.
            if (result == boolean.class) return name.equals("isLineSupported") || name.equals("isOpen");
            if (result == int.class) return 0;
            if (result == long.class) return 0L;
            if (result == float.class) return 0f;
            if (result.isArray()) return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
            return null;
        });
    }
}
