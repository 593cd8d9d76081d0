// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The plug-in of a batch import: {@link #save} gets the rows read from the spreadsheet and saves
 * them as new records of the entity; sub-classes check and drop rows first, then call super.save.
 * A value that is a JSON object is a reference: the record of the referenced entity (registry
 * {@code entity.<entity>.refs}) with that {@code id} or {@code number} ({@code importprop} names
 * the key); a reference that cannot be found fails its row. A text for a number field (registry
 * {@code entity.<entity>.props}) is stored as that number, without its thousands separators.
 * Other values are stored as given.
 * Host-side: {@link #importRows(String, List, ImportLogger)} runs the import of an entity's rows.
 */
public class BatchImportPlugin {
    private String entityNumber;

    public ApiResult importRows(String entity, List<ImportBillData> rows, ImportLogger logger) {
        this.entityNumber = entity;
        return save(new ArrayList<>(rows), logger);
    }

    /** Saves the rows; returns a success holding the new ids, or a failure when no row was saved. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> good = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            String error = null;
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                Object v = e.getValue();
                if (v instanceof JSONObject) {
                    Object id = refId(obj.getDataEntityType().getRefEntity(e.getKey()), (JSONObject) v);
                    if (id == null) {
                        error = e.getKey() + ": " + v + " not found";
                        break;
                    }
                    v = id;
                }
                obj.set(e.getKey(), typed(obj.getDataEntityType().getProperty(e.getKey()), v));
            }
            if (error != null) {
                logger.log(row.getStartIndex(), error).fail();
            } else {
                good.add(obj);
            }
        }
        if (good.isEmpty()) {
            return ApiResult.fail("no row imported");
        }
        return ApiResult.success(SaveServiceHelper.save(good.toArray(new DynamicObject[0])));
    }

    private static Object typed(IDataEntityProperty p, Object v) {
        Class<?> c = p == null ? null : p.getPropertyType();
        if (!(v instanceof String) || c == null || !Number.class.isAssignableFrom(c)) {
            return v;
        }
        BigDecimal n = DynamicObject.toDecimal(((String) v).replace(",", ""));
        return n == null || c == BigDecimal.class ? n : c == Integer.class ? (Object) n.intValue() : (Object) n.longValue();
    }

    private static Object refId(String refEntity, JSONObject ref) {
        if (refEntity == null) {
            return null;
        }
        String prop = ref.getString("importprop");
        if (prop == null) {
            prop = ref.containsKey("id") ? "id" : "number";
        }
        DynamicObject found = QueryServiceHelper.queryOne(refEntity, "id", new QFilter[]{new QFilter(prop, "=", ref.get(prop))});
        return found == null ? null : found.get("id");
    }
}
