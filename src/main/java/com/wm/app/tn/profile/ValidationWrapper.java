package com.wm.app.tn.profile;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.ProfileIDOps;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class is used to send profiles or part-profiles - standard fields, extended 
 * fields - that must be valiated by the external profile validating backend 
 * when a connection is configured to do so.
 */
public class ValidationWrapper
{
	private final static String TRANSMIT_TTW = "30000";

	private final static String OUTSIG_ERRORS = "errors";

	// contained within the BizDocType
	public final static String DOC_CONTENT_DOCTYPE = "profileValidateDocType";

	// doc content types
	public final static String DOCTYPE_STDFLDS   = "PROFVAL_stdFields";
	public final static String DOCTYPE_STDPROF   = "PROFVAL_Profile";
	public final static String DOCTYPE_EXTFLDS   = "PROFVAL_extFields";

	// doc content type ids
	public final static String DOCTYPE_ID_STDFLDS   = "0af00103f70d0bcc00000000";
	public final static String DOCTYPE_ID_STDPROF   = "0af00103f70d0bcc00000001";
	public final static String DOCTYPE_ID_EXTFLDS   = "0af00103f70d0bcc00000002";

	// doc content root names
	public final static String DOC_CONTENT_STDFLDS   = "stdFields";
	public final static String DOC_CONTENT_STDPROF   = "Profile";
	public final static String DOC_CONTENT_EXTFLDS   = "extFields";


	/**
	 * Sends the standard fields wrapped under the root "stdFields" as a validation bizdoc. Returns
	 * the validator's error strings, or null when none are reported. If the doc type is not
	 * registered, it returns a single formatted error instead.
	 */
	public static String[] sendStandardFields(Vector vFlds)
	{
		// build the bytes of the document
		byte[] _docbytes = getStdFldsDoc(vFlds);

		// A null or empty vector, or an encoding failure, produces no document; nothing is submitted.
		if (_docbytes == null)
			return null;

		// percolate to bizdoc
		BizDocType bdt = BizDocTypeStore.get(DOCTYPE_ID_STDFLDS);

		// did we find the document? If not error.
		if (bdt == null)
			return new String[] { SystemLog2.clientFormat(3,4249) };

		// The envelope carries the encoded document. The user status tags which kind of validation
		// document it is.
		BizDocEnvelope bde = bdt.newEnvelope();
		bde.setContentBytes(_docbytes);
		bde.setUserStatus("PROFVAL_STDFLDS");


		// format and send bde; return errors
		return _sendDoc(bde);
	}

	public static String[] sendStandardProfile(Profile profile)
	{
		// build the bytes of the document
		byte[] _docbytes = getProfileDoc(profile);

		// A null profile, or an encoding failure, produces no document; nothing is submitted.
		if (_docbytes == null)
			return null;

		// percolate to bizdoc
		BizDocType bdt = BizDocTypeStore.get(DOCTYPE_ID_STDPROF);

		// did we find the document? If not error.
		if (bdt == null)
			return new String[] { SystemLog2.clientFormat(3,4250) };

		BizDocEnvelope bde = bdt.newEnvelope();
		bde.setContentBytes(_docbytes);
		bde.setUserStatus("PROFVAL_PROFILE");


		// format and send bde; return errors
		return _sendDoc(bde);

	}

	public static String[] sendExtendedFields(Vector vFlds)
	{
		// build the bytes of the document
		byte[] _docbytes = getExtFldsDoc(vFlds);

		// A null or empty vector, or an encoding failure, produces no document. Nothing is
		// submitted then, and null is returned, the same value as "no errors".
		if (_docbytes == null)
			return null;

		// percolate to bizdoc
		BizDocType bdt = BizDocTypeStore.get(DOCTYPE_ID_EXTFLDS);

		// did we find the document? If not error.
		if (bdt == null)
			return new String[] { SystemLog2.clientFormat(3,4251) };

		BizDocEnvelope bde = bdt.newEnvelope();
		bde.setContentBytes(_docbytes);
		bde.setUserStatus("PROFVAL_EXTFLDS");

		// format and send bde; return errors
		return _sendDoc(bde);
	}

	///////////////////////////////////////////////////////////////////////
	/////////////////  private utility methods  ///////////////////////////
	///////////////////////////////////////////////////////////////////////
	
	/**
	 * getStdFldsDoc.
	 *
	 * @param  vStdFlds Vector of profile fields
	 * @return A document suitable for passing in the content envelope of 
	 *          a bizdoc.
	 */
	private static byte[] getStdFldsDoc(Vector vStdFlds)
	{
		if ((vStdFlds == null) || (vStdFlds.size() == 0))
			return null;
			
		byte[] _docbytes = null;

		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		c.first();

		c.insertAfter(DOC_CONTENT_DOCTYPE,DOC_CONTENT_STDFLDS);
		c.insertAfter(DOC_CONTENT_STDFLDS,vStdFlds);

		c.destroy();

		try
		{
			// this puts the xml header on
            _docbytes = com.wm.app.tn.util.IDataCodingUtil.xmlEncode( d );
		}
		catch ( java.io.IOException ioe )
		{
			SystemLog2.logInfo(ioe);
		}

		return _docbytes;
	} // end getStdFldsDoc

