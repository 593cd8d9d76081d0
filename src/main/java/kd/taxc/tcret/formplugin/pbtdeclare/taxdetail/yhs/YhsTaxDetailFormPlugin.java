/*
 * Loads tax-source records for the declaration id in the custom parameters, splits them by
 * declaretype into two grids, highlights amounts that have adjustment records, and opens an
 * adjustment detail form when an amount link is clicked. afterCreateNewData loads and groups the
 * records, and updateEntity writes rows into "entryentity" (suffix "") or "entryentity1" (suffix
 * "1"), with every field key carrying that suffix. afterBindData rebuilds an id-to-row map from
 * both grids and walks from tax sources through account records to adjustment details. It then
 * colors the matching calctaxamount cells. hyperLinkClick recovers the suffix from the clicked
 * field name and reads the row's id to reload the source. All four methods rely on that suffix
 * convention.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.yhs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;

public class YhsTaxDetailFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Base entity name: afterCreateNewData maps it through EntityMappingUtils according to the
     * open status, while hyperLinkClick loads from this name directly.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String TCRET_YHS_SY_TZCJMX = "tcret_yhs_sy_tzcjmx";

    /**
     * declaretype values: aqsb rows go to the grid with suffix "", and acsb rows go to suffix "1".
     */
    private static final String DECLARE_TYPE_ACSB = "acsb";
    private static final String DECLARE_TYPE_AQSB = "aqsb";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Both grids are registered so that clicks on their link cells reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);
        EntryGrid entryentity1 = this.getControl("entryentity1");
        entryentity1.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.get("sbbid") != null) {
            Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            QFilter sbbIdFilter = new QFilter("sbbid", "=", sbbid);
            //排除isxgm为1的数据
            QFilter isxgm = new QFilter("isxgm", "!=", "1");
            QFilter[] qFilters = {sbbIdFilter, isxgm};
            String entityName = EntityMappingUtils.getEntityName(formShowParameter.getStatus(), TCRET_YHS_TAX_SOURCE_INFO);

            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, MetadataUtil.getAllFieldToQuery(entityName), qFilters);
            //按申报类型（按期申报、按次申报）分组
            Map<String, List<DynamicObject>> declaretype = Arrays.stream(load).collect(Collectors.groupingBy(a->a.getString("declaretype")));
            //按期申报
            updateEntity(declaretype.get(DECLARE_TYPE_AQSB), "");
            //按次申报
            updateEntity(declaretype.get(DECLARE_TYPE_ACSB), "1");

        }
    }

    /**
     * suffix is "" for the aqsb grid and "1" for the acsb grid; every field key written is the
     * base name plus suffix.
     */
    private void updateEntity(List<DynamicObject> dynamicObjects, String suffix) {
        if(EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            this.getModel().beginInit();
            String entityKey = "entryentity" + suffix;
            // Rows are appended directly to the model's entry collection through addNew.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);

            for (DynamicObject object : dynamicObjects) {
                DynamicObject dynamicObject = entryEntity.addNew();
                dynamicObject.set("taxitem" + suffix, object.get("taxitem"));
                dynamicObject.set("subtaxitem" + suffix, object.get("subtaxitem"));

                String number = object.getString("taxitem.number");
                String taxrate;
                //税目02001取子税目的value作为税率，其余取税目的税率
                if ("02001".equals(number)){
                    taxrate = object.getString("subtaxitem.value");
                } else {
                    taxrate = object.getString("taxitem.taxrate");
                }
                dynamicObject.set("taxrate" + suffix, taxrate);

                // Each row stores the source id, which creatIdIndexmap and hyperLinkClick read
                // back.
                dynamicObject.set("id" + suffix, object.get("id"));
                dynamicObject.set("skssqq" + suffix, object.get("skssqq"));
                dynamicObject.set("skssqz" + suffix, object.get("skssqz"));
                dynamicObject.set("voucherno" + suffix, object.get("voucherno"));
                dynamicObject.set("voucherdate" + suffix, object.get("voucherdate"));
                String datasource = object.getString("datasource");
                // The amount is formatted into a display string, so the cell holds text rather
                // than a number.
                String calctaxamount = DataFormatUtils.formatMicrometer(object.getBigDecimal("calctaxamount").toString());
                // Only "fromacc" amounts are stored plain; all others get the "<nolink>" prefix.
                // This matches hyperLinkClick, which opens the detail form only for "fromacc"
                // sources.
                if (StringUtil.equals("fromacc", datasource)) {
                    dynamicObject.set("calctaxamount" + suffix, calctaxamount);
                } else {
                    dynamicObject.set("calctaxamount" + suffix, "<nolink>" + calctaxamount);
                }
                dynamicObject.set("verifyrate" + suffix, object.get("verifyrate"));
                dynamicObject.set("deductioncode" + suffix, object.get("deductioncode"));
            }

            this.getModel().endInit();
            this.getView().updateView(entityKey);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // Highlight styles, one list for each grid.
        List<CellStyle> csaqlist=new ArrayList<>();
        List<CellStyle> csaclist=new ArrayList<>();

        EntryGrid entryGrid = this.getControl("entryentity");
        EntryGrid entryGrid1 = this.getControl("entryentity1");

        // Maps each source id to its row index within its own grid; ids from both grids share this
        // one map.
        Map<Long ,Integer> idMap=new HashMap<>();
        creatIdIndexmap(idMap,"");
        creatIdIndexmap(idMap,"1");

        // All ids from both grids are looked up in a single query.
        DynamicObjectCollection taxSourceCollection = YhsTaxSourceServiceHelper.getTaxSource(new ArrayList<>(idMap.keySet()));
        List<String> gathernumberList = taxSourceCollection.stream().map(a -> a.getString("gathernumber")).collect(Collectors.toCollection(ArrayList::new));
        List<Long> orgList = taxSourceCollection.stream().map(a -> a.getLong("org")).collect(Collectors.toList());
        //按组织和流水号查询
        DynamicObjectCollection accountFbCollection = YhsTaxSourceServiceHelper.getAccountFb(orgList,gathernumberList);
        //按org和流水号分组
        Map<String, List<DynamicObject>> map = accountFbCollection.stream().collect(Collectors.groupingBy(o -> o.getLong("org") + o.getString("taxsourceno")));
        //查询账号
        List<Long> orignalidList = accountFbCollection.stream().map(a -> a.getLong("orignalid")).collect(Collectors.toList());
        DynamicObjectCollection accountCollection = YhsTaxSourceServiceHelper.getAccount(orignalidList);
        //获取流水号，查询调整流水
        List<String> serialnoList = accountCollection.stream().map(a -> a.getString("serialno")).collect(Collectors.toList());
        DynamicObjectCollection adjustDetailCollection = YhsTaxSourceServiceHelper.getAdjustDetail(serialnoList);
        //按税源id查询调整明细
        DynamicObjectCollection adjustDetailBySyxxCollection = YhsTaxSourceServiceHelper.getAdjustDetailBySyxxId(new ArrayList<>(idMap.keySet()));

        for (DynamicObject object:taxSourceCollection ) {
            // A source with no entry under its key gets no highlight, even when the ruleid route
            // below would match.
            if (map.get(object.getLong("org") + object.getString("gathernumber")) != null) {
                List<Long> orignalids = map.get(object.getLong("org") + object.getString("gathernumber")).stream().map(a -> a.getLong("orignalid")).collect(Collectors.toList());
                // The chain runs from the grouped entries' orignalid to the account record's id,
                // then to its serialno, then to the adjustment details with that serialno.
                List<String> serialnos = accountCollection.stream().filter(a -> orignalids.contains(a.getLong("id"))).map(a -> a.getString("serialno")).collect(Collectors.toList());
                List<DynamicObject> dynamicObjects = adjustDetailCollection.stream().filter(a -> serialnos.contains(a.getString("serialno"))).collect(Collectors.toList());

                //获取该税源的调整明细
                List<DynamicObject> dynamicObjectsBySyxx = adjustDetailBySyxxCollection.stream().filter(a -> object.get("id").toString().equals(a.getString("ruleid"))).collect(Collectors.toList());
                // A match on either route highlights the amount cell.
                if (dynamicObjects.size() > 0 || dynamicObjectsBySyxx.size() > 0) {
                    CellStyle cs = new CellStyle();
                    cs.setBackColor("#DCFAE4");
                    // The row comes from idMap; declaretype aqsb styles calctaxamount in
                    // entryentity, and any other type styles calctaxamount1 in entryentity1.
                    cs.setRow(idMap.get(object.getLong("id")));
                    if (DECLARE_TYPE_AQSB.equals(object.getString("declaretype"))) {
                        cs.setFieldKey("calctaxamount");
                        csaqlist.add(cs);
                    } else {
                        cs.setFieldKey("calctaxamount1");
                        csaclist.add(cs);

                    }
                }
            }
        }
        // The styles are applied once per grid after every source has been checked.
        entryGrid.setCellStyle(csaqlist);
        entryGrid1.setCellStyle(csaclist);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        //获取entryentity类型
        String suffix = fieldName.replace("calctaxamount", "");
        Object id = this.getModel().getValue("id" + suffix, rowIndex);
        // Reloads the full source record by the row's stored id from the base entity.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, TCRET_YHS_TAX_SOURCE_INFO);
        if (object != null) {
            String datasource = object.getString("datasource");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("billid", id);
            // Only "fromacc" sources open the modal detail form; clicks on any other source do
            // nothing.
            if (StringUtil.equals("fromacc", datasource)) {
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                customParams.put("originalamount", object.getBigDecimal("calctaxamount"));
                customParams.put("serialno", object.getString("gathernumber"));
                customParams.put("sbbbillstatus", object.getString("sbbbillstatus"));
                // The detail form receives the period dates as formatted strings, the original
                // amount, gathernumber as serialno, the current sbbbillstatus, and a read-only
                // flag.
                customParams.put("readonly", "true");
                PageShowCommon.showForm(ShowType.Modal, TCRET_YHS_SY_TZCJMX, this.getView(), customParams, this);
            }
        }
    }

    /**
     * Adds each row's position, keyed by its id+suffix field and counted from 0 within one grid; a
     * repeated id keeps the index of its last row.
     */
    private void creatIdIndexmap(Map<Long ,Integer> idMap,String suffix){
        String entityKey = "entryentity" + suffix;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
        int rowIndex = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            idMap.put(dynamicObject.getLong("id" + suffix),rowIndex);
            rowIndex++;
        }
    }
}
