/*
 * Checks a TPA in two stages. Basic checks report a missing data schema or missing TPA data as
 * error records. Only when both are present is the data validated against the schema through
 * pub.schema:validate, with that service's errors reshaped into severity, location and errMsg
 * records. A null result means no errors were found.
 */
package com.wm.app.tn.tpa;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.Vector;

public class TPAValidator {

    /**
     * The TPA to be validated.
     */
    private TPA tpa;


    /**
     * Create a new TPAValidator instance.
     */
    public TPAValidator(TPA tpa) {
        this.tpa = tpa;
    }


    /**
     * Validates the TPA.
     */
    public IData[] validate() {
        IData[] errs = basicValidation();
        
        // Schema validation runs only after the basic checks pass, since it passes both the schema
        // and the data to the validation service.
        if (errs == null)
            errs = schemaValidation();
        return errs;
    }


    /**
     * Perform basic validation on the TPA.  This method checks that
     * non-null values are given to the data schema and the TPA data.
     */
    protected IData[] basicValidation() {
        Vector<IData> v = new Vector<IData>();
        IData data;
        TPAException e;

        String dataSchema = tpa.getDataSchema();
        if (dataSchema == null) {
            e = new TPAException(
                    SystemLog2.clientFormat(3, 6004),
                    "TPA/dataSchema",
                    SystemLog2.clientFormat(3, 6028));
            v.addElement(e.getIData());
        }

        data = tpa.getTPAData();
        if (data == null) {
            e = new TPAException(
                    SystemLog2.clientFormat(3, 6004),
                    "TPA/tpaData", SystemLog2.clientFormat(3, 6029));
            v.addElement(e.getIData());
        }

        // Return null if no errors occurred.
        if (v.size() == 0)
            return null;
        
        // The collected errors are copied into an array sized to the number found, which is either
        // one or two.
        IData[] errs = new IData[v.size()];
        v.copyInto(errs);
        return errs;
    }


    /**
     * Validate the TPA data against the agreement's data schema using
     * pub.schema:validate.
     */
    protected IData[] schemaValidation() {
        IData in = IDataFactory.create();
        IDataCursor c = in.getCursor();
        c.insertAfter("object", tpa.getTPAData());
        c.insertAfter("conformsTo", tpa.getDataSchema());
        try {
            Service.doInvoke(NSName.create("pub.schema:validate"), in);
        } catch (Exception e) {
            // Any exception from the invoke yields one generic error record in place of the
            // service's detailed errors; the cursor is destroyed before returning.
            c.destroy();
            TPAException err = new TPAException(
                        SystemLog2.clientFormat(3, 6004),
                        "TPA/", SystemLog2.clientFormat(3, 6030));
            IData[] errs = new IData[1];
            errs[0] = err.getIData();
            return errs;
        }

        // Errors are read from the pipeline that was passed in, not from the invoke's return
        // value; if there is no errors entry, null is returned to mean the data conforms.
        IData[] errors = c.first("errors") ? (IData[]) c.getValue() : null;
        c.destroy();
        if (errors == null)
            return null;

        for (int i = 0; i < errors.length; i++) {
            c = errors[i].getCursor();
            String pathName = c.first("pathName") ?
                    (String) c.getValue() : null;
            String errorCode = c.first("errorCode") ?
                    (String) c.getValue() : null;
            String errorMessage = c.first("errorMessage") ?
                    (String) c.getValue() : null;
            c.destroy();

            IData item = IDataFactory.create();
            c = item.getCursor();
            // The errorCode is stored as severity and the pathName as location. Each element of
            // the service's array is replaced in place, so the returned array is that same array.
            c.insertAfter("severity", errorCode);
            c.insertAfter("location", pathName);
            c.insertAfter("errMsg", errorMessage);
            c.destroy();
            errors[i] = item;
        }

        return errors;
    }
}
