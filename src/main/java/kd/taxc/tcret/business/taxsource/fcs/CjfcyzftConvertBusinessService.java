/*
 * Writes a price-based property value adjustment from a source bill (cjfcobj) into the
 * change-entry collection "bgentryentity" of a property tax ledger record (fcsobj), then saves the
 * ledger record. dataPushDown handles one push date and reuses the first change entry in that
 * date's month. dataPushDownByMonth writes one entry per allocation row, each dated at the end of
 * the month before that row's period. A reused entry keeps its bgtype and remark, extended with
 * tags and a marker; a new entry takes its house, equipment and total values from the nearest
 * earlier entry or from the ledger's base values. checkDuplicateData lets callers detect a month
 * clash before a per-month push, and each push appends a readable result to the caller's
 * StringBuilder.
 */
package kd.taxc.tcret.business.taxsource.fcs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Stateless helper: all members are static, and the only shared state is the constant key, length
 * and name tables below.
 */
public class CjfcyzftConvertBusinessService {
	
	/**
	 * Property key of the organisation reference on the bill; it is also the path prefix in ORG +
	 * ".id" when the org id is read for the parameter lookup.
	 */
	public static final String ORG = "org";
	/**
     * 适用当期计税下推
     */
    public static final String CURRENTPERIOD = "currentperiod";

    /**
     * 适用下期计税下推
     */
    public static final String NEXTPERIOD = "nextperiod";
    /**
     * 逐月计税下推
     */
    public static final String MONTHBYMONTH = "monthbymonth";

    /**
     * dataPushDown branches only on CURRENTPERIOD and NEXTPERIOD, so any other key passed there
     * adds no remark marker.
     */
    public static final List<String> OPERATEKEYS = Arrays.asList(CURRENTPERIOD, NEXTPERIOD,MONTHBYMONTH);
    /**
     * Remark length cap in characters; a suffix is appended only if the result stays within it.
     * E.g. a 49-character remark becomes 50 with "；", any further marker would exceed 50, and the
     * stored remark is restored unchanged.
     */
    public static final int REMARKMAXLENGTH = 50;
    /**
     * 名称映射机制
     */
    private static final Map<String, String> OPERATEKEYNAME = new HashMap<String, String>(16) {{
        put(CURRENTPERIOD, ResManager.loadKDString("适用当期计税下推", "CjfcyzftConvertPlugin_19", "taxc-tcret", new Object[0]));
        put(NEXTPERIOD, ResManager.loadKDString("适用下期计税下推", "CjfcyzftConvertPlugin_20", "taxc-tcret", new Object[0]));
        put(MONTHBYMONTH, ResManager.loadKDString("适用逐月计税下推", "CjfcyzftConvertPlugin_21", "taxc-tcret", new Object[0]));
    }};

    /**
     * Returns an empty string for null or unrecognised keys instead of null.
     */
    public static String getOperateNameByKey(String operateKey) {
        return OPERATEKEYNAME.getOrDefault(operateKey, "");
    }
    

