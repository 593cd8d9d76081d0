/*
 * Edits one air-pollutant record of entity tdm_pollution_air_water, found by the pkmainid custom
 * parameter given when the form is shown. afterCreateNewData loads that record and copies into the
 * form the fields that belong to its templatefrom mode ("1", "2", "4" or "5"). A click on btnok
 * reloads the record, validates the form, copies the same mode-specific fields back, saves,
 * notifies the parent view and closes. propertyChanged keeps the relief code jmxzdmhxmmc in step
 * with three concentration fields while the mode is "1". Some form fields have other names on the
 * record, such as fqfspfl for emissions and ydndz for yjndz.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.common.constant.HbsConstant;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * @Description: 空气污染物
 */
public class HbsFirstTaxAirTCFormPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if ("btnok".equals(key)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object pkmainid = customParams.get("pkmainid");
            // The record is loaded again on each click rather than reused from afterCreateNewData.
            // HbsUtils.setEntryValue writes form values onto it before any check runs, so an early
            // return below leaves those changes unsaved.
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkmainid, "tdm_pollution_air_water");
            //组织信息
            HbsUtils.setEntryValue(this.getModel(), entry);

            // 模板来源
            Object templatefrom = getModel().getValue("templatefrom");
            // 组织id
            long orgId = ((DynamicObject) entry.get("org")).getLong("id");
            DynamicObject jmxzdmhxmmc = (DynamicObject) getModel().getValue("jmxzdmhxmmc");
            // Only relief code number 16064003 triggers the organisation check through
            // HbsUtils.isCxwsjzclcsOrshljjzclcs, and a failed check stops before saving.
            if (jmxzdmhxmmc != null && "16064003".equals(jmxzdmhxmmc.getString("number"))) {
                boolean cxwsjzclcsOrshljjzclcs = HbsUtils.isCxwsjzclcsOrshljjzclcs(orgId);
                if (!cxwsjzclcsOrshljjzclcs) {
                    getView().showErrorNotification(ResManager.loadKDString("请确认当前税务组织是否为城乡污水集中处理场所或生活垃圾集中处理场所，请确认税种卡片信息。", "HbsFirstTaxAirTCFormPlugin_0", "taxc-tcret", new Object[0]));
                    return;
                }
            }
            // 单位税额
            BigDecimal dwse = (BigDecimal) getModel().getValue("dwse");
            // A null unit tax passes, but zero or a negative value fails. For example, dwse 0
            // gives compareTo 0, which is >= 0, so the error shows and nothing is saved.
            if (dwse != null && BigDecimal.ZERO.compareTo(dwse) >= 0) {
                getView().showErrorNotification(ResManager.loadKDString("“单位税额”需要大于0", "HbsFirstTaxAirTCFormPlugin_1", "taxc-tcret", new Object[0]));
                return;
            }
            DynamicObject wrwmc = (DynamicObject) getModel().getValue("wrwmc");
            BigDecimal wrwdlz = (BigDecimal) getModel().getValue("wrwdlz");
            // Unlike dwse, a null value fails here, but only for pollutant numbers 405 and 407;
            // other pollutants skip this check.
            if (("405".equals(wrwmc.get("number")) || "407".equals(wrwmc.get("number"))) && (wrwdlz == null || BigDecimal.ZERO.compareTo(wrwdlz) >= 0)) {
                getView().showErrorNotification(ResManager.loadKDString("“污染当量值”需要大于0", "HbsFirstTaxAirTCFormPlugin_2", "taxc-tcret", new Object[0]));
                return;
            }

            DynamicObject dataEntity = getModel().getDataEntity();
            // The relief-policy check runs over the whole data entity and shows only a tip rather
            // than an error, yet it still blocks the save.
            boolean validate = HbsUtils.checkJmxzdmhxmmc(dataEntity);
            if (!validate) {
                getView().showTipNotification(ResManager.loadKDString("当前浓度值不符合本减免政策要求，请检查。", "HbsFirstTaxAirTCFormPlugin_3", "taxc-tcret", new Object[0]));
                return;
            }
            // Mode 5 stores the characteristic quantity, the discharge coefficient and its unit.
            // Every other mode stores the execution standard and the standard concentration
            // instead.
            if (Objects.equals("5", templatefrom)) {
                // 特征量
                BigDecimal tzl = (BigDecimal) getModel().getValue("tzl");
                // As with dwse, a null tzl or qcpwxs is accepted and written to the record; only
                // values at or below zero stop the save.
                if (tzl != null && BigDecimal.ZERO.compareTo(tzl) >= 0) {
                    getView().showErrorNotification(ResManager.loadKDString("“特征量”需要大于0", "HbsFirstTaxAirTCFormPlugin_4", "taxc-tcret", new Object[0]));
                    return;
                }
                entry.set("tzl", tzl);
                // 排污系数
                BigDecimal qcpwxs = (BigDecimal) getModel().getValue("qcpwxs");
                if (qcpwxs != null && BigDecimal.ZERO.compareTo(qcpwxs) >= 0) {
                    getView().showErrorNotification(ResManager.loadKDString("“排污系数”需要大于0", "HbsFirstTaxAirTCFormPlugin_5", "taxc-tcret", new Object[0]));
                    return;
                }
                entry.set("qcpwxs", qcpwxs);
                entry.set("qcwrwdw", getModel().getValue("qcwrwdw"));
            } else {
                // 执行标准
                entry.set("execstandard", getModel().getValue("execstandard"));
                entry.set("bzndz", getModel().getValue("bzndz"));
            }
            // 1 19年浓度法
            if (Objects.equals("1", templatefrom)) {
                // Form field fqfspfl goes to record field emissions and ydndz goes to yjndz, the
                // reverse of the mapping in afterCreateNewData.
                entry.set("emissions", getModel().getValue("fqfspfl"));
                entry.set("scndz", getModel().getValue("scndz"));
                entry.set("yjndz", getModel().getValue("ydndz"));
                entry.set("zgndz", getModel().getValue("zgndz"));
            }
            // 2 热量法
            else if (Objects.equals("2", templatefrom)) {
                entry.set("wrwdw", getModel().getValue("wrwdw"));
                entry.set("jsjcdw", getModel().getValue("jsjcdw"));
                entry.set("jsjc", getModel().getValue("jsjc"));
                entry.set("syxs", getModel().getValue("syxs"));
                entry.set("cwxs", getModel().getValue("cwxs"));
                entry.set("pwxs", getModel().getValue("pwxs"));
                entry.set("hsz", getModel().getValue("hsz"));
            }
            // 色度
            else if (Objects.equals("4", templatefrom)) {
                // 色度超标倍数
                BigDecimal sdcbbs = (BigDecimal) getModel().getValue("sdcbbs");
                // The pollutant number is read from the loaded record's wrwmc, not the form's. For
                // number 101212302, a missing or non-positive sdcbbs blocks the save; otherwise
                // any sdcbbs, null included, is stored.
                if ("101212302".equals(entry.getDynamicObject("wrwmc").getString("number")) && (sdcbbs == null || sdcbbs.compareTo(BigDecimal.ZERO) <= 0)) {
                    getView().showErrorNotification(ResManager.loadKDString("污染物名称为“色度 时，”“色度超标倍数”需要大于0", "HbsFirstTaxAirTCFormPlugin_6", "taxc-tcret", new Object[0]));
                    return;
                }
                entry.set("emissions", getModel().getValue("fqfspfl"));
                entry.set("sdcbbs", sdcbbs);
            }

            // The record is saved before the parent view is sent its action, and the form closes
            // last.
            SaveServiceHelper.save(new DynamicObject[]{entry});
            getView().sendFormAction(getView().getParentView());
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 仅模板来源为1时自动判断减免性质
        if (!Objects.equals("1", getModel().getValue("templatefrom"))) {
            return;
        }
        if ("zgndz".equals(key) || "bzndz".equals(key) || "ydndz".equals(key)) {
            BigDecimal zgndz = (BigDecimal) getModel().getValue("zgndz");
            BigDecimal bzndz = (BigDecimal) getModel().getValue("bzndz");
            BigDecimal ydndz = (BigDecimal) getModel().getValue("ydndz");
            DynamicObject jmxzdmhxmmc = (DynamicObject) getModel().getValue("jmxzdmhxmmc");
            // If any of the three concentrations is missing or not above zero, neither automatic
            // code can apply. A code already set to 16064006 or 16064007 is then cleared, while
            // any other chosen code is kept.
            if (zgndz == null || bzndz == null || ydndz == null || BigDecimal.ZERO.compareTo(zgndz) >= 0 || BigDecimal.ZERO.compareTo(bzndz) >= 0 || BigDecimal.ZERO.compareTo(ydndz) >= 0) {
                if (jmxzdmhxmmc != null && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
                    getModel().setValue("jmxzdmhxmmc", null);
                }
                return;
            }
            // 16064006 is tested first, so when both HbsUtils predicates hold it is the one
            // chosen.
            if (HbsUtils.isJmzcdm_16064006(zgndz, bzndz, ydndz)) {
                getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006);
                return;
            }
            if (HbsUtils.isJmzcdm_16064007(zgndz, bzndz, ydndz)) {
                getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064007);
                return;
            }
            // When the values are present but match neither rule, only the two automatic codes are
            // cleared, as in the missing-value branch.
            if (jmxzdmhxmmc != null && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
                getModel().setValue("jmxzdmhxmmc", null);
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object pkmainid = customParams.get("pkmainid");
        // Any exception while loading or filling is caught and ignored, so the form opens with
        // only the fields set before the failure.
        try {
            //组织信息
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkmainid, "tdm_pollution_air_water");
            HbsUtils.setModleValue(this.getModel(), entry);
            // Mode 1 loads emissions into fqfspfl and yjndz into ydndz, the reverse of the renames
            // used in click.
            if (Objects.equals("1", entry.get("templatefrom"))) {
                getModel().setValue("fqfspfl", entry.get("emissions"));
                getModel().setValue("scndz", entry.get("scndz"));
                getModel().setValue("ydndz", entry.get("yjndz"));
                getModel().setValue("zgndz", entry.get("zgndz"));
            }
            // 2 热量法
            else if (Objects.equals("2", entry.get("templatefrom"))) {
                // 污染物单位
                getModel().setValue("wrwdw", entry.get("wrwdw"));
                getModel().setValue("jsjcdw", entry.get("jsjcdw"));
                getModel().setValue("jsjc", entry.get("jsjc"));
                getModel().setValue("syxs", entry.get("syxs"));
                getModel().setValue("cwxs", entry.get("cwxs"));
                getModel().setValue("pwxs", entry.get("pwxs"));
                // 含硫量
                getModel().setValue("hsz", entry.get("hsz"));
            }
            // 色度
            else if (Objects.equals("4", entry.get("templatefrom"))) {
                getModel().setValue("fqfspfl", entry.get("emissions"));
                getModel().setValue("sdcbbs", entry.get("sdcbbs"));
            }
            // This test is separate from the chain above, so modes 1, 2 and 4 also take the else
            // branch and receive execstandard and bzndz. The wrwname value loaded into wrwnamexm
            // is not written back by click.
            if (Objects.equals("5", entry.get("templatefrom"))) {
                // 特征量
                getModel().setValue("tzl", entry.get("tzl"));
                // 污染物单位
                getModel().setValue("qcwrwdw", entry.get("qcwrwdw"));
                // 排污系数
                getModel().setValue("qcpwxs", entry.get("qcpwxs"));
                // 排污系数污染物
                getModel().setValue("wrwnamexm", entry.get("wrwname"));
            } else {
                getModel().setValue("execstandard", entry.get("execstandard"));
                getModel().setValue("bzndz", entry.get("bzndz"));
            }
        } catch (Exception e2) {
        }
    }
}
