// Stand-in for the other module's service factory: it hands on to this application's factory, which serves
// the classes of either module.
package kd.sihc.soebs.business.servicehelper;

public class ServiceFactory {
    public static <T> T getService(Class<T> clazz) {
        return kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(clazz);
    }
}
