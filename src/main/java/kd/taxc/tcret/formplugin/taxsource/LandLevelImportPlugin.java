/*
 * Filters batch-imported land-level rows before they are saved. Each row's tax office, under key
 * group, is looked up by number in bastax_taxorgan, and its taxstandard text must be a number of
 * zero or more. Rows with any error are logged as failed at their start index and removed, and
 * only the rest are passed to the parent save.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LandLevelImportPlugin extends BatchImportPlugin {


    private final static String tabLine = "\n";//换行符
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 数据校验，不符合要求的数据从rowdatas 把删除之后 再保存数据
        Iterator<ImportBillData> it = rowdatas.iterator();
        while(it.hasNext()){
            // Each row gets a fresh builder, and every error adds one line to it, so a row can
            // report several problems at once. A blank builder means the row passed.
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            validBillData(data,message);
            if(StringUtils.isNotBlank(message.toString())){
                logger.log(data.getStartIndex(), message.toString()).fail();
                // The row is removed through the iterator so that the list can be changed safely
                // while it is being walked.
                it.remove();
            }
        }
       return super.save(rowdatas,logger);
    }

    private void validBillData(ImportBillData data,StringBuilder message) {
        //校验税务机关
        JSONObject taxoffice = data.getData().getJSONObject("group");
        // A missing taxoffice, a matching code that is not found,
        // or one whose enable is "0", adds an error.
        DynamicObject orgObject = taxoffice == null ? null : BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "id,number,enable", new QFilter[]{new QFilter("number", "=", taxoffice.get("number"))});
        // When group itself is absent, the message shows an empty code.
        if(orgObject == null){
            errorMsg(message, String.format(ResManager.loadKDString("税务机关数据不存在,编码%s", "LandLevelImportPlugin_0", "taxc-tcret", new Object[0]), taxoffice == null ? "" : taxoffice.get("number")));
        }else {
            Object enable = orgObject.get("enable");
            if(enable.equals("0")){
                errorMsg(message, String.format(ResManager.loadKDString("税务机关未启用：编码%s", "LandLevelImportPlugin_1", "taxc-tcret", new Object[0]), taxoffice.get("number")));
            }
        }
        // 校验税额标准（元/平方米）
        String taxstandard = data.getData().getString("taxstandard");
        boolean checkTaxstandard = checkNumeric(taxstandard,ResManager.loadKDString("税额标准（元/平方米）","LandLevelImportPlugin_2", "taxc-tcret", new Object[0]),message);
        // A null taxstandard skips both checks, and text that checkNumeric rejects is not parsed.
        // For example, "1,250.5" becomes 1250.5 and passes, while "-3" matches the pattern but
        // fails the zero check.
        if(taxstandard != null){
            if(checkTaxstandard){
                BigDecimal taxStandard = new BigDecimal(taxstandard.replaceAll(",", ""));
                if(taxStandard.compareTo(BigDecimal.ZERO) < 0){
                    errorMsg(message, ResManager.loadKDString("税额标准输入值要大于等于0",
                            "LandLevelImportPlugin_3", "taxc-tcret", new Object[0]));
                }
            }
        }
    }
    private static void errorMsg(StringBuilder errors, String msg) {
        errors.append(msg).append(tabLine);
    }

    private boolean checkNumeric(String value, String fieldName,StringBuilder message){
        boolean ret = true;
        if(value == null ){
            return ret;
        }
        // 去掉千分位逗号
        value = value.replaceAll(",","");
        // 判断值是否位数字
        Pattern pattern = Pattern.compile("^[+-]?\\d+[\\.\\d]?\\d*+$");
        if(!pattern.matcher(value).matches()){
            errorMsg(message, String.format(ResManager.loadKDString("%s：格式不正确", "LandLevelImportPlugin_4", "taxc-tcret", new Object[0]), fieldName));
            ret = false;
        }
        return ret;
    }
}
