/*
 * Validates imported rows before they are saved. save runs validBillData on each row, gathering
 * every problem in a per-row builder. Any row with a non-empty message is logged as failed at its
 * start index and dropped from the batch, and the remaining rows go to the base save. A row can
 * fail in three ways: its house type number is not a sub-number of the fixed business definition,
 * its tax office is missing or disabled, or its yzl value is not numeric or lies outside 0 to 1.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FclxzmImportPlugin extends BatchImportPlugin {

    private static final String tabLine = "\n";
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An explicit iterator is used so failed rows can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while(iterator.hasNext()) {
            // A fresh builder per row keeps one row's errors out of the next row's log entry.
            StringBuilder message = new StringBuilder();
            ImportBillData data = iterator.next();
            // 校验导入的有效性数据
            validBillData(data, message);
            if(StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                iterator.remove();
            }
        }
        // Only rows that produced no message reach the base save.
        return super.save(rowdatas, logger);
    }

    private void validBillData(ImportBillData data, StringBuilder message) {
        JSONObject fclx = data.getData().getJSONObject("fclxmc");
        // If fclxmc is absent, the number becomes "" for the message text, and isexist is false
        // because the null check skips the query.
        Object fclxNumber = fclx == null ? "" : fclx.get("number");
        QFilter fxlxFilter = new QFilter("number","=","LVAT-fclx-001");
        QFilter fclxFilter = new QFilter("entry_detail.subnumber", "=", fclxNumber);
        boolean isexist = fclx != null && QueryServiceHelper.exists("tpo_tdzzs_bizdef", new QFilter[]{fxlxFilter,fclxFilter});
        if(!isexist) {
            errorMsg(message, String.format(ResManager.loadKDString("房产类型数据不存在：编码%s", "FclxzmImportPlugin_0", "taxc-tcret", new Object[0]), fclxNumber));
        }
        JSONObject taxoffice = data.getData().getJSONObject("group");
        Object taxofficeNumber = taxoffice == null ? "" : taxoffice.get("number");
        QFilter QFilter = new QFilter("number", "=", taxofficeNumber);
        // Nothing is loaded when group is absent, so a missing tax office and an unknown number
        // report the same error.
        DynamicObject orgObject = taxoffice == null ? null : BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "id,number,enable", new QFilter[]{QFilter});
        if(orgObject == null) {
            errorMsg(message, String.format(ResManager.loadKDString("税务机关数据不存在,编码%s", "FclxzmImportPlugin_1", "taxc-tcret", new Object[0]), taxofficeNumber));
        } else if(orgObject.get("enable").equals("0")) {
            errorMsg(message, String.format(ResManager.loadKDString("税务机关未启用：编码%s", "FclxzmImportPlugin_2", "taxc-tcret", new Object[0]), taxoffice.get("number")));
        }
        String yzl = data.getData().getString("yzl");
        boolean checkTaxstandard = checkNumeric(yzl, ResManager.loadKDString("预征率", "FclxzmImportPlugin_3", "taxc-tcret", new Object[0]), message);
        // The range check runs only after checkNumeric passes, so new BigDecimal gets digits only;
        // commas are stripped as in checkNumeric. For example "0.05" passes, and "1.5" is rejected
        // as greater than 1.
        if(yzl != null && checkTaxstandard) {
            BigDecimal taxStandard = new BigDecimal(yzl.replaceAll(",", ""));
            if(taxStandard.compareTo(BigDecimal.ZERO) < 0 || taxStandard.compareTo(BigDecimal.ONE) > 0) {
                errorMsg(message, ResManager.loadKDString("预征率输入值要大于等于0且小于等于1", "FclxzmImportPlugin_4", "taxc-tcret", new Object[0]));
            }
        }
    }

    /**
     * Each message ends with a newline, so a row with several problems logs them as separate
     * lines.
     */
    private static void errorMsg(StringBuilder errors, String msg) {
        errors.append(msg).append(tabLine);
    }

    /**
     * A null value counts as valid. Otherwise commas are removed and the text must be an optional
     * sign, digits, at most one dot or digit, then digits; "1,000.5" passes, "abc" and "0.0.1"
     * fail.
     */
    private boolean checkNumeric(String value, String fieldName, StringBuilder message) {
        if (value == null) {
            return true;
        } else {
            value = value.replaceAll(",", "");
            if (!value.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
                errorMsg(message, String.format(ResManager.loadKDString("%s：格式不正确", "FclxzmImportPlugin_5", "taxc-tcret", new Object[0]), fieldName));
                return false;
            } else {
                return true;
            }
        }
    }
}
