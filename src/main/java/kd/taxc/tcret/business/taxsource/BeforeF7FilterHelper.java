/*
 * Sets the filter for an F7 selection list according to which field opened it, reading the
 * organization, declaration type and period dates from the form model. Fields that depend on
 * another value cancel the event and show an error when that value is empty, so the lookup list
 * never opens unfiltered. The tax item and deduction code lists are chosen by comparing skssqq
 * with YhsUtils.YHS_NEW_VERSION_DATE.
 */
package kd.taxc.tcret.business.taxsource;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

public class BeforeF7FilterHelper {

    private static final String ORG = "org";
    private static final String DECLARETYPE = "declaretype";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAX_ITEM = "taxitem";
    private static final String DEDUCTIONCODE = "deductioncode";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    private static final String ACCOUNTORG = "accountorg";
    /**
     * Tax item numbers offered when skssqq falls before YHS_NEW_VERSION_DATE (14 codes).
     */
    private static String[] oldTaxItem = {"001", "002", "003", "004", "005", "006", "007", "008", "009", "010", "011", "012", "013", "014"};
    /**
     * Tax item numbers offered from YHS_NEW_VERSION_DATE onward, or when skssqq is empty (16
     * codes).
     */
    private static String[] newTaxItem = {"01001", "01002", "01003", "01004", "01005", "01006", "01007", "01008", "01009", "01010", "01011", "02001", "02002", "02003", "02004", "03001"};

    /**
     * 按所选字段设置F7过滤条件
     */
    public static void beforeF7(BeforeF7SelectEvent evt, IFormView view) {
        // All values are read up front, whichever field fired the event, so each helper receives
        // them as arguments.
        IDataModel model = view.getModel();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        String name = evt.getProperty().getName();
        String declaretype = (String) model.getValue(DECLARETYPE);
        Date skssqq = (Date) model.getValue(SKSSQQ);
        Date skssqz = (Date) model.getValue(SKSSQZ);

        // A property name not listed here leaves the list filter unchanged.
        switch (name) {
            case ORG:
                // Limits organizations to the ids returned for the current user.
                TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
                listFilterParameter.setFilter(new QFilter("id", QCP.in, listTaxResult.getData()));
                break;
            case ACCOUNTORG:
                accountOrgFilter(evt, view, org);
                break;
            case TAX_ITEM:
                taxItemFilter(evt, view, org, declaretype, skssqq, skssqz);
                break;
            case SUB_TAX_ITEM:
                DynamicObject taxitem = (DynamicObject) model.getValue(TAX_ITEM);
                subTaxItemFilter(evt, view, taxitem);
                break;
            case DEDUCTIONCODE:
                deductionCodeFilter(listFilterParameter, skssqq);
                break;
            default:
                break;
        }
    }

    public static void accountOrgFilter(BeforeF7SelectEvent evt, IFormView view, DynamicObject org) {
        if (null == org) {
            view.showErrorNotification(ResManager.loadKDString("请先选中税务组织", "BeforeF7FilterHelper_0", "taxc-tcret"));
            evt.setCancel(true);
            return;
        }
        // Passing the same moment as both bounds asks for relations in effect right now.
        Date now = new Date();
        List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(org.getLong("id")), now, now);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, accountOrgs));
    }

    public static void taxItemFilter(BeforeF7SelectEvent evt, IFormView view, DynamicObject org, String declaretype, Date skssqq, Date skssqz) {
        if (null == org) {
            view.showErrorNotification(ResManager.loadKDString("请先选中税务组织", "BeforeF7FilterHelper_0", "taxc-tcret"));
            evt.setCancel(true);
            return;
        }

        DateProp skssqqProp = (DateProp) view.getModel().getProperty("skssqq");
        boolean mustInput = skssqqProp.isMustInput();
        // Missing period dates block the lookup only when skssqq is marked as a required field.
        if (mustInput && (null == skssqq || null == skssqz)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择所属税期", "BeforeF7FilterHelper_1", "taxc-tcret"));
            evt.setCancel(true);
            return;
        }

        // For declaretype aqsb, the choices come from the stamp-duty entity rows held for the
        // organization and period, not from a fixed number list.
        if ("aqsb".equals(declaretype)) {
            // When DateCheckUtils rejects the period, the event is cancelled and no filter is set.
            if (!DateCheckUtils.checkDate(skssqq, skssqz, view)) {
                evt.setCancel(true);
                return;
            }
            List<DynamicObject> taxList = YhsUtils.queryYhsEntity(org.getLong("id"), skssqq, skssqz, declaretype);
            if (EmptyCheckUtils.isEmpty(taxList)) {
                view.showErrorNotification(String.format(ResManager.loadKDString("【%s】未维护印花税税目，请先在基础资料进行维护。", "BeforeF7FilterHelper_2", "taxc-tcret"), org.getString("name")));
                evt.setCancel(true);
            } else {
                // The offered ids are the taxrate ids of the found rows.
                List<Long> taxRateIdList = taxList.stream().map(v -> v.getDynamicObject("taxrate").getLong("id")).collect(Collectors.toList());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, taxRateIdList));
            }
        } else {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // A skssqq strictly before YHS_NEW_VERSION_DATE selects the old numbers. A skssqq on
            // or after that date, or an empty one, selects the new numbers. setQFilters replaces
            // any earlier filters on the list.
            if (skssqq != null && Objects.requireNonNull(YhsUtils.YHS_NEW_VERSION_DATE).compareTo(skssqq) > 0) {
                listFilterParameter.setQFilters(Lists.newArrayList(new QFilter("number", QCP.in, oldTaxItem)));
            } else {
                listFilterParameter.setQFilters(Lists.newArrayList(new QFilter("number", QCP.in, newTaxItem)));
            }
        }
    }

    public static void subTaxItemFilter(BeforeF7SelectEvent evt, IFormView view, DynamicObject taxitem) {
        if (taxitem == null) {
            view.showErrorNotification(ResManager.loadKDString("请先选择税目", "BeforeF7FilterHelper_3", "taxc-tcret"));
            evt.setCancel(true);
            return;
        }
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // Only child items whose parent number equals the chosen tax item's number are shown.
        listFilterParameter.setFilter(new QFilter("parent.number", QCP.equals, taxitem.getString("number")));
    }

    /**
     * 减免性质代码过滤
     */
    public static void deductionCodeFilter(ListFilterParameter listFilterParameter, Date skssqq) {
        // With skssqq empty or on or before YHS_NEW_VERSION_DATE, no filter is added. Note the
        // boundary: a skssqq equal to that date still selects the new tax items in taxItemFilter
        // but gets no exclusion here.
        if (skssqq == null || Objects.requireNonNull(YhsUtils.YHS_NEW_VERSION_DATE).compareTo(skssqq) >= 0) {
            return;
        }
        // The exclusion is appended to the existing QFilters, so earlier list filters stay in
        // force.
        listFilterParameter.getQFilters().add(new QFilter("number", "!=", "09129906"));
    }

}
