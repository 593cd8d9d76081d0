/*
 * Checks an accrual request and fills in the fields later steps need, throwing KDBizException with
 * a localized message at the first failed check. The order matters: the category must resolve
 * before the tax type is known, the tax type is needed to find the plan, and the plan's cycle sets
 * the expected period. On success the DTO carries taxType, templateType, accrualPlan and
 * accountOrgId, and no draft exists yet for that org, template and period.
 */
package kd.taxc.tcret.business.accrual;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

public class AccrualRequestValidator {
    public static void validateAndSetDefault(AccrualCalcDto accrualCalcDto) {
        /**
         * 基本参数校验
         */
        if (EmptyCheckUtils.isEmpty(accrualCalcDto.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空", "AccrualRequestValidator_0", "taxc-tcret"));
        }
        //根据计提日期，判断计提所属期
        //【1】计提日期判空
        if (EmptyCheckUtils.isEmpty(accrualCalcDto.getAccrualDate())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，accrualDate为空", "AccrualRequestValidator_1", "taxc-tcret"));
        }
        //计提类型检查
        AccrualListEnum accrualListEnum = AccrualListEnum.valueOfCateGory(accrualCalcDto.getCategory());
        if (EmptyCheckUtils.isEmpty(accrualListEnum)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请求参数错误，category为空或不支持：【%s】", "AccrualRequestValidator_2", "taxc-tcret"), accrualCalcDto.getCategory()));
        }
        //税种基础资料id
        Long taxType = accrualListEnum.getBaseTaxId();
        //设置通用字段
        accrualCalcDto.setTaxType(taxType);
        // The category itself becomes the template type, which is used below to look up an
        // existing draft.
        accrualCalcDto.setTemplateType(accrualCalcDto.getCategory());

        // The plan lookup uses the period already in the DTO, so the caller must set skssqq and
        // skssqz; they are compared against the accrual date only afterwards.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Lists.newArrayList(accrualCalcDto.getOrgId()),
                taxType,
                AccrualConstant.TAXSYSTEM_CHINA,
                accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz()).getData();

        // Only the first returned plan is considered, both for the enable check and for the plan
        // id and cycle read below.
        if (dynamicObjectCollection.size() == 0 || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")) {
            throw new KDBizException(ResManager.loadKDString("当前组织无可用计提方案。", "AccrualRequestValidator_3", "taxc-tcret"));
        }
        //校验：取出计提方案，看计提所属期跟计提日期是否一致，如是月计提则日期跟随计提日期，跟计提日期不在同一个月则不予计提；不一致给提示如果是季计提则判断计提日期所属季度和计提方案所属季
        accrualCalcDto.setAccrualPlan(dynamicObjectCollection.get(0).getLong("ruleentity.rule"));
        String cycle = dynamicObjectCollection.get(0).getString("ruleentity.rule.cycle");


        /**
         * 根据组织id，取系统参数，跨税期参与计提计算还是不参与
         */
        Boolean parameter = TcretSystemParamUtil.getInTaxPeriodJT(accrualCalcDto.getOrgId());
        // The expected period comes from the accrual date, the plan cycle and the org's
        // cross-period parameter; an empty result means no period fits.
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(accrualCalcDto.getAccrualDate(), cycle, parameter);

        if (EmptyCheckUtils.isEmpty(skssqzMap)) {
            throw new KDBizException(ResManager.loadKDString("该月份不能生成对应计提方案数据", "AccrualRequestValidator_4", "taxc-tcret"));
        }
        Date skssqq = accrualCalcDto.getSkssqq();
        Date skssqz = accrualCalcDto.getSkssqz();

        // Dates are compared as formatted strings rather than Date objects, and both the start and
        // the end must match.
        if (!Objects.equals(DateUtils.format(skssqq), DateUtils.format(skssqzMap.get("skssqq"))) || !Objects.equals(DateUtils.format(skssqz), DateUtils.format(skssqzMap.get("skssqz")))) {
            throw new KDBizException(ResManager.loadKDString("计提方案对应的计提周期与计提属期不符，无法生成计提底稿", "AccrualRequestValidator_5", "taxc-tcret"));
        }

        //获取核算组织，设置accountOrgId
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(accrualCalcDto.getOrgId()), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz());
        // If the org has no take relation for the period, the org itself is used as the accounting
        // org; otherwise the first related org is taken.
        accrualCalcDto.setAccountOrgId(EmptyCheckUtils.isNotEmpty(orgRelations) ? orgRelations.get(0) : accrualCalcDto.getOrgId());
        //查询对应计提底稿，如果底稿已经存在，则报错
        DynamicObject accrual = AccrualServiceHelper.queryAccrual(accrualCalcDto.getOrgId(), accrualCalcDto.getTemplateType(), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz());
        // A draft that already exists for the same org, template type and period blocks creating a
        // second one.
        if (accrual != null) {
            throw new KDBizException(ResManager.loadKDString("计提底稿数据已存在", "AccrualRequestValidator_6", "taxc-tcret"));
        }

    }
}
