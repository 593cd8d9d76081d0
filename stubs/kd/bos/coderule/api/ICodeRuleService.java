// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** The code-rule service (from ServiceFactory); numbers as CodeRuleServiceHelper gives them. */
public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
