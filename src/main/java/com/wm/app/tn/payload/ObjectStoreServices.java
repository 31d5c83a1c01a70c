package com.wm.app.tn.payload;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.payload.exception.PayloadManagerException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.InputStream;

/**
 * The services wm.b2b.objectstore.services:savePayload and :getPayload, through which the
 * datastore keeps the content parts of documents in object storage. They hand on to
 * PayloadManager.
 */
public final class ObjectStoreServices {

	private ObjectStoreServices() {
	}

	/**
	 * Registers the two services.
	 */
	public static void register() {
		Service.register("wm.b2b.objectstore.services:savePayload", ObjectStoreServices::savePayload);
		Service.register("wm.b2b.objectstore.services:getPayload", ObjectStoreServices::getPayload);
	}

	/**
	 * In: docId, partName, contentStream, contentLength, mimeType, partIndex. Out: response with
	 * payloadETag.
	 */
	private static IData savePayload(IData pipeline) throws PayloadManagerException {
		IDataCursor cur = pipeline.getCursor();
		String docId = IDataUtil.getString(cur, "docId");
		String partName = IDataUtil.getString(cur, "partName");
		InputStream content = (InputStream) IDataUtil.get(cur, "contentStream");
		long contentLength = Long.parseLong(String.valueOf(IDataUtil.get(cur, "contentLength")));
		String mimeType = IDataUtil.getString(cur, "mimeType");
		int partIndex = Integer.parseInt(String.valueOf(IDataUtil.get(cur, "partIndex")));
		cur.destroy();
		String etag = PayloadManager.getInstance().savePayload(docId, partName, content, contentLength, mimeType, partIndex);
		return response("payloadETag", etag);
	}

	/**
	 * In: docId, partName. Out: response with contentStream, for the caller to read and close.
	 */
	private static IData getPayload(IData pipeline) throws PayloadManagerException {
		IDataCursor cur = pipeline.getCursor();
		String docId = IDataUtil.getString(cur, "docId");
		String partName = IDataUtil.getString(cur, "partName");
		cur.destroy();
		return response("contentStream", PayloadManager.getInstance().getPayload(docId, partName));
	}

	private static IData response(String key, Object value) {
		IData response = IDataFactory.create();
		IDataCursor cur = response.getCursor();
		cur.insertAfter(key, value);
		cur.destroy();
		IData out = IDataFactory.create();
		cur = out.getCursor();
		cur.insertAfter("response", response);
		cur.destroy();
		return out;
	}
}
