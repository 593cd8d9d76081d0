/*
 * Validates a rule before it is saved. A rule whose tax organisation fails the main-data check
 * gets one error and skips the rate check. Otherwise each entry row whose data type is "jsflqs" or
 * "yjjsflqs" and whose vatrate is zero produces a fatal error naming its 1-based row. The static
 * checkVatrate builds the message maps, and the inner validate turns each map's "msg" into an
 * error on the entity.
 */
package kd.taxc.tcret.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 土地增值税预缴计算规则保存前校验
 */
public class TdzzsYjRuleSaveOp extends AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
       
    	e.addValidator(new AbstractValidator() {
    		
    		
			@Override
			public void validate() {
			
				// A tax organisation that fails the main-data check gets one error; the later
				// entities of the batch are still checked.
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObject org = rule.getDynamicObject("org");
                    if (org != null){ // 发现org为空的情况，避免npe
                        TaxResult taxResult = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"));
                        if (!taxResult.isSuccess()) {
                            addErrorMessage(dataEntity,
                                    ResManager
                                            .loadKDString(
                                                    "当前税务组织未审核或不可用，无法执行当前操作。",
                                                    "TdzzsYjRuleSaveOp_0", "taxc-tcret", new Object[0]));
                            // Skipping here means a rule of an unusable organisation never reaches
                            // the rate check, while a rule with no org goes straight to it.
                            continue;
                        }
                    }
                    validate(dataEntity, rule);
                }
		
			}

		
            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                List<Map<String, Object>> errorList = checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                	
                	addFatalErrorMessage(dataEntity,(String) map.get("msg"));
                	   	
                }
            }
            
       
		});
    }
    
    /**
     * Returns an empty list when no row qualifies; each map also carries type and the rule, but
     * the validator reads only msg.
     */
    private static List<Map<String, Object>> checkVatrate(DynamicObject rule ){
    	List<Map<String, Object>> msgList = new ArrayList<>();
    	DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");

		for(int i=0;i<entryentity.size();i++ ) {
		DynamicObject entryRow = entryentity.get(i);
		// Only the two datatype values are checked, and compareTo with ZERO treats 0 and 0.00
		// alike; for example, the entry at index 2 with vatrate 0.00 yields the message for row 3.
		String dataType=entryRow.getString("datatype");
	    //增值税税率为零时进行提示
		if(("jsflqs".equals(dataType) || "yjjsflqs".equals(dataType))
				&& BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate"))==0) {
		   Map<String, Object> map = new HashMap<>();
           map.put("type", "error");
           map.put("rule", rule);
           map.put("msg", String.format(ResManager.loadKDString("第%d行增值税税率需大于0。",
           "TdzzsYjRuleSaveOp_1", "taxc-tcret", new Object[0]), i+1) );
           msgList.add(map);
		   }
		}
		return msgList;
    }
}