	/**
	 * 下推逻辑
	 * @param dynamicObjectCollection
	 * @param convertdate
	 * @param startdate
	 * @param enddate
	 * @param cjfcobj
	 * @param fcsobj
	 * @param showMsg
	 * @param operateType
	 */
	public static void dataPushDown(final DynamicObjectCollection dynamicObjectCollection, Date convertdate, Date startdate, Date enddate, DynamicObject cjfcobj, DynamicObject fcsobj,
			StringBuilder showMsg, String operateType) {

		// Entry to write: either the first existing entry in the push date's month or a newly
		// added one; isNewData stays true only for a new entry and decides the remark below.
		DynamicObject dynamicObject = null;
		boolean isNewData = true;
		
		String bgtype = "";
		String remark = "";
		String successMsg = "";
		
		// Matching compares year and month only, so any entry dated in the same month as
		// convertdate qualifies; the break leaves later same-month entries untouched.
		for (DynamicObject object : dynamicObjectCollection) {
			Date fcsbgdate = (Date) object.get("bgdate");
			if (!DateUtils.format(convertdate, "yyyy-MM").equals(DateUtils.format(fcsbgdate, "yyyy-MM"))) {
				continue;
			}
			dynamicObject = object;
			
			bgtype = dynamicObject.getString("bgtype");
			remark = dynamicObject.getString("remark");
			
			// The trailing comma lets the tag appends below form a comma-separated list; e.g.
			// "fcyz" becomes "fcyz,".
			if(StringUtil.isNotBlank(bgtype) && !bgtype.endsWith(",")) {
				bgtype = bgtype + ",";
			}
			// The "；" separator is added only if it still fits within REMARKMAXLENGTH; a blank
			// remark stays blank.
			if(StringUtil.isNotBlank(remark) && !remark.endsWith("；") && remark.concat("；").length() <= REMARKMAXLENGTH) {
				remark = remark + "；";
			}
			if(CURRENTPERIOD.equals(operateType)) {
				String s = ResManager.loadKDString("适用当期计税下推覆盖", "CjfcyzftConvertPlugin_22", "taxc-tcret", new Object[0]);
				// If the marker would exceed the cap, the remark reverts to the stored value,
				// which also drops the separator just added.
				remark = (remark+s).length() > REMARKMAXLENGTH ? dynamicObject.getString("remark") : remark+s;
			}
			if(NEXTPERIOD.equals(operateType)) {
				String s = ResManager.loadKDString("适用下期计税下推覆盖", "CjfcyzftConvertPlugin_23", "taxc-tcret", new Object[0]);
				remark = (remark+s).length() > REMARKMAXLENGTH ? dynamicObject.getString("remark") : remark+s;
			}
			successMsg = ResManager.loadKDString("元下推覆盖成功。", "CjfcyzftConvertPlugin_18", "taxc-tcret", new Object[0]);
			
			isNewData = false;
			break;
		}
		if (dynamicObject == null) {
			// A new entry starts with both tags and no trailing comma, so the tag checks below
			// find both and add nothing.
			dynamicObject = dynamicObjectCollection.addNew();
			
			bgtype = "fcyz,czfcyz";
			
			// bgdate is set before setHouseValue because the new entry is already in the
			// collection; dated at convertdate, it fails that method's strictly-before filter and
			// cannot become its own value source.
			dynamicObject.set("bgdate", convertdate);
			
			 //获取变更台账原值
	        setHouseValue(fcsobj,dynamicObject,dynamicObjectCollection,convertdate);
	        
			successMsg = ResManager.loadKDString("元下推成功。", "CjfcyzftConvertPlugin_9", "taxc-tcret", new Object[0]);
		}
		
		// These fields overwrite both reused and new entries; the assessed and rental values are
		// taken from the bill's adjusted figures as strings.
		dynamicObject.set("bgdate", convertdate);
		dynamicObject.set("bgassertvalue", cjfcobj.getString("adjustedvalue"));
		dynamicObject.set("bghireassertvalue", cjfcobj.getString("adjustedrentvalue"));
		dynamicObject.set("bgmodifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("bgmodifydate", new Date());
		
		// The "fcyz" tag is matched as a whole comma-separated item, so "czfcyz" does not
		// satisfy it. Neither tag is ever appended twice.
		if(!Arrays.asList(bgtype.split(",")).contains("fcyz")) {
			bgtype = bgtype + "fcyz,";
		}
		if(!bgtype.contains("czfcyz")) {
			bgtype = bgtype + "czfcyz,";
		}
		dynamicObject.set("bgtype", bgtype);
		
		// A new entry's remark becomes just the operation name; for any other operation key a new
		// entry keeps the empty remark.
		if(CURRENTPERIOD.equals(operateType) && isNewData) {
			remark = ResManager.loadKDString("适用当期计税下推", "CjfcyzftConvertPlugin_19", "taxc-tcret", new Object[0]);
		}
		if(NEXTPERIOD.equals(operateType) && isNewData) {
			remark = ResManager.loadKDString("适用下期计税下推", "CjfcyzftConvertPlugin_20", "taxc-tcret", new Object[0]);
		}
		dynamicObject.set("remark", remark);
		
		//设置台账来源
		dynamicObject.set("datasource", "1");
		// Persists the ledger record as a whole; the result message is appended only after this
		// call returns.
		SaveServiceHelper.save(new DynamicObject[] { fcsobj });
		
		 // adjustedcjjzvalue must be non-null, since it is rounded HALF_UP to two decimals for
		 // display; e.g. 1234.565 shows as 1234.57.
		 BigDecimal adjustedcjjzvalue = (BigDecimal)cjfcobj.get("adjustedcjjzvalue");
		 //提示信息msg
		 showMsg.append(cjfcobj.getString("billno")).append("	")
		 	.append(ResManager.loadKDString("组织：", "CjfcyzftConvertPlugin_4", "taxc-tcret",new Object[0]))
		 	.append(cjfcobj.getDynamicObject(ORG).getString("name")).append("	")
		 	.append(ResManager.loadKDString("房产：", "CjfcyzftConvertPlugin_5", "taxc-tcret",new Object[0]))
		 	.append(cjfcobj.getString("name")).append("	")
		 	.append(ResManager.loadKDString("编号：", "CjfcyzftConvertPlugin_6", "taxc-tcret",new Object[0]))
		 	.append(cjfcobj.getDynamicObject("number").getString("number")).append("\n")
		 	.append(ResManager.loadKDString("属期：", "CjfcyzftConvertPlugin_7", "taxc-tcret",new Object[0]))
		 	.append(DateUtils.format(startdate, DateUtils.YYYYMMDD_CHINESE))
		 	.append("-").append(DateUtils.format(enddate, DateUtils.YYYYMMDD_CHINESE)).append("	")
		 	.append(ResManager.loadKDString("调整后从价房产计征原值","CjfcyzftConvertPlugin_8", "taxc-tcret", new Object[0]))
		 	.append(adjustedcjjzvalue.setScale(2,RoundingMode.HALF_UP))
		 	.append(successMsg);
		 showMsg.append("\n");
	}
	
	/**
	 * Builds the same header as the push messages, using the bill's own start and end dates, in a
	 * new builder ending with a tab, so the caller can append the outcome text.
	 */
	public static StringBuilder getComonMsg(DynamicObject cjfcobj) {
		StringBuilder sb = new StringBuilder();
		//提示信息msg
		 sb.append(cjfcobj.getString("billno")).append("	")
		 	.append(ResManager.loadKDString("组织：", "CjfcyzftConvertPlugin_4", "taxc-tcret",new Object[0]))
		 	.append(cjfcobj.getDynamicObject(ORG).getString("name")).append("	")
		 	.append(ResManager.loadKDString("房产：", "CjfcyzftConvertPlugin_5", "taxc-tcret",new Object[0]))
		 	.append(cjfcobj.getString("name")).append("	")
		 	.append(ResManager.loadKDString("编号：", "CjfcyzftConvertPlugin_6", "taxc-tcret",new Object[0]))
		 	.append(cjfcobj.getDynamicObject("number").getString("number")).append("\n")
		 	.append(ResManager.loadKDString("属期：", "CjfcyzftConvertPlugin_7", "taxc-tcret",new Object[0]))
		 	.append(DateUtils.format(cjfcobj.getDate("startdate"), DateUtils.YYYYMMDD_CHINESE))
		 	.append("-").append(DateUtils.format(cjfcobj.getDate("enddate"), DateUtils.YYYYMMDD_CHINESE)).append("	");
		 return sb;
	}
	
	/**
	 * 校验台账是否存在重复属期数据
	 * @param fcsobj
	 * @param cjfcobj
	 */
	public static boolean checkDuplicateData(DynamicObject fcsobj, DynamicObject cjfcobj) {
		
		DynamicObjectCollection dynamicObjectCollection = fcsobj.getDynamicObjectCollection("bgentryentity");//变更信息分录
		DynamicObjectCollection cjmjftCollection = cjfcobj.getDynamicObjectCollection("entryentity");//从价房产租金分摊
		
		// A missing collection counts as no clash and returns true.
		if(dynamicObjectCollection == null || cjmjftCollection == null) {
			return true;
		}
		
		// Each allocation row maps to the month before its period, the same month
		// dataPushDownByMonth writes; e.g. a March row is checked against change entries dated
		// anywhere in February.
		for (DynamicObject obj : cjmjftCollection) {
			Date period = obj.getDate("period");
			Date lastMonthDate = DateUtils.addMonth(period, -1);
			
			String lastMonth = DateUtils.formatMonth(lastMonthDate);
			
			//变更产权台账信息变更信息分录，查找是否存在相同逐月数据(如果存在重复属期的数据，则终止下推操作)
        	DynamicObject dynamicObject = null;
        	if(dynamicObjectCollection != null) {
        		dynamicObject = dynamicObjectCollection.stream()
                        .filter(e -> DateUtils.formatMonth(e.getDate("bgdate")).equals(lastMonth))
                        .findFirst()
                        .orElse(null);
        		// The first clash ends the scan with false, so true means no row's previous month
        		// already has an entry.
        		if(dynamicObject != null) {
        			return false;
        		}
        	}
		}
		return true;
	}
	
	/**
	 * 逐月下推
	 * @param fcsobj
	 * @param cjfcobj
	 * @param showMsg
	 * @param updateData 更新数据
	 * @param updateDataList
	 */
	 public static StringBuilder dataPushDownByMonth(DynamicObject fcsobj,DynamicObject cjfcobj, StringBuilder showMsg, boolean updateData, List<DynamicObject> updateDataList) {

        // The bill's start and end dates appear only in the duplicate-failure message; entry dates
        // come from each allocation row.
        Date startdate = (Date)cjfcobj.get("startdate");
        Date enddate = (Date)cjfcobj.get("enddate");
        //提示信息msg
        showMsg.append(cjfcobj.getString("billno")).append("	")
        	.append(ResManager.loadKDString("组织：", "CjfcyzftConvertPlugin_4", "taxc-tcret",new Object[0]))
        	.append(cjfcobj.getDynamicObject(ORG).getString("name")).append("	")
        	.append(ResManager.loadKDString("房产：", "CjfcyzftConvertPlugin_5", "taxc-tcret",new Object[0]))
        	.append(cjfcobj.getString("name")).append("	")
        	.append(ResManager.loadKDString("编号：", "CjfcyzftConvertPlugin_6", "taxc-tcret",new Object[0]))
        	.append(cjfcobj.getDynamicObject("number").getString("number")).append("\n");
        
        DynamicObjectCollection cjmjftCollection = cjfcobj.getDynamicObjectCollection("entryentity");//从价房产租金分摊
        DynamicObjectCollection dynamicObjectCollection = fcsobj.getDynamicObjectCollection("bgentryentity");//变更信息分录
        // Returns null here after the header has already been appended to showMsg, and nothing is
        // saved.
        if(cjmjftCollection == null) {
            return null;
        }
        List<DynamicObject> currentDataList = new ArrayList<>(16);
        boolean isNewData = true;
        // Rows are processed in collection order. Entries added for earlier rows are visible to
        // later rows, both in the month lookup and as value sources.
        for (DynamicObject obj : cjmjftCollection) {
        	
            Date period = obj.getDate("period");
            Date lastMonthDate = DateUtils.addMonth(period, -1);
            String lastMonth = DateUtils.formatMonth(lastMonthDate);
            BigDecimal cjjzassertvalue = obj.getBigDecimal("cjjzassertvalue");
            
            //变更产权台账信息变更信息分录，查找是否存在相同逐月数据(如果存在重复属期的数据，则终止下推操作)
        	DynamicObject dynamicObject = null;
        	// collectionSize is read before this row's addNew, so it counts entries added by
        	// earlier rows but not this row's own.
        	int collectionSize = 0;
            String bgtype = "",remark = "",successMsg = "";
            //变更信息分录存在数据
            if(dynamicObjectCollection != null) {
            	collectionSize = dynamicObjectCollection.size();
            	dynamicObject = dynamicObjectCollection.stream()
                        .filter(e -> DateUtils.formatMonth(e.getDate("bgdate")).equals(lastMonth))
                        .findFirst()
                        .orElse(null);
        		if(dynamicObject != null) {
        			currentDataList.add(dynamicObject);
                    //存在重复属期数据
                    isNewData = false;
                    //不执行更新操作，为重复属期则终止
                    if(!updateData) {
                    	// Without updateData the first clash aborts with a failure line. This
                    	// skips the save at the end, so entries already added or changed in memory
                    	// for earlier rows are not saved by this call.
                    	return showMsg
                    			.append(ResManager.loadKDString("属期：", "CjfcyzftConvertPlugin_7", "taxc-tcret",new Object[0]))
                            	.append(DateUtils.format(startdate, DateUtils.YYYYMMDD_CHINESE)).append("-")
                            	.append(DateUtils.format(enddate, DateUtils.YYYYMMDD_CHINESE)).append("	")
                            	.append(ResManager.loadKDString("与房产税源变更台账存在重复属期的数据", "CjfcyzftConvertPlugin_13", "taxc-tcret", new Object[0]))
                    			.append("，")
                    			.append(ResManager.loadKDString("下推失败。", "CjfcyzftConvertPlugin_16", "taxc-tcret", new Object[0]))
                    			.append("\n");
                    }
                    
                    bgtype = dynamicObject.getString("bgtype");
                    remark = dynamicObject.getString("remark");
                    
                    if(StringUtil.isNotBlank(bgtype) && !bgtype.endsWith(",")) {
        				bgtype = bgtype + ",";
        			}
                    if(StringUtil.isNotBlank(remark) && !remark.endsWith("；") && remark.concat("；").length() <= REMARKMAXLENGTH) {
        				remark = remark + "；";
        			}
                    String s = ResManager.loadKDString("适用逐月计税下推覆盖", "CjfcyzftConvertPlugin_24", "taxc-tcret", new Object[0]);
                    // The month-by-month overwrite marker is added only if it fits; otherwise the
                    // stored remark is restored, also dropping the separator.
                    if((remark + s).length() <= REMARKMAXLENGTH) {
                    	remark = remark + s;
                    }else {
                    	remark = dynamicObject.getString("remark");
                    }
                    successMsg = ResManager.loadKDString("元下推覆盖成功。", "CjfcyzftConvertPlugin_18", "taxc-tcret", new Object[0]);
        		}
            }
            
            if(dynamicObject == null) {
            	dynamicObject = dynamicObjectCollection.addNew();
                
            	String	s = ResManager.loadKDString("适用逐月计税下推", "CjfcyzftConvertPlugin_21", "taxc-tcret", new Object[0]);
                // remark is still empty on this path, so a new entry's remark is just the marker.
                remark = remark + s;
                
                // The ledger's base values are the fallback when no earlier entry is found.
                Object bghousevalue = fcsobj.get("housevalue");
                Object bgequipmentvalue = fcsobj.get("equipmentvalue");
                Object bgvalue = fcsobj.get("value");
                
                DynamicObject newDynamicObject = null;
                String nearstOneDate = "";
                // Picks the entry whose bgdate month is the latest not after lastMonth, comparing
                // formatted month strings; with equal months the later entry in the collection
                // wins because of >=. E.g. with entries in January and April and lastMonth
                // February, the January entry supplies the values.
                if(collectionSize > 0) {
					for (DynamicObject obj1 : dynamicObjectCollection) {
					    // Entries without a bgdate are skipped, including the one just added for
					    // this row.
					    if(obj1.getDate("bgdate") == null) {
					        continue;
					    }
					    String currentDate = DateUtils.formatMonth(obj1.getDate("bgdate"));
					    //离当前月份最近的期间
					    if(currentDate.compareTo(lastMonth) <= 0) {
					        if(StringUtil.isBlank(nearstOneDate)){
					            newDynamicObject = obj1;
					            nearstOneDate = currentDate;
					        }else{
					            if(currentDate.compareTo(nearstOneDate)>=0){
					                newDynamicObject = obj1;
					                nearstOneDate = currentDate;
					            }
					        }
					    }
					}
                }
                
                if(newDynamicObject!=null){
                    bghousevalue = newDynamicObject.get("bghousevalue");
                    bgequipmentvalue = newDynamicObject.get("bgequipmentvalue");
                    bgvalue = newDynamicObject.get("bgvalue");
                }
                
                dynamicObject.set("bghousevalue", bghousevalue);
                dynamicObject.set("bgequipmentvalue", bgequipmentvalue);
                dynamicObject.set("bgvalue", bgvalue);
                successMsg = ResManager.loadKDString("元下推成功。", "CjfcyzftConvertPlugin_9", "taxc-tcret", new Object[0]);
            }
            
            
            // Dated at the last day of the month before the period, so a reused entry dated
            // mid-month moves to month end.
            dynamicObject.set("bgdate", DateUtils.getLastDateOfMonth(lastMonthDate));
            
            // A new entry's bgtype is empty, so both tags are appended, giving "fcyz,czfcyz," with
            // a trailing comma.
            if(!Arrays.asList(bgtype.split(",")).contains("fcyz")) {
    			bgtype = bgtype + "fcyz,";
    		}
    		if(!bgtype.contains("czfcyz")) {
    			bgtype = bgtype + "czfcyz,";
    		}
            dynamicObject.set("bgtype", bgtype);
            
            dynamicObject.set("bgassertvalue", obj.get("assertvalue"));
            // Rental portion is the total assessed value minus the price-based value; e.g. 1000
            // minus 600 gives 400. Both must be non-null.
            dynamicObject.set("bghireassertvalue", obj.getBigDecimal("assertvalue").subtract(cjjzassertvalue));
            
            dynamicObject.set("remark", remark);
            dynamicObject.set("bgmodifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("bgmodifydate", new Date());
            //设置台账来源
            dynamicObject.set("datasource", "1");
            
            
            // Rounding here affects only the message, since the entry values are already set.
            cjjzassertvalue = cjjzassertvalue.setScale(2, BigDecimal.ROUND_HALF_UP);
            showMsg
                    .append(ResManager.loadKDString("期间：", "CjfcyzftConvertPlugin_25", "taxc-tcret", new Object[0]))
                    .append(DateUtils.formatMonth(period))
                    .append(ResManager.loadKDString("调整后从价计征房产原值", "CjfcyzftConvertPlugin_26", "taxc-tcret", new Object[0]))
                    .append(cjjzassertvalue)
                    .append(successMsg)
                    .append("\n");
        }
        //保存变更信息分录
        SaveServiceHelper.save(new DynamicObject[] { fcsobj });
        // Returns the builder that was passed in, with one line per period appended after the
        // save.
        return showMsg;
    }

	 /**
	  * 获取变更原值
	  * @param fcsDynamicObject 产权台账基础信息
	  * @param bgentity 变更信息实体
	  * @param bgentryentity 变更信息分录
	  * @param converdate 下推日期
	  */
	  private static void setHouseValue(DynamicObject fcsDynamicObject, DynamicObject bgentity, DynamicObjectCollection bgentryentity,Date converdate) {

			// Acts only when the ledger record is present and the org's "assertvalueform"
			// application parameter is true; otherwise the new entry's three value fields are left
			// unset.
			if (fcsDynamicObject != null) {
				Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret","assertvalueform", fcsDynamicObject.getLong(ORG + ".id"));
			        	if(assertvalueform){
				            // The source is the entry with the latest bgdate strictly before
				            // converdate, found by filtering and sorting the dates in descending
				            // order.
				            if(!bgentryentity.isEmpty()){
					//过滤小于下推日期的数据并排序取最新的一条作为变更原值
					List<DynamicObject> modifytimeList = bgentryentity.stream().filter(s ->s.getDate("bgdate").before(converdate)).sorted(
						 Comparator.comparing((DynamicObject s)-> s.getDate("bgdate")).reversed())
						.collect(Collectors.toList());
					// With no earlier entry, or with an empty collection, the ledger's base house,
					// equipment and total values are copied instead.
					if(modifytimeList.size()>0){
						bgentity.set("bghousevalue",modifytimeList.get(0).getBigDecimal("bghousevalue"));//变更房产原值
						bgentity.set("bgequipmentvalue",modifytimeList.get(0).getBigDecimal("bgequipmentvalue"));//变更设备原值
						bgentity.set("bgvalue",modifytimeList.get(0).getBigDecimal("bgvalue"));//变更合计原值
					}else{
						bgentity.set("bghousevalue", fcsDynamicObject.getBigDecimal("housevalue"));//房产原值
		        	        bgentity.set("bgequipmentvalue", fcsDynamicObject.getBigDecimal("equipmentvalue"));//设备原值
		        	        bgentity.set("bgvalue", fcsDynamicObject.getBigDecimal("value"));//合计原值
					}
				    }else{ 
					    bgentity.set("bghousevalue", fcsDynamicObject.getBigDecimal("housevalue"));//房产原值
                        		    bgentity.set("bgequipmentvalue", fcsDynamicObject.getBigDecimal("equipmentvalue"));//设备原值
                        		    bgentity.set("bgvalue", fcsDynamicObject.getBigDecimal("value"));//合计原值
				    }   
			        }
			}
		 }  
}
