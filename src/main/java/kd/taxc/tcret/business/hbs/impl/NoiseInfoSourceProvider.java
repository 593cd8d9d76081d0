/*
 * Finds enabled rows of the entity named by TcretTaxSource.HBSZSAQ for one organization, tax
 * authority and period, and returns them as fully loaded objects. Query and exists share
 * buildFilters, so both apply the same conditions. Unlike the other providers, this one has no
 * category-number condition, and it matches the tax office on the taxauthority field.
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

public class NoiseInfoSourceProvider implements ISourceProvider {
    @Override
    public List<DynamicObject> query(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice, sbbid);
        List<Long> idList = new ArrayList<>();
        DynamicObjectCollection objects = QueryServiceHelper.query(TcretTaxSource.HBSZSAQ.getEntryEntity(), "id", filters);
        // Only the ids of the query rows are kept; they drive the full load below.
        objects.forEach(o -> idList.add(o.getLong("id")));
        DynamicObject[] loadDatas = BusinessDataServiceHelper.load(idList.toArray(new Long[idList.size()]), EntityMetadataCache.getDataEntityType(TcretTaxSource.HBSZSAQ.getEntryEntity()));
        // Arrays.asList gives a fixed-size list, so callers can replace elements but cannot add or
        // remove them.
        return Arrays.asList(loadDatas);
    }

    @Override
    public boolean exists(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice, sbbid);
        return QueryServiceHelper.exists(TcretTaxSource.HBSZSAQ.getEntryEntity(), filters);
    }


    private QFilter[] buildFilters(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("enable", QCP.equals, "1");
        QFilter q3 = new QFilter("taxauthority", QCP.equals, taxoffice);
        // Months from skssqq inclusive up to skssqz exclusive are matched.
        QFilter q5 = new QFilter("month", QCP.large_equals, skssqq).and("month", QCP.less_than, skssqz);
        // Either unassigned rows (sbbid 0) or rows already bound to this sbbid are accepted.
        QFilter q6 = new QFilter("sbbid", QCP.equals, 0L).or("sbbid", QCP.equals, sbbid);
        return new QFilter[]{q1, q2, q3, q5, q6};
    }

}
