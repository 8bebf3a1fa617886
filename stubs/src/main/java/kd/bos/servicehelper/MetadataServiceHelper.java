package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's metadata service.
 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
