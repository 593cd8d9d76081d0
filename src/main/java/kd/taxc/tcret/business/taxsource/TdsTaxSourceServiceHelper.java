/*
 * Reads the basic info rows stored under one declaration id and turns each into a map of property
 * name to value, with timestamp-typed values turned into formatted strings.
 */
package kd.taxc.tcret.business.taxsource;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class TdsTaxSourceServiceHelper {


    /**
     * 按申报表id获取税源数据
     * @param sbbId
     * @return
     */
    public static List<Map<String,Object>> getTdsTaxSourceInfoBySbbId(Long sbbId) {
        List<Map<String,Object>> data = new ArrayList<>();
        // A null or zero id returns an empty list without querying.
        if(sbbId == null || sbbId == 0L) {
            return data;
        }
        // The fields under entryentity make the query return one row per entry row, so the base
        // fields repeat across rows of the same record.
        DynamicObjectCollection collection = QueryServiceHelper.query("tdm_tds_basic_info",
                "number,parcelcode,name,fixassertnumber,addr,detailaddr,taxauthority," +
                        "status,taxpayertype,landnature,landpurpose,obtaintime,landobtainway," +
                        "landarea,price,landdevcost,usagerightamount,level,taxstandard," +
                        "entryentity.taxdeduction,entryentity.ratio,entryentity.monthlimit," +
                        "entryentity.start,entryentity.end,entryentity.ratio",
                new QFilter[]{
                        new QFilter("sbbid", "=",sbbId)
                });
        if (CollectionUtils.isEmpty(collection)) {
            return data;
        }
        for (DynamicObject obj : collection) {
            Map<String, Object> temp = new HashMap<>();
            DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            for (IDataEntityProperty property : properties) {
                String key = property.getName();
                // This matches properties typed as Timestamp or any supertype of it, such as
                // java.util.Date, and stores the output of DateUtils.format in place of the date.
                if (property.getPropertyType().isAssignableFrom(Timestamp.class)) {
                    // 时间类型格式化为字符串
                    temp.put(key, DateUtils.format(obj.getDate(key)));
                } else {
                    temp.put(key, obj.get(key));
                }
            }
            data.add(temp);
        }
        return data;
    }
}
