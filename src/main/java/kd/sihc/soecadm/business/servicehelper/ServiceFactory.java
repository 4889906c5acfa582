/*
 * Hands out one shared instance per service class. The instance is created on first request by its
 * no-argument constructor and cached in a concurrent map.
 */
package kd.sihc.soecadm.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：按类取得服务的单例
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) SERVICES.computeIfAbsent(clazz, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A class without a usable no-argument constructor fails here. Nothing is cached
                // for it, so the next call tries again.
                throw new IllegalStateException("no service for " + c.getName(), e);
            }
        });
    }
}
