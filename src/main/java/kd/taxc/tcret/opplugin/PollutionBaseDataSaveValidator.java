/*
 * Validates environmental-tax pollutant source records before save. Each broken rule adds an error
 * to the entity instead of stopping at the first one. For each entity in the batch, validate first
 * requires that a set org be a valid tax main body. It then checks the header (coordinates, tax
 * period, permit number) and each entryentity row (category, water pollutant kind, name,
 * calculation method, levy sub-item), and finally rejects a noise row that shares the record with
 * other rows. getF7FieldNum reads code fields and turns an unset field into an empty string, so
 * comparisons against code literals never meet null.
 */
package kd.taxc.tcret.opplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.formplugin.taxsource.hbs.PollutionBaseDataConstant;
import kd.taxc.tcret.formplugin.taxsource.hbs.PollutionBaseDataUtils;

/**
 * @Description 环保税数据保存校验
 */
public class PollutionBaseDataSaveValidator extends AbstractValidator implements PollutionBaseDataConstant {

    private static Log LOGGER = LogFactory.getLog(PollutionBaseDataSaveValidator.class);

    @Override
    public void validate() {
        // dataEntities is the batch supplied by AbstractValidator; messages are attached per
        // entity, so one bad record does not hide the errors of the others.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            DynamicObject org = currentObj.getDynamicObject("org");
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "PollutionBaseDataSaveValidator_0", "taxc-tcret"));
                // The remaining entities of the batch are still validated.
                continue;
            }
            // Header checks run once per entity and row checks once per entryentity row, so one
            // entity can collect several messages, one per failing row and rule.
            locationValid(dataEntity);
            timeValid(dataEntity);
            pwxkzbhValid(dataEntity);
            DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                // hasBasicValid runs before swrlValid, so a row with an empty category is reported
                // as an illegal category code before swrlValid writes a default category onto it.
                hasBasicValid(object, dataEntity);
                swrlValid(object, dataEntity);
                wrwlbValid(object, dataEntity);
                jsffValid(object, dataEntity);
                zszmValid(object, dataEntity);
                zszmToWrwmcValid(object, dataEntity);
            }
            // This rule compares rows. With two or more rows, any row of category 103 (noise, per
            // the message) fails the record once. For example, rows [103, 102] give one error,
            // while a single 103 row passes.
            if (!CollectionUtils.isEmpty(entryentity)) {
                if (entryentity.size() > 1) {
                    if (entryentity.stream().filter(s -> s.getDynamicObject("wrwlb") != null && "103".equals(s.getDynamicObject("wrwlb").getString("number"))).count() > 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当 “污染物类别”为“噪声”时，不能与其他污染物共用一个排污口，且一个排污口只能登记一条“噪声”污染物信息。", "PollutionBaseDataSaveValidator_1", "taxc-tcret"));
                    }
                }
            }
        }
    }

    private void zszmValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String wrwmcNumber = getF7FieldNum(currentObj, "wrwmc");
        // A levy sub-item is mandatory only for pollutant name code 101212301; other names may
        // leave zszm empty.
        if ("101212301".equals(wrwmcNumber) && currentObj.getDynamicObject("zszm") == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“污染物名称”为“PH值（水）”时，“征收子目”不能为空。", "PollutionBaseDataSaveValidator_2", "taxc-tcret"));
        }
    }

    private void zszmToWrwmcValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        DynamicObject zszmObj = currentObj.getDynamicObject("zszm");
        String wrwmcNumber = getF7FieldNum(currentObj, "wrwmc");
        // A chosen sub-item must sit under the chosen name, so its parent.number must equal the
        // name number. An unset name (empty string) therefore fails against any chosen sub-item.
        if (zszmObj != null && !Objects.equals(wrwmcNumber, zszmObj.getString("parent.number"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“污染物名称”和“征收子目”的对应关系错误。", "PollutionBaseDataSaveValidator_3", "taxc-tcret"));
        }
    }

    /**
     * 经纬度
     *
     * @param dataEntity
     */
    private void locationValid(ExtendedDataEntity dataEntity) {
        // Degrees, minutes and seconds are checked independently and every bound is inclusive:
        // longitude degrees 0..180, latitude degrees 0..90, minutes 0..60.
        DynamicObject currentObj = dataEntity.getDataEntity();
        int jingdu = currentObj.getInt("jingdu");
        int jingdufen = currentObj.getInt("jingdufen");
        BigDecimal jingdumiao = currentObj.getBigDecimal("jingdumiao");
        int weidu = currentObj.getInt("weidu");
        int weidufen = currentObj.getInt("weidufen");
        BigDecimal weidumiao = currentObj.getBigDecimal("weidumiao");
        if (jingdu < 0 || jingdu > 180) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("经度-度请录入[0-180]内的整数。", "PollutionBaseDataSaveValidator_4", "taxc-tcret"));
        }
        if (weidu < 0 || weidu > 90) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("纬度-度请录入[0-90]内的整数。", "PollutionBaseDataSaveValidator_5", "taxc-tcret"));
        }
        // Both minute fields share one message, so the error does not say which of them is out of
        // range.
        if (jingdufen < 0 || jingdufen > 60 || weidufen < 0 || weidufen > 60) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("经度-分or纬度-分请录入[0-60]内的整数。", "PollutionBaseDataSaveValidator_6", "taxc-tcret"));
        }
        // Seconds are optional, and a null value skips its check. The test uses doubleValue with
        // inclusive bounds, so 60.0 passes and 60.05 fails; only the range is tested.
        boolean jingdumiaoInvalid = jingdumiao != null && (jingdumiao.doubleValue() < 0.0 || jingdumiao.doubleValue() > 60.00);
        boolean weidumiaoInvalid = weidumiao != null && (weidumiao.doubleValue() < 0.0 || weidumiao.doubleValue() > 60.00);
        // Logs the record id and both seconds values whether or not they are valid.
        LOGGER.info(ResManager.loadKDString("经纬度数据，id:{},jingdumiao:{},weidumiao:{}", "PollutionBaseDataSaveValidator_7", "taxc-tcret"), currentObj.get("id"), jingdumiao, weidumiao);
        if (jingdumiaoInvalid || weidumiaoInvalid) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("经度-秒or纬度-秒请录入[0.0-60.0]内的小数，保留1位小数。", "PollutionBaseDataSaveValidator_8", "taxc-tcret"));
        }
    }

    /**
     * 计算方法
     *
     * @param currentObj
     * @param dataEntity
     */
    private void jsffValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        String wrwpfljsffNumber = getF7FieldNum(currentObj, "wrwpfljsff");
        // Method 206 is reserved for category 104, so method 206 with any other category,
        // including an empty one, fails. wrwlbValid enforces the reverse, that category 104 must
        // use 206.
        if ("206".equals(wrwpfljsffNumber) && !"104".equals(wrwlbNumber)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("只有104固体废物的污染物排放量计算方法编码为206。", "PollutionBaseDataSaveValidator_9", "taxc-tcret"));
        }
    }

    /**
     * 排污许可证编号
     *
     * @param dataEntity
     */
    private void pwxkzbhValid(ExtendedDataEntity dataEntity) {
        DynamicObject currentObj = dataEntity.getDataEntity();
        DynamicObject org = currentObj.getDynamicObject("org");
        String pwxkznumNumber = getF7FieldNum(currentObj, "pwxkznum");
        // An empty permit number skips the check entirely.
        if (StringUtil.isEmpty(pwxkznumNumber)) {
            return;
        }
        DynamicObjectCollection hbsEntity = PollutionBaseDataUtils.getHbsEntity(org.getLong("id"));
        // The permit number must equal hjbhs_number on some row returned for the org's tax card;
        // an empty result also fails.
        if (CollectionUtils.isEmpty(hbsEntity) || hbsEntity.stream().noneMatch(s -> pwxkznumNumber.equals(s.getString("hjbhs_number")))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前组织的税种卡片没有该排污许可证编号。", "PollutionBaseDataSaveValidator_10", "taxc-tcret"));
        }
    }

    /**
     * 污染物类别
     *
     * @param currentObj
     * @param dataEntity
     */
    private void wrwlbValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String swrwzlNumber = getF7FieldNum(currentObj, "swrwzl");
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        String wrwmcNumber = getF7FieldNum(currentObj, "wrwmc");
        String wrwpfljsffNumber = getF7FieldNum(currentObj, "wrwpfljsff");
        // Each category from 101 to 104 has its own rules. Any other code gets no per-category
        // check here and reaches only the 408 rule at the end.
        if ("101".equals(wrwlbNumber)) {
            // For category 101 the allowed names depend on the water kind, so getNumber receives
            // both codes. Kinds other than 301..304 get no name check in this block.
            List<String> numbers = PollutionBaseDataUtils.getNumber(wrwlbNumber, swrwzlNumber);
            if ("301".equals(swrwzlNumber)) {
                if (!numbers.contains(wrwmcNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前填列的污染物名称不属于第一类水污染物。", "PollutionBaseDataSaveValidator_11", "taxc-tcret"));
                }
            }
            if ("302".equals(swrwzlNumber)) {
                if (!numbers.contains(wrwmcNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前填列的污染物名称不属于第二类水污染物。", "PollutionBaseDataSaveValidator_12", "taxc-tcret"));
                }
            }
            if ("303".equals(swrwzlNumber)) {
                if (!numbers.contains(wrwmcNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前填列的污染物名称不属于PH值、色度、大肠菌群数、余氯量水污染物。", "PollutionBaseDataSaveValidator_13", "taxc-tcret"));
                }
            }
            if ("304".equals(swrwzlNumber)) {
                if (!numbers.contains(wrwmcNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前选择的污染物名称不属于禽畜养殖业、小型企业和第三产业。", "PollutionBaseDataSaveValidator_14", "taxc-tcret"));
                }
                // Kind 304 also forces calculation method 205, in addition to its name list.
                if (!"205".equals(wrwpfljsffNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前污染物种类仅适用抽样测算计算方法，请确定录入信息。", "PollutionBaseDataSaveValidator_15", "taxc-tcret"));
                }
            }
        }
        if ("102".equals(wrwlbNumber)) {
            // Categories 102 and 104 have a single name list, fetched with an empty kind.
            List<String> numbers = PollutionBaseDataUtils.getNumber(wrwlbNumber, "");
            if (!numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前选择的污染物名称不属于大气污染物。", "PollutionBaseDataSaveValidator_16", "taxc-tcret"));
            }
        }
        // Category 103 allows only name 408 and only method 201 or 202; each failing condition
        // adds its own message.
        if ("103".equals(wrwlbNumber)) {
            if (!"408".equals(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("噪声污染物的污染物名称编码为408。", "PollutionBaseDataSaveValidator_17", "taxc-tcret"));
            }
            if (!Lists.newArrayList("201", "202").contains(wrwpfljsffNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("噪声仅适用【自动监测】或【监测机构监测】，请确定录入信息。", "PollutionBaseDataSaveValidator_18", "taxc-tcret"));
            }
        }
        if ("104".equals(wrwlbNumber)) {
            List<String> numbers = PollutionBaseDataUtils.getNumber(wrwlbNumber, "");
            if (!numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前选择的污染物名称不属于固体废物。", "PollutionBaseDataSaveValidator_19", "taxc-tcret"));
            }
            if (!"206".equals(wrwpfljsffNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("固体废物的污染物排放量计算方法编码为206。", "PollutionBaseDataSaveValidator_20", "taxc-tcret"));
            }
        }
        // This is the reverse of the 103 rule: name 408 is allowed only in category 103, so a
        // non-103 row naming 408 fails here.
        if ("408".equals(wrwmcNumber) && !"103".equals(wrwlbNumber)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("只有噪声污染物的污染物名称编码为408。", "PollutionBaseDataSaveValidator_21", "taxc-tcret"));
        }
    }

    /**
     * 水污染物种类
     *
     * @param currentObj
     * @param dataEntity
     */
    private void swrlValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String swrwzlNumber = getF7FieldNum(currentObj, "swrwzl");
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        // An unset category is filled with a fixed category id on the row being saved. The local
        // wrwlbNumber stays empty, so the check below still treats that row as non-101.
        if (!"101".equals(wrwlbNumber) && StringUtils.isEmpty(wrwlbNumber)) {
            currentObj.set("wrwlb", 1221067502579091456L);
        }
        if (StringUtil.isEmpty(swrwzlNumber)) {
            return;
        }
        // Category 101 accepts kinds 301..304, and any other category accepts only kind 408. For
        // example, category 102 with kind 301 fails, and category 101 with kind 408 fails.
        if (("101".equals(wrwlbNumber) && !Lists.newArrayList("301", "302", "303", "304").contains(swrwzlNumber)) || (!"101".equals(wrwlbNumber) && !"408".equals(swrwzlNumber))) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("非法的水污染物种类编码：%s。", "PollutionBaseDataSaveValidator_22", "taxc-tcret"), swrwzlNumber));
        }
    }

    private String getF7FieldNum(DynamicObject currentObj, String field) {
        DynamicObject dynamicObject = currentObj.getDynamicObject(field);
        // Returns the referenced object's number, or an empty string when the field is unset.
        return dynamicObject != null ? dynamicObject.getString("number") : "";
    }

    /**
     * 税种卡片是否勾选了污染物
     */
    private void hasBasicValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        // The organisation is looked up again by its number in bastax_taxorg; if none matches, org
        // is null and org.getLong("id") in the validHbsEntityBaseData check below fails.
        QFilter orgFilter = new QFilter("org.number", "=", getF7FieldNum(dataEntity.getDataEntity(), "org"));
        DynamicObject org = QueryServiceHelper.queryOne("bastax_taxorg", "org.id as id,org.number as number", new QFilter[]{orgFilter});
        QFilter q3 = new QFilter("number", "in", Lists.newArrayList("WRWZL"));
        QFilter q4 = new QFilter("entry_detail.subnumber", "=", wrwlbNumber);
        DynamicObject wrwlbObj = QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.id,entry_detail.subnumber,entry_detail.projectname", new QFilter[]{q3, q4});
        // The category must be one of 101..104 and also exist as a subnumber under the WRWZL
        // business definition. Failing either reports the code and returns, so the tax card check
        // only sees known categories.
        if (!(Lists.newArrayList("101", "102", "103", "104").contains(wrwlbNumber) && wrwlbObj != null)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("非法的污染物类别编码：%s。", "PollutionBaseDataSaveValidator_24", "taxc-tcret"), wrwlbNumber));
            return;
        }
        // hjbhs_pollutanttype holds comma-separated category codes, and split compares whole
        // codes. For example, "101,103" matches 103 but not 102.
        Predicate<DynamicObject> predicate = s -> Arrays.stream(s.getString("hjbhs_pollutanttype").split(",")).collect(Collectors.toList()).contains(wrwlbNumber);
        if (!PollutionBaseDataUtils.validHbsEntityBaseData(org.getLong("id"), predicate)) {
            // The message names the category by the projectname of the matched definition entry.
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税种卡片未包含%s。", "PollutionBaseDataSaveValidator_23", "taxc-tcret"), wrwlbObj.getString("entry_detail.projectname")));
        }
    }

    private void timeValid(ExtendedDataEntity dataEntity) {
        DynamicObject currentObj = dataEntity.getDataEntity();
        Date startdate = currentObj.getDate("startdate");
        Date enddate = currentObj.getDate("enddate");
        // Period checks need both dates; if either is unset, all three checks are skipped.
        if (startdate == null || enddate == null) {
            return;
        }
        int dayOfDate = DateUtils.getDayOfDate(startdate);
        if (dayOfDate != 1) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("税款所属期起必须是月初。", "PollutionBaseDataSaveValidator_25", "taxc-tcret"));
        }
        // The end must be the last day of its own month. Day 30 passes in a 30-day month but fails
        // in a 31-day month.
        int dayOfDate1 = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
        int dayOfDate2 = DateUtils.getDayOfDate(enddate);
        if (dayOfDate1 != dayOfDate2) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("税款所属期止必须是月末。", "PollutionBaseDataSaveValidator_26", "taxc-tcret"));
        }
        // The order check is independent of the day checks above, so a single record can get all
        // three messages.
        if (startdate.after(enddate)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("税源有效期止的时间应晚于税源有效期起的时间。", "PollutionBaseDataSaveValidator_27", "taxc-tcret"));
        }
    }
}
