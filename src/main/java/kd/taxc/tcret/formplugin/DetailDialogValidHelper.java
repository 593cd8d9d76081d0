/*
 * Checks that the required fields of a form's entry rows are filled. It stops at the first gap and
 * names that row and field in an error notification.
 */
package kd.taxc.tcret.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 明细对话框的校验
 */
public class DetailDialogValidHelper {

    private DetailDialogValidHelper() {
    }

    /**
     * 校验分录每行的必录字段，遇到第一个未录入的字段时在界面提示并返回 false
     */
    public static boolean validMustInput(AbstractFormPlugin plugin, String entryKey, String... fieldKeys) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String fieldKey : fieldKeys) {
                Object value = row.get(fieldKey);
                // Null or blank text counts as missing. Any other type is missing only when null,
                // so a zero amount passes.
                if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
                    // Rows are reported 1-based, so the first row shows as row 1. The field label
                    // falls back to its key when no display name is found.
                    plugin.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("第%1$s行：请填写“%2$s”。", "DetailDialogValidHelper_0", "taxc-tcret"),
                            i + 1, getDisplayName(plugin, fieldKey)));
                    return false;
                }
            }
        }
        return true;
    }

    private static String getDisplayName(AbstractFormPlugin plugin, String fieldKey) {
        IDataEntityProperty property = plugin.getModel().getProperty(fieldKey);
        if (property != null && property.getDisplayName() != null) {
            return property.getDisplayName().getLocaleValue();
        }
        return fieldKey;
    }
}
