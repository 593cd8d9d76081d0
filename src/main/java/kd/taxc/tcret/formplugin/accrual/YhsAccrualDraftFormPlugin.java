/*
 * Recalculates the stamp-tax accrual draft's entry rows when a value changes, and colours and
 * edits each row's taxable amount through a details page. propertyChanged routes each edited field
 * to a reset method, and each reset method writes the field that the next branch listens for. That
 * gives the chain jsje/hdbl → calsource → ynse → jmse → jtynse → the header total jtynsesum. Each
 * row's details_tag JSON holds its adjustments, and a row with any nonzero adjustment gets a
 * highlighted jsje cell. Clicking jsje opens a modal details form, and closedCallBack writes its
 * returned amount and JSON back into the same row.
 */
package kd.taxc.tcret.formplugin.accrual;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.taxc.bdtaxr.common.util.DiscountHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.dto.YhsSjjtAdjust;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;

/**
 * 印花税计提底稿表单插件
 *
 */
public class YhsAccrualDraftFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * White restores an unadjusted jsje cell, and this light colour marks a jsje cell whose
     * details hold a nonzero adjustment.
     */
    private static final String COLOR_WHITE = "#ffffff";
    private static final String COLOR_BLUE = "#DCFAE4";

    /**
     * Entry field keys that drive the recalculation chain in propertyChanged.
     */
    private static final String JSJE = "jsje";
    private static final String HDBL = "hdbl";
    private static final String CALSOURCE = "calsource";
    private static final String TAXRATE = "taxrate";
    private static final String YNSE = "ynse";
    private static final String JMSE = "jmse";
    private static final String YJSE = "yjse";
    private static final String JTYNSE = "jtynse";

    @Override
    public void registerListener(EventObject e) {
        // Without this listener, hyperLinkClick never receives clicks on the entryentity grid.
        EntryGrid control = (EntryGrid) this.getControl("entryentity");
        control.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry in the change set is used, so each event recalculates a single row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (JSJE.equals(name) || HDBL.equals(name)) {
            // 计税金额/核定比例修改
            this.resetCalsource(rowIndex);
        } else if (CALSOURCE.equals(name) || TAXRATE.equals(name)) {
            // 计算源/税率修改
            this.resetYnse(rowIndex);
        } else if (YNSE.equals(name)) {
            // 应纳税额修改
            this.resetJmse(rowIndex);
            // jmse is recalculated before jtynse, because resetJtynse reads the row's jmse and
            // would otherwise use the stale reduction.
            this.resetJtynse(rowIndex);
        } else if (JMSE.equals(name) || YJSE.equals(name)) {
            // 减免税额/已缴税额修改
            this.resetJtynse(rowIndex);
        } else if (JTYNSE.equals(name)) {
            // 计提应纳税额修改
            this.resetJtynsesum();
        } else if ("isxxwlqy".equals(name)) {
            // 小型微利企业标识修改，重新计算减免税额
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // isxxwlqy is a header field that feeds every row's reduction rate, so all rows are
            // recalculated.
            for (int i = 0; i < rowCount; i++) {
                this.resetJmse(i);
            }
        }
    }
    //region

    /**
     * 重新计算减免税额
     *
     * @param rowIndex 行索引
     */
    private void resetJmse(int rowIndex) {
        // The reduction rate comes from the row's deduction type combined with the header's
        // small-enterprise flag; calculateJmse then applies that rate to ynse.
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal ynse = rowEntity.getBigDecimal(YNSE); // 应纳税额
        String deducationtype = rowEntity.getString("deductiontype"); // 获取减免类型
        String isxxwlqy = (String) this.getModel().getValue("isxxwlqy");
        BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deducationtype, isxxwlqy);
        BigDecimal jmse = YhsAccrualUtils.calculateJmse(ynse, jmrate);
        this.getModel().setValue(JMSE, jmse, rowIndex);
    }

    /**
     * 重新计算计提应纳税额合计
     */
    private void resetJtynsesum() {
        // Starts from zero, so an empty entry yields a total of 0 rather than null.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        BigDecimal jtynsesum = BigDecimal.ZERO;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            BigDecimal jtynse = (BigDecimal) this.getModel().getValue(JTYNSE, rowIndex);
            jtynsesum = BigDecimalUtil.addObject(jtynsesum, jtynse);
        }
        // Written without a row index, so it lands on the header field.
        this.getModel().setValue("jtynsesum", jtynsesum);
    }

    /**
     * 重新计算应纳税额
     *
     * @param rowIndex 行索引
     */
    private void resetYnse(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal calsource = rowEntity.getBigDecimal(CALSOURCE);
        BigDecimal taxrate = rowEntity.getBigDecimal(TAXRATE);
        // calsource and taxrate are read from the row entity, which already holds the value that
        // triggered this event.
        BigDecimal ynse = YhsAccrualUtils.calculateYnse(calsource, taxrate);
        this.getModel().setValue(YNSE, ynse, rowIndex);
    }

    /**
     * 重新计算计提应纳税额
     *
     * @param rowIndex 行索引
     */
    private void resetJtynse(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal ynse = rowEntity.getBigDecimal(YNSE);
        BigDecimal jmse = rowEntity.getBigDecimal(JMSE);
        BigDecimal yjse = rowEntity.getBigDecimal(YJSE);
        // jtynse is derived from the row's payable, reduction and already-paid amounts, all read
        // after any earlier writes in the same event.
        BigDecimal jtynse = YhsAccrualUtils.calculateJtynse(ynse, jmse, yjse);
        this.getModel().setValue(JTYNSE, jtynse, rowIndex);
    }

    /**
     * 重新计算计算源
     *
     * @param rowIndex 行索引
     */
    private void resetCalsource(int rowIndex) {
        DynamicObject rowObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal jsje = rowObject.getBigDecimal(JSJE);
        BigDecimal hdbl = rowObject.getBigDecimal(HDBL);
        // calsource depends only on jsje and hdbl, so an hdbl edit rebuilds it as well.
        BigDecimal calSource = YhsAccrualUtils.calculateCalSource(jsje, hdbl);
        this.getModel().setValue(CALSOURCE, calSource, rowIndex);
    }
    //endregion

    @Override
    public void afterBindData(EventObject e) {
        // Only highlights rows whose details are modified; freshly bound cells need no white
        // reset.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String details_tag = (String) this.getModel().getValue("details_tag", rowIndex);
            if (this.isModify(details_tag)) {
                this.setBackColorForCell("entryentity", rowIndex, JSJE, COLOR_BLUE);
            }
        }
    }

    /**
     * Returns false when the JSON is empty or holds no adjustments, and true at the first nonzero
     * adjustment. For example, adjustments 0.00 and -5 give true. compareTo ignores scale, so 0.00
     * alone counts as unmodified.
     */
    private boolean isModify(String details_tag) {
        // 存在非零调整金额即视为已调整
        if (EmptyCheckUtils.isNotEmpty(details_tag)) {
            YhsSjjtData yhsSjjtData = JsonUtil.fromJson(details_tag, YhsSjjtData.class);
            List<YhsSjjtAdjust> adjusts = yhsSjjtData.getAdjusts();
            if (EmptyCheckUtils.isNotEmpty(adjusts)) {
                for (YhsSjjtAdjust adjust : adjusts) {
                    if (adjust.getAdjustamount().compareTo(BigDecimal.ZERO) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置背景颜色
     *
     * @param entryName (分录标识)
     * @param rowIndex  (索引)
     * @param column    (列字段标识)
     * @param color     (颜色值)
     */
    private void setBackColorForCell(String entryName, int rowIndex, String column, String color) {
        // Each call sends one CellStyle, so only the given cell changes.
        EntryGrid entryGrid = this.getView().getControl(entryName);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(column);
        cellStyle.setBackColor(color);
        entryGrid.setCellStyle(Collections.singletonList(cellStyle));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only jsje cells open the details page; clicks on other hyperlink fields are ignored.
        if (JSJE.equals(fieldName)) {
            // The header entity supplies the organisation, the tax period dates and the bill
            // status passed to the details page.
            DynamicObject dynamicObject = this.getModel().getDataEntity(false);
            int rowIndex = evt.getRowIndex();
            DynamicObject entity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            Map<String, Object> customParams = new HashMap<>();
            // rowIndex travels to the details page and back, so closedCallBack knows which row to
            // update.
            customParams.put("rowIndex", rowIndex);
            customParams.put("data", entity.getString("details_tag"));
            customParams.put("orgid", dynamicObject.getDynamicObject("org").getString("id"));
            customParams.put("skssqq", DateUtils.format(dynamicObject.getDate("skssqq")));
            customParams.put("skssqz", DateUtils.format(dynamicObject.getDate("skssqz")));
            customParams.put("taxitem", entity.getString("taxitem"));
            DynamicObject subtaxitem = entity.getDynamicObject("subtaxitem");
            // An empty subtaxitem or accorg is sent as "0" instead of null.
            customParams.put("subtaxitem", subtaxitem != null ? subtaxitem.getString("id") : "0");
            DynamicObject accorg = entity.getDynamicObject("accorg");
            customParams.put("accorg", accorg != null ? accorg.getString("id") : "0");
            customParams.put("bizdimensionid", entity.getString("bizdimensionid"));
            customParams.put("cellvalue", entity.getString(JSJE));
            OperationStatus status = OperationStatus.EDIT;
            String billstatus = dynamicObject.getString("billstatus");
            // The details page is editable only while billstatus is "A"; any other status opens it
            // read-only.
            if (!"A".equals(billstatus)) {
                status = OperationStatus.VIEW;
            }
            // Passing this plugin as the callback target routes the modal's closing to
            // closedCallBack, which checks the same form key.
            PageShowCommon.showForm(status,
                    ShowType.Modal,
                    "tcret_sjjt_details_yhs",
                    this.getView(),
                    customParams,
                    this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("tcret_sjjt_details_yhs".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return, such as closing without confirming, leaves the row unchanged.
            if (returnData != null) {
                Map<String, Object> custom = (Map<String, Object>) returnData;
                // String.valueOf lets the returned rowIndex be parsed whether it comes back as a
                // number or a string.
                int rowIndex = Integer.parseInt(String.valueOf(custom.get("rowIndex")));
                // Writing jsje starts the propertyChanged chain, so calsource, ynse, jmse, jtynse
                // and the total are all recalculated for this row.
                this.getModel().setValue(JSJE, BigDecimalUtil.toBigDecimal(custom.get("adjustsumamount")), rowIndex);
                this.getModel().setValue("details_tag", custom.get("data"), rowIndex);
                // Both colours are set here, because the cell may already be blue from an earlier
                // adjustment that has now been cleared.
                if (this.isModify((String) custom.get("data"))) {
                    this.setBackColorForCell("entryentity", rowIndex, JSJE, COLOR_BLUE);
                } else {
                    this.setBackColorForCell("entryentity", rowIndex, JSJE, COLOR_WHITE);
                }
            }
        }
    }
}
