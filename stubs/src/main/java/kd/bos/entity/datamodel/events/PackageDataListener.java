// Stand-in for the platform's listener of the cells a grid formats.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
