/*
 * Supports the property and behaviour tax declaration wizard. It picks the default organisation
 * and tax office, drives step and button visibility from page-cache state, and creates, queries
 * and rebuilds the declaration main record with its period entries. runEngine ties these together:
 * it clears the temporary rows for a declaration id and works out the overall period span and
 * relief policy. It then runs the engine registered for each item's tax type and rewrites the main
 * record's entries and status through updateDeclareMain. Bill status passes through the page
 * cache: isSubmitOrAudit writes it, setButtonVisible reads it, and a missing value counts as still
 * editable.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsHireEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsPriceEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsTdsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.HbsAqEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.QsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsQsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsYjEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.YhsacEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.YhsaqEngineServiceImpl;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Every member is static, so the engine map and its engine instances are shared by all callers in
 * the process.
 */
public class PbtDeclareUtil {


    // 页面常量
    private static final String PAGE_0 = "0";
    // 页面控件常量
    protected static final String ORGID_KEY = "org";
    /**
     * Primary-key field name, used both when setting the new main record's id and in the query
     * filters.
     */
    private static final String ID = "id";

    /**
     * Page-cache key under which lightenForStatus stores the current step number as a string.
     */
    protected static final String FOCUS_PAGE = "focuspage";
    protected static final String NEXT_KEY = "next";
    protected static final String FORWARD_KEY = "forward";
    protected static final String EDIT_KEY = "edit";
    protected static final String SAVE_KEY = "save";
    protected static final String CANCEL_KEY = "cancel";
    protected static final String SUBMIT_KEY = "submit";
    protected static final String TAX_SOURCE = "taxsource";
    /**
     * Page-cache key holding the bill status; isSubmitOrAudit writes it and setButtonVisible reads
     * it to decide whether submit and edit are offered.
     */
    protected static final String BILL_STATUS = "cache_billstatus";
    /**
     * Base entity of the declaration main record; most methods pass it through EntityMappingUtils
     * with an operation status to get the real entity name.
     */
    private static final String STATUS_ENTITY = "tcret_declare_main";
    // 月
    public static final String MONTH = "month";
    // 季
    public static final String SEASON = "season";
    // 年
    public static final String YEAR = "year";
    // 半年
    public static final String HALF_YEAR = "halfyear";
    /**
     * The before/after pairs below are tax time points read by getDateMap: "before" selects the
     * period that contains the given date, and "after" selects the period just before it.
     */
    public static final String MONTHBEFORE = "monthbefore";
    public static final String MONTHAFTER = "monthafter";
    public static final String SEASONBEFORE = "seasonbefore";
    public static final String SEASONAFTER = "seasonafter";
    public static final String HALFYEARBEFORE = "halfyearbefore";
    public static final String HALFYEARAFTER = "halfyearafter";
    public static final String YEARBEFORE = "yearbefore";
    public static final String YEARAFTER = "yearafter";

