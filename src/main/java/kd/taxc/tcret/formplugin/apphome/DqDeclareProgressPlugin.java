package kd.taxc.tcret.formplugin.apphome;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 本期申报进度
 */
public class DqDeclareProgressPlugin extends AbstractFormPlugin {

   
}
