/*
 * Generates tcret tax declaration forms from a request. It builds an engine model, loads the
 * pending items through DeclareItemServiceHelper.queryList, and rejects the run when only some of
 * the selected tax types lack a business calculation scheme. It then produces either one combined
 * form or one form per tax-category group. Each form is made inside a transaction: create the main
 * record, put its ids into the engine model, run the engine, and, when schemes are enabled, check
 * and collect draft ids. It then calls the remote generateSbb service with JSON and writes the
 * form back onto the drafts. After the transaction a sync message is sent, and the period of the
 * last generated form is returned to the caller.
 */
package kd.taxc.tcret.business.declare;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.declare.engine.EngineModelBuilder;
import kd.taxc.tcret.business.draft.DraftDateService;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.lang.StringUtils;

public class DeclareServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(DeclareServiceHelper.class);

    /**
     * Marks that every selected tax type has a calculation scheme. Only then does the private
     * generate validate drafts and write back to them.
     */
    private static final String YWJSFA_ENBALE="1";

    public static Map<String, Object> generate(DeclareRequest requestVo) {
        EngineModel engineModel = EngineModelBuilder.buildEngineModel(requestVo);
        Map<String, Object> paramsMap = new HashMap<>();
        DynamicObjectCollection declareItemList =
                DeclareItemServiceHelper.queryList(engineModel.getCustom());

        if (EmptyCheckUtils.isEmpty(declareItemList)) {
            throw new KDBizException(
                    ResManager.loadKDString("无待申报项目，无法生成申报表", "DeclareServiceHelper_0", "taxc-tcret"));
        }

        // 进行业务计算方案的校验，若不通过则提示，否则正常走生成申报表流程
        List<String> taxTypeList = DraftDateService.getTaxTypesByDeclareItemCollection(declareItemList);
        // Used only on the combined path. The per-group path recomputes draft tax types from each
        // group's own items.
        List<String> draftTaxTypeList = DraftDateService.getDraftTaxTypes(taxTypeList);
        List<String> noYwjsfaList = DraftDateService
                .getNoYwjsfaList(Long.parseLong(requestVo.getOrgId()),taxTypeList);

        // 判断是否启用业务计算方案
        String ywjsfa="";
        // ywjsfa stays empty whenever any selected type lacks a scheme, and the draft steps are
        // then skipped.
        if(CollectionUtils.isEmpty(noYwjsfaList)){
            ywjsfa=YWJSFA_ENBALE;
        }

        // 若taxTypeList包含的所选税种都没有业务计算方案，则无需提示
        if (!CollectionUtils.isEmpty(noYwjsfaList)
                && noYwjsfaList.size() == taxTypeList.size()) {
            noYwjsfaList= new ArrayList<>(0);
        }

        // 选择的税种中缺少业务计算方案的申报项目名称
        List<String> noYwjsfaNameList = new ArrayList<>(noYwjsfaList.size());
        // For example, with three selected types of which three lack a scheme, the list was
        // cleared above and generation continues without drafts. With one of three missing, this
        // branch throws, naming that item.
        if (!CollectionUtils.isEmpty(noYwjsfaList)) {
            for (String noYwjsfa : noYwjsfaList) {
                for (DynamicObject obj : declareItemList) {
                    // The display name comes from the taxtype combo property. It is added once per
                    // matching item, so several items of one type repeat the name.
                    if (noYwjsfa.equals(obj.get("taxtype"))) {
                        noYwjsfaNameList.add(((ComboProp) obj.getDynamicObjectType().getProperty("taxtype"))
                                .getItemByName(noYwjsfa));
                    }
                }
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("选择申报项目%s对应的业务计算方案不一致，请重新选择申报项目。",
                            "PbtDeclareHomePlugin_36", "taxc-tcret"),
                    Joiner.on("、").join(noYwjsfaNameList)));
        }
        // In combined mode all items go into one form, and an already existing form is an error.
        if (Boolean.TRUE.equals(requestVo.getCombineDeclare())) {
            generate(true, engineModel, declareItemList, ywjsfa, draftTaxTypeList);
        } else {
            boolean success = false;
            // Groups are keyed by tax category, falling back to the raw taxtype (see
            // getItemGroupFunction).
            Map<String, List<DynamicObject>> groupedDeclareItems = declareItemList.stream().collect(Collectors.groupingBy(getItemGroupFunction()));

            for (Map.Entry<String, List<DynamicObject>> entry : groupedDeclareItems.entrySet()) {
                // 只有用户没有选要生成哪个申报表时，才进行全部生成
                if (StringUtils.isNotBlank(requestVo.getTaxcatetory())) {
                    // The request's taxcatetory is a comma-separated list. A group is skipped
                    // unless the base tax id for its key is in that list.
                    List<String> taxcatetoryList = Arrays.stream(requestVo.getTaxcatetory()
                            .split(",")).collect(Collectors.toList());

                    if (!taxcatetoryList.contains(TcretTaxTypeEnum.getBaseTaxIdByCategory(entry.getKey()))) {
                        continue;
                    }
                }

                List<DynamicObject> declareItems = entry.getValue();
                boolean generated = generate(false, engineModel, declareItems, ywjsfa, DraftDateService.getDraftTaxTypes(
                        declareItems.stream().map(item -> item.getString("taxtype")).collect(Collectors.toList())));
                // True once any group produced a form. If every group was skipped or already
                // existed, the error below is raised, and that includes a filter that matches no
                // group.
                success = Boolean.logicalOr(success, generated);
            }
            if (!success) {
                throw new KDBizException(ResManager.loadKDString("已存在对应属期申报表，无需再次生成",
                        "DeclareServiceHelper_1", "taxc-tcret"));
            }
        }

        // The engine model's dates are set only inside a successful generate call. In grouped mode
        // they therefore reflect the last group actually generated.
        paramsMap.put("skssqq", DateUtils.stringToDate(engineModel.getStartDate()));
        paramsMap.put("skssqz", DateUtils.stringToDate(engineModel.getEndDate()));

        return paramsMap;
    }

    private static boolean generate(boolean combineDeclare, EngineModel engineModel, List<DynamicObject> declareItemList, String ywjsfa, List<String> draftTaxTypeList) {
        // An existing form is fatal in combined mode. In grouped mode it returns false so the
        // caller moves on to the next group.
        boolean itemsExists = RequestValidator.checkDeclareItemsExists(combineDeclare, engineModel, declareItemList);
        if (itemsExists) {
            if (combineDeclare) {
                throw new KDBizException(ResManager.loadKDString("已存在对应属期申报表，无需再次生成", "DeclareServiceHelper_1", "taxc-tcret"));
            } else {
                return false;
            }
        }
        // Any exception inside marks the transaction for rollback and is rethrown as a
        // KDBizException carrying only the original message.
        try (TXHandle handle = TX.required()) {
            try {
                String orgId = engineModel.getOrgId();
                String declaredate = (String) engineModel.getValue("declaremonth");
                String taxoffice = (String) engineModel.getValue("taxoffice");
                DynamicObject tcretDeclareMain = PbtDeclareUtil.createTcretDeclareMain(declaredate,
                        taxoffice, declareItemList, orgId, "2");
                String sbbId = tcretDeclareMain.getString("sbbid");
                String isxxwlqy = tcretDeclareMain.getString("isxxwlqy");
                // sbbid and declarenumber must be in the custom map before runEngine,
                // buildRequestModel and the sync message, all of which read them.
                engineModel.addCustom("declarenumber", tcretDeclareMain.getString("billno"));
                engineModel.addCustom("sbbid", sbbId);
                engineModel.addCustom("detaildeclare", tcretDeclareMain.getString("detaildeclare"));
                engineModel.addCustom("isxxwlqy", isxxwlqy);
                engineModel.addCustom("detaildeclare", tcretDeclareMain.getString("detaildeclare"));
                // The period derived from the items replaces whatever start and end dates the
                // request supplied.
                Map<String, String> skssqzMap = PbtDeclareUtil.getSkssqzMap(declareItemList);
                engineModel.setStartDate(skssqzMap.get("skssqq"));
                engineModel.setEndDate(skssqzMap.get("skssqz"));
                // 执行算法
                PbtDeclareUtil.runEngine(declareItemList, engineModel.getCustom());
                
                Map<String, String> draftMap=new HashMap<>(16);
                // 设置暂存数据为使用中,写回申报表id和申报编号
                if(YWJSFA_ENBALE.equals(ywjsfa)){
                    // Draft rows are fetched per tax type for this org, tax office and declare
                    // month.
                    Map<String, DynamicObject[]> draftDynamicObjectMap = DraftDateService
                            .getDraftDynamicObjectMap(Long.parseLong(orgId),Long.parseLong(taxoffice),DateUtils
                                    .stringToDate(declaredate), draftTaxTypeList);
                    BaseResult checkDraftData = DraftDateService
                            .checkDraftData(orgId, taxoffice, declaredate, sbbId, 
                                    draftDynamicObjectMap, isxxwlqy, draftTaxTypeList);
                    // A failed draft check aborts the whole form, and its message reaches the
                    // caller.
                    if(!(Boolean)(checkDraftData.getData())){
                        throw new KDBizException(checkDraftData.getMessage());
                    }

                    // Each key maps to its comma-joined draft ids. Ids 5 and 7 give "5,7", and a
                    // null or empty array gives an empty string.
                    for (Map.Entry<String, DynamicObject[]> entry : draftDynamicObjectMap.entrySet()) {
                        DynamicObject[] values = entry.getValue();
                        List<String> ids = new ArrayList<>(16);
                        if (values != null && values.length > 0) {
                            for (DynamicObject obj : values) {
                                ids.add(obj.getString("id"));
                            }
                        }
                        draftMap.put(entry.getKey(), Joiner.on(",").join(ids));
                    }
                }
                DeclareRequestModel requestModel = buildRequestModel(engineModel);
                // The request is sent as JSON and the reply parsed. A non-empty error message
                // rolls back the main record and engine results.
                String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb", new Object[]{SerializationUtils.toJsonString(requestModel)});
                DeclareResponseModel responseModel = SerializationUtils.fromJsonString(result, DeclareResponseModel.class);
                if (EmptyCheckUtils.isNotEmpty(responseModel.getErrorMessage())) {
                    throw new KDBizException(responseModel.getErrorMessage());
                }
                // The draft write-back happens only after the remote form was created, inside the
                // same transaction.
                if(YWJSFA_ENBALE.equals(ywjsfa)){
                    DraftWriteBackService.writeBackDeclareReportInfo(draftMap,
                            requestModel.getId(), requestModel.getBillNo(),"editing","A");
                }
            } catch (Exception e) {
                handle.markRollback();
                LOGGER.error(ResManager.loadKDString("系统异常，请联系管理员查日志分析。",
                        "DeclareServiceHelper_2", "taxc-tcret"), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // This line is reached only when the transaction block finished without throwing. sbbid is
        // held as a string in the custom map and parsed back to a long here.
        DataSynchronizeMQSender.sendMessage(new SynchronizeParam(Long.parseLong(String.valueOf((Object) engineModel.getValue("sbbid"))), "ccxws", Long.parseLong(engineModel.getOrgId())));
        return true;
    }

    private static Function<DynamicObject, String> getItemGroupFunction() {
        return item -> {
            // Tax types with no category form a group of their own under their taxtype.
            String cateGoryByTaxtype = TcretTaxTypeEnum.getCateGoryByTaxtype(item.getString("taxtype"));
            return EmptyCheckUtils.isNotEmpty(cateGoryByTaxtype) ? cateGoryByTaxtype : item.getString("taxtype");
        };
    }

    private static DeclareRequestModel buildRequestModel(EngineModel engineModel) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // sbbid is stored as a string, so it is converted through String.valueOf and parsed.
        requestModel.setId(Long.parseLong(String.valueOf((Object) engineModel.getValue("sbbid"))));
        requestModel.setOrgId(Long.parseLong(engineModel.getOrgId()));
        requestModel.setBillNo((String) engineModel.getValue("declarenumber"));
        requestModel.setTemplateType("ccxws");
        requestModel.setSkssqq(engineModel.getStartDate());
        requestModel.setSkssqz(engineModel.getEndDate());
        requestModel.setOperation("edit");
        requestModel.setRefresh(Boolean.TRUE);
        // The declare month is sent both as a business value and, below, in extendParams under
        // declaredate.
        requestModel.addBusinessValue("declaremonth", (String) engineModel.getValue("declaremonth"));

        Map<String, Object> extendParams = new HashMap<>();
        // The tax office id travels under the key taxauthority.
        extendParams.put("taxauthority", engineModel.getValue("taxoffice"));
        extendParams.put("declaredate", engineModel.getValue("declaremonth"));

        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

}
