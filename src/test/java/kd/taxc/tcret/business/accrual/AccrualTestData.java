package kd.taxc.tcret.business.accrual;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;

/** Seeds of the accrual tests: orgs with a provision share plan, and the accrual framework's calls. */
public final class AccrualTestData {

    private AccrualTestData() {
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    /** A tax org whose share plan has one enabled rule of the cycle for the tax category. */
    public static long orgWithPlan(String number, Long taxCategory, String cycle) {
        long org = save("bos_org", "number", number, "name", number).getLong("id");
        // The rule is enabled ("1"). Use plan directly to seed a disabled one.
        plan(org, taxCategory, cycle, "1");
        return org;
    }

    public static long plan(long org, Long taxCategory, String cycle, String enable) {
        // Not provisioned by dimension, so the dimension list is empty.
        long rule = save("itp_proviston_plan", "enable", enable, "cycle", cycle, "isdimprovision", false,
                "provisiondimension", "").getLong("id");
        DynamicObject plan = create("itp_proviston_shareplan", "taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        DynamicObject ruleRow = plan.getDynamicObjectCollection("ruleentity").addNew();
        ruleRow.set("taxcategory", taxCategory);
        ruleRow.set("rule", rule);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{plan});
        return rule;
    }

    /** An unsaved draft header as the builder makes it, for a calculator to fill. */
    public static DynamicObject draft(String entity, long org, Long taxtype, String skssqq, String skssqz) {
        // The org is set as the loaded bos_org object, not as its id.
        return create(entity, "org", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(org, "bos_org"),
                "taxtype", taxtype, "skssqq", date(skssqq), "skssqz", date(skssqz));
    }

    /** As the accrual framework runs a request: dto, validation with defaults, generation. */
    public static void generate(String category, Long org, String accrualDate, String skssqq, String skssqz) {
        AccrualRequest request = new AccrualRequest();
        request.setCategory(category);
        // A null org or date stays null, so the validator sees the value as missing.
        request.setOrgId(org == null ? null : String.valueOf(org));
        request.setAccrualDate(accrualDate == null ? null : date(accrualDate));
        request.setSkssqq(date(skssqq));
        request.setSkssqz(date(skssqz));
        // Same order as the framework: building, then validation with defaults, then generation.
        // Leaving validation out would skip the refusals under test.
        AccrualCalcDto dto = AccrualServiceHelper.buildAccrualCalcDto(request);
        AccrualRequestValidator.validateAndSetDefault(dto);
        AccrualServiceHelper.generate(dto);
    }
}
