/*
 * Runs the per-row logic of the water resource fee accrual worksheet. It narrows the tax-source
 * and levy sub-item pickers, and recomputes the dependent fields of one entry row whenever a field
 * changes. Picking a tax source or sub-item resets the standard (syse) and both water quantities.
 * Editing a quantity recomputes ynse through TcwatSourceServiceHelper, using the source's sysbb
 * value "A" or "B". Changes to ynse or jmse produce jtynse, floored at zero, and each jtynse
 * change re-totals jtynsesum. The chain depends on each setValue raising propertyChanged again for
 * the field it writes.
 */
package kd.taxc.tcret.formplugin.accrual;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.taxsource.TcwatSourceServiceHelper;

/**
 * @Description 水资源费计提底稿插件
 */
public class SzysAccrualDraftFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private final static String TAXSOURCE = "taxsource";
    private final static String ZSZM = "zszm";
    /**
     * 上期累计实缴水量
     */
    private final static String SQLJQSL = "sqljqsl";
    /**
     * 本期取水量
     */
    private final static String CALSOURCE = "calsource";
    /**
     * 适用金额（征收标准）
     */
    private final static String SYSE = "syse";
    /**
     * 应纳费额（本期应征水量）
     */
    private final static String YNSE = "ynse";
    /**
     * 减免税额（水量）
     */
    private final static String JMSE = "jmse";
    /**
     * 计提应纳税额（应纳费额减减免税额，不小于0）
     */
    private final static String JTYNSE = "jtynse";

    /**
     * Hooks this plugin into both pickers so that beforeF7Select can filter or cancel them.
     * Without this registration, neither picker would be narrowed.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxsource = this.getControl(TAXSOURCE);
        taxsource.addBeforeF7SelectListener(this);
        BasedataEdit zszm = this.getControl(ZSZM);
        zszm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (TAXSOURCE.equals(name)) {
            // When no org is chosen, orgId stays 0. The filter is still applied and then matches
            // org id 0, so it is not skipped.
            long orgId = 0l;
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org != null) {
                orgId = org.getLong("id");
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("org", QCP.equals, orgId));
        } else if (ZSZM.equals(name)) {
            // The sub-item sits on an entry row, so the tax source is read from the same row index
            // as the picker.
            int row = evt.getRow();
            DynamicObject taxsource = (DynamicObject)this.getModel().getValue(TAXSOURCE, row);
            if (taxsource == null) {
                this.getView().showTipNotification(ResManager.loadKDString("先选择税源编号",
                    "SzysAccrualDraftFormPlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String sysbb = taxsource.getString("sysbb");
            // Sources of type "A" take their standard straight from the source (see calcSyse), so
            // choosing a sub-item is refused for them.
            if ("A".equals(sysbb)) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("税源编号适用【水资源税纳税申报表A】，无需选择征收子目", "SzysAccrualDraftFormPlugin_1", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // The sub-item choices come from the entryentity1 rows of the tax source, loaded
            // through the cache by its primary key and entity name.
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(taxsource.getPkValue(), taxsource.getDataEntityType().getName());
            DynamicObjectCollection entryentity1 = object.getDynamicObjectCollection("entryentity1");
            if (EmptyCheckUtils.isEmpty(entryentity1)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("税源编号征收子目和税率配置为空", "SzysAccrualDraftFormPlugin_2", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Only ids configured on the source are offered; duplicate ids in the IN filter make
            // no difference.
            List<Long> zszmIds =
                entryentity1.stream().map(d -> d.getLong("zszm.id")).collect(Collectors.toList());
            listShowParameter
                .setCaption(ResManager.loadKDString("征收子目", "SzysAccrualDraftFormPlugin_3", "taxc-tcret", new Object[0]));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, zszmIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change entry is read, and its row index is used for every read and write
        // below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (TAXSOURCE.equals(name)) {
            DynamicObject taxsource = (DynamicObject)changeData.getNewValue();
            BigDecimal syse = BigDecimal.ZERO;
            // An "A" source supplies syse from sysl at once. Any other source, or none, leaves
            // syse at zero until a sub-item is chosen.
            if (taxsource != null && "A".equals(taxsource.getString("sysbb"))) {
                syse = taxsource.getBigDecimal("sysl");
            }
            this.getModel().setValue(SYSE, syse, rowIndex);
            // Clearing the sub-item and zeroing the quantities stops values from the previous
            // source from staying on the row. Zeroing the quantities also drives the quantity
            // branch, which recomputes ynse.
            this.getModel().setValue(ZSZM, null, rowIndex);
            this.getModel().setValue(SQLJQSL, BigDecimal.ZERO, rowIndex);
            this.getModel().setValue(CALSOURCE, BigDecimal.ZERO, rowIndex);
        } else if (ZSZM.equals(name)) {
            DynamicObject zszm = (DynamicObject)changeData.getNewValue();
            DynamicObject taxsource = (DynamicObject)this.getModel().getValue(TAXSOURCE, rowIndex);
            BigDecimal syse = calcSyse(taxsource, zszm);
            this.getModel().setValue(SYSE, syse, rowIndex);
            this.getModel().setValue(SQLJQSL, BigDecimal.ZERO, rowIndex);
            this.getModel().setValue(CALSOURCE, BigDecimal.ZERO, rowIndex);
        } else if (SQLJQSL.equals(name) || CALSOURCE.equals(name)) {
            DynamicObject taxsource = (DynamicObject)this.getModel().getValue(TAXSOURCE, rowIndex);
            if (taxsource != null) {
                BigDecimal sqljqsl = (BigDecimal)this.getModel().getValue(SQLJQSL, rowIndex);
                BigDecimal bqqsl = (BigDecimal)this.getModel().getValue(CALSOURCE, rowIndex);
                // 应纳费额(本期应税水量)计提规则
                String sysbb = taxsource.getString("sysbb");
                BigDecimal ynse = BigDecimal.ZERO;
                if ("A".equals(sysbb)) {
                    // Type "A" uses both the previous cumulative quantity and this period's
                    // quantity.
                    ynse = TcwatSourceServiceHelper.calculateYnseForA(taxsource, sqljqsl, bqqsl);
                } else if ("B".equals(sysbb)) {
                    // B表按征收子目配置计算
                    DynamicObject zszm = (DynamicObject)this.getModel().getValue(ZSZM, rowIndex);
                    DynamicObject zszmConfig = TcwatSourceServiceHelper.getZszmConfig(zszm, taxsource);
                    // Type "B" uses only this period's quantity, together with the sub-item
                    // configuration found for this source.
                    ynse = TcwatSourceServiceHelper.calculateYnseForB(zszmConfig, bqqsl);
                }
                this.getModel().setValue(YNSE, ynse, rowIndex);
            }
        } else if (YNSE.equals(name) || JMSE.equals(name)) {
            // 应纳费额、减免税额（水量）更新计提应纳税额
            BigDecimal ynse = (BigDecimal)this.getModel().getValue(YNSE, rowIndex);
            BigDecimal jmse = (BigDecimal)this.getModel().getValue(JMSE, rowIndex);
            // For example, ynse 100 and jmse 30 give 70. With jmse 120 the result would be -20,
            // which the max below turns into 0.
            BigDecimal jtynse = BigDecimalUtil.subtractObject(ynse, jmse);
            this.getModel().setValue(JTYNSE, BigDecimalUtil.max(jtynse, BigDecimal.ZERO), rowIndex);
        } else if (JTYNSE.equals(name)) {
            DynamicObjectCollection entryentity =
                this.getModel().getEntryEntity("entryentity");
            // Sums jtynse over every row of entryentity, so the header total follows a change on
            // any single row.
            BigDecimal jtynsesum = BigDecimalUtil.sumDynamicObjectAmount(entryentity, JTYNSE);
            this.getModel().setValue("jtynsesum", jtynsesum);
        }
    }

    /**
     * 计算适用金额（征收标准）：A表取税源的申报标准，B表取征收子目配置的税额
     */
    private BigDecimal calcSyse(DynamicObject taxsource, DynamicObject zszm) {
        // Starting at zero means a missing tax source, or a sysbb other than "A" or "B", yields
        // zero.
        BigDecimal syse = BigDecimal.ZERO;
        if (taxsource != null) {
            String sysbb = taxsource.getString("sysbb");
            if ("A".equals(sysbb)) {
                // 适用金额（征收标准）=申报标准
                syse = taxsource.getBigDecimal("sysl");
            } else if ("B".equals(sysbb)) {
                // 适用金额（征收标准）=征收子目配置上的税额，无配置时为0
                DynamicObject zszmConfig = TcwatSourceServiceHelper.getZszmConfig(zszm, taxsource);
                syse = zszmConfig != null ? zszmConfig.getBigDecimal("taxamount") : BigDecimal.ZERO;
            }
        }
        return syse;
    }
}
