/*
 * Base for tax-type services that flatten a loaded record into a string-keyed map for editing. The
 * default query returns an empty map, so subclasses override it and call putPropertyMap for each
 * record. putPropertyMap copies the plain header properties through putProperty, then calls the
 * subclass's dealField for reference paths. It repeats both steps for every row of the named
 * entries and stores each entry as one JSON string.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.detail.TaxSourceDetailService;

public abstract class AbstractTaxSourceDetailServiceImpl implements TaxSourceDetailService {
    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long id) {
        return new HashMap<>(8);
    }

    /**
     * Copies the comma-separated reference paths in fields from obj into temp; it is called once
     * for the header and once for each entry row.
     */
    protected abstract void dealField(DynamicObject obj, Map<String, Object> temp, String fields);

    /**
     * entityNames is a comma-separated list of entry names; names that obj lacks are skipped, and
     * an entry with no rows is stored as the JSON of an empty list.
     */
    void putPropertyMap(DynamicObject obj, Map<String, Object> temp, String entityNames, String fields, String entityFields) {
        DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        //非单据体字段
        putProperty(properties, temp, obj);

        //非单据体关联对象字段
        dealField(obj, temp, fields);

        //单据体字段收集:
        // 1.遍历单据体获取所有字段
        // 2.存json,防止编辑时需要从单据体需要重新取出来数据
        String[] entitys = entityNames.split(",");

        for (String entityName : entitys) {
            if (obj.containsProperty(entityName)) {
                DynamicObjectCollection entityObjs = obj.getDynamicObjectCollection(entityName);
                List<Map<String, Object>> entryInfos = new ArrayList<>();
                for (DynamicObject entityObj : entityObjs) {
                    DynamicObjectType entityObjType = entityObj.getDynamicObjectType();
                    DataEntityPropertyCollection entityObjProperties = entityObjType.getProperties();
                    Map<String, Object> entryMap = new HashMap<>(16);
                    //收集单据体字段
                    putProperty(entityObjProperties, entryMap, entityObj);
                    //收集单据体关联对象字段
                    dealField(entityObj, entryMap, entityFields);
                    entryInfos.add(entryMap);
                }
                // This put replaces whatever putProperty stored under the entry's name, so the key
                // ends up holding only the JSON text.
                temp.put(entityName, SerializationUtils.toJsonString(entryInfos));
            }
        }


    }

    /**
     * Dates become formatted text and decimals become plain strings, so 1E+2 becomes "100" and
     * null stays null; other types are copied as they are, while properties with no type, or with
     * a type that a DynamicObject can be assigned to, are skipped.
     */
    private void putProperty(DataEntityPropertyCollection properties, Map<String, Object> temp, DynamicObject obj) {
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            if (property.getPropertyType() != null && property.getPropertyType().isAssignableFrom(Timestamp.class)) {
                temp.put(key, DateUtils.format(obj.getDate(key)));
            } else if (property.getPropertyType() != null && property.getPropertyType().isAssignableFrom(BigDecimal.class)) {
                temp.put(key, obj.getBigDecimal(key) != null ? obj.getBigDecimal(key).toPlainString() : null);
            } else if (property.getPropertyType() != null && !property.getPropertyType().isAssignableFrom(DynamicObject.class)) {
                temp.put(key, obj.get(key));
            }
        }
    }
}
