/*
 * Links each stamp-duty pre-collection item to a VAT prepayment type and to that type's row in the
 * prepayment table. The item-to-type lookup returns a list, while the two type-based lookups
 * return a single value or null.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 印花税预征项目与增值税预缴类型的对应
 * <p>
 * item：印花税税目映射（tcret_taxitem_mapping.entryentity.precollectitem）中的预征项目；
 * type：增值税预缴项目台账（tcvat_project_account.prepaytype）中的预缴类型；
 * rowkey：增值税预缴税款表明细（tcvat_prepay.ewblxh）中该类型所在行。
 */
public enum YhsPrepayTypeEnum {

    /**
     * 建筑服务预缴 - 建筑安装工程承包合同（01005）
     */
    JZFW("jzaz", "jzfw", "1"),

    /**
     * 销售不动产预缴 - 产权转移书据（02001）
     */
    XSBDC("cqzy", "xsbdc", "2"),

    /**
     * 出租不动产预缴 - 租赁合同（01008）
     */
    CZBDC("zl", "czbdc", "3");

    private final String item;
    private final String type;
    private final String rowkey;

    YhsPrepayTypeEnum(String item, String type, String rowkey) {
        this.item = item;
        this.type = type;
        this.rowkey = rowkey;
    }

    /**
     * Shared by getRowkeyByType and getItemByType. Matching is exact, and a null type matches
     * nothing.
     */
    private static YhsPrepayTypeEnum valueOfType(String type) {
        for (YhsPrepayTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 预征项目对应的预缴类型
     */
    public static List<String> getTypeByItem(String item) {
        // The result is an empty list, never null, when no constant has the item. The capacity of
        // 2 is only a size hint; each current item matches exactly one type.
        List<String> types = new ArrayList<>(2);
        for (YhsPrepayTypeEnum value : values()) {
            if (value.item.equals(item)) {
                types.add(value.type);
            }
        }
        return types;
    }

    /**
     * 预缴类型在预缴税款表明细中的行号，未知类型返回 null
     */
    public static String getRowkeyByType(String type) {
        YhsPrepayTypeEnum value = valueOfType(type);
        return value == null ? null : value.rowkey;
    }

    /**
     * 预缴类型对应的预征项目，未知类型返回 null
     */
    public static String getItemByType(String type) {
        YhsPrepayTypeEnum value = valueOfType(type);
        return value == null ? null : value.item;
    }
}
