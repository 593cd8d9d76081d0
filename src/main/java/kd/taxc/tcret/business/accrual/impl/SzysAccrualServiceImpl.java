/*
 * Builds the water resource tax accrual draft and fills its detail lines from enabled water
 * resource records whose period exactly matches the draft's. The records are grouped by their tax
 * source's sysbb value. Group "A" yields one line per record. Group "B" yields one line per entry
 * in the record's entryentity. Records in other groups yield no line. Amounts come from
 * TcwatSourceServiceHelper, the reduction is always zero and jtynse is floored at zero. The
 * header's jtynsesum is then summed over all lines.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.business.taxsource.TcwatSourceServiceHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

public class SzysAccrualServiceImpl implements AccrualCalcService {

    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
        // The draft is created by the shared builder under the entity name
        // tcret_szys_accrual_draft.
        return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_szys_accrual_draft");
    }

    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        // 开始结束时间
        DynamicObject org = accrualDraftObj.getDynamicObject("org");
        Date skssqq = accrualDraftObj.getDate("skssqq");
        Date skssqz = accrualDraftObj.getDate("skssqz");

        // 从取水记量信息中取值
        QFilter q1 = new QFilter("org", "=", org.getLong("id"));
        // Period start and end are matched by equality, so a record whose period lies inside the
        // draft's period but differs from it is not picked up.
        QFilter q2 = new QFilter("skssqq", "=", skssqq);
        QFilter q3 = new QFilter("skssqz", "=", skssqz);
        QFilter q4 = new QFilter("enable", "=", "1");
        // Only ids are queried here; the full records are then loaded, because the B branch needs
        // each record's entryentity collection and both branches read taxsource.id.
        DynamicObjectCollection tdm_water_resource = QueryServiceHelper.query("tdm_water_resource", "id", new QFilter[]{q1, q2, q3, q4});
        Object[] ids = tdm_water_resource.stream().map(d -> d.getLong("id")).toArray();
        DynamicObject[] waterResources = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("tdm_water_resource"));
        Map<String, List<DynamicObject>> map = Arrays.stream(waterResources).collect(Collectors.groupingBy(d -> d.getDynamicObject("taxsource").getString("sysbb")));

        // The taxsource type is taken from the draft entity's own taxsource field, so tax sources
        // loaded with it can be set directly on detail lines.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_szys_accrual_draft");
        BasedataProp property = (BasedataProp) dataEntityType.findProperty("taxsource");
        DynamicObjectType dynamicObjectType = (DynamicObjectType) property.getComplexType(accrualDraftObj);

        // Keys other than "A" and "B" match neither branch, so those records add no lines.
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> waterResourceList = entry.getValue();
            // A，B表的构造是不一样的
            if ("A".equals(key)) {
                buildSzysTaxDetailsA(dynamicObjectType, detailList, waterResourceList);
            } else if ("B".equals(key)) {
                buildSzysTaxDetailsB(dynamicObjectType, detailList, waterResourceList);
            }
        }
        accrualDraftObj.set("jtynsesum", doSumJtynse(detailList));
        return detailList;
    }

    /**
     * 构建A表的数据
     */
    private void buildSzysTaxDetailsA(DynamicObjectType dynamicObjectType, DynamicObjectCollection detailList, List<DynamicObject> waterResourceList) {
        for (DynamicObject waterResource : waterResourceList) {
            DynamicObject object = detailList.addNew();
            // Each A line gets its tax source through a cached load by id; its sysl becomes the
            // line's syse.
            DynamicObject taxsource = BusinessDataServiceHelper.loadSingleFromCache(waterResource.getLong("taxsource.id"), dynamicObjectType);
            object.set("taxsource", taxsource);
            BigDecimal sqljqsl = waterResource.getBigDecimal("sqljqsl");
            object.set("sqljqsl", sqljqsl);
            BigDecimal bqqsl = waterResource.getBigDecimal("bqqsl");
            // 本期取水量
            object.set("calsource", bqqsl);
            // 适用税额
            object.set("syse", taxsource.getBigDecimal("sysl"));
            // 应纳税额
            BigDecimal ynse = TcwatSourceServiceHelper.calculateYnseForA(taxsource, sqljqsl, bqqsl);
            // ynse comes from calculateYnseForA, which takes both the accumulated quantity sqljqsl
            // and the current quantity bqqsl.
            object.set("ynse", ynse);
            // 减免税额
            BigDecimal jmse = BigDecimal.ZERO;
            object.set("jmse", jmse);
            // 减征后应纳税额
            BigDecimal jtynse = BigDecimalUtil.subtractObject(ynse, jmse);
            // jtynse is floored at zero, e.g. ynse of -5 gives 0; since jmse is zero, a
            // nonnegative ynse is copied unchanged.
            object.set("jtynse", BigDecimalUtil.max(jtynse, BigDecimal.ZERO));
            // createtype "system" marks lines generated by this calculation.
            object.set("createtype", "system");
        }
    }

    /**
     * 构建B表的数据
     */
    private void buildSzysTaxDetailsB(DynamicObjectType dynamicObjectType, DynamicObjectCollection detailList, List<DynamicObject> waterResourceList) {
        for (DynamicObject waterResource : waterResourceList) {
            // The tax source is loaded once per record and shared by all of that record's entry
            // lines.
            DynamicObject taxsource = BusinessDataServiceHelper.loadSingleFromCache(waterResource.getLong("taxsource.id"), dynamicObjectType);
            //计税依据集合
            DynamicObjectCollection entryentity = waterResource.getDynamicObjectCollection("entryentity");
            // A record with an empty entryentity adds no line.
            for (DynamicObject entry : entryentity) {
                DynamicObject object = detailList.addNew();

                object.set("taxsource", taxsource);

                object.set("zszm", entry.getDynamicObject("zszm"));

                object.set("sqljqsl", entry.get("sqljqslb"));

                BigDecimal bqqslb = entry.getBigDecimal("bqqslb");
                // 本期取水量
                object.set("calsource", bqqslb);

                //适用税额
                DynamicObject zszmConfig = TcwatSourceServiceHelper.getZszmConfig(entry.getDynamicObject("zszm"), taxsource);
                // When no zszm config is found for the entry's zszm and tax source, syse is 0 and
                // the null config is still passed to calculateYnseForB.
                BigDecimal syse = zszmConfig != null ? zszmConfig.getBigDecimal("taxamount") : BigDecimal.ZERO;
                object.set("syse", syse);

                //应纳税额
                BigDecimal ynse = TcwatSourceServiceHelper.calculateYnseForB(zszmConfig, bqqslb);
                object.set("ynse", ynse);
                //减免税额
                BigDecimal jmse = BigDecimal.ZERO;
                object.set("jmse", jmse);
                //减征后应纳税额
                BigDecimal jtynse = BigDecimalUtil.subtractObject(ynse, jmse);
                // The same zero floor as in the A table applies here.
                object.set("jtynse", BigDecimalUtil.max(jtynse, BigDecimal.ZERO));
                object.set("createtype", "system");
            }
        }
    }
}
