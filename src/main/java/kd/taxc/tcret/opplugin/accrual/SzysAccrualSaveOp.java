/*
 * Save validation for accrual documents: for each entry row whose tax source has qsxkzt "1", the
 * document's tax period from skssqq to skssqz must lie inside that source's start and end dates.
 * Otherwise a fatal error naming the row seq and the source number is added. Rows without a tax
 * source, or with any other qsxkzt, are not checked.
 */
package kd.taxc.tcret.opplugin.accrual;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验计提明细中税源的税款所属期是否在取水许可证有效期内
 */
public class SzysAccrualSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {

        addValidatorsEventArgs.addValidator(new AbstractValidator() {

            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                for (ExtendedDataEntity dataEntity : dataEntities) {

                    DynamicObject dynamicObject = dataEntity.getDataEntity();

                    Date skssqq = dynamicObject.getDate("skssqq");
                    Date skssqz = dynamicObject.getDate("skssqz");

                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

                    for (DynamicObject object : entryentity) {

                        DynamicObject taxsource = object.getDynamicObject("taxsource");
                        if (taxsource != null) {

                            String qsxkzt = taxsource.getString("qsxkzt");
                            if ("1".equals(qsxkzt)) {

                                Date startdate = taxsource.getDate("startdate");
                                Date enddate = taxsource.getDate("enddate");
                                // Both bounds are inclusive: a period exactly equal to the
                                // licence's start and end passes, while a period starting one day
                                // before startdate or ending one day after enddate fails.
                                if (skssqq.compareTo(startdate) < 0 || skssqz.compareTo(enddate) > 0) {
                                	
                                	// Each offending row adds its own message, so one document can
                                	// collect several errors.
                                	addFatalErrorMessage(dataEntity, 
                                			String.format(ResManager.loadKDString("计提明细第%1$s行，税源编号【%2$s】：税款所属期不在取水许可证有效期内",
                                                    "SzysAccrualSaveOp_0", "taxc-tcret", new Object[0]), object.getString("seq"), taxsource.getString("number"))
                                			);

                                }
                            }
                        }

                    }
                }
            }
        });
    }
}
