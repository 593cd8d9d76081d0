/*
 * Looks up enabled rows of the tax-source entity named by TcretTaxSource.HBSAQ for one
 * organization, tax office and period, limited to category numbers 101 and 102. Both query and
 * exists build the same filter set through buildFilters. Query then narrows the matches with
 * HbsUtils.filterPollutionAirWater and loads the remaining ids as full entity objects, while
 * exists only asks whether any row passes the filters.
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
import kd.taxc.tcret.common.utils.HbsUtils;

public class AirWaterSourceProvider implements ISourceProvider {

    private static final String TCRET_HBS_TAX_SOURCE_INFO = TcretTaxSource.HBSAQ.getEntryEntity();


    @Override
    public List<DynamicObject> query(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice, sbbid);
        // This lighter query fetches a few columns for the HbsUtils step; full objects are loaded
        // afterwards by id.
        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_HBS_TAX_SOURCE_INFO, "id,name,month,number,wrwlb.number,swrzl.number,wrwdls,wrwmc.id", filters);
        List<Long> ids = HbsUtils.filterPollutionAirWater(objects);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(TCRET_HBS_TAX_SOURCE_INFO));
        // Copied into an ArrayList, so the caller gets a list it can add to or remove from.
        return new ArrayList<>(Arrays.asList(dynamicObjects));
    }

    @Override
    public boolean exists(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice, sbbid);
        // The HbsUtils step that query applies is skipped here, so the answer covers every row
        // passing the filters.
        return QueryServiceHelper.exists(TCRET_HBS_TAX_SOURCE_INFO, filters);
    }

    private QFilter[] buildFilters(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("enable", QCP.equals, "1");
        QFilter q3 = new QFilter("pfksszgswjg", QCP.equals, taxoffice);
        QFilter q4 = new QFilter("wrwlb.number", QCP.in, Arrays.asList("101", "102"));
        // The month range is half-open: a row whose month equals skssqq is kept, and one whose
        // month equals skssqz is dropped.
        QFilter q5 = new QFilter("month", QCP.large_equals, skssqq).and("month", QCP.less_than, skssqz);
        // Rows with sbbid 0 match alongside rows carrying the given sbbid.
        QFilter q6 = new QFilter("sbbid", QCP.equals, 0L).or("sbbid", QCP.equals, sbbid);
        return new QFilter[]{q1, q2, q3, q4, q5, q6};
    }
}
