// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

/** JSON through fastjson. */
public class JsonUtil {
    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return json == null || json.trim().isEmpty() ? null : JSON.parseObject(json, type);
    }
}
