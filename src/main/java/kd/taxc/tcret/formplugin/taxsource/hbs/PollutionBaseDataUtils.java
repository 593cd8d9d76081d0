/*
 * Supplies lookups for environmental protection tax base data. getNumber maps a category code and
 * a subcategory code to a list of detail codes, and getHbsEntryLists uses such a list to fetch the
 * matching entry rows of tpo_hbs_bizdef. getHbsEntity loads an organisation's environmental tax
 * collection, and validHbsEntityBaseData checks it row by row against a predicate the caller
 * supplies. No state is shared beyond the fixed code lists.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class PollutionBaseDataUtils {
    /**
     * These fixed code lists are returned by getNumber. Some are handed out as they are, so a
     * caller that edits a returned list alters it for later calls.
     */
    private static final List<String> FIRST_WATER_LIST = Lists.newArrayList("40201","101212101","101212102","101212103","101212104","101212105","101212106"
            ,"101212107","101212108","101212109","101212110");
    private static final List<String> SECOND_WATER_LIST = Lists.newArrayList("40202");
    private static final List<String> THREE_WATER_LIST = Lists.newArrayList("40203","101212301","101212302","101212303","101212304");
    private static final List<String> FOUR_WATER_LIST = Lists.newArrayList("40204","101212401","101212402","101212403","101212404",
            "101212405","101212406","101212407","101212408","101212409");
    private static final List<String> AIR_LIST = Lists.newArrayList("401");
    private static final List<String> NOISE_LIST = Lists.newArrayList("403","408","40301","40302","40303","40304","40305","40306");
    private static final List<String> RUBBISH_LIST = Lists.newArrayList("404","101213001","101213002","101213003","101213004",
            "101213005","101213006","101213099");
    /**
     * Chooses the code list by exact string match on both arguments. The subcategory only matters
     * when the category is 101, and null or unmatched input yields a new empty list.
     */
    public static List<String> getNumber(String wrwlbNumber, String swrwzlNumber) {

        if("101".equals(wrwlbNumber) && "301".equals(swrwzlNumber)){
            return FIRST_WATER_LIST;
        }else if("101".equals(wrwlbNumber) && "302".equals(swrwzlNumber)){

             // Builds 51 codes by appending a two-digit counter, where 1 gives 101212201 and 51
             // gives 101212251. Then 40202 is appended, giving 52 entries in a fresh list.
             List<String> collect = IntStream.rangeClosed(1, 51).boxed()
                    .map(s -> "1012122" + String.format("%02d", s))
                    .collect(Collectors.toList());
             collect.addAll(SECOND_WATER_LIST);
            return collect;
        }else if("101".equals(wrwlbNumber) && "303".equals(swrwzlNumber)){
            return THREE_WATER_LIST;

        }else if("101".equals(wrwlbNumber) && "304".equals(swrwzlNumber)){
            return FOUR_WATER_LIST;
        }else if("102".equals(wrwlbNumber)){
            // Uses the same pattern for category 102, producing 101211101 through 101211144 plus
            // 401, which makes 45 entries.
            List<String> collect = IntStream.rangeClosed(1, 44).boxed()
                    .map(s -> "1012111" + String.format("%02d", s))
                    .collect(Collectors.toList());
            collect.addAll(AIR_LIST);
            return collect;

        }else if("103".equals(wrwlbNumber)){
            return NOISE_LIST;

        }else if("104".equals(wrwlbNumber)){
            return RUBBISH_LIST;

        }else{
            return new ArrayList<>();
        }

    }

    /**
     * 通过废水危废类别获取数据，直接获取分录数据（点击废水危废类型，获取该列表的值）
     * @param parentNumber
     * @param numbers
     * @return
     */
    public static DynamicObjectCollection getHbsEntryLists(String parentNumber, List<String> numbers) {

        // Both filters apply together: the parent record must match parentNumber, and the entry
        // subnumber must be in numbers.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("number", "=", parentNumber),
                new QFilter("entry_detail.subnumber", "in", numbers)
        };

        return QueryServiceHelper.query("tpo_hbs_bizdef", "entry_detail.*", qFilters);
    }

    /**
     * 获取税费源-环保税主台账信息
     * @param orgid
     * @return
     */
    public static DynamicObjectCollection getHbsEntity(Long orgid) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgid));
        // Only the first returned record is read. A failed call or an empty result gives null
        // rather than an empty collection.
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData()))return taxResult.getData().get(0).getDynamicObjectCollection("hjbhsentity");
        return null;
    }

    /**
     * 校验环保税基础是否配置
     * @param orgId 组织id
     * @param predicate 校验字段
     * @return
     */
    public static Boolean validHbsEntityBaseData(Long orgId, Predicate<DynamicObject> predicate) {
        //校验是否配置
        Boolean result = Boolean.FALSE;
        DynamicObjectCollection dynamicObjects = getHbsEntity(orgId);
        // With a null collection or no rows the result stays false. Otherwise it is true only when
        // every row passes the predicate.
        if (dynamicObjects != null && dynamicObjects.size() > 0){
           result = dynamicObjects.stream().allMatch(s -> predicate.test(s));
        }
        return result;
    }
}
