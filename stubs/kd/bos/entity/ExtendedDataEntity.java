// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity handed to validators, with its index in the operation's batch. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
