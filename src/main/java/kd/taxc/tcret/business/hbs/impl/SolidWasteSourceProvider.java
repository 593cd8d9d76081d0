/*
 * Returns enabled rows of the entity named by TcretTaxSource.HBSGTAQ whose category number is 104,
 * for one organization, tax office and period. Query selects matching ids and then loads them as
 * full entity objects. Exists reuses the same buildFilters conditions to check whether any row
 * matches.
 */
package kd.taxc.tcret.business.hbs.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcret.business.hbs.ISourceProvider;
import kd.taxc.tcret.common.enums.TcretTaxSource;

public class SolidWasteSourceProvider implements ISourceProvider {

    private static final String TCRET_HBS_SOLID_WASTE_INFO = TcretTaxSource.HBSGTAQ.getEntryEntity();
    /**
     * The single category number accepted by buildFilters.
     */
    private static final String SOLID_WRWLB_NUMBER = "104";

    @Override
    public List<DynamicObject> query(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice, sbbid);
        // Several columns are requested, but only id is read from the result.
        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_HBS_SOLID_WASTE_INFO, "id,name,month,wrwlb.number,wrwmc.id", filters);
        List<Long> idList = new ArrayList<>();
        objects.forEach(o -> idList.add(o.getLong("id")));
        DynamicObject[] loadDatas = BusinessDataServiceHelper.load(idList.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(TCRET_HBS_SOLID_WASTE_INFO));
        // The list returned here has a fixed size, so callers cannot add to it or remove from it.
        return Arrays.asList(loadDatas);
    }

    @Override
    public boolean exists(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice, sbbid);
        return QueryServiceHelper.exists(TCRET_HBS_SOLID_WASTE_INFO, filters);
    }


    private QFilter[] buildFilters(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("enable", QCP.equals, "1");
        QFilter q3 = new QFilter("pfksszgswjg", QCP.equals, taxoffice);
        QFilter q4 = new QFilter("wrwlb.number", QCP.equals, SOLID_WRWLB_NUMBER);
        // The lower bound skssqq is inclusive and the upper bound skssqz is exclusive.
        QFilter q5 = new QFilter("month", QCP.large_equals, skssqq).and("month", QCP.less_than, skssqz);
        // Both rows with sbbid 0 and rows already carrying the given sbbid are returned.
        QFilter q6 = new QFilter("sbbid", QCP.equals, 0L).or("sbbid", QCP.equals, sbbid);
        return new QFilter[]{q1, q2, q3, q4, q5, q6};
    }
}
