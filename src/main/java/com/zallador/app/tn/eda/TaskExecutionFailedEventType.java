/*
 * Builds only the cloud form of a failed-task event: an Error alert in the transactions category
 * that names the job's doc type and its transport status message and is linked to the document's
 * internal id.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.doc.BizDocEnvelope;

public class TaskExecutionFailedEventType extends AbstractEventFactory {

    @Override
    public EventTypes getEventType() {
        return EventTypes.TaskExecutionFailedEventType;
    }

    @Override
    public Object getEventData(Object... objects) throws Exception {
        // There is no local event form; every call ends here, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getCloudEventData(Object... objects) throws Exception {
        GuaranteedJob job = (GuaranteedJob) objects[0];
        BizDocEnvelope bizDocEnvelope = job.getBizDocEnvelope();
        return ISNotificationBuilder.forEventType(getEventType())
                .withCategory("transactions")
                .withSeverity(AlertConstants.Severity.Error)
                .withSubjectParam()
                .withContentParam(bizDocEnvelope.getDocType().getName(), job.getTransportStatusMessage())
                .withContext("transactions", bizDocEnvelope.getInternalId()).build();
    }
}
