/*
 * Runs a form with five tabs, and each tab opens an embedded child form on demand; it then saves
 * or temporarily stores that child form's pollutant rows for one organization and tax month. The
 * page cache ties the methods together: under "loadtb-" plus a tab key it keeps the child page id
 * that showPage writes and that haveChange and both toolbar actions read back, and it also holds
 * the "close" and "code_close" flags that the closing logic tests. Choosing an organization sets
 * the tax month from the latest stored record, and changing the month drops the cached child pages
 * and reopens the first tab. Save validates and writes only the tabs named in the type field and
 * then clears tdm_airwater_tp and tdm_pollute_airwater_tp for that organization and month.
 * Temporary storage clears those same rows first and then writes every loaded tab's rows without
 * validation.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

public class HbsTaxSourceInfoFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log LOGGER = LogFactory.getLog(HbsTaxSourceInfoFormPlugin.class);

    /**
     * Key of the tab container; registerListener attaches the tab-selection listener to it, and
     * afterCreateNewData and propertyChanged read or switch its current tab.
     */
    private static final String TABAP = "tabap";
    /**
     * Prefix of the page-cache keys that store each child page id; for example the first tab's id
     * is stored under "loadtb-first".
     */
    private static final String FORMPLUGIN_LOAD = "loadtb-";
    /**
     * Resource project passed to every ResManager lookup in this form except the two operation-log
     * strings, which use their own project.
     */
    private static final String TCRET_TCRETH_FORMPLUGIN = "taxc-tcret";
    /**
     * Tab keys that haveChange walks to find child models with unsaved edits. They match the case
     * labels in showPage and the keys that batchRemove clears.
     */
    private static final List<String> tabName = Lists.newArrayList("first", "second", "third", "fourth", "five");
    /**
     * Fields of the first tab that the first-pass checkMustinput call receives on save; a row with
     * a problem adds one "please fill in as required" message.
     */
    private static final List<String> ONE_MUSTINPUT = Lists.newArrayList("fqfspfl", "scndz", "ydndz","zgndz","wrwpfl","wrwdlz","dwse");

    /**
     * Required fields for the second tab. wrwdlz and dwse also appear in MUST_BIGTHANZERO, so they
     * are checked again with the greater-than-zero message.
     */
    private static final List<String> TWO_MUSTINPUT = Lists.newArrayList("wrwdw", "jsjcdw","jsjc","syxs","wrwdlz","dwse");
    /**
     * Required fields for the third tab; the list is smaller because this tab copies only
     * execstandard and bzndz beyond the common row mapping.
     */
    private static final List<String> THIRD_MUSTINPUT = Lists.newArrayList("wrwpfl", "wrwdlz","dwse");
    /**
     * Fields of the first tab that checkBigThanZero receives together with the "must not be
     * negative" message.
     */
    private static final List<String> ONE_BIGTHANZERO = Lists.newArrayList("fqfspfl", "scndz", "ydndz","zgndz","wrwpfl","bzndz","bqyjse");

    /**
     * Fields of the second tab that checkBigThanZero receives with the "must not be negative"
     * message.
     */
    private static final List<String> TWO_BIGTHANZERO = Lists.newArrayList("jsjc","bzndz","cwxs","pwxs","bqyjse");
    /**
     * Fields of the third tab that checkBigThanZero receives with the "must not be negative"
     * message.
     */
    private static final List<String> THIRD_BIGTHANZERO = Lists.newArrayList("wrwpfl","bzndz","bqyjse");
    /**
     * Required fields for the fourth tab, including sdcbbs, which the fourth tab's save mapping
     * copies onto the stored object.
     */
    private static final List<String> FOURTH_MUSTINPUT = Lists.newArrayList("fqfspfl","wrwpfl","dwse","sdcbbs");
    /**
     * Fields of the fourth tab that checkBigThanZero receives with the "must not be negative"
     * message.
     */
    private static final List<String> FOURTH_BIGTHANZERO = Lists.newArrayList("fqfspfl","wrwpfl","bzndz","bqyjse");

    /**
     * Required fields for the fifth tab; these are the q-prefixed columns and tzl that the fifth
     * tab maps instead of execstandard and bzndz.
     */
    private static final List<String> FIVE_MUSTINPUT = Lists.newArrayList("qcwrwdw","tzl","qcpwxs","dwse");
    /**
     * Fields of the fifth tab that checkBigThanZero receives with the "must not be negative"
     * message.
     */
    private static final List<String> FIVE_BIGTHANZERO = Lists.newArrayList("qcpwxs","bqyjse");
    /**
     * Shared by the first three tabs. The same checkBigThanZero helper receives it, but with the
     * message that the values must be greater than 0. The fourth and fifth tabs pass their own
     * longer inline lists instead.
     */
    private static final List<String> MUST_BIGTHANZERO = Lists.newArrayList("wrwdlz","dwse");


    /**
     * Handles the three toolbar keys. "quit" runs the close logic. "save" validates and saves,
     * then closes the form. "temporarystorage" replaces the stored rows without validation. Any
     * exception raised in these branches, including a transaction failure rethrown as
     * RuntimeException, reaches the outer catch: it is logged with the item key, and the user gets
     * a generic failure notification.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The status parameter falls back to "statusTest" when "status" is absent. The same
        // fallback appears in confirmCallBack, afterCreateNewData and closeView.
        Object status = customParams.get("status")==null?customParams.get("statusTest"):customParams.get("status");
        // pkid is used only by the temporary-storage branch, where it goes into the extra object
        // built by saveToObject.
        Object pkid = customParams.get("pkid");
        try {
            // After close(null) there is no return. Control falls past the save block and leaves
            // at the temporarystorage check, because "quit" is not that key.
            if ("quit".equals(itemKey)) {
                close(null);
            }
            // The organization must pass the main-data check before anything is validated. When no
            // organization is selected the check is skipped entirely.
            if("save".equals(itemKey)) {
                IDataModel model = this.getView().getModel();
                DynamicObject org = (DynamicObject) model.getValue("org");
                if(org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","HbsTaxSourceInfoFormPlugin_0",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    return;
                }
                Object taxMonth = model.getValue("taxmonth");
                // type is tested with contains on each tab key, so a value such as "first,third"
                // processes only the first and third tabs. Other keys in the value are simply
                // never visited.
                String type = (String)model.getValue("type");
                // One message list is shared by all tabs. Every phase that finds errors returns
                // right away, so each later tab starts with an empty list.
                List<String> errorMesge = Lists.newArrayList();
                DynamicObjectCollection needAdd = new DynamicObjectCollection();
                List<String> templateTpList = Lists.newArrayList();
                if(type.contains("first")) {
                    // The child page id exists only if that tab was opened through
                    // showFormInnerTabPage. An unopened tab gives a null view, so the loops run
                    // over an empty collection and nothing is validated or saved for it.
                    String pageId = this.getPageCache().get(FORMPLUGIN_LOAD+"first");
                    IFormView view = this.getView().getView(pageId);
                    DynamicObjectCollection entryentity_one = new DynamicObjectCollection();
                    if(view != null) {
                        entryentity_one = view.getModel().getEntryEntity("entryentity");
                    }
                    // First phase: required-field and sign checks per row. The format strings
                    // carry %s for the row number the helpers fill in.
                    for(DynamicObject one:entryentity_one) {
                        HbsUtils.checkMustinput(ONE_MUSTINPUT,one,errorMesge,ResManager.loadKDString("【页签1一类水、二类水、大气污染物-监测计算法】第%s行：请按要求填写","HbsTaxSourceInfoFormPlugin_1",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(ONE_BIGTHANZERO,one,errorMesge,ResManager.loadKDString("【页签1一类水、二类水、大气污染物-监测计算法】第%s行：以下字段不可为负数","HbsTaxSourceInfoFormPlugin_2",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(MUST_BIGTHANZERO,one,errorMesge,ResManager.loadKDString("【页签1一类水、二类水、大气污染物-监测计算法】第%s行：以下字段录入的值需要大于0","HbsTaxSourceInfoFormPlugin_3",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    // Stops before the database-backed checks, so uniqueness is tested only on
                    // rows whose fields are already complete.
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    // Second phase: checkJmxzDm receives the organization id and a template code
                    // ("1" here), and checkOnlyOne receives the organization id and tax month.
                    // Both add to the same message list.
                    for(DynamicObject one:entryentity_one) {
                        HbsUtils.checkJmxzDm(one,org.getLong("id"),errorMesge,"1",ResManager.loadKDString("【页签1一类水、二类水、大气污染物-监测计算法】第%s行：","HbsTaxSourceInfoFormPlugin_4",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkOnlyOne(one,org.get("id"),taxMonth,errorMesge,ResManager.loadKDString("【页签1一类水、二类水、大气污染物-监测计算法】第%s行：","HbsTaxSourceInfoFormPlugin_4",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    // The rows are read again from the child model and each becomes a new object.
                    // The common fields come from entryToObject; then the tab-specific columns are
                    // copied, with fqfspfl stored as emissions and ydndz as yjndz.
                    if(view != null) {
                        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
                        if(!CollectionUtils.isEmpty(entryentities)) {
                            for(DynamicObject entry :entryentities) {
                                DynamicObject temp = HbsUtils.entryToObject(entry,org,taxMonth);
                                temp.set("execstandard",entry.get("execstandard"));
                                temp.set("bzndz",entry.get("bzndz"));
                                temp.set("emissions",entry.get("fqfspfl"));
                                temp.set("scndz",entry.get("scndz"));
                                temp.set("yjndz",entry.get("ydndz"));
                                temp.set("zgndz",entry.get("zgndz"));
                                // templatefrom records which tab the object came from, "1" to "5"
                                // in tab order. The temporary-storage branch uses the same codes.
                                temp.set("templatefrom","1");
                                needAdd.add(temp);
                            }
                        }
                        templateTpList.add("1");
                    }
                }
                // Second tab: the same two-phase validation with its own field lists, then ten
                // columns copied unchanged and templatefrom "2".
                if(type.contains("second")) {
                    String pageId = this.getPageCache().get(FORMPLUGIN_LOAD+"second");
                    IFormView view = this.getView().getView(pageId);
                    DynamicObjectCollection entryentity_two = new DynamicObjectCollection();
                    if(view != null) {
                        entryentity_two = view.getModel().getEntryEntity("entryentity");
                    }
                    for(DynamicObject two:entryentity_two) {
                        HbsUtils.checkMustinput(TWO_MUSTINPUT,two,errorMesge,ResManager.loadKDString("【页签2一类水、二类水、大气污染物-产排污系数法】第%s行：请按要求填写","HbsTaxSourceInfoFormPlugin_5",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(TWO_BIGTHANZERO,two,errorMesge,ResManager.loadKDString("【页签2一类水、二类水、大气污染物-产排污系数法】第%s行：以下字段不可为负数","HbsTaxSourceInfoFormPlugin_6",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(MUST_BIGTHANZERO,two,errorMesge,ResManager.loadKDString("【页签2一类水、二类水、大气污染物-产排污系数法】第%s行：以下字段录入的值需要大于0","HbsTaxSourceInfoFormPlugin_7",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    for(DynamicObject two:entryentity_two) {
                        HbsUtils.checkJmxzDm(two,org.getLong("id"),errorMesge,"2",ResManager.loadKDString("【页签2一类水、二类水、大气污染物-产排污系数法】第%s行：","HbsTaxSourceInfoFormPlugin_8",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkOnlyOne(two,org.get("id"),taxMonth,errorMesge,ResManager.loadKDString("【页签2一类水、二类水、大气污染物-产排污系数法】第%s行：","HbsTaxSourceInfoFormPlugin_8",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    if(view != null) {
                        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
                        if(!CollectionUtils.isEmpty(entryentities)) {
                            for(DynamicObject entry :entryentities) {
                                DynamicObject temp = HbsUtils.entryToObject(entry,org,taxMonth);
                                temp.set("execstandard",entry.get("execstandard"));
                                temp.set("bzndz",entry.get("bzndz"));
                                temp.set("wrwdw",entry.get("wrwdw"));
                                temp.set("jsjcdw",entry.get("jsjcdw"));
                                temp.set("jsjc",entry.get("jsjc"));
                                temp.set("syxs",entry.get("syxs"));
                                temp.set("wrwpfl",entry.get("wrwpfl"));
                                temp.set("cwxs",entry.get("cwxs"));
                                temp.set("pwxs",entry.get("pwxs"));
                                temp.set("hsz",entry.get("hsz"));
                                temp.set("templatefrom","2");
                                needAdd.add(temp);
                            }
                        }
                        templateTpList.add("2");
                    }
                }
                // Third tab: the same flow; only execstandard and bzndz are copied beyond the
                // common mapping, with templatefrom "3".
                if(type.contains("third")) {
                    String pageId = this.getPageCache().get(FORMPLUGIN_LOAD+"third");
                    IFormView view = this.getView().getView(pageId);
                    DynamicObjectCollection entryentity_third = new DynamicObjectCollection();
                    if(view != null) {
                        entryentity_third = view.getModel().getEntryEntity("entryentity");
                    }
                    for(DynamicObject third:entryentity_third) {
                        HbsUtils.checkMustinput(THIRD_MUSTINPUT,third,errorMesge,ResManager.loadKDString("【页签3一类水、二类水、大气污染物-物料衡算法】第%s行：请按要求填写","HbsTaxSourceInfoFormPlugin_9",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(THIRD_BIGTHANZERO,third,errorMesge,ResManager.loadKDString("【页签3一类水、二类水、大气污染物-物料衡算法】第%s行：以下字段不可为负数","HbsTaxSourceInfoFormPlugin_10",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(MUST_BIGTHANZERO,third,errorMesge,ResManager.loadKDString("【页签3一类水、二类水、大气污染物-物料衡算法】第%s行：以下字段录入的值需要大于0","HbsTaxSourceInfoFormPlugin_11",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    for(DynamicObject three:entryentity_third) {
                        HbsUtils.checkJmxzDm(three,org.getLong("id"),errorMesge,"3",ResManager.loadKDString("【页签3一类水、二类水、大气污染物-物料衡算法】第%s行：","HbsTaxSourceInfoFormPlugin_12",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkOnlyOne(three,org.get("id"),taxMonth,errorMesge,ResManager.loadKDString("【页签3一类水、二类水、大气污染物-物料衡算法】第%s行：","HbsTaxSourceInfoFormPlugin_12",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    if(view != null) {
                        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
                        if(!CollectionUtils.isEmpty(entryentities)) {
                            for(DynamicObject entry :entryentities) {
                                DynamicObject temp = HbsUtils.entryToObject(entry,org,taxMonth);
                                temp.set("execstandard",entry.get("execstandard"));
                                temp.set("bzndz",entry.get("bzndz"));
                                temp.set("templatefrom","3");
                                needAdd.add(temp);
                            }
                        }
                        templateTpList.add("3");
                    }
                }
                // Fourth tab: the same flow, with an inline greater-than-zero list that adds
                // sdcbbs. The checkJmxzDm call passes template code "2" while templatefrom is set
                // to "4".
                if(type.contains("fourth")) {
                    String pageId = this.getPageCache().get(FORMPLUGIN_LOAD+"fourth");
                    IFormView view = this.getView().getView(pageId);
                    DynamicObjectCollection entryentity_fourth = new DynamicObjectCollection();
                    if(view != null) {
                        entryentity_fourth = view.getModel().getEntryEntity("entryentity");
                    }
                    for(DynamicObject fourth:entryentity_fourth) {
                        HbsUtils.checkMustinput(FOURTH_MUSTINPUT,fourth,errorMesge,ResManager.loadKDString("【页签4：PH值、色度、大肠菌群数、余氯量水污染物】第%s行：请按要求填写","HbsTaxSourceInfoFormPlugin_13",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(FOURTH_BIGTHANZERO,fourth,errorMesge,ResManager.loadKDString("【页签4：PH值、色度、大肠菌群数、余氯量水污染物】：以下字段不可为负数","HbsTaxSourceInfoFormPlugin_14",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(Lists.newArrayList("wrwdlz","dwse","sdcbbs"),fourth,errorMesge,ResManager.loadKDString("【页签4：PH值、色度、大肠菌群数、余氯量水污染物】第%s行：以下字段录入的值需要大于0","HbsTaxSourceInfoFormPlugin_15",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    for(DynamicObject fourth:entryentity_fourth) {
                        HbsUtils.checkJmxzDm(fourth,org.getLong("id"),errorMesge,"2",ResManager.loadKDString("【页签4：PH值、色度、大肠菌群数、余氯量水污染物】第%s行：","HbsTaxSourceInfoFormPlugin_16",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkOnlyOne(fourth,org.get("id"),taxMonth,errorMesge,ResManager.loadKDString("【页签4：PH值、色度、大肠菌群数、余氯量水污染物】第%s行：","HbsTaxSourceInfoFormPlugin_16",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    if(view != null) {
                        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
                        if(!CollectionUtils.isEmpty(entryentities)) {
                            for(DynamicObject entry :entryentities) {
                                DynamicObject temp = HbsUtils.entryToObject(entry,org,taxMonth);
                                temp.set("execstandard",entry.get("execstandard"));
                                temp.set("bzndz",entry.get("bzndz"));
                                temp.set("emissions",entry.get("fqfspfl"));
                                temp.set("sdcbbs",entry.get("sdcbbs"));
                                temp.set("templatefrom","4");
                                needAdd.add(temp);
                            }
                        }
                        templateTpList.add("4");
                    }
                }
                // Fifth tab: along with the list checks, checkWrwdlz validates each row in the
                // first phase. The checkJmxzDm call also passes "2", and templatefrom is "5".
                if(type.contains("five")) {
                    String pageId = this.getPageCache().get(FORMPLUGIN_LOAD+"five");
                    IFormView view = this.getView().getView(pageId);
                    DynamicObjectCollection entryentity_five = new DynamicObjectCollection();
                    if(view != null) {
                        entryentity_five = view.getModel().getEntryEntity("entryentity");
                    }
                    for(DynamicObject five:entryentity_five) {
                        HbsUtils.checkMustinput(FIVE_MUSTINPUT,five,errorMesge,ResManager.loadKDString("【页签5：禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：请按要求填写","HbsTaxSourceInfoFormPlugin_17",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(FIVE_BIGTHANZERO,five,errorMesge,ResManager.loadKDString("【页签5：禽畜养殖业、小型企业和第三产业-抽样测算法】：以下字段不可为负数","HbsTaxSourceInfoFormPlugin_18",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkBigThanZero(Lists.newArrayList("wrwdlz","dwse","tzl","qcpwxs"),five,errorMesge,ResManager.loadKDString("【页签5：禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：以下字段录入的值需要大于0","HbsTaxSourceInfoFormPlugin_19",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkWrwdlz(five,errorMesge,ResManager.loadKDString("【页签5：禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：","HbsTaxSourceInfoFormPlugin_20",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    for(DynamicObject five:entryentity_five) {
                        HbsUtils.checkJmxzDm(five,org.getLong("id"),errorMesge,"2",ResManager.loadKDString("【页签5：禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：","HbsTaxSourceInfoFormPlugin_20",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                        HbsUtils.checkOnlyOne(five,org.get("id"),taxMonth,errorMesge,ResManager.loadKDString("【页签5：禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：","HbsTaxSourceInfoFormPlugin_20",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                    }
                    if(!CollectionUtils.isEmpty(errorMesge)) {
                        this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                        return;
                    }
                    if(view != null) {
                        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
                        if(!CollectionUtils.isEmpty(entryentities)) {
                            for(DynamicObject entry :entryentities) {
                                DynamicObject temp = HbsUtils.entryToObject(entry,org,taxMonth);
                                temp.set("qcwrwdw",entry.get("qcwrwdw"));
                                temp.set("qcpwxs",entry.get("qcpwxs"));
                                temp.set("tzl",entry.get("tzl"));
                                temp.set("templatefrom","5");
                                needAdd.add(temp);
                            }
                        }
                        templateTpList.add("5");
                    }
                }
                // With no rows from any selected tab, nothing is written, but the form is still
                // closed below.
                if(!CollectionUtils.isEmpty(needAdd)) {
                    // Every step of the save runs in one required transaction. The inner catch
                    // marks it for rollback and rethrows, and the finally block closes the handle
                    // in every case.
                    TXHandle txhand = TX.required();
                    Throwable primaryError = null;
                    try {
                        try {
                            // One operation-log entry is written per bill number before the
                            // objects are saved.
                            recordOperatorLog(needAdd.stream().map(dyn->dyn.getString("billno")).collect(Collectors.toList()));
                            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
                            QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                            QFilter taxMonthFilter = new QFilter("month", "=", taxMonth);
                            // After the save, all rows of these two tables for the same
                            // organization and month are deleted; the filters are built on the
                            // "org" and "month" fields.
                            DeleteServiceHelper.delete("tdm_airwater_tp",new QFilter[] {orgFilter, taxMonthFilter});
                            DeleteServiceHelper.delete("tdm_pollute_airwater_tp",new QFilter[] {orgFilter, taxMonthFilter});
                        } catch (Exception e) {
                            txhand.markRollback();
                            throw new RuntimeException(e);
                        }
                    } catch (Throwable thrown) {
                        // The thrown error is remembered so that a failure while closing the
                        // handle can be attached as a suppressed exception and does not replace
                        // it.
                        primaryError = thrown;
                        throw thrown;
                    } finally {
                        if(txhand != null) {
                            if(primaryError != null) {
                                try {
                                    txhand.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                txhand.close();
                            }
                        }
                    }
                }
                // Reached only when every selected tab passed validation. closeView sets the
                // code_close flag, so this close skips the unsaved-changes prompt.
                this.closeView();
            }

            // Every key except temporarystorage ends here, including "save" after it has closed
            // the view and "quit".
            if(!"temporarystorage".equals(itemKey)) {
                return;
            }
            IDataModel model = this.getView().getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            Object taxMonth = model.getValue("taxmonth");
            DynamicObjectCollection needAdd = new DynamicObjectCollection();
            boolean emptyEntryentity = true;
            // Without an organization or month, no filter can be built for the replacement delete,
            // so the branch stops with the same message used when there are no rows.
            if( org == null || taxMonth == null){
                this.getView().showErrorNotification(ResManager.loadKDString("暂存失败：税务组织、税款所属月份为空，或当前组织属期不存在需要采集的数据","HbsTaxSourceInfoFormPlugin_21",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                return;
            }
            // Temporary storage visits all five tabs whatever the type field says. Only tabs whose
            // child view exists are read, and no field checks are run.
            String pageId = this.getPageCache().get(FORMPLUGIN_LOAD+"first");
            IFormView view = this.getView().getView(pageId);
            DynamicObjectCollection entryentity_one = new DynamicObjectCollection();
            if(view != null) {
                entryentity_one = view.getModel().getEntryEntity("entryentity");
                if(!CollectionUtils.isEmpty(entryentity_one)) {
                    for(DynamicObject one:entryentity_one) {
                        // entryToObject3 also receives the status parameter, unlike entryToObject
                        // in the save branch. The column copying per tab matches the save branch.
                        DynamicObject temp = HbsUtils.entryToObject3(one,org,taxMonth,status);
                        temp.set("execstandard",one.get("execstandard"));
                        temp.set("bzndz",one.get("bzndz"));
                        temp.set("emissions",one.get("fqfspfl"));
                        temp.set("scndz",one.get("scndz"));
                        temp.set("yjndz",one.get("ydndz"));
                        temp.set("zgndz",one.get("zgndz"));
                        temp.set("templatefrom","1");
                        needAdd.add(temp);
                        emptyEntryentity = false;
                    }
                }
            }
            String pageId_two = this.getPageCache().get(FORMPLUGIN_LOAD+"second");
            IFormView view_two = this.getView().getView(pageId_two);
            if(view_two != null) {
                DynamicObjectCollection entryentity_two = view_two.getModel().getEntryEntity("entryentity");
                if(!CollectionUtils.isEmpty(entryentity_two)) {
                    for(DynamicObject two:entryentity_two) {
                        DynamicObject temp = HbsUtils.entryToObject3(two,org,taxMonth,status);
                        temp.set("execstandard",two.get("execstandard"));
                        temp.set("bzndz",two.get("bzndz"));
                        temp.set("wrwdw",two.get("wrwdw"));
                        temp.set("jsjcdw",two.get("jsjcdw"));
                        temp.set("jsjc",two.get("jsjc"));
                        temp.set("syxs",two.get("syxs"));
                        temp.set("wrwpfl",two.get("wrwpfl"));
                        temp.set("cwxs",two.get("cwxs"));
                        temp.set("pwxs",two.get("pwxs"));
                        temp.set("hsz",two.get("hsz"));
                        temp.set("templatefrom","2");
                        needAdd.add(temp);
                        emptyEntryentity = false;
                    }
                }
            }
            String pageId_three = this.getPageCache().get(FORMPLUGIN_LOAD+"third");
            IFormView view_three = this.getView().getView(pageId_three);
            if(view_three != null) {
                DynamicObjectCollection entryentity_three = view_three.getModel().getEntryEntity("entryentity");
                if(!CollectionUtils.isEmpty(entryentity_three)) {
                    for(DynamicObject three:entryentity_three) {
                        DynamicObject temp = HbsUtils.entryToObject3(three,org,taxMonth,status);
                        temp.set("execstandard",three.get("execstandard"));
                        temp.set("bzndz",three.get("bzndz"));
                        temp.set("templatefrom","3");
                        needAdd.add(temp);
                        emptyEntryentity = false;
                    }
                }
            }
            String pageId_fourth = this.getPageCache().get(FORMPLUGIN_LOAD+"fourth");
            IFormView view_fourth = this.getView().getView(pageId_fourth);
            if(view_fourth != null) {
                DynamicObjectCollection entryentity_fourth = view_fourth.getModel().getEntryEntity("entryentity");
                if(!CollectionUtils.isEmpty(entryentity_fourth)) {
                    for(DynamicObject fourth:entryentity_fourth) {
                        DynamicObject temp = HbsUtils.entryToObject3(fourth,org,taxMonth,status);
                        temp.set("execstandard",fourth.get("execstandard"));
                        temp.set("bzndz",fourth.get("bzndz"));
                        temp.set("emissions",fourth.get("fqfspfl"));
                        temp.set("sdcbbs",fourth.get("sdcbbs"));
                        temp.set("templatefrom","4");
                        needAdd.add(temp);
                        emptyEntryentity = false;
                    }
                }
            }
            String pageId_five = this.getPageCache().get(FORMPLUGIN_LOAD+"five");
            IFormView view_five = this.getView().getView(pageId_five);
            if(view_five != null) {
                DynamicObjectCollection entryentity_five = view_five.getModel().getEntryEntity("entryentity");
                if(!CollectionUtils.isEmpty(entryentity_five)) {
                    for(DynamicObject five:entryentity_five) {
                        DynamicObject temp = HbsUtils.entryToObject3(five,org,taxMonth,status);
                        temp.set("qcwrwdw",five.get("qcwrwdw"));
                        temp.set("qcpwxs",five.get("qcpwxs"));
                        temp.set("tzl",five.get("tzl"));
                        temp.set("templatefrom","5");
                        needAdd.add(temp);
                        emptyEntryentity = false;
                    }
                }
            }
            // emptyEntryentity stays true when no loaded tab has a row, which gives the same
            // message as a missing organization or month.
            if(emptyEntryentity) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂存失败：税务组织、税款所属月份为空，或当前组织属期不存在需要采集的数据","HbsTaxSourceInfoFormPlugin_21",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                return;
            } else {
                if(!CollectionUtils.isEmpty(needAdd)) {
                    // Unlike save, the two deletes come before the writes here, and everything
                    // shares one transaction, so a failure in any step rolls back the deletes as
                    // well.
                    TXHandle txhand = TX.required();
                    Throwable primaryError = null;
                    try {
                        try {
                            QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                            QFilter taxMonthFilter = new QFilter("month", "=", taxMonth);
                            DeleteServiceHelper.delete("tdm_airwater_tp",new QFilter[] {orgFilter, taxMonthFilter});
                            DeleteServiceHelper.delete("tdm_pollute_airwater_tp",new QFilter[] {orgFilter, taxMonthFilter});
                            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
                            // The rows are followed by one more object built from organization,
                            // month, status and pkid, saved separately in the same transaction.
                            DynamicObject save = HbsUtils.saveToObject(org,taxMonth,status,pkid);
                            SaveServiceHelper.save(new DynamicObject[] {save});
                        } catch (Exception e) {
                            txhand.markRollback();
                            throw new RuntimeException(e);
                        }
                    } catch (Throwable thrown) {
                        primaryError = thrown;
                        throw thrown;
                    } finally {
                        if(txhand != null) {
                            if(primaryError != null) {
                                try {
                                    txhand.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                txhand.close();
                            }
                        }
                    }
                    // This notification is shown only if the try block and the transaction close
                    // finished without an exception.
                    this.getView().showSuccessNotification(ResManager.loadKDString("暂存成功","HbsTaxSourceInfoFormPlugin_22",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                }
                // Setting "close" to "true" makes the isclose test in close() false, so closing
                // after a successful temporary save skips the confirmation.
                this.getPageCache().put("close","true");
            }
        } catch (Exception e){
            LOGGER.error(itemKey + " error:", e);
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败","HbsTaxSourceInfoFormPlugin_31",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
        }

    }

    /**
     * Returns true as soon as one opened child form reports changed data. Tabs never opened have
     * no cached id and are skipped.
     */
    private boolean haveChange(){
        for(String tab:tabName){
            String cacheName = FORMPLUGIN_LOAD+tab;
            String pageId = this.getPageCache().get(cacheName);
            if(StringUtils.isNotEmpty(pageId)) {
                IFormView iFormView = getView().getView(pageId);
                if(iFormView.getModel().getDataChanged()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reacts only to the dialog that close() opened with the id "bar_cancel". Choosing Yes closes
     * the form without saving, and any other button leaves it open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status")==null?customParams.get("statusTest"):customParams.get("status");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("bar_cancel".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            closeView();
        }
    }

    /**
     * Registers tab-selection handling on the tab container and click handling on the "toolbara"
     * toolbar, which feeds itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this, TABAP);
        this.addItemClickListeners("toolbara");
    }

    /**
     * Names that do not resolve to a control are skipped, so a missing tab container does not fail
     * registration.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        Tab tab = null;
        int len = tabName.length;
        for(int i = 0; i < len; ++i) {
            tab = this.getControl(tabName[i]);
            if(tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * Selecting a tab opens its child form the first time; later selections do nothing because the
     * page is already cached.
     */
    public void tabSelected(TabSelectEvent evt) {
        this.showPage(evt.getTabKey());
    }

    /**
     * Opens the child form mapped to the tab key only if the key is not empty and nothing is
     * cached for it. Unknown keys match no case and open nothing.
     */
    private void showPage(String tabKey){

        if(!StringUtils.isEmpty(tabKey)&&!this.isLoaded(tabKey)) {
            switch (tabKey){
                case "first":
                    this.showFormInnerTabPage("tcret_one_air_jcjsf",tabKey);
                    break;
                case "second":
                    this.showFormInnerTabPage("tcret_two_air_cpwxsf",tabKey);
                    break;
                case "third":
                    this.showFormInnerTabPage("tcret_third_air_wlhsf",tabKey);
                    break;
                case "fourth":
                    this.showFormInnerTabPage("tcret_fourth_water_psdcyl",tabKey);
                    break;
                case "five":
                    this.showFormInnerTabPage("tcret_five_qc_cycsf",tabKey);
                    break;
            }
        }
    }

    /**
     * A tab counts as loaded when the page cache has a child page id for it.
     */
    private boolean isLoaded(String key) {
        return null != this.getPageCache().get(FORMPLUGIN_LOAD + key);
    }

    /**
     * Forgets all five child page ids, so the next showPage for each tab opens a new child form
     * instead of reusing the old one.
     */
    private void batchRemove() {
        this.getPageCache().remove(FORMPLUGIN_LOAD + "first");
        this.getPageCache().remove(FORMPLUGIN_LOAD + "second");
        this.getPageCache().remove(FORMPLUGIN_LOAD + "third");
        this.getPageCache().remove(FORMPLUGIN_LOAD + "fourth");
        this.getPageCache().remove(FORMPLUGIN_LOAD + "five");
    }

    /**
     * Initializes a new form from the caller's custom parameters. Without an orgid it returns at
     * once and opens no tab.
     */
    public void afterCreateNewData(EventObject e) {

        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        Object status = customParams.get("status")==null?customParams.get("statusTest"):customParams.get("status");
        if(orgid == null || orgid.equals("")) {
            return;
        } else {
            // For "batchnew" the organization is set, the month is derived from stored records,
            // and the user is warned if rows for that organization and month already exist in
            // tdm_airwater_tp.
            if(status!= null&& status.equals("batchnew")){
                this.getModel().setValue("org",orgid);
                this.monthLinkage((String)orgid);
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if(null != org){
                    Long orgId= (Long)org.get("id");
                    Date taxPeriod = (Date) this.getModel().getValue("taxmonth");
                    if(taxPeriod!=null){
                        QFilter queryParam_org = new QFilter("org", "=", orgId);
                        QFilter queryParam_month = new QFilter("month", "=", taxPeriod);
                        DynamicObjectCollection tpRows = QueryServiceHelper.query("tdm_airwater_tp", "org,month", new QFilter[] {queryParam_org, queryParam_month});
                        if(tpRows.size()!= 0){
                            this.getView().showErrorNotification(ResManager.loadKDString("当前组织属期已存在暂存数据，请切换组织属期或编辑暂存数据","HbsTaxSourceInfoFormPlugin_24",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                            // When existing rows are found, the organization and month are written
                            // back to the same values they already hold.
                            this.getModel().setValue("org",orgid);
                            this.getModel().setValue("taxmonth",taxPeriod);
                        }
                    }
                }
            }
            // Opens the child form of whichever tab is current, so the initially visible tab gets
            // content.
            Tab tab = this.getControl("tabap");
            if(null != tab) {
                this.showPage(tab.getCurrentTab());
            }
            // For "temporarystorage" the organization and month come from the parameters, and both
            // fields are locked so the stored rows being edited keep their key.
            if(status!=null&&status.equals("temporarystorage")){
                Object taxmonth = customParams.get("month");
                this.getModel().setValue("org",orgid);
                this.getModel().setValue("taxmonth",taxmonth);
                this.getView().setEnable(Boolean.FALSE, new String[] { "org" });
                this.getView().setEnable(Boolean.FALSE, new String[] { "taxmonth" });
            }
        }
    }

    /**
     * First call for a tab: the child form opens inside the tab's container and its page id is
     * cached. Later calls send a "refresh" operation to the existing child and push that action to
     * the client.
     */
    private void showFormInnerTabPage(String pageName, String tbName) {
        String flag = FORMPLUGIN_LOAD + tbName;
        String id = this.getPageCache().get(flag);
        if(id == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The tab key is added to this form's custom parameters before they become the child's
            // parameters, so the child can read which tab it is in.
            customParams.put("fromno", tbName);
            FormShowParameter parameter = new FormShowParameter();
            // The page id is read from the parameter before showForm, and that is the id cached
            // for the child view.
            id = parameter.getPageId();
            parameter.setFormId(pageName);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
            this.getPageCache().put(flag, id);
        } else {
            this.getView().getView(id).invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getView(id));
        }
    }

    /**
     * Sets taxmonth to one month after the latest stored month for the organization; with no
     * record or a null month it clears taxmonth. For example, a latest month M gives M plus one
     * month.
     */
    private void monthLinkage(String orgid){
        if(StringUtils.isEmpty(orgid)){
            return;
        }
        // orgid must be the numeric id as text; an empty value returns earlier.
        QFilter queryFilter_org = new QFilter("org", "=", Long.parseLong(orgid));
        // Sorting by month descending and limiting to one row returns only the latest month.
        DynamicObjectCollection query = QueryServiceHelper.query("tdm_pollution_air_water", "month", new QFilter[] {queryFilter_org},"month desc",1);
        if(query!=null && query.size() > 0 && null != query.get(0).get("month")){
            Date month = query.get(0).getDate("month");
            this.getModel().setValue("taxmonth",DateUtils.addMonth(month,1));
        } else{
            this.getModel().setValue("taxmonth",null);
        }
    }

    /**
     * Reacts to three model fields: organization, tax month and type.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){

        String key = e.getProperty().getName();
        if("org".equals(key)) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
            if(newValue == null) {
                return;
            }
            // If the license check for the chosen organization fails, the field is set back to the
            // old organization's id, or to null when there was none, and no month is derived.
            if (OrgCheckUtil.withoutLicenseCheck(getView(),newValue.getString("id"),"tcret","hjbhs")) {
                getView().getModel().setValue("org",(changeSet[0].getOldValue() == null) ? null : ((DynamicObject)changeSet[0].getOldValue()).get("id"));
                return;
            }
            // The month is derived from the new organization before the duplicate check, so the
            // check uses that derived month.
            this.monthLinkage(newValue.getString("id"));
            this.checkTpData(this.getModel().getValue("org"),this.getModel().getValue("taxmonth"));
        }
        // A new month invalidates all child pages. They are dropped from the cache, the first tab
        // is reopened fresh and made active, and the duplicate check runs.
        if("taxmonth".equals(key)) {
            this.batchRemove();
            this.showPage("first");
            Tab tab = this.getControl("tabap");
            tab.selectTab("first");
            tab.activeTab("first");
            this.checkTpData(this.getModel().getValue("org"),this.getModel().getValue("taxmonth"));
        }
        if("type".equals(key)) {
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = (String)changeSet[0].getNewValue();
            if(StringUtils.isNotEmpty(newValue)) {
                // The type value is split on commas, and each non-empty key opens its tab. For
                // example "first,five" opens the first and fifth child forms; already loaded tabs
                // are left as they are.
                String[] split = newValue.split(",");
                for(String type:split){
                    if(StringUtils.isNotEmpty(type)) {
                        this.showPage(type);
                    }
                }
            }

        }
    }

    /**
     * Only warns: if tdm_airwater_tp already has rows for the organization and month, a
     * notification is shown, but the selection is not changed.
     */
    private void checkTpData(Object org,Object month){
        if(org == null || month == null) {
            return;
        }
        QFilter queryParam_org = new QFilter("org", "=", ((DynamicObject)org).getLong("id"));
        QFilter queryParam_month = new QFilter("month", "=", month);
        DynamicObjectCollection tpRows = QueryServiceHelper.query("tdm_airwater_tp", "org,month", new QFilter[] {queryParam_org, queryParam_month});
        if(tpRows.size()!= 0){
            this.getView().showErrorNotification(ResManager.loadKDString("选择的组织、属期已存在暂存数据，请切换其它组织、属期","HbsTaxSourceInfoFormPlugin_25",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
        }
    }

    /**
     * Runs the unsaved-changes check unless closeView has already set code_close, which lets a
     * close started by this plugin go through without a second prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String code_close = this.getPageCache().get("code_close");
        if (!"true".equals(code_close)) {
            this.close(e);
        }
    }
    /**
     * Shared by the quit button (with a null event) and beforeClosed. If a child model has changed
     * and no temporary save has happened, the close is cancelled and a confirmation dialog opens;
     * otherwise the form closes directly.
     */
    private void close(BeforeClosedEvent e){
        try{
            boolean haveChange = this.haveChange();
            // isclose is true unless the "close" cache entry is exactly "true".
            boolean isclose = this.getPageCache().get("close")==null||!(this.getPageCache().get("close").equals("true"));

            if(haveChange&&isclose) {
                // The event is cancelled only when one exists; from the quit button there is no
                // pending close to cancel.
                if(e!=null) {
                    e.setCancel(true);
                }
                // The callback id "bar_cancel" routes the answer to confirmCallBack, and the
                // Cancel and Yes buttons are relabeled as returning to editing and leaving it.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","HbsTaxSourceInfoFormPlugin_26",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑","HbsTaxSourceInfoFormPlugin_27",TCRET_TCRETH_FORMPLUGIN,new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","HbsTaxSourceInfoFormPlugin_28",TCRET_TCRETH_FORMPLUGIN,new Object[0]), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            } else {
                this.closeView();
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("数据加载中","HbsTaxSourceInfoFormPlugin_23",TCRET_TCRETH_FORMPLUGIN,new java.lang.Object[0]));
        }
    }

    /**
     * The code_close flag is set before close() so that the beforeClosed call it triggers skips
     * the unsaved-changes prompt.
     */
    protected void closeView() {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status")==null?customParams.get("statusTest"):customParams.get("status");
        this.getPageCache().put("code_close", "true");
        this.getView().close();
        // When a status is present and is not "batchnew", the parent view is also closed and that
        // action is sent to it; with a null status only this view closes.
        if(status != null && !status.equals("batchnew")){
            if(getView().getParentView() != null) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * Writes one operation-log entry per bill number under the tdm_pollution_air_water form. The
     * tax name comes from the app id of this form's show parameters, and the description fills the
     * number into a "saved" message.
     */
    private void recordOperatorLog(List<String> billnos) {
        billnos.forEach(billno->{
            String appId = getView().getFormShowParameter().getAppId();
            String billFormId = "tdm_pollution_air_water";

            String operateName = ResManager.loadKDString("保存","HbsTaxSourceInfoFormPlugin_29","taxc-tdm-formplugin",new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("编号%s，保存成功","HbsTaxSourceInfoFormPlugin_30","taxc-tdm-formplugin",new Object[0]),billno);
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId),billFormId,operateName,operateDescription);
        });
    }
}