	/**
	 * getProfileDoc.
	 *
	 * @param  profile full profile
	 * @return A document suitable for passing in the content envelope of 
	 *          a bizdoc.
	 */
	private static byte[] getProfileDoc(Profile profile)
	{
		if (profile == null)
			return null;
			
		byte[] _docbytes = null;

		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		c.first();

		c.insertAfter(DOC_CONTENT_DOCTYPE,DOC_CONTENT_STDPROF);
		c.insertAfter(DOC_CONTENT_STDPROF,profile);

		c.destroy();


		try
		{
			// this puts the xml header on
            _docbytes = com.wm.app.tn.util.IDataCodingUtil.xmlEncode( d );
		}
		catch ( java.io.IOException ioe )
		{
			SystemLog2.logInfo(ioe);
		}

		return _docbytes;
	} // end getProfileDoc

	/**
	 * getExtFldsDoc.
	 *
	 * @param  vExtFlds Vector of extended profile fields
	 * @return A document suitable for passing in the content envelope of 
	 *          a bizdoc.
	 */
	private static byte[] getExtFldsDoc(Vector vExtFlds)
	{
		if ((vExtFlds == null) || (vExtFlds.size() == 0))
			return null;

		byte[] _docbytes = null;

		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		c.first();

		c.insertAfter(DOC_CONTENT_DOCTYPE,DOC_CONTENT_EXTFLDS);
		c.insertAfter(DOC_CONTENT_EXTFLDS,vExtFlds);

		c.destroy();

		try
		{
			// this puts the xml header on
            _docbytes = com.wm.app.tn.util.IDataCodingUtil.xmlEncode( d );
		}
		catch ( java.io.IOException ioe )
		{
			SystemLog2.logInfo(ioe);
		}

		return _docbytes;
	} // end getExtFldsDoc

	/**
	 * Submits the envelope and returns the "errors" output. The result is null when the service
	 * reports none. When the invoke itself throws, the exception is logged and one generic
	 * formatted message is returned.
	 */
	private static String[] _sendDoc(BizDocEnvelope bde)
	{
		IData submitIn = IDataFactory.create();
		IDataCursor cSubmitIn = submitIn.getCursor();
		cSubmitIn.first();
		cSubmitIn.insertAfter("bizdoc",bde);
		cSubmitIn.destroy();


		// submit the bizdoc
		String errors[] = null;

		IData submitRet = null;
		try
		{
			// In MWS mode the bizdoc goes through the routing service, otherwise through the local
			// submit service.
			if (Config.isMWS())
			{
				// route it to this node
				submitRet = Service.doInvoke("wm.tn.route","routeBizdoc",submitIn);
			}
			else
			{
				// just submit the bizdoc locally
				submitRet = Service.doInvoke("wm.tn","submit",submitIn);
			}

		}
		catch (Exception e)
		{
			// Report the submit failure to the administrator.
			SystemLog2.logInfo(e);

			return new String[] { SystemLog2.clientFormat(3,4056) };
		}

		// get the errors from the submit call
		IDataCursor cSubmitRet = submitRet.getCursor();
		// A missing "errors" key leaves the result null.
		if (cSubmitRet.first(OUTSIG_ERRORS))
		{
			Object tempE = cSubmitRet.getValue();
			cSubmitRet.destroy();
			// convert Object to string[] or Vector
			try
			{
				// The service may return errors as a String[] or as a Vector. Any other type
				// becomes one generic formatted message.
				errors = (String[])tempE;
			}
			catch (ClassCastException e)
			{
				if (tempE instanceof Vector)
				{
					errors = ArrayVector.stringsToArray((Vector)tempE);
				}
				else
				{
					// Report the submit failure to the administrator.
					SystemLog2.logInfo(e);

					String err[] = new String[1];
					err[0] = SystemLog2.clientFormat(3,4056);
					return err;
				}
			}

		}

		return errors;
	}


	/**
	 * A name held only by a deleted profile counts as free here. Returns the formatted "name in
	 * use" message, or null.
	 */
	public static String checkCorpNameUniqueness(String newName)
	{
		// check for uniqueness if the name has been changed. If the name
		// is not unique return an error message indicating the name is in use.
		ProfileSummary profSumm = ProfileStore.getProfileSummaryByName(newName);

		if (profSumm != null && !profSumm.isDeleted())
		{
			return SystemLog2.clientFormat(3,4058,newName);
		}

		return null;
	}

	/**
	 * True only when the name exists and belongs to a deleted profile. An unknown name returns
	 * false.
	 */
	public static boolean isDeletedProfile(String newName)
	{
		// a non-null profsumm means that newName for the corp has been used by a deleted profile.

		ProfileSummary profSumm = ProfileStore.getProfileSummaryByName(newName);

		if (profSumm != null && profSumm.isDeleted())
			return true;

		return false;
	}
	
