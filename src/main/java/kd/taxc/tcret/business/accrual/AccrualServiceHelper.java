/*
 * Builds accrual drafts for a tax category, saves them, and reads existing draft headers back.
 * buildAccrualCalcDto turns an AccrualRequest into an AccrualCalcDto that carries a newly
 * generated bill number. generate then asks the category's AccrualCalcService to create the draft
 * and fill in its detail entries. It refuses to save a draft that has no entries; otherwise it
 * saves the draft and sends the reloaded record over MQ. The static map supplies the localized tax
 * name for the error message. queryAccrual and queryAccrualById read draft headers from
 * tpo_declare_main_tsd.
 */
package kd.taxc.tcret.business.accrual;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.TcretAccrualEnum;

public class AccrualServiceHelper {

    public static void generate(AccrualCalcDto accrualCalcDto) {
        // The category code picks the calculation service, so the same code must also be a key
        // known to AccrualCalcServiceFactory.
        AccrualCalcService service = AccrualCalcServiceFactory.getService(accrualCalcDto.getCategory());
        DynamicObject accrualDraftObj = service.doCalAccrualInfo(accrualCalcDto);
        // The detail rows are written into the draft's entryentity in place and the returned
        // collection is ignored, so the emptiness check below reads what this call produced.
        service.doCalcAccrualDetails(accrualDraftObj);
        if(EmptyCheckUtils.isEmpty(accrualDraftObj) || EmptyCheckUtils.isEmpty(accrualDraftObj.getDynamicObjectCollection("entryentity"))){
            // The category's localized name goes into the message, and a category missing from the
            // map falls back to the same label that fcs uses.
            String errorMsg = String.format(ResManager.loadKDString("【%s】计提明细为空，无法生成计提底稿","AccrualServiceHelper_6","taxc-tcret",new Object[0]),map.getOrDefault(accrualCalcDto.getCategory(), new MultiLangEnumBridge(ResManager.loadKDString("房产税", "AccrualServiceHelper_0", "taxc-tcret", new Object[0]), "AccrualServiceHelper_0", "taxc-tcret")).loadKDString());
            throw new KDBizException(errorMsg);
        }
        SaveServiceHelper.save(new DynamicObject[]{accrualDraftObj});
        // The draft is reloaded by primary key and entity type name, so the MQ message carries the
        // record as stored after the save rather than the in-memory object.
        AccrualMQSender.sendMQ(BusinessDataServiceHelper.loadSingle(accrualDraftObj.getPkValue(), accrualDraftObj.getDataEntityType().getName()));
    }


    /**
     * orgId is copied only when it is non-empty and is parsed with Long.valueOf, so a non-numeric
     * id throws NumberFormatException. The bill number is generated for the draft entity that
     * belongs to the category.
     */
    public static AccrualCalcDto buildAccrualCalcDto(AccrualRequest accrualRequest) {
        AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
        accrualCalcDto.setCategory(accrualRequest.getCategory());
        if (EmptyCheckUtils.isNotEmpty(accrualRequest.getOrgId())) {
            accrualCalcDto.setOrgId(Long.valueOf(accrualRequest.getOrgId()));
        }
        accrualCalcDto.setSkssqq(accrualRequest.getSkssqq());
        accrualCalcDto.setSkssqz(accrualRequest.getSkssqz());
        accrualCalcDto.setAccrualDate(accrualRequest.getAccrualDate());
        accrualCalcDto.setBillNo(DeclareServiceHelper.generateSBBNo(getEntryEntity(accrualRequest.getCategory())));
        return accrualCalcDto;
    }

    private static String getEntryEntity(String category) {
        return TcretAccrualEnum.getEntityByDraftType(category);
    }

    /**
     * Maps a category code to its multi-language tax name. It is filled once when the class loads
     * and only read afterwards.
     */
    private static final Map<String, MultiLangEnumBridge> map = new HashMap<>();

    static {
        map.put("fcs", new MultiLangEnumBridge("房产税", "AccrualServiceHelper_0", "taxc-tcret"));
        map.put("cztdsys", new MultiLangEnumBridge("城镇土地使用税", "AccrualServiceHelper_1", "taxc-tcret"));
        map.put("yhs", new MultiLangEnumBridge("印花税", "AccrualServiceHelper_2", "taxc-tcret"));
        map.put("ccs", new MultiLangEnumBridge("车船税", "AccrualServiceHelper_3", "taxc-tcret"));
        map.put("hjbhs", new MultiLangEnumBridge("环保税", "AccrualServiceHelper_4", "taxc-tcret"));
        map.put("szys", new MultiLangEnumBridge("水资源税", "AccrualServiceHelper_5", "taxc-tcret"));
    }

    /**
     * Finds the draft whose org, draft type and both period dates match exactly and whose pzhc is
     * "0". queryOne fetches only the id, and the full object is then loaded. Returns null when no
     * draft matches.
     */
    public static DynamicObject queryAccrual(Long orgId, String templateType, Date skssqq, Date skssqz) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("drafttype", "=", templateType));
        qFilters.add(new QFilter("skssqq", "=", skssqq));
        qFilters.add(new QFilter("skssqz", "=", skssqz));
        qFilters.add(new QFilter("pzhc", "=", "0"));
        DynamicObject object = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", qFilters.toArray(new QFilter[]{}));
        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "tpo_declare_main_tsd");

        }
        return null;
    }

    /**
     * 根据id查询计提底稿主信息
     */
    public static DynamicObject queryAccrualById(Long id) {
        // Returns a query row holding only id, billstatus and generatebusinessdoc, not a fully
        // loaded business object.
        return QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id,billstatus,generatebusinessdoc", new QFilter[]{new QFilter("id", "=", id)});
    }
}
