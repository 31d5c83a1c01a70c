/*
 * Builds a TaskAction event from a job id, an action status and, for a reassignment, a target. The
 * cloud form is not supported.
 */
package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;

public final class TaskActionEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.TaskActionEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		// objects[1] must be a non-null String, because both the cast and the equals call below
		// depend on it.
		String taskActionStatus = (String) objects[1];
		IData taskAction = IDataFactory.create();
		IDataCursor cursor = taskAction.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("JobId", objects[0]);
		cur.insertAfter("TaskActionStatus", encodeEventFieldData(taskActionStatus));
		// Only an exact, case-sensitive Reassign reads objects[2], so other actions may pass just
		// two arguments.
		if (taskActionStatus.equals("Reassign"))
			cur.insertAfter("ReassignTarget", objects[2]);
		cursor.insertAfter("TaskAction", eventDataObject);
		cur.destroy();
		cursor.destroy();
		return taskAction;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		throw new OperationNotSupportedException();
	}
}