	/**
	 * isDeletedProfile. checks if profile is a deleted one
	 *
	 * @param  profile
	 * 
	 */
	public static boolean isDeletedProfile(Profile profile)
	{
		// The profile and its corporation must be non-null. The lookup uses corporation name plus
		// org unit.
		return ProfileSummaryOps.isProfileDeletedByCorpNameAndUnit(profile.getCorporation().getCorporationName(),
				profile.getCorporation().getOrgUnitName());
	}

	/**
	 * checkCorpNameUniqueness.
	 *
	 * @param  profile Profile
	 * @return errorMessage String ... null if no error
	 */
	public static String checkCorpNameUniqueness(Profile profile)
	{
		// check for uniqueness if the name has been changed. If the name
		// is not unique return an error message indicating the name is in use.
		if (! ProfileSummaryOps.isDisplayNameUnique(profile.getCorporation().getCorporationName(), profile.getCorporation().getOrgUnitName()))
		{
			// The check uses corporation name and org unit, but the message shows the display
			// name.
			return SystemLog2.clientFormat(3,4058,profile.getCorporation().getDisplayName());
		}

		return null;
	}

	/**
	 * getRequiredIDCount - get the number of IDs required by a new ID set.
	 */
	public static int getRequiredIDCount(String partnerID, Vector newIDs) throws ProfileStoreException
	{
		// Counts IDs of the default type: 1 for an existing one, plus each new default-type ID
		// whose key differs from it. For example, with existing key "A" and new keys "A", "B",
		// "B", the count is 1 + 2 = 3. Duplicates among the new IDs are each counted. newIDs must
		// be non-null and hold only ID objects.
		int count = 0;
		int defType = ProfileStore.getDefaultIDType();
		ID defID = null;
		String defIDKey = null;

		try
		{
			defID = ProfileIDOps.getExternalIDObject(partnerID,defType);
		}
		catch (SQLException e)
		{
			throw new ProfileStoreException(e.getLocalizedMessage(),e);
		}
		
		if (defID != null)
		{
			count = 1;
			defIDKey = defID.getIDKey();
		}
		
		for( Enumeration eIDs = newIDs.elements(); eIDs.hasMoreElements(); )
		{
			ID id = (ID)eIDs.nextElement();
			if( defType == id.getIDType() )
			{
				if (defIDKey == null || !defIDKey.equals(id.getIDKey()))
					count += 1;
			}
		}
		
		return count;
	}

	/**
	 * validateProfile - sends standard profile & extended fields for validation.
	 *
	 * @param  partnerID The profile to validate (active)
	 * @return error messages as an array of strings or null if successful
	 */
	public static String [] validateProfile( String partnerID ) throws ProfileStoreException
	{
		// check and send standard profile fields
		// instruct validation to be for 'Active' state
		Profile profile = ProfileStore.getProfile(partnerID);

		// The standard profile is sent before the extended fields are fetched. If the later step
		// throws, these errors are lost with the exception.
		String [] stdErrors = sendStandardProfile(profile);

		String  [] extErrors = null;
		String [] errors = null;

		try
		{

		// grab the extended fields from the full-profile
			IData data = IDataFactory.create();
			IDataCursor cData = data.getCursor();
			cData.insertAfter("partnerID",partnerID);
			data = Service.doInvoke("wm.tn.profile","getExtendedFields",data);
			cData = data.getCursor();

			if (cData.first("fields"))
			{
				ExtendedProfileField[] flds = (ExtendedProfileField[]) cData.getValue();
				Vector vExtFlds = ArrayVector.extendedToVector(flds);
				// send to validator
				extErrors = sendExtendedFields(vExtFlds);
			}
		}
		catch (Exception e)
		{
			// Any failure, including a cast of "fields", is logged and rethrown as
			// ProfileStoreException.
			SystemLog2.logWarning (e);
			throw new ProfileStoreException(e.getLocalizedMessage(),e);
		}

		// combine standard and extended errors
		int l = 0;
		

		// For 2 standard errors and 1 extended error, l = 3, then 4 with the header. The header
		// goes at index 0, standard errors at 1..2 and extended errors at 3.
		if (stdErrors!=null) l = stdErrors.length;
		if (extErrors!=null) l += extErrors.length;

		// When neither list has entries, null is returned rather than an empty array.
		if (l > 0)
		{
			l = l + 1;  // add one for separator
			
			errors = new String[l];
			errors[0] = SystemLog2.clientFormat(3,4099,"Active",":");
			int sl = 0;

			// add standard errors, if any
			if (stdErrors != null && stdErrors.length != 0)
			{
				sl = stdErrors.length;
				// sl stays 0 without standard errors, so extended errors then start at index 1.
				System.arraycopy(stdErrors,0,errors,1,sl);
				SystemLog2.log(9, "  copied stdErrors to errors");
			}
			
			// add extended errors,  if any
			if (extErrors != null && extErrors.length != 0)
			{
				System.arraycopy(extErrors,0,errors,sl+1,extErrors.length);
				SystemLog2.log(9, "  copied extErrors to errors");
			}
		}

		return errors;
	}

}
