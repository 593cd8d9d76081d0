/*
 * Builds the string map of business parameters for a declaration request. It starts from the
 * parent's map and adds, in order: the declare month, the period bounds found across four
 * tax-source entities for the declaration id, an assist-data value valid on the declare month, the
 * relief-policy flags, and the detail-declare flag. Every helper writes into the same map that the
 * caller gets back. A key written here replaces the same key from the parent's map.
 */
package kd.taxc.tcret.business.declare.initparam;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

import org.apache.commons.lang3.StringUtils;

public class TcretCcxwsInitParams extends DefaultInitParams {

    /**
     * These four entities are each queried with the same "sbbid" filter in getMinPeriod, and their
     * rows are pooled before the min and max are taken.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info_tp";
    private static final String FCS_HIRE = "tcret_pbt_fcs_hire_sum_tp";//出租金额
    private static final String FCS_PRICE = "tcret_pbt_fcs_price_sum_tp";
    private static final String FCS_TDS = "tcret_pbt_tds_sum_tp";

    /**
     * Map key whose value is "1" when the looked-up relief policy is "xgmnsr", and "0" otherwise.
     */
    private static final String ISXGM = "isXgm";

    private static final String DECLARE_MONTH = "declaremonth";//申报月

    @Override
    public Map<String,String> buildBizParam(DeclareRequestModel requestModel) {
        // The parent's map is extended in place rather than copied, so parent keys survive unless
        // a helper below writes the same key.
        Map<String,String> param = super.buildBizParam(requestModel);
        // This may be null or empty when the request carries no declare month; getYhsjz then adds
        // nothing.
        String declareMonth = requestModel.getBusinessValue(DECLARE_MONTH);//申报月
        param.put(DECLARE_MONTH,declareMonth);
        //根据报表数据获取最大月和最小月
        getMinPeriod(requestModel.getId(),param);
        //根据申报月获取辅助资料 YHSJZ 的取值
        getYhsjz(declareMonth,param);

        getReliefPolicyType(requestModel,param);

        getDetailDeclare(requestModel,param);
        return param;
    }

    private void getDetailDeclare(DeclareRequestModel requestModel, Map<String,String> param){
        // A value passed in the request wins over the organisation's system parameter. The
        // parameter is read only when the request gives none.
        if(EmptyCheckUtils.isEmpty(requestModel.getBusinessValue("detaildeclare"))){// 申报参数没有传递是否明细申报
            // The Boolean is stored as its text, "true" or "false", so every value in the map
            // stays a String.
            Boolean detaildeclare = TcretSystemParamUtil.getDetailDeclare(requestModel.getOrgId()); // 取系统参数启用明细申报
            param.put("detaildeclare",detaildeclare.toString());
        }else {
            param.put("detaildeclare",requestModel.getBusinessValue("detaildeclare"));// 取申报参数是否明细申报
        }
    }

