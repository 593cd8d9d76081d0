/*
 * Builds the value for a base-data reference field from a raw key. toPk normalises the key, and
 * setDynamicObject finds the referenced entity from the field's type. It then either loads the
 * stored record or creates an object of that type carrying only the id.
 */
package kd.taxc.tcret.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 动态对象工具
 */
public class DynamicUtils {

    private DynamicUtils() {
    }

    /**
     * 按基础资料字段的类型构建引用对象：主键为空（null、空串、0）时返回 null；
     * 记录存在时返回加载的对象，否则返回只带主键的对象。
     *
     * @param properties 分录（或单据）的属性集合
     * @param propName   基础资料字段名
     * @param pk         主键（Long 或其字符串）
     */
    public static DynamicObject setDynamicObject(DataEntityPropertyCollection properties, String propName, Object pk) {
        Object id = toPk(pk);
        if (id == null) {
            return null;
        }
        IDataEntityProperty property = properties.get(propName);
        // A field that is not a base-data reference, or whose referenced type is missing, throws
        // IllegalArgumentException instead of returning null.
        if (!(property instanceof BasedataProp)) {
            throw new IllegalArgumentException("not a base data field: " + propName);
        }
        DynamicObjectType type = (DynamicObjectType) ((BasedataProp) property).getComplexType(null);
        if (type == null) {
            throw new IllegalArgumentException("no referenced entity for field: " + propName);
        }
        String entityName = type.getName();
        // Because existence is checked first, a missing record yields an object of the right type
        // with only its id set, not null.
        if (QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "=", id)})) {
            return BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        DynamicObject object = new DynamicObject(type);
        object.set("id", id);
        return object;
    }

    private static Object toPk(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return toPk(((DynamicObject) pk).getPkValue());
        }
        String text = pk.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        // Numeric text becomes a Long, so " 42 " gives 42L. Any other text, such as a string key,
        // is kept as the trimmed string.
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
