/*
 * Collects, as interface constants, the field keys, entity identifiers and a toolbar key that the
 * environmental protection tax base data plugins share.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * @Description: 环保税主表字段
 */
public interface PollutionBaseDataConstant {
    String WRWLB = "wrwlb";
    String SWRWZL = "swrwzl";
    String WRWMC = "wrwmc";
    String WRWPFLJSFF = "wrwpfljsff";
    String SCJYSZX = "scjyszx";
    String PWXKZNUM = "pwxkznum";
    String PFKSSZGSWJG = "pfksszgswjg";
    String ORG = "org";
    String STARTDATE = "startdate";
    String ENDDATE = "enddate";
    String HYGCPFWRWMC = "hygcpfwrwmc";
    String QTGTFW = "qtgtfw";
    String CPWXSDWRWMC = "cpwxsdwrwmc";
    String CYCSDWRWMC = "cycsdwrwmc";
    String ZSZM = "zszm";
    String BZNDZ = "bzndz";
    String MARK = "mark";
    String NUMBER = "number";
    String WRWNAME = "wrwname";
    String JINGDU = "jingdu";
    String JINGDUFEN = "jingdufen";
    String JINGDUMIAO = "jingdumiao";
    String WEIDU = "weidu";
    String WEIDUFEN = "weidufen";
    String WEIDUMIAO = "weidumiao";
    String BAR_SAVE = "bar_save";
    String BILL_ENTRY_NAME = "tdm_pollution_basedata";
    String WRWMC_BILL_NAME = "tpo_hbs_bizdefen_tree";
    String JSFF_BILL_NAME = "tpo_hbs_bizdef_entry";
    /**
     * Holds seven of the field keys above in a fixed order. As an interface field it is one
     * mutable ArrayList shared by every class that reads it, so any change made to it is seen
     * everywhere.
     */
    List<String> pops = Lists.newArrayList(ORG,WRWLB,SWRWZL,WRWMC,WRWPFLJSFF,PWXKZNUM,ZSZM);

}