    /**
     * @Description: 获取减免政策类型
     */
    private void getReliefPolicyType(DeclareRequestModel requestModel, Map<String, String> param) {
        // The policy type is looked up for the organisation over the period start and end, which
        // are parsed from the request's strings.
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()),true);
        // Any result other than exactly "xgmnsr", including null, gives "0".
        if("xgmnsr".equals(reliefPolicyType)) {
            //小规模减免
            param.put(ISXGM,"1");
        }else {
            param.put(ISXGM,"0");
        }
        // 申报参数传递了 isxxwlqy 时，按其覆盖减免政策
        param.put("reliefPolicy",reliefPolicyType);
        // "true" forces "xxwlqy". "false" or "" clears the policy only when the lookup itself
        // returned "xxwlqy". Any other value leaves the looked-up policy. For example, a lookup of
        // "xgmnsr" with "false" keeps reliefPolicy "xgmnsr", and isXgm stays "1" either way.
        if(null!=requestModel.getBusinessValue("isxxwlqy")){
            String isxxwlqy = requestModel.getBusinessValue("isxxwlqy");
            if("true".equals(isxxwlqy)){
                param.put("reliefPolicy","xxwlqy");
            }else if(("false".equals(isxxwlqy)||"".equals(isxxwlqy)) && "xxwlqy".equals(reliefPolicyType)){
                param.put("reliefPolicy","");
            }
        }
    }


    /**
     * @Description: 汇总各税源表的所属期，获取最小/最大所属期及其年月
     */
    private void getMinPeriod(Long sbbid, Map<String,String> param) {
        // One filter on the declaration id is shared by all four queries.
        QFilter sbbidQFilter = new QFilter("sbbid","=",sbbid);

        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "skssqq,skssqz", new QFilter[]{sbbidQFilter});
        List<Date> skssqqList = objects.stream().map(row -> row.getDate("skssqq")).collect(Collectors.toList());
        List<Date> skssqzList = objects.stream().map(row -> row.getDate("skssqz")).collect(Collectors.toList());
        DynamicObjectCollection fcshire = QueryServiceHelper.query(FCS_HIRE, "skssqq,skssqz", new QFilter[]{sbbidQFilter});
        skssqqList.addAll(fcshire.stream().map(row -> row.getDate("skssqq")).collect(Collectors.toList()));
        skssqzList.addAll(fcshire.stream().map(row -> row.getDate("skssqz")).collect(Collectors.toList()));
        DynamicObjectCollection fcsprice = QueryServiceHelper.query(FCS_PRICE, "skssqq,skssqz", new QFilter[]{sbbidQFilter});
        skssqqList.addAll(fcsprice.stream().map(row -> row.getDate("skssqq")).collect(Collectors.toList()));
        skssqzList.addAll(fcsprice.stream().map(row -> row.getDate("skssqz")).collect(Collectors.toList()));
        DynamicObjectCollection fcstds = QueryServiceHelper.query(FCS_TDS, "skssqq,skssqz", new QFilter[]{sbbidQFilter});
        skssqqList.addAll(fcstds.stream().map(row -> row.getDate("skssqq")).collect(Collectors.toList()));
        skssqzList.addAll(fcstds.stream().map(row -> row.getDate("skssqz")).collect(Collectors.toList()));

        // The earliest start date and the latest end date are taken from all pooled rows. When no
        // entity has rows, both month strings are empty.
        String minDate = skssqqList.size() > 0 ? DateUtils.formatMonth(Collections.min(skssqqList)) : "";//最小所属期年月
        String maxdate = skssqzList.size() > 0 ? DateUtils.formatMonth(Collections.max(skssqzList)) : "";//最大所属期年月

        String minskssqq = skssqqList.size() > 0 ? DateUtils.format(Collections.min(skssqqList)) : "";//最小所属期
        String maxskssqz = skssqzList.size() > 0 ? DateUtils.format(Collections.max(skssqzList)) : "";//最大所属期
        String maxyear = "";
        String maxmonth = "";
        String minyear = "";
        String minmonth = "";
        // This assumes the month text has the year in characters 0-3 and a two-digit month in
        // characters 5-6 after a one-character separator. The year and month are cut out by
        // position.
        if (StringUtil.isNotEmpty(maxdate)) {
            maxyear = maxdate.substring(0, 4);
            maxmonth = maxdate.substring(5, 7);
        }
        if (StringUtil.isNotEmpty(minDate)) {
            minyear = minDate.substring(0, 4);
            minmonth = minDate.substring(5, 7);
        }
        // All six keys are written even when empty, so readers of the map see "" rather than a
        // missing key.
        param.put("maxyear", maxyear);
        param.put("maxmonth", maxmonth);
        param.put("minyear", minyear);
        param.put("minmonth", minmonth);
        param.put("minskssqq", minskssqq);
        param.put("maxskssqz", maxskssqz);
    }

    /**
     * @Description: 获取辅助资料 YHSJZ 在申报月所在区间的取值
     */
    private void getYhsjz(String declareMonth,Map<String,String> param){
        // declareMonth is parsed with the full "yyyy-MM-dd" pattern, so a bare year-month string
        // would not match that format.
        if (StringUtils.isNotEmpty(declareMonth)){
            // Selects the "YHSJZ" assist record whose entry row has a start date on or before the
            // declare date and an end date on or after it.
            QFilter qFilter = new QFilter("number", "in", "YHSJZ")
                    .and(new QFilter("entryentity.startdate", "<=", DateUtils.stringToDate(declareMonth, "yyyy-MM-dd")))
                    .and(new QFilter("entryentity.enddate", ">=", DateUtils.stringToDate(declareMonth, "yyyy-MM-dd")));
            DynamicObject assistObj = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1", new QFilter[]{qFilter});
            // With no matching row, "yhsjz" is left out of the map entirely rather than set to "".
            if (assistObj != null) {
                param.put("yhsjz",assistObj.getString("entryentity.fvalue1"));
            }
        }
    }
}
