/*
 * Writes declaration-report details onto draft records and removes them again. Each method reaches
 * draft entities through TcretDraftEnum and changes the same four fields: declareid,
 * declarenumber, declarestatus and declarebillstatus. Drafts are selected either by their own ids,
 * grouped by tax type, or by the declare ids already written onto them.
 */
package kd.taxc.tcret.business.draft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.TcretDraftEnum;

public class DraftWriteBackService {

    /**
     * 申报回写申报数据信息
     *
     * @param draft
     * @param declareReportId
     * @param declarenumber
     * @param declarestatus
     * @param declarebillstatus
     */
    public static void writeBackDeclareReportInfo(Map<String,String> draft, Long declareReportId, String declarenumber, String declarestatus, String declarebillstatus) {
        // A null map or null report id writes nothing.
        if (draft == null || declareReportId == null) {
            return;
        }
        for (Map.Entry<String, String> entry : draft.entrySet()) {
            String entityName = TcretDraftEnum.getByTaxType(entry.getKey()).getDraft();
            String draftIdStr = entry.getValue();
            List<Long> draftIds = new ArrayList<>(16);
            // Each map value is a comma-separated list of draft ids; tokens are parsed as they
            // are, so a value like "1, 2" throws NumberFormatException on " 2". A blank value
            // gives an empty id list.
            if (StringUtil.isNotBlank(draftIdStr)) {
                for (String s : draftIdStr.split(",")) {
                    draftIds.add(Long.parseLong(s));
                }
            }
            // Only the four declare fields are loaded, and then all of them are overwritten with
            // the report's values.
            DynamicObject[] objs = BusinessDataServiceHelper.load(entityName,
                    "declareid,declarenumber,declarestatus,declarebillstatus",
                    new QFilter[]{new QFilter("id", "in", draftIds)});
            if (objs != null) {
                for (DynamicObject obj : objs) {
                    obj.set("declareid", declareReportId);
                    obj.set("declarenumber", declarenumber);
                    obj.set("declarestatus", declarestatus);
                    obj.set("declarebillstatus", declarebillstatus);
                }
            }
            // Runs once per map entry, so each tax type's drafts are saved separately.
            SaveServiceHelper.save(objs);
        }


    }

    /**
     * 回写申报数据某一个字段的结果
     * @param declareReportIdlist 申报数据
     * @param fieldName 字段名称
     * @param value
     */
    public static void writeBackDeclareReportByField(List<Object> declareReportIdlist, String fieldName, String value){
        // Each id is converted through its string form, so Long, Integer or numeric String values
        // are all accepted.
        List<Long> ids = new ArrayList<>(declareReportIdlist.size());
        for (Object o : declareReportIdlist) {
            ids.add(Long.parseLong(o.toString()));
        }

        // Every draft type is searched because declare ids are not grouped by tax type here; types
        // with no matching drafts are skipped without saving.
        for (TcretDraftEnum tcretDraftEnum : TcretDraftEnum.values()) {
            String entityName = tcretDraftEnum.getDraft();
            EntityMetadataCache.getDataEntityType(entityName);
            DynamicObject[] loadResult = BusinessDataServiceHelper.load(entityName,
                    "declareid,declarenumber,declarestatus,declarebillstatus",
                    new QFilter[]{new QFilter("declareid", "in", ids.toArray())});
            if (loadResult == null || loadResult.length ==0){
                continue;
            } else {
                for (DynamicObject obj : loadResult) {
                    obj.set(fieldName, value);
                }
                SaveServiceHelper.update(loadResult);
            }
            
        }
    }

    /**
     * 删除申报回写申报数据信息
     *
     * @param declareReportIdlist 申报数据Id
     */
    public static void deleteDeclareReportInfo(List<Long> declareReportIdlist) {
        // As with the field write-back, every draft type is checked for drafts that reference any
        // of the given declare ids.
        for (TcretDraftEnum tcretDraftEnum : TcretDraftEnum.values()) {
            String entityName = tcretDraftEnum.getDraft();
            EntityMetadataCache.getDataEntityType(entityName);
            DynamicObject[] loadResult = BusinessDataServiceHelper.load(entityName,
                    "declareid,declarenumber,declarestatus,declarebillstatus",
                    new QFilter[]{new QFilter("declareid", "in", declareReportIdlist.toArray())});
            if (loadResult == null || loadResult.length ==0){
                continue;
            } else {
                for (DynamicObject obj : loadResult) {
                    // All four fields are set to null together, which unlinks the draft from its
                    // report.
                    obj.set("declareid", null);
                    obj.set("declarenumber", null);
                    obj.set("declarestatus", null);
                    obj.set("declarebillstatus", null);
                }
                SaveServiceHelper.update(loadResult);
            }
        }


    }
}
