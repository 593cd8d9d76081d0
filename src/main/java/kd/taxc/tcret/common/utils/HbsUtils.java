/*
 * Validates and maps pollution-tax rows for air and water emissions. The check methods take a
 * caller-supplied error list and a row-prefix format, add at most one localized message per call,
 * and return the same list; the one-argument checkMustinput joins that list into a single text.
 * The mapping methods copy fields between entry rows, form models and new records of the pollution
 * entities, renaming some fields on the way. filterPollutionAirWater keeps the highest-ranked rows
 * per number and month, and doQueryTaxItem looks up a tax item name. The only shared state is the
 * static label map, filled once when the class loads.
 */
package kd.taxc.tcret.common.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.constant.HbsConstant;

public class HbsUtils {

    /**
     * Maps each field key that a check method may report to its localized label. A key missing
     * here yields null, and the later loadKDString call then throws, so every key placed in a
     * checklist needs an entry. wrwdw/qcwrwdw share one resource key, and so do pwxs/qcpwxs.
     */
    private static final Map<String, MultiLangEnumBridge> ZH_ENGLISH = new HashMap<>();

    public static final String TCRET_POLLUTION_BASEDATA = "tcret_pollution_basedata";
    /**
     * Covers every field entryToObject2 reads from a pollution basedata row, with the
     * entryentity.* paths flattened, plus entryentity.bzndz.
     */
    public static final String SELECT_FIELDS = "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate";
    public static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";
    public static final String TDM_POLLUTE_AIRWATER_TP = "tdm_pollute_airwater_tp";

    static {
        // Labels are resolved through loadKDString each time a message is built, not when the
        // class loads.
        ZH_ENGLISH.put("fqfspfl", new MultiLangEnumBridge("\"废气（废水）排放量\"", "HbsUtils_0", "taxc-tcret"));
        ZH_ENGLISH.put("scndz", new MultiLangEnumBridge("\"实测浓度值\"", "HbsUtils_1", "taxc-tcret"));
        ZH_ENGLISH.put("ydndz", new MultiLangEnumBridge("\"月均浓度值\"", "HbsUtils_2", "taxc-tcret"));
        ZH_ENGLISH.put("zgndz", new MultiLangEnumBridge("\"最高浓度值\"", "HbsUtils_3", "taxc-tcret"));
        ZH_ENGLISH.put("wrwpfl", new MultiLangEnumBridge("\"污染物排放量\"", "HbsUtils_4", "taxc-tcret"));
        ZH_ENGLISH.put("wrwdlz", new MultiLangEnumBridge("\"污染当量值\"", "HbsUtils_5", "taxc-tcret"));
        ZH_ENGLISH.put("dwse", new MultiLangEnumBridge("\"单位税额\"", "HbsUtils_6", "taxc-tcret"));
        ZH_ENGLISH.put("bzndz", new MultiLangEnumBridge("\"标准浓度值\"", "HbsUtils_7", "taxc-tcret"));
        ZH_ENGLISH.put("bqyjse", new MultiLangEnumBridge("\"本期已缴税额\"", "HbsUtils_8", "taxc-tcret"));
        ZH_ENGLISH.put("wrwdw", new MultiLangEnumBridge("\"污染物单位\"", "HbsUtils_9", "taxc-tcret"));
        ZH_ENGLISH.put("qcwrwdw", new MultiLangEnumBridge("\"污染物单位\"", "HbsUtils_9", "taxc-tcret"));
        ZH_ENGLISH.put("jsjcdw", new MultiLangEnumBridge("\"计税基数单位\"", "HbsUtils_10", "taxc-tcret"));
        ZH_ENGLISH.put("jsjc", new MultiLangEnumBridge("\"计算基数\"", "HbsUtils_11", "taxc-tcret"));
        ZH_ENGLISH.put("syxs", new MultiLangEnumBridge("\"适用系数\"", "HbsUtils_12", "taxc-tcret"));
        ZH_ENGLISH.put("cwxs", new MultiLangEnumBridge("\"产污系数\"", "HbsUtils_13", "taxc-tcret"));
        ZH_ENGLISH.put("pwxs", new MultiLangEnumBridge("\"排污系数\"", "HbsUtils_14", "taxc-tcret"));
        ZH_ENGLISH.put("qcpwxs", new MultiLangEnumBridge("\"排污系数\"", "HbsUtils_14", "taxc-tcret"));
        ZH_ENGLISH.put("sdcbbs", new MultiLangEnumBridge("\"色度超标倍数\"", "HbsUtils_15", "taxc-tcret"));
        ZH_ENGLISH.put("tzl", new MultiLangEnumBridge("\"特征量\"", "HbsUtils_16", "taxc-tcret"));
    }

