/*
 * Opens the land value-added tax detail form as a modal dialog for a clicked declaration cell.
 * showDetailDialog splits the cell id and gathers the row, the declaration identifiers from the
 * serialized request model and the cached building types. It puts them into the view's custom
 * parameters and shows tcret_tdzzs_detail_tz with a close callback to the given plugin.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

/**
 * @Description: 土地增值税申报明细页面调用
 */
public class DeductTZDetailFormPlugin extends AbstractFormPlugin {


    public void showDetailDialog(String cellid, JSONObject params, IFormView view,IFormPlugin plugin){
        // The cell id must have at least three '#'-separated parts with a numeric middle part;
        // otherwise indexing or parsing throws. For example, 'a#3#b' gives entity a, row 3 and
        // field b.
        String[] keys = cellid.split("#");
        String entity = keys[0];
        int rowIndex = Integer.parseInt(keys[1]);
        String field = keys[2];

        //传参到土地增值税申报明细页面
        Map<String,Object> customParams = view.getFormShowParameter().getCustomParams();
        customParams.put("columntype",field);
        customParams.put("rowindex",rowIndex);
        customParams.put("cellid",cellid);

        Map<String,Object> viewParams = view.getFormShowParameter().getCustomParams();
        String declareRequestData = (String) viewParams.get("declareRequestData");
        // The request model supplies the declaration id, the organisation and the tax period. Its
        // id and orgId must be non-null, because toString is called on them.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString(declareRequestData, DeclareRequestModel.class);
        customParams.put("sbbid",declareModel.getId().toString());
        customParams.put("org",declareModel.getOrgId().toString());
        customParams.put("skssqq",declareModel.getSkssqq());
        customParams.put("skssqz",declareModel.getSkssqz());

        String operation = params.getString("operation");
        customParams.put("operation",operation);
        BigDecimal cellvalue = params.getBigDecimal("cellvalue");
        customParams.put("cellvalue",cellvalue);

        IPageCache pageCache = view.getPageCache();
        Map resultData = TreeUtils.getCache(pageCache, "resultData", Map.class);
        // Without a cached building type and sub-type for this row the dialog is not shown, though
        // the parameters written above stay in the map.
        if(resultData == null || resultData.get(entity +"#" + rowIndex +"#buildingtype") == null
                || resultData.get(entity +"#" + rowIndex +"#subbuildingtype") == null)
            return;
        // Cached values are parsed through their string form, so each must read as a whole number.
        customParams.put("buildingtype", Long.parseLong(String.valueOf(resultData.get(entity +"#" + rowIndex +"#buildingtype"))));
        customParams.put("subbuildingtype", Long.parseLong(String.valueOf(resultData.get(entity +"#" + rowIndex +"#subbuildingtype"))));

        //项目id取自纳税人信息首行
        customParams.put("tdzzsxmid", Long.parseLong(String.valueOf(resultData.get("tcvat_nsrxx#1#taxsourceid"))));
        customParams.put("formMeta","tcret_tdzzs_detail_tz");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_tdzzs_detail_tz");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A "read" operation opens in VIEW status; every other operation opens in EDIT.
        parameter.setStatus("read".equals(operation) ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.setCustomParams(customParams);
        // The dialog's close is reported to the passed plugin under the key cell_click_popup.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

}