    // 不参与小型微利企业判断的登记注册类型（410/411/412/413）
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));
    // 税目引擎
    private static final Map<String, EngineService> engineServiceMap = new HashMap<String, EngineService>() {
        {
            // Keys are tax-type codes as stored on declaration items; runEngine looks up the
            // engine with the item's taxtype, so a code missing here has no engine.
            put("fcscj", new FcsPriceEngineServiceImpl());
            put("fcscz", new FcsHireEngineServiceImpl());
            put("cztdsys", new FcsTdsEngineServiceImpl());
            put("yhsac", new YhsacEngineServiceImpl());
            put("yhsaq", new YhsaqEngineServiceImpl());
            put("hbsaq", new HbsAqEngineServiceImpl());
            // ccscl and ccscb map to two separate instances of the same engine class.
            put("ccscl", new CcsEngineServiceImpl());
            put("ccscb", new CcsEngineServiceImpl());
            put("qs", new QsEngineServiceImpl());
            put("tdzzs", new TdzzsEngineServiceImpl());
            put("tdzzsyj", new TdzzsYjEngineServiceImpl());
            put("tdzzsqs", new TdzzsQsEngineServiceImpl());
        }
    };

    /**
     * Returns the live static map itself, so any change a caller makes alters later lookups for
     * every caller.
     */
    public static Map<String, EngineService> getEngineServiceMap() {
        return engineServiceMap;
    }

    /**
     * Plain map lookup; returns null for a tax type with no registered engine.
     */
    public static EngineService getEngineService(String taxType) {
        return engineServiceMap.get(taxType);

    }

    /**
     * Chooses the organisation the wizard opens on, taken from the organisations the user may
     * access in this app and entity.
     */
    public static String getOrgId(IFormView view) {
        List<TreeNode> nodeList = OrgUtils.getAllPermNodes(view.getFormShowParameter().getAppId(),
                view.getEntityId(), "fcscztdsys");
        // The request-context org is the fallback; the parent view's org field overrides it when
        // it can be read, and any failure while reading it, such as a missing parent view, keeps
        // the fallback.
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        DynamicObject org = null;
        try {
            org = (DynamicObject) view.getParentView().getModel().getValue(ORGID_KEY);
            currOrgId = org.getString(ID);
        } catch (Exception e) {
        }
        TreeNode defaultOrg = null;
        for (TreeNode node : nodeList) {
            // Node ids are compared as strings, which is why the org id is kept as a String.
            if (currOrgId.equals(node.getId())) {
                defaultOrg = node;
                break;
            }
        }
        if (!nodeList.isEmpty()) {
            // If the preferred org is not among the permitted nodes, the first root of the
            // permission tree is used instead.
            if (defaultOrg == null) {
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                if (EmptyCheckUtils.isNotEmpty(roots)) {
                    defaultOrg = roots.get(0);
                }
            }
            if (defaultOrg != null) {
                return defaultOrg.getId();
            }
        } else {
            // With no permitted organisation at all, the steps are reset over the full step count
            // before returning null, so callers must handle a null org id.
            DeclareStepsUtils.resetSteps(TaxStepsConstant.getPbt().size(), "-1", PAGE_0, view);
            return null;
        }
        return null;

    }

    /**
     * Returns the tax office id of the organisation's tax main record as a string, or "0" when the
     * lookup fails or finds nothing; "0" still parses as a Long in queryAllRecord.
     */
    public static String queryTaxOffice(String orgid) {
        // orgid must be numeric, because Long.valueOf throws on a non-numeric or null value.
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid));
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            return taxResult.getData().getString("taxoffice.id");
        } else {
            return "0";
        }

    }

    /**
     * Keeps the model field and the page cache in step; the cached copy is a yyyy-MM-dd string,
     * not a Date.
     */
    public static Date initDeclareMonth(Date date, IDataModel model, IPageCache pageCache) {
        model.setValue("declaremonth", date);
        pageCache.put("declaremonth", DateUtils.format(date, "yyyy-MM-dd"));
        return date;
    }

    public static FormShowParameter createShowParameter(Map<String, DeclarePageType> declarePageMap,
                                                        String focuspage, OperationStatus operationStatus) {
        // focuspage must be a key of declarePageMap; the form opened is the entity configured for
        // that step.
        DeclarePageType declarePageType = declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setStatus(operationStatus);
        return param;
    }

    /**
     * Order matters: steps are reset first, then buttons are set from the cached bill status, and
     * only then is the new focus page cached.
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap, String focuspage, String status,
                                        IFormView view, IPageCache pageCache) {
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, view);
        setButtonVisible(focuspage, view, pageCache, declarePageMap);
        pageCache.put(FOCUS_PAGE, focuspage);
    }

    /**
     * Steps are numbered "1" to the map size as strings; the first check wins, so a one-page map
     * is treated as the first page and never shows submit.
     */
    protected static void setButtonVisible(String focuspage, IFormView view, IPageCache pageCache,
                                           Map<String, DeclarePageType> declarePageMap) {
        if ("1".equals(focuspage)) {
            view.setVisible(Boolean.FALSE, FORWARD_KEY, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
            view.setVisible(Boolean.TRUE, NEXT_KEY);
        } else if (focuspage.equals(String.valueOf(declarePageMap.size()))) {// 如果为最后一页，显示提交按钮
            view.setVisible(Boolean.TRUE, FORWARD_KEY);
            // Submit and edit appear only while the cached status is "A" or not yet cached; any
            // other status, such as submitted or audited, hides them.
            if ("A".equals(pageCache.get(BILL_STATUS))
                    || StringUtils.isBlank(pageCache.get(BILL_STATUS))) {
                view.setVisible(Boolean.TRUE, SUBMIT_KEY, EDIT_KEY);
            } else {
                view.setVisible(Boolean.FALSE, SUBMIT_KEY, EDIT_KEY);
            }
            view.setVisible(Boolean.FALSE, NEXT_KEY, SAVE_KEY, CANCEL_KEY, TAX_SOURCE);
        } else {
            // Middle pages allow moving in both directions and opening the tax source, but not
            // saving or submitting.
            view.setVisible(Boolean.TRUE, FORWARD_KEY, NEXT_KEY, TAX_SOURCE);
            view.setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
        }

    }

    /**
     * 判断纳税人登记日期是否不晚于截止日期
     *
     * @param orgId  组织
     * @param enddate 截至日期
     * @return boolean
     */
    public static boolean verifyRegistertime(String orgId, String enddate) {
        // Defaults to passing: an empty argument, a failed lookup or a missing registration date
        // all return true.
        boolean isSuss = true;
        if (EmptyCheckUtils.isEmpty(orgId) || EmptyCheckUtils.isEmpty(enddate)) {
            return isSuss;
        }
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId));
        if (!taxResult.isSuccess() || EmptyCheckUtils.isEmpty(taxResult.getData())) {
            return isSuss;
        }
        DynamicObject dynamicObject = null;
        dynamicObject = taxResult.getData();
        Date fregistertime = dynamicObject.getDate("registertime");
        // Only a registration date strictly after the end date fails, so registering on the end
        // date itself still passes.
        if (Objects.nonNull(fregistertime) && fregistertime.after(DateUtils.stringToDate(enddate))) {
            isSuss = false;
        }
        return isSuss;
    }

    /**
     * Builds, numbers and saves a new declaration main record in one call and returns the saved
     * object; the bill starts as "A" with data type "1".
     */
    public static DynamicObject createTcretDeclareMain(String declaredate, String taxauthority,
                                                       List<DynamicObject> declareItems, String orgid, String status) {
        // 生成申报表数据
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, STATUS_ENTITY);
        // The bill number is generated against this new object and the org, before any field is
        // set on it.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        String billno = DeclareServiceHelper.generateSBBNo(entityName, dynamicObject, orgid);
        // 生成nsrxx id
        Long sbbId = DeclareServiceHelper.generateSBBId("tcvat_nsrxx");
        // 生成数据id
        long maindataid = DBServiceHelper.genLongIds(entityName, 1)[0];
        //判断是否小型微利企业
        Map<String, String> skssqzMap = getSkssqzMap(declareItems);
        // The small low-profit flag is judged over the whole span of all items, from the earliest
        // start to the latest end, not per item.
        String isXxwlqy = getXxwlqy(orgid, skssqzMap);
        // 赋值
        dynamicObject.set(ID, maindataid);
        // 申报表编码
        dynamicObject.set("billno", billno);
        // 申报日期
        dynamicObject.set("declaredate", DateUtils.stringToDate(declaredate));
        // 所属组织
        dynamicObject.set("org", Long.valueOf(orgid));
        // 税务机关
        dynamicObject.set("taxauthority", taxauthority);

        // 计税状态
        dynamicObject.set("status", status);

        // 数据状态
        dynamicObject.set("billstatus", "A");

        // 数据来源
        dynamicObject.set("datatype", "1");

        // 纳税信息.申报表id
        dynamicObject.set("sbbid", sbbId);
        // 是否小型微利企业
        dynamicObject.set("isxxwlqy", isXxwlqy);
        // Read from the organisation's tax system parameters; orgid must parse as a long here as
        // well.
        Boolean detaildeclare = TcretSystemParamUtil.getDetailDeclare(Long.parseLong(orgid));
        dynamicObject.set("detaildeclare", detaildeclare);

        // 赋值申报条目数据
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // One entry per declare item; entry fields are copied as they are, apart from the derived
        // brief code and the fixed entry status "A".
        declareItems.forEach(c -> {
            DynamicObject entryObject = entryentity.addNew();
            // 条目数据
            // 税目，长度为5时截取前3位作为税目简称
            entryObject.set("taxtype", c.getString("taxtype"));
            // Example: "ccscl" has five characters and becomes "ccs", while "qs" or "tdzzsyj" are
            // stored unchanged.
            if (StringUtils.isNotEmpty(c.getString("taxtype")) && c.getString("taxtype").length() == 5) {
                entryObject.set("taxtypebrief", c.getString("taxtype").substring(0, 3));
            } else {
                entryObject.set("taxtypebrief", c.getString("taxtype"));
            }
            // 申报开始日期
            entryObject.set("skssqq", c.getDate("skssqq"));
            // 申报结束日期
            entryObject.set("skssqz", c.getDate("skssqz"));
            // 时点情形 月:month;季:season;半年:halfyear;年:year
            entryObject.set("taxlimit", c.getString("taxlimit"));
            // 条目状态
            entryObject.set("taxstatus", "A");


        });
        // Saved straight away, so the record exists before the engine runs and updateDeclareMain
        // can find it by sbbid.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        return dynamicObject;
    }

    /**
     * 获取是否是小型微利企业
     *
     * @param orgid      组织id
     * @param skssqzMap skssqz
     * @return string
     */
    private static String getXxwlqy(String orgid, Map<String, String> skssqzMap) {
        // Returns "true", "false" or "" (undetermined); an empty period map, meaning no items,
        // counts as "false".
        if (skssqzMap.isEmpty()) {
            return "false";
        }
        Date skssqq = DateUtils.stringToDate(skssqzMap.get("skssqq"));
        Date skssqz = DateUtils.stringToDate(skssqzMap.get("skssqz"));
        // With no organisation change record for the period, the method falls through to "false".
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgid, skssqq, skssqz);
        if (dynamicObject != null) {
            String taxpayertype = dynamicObject.getString("taxpayertype");
            String registertype = "";
            String xxwlqy = "";
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid));
            // If the tax main lookup fails, registertype and xxwlqy both stay "", and a general
            // taxpayer then gets "" rather than "false".
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                DynamicObject taxMainInfo = taxResult.getData();
                registertype = taxMainInfo.getString("registertype.number");
                xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgid), skssqq, skssqz,
                        dynamicObject, taxMainInfo);
            }

            // Only a general taxpayer whose registration type is outside GTGSH is judged; every
            // other taxpayer returns "false" without reading xxwlqy.
            if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                if ("1".equals(xxwlqy)) {
                    return "true";
                } else if ("0".equals(xxwlqy)) {
                    return "false";
                } else {
                    return "";
                }
            }
        }
        return "false";
    }

    /**
     * Finds the main record by declaration id and returns quietly when there is none; otherwise it
     * resets its statuses and replaces all entries.
     */
    public static void updateDeclareMain(Long sbbid, DynamicObjectCollection collection, String orgid,
                                         Map<String, Object> customParams) {
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, STATUS_ENTITY);
        // queryOne fetches only the id; loadSingle then loads the full object with its entry
        // collection so it can be changed and saved.
        DynamicObject tcretMain = QueryServiceHelper.queryOne(entityName, ID,
                new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if (tcretMain == null) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(tcretMain.getLong("id")), entityName);

        // 计税状态
        object.set("status", customParams.get("status"));
        // 申报状态为编辑中
        object.set("declarestatus", "editing");
        // 缴款状态 为未缴款
        object.set("paystatus", "unpaid");
        // 修改人
        object.set("modifier", RequestContext.get().getUserId());
        // 数据来源
        object.set("datatype", "1");
        // 是否小型微利企业
        object.set("isxxwlqy", customParams.get("isxxwlqy"));
        // An empty detaildeclare value is stored as the string "false".
        object.set("detaildeclare", EmptyCheckUtils.isEmpty(customParams.get("detaildeclare")) ? "false" : customParams.get("detaildeclare"));
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        // Entries are cleared and rebuilt from the collection, so any period left out of the
        // collection is removed from the record.
        entryentity.clear();
        // 重建申报条目
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();
        collection.forEach(c -> {
            DynamicObject entryObject = entryentity.addNew();
            // 条目数据
            // 税目，长度为5时截取前3位作为税目简称
            entryObject.set("taxtype", c.getString("taxtype"));
            // Same brief-code rule as in createTcretDeclareMain: a five-character tax type keeps
            // its first three characters.
            if (StringUtils.isNotEmpty(c.getString("taxtype")) && c.getString("taxtype").length() == 5) {
                entryObject.set("taxtypebrief", c.getString("taxtype").substring(0, 3));
            } else {
                entryObject.set("taxtypebrief", c.getString("taxtype"));
            }
            // 申报开始日期
            entryObject.set("skssqq", c.getDate("skssqq"));
            // 申报结束日期
            entryObject.set("skssqz", c.getDate("skssqz"));
            // 时点情形 月:month;季:season;半年:halfyear;年:year
            entryObject.set("taxlimit", c.getString("taxlimit"));
            // 条目状态
            entryObject.set("taxstatus", "A");
            entryCollection.add(entryObject);
        });
        // Saving the loaded object writes the header changes and the rebuilt entries together.
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Lists declarations of one organisation and tax office whose declare date falls in the
     * calendar month of declaremonth.
     */
    public static DynamicObjectCollection queryAllRecord(OperationStatus operationStatus, String orgid,
                                                         String declaremonth, String taxoffice) {
        // A blank orgid becomes org 0; taxoffice has no such default and must parse as a Long.
        QFilter orgFilter = new QFilter("org", "=", StringUtils.isBlank(orgid) ? 0L : Long.parseLong(orgid));
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        Date declareDate = DateUtils.stringToDate(declaremonth);
        Date startDate = DateUtils.getFirstDateOfMonth(declareDate);
        Date endDate = DateUtils.getLastDateOfMonth(declareDate);
        // The range runs from the start of the month's first day to the end of its last day, so
        // declarations made late on the last day are included.
        QFilter declareMonthFilter = new QFilter("declaredate", ">=", DateUtils.getDayFirst(startDate))
                .and(new QFilter("declaredate", "<=", DateUtils.getDayLast(endDate)));
        // Header fields and entry fields are selected together, so each row pairs the header id,
        // sbbid and statuses with one entry's tax type, period and status.
        return QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, STATUS_ENTITY), "id,sbbid,"
                        + "entryentity.taxtype as taxtype, " + "entryentity.skssqq as skssqq, "
                        + "entryentity.skssqz as skssqz, " + "entryentity.taxlimit as taxlimit, "
                        + "entryentity.taxstatus as taxstatus,billstatus, status",
                new QFilter[]{orgFilter, taxofficeFilter, declareMonthFilter});
    }

    /**
     * 税源超链接
     *
     * @param selectedRow 行数据
     * @param view        视图
     * @param plugin      插件
     */
    public static void taxSourceHyperLink(DynamicObject selectedRow, IFormView view, IFormPlugin plugin) {
        String taxType = selectedRow.getString("taxtype");
        // Changes the view's own custom-parameter map, so these values stay on the current view's
        // show parameter after the call.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        params.put("skssqq", selectedRow.getDate("skssqq"));
        params.put("skssqz", selectedRow.getDate("skssqz"));
        params.put("taxlimit", selectedRow.getString("taxlimit"));
        params.put("taxType", taxType);
        String sourceEntity = TcretTaxTypeEnum.getSourceEntity(taxType);
        if (EmptyCheckUtils.isNotEmpty(sourceEntity)) {
            // For tax types known to the land value-added tax source enum, the "taxtype" parameter
            // is replaced by three source codes and a template query type is added, next to the
            // original "taxType".
            TdzzsSourceEnum tdzzsSourceEnum = TdzzsSourceEnum.valueOfTaxType(taxType);
            if (tdzzsSourceEnum != null) {
                params.put("taxtype", "latyj,latqs,latwp");
                params.put("querytype", tdzzsSourceEnum.getTemplateType());
            }
            // A tax type with a source entity opens that entity's bill list in a new main tab; any
            // other opens the source info dialog modally.
            PageShowCommon.showBillList(ShowType.MainNewTabPage, sourceEntity, view, params);
        } else {
            PageShowCommon.showForm(ShowType.Modal, "hbs_source_info_dialog", view, params, plugin);
        }
    }

    /**
     * Returns true, and shows a five-second tip, when the declaration has been submitted or
     * audited; it also refreshes the cached bill status and computation status.
     */
    public static boolean isSubmitOrAudit(IPageCache pageCache, IFormView view) {
        // 默认为未提交
        String billstatus = "A";
        // 缓存数据
        pageCache.put(BILL_STATUS, billstatus);
        // 提交,审核后不支持修改
        String sbbid = pageCache.get("sbbid");
        // 数据状态，A-暂存，C-已审核
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus",
                new QFilter[]{new QFilter(ID, "=", EmptyCheckUtils.isNotEmpty(sbbid) ? Long.parseLong(sbbid) : 0L)});
        // 获取申报状态并赋值
        if (nsrxx != null) {
            billstatus = nsrxx.getString("billstatus");
            // The actual status replaces the cached default even when it is blank, and a blank
            // status is still treated as editable.
            pageCache.put(BILL_STATUS, billstatus);
            DynamicObject declareObject = QueryServiceHelper.queryOne(STATUS_ENTITY, "status",
                    new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))});
            if (declareObject != null) {
                pageCache.put("status", declareObject.getString("status"));
            }

        }

        // Any non-blank status other than "A" blocks editing; "C" is reported as audited, and
        // every other such status as submitted.
        if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
            DynamicObject org = (DynamicObject) view.getModel().getValue("orgid");
            String statusName = ResManager.loadKDString("提交", "PbtDeclareUtil_1", "taxc-tcret");
            if ("C".equals(billstatus)) {
                statusName = ResManager.loadKDString("审核", "PbtDeclareUtil_2", "taxc-tcret");
            }

            String msg = String
                    .format(
                            ResManager.loadKDString("该财产和行为税申报表已%s，不支持修改。",
                                    "PbtDeclareUtil_3", "taxc-tcret"),
                            statusName);
            view.showTipNotification(msg, 5000);
            return true;
        }
        return false;
    }

    /**
     * 据时点情形、申报起始日期、截至日期返回对应的日期
     *
     * @param date          申报起始日期
     * @param taxLimit      时点情形
     * @param taxtimepoint  时点
     * @param endmonth      截至月份
     * @return map
     */
    public static Map<String, Date> getDateMap(Date date, String taxLimit, String taxtimepoint, int endmonth) {
        // Returns the tax period start and end; when no case applies, skssqq is stored as null and
        // skssqz is left out of the map.
        Map<String, Date> dateMap = new HashMap<>();
        Date skssqq = null;
        Date skssqz = null;
        // taxLimit must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (taxLimit) {
            case MONTH:
                if (MONTHBEFORE.equals(taxtimepoint)) {
                    skssqq = DateUtils.getFirstDateOfMonth(date);
                    skssqz = DateUtils.getLastDateOfMonth(date);
                } else if (MONTHAFTER.equals(taxtimepoint)) {
                    // For "after" time points the date is first moved back one period length (1, 3
                    // or 6 months, or 1 year), so a date in May gives the whole of April for
                    // monthafter.
                    Date lastMonth = DateUtils.addMonth(date, -1);
                    skssqq = DateUtils.getFirstDateOfMonth(lastMonth);
                    skssqz = DateUtils.getLastDateOfMonth(lastMonth);
                }
                break;
            case SEASON:
                if (SEASONBEFORE.equals(taxtimepoint)) {
                    skssqq = DateUtils.getFirstDateOfSeason(date);
                    skssqz = DateUtils.getLastDateOfSeason(date);
                } else if (SEASONAFTER.equals(taxtimepoint)) {
                    Date lastSeason = DateUtils.addMonth(date, -3);
                    skssqq = DateUtils.getFirstDateOfSeason(lastSeason);
                    skssqz = DateUtils.getLastDateOfSeason(lastSeason);
                }
                break;
            case HALF_YEAR:
                if (HALFYEARBEFORE.equals(taxtimepoint)) {
                    skssqq = DateUtils.getFirstDateOfHalfYear(date);
                    skssqz = DateUtils.getLastDateOfHalfYear(date);
                } else if (HALFYEARAFTER.equals(taxtimepoint)) {
                    Date lastHalfYear = DateUtils.addMonth(date, -6);
                    skssqq = DateUtils.getFirstDateOfHalfYear(lastHalfYear);
                    skssqz = DateUtils.getLastDateOfHalfYear(lastHalfYear);
                }
                break;
            case YEAR:
                if (YEARBEFORE.equals(taxtimepoint)) {
                    // A year-before period exists only late in the year: with endmonth 2, the
                    // month of date must exceed 10, otherwise both bounds stay null.
                    if (DateUtils.getMonthOfDate(date) > (12 - endmonth)) {
                        skssqq = DateUtils.getFirstDateOfYear(date);
                        skssqz = DateUtils.getLastDateOfYear(date);
                    }
                } else if (YEARAFTER.equals(taxtimepoint)) {
                    Date lastYear = DateUtils.addYear(date, -1);
                    skssqq = DateUtils.getFirstDateOfYear(lastYear);
                    skssqz = DateUtils.getLastDateOfYear(lastYear);
                }
                break;
            default:
                break;
        }
        dateMap.put("skssqq", skssqq);
        if (skssqz != null) {
            // The end date goes through getDayFirst, the same call queryAllRecord uses for its
            // lower bound.
            dateMap.put("skssqz", DateUtils.getDayFirst(skssqz));
        }
        return dateMap;
    }

    /**
     * Every button named under any key is hidden unless the list for the current step and status
     * contains it.
     */
    public static void setBtnVisible(IFormView view, Map<String, List<String>> btnMap, String focuspage, OperationStatus operationStatus) {
        Set<String> totalBtns = new HashSet<>();
        btnMap.forEach((key, value) -> totalBtns.addAll(value));
        // The key is the focus page joined to the status name with a hyphen, for example "2-EDIT";
        // btnMap needs an entry for every step and status the wizard reaches.
        List<String> stepBtns = btnMap.get(focuspage + "-" + operationStatus.name());
        for (String btn : totalBtns) {
            view.setVisible(stepBtns.contains(btn), btn);
        }
    }

    /**
     * customParams must hold orgid and sbbid as Strings, because both are cast and sbbid is parsed
     * as a long.
     */
    public static void runEngine(List<DynamicObject> declareItems, Map<String, Object> customParams) {
        String orgid = (String) customParams.get("orgid");
        long sbbid = Long.parseLong((String) customParams.get("sbbid"));

        // 删除临时数据
        EngineModel deleteModel = new EngineModel(orgid, null, null);
        deleteModel.addCustom("sbbid", sbbid);
        deleteModel.addCustom("OperationStatus", OperationStatus.EDIT);
        // Temporary rows for this declaration are deleted before recomputing, so a rerun replaces
        // old results; with no items, only this deletion happens.
        SourceOperateHelper.deleteSourceTpEntity("ccxws", sbbid, "tcret_declare_main_tp");
        if (CollectionUtils.isNotEmpty(declareItems)) {
            Map<String, String> skssqzMap = getSkssqzMap(declareItems);
            // The base relief policy is resolved once for the span from the earliest start to the
            // latest end among the items.
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(Long.parseLong(orgid),
                    DateUtils.stringToDate(skssqzMap.get("skssqq")), DateUtils.stringToDate(skssqzMap.get("skssqz")), true);
            Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(Long.parseLong(orgid));
            // 引擎处理数据
            DynamicObjectCollection objects = new DynamicObjectCollection();
            declareItems.forEach(c -> {
                Date skssqq = c.getDate("skssqq");
                Date skssqz = c.getDate("skssqz");
                String taxlimit = c.getString("taxlimit");
                // Each item gets its own engine model carrying its own period, while the
                // declaration-wide values are copied into every model.
                EngineModel engineModel = new EngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz));
                engineModel.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
                engineModel.addCustom("taxlimit", taxlimit);
                // 申报ID
                engineModel.addCustom("sbbid", sbbid);
                engineModel.addCustom("declaremonth",
                        DateUtils.stringToDate((String) customParams.get("declaremonth")));
                engineModel.addCustom("taxoffice", customParams.get("taxoffice"));
                // 申报表状态
                engineModel.addCustom("declarestatus", customParams.get("declarestatus"));
                engineModel.addCustom("sbbbillstatus", customParams.get("sbbbillstatus"));
                engineModel.addCustom("sbbbillno", customParams.get("declarenumber"));
                // 税种
                engineModel.addCustom("taxtype", c.get("taxtype"));
                engineModel.addCustom("skssqz", c.get("skssqz"));

                //重组优惠策略，如果选择是，添加指定优惠策略
                if ("true".equals(customParams.get("isxxwlqy"))) {
                    engineModel.addCustom("reliefPolicy", "xxwlqy");
                } else if ("false".equals(customParams.get("isxxwlqy")) || "".equals(customParams.get("isxxwlqy"))) {
                    if ("xxwlqy".equals(reliefPolicyType)) {
                        engineModel.addCustom("reliefPolicy", "");
                    } else {
                        engineModel.addCustom("reliefPolicy", reliefPolicyType);
                    }
                } else {
                    engineModel.addCustom("reliefPolicy", reliefPolicyType);
                }

                // 运行引擎
                EngineService engineService = getEngineService(c.getString("taxtype"));
                engineService.runEngine(engineModel);

                // A detached entry row of the temporary entity records the item's period; these
                // rows become the rebuilt entries of the main record.
                EntityType entityType = EntityMetadataCache.getDataEntityType("tcret_declare_main_tp")
                        .getAllEntities().get("entryentity");
                DynamicObject object = new DynamicObject(entityType);
                object.set("taxtype", c.get("taxtype"));
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                object.set("taxlimit", taxlimit);
                objects.add(object);
            });

            // 修改申报表数据
            Map<String, Object> custom = new HashMap<>();
            // Status "2" is written to the main record once every engine has run.
            custom.put("status", "2");
            custom.put("isxxwlqy", customParams.get("isxxwlqy"));
            custom.put("detaildeclare", customParams.get("detaildeclare"));
            updateDeclareMain(sbbid, objects, orgid, custom);
        }
    }

    /**
     * Returns the span from the earliest skssqq to the latest skssqz as formatted strings; an
     * empty or null list gives an empty map.
     */
    public static Map<String, String> getSkssqzMap(List<DynamicObject> collection) {
        Map<String, String> map = new HashMap<>();
        if (CollectionUtils.isNotEmpty(collection)) {
            Date skssqq = null;
            Date skssqz = null;
            for (DynamicObject object : collection) {
                // The first item seeds both bounds, so comparing it with itself changes nothing.
                if (null == skssqq || null == skssqz) {
                    skssqq = object.getDate("skssqq");
                    skssqz = object.getDate("skssqz");
                }
                if (skssqq.compareTo(object.getDate("skssqq")) > 0) {
                    skssqq = object.getDate("skssqq");
                }
                // Start and end are tracked separately, so they can come from different items; for
                // example, items covering Q1 and April give the Q1 start and the April end.
                if (skssqz.compareTo(object.getDate("skssqz")) < 0) {
                    skssqz = object.getDate("skssqz");
                }
            }
            map.put("skssqq", DateUtils.format(skssqq));
            map.put("skssqz", DateUtils.format(skssqz));
        }
        return map;
    }

    /**
     * 调整减免税额
     *
     * @param reliefPolicyType 优惠政策类型
     * @param changeRecord     变更记录
     * @param skssqq           申报起始日期
     * @param skssqz           申报截止日期
     * @param jmhse            减免税额
     * @return big decimal
     */
    public static BigDecimal ajustJmse(String reliefPolicyType, DynamicObject changeRecord, Date skssqq, Date skssqz,
                                       BigDecimal jmhse) {
        // changeRecord must not be null, since its start date is read at once.
        Date taxstartdate = changeRecord.getDate("taxstartdate");
        // Only a policy type with a start date strictly inside the period is prorated; a
        // start on either boundary date returns jmhse unchanged.
        if (StringUtil.isNotBlank(reliefPolicyType) && taxstartdate != null && taxstartdate.compareTo(skssqq) > 0
                && taxstartdate.compareTo(skssqz) < 0) {
            // Both counts include their end months; for a period with a month gap of 11 and a
            // start date 8 months before the end, the result is jmhse × 9 ÷ 12, so 1200 becomes
            // 900.
            int monthLength = DateUtils.getMonthDiff(skssqz, skssqq) + 1;
            int count = DateUtils.getMonthDiff(skssqz, taxstartdate) + 1;
            // The product is formed first and divided afterwards, so the rounding applied by the
            // division acts on the full product.
            return BigDecimalUtil.divideObject(BigDecimalUtil.multiplyObject(jmhse, count, 2, 4), monthLength, 2);
        }
        return jmhse;
    }

    public static List<Long> getLicenseCheckSuccessOrgList(Map<Long, Boolean> licenseMap) {
        List<Long> orgList = new ArrayList<>();
        // 收集值为 FALSE 的组织
        for (Map.Entry<Long, Boolean> entry : licenseMap.entrySet()) {
            // Only an explicit Boolean.FALSE counts; TRUE and null values are skipped, and the
            // order follows the map's iteration order.
            if (Boolean.FALSE.equals(entry.getValue())) {
                orgList.add(entry.getKey());
            }
        }
        return orgList;
    }

}