    /**
     * Builds one message for the row: the formatted head, then "label;" for each missing field.
     * For example, head "Row %s: " with seq 3 and both dwse and wrwpfl empty gives "Row 3: <dwse
     * label>;<wrwpfl label>;". Nothing is added when no field is missing. Some keys have special
     * rules, and every other key counts as missing when it is null or an empty string.
     */
    public static List<String> checkMustinput(List<String> checklist, DynamicObject dynamicObject, List<String> errorMesge, String headString) {
        if (CollectionUtils.isEmpty(checklist)) {
            return errorMesge;
        }
        // The head must hold one placeholder, which receives the row's seq value.
        headString = String.format(headString, dynamicObject.get("seq"));
        StringBuilder builder = new StringBuilder(headString);
        Boolean haveError = false;
        for (String s : checklist) {
            // wrwdlz is required only for wrwmc numbers 405 and 407. When wrwdlz is in the list,
            // wrwmc must be set, because its number is read without a null check.
            if ("wrwdlz".equals(s)) {
                DynamicObject wrwmc = (DynamicObject) dynamicObject.get("wrwmc");
                if ("405".equals(wrwmc.get("number")) || "407".equals(wrwmc.get("number"))) {
                    if (dynamicObject.get(s) == null) {
                        builder.append(ZH_ENGLISH.get(s).loadKDString()).append(";");
                        haveError = true;
                    }
                }
            } else if ("syxs".equals(s) && !StringUtils.isEmpty(dynamicObject.getString("syxs")) && dynamicObject.get(dynamicObject.getString("syxs")) == null) {
                builder.append(ZH_ENGLISH.get(dynamicObject.getString("syxs")).loadKDString()).append(";");
                haveError = true;
            } else if ("sdcbbs".equals(s)) {
                // sdcbbs is required only when wrwmc's number is 101212302. For any other
                // pollutant it is not checked at all.
                if ("101212302".equals(dynamicObject.get("wrwmc.number"))) {
                    if (dynamicObject.get("sdcbbs") == null) {
                        builder.append(ZH_ENGLISH.get("sdcbbs").loadKDString()).append(";");
                        haveError = true;
                    }
                }
            } else {
                if (dynamicObject.get(s) == null || "".equals(dynamicObject.get(s))) {
                    builder.append(ZH_ENGLISH.get(s).loadKDString()).append(";");
                    haveError = true;
                }
            }
        }
        if (haveError) {
            errorMesge.add(builder.toString());
        }
        return errorMesge;
    }

