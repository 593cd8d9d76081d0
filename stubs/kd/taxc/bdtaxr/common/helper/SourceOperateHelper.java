// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;

/**
 * The tax sources behind a declaration. Mapping rows (SourceRelationConstant.BDTAXR_SOURCE_MAPPING)
 * carry sbbid, taxtype (the source entity when no tax type is given), entityname and taxsourceid.
 * The temporary ("_tp") twins that a template edits are listed in the registry key
 * {@code template.<templateType>.tpentities}; their rows belong to a declaration by {@code sbbid},
 * and each twin's base entity is its name without "_tp".
 */
public class SourceOperateHelper {
    /** Records the rows of the entity as sources of the declaration (earlier mappings of the same rows replaced). */
    public static void saveMappingData(String entity, Long sbbid, List<DynamicObject> sources) {
        saveMappingData(entity, entity, sbbid, sources);
    }

    public static void saveMappingData(String entity, String taxtype, Long sbbid, List<DynamicObject> sources) {
        String mapping = SourceRelationConstant.BDTAXR_SOURCE_MAPPING;
        List<DynamicObject> rows = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        if (sources != null) {
            for (DynamicObject source : sources) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(mapping);
                row.set("sbbid", sbbid);
                row.set("taxtype", taxtype);
                row.set("entityname", entity);
                row.set("taxsourceid", source.getPkValue());
                rows.add(row);
                ids.add(source.getPkValue());
            }
        }
        DeleteServiceHelper.delete(mapping, new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("taxtype", "=", taxtype),
                new QFilter("taxsourceid", "in", ids)});
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The ids of the entity's rows recorded as sources of the declaration. */
    public static List<Long> queryTaxSourceIds(String entity, Long sbbid) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid",
                new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("entityname", "=", entity)})) {
            ids.add(row.getLong("taxsourceid"));
        }
        return ids;
    }

    /** Starts editing: the declaration's rows of each base entity are copied into its "_tp" twin. */
    public static void saveSourceTemporaryEntity(String templateType, String sbbid) {
        Long id = Long.valueOf(sbbid);
        deleteSourceTpEntity(templateType, id);
        List<DynamicObject> copies = new ArrayList<>();
        for (String tp : tpEntities(templateType)) {
            String base = tp.substring(0, tp.length() - "_tp".length());
            for (DynamicObject source : BusinessDataServiceHelper.load(base, "id", new QFilter[]{new QFilter("sbbid", "=", id)})) {
                copies.add(copy(source.deepCopy(), BusinessDataServiceHelper.newDynamicObject(tp)));
            }
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    private static DynamicObject copy(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                to.getDynamicObjectCollection(e.getKey()).addAll((DynamicObjectCollection) e.getValue());
            } else {
                to.set(e.getKey(), e.getValue());
            }
        }
        return to;
    }

    /** Drops the declaration's rows from all the template's "_tp" twins. */
    public static void deleteSourceTpEntity(String templateType, Long sbbid) {
        deleteSourceTpEntity(templateType, sbbid, null);
    }

    /** Drops the declaration's rows from the template's "_tp" twins, except the main one given. */
    public static void deleteSourceTpEntity(String templateType, Long sbbid, String mainTpEntity) {
        for (String tp : tpEntities(templateType)) {
            if (!tp.equals(mainTpEntity)) {
                DeleteServiceHelper.delete(tp, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
            }
        }
    }

    private static List<String> tpEntities(String templateType) {
        List<String> list = new ArrayList<>();
        for (String tp : Registry.list("template." + templateType + ".tpentities")) {
            if (tp.endsWith("_tp")) {
                list.add(tp);
            }
        }
        return list;
    }
}
