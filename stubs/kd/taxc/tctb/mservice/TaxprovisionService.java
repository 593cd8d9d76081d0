// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.tctb.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Tax provisions ({@value #ENTITY}): one record per parameter map, its keys as the fields. */
public class TaxprovisionService {
    public static final String ENTITY = "tctb_taxprovision";

    public void createTaxprovision(String paramsJson) {
        JSONArray params = JSON.parseArray(paramsJson);
        List<DynamicObject> records = new ArrayList<>();
        for (int i = 0; params != null && i < params.size(); i++) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            for (Map.Entry<String, Object> e : params.getJSONObject(i).entrySet()) {
                if (!"id".equals(e.getKey())) {
                    record.set(e.getKey(), e.getValue());
                }
            }
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