    /**
     * Checks the sign of numeric fields and skips null values. wrwdlz (only for wrwmc 405/407),
     * dwse, sdcbbs (only for wrwmc 101212302), tzl and qcpwxs must be strictly positive. Every
     * other key, including wrwdlz or sdcbbs for other pollutants, only has to be non-negative. For
     * example, dwse = 0 is reported but wrwpfl = 0 is not, and wrwpfl = -1 is reported.
     */
    public static List<String> checkBigThanZero(List<String> checklist, DynamicObject dynamicObject, List<String> errorMesge, String headString) {
        if (CollectionUtils.isEmpty(checklist)) {
            return errorMesge;
        }
        headString = String.format(headString, dynamicObject.get("seq"));
        StringBuilder builder = new StringBuilder(headString);
        Boolean haveError = false;
        for (String s : checklist) {
            // wrwmc is read for every key, so it must be set whenever the checklist is not empty.
            DynamicObject wrwmc = (DynamicObject) dynamicObject.get("wrwmc");
            if ("wrwdlz".equals(s) && ("405".equals(wrwmc.get("number")) || "407".equals(wrwmc.get("number")))) {
                if (dynamicObject.get(s) != null) {
                    // ZERO.compareTo(v) >= 0 holds when v <= 0, which rejects zero as well as
                    // negative values.
                    if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal(s)) >= 0) {
                        builder.append(ZH_ENGLISH.get(s).loadKDString()).append(";");
                        haveError = true;
                    }
                }
            } else if ("dwse".equals(s) || ("101212302".equals(wrwmc.get("number")) && "sdcbbs".equals(s)) || "tzl".equals(s)|| "qcpwxs".equals(s)) {
                if (dynamicObject.get(s) != null) {
                    if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal(s)) >= 0) {
                        builder.append(ZH_ENGLISH.get(s).loadKDString()).append(";");
                        haveError = true;
                    }
                }
            } else {
                if (dynamicObject.get(s) != null) {
                    // A strict > 0 here means ZERO > v, so only negative values are rejected and
                    // zero passes.
                    if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal(s)) > 0) {
                        builder.append(ZH_ENGLISH.get(s).loadKDString()).append(";");
                        haveError = true;
                    }
                }
            }
        }
        if (haveError) {
            errorMesge.add(builder.toString());
        }
        return errorMesge;
    }

    /**
     * Reports a missing equivalent value whenever wrwdlz is null or <= 0, whatever the pollutant.
     */
    public static List<String> checkWrwdlz(DynamicObject dynamicObject,  List<String> errorMesge, String headString) {
        headString = String.format(headString, dynamicObject.get("seq"));
        StringBuilder builder = new StringBuilder(headString);
        BigDecimal wrwdlz = dynamicObject.getBigDecimal("wrwdlz");
        if(wrwdlz == null || (BigDecimal.ZERO.compareTo(wrwdlz) >= 0)){
            builder.append(ResManager.loadKDString("请先在税务政策运维维护此污染物名称的污染物当量值。", "HbsUtils_17", "taxc-tcret", new Object[0]));
            errorMesge.add(builder.toString());
        }
        return errorMesge;
    }

    /**
     * Ends each message with "\n". An empty list gives an empty string.
     */
    public static String checkMustinput(List<String> errorMessage) {
        StringBuilder builder = new StringBuilder();
        for (String s : errorMessage) {
            builder.append(s).append("\n");
        }
        return builder.toString();
    }
    // 设置环保税申报校验
    public static List<String> checkJmxzDm(DynamicObject dynamicObject, Long orgid, List<String> errorMesge, String model,String headString) {
        // When no exemption code is chosen, the method returns at once without formatting the
        // head. Because the code equals at most one value, at most one message is added, so
        // reusing the same builder never joins two texts.
        Object jmxzdmhxmmc = dynamicObject.get("jmxzdmhxmmc.number");
        if (jmxzdmhxmmc == null) {
            return errorMesge;
        }
        headString = String.format(headString, dynamicObject.get("seq"));
        StringBuilder builder = new StringBuilder(headString);
        // Model "1" checks concentrations, and bzndz, zgndz and ydndz must then be non-null.
        // 16064006 needs bzndz >= zgndz and 0.5*bzndz <= ydndz < 0.7*bzndz. 16064007 needs bzndz
        // >= zgndz and ydndz < 0.5*bzndz. For example, bzndz 100, zgndz 90 and ydndz 60 pass
        // 16064006 but fail 16064007.
        if ("1".equals(model)) {
            if ("16064006".equals(jmxzdmhxmmc)) {
                if (dynamicObject.getBigDecimal("bzndz").compareTo(dynamicObject.getBigDecimal("zgndz")) < 0 ||  dynamicObject.getBigDecimal("ydndz").compareTo(dynamicObject.getBigDecimal("bzndz").multiply(BigDecimal.valueOf(0.5))) < 0 || dynamicObject.getBigDecimal("ydndz").compareTo(dynamicObject.getBigDecimal("bzndz").multiply(BigDecimal.valueOf(0.7))) >= 0) {
                    errorMesge.add(builder.append(ResManager.loadKDString("当前排放数据不满足减免税政策条件，请确认已录入的信息。", "HbsUtils_18", "taxc-tcret", new Object[0])).toString());
                }
            }
            if ("16064007".equals(jmxzdmhxmmc)) {
                if (dynamicObject.getBigDecimal("bzndz").compareTo(dynamicObject.getBigDecimal("zgndz")) < 0 ||  dynamicObject.getBigDecimal("ydndz").compareTo(dynamicObject.getBigDecimal("bzndz").multiply(BigDecimal.valueOf(0.5))) >= 0) {
                    errorMesge.add(builder.append(ResManager.loadKDString("当前排放数据不满足减免税政策条件，请确认已录入的信息。", "HbsUtils_18", "taxc-tcret", new Object[0])).toString());
                }
            }
        } else if ("2".equals(model)) {
            if ("16064006".equals(jmxzdmhxmmc) || "16064007".equals(jmxzdmhxmmc)) {
                errorMesge.add(builder.append(ResManager.loadKDString("该减免政策仅适用于自动监测或监测机构监测的污染物，请重新选择。", "HbsUtils_19", "taxc-tcret", new Object[0])).toString());
            }
        } else if ("3".equals(model)) {
            // This clears the code on the row, but the local variable still holds the old number,
            // so the 16064003 check below still runs.
            dynamicObject.set("jmxzdmhxmmc",null);
        }
        // This check applies in every model: code 16064003 needs the organization to hold one of
        // the two environmental attributes.
        if ("16064003".equals(jmxzdmhxmmc)) {
            if (!isCxwsjzclcsOrshljjzclcs(orgid)) {
                errorMesge.add(builder.append(ResManager.loadKDString("请确认当前税务组织是否为城乡污水集中处理场所或生活垃圾集中处理场所，请确认税种卡片信息。", "HbsUtils_20", "taxc-tcret", new Object[0])).toString());
                return errorMesge;
            }
        }
        return errorMesge;
    }

    // 查询、判断环保业务属性信息：（城乡污水集中处理场所、生活垃圾集中处理场所）
    public static boolean isCxwsjzclcsOrshljjzclcs(Long orgId) {
        // Returns true only when the query succeeds, returns data, the first record has a
        // non-empty hjbhsentity, and the first row of that entity has either flag set. Later
        // records and rows are never consulted.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObject taxMain = taxResult.getData().get(0);
            if (EmptyCheckUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
                return false;
            }
            DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);
            if (!(hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") || hjbhsentity.getBoolean("hjbhs_shljjzclcs"))) {
                return false;
            }
        } else {
            return false;
        }
        return true;

    }

    // 校验同一组织、同一税期下是否已存在相同税源编号和污染物的数据

    public static List<String> checkOnlyOne(DynamicObject dynamicObject, Object orgid, Object taxMonth, List<String> errorMesge, String headString) {
        // Checks the stored air/water records for one that matches this row's org, month, source
        // number, pollutant reference, pollutant name, category and water subtype. The record id
        // is not part of the filter.
        headString = String.format(headString, dynamicObject.get("seq"));
        StringBuilder builder = new StringBuilder(headString);
        // 对应字段
        QFilter taxNumberFilter = new QFilter("number1", "=", dynamicObject.getLong("pwkid"));
        QFilter wrwmcnameFilter = new QFilter("wrwmc", "=", dynamicObject.getLong("wrwmc.id"));
        QFilter wrwnameFilter = new QFilter("wrwname", "=", dynamicObject.getString("wrwname"));
        QFilter wrwlb2Filter = new QFilter("wrwlb", "=", dynamicObject.get("wrwlb.id"));
        QFilter swrwzlFilter = new QFilter("swrzl", "=", dynamicObject.get("swrwzl.id"));
        // 组织
        QFilter orgFilter = new QFilter("org", "=", orgid);
        // 期间
        QFilter taxPeriodFilter = new QFilter("month", "=", taxMonth);

        if (QueryServiceHelper.exists("tdm_pollution_air_water", new QFilter[]{orgFilter, taxPeriodFilter, taxNumberFilter, wrwmcnameFilter, wrwnameFilter, wrwlb2Filter, swrwzlFilter})) {
            errorMesge.add(builder.append(ResManager.loadKDString("已存在相同组织、相同税源编号、相同税期、相同污染物名称的数据，请修改。", "HbsUtils_21", "taxc-tcret", new Object[0])).toString());
        }
        return errorMesge;
    }

    /**
     * Builds a new, unsaved tdm_pollution_air_water record from an entry row. taxMonth must be a
     * Date, because it is cast to compute monthend, the last day of that month. pwkid is stored as
     * number1 and swrwzl as swrzl. The declaration number gets a localized placeholder text, and
     * datasource and enable are both "1".
     */
    public static DynamicObject entryToObject(DynamicObject entry, DynamicObject org, Object taxMonth) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tdm_pollution_air_water");
        dynamicObject.set("org", org);
        dynamicObject.set("month", taxMonth);
        dynamicObject.set("monthend",DateUtils.getLastDateOfMonth1((Date)taxMonth));
        dynamicObject.set("number1", entry.get("pwkid"));
        dynamicObject.set("number", entry.get("number"));
        dynamicObject.set("name", entry.get("name"));
        dynamicObject.set("pfksszgswjg", entry.get("pfksszgswjg"));
        dynamicObject.set("pfknum", entry.get("pfknum"));
        dynamicObject.set("wrwlb", entry.get("wrwlb"));
        dynamicObject.set("swrzl", entry.get("swrwzl"));
        dynamicObject.set("wrwname", entry.get("wrwname"));
        dynamicObject.set("wrwmc", entry.get("wrwmc"));
        dynamicObject.set("zszm", entry.get("zszm"));
        dynamicObject.set("wrwzszm", entry.get("wrwzszm"));
        dynamicObject.set("wrwpfljsff", entry.get("wrwpfljsff"));
        dynamicObject.set("startdate", entry.get("startdate"));
        dynamicObject.set("enddate", entry.get("enddate"));
        dynamicObject.set("wrwpfl", entry.get("wrwpfl"));
        dynamicObject.set("wrwdlz", entry.get("wrwdlz"));
        dynamicObject.set("wrwdls", entry.get("wrwdls"));
        dynamicObject.set("dwse", entry.get("dwse"));
        dynamicObject.set("ynse", entry.get("ynse"));
        dynamicObject.set("jmxzdmhxmmc", entry.get("jmxzdmhxmmc"));
        dynamicObject.set("jmbl", entry.get("jmbl"));
        dynamicObject.set("jmse", entry.get("jmse"));
        dynamicObject.set("bqyjse", entry.get("bqyjse"));
        dynamicObject.set("bqybtse", entry.get("bqybtse"));
        dynamicObject.set("sbbbillno", ResManager.loadKDString("未生成申报表", "HbsUtils_22", "taxc-tcret", new Object[0]));
        dynamicObject.set("datasource", "1");
        dynamicObject.set("enable", "1");
        dynamicObject.set("attachmentfield", entry.get("attachmentfield"));
        dynamicObject.set("testreport",entry.get("testreport"));
        // billno is requested only after all other fields are set, so the object handed to the
        // code rule service is complete.
        dynamicObject.set("billno", codeRuleService.getNumber("tdm_pollution_air_water", dynamicObject, null));
        return dynamicObject;
    }

    /**
     * Builds the same record shape as entryToObject for tdm_pollute_airwater_tp, with three
     * differences: wrwzszm and billno are not set, and null amounts for wrwpfl, wrwdlz, wrwdls,
     * dwse, ynse and bqybtse become 0 through getNumValue. jmse, jmbl and bqyjse are copied as
     * they are and may stay null.
     */
    public static DynamicObject entryToObject3(DynamicObject entry, DynamicObject org, Object taxMonth, Object status) {
        DynamicObject dynamicObject = new DynamicObject();
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("tdm_pollute_airwater_tp");
        dynamicObject.set("org", org);
        dynamicObject.set("month", taxMonth);
        dynamicObject.set("monthend",DateUtils.getLastDateOfMonth1((Date)taxMonth));
        dynamicObject.set("number1", entry.get("pwkid"));
        dynamicObject.set("number", entry.get("number"));
        dynamicObject.set("name", entry.get("name"));
        dynamicObject.set("pfksszgswjg", entry.get("pfksszgswjg"));
        dynamicObject.set("pfknum", entry.get("pfknum"));
        dynamicObject.set("wrwlb", entry.get("wrwlb"));
        dynamicObject.set("swrzl", entry.get("swrwzl"));
        dynamicObject.set("wrwname", entry.get("wrwname"));
        dynamicObject.set("wrwmc", entry.get("wrwmc"));
        dynamicObject.set("zszm", entry.get("zszm"));
        dynamicObject.set("wrwpfljsff", entry.get("wrwpfljsff"));
        dynamicObject.set("startdate", entry.get("startdate"));
        dynamicObject.set("enddate", entry.get("enddate"));
        dynamicObject.set("wrwpfl", getNumValue(entry, "wrwpfl"));
        dynamicObject.set("wrwdlz", getNumValue(entry, "wrwdlz"));
        dynamicObject.set("wrwdls", getNumValue(entry, "wrwdls"));
        dynamicObject.set("dwse", getNumValue(entry, "dwse"));
        dynamicObject.set("ynse", getNumValue(entry, "ynse"));
        dynamicObject.set("jmxzdmhxmmc", entry.get("jmxzdmhxmmc"));
        dynamicObject.set("jmbl", entry.get("jmbl"));
        dynamicObject.set("jmse", entry.get("jmse"));
        dynamicObject.set("bqyjse", entry.get("bqyjse"));
        dynamicObject.set("bqybtse", getNumValue(entry, "bqybtse"));
        dynamicObject.set("sbbbillno", ResManager.loadKDString("未生成申报表", "HbsUtils_22", "taxc-tcret", new Object[0]));
        dynamicObject.set("datasource", "1");
        dynamicObject.set("enable", "1");
        dynamicObject.set("testreport",entry.get("testreport"));
        dynamicObject.set("attachmentfield", entry.get("attachmentfield"));
        return dynamicObject;
    }

    /**
     * Creates an unsaved tdm_airwater_tp header holding the org, the month and the current
     * request's user id as modifier.
     */
    public static DynamicObject saveToObject(DynamicObject org, Object taxMonth, Object status, Object pkid) {
        DynamicObject dynamicObject = new DynamicObject();
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("tdm_airwater_tp");
        dynamicObject.set("org", org);
        dynamicObject.set("month", taxMonth);
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        return dynamicObject;
    }

    /**
     * A null row gives null and a null value gives the Integer 0, not a BigDecimal. Any other
     * value is returned unchanged.
     */
    private static Object getNumValue(DynamicObject obj, String key) {
        if (obj == null) return null;
        if (obj.get(key) == null) return 0;
        return obj.get(key);
    }

    /**
     * Fills grid row rowIndex from a pollution basedata query row shaped like SELECT_FIELDS. The
     * basedata id becomes pwkid, reference fields are set by their long ids, and entryentity.zszm
     * goes to wrwzszm. wrwname and the amount fields are left untouched.
     */
    public static void entryToObject2(IDataModel model, DynamicObject dynamicObject, int rowIndex) {
        model.setValue("pwkid", dynamicObject.getLong("id"), rowIndex);
        model.setValue("pfksszgswjg", dynamicObject.getLong("pfksszgswjg"), rowIndex);
        model.setValue("number", dynamicObject.getString("number"), rowIndex);
        model.setValue("pfknum", dynamicObject.getString("pfknum"), rowIndex);
        model.setValue("name", dynamicObject.getString("name"), rowIndex);
        model.setValue("wrwlb", dynamicObject.getLong("entryentity.wrwlb"), rowIndex);
        model.setValue("swrwzl", dynamicObject.getLong("entryentity.swrwzl"), rowIndex);
        model.setValue("wrwmc", dynamicObject.getLong("entryentity.wrwmc"), rowIndex);
        model.setValue("wrwzszm", dynamicObject.getString("entryentity.zszm"), rowIndex);
        model.setValue("wrwpfljsff", dynamicObject.getLong("entryentity.wrwpfljsff"), rowIndex);
        model.setValue("startdate",dynamicObject.get("startdate"),rowIndex);
        model.setValue("enddate",dynamicObject.get("enddate"),rowIndex);
    }

    /**
     * Reverses entryToObject for display: number1 goes back to pwkid and swrzl to swrwzl. The
     * stored record's id is kept in rowid so the grid row can be traced to its record.
     */
    public static void entryToObject4(IDataModel model, DynamicObject dynamicObject, int rowIndex) {
        model.setValue("pwkid", dynamicObject.get("number1"), rowIndex);
        model.setValue("pfksszgswjg", dynamicObject.get("pfksszgswjg"), rowIndex);
        model.setValue("number", dynamicObject.getString("number"), rowIndex);
        model.setValue("pfknum", dynamicObject.getString("pfknum"), rowIndex);
        model.setValue("name", dynamicObject.getString("name"), rowIndex);
        model.setValue("wrwlb", dynamicObject.get("wrwlb"), rowIndex);
        model.setValue("swrwzl", dynamicObject.get("swrzl"), rowIndex);
        model.setValue("wrwname", dynamicObject.getString("wrwname"), rowIndex);
        model.setValue("wrwmc", dynamicObject.get("wrwmc"), rowIndex);
        model.setValue("zszm", dynamicObject.getString("zszm"), rowIndex);
        model.setValue("wrwpfljsff", dynamicObject.get("wrwpfljsff"), rowIndex);
        model.setValue("startdate",dynamicObject.get("startdate"),rowIndex);
        model.setValue("enddate",dynamicObject.get("enddate"),rowIndex);
        model.setValue("wrwpfl",dynamicObject.get("wrwpfl"),rowIndex);
        model.setValue("wrwdlz",dynamicObject.get("wrwdlz"),rowIndex);
        model.setValue("wrwdls",dynamicObject.get("wrwdls"),rowIndex);
        model.setValue("dwse",dynamicObject.get("dwse"),rowIndex);
        model.setValue("ynse",dynamicObject.get("ynse"),rowIndex);
        model.setValue("jmxzdmhxmmc",dynamicObject.get("jmxzdmhxmmc"),rowIndex);
        model.setValue("jmbl",dynamicObject.get("jmbl"),rowIndex);
        model.setValue("jmse",dynamicObject.get("jmse"),rowIndex);
        model.setValue("bqyjse",dynamicObject.get("bqyjse"),rowIndex);
        model.setValue("bqybtse",dynamicObject.get("bqybtse"),rowIndex);
        model.setValue("rowid",dynamicObject.getLong("id"),rowIndex);
        model.setValue("testreport",dynamicObject.get("testreport"),rowIndex);
    }

    /**
     * Loads a stored record into the form header. month is written to taxMonth and swrzl to
     * swrwzl.
     */
    public static void setModleValue(IDataModel model, DynamicObject entry) {
        model.setValue("org", entry.get("org"));
        model.setValue("taxMonth", entry.get("month"));
        model.setValue("number", entry.get("number"));
        model.setValue("name", entry.get("name"));
        model.setValue("pfksszgswjg", entry.get("pfksszgswjg"));
        model.setValue("pfknum", entry.get("pfknum"));
        model.setValue("wrwlb", entry.get("wrwlb"));
        model.setValue("swrwzl", entry.get("swrzl"));
        model.setValue("wrwzszm", entry.get("wrwzszm"));
        model.setValue("wrwpfljsff", entry.get("wrwpfljsff"));
        model.setValue("wrwpfl", entry.get("wrwpfl"));
        model.setValue("wrwdlz", entry.get("wrwdlz"));
        model.setValue("wrwdls", entry.get("wrwdls"));
        model.setValue("dwse", entry.get("dwse"));
        model.setValue("ynse", entry.get("ynse"));
        model.setValue("jmxzdmhxmmc", entry.get("jmxzdmhxmmc"));
        model.setValue("jmbl", entry.get("jmbl"));
        model.setValue("jmse", entry.get("jmse"));
        model.setValue("bqyjse", entry.get("bqyjse"));
        model.setValue("bqybtse", entry.get("bqybtse"));
        model.setValue("sbbbillstatus", entry.get("sbbbillstatus"));
        model.setValue("wrwmc", entry.get("wrwmc"));
        model.setValue("templatefrom", entry.get("templatefrom"));
        model.setValue("testreport",entry.get("testreport"));
    }

    /**
     * Writes back from the form only the amount, exemption and report fields. Identity fields such
     * as org, month and pollutant stay as they were on the entry.
     */
    public static void setEntryValue(IDataModel model, DynamicObject entry) {
        entry.set("wrwpfl", model.getValue("wrwpfl"));
        entry.set("wrwdlz", model.getValue("wrwdlz"));
        entry.set("wrwdls", model.getValue("wrwdls"));
        entry.set("dwse", model.getValue("dwse"));
        entry.set("ynse", model.getValue("ynse"));
        entry.set("jmxzdmhxmmc", model.getValue("jmxzdmhxmmc"));
        entry.set("jmbl", model.getValue("jmbl"));
        entry.set("jmse", model.getValue("jmse"));
        entry.set("bqyjse", model.getValue("bqyjse"));
        entry.set("bqybtse", model.getValue("bqybtse"));
        entry.set("testreport",model.getValue("testreport"));
    }

    /**
     * 校验浓度数据是否满足所选减免性质代码的条件
     */
    public static boolean checkJmxzdmhxmmc(DynamicObject dataEntity) {
        // A concentration field the entity lacks is treated as zero, but for the two
        // concentration-based codes any missing field makes the result false. Every other code,
        // including no code at all (id 0), returns true. Unlike checkJmxzDm, this matches on the
        // code's id rather than its number.
        boolean hasZgndz = dataEntity.containsProperty("zgndz");
        boolean hasBzndz = dataEntity.containsProperty("bzndz");
        boolean hasYdndz = dataEntity.containsProperty("ydndz");
        BigDecimal zgndz = hasZgndz ? dataEntity.getBigDecimal("zgndz") : BigDecimal.ZERO;
        BigDecimal bzndz = hasBzndz ? dataEntity.getBigDecimal("bzndz") : BigDecimal.ZERO;
        BigDecimal ydndz = hasYdndz ? dataEntity.getBigDecimal("ydndz") : BigDecimal.ZERO;

        long jmxzdmhxmmcId = dataEntity.getLong("jmxzdmhxmmc.id");
        if (jmxzdmhxmmcId == HbsConstant.JMZCDM_ID_16064006.longValue()) {
            return hasZgndz && hasBzndz && hasYdndz && isJmzcdm_16064006(zgndz, bzndz, ydndz);
        } else if (jmxzdmhxmmcId == HbsConstant.JMZCDM_ID_16064007.longValue()) {
            return hasZgndz && hasBzndz && hasYdndz && isJmzcdm_16064007(zgndz, bzndz, ydndz);
        }
        return true;
    }

    public static boolean isJmzcdm_16064007(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        // True when the maximum does not exceed the standard and the monthly average is below half
        // the standard. For example, with bzndz 100 and zgndz 100, ydndz 49.9 gives true and 50
        // gives false.
        return bzndz.compareTo(zgndz) >= 0 &&  ydndz.compareTo(bzndz.multiply(BigDecimal.valueOf(0.5))) < 0;
    }

    public static boolean isJmzcdm_16064006(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        // True when the maximum does not exceed the standard and the monthly average falls in
        // [0.5, 0.7) of the standard. For example, with bzndz 100, ydndz 50 and 69.9 pass, while
        // 70 and 49 fail.
        return bzndz.compareTo(zgndz) >= 0 &&
                ydndz.compareTo(bzndz.multiply(BigDecimal.valueOf(0.5))) >= 0 &&
                ydndz.compareTo(bzndz.multiply(BigDecimal.valueOf(0.7))) < 0;
    }

    /**
     * 按排放口编号和月份分组，按污染当量数从大到小保留：
     * 大气3行；水类301保留5行；水类302保留3行（其中总量类污染物只取一行）；水类303、304保留3行
     */
    public static List<Long> filterPollutionAirWater(DynamicObjectCollection dynamicObjectCollection) {
        // Rows whose category is neither 101 nor 102, or water rows outside subtypes 301 to 304,
        // are dropped. The returned ids come in bucket order (air, then 301, 302, 303, 304).
        // Within a bucket, groups come in the unspecified order of the grouping map, and each
        // group lists its rows from highest to lowest wrwdls.
        List<DynamicObject> airList = new ArrayList<>();
        List<DynamicObject> waterList_301 = new ArrayList<>();
        List<DynamicObject> waterList_302 = new ArrayList<>();
        List<DynamicObject> waterList_303 = new ArrayList<>();
        List<DynamicObject> waterList_304 = new ArrayList<>();

        dynamicObjectCollection.forEach(o -> {
            String wrwlb = o.getString("wrwlb.number");
            if ("101".equals(wrwlb)) { // 废水
                String swrzl = o.getString("swrzl.number");
                if ("301".equals(swrzl)) {
                    waterList_301.add(o);
                } else if ("302".equals(swrzl)) {
                    waterList_302.add(o);
                } else if ("303".equals(swrzl)) {
                    waterList_303.add(o);
                } else if ("304".equals(swrzl)) {
                    waterList_304.add(o);
                }
            } else if ("102".equals(wrwlb)) { // 大气
                airList.add(o);
            }
        });
        // Sorts by wrwdls, highest first, so every row must have a non-null wrwdls or the sort
        // throws.
        Comparator<DynamicObject> comparator = Comparator.comparing((DynamicObject o) -> o.getBigDecimal("wrwdls")).reversed();
        // The group key is the number plus "_" plus the year and month of month, so rows of one
        // number on different days of the same month fall into one group.
        Function<DynamicObject, String> function = o -> o.getString("number") + "_" + DateUtils.format(o.getDate("month"), "yyyy-MM");
        List<Long> ids = new ArrayList<>();
        filterIds(comparator, function, airList, ids, 3);
        filterIds(comparator, function, waterList_301, ids, 5);
        // For subtype 302, the listed pollutants together take at most one of the three slots.
        filterIdsKeepMaxOne(comparator, function, waterList_302, ids, 3);
        filterIds(comparator, function, waterList_303, ids, 3);
        filterIds(comparator, function, waterList_304, ids, 3);
        return ids;
    }

    /**
     * Within each group, sorted from highest to lowest wrwdls, only the first row whose wrwmc id
     * is in limitOnlyOne is taken, and any further such rows are skipped; the first count ids are
     * then kept. For example, rows A(listed, 10), B(listed, 8), C(8), D(5) and E(4) with count 3
     * keep A, C and D.
     */
    private static void filterIdsKeepMaxOne(Comparator<DynamicObject> comparator, Function<DynamicObject, String> function, List<DynamicObject> waterList_302, List<Long> ids, int count) {
        // 每组中以下污染物只保留排序最前的一条
        ArrayList<Long> limitOnlyOne = Lists.newArrayList(1215020474711792643L, 1215020474711792644L, 1215020474711792645L);
        // Sorting before grouping works because groupingBy keeps encounter order inside each list,
        // so each group stays in descending order.
        Map<String, List<DynamicObject>> collect = waterList_302.stream()
                .sorted(comparator)
                .collect(Collectors.groupingBy(function));
        for (List<DynamicObject> objectList : collect.values()) {
            boolean getMaxData = false;
            List<Long> tempIds=new ArrayList<>();
            for (DynamicObject object : objectList) {
                Long wrwmcId = object.getLong("wrwmc.id");
                Long sourceId = object.getLong("id");
                if(limitOnlyOne.contains(wrwmcId)){
                    if(!getMaxData){
                        tempIds.add(sourceId);
                        getMaxData=true;
                    }
                }else{
                    tempIds.add(sourceId);
                }
            }
            ids.addAll(tempIds.stream().limit(count).collect(Collectors.toList()));
        }
    }

    /**
     * Keeps the first count rows of each group. Sorting before grouping leaves these as the
     * group's largest wrwdls values, and a group smaller than count is kept whole.
     */
    private static void filterIds(Comparator<DynamicObject> comparator, Function<DynamicObject, String> function, List<DynamicObject> airList, List<Long> ids, int count) {
        Map<String, List<DynamicObject>> collect = airList.stream()
                .sorted(comparator)
                .collect(Collectors.groupingBy(function));
        for (List<DynamicObject> objectList : collect.values()) {
            for (int i = 0; i < Math.min(objectList.size(), count); i++) {
                ids.add(objectList.get(i).getLong("id"));
            }
        }
    }


    /**
     * 按征收子目或污染物名称查询对应的税目名称
     */
    public static String doQueryTaxItem(Long wrwzszm, Long wrwmc) {
        // Returns the projectname of the tpo_hbs_bizdef detail entry whose id matches the chosen
        // id, or an empty string when no entry matches.
        Object smId = getsmId(wrwzszm, wrwmc);
        QFilter qFilter = new QFilter("entry_detail.id", "=", smId);
        DynamicObject tpoHbsBizdef = QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.projectname", new QFilter[]{qFilter});
        if (tpoHbsBizdef != null) {
            return tpoHbsBizdef.getString("entry_detail.projectname");
        }
        return "";
    }

    /**
     * For one specific wrwmc id, the pollutant id is always used. Otherwise wrwzszm is used when
     * it is non-null and non-zero, and wrwmc when it is not. For example, wrwzszm 0 returns wrwmc.
     */
    private static Long getsmId(Long wrwzszm, Long wrwmc) {
        if (Objects.equals(wrwmc, 1215039940770257924L)) {
            return wrwmc;
        }
        if (wrwzszm == null || wrwzszm == 0) {
            return wrwmc;
        } else {
            return wrwzszm;
        }
    }
}
