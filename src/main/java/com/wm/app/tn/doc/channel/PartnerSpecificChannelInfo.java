/*
 * Fills channel fields on a business document from the "ChannelData" entry in the current invoke
 * state's session. populateChannelInfoInBizdoc copies the channel id and name into string
 * attributes. populateSenderReceiverDetails runs sender handling and then receiver handling, and
 * both act only when the channel is flagged partner-specific. The sender comes from the session's
 * channel partner record and the receiver from ProfileStore.getMyID, and each is written only
 * where the document holds the all-zero ID. The class keeps no state of its own: every helper
 * rereads the session on each call, and the failures they catch are logged.
 */
package com.wm.app.tn.doc.channel;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.channel.model.Channel;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class PartnerSpecificChannelInfo {

	/**
	 * The attributes are set only when session channel data exists. If an exception occurs after
	 * the ID is set, the ID stays on the document, the name is not set, and error 9072 is logged.
	 */
	public void populateChannelInfoInBizdoc( IData in, BizDocEnvelope bizdoc ) {
		
		
		try
		{
			Channel channel = getChannelDetails();
			if(channel != null)
			{
				bizdoc.setStringValue("Channel ID", channel.getId());
				bizdoc.setStringValue("Channel Name", channel.getName());
				SystemLog2.log(3, 1, 9071, new String[] {channel.getId(), channel.getName()});
			}
		}
		catch(Exception exp)
		{
			SystemLog2.logError(1, 9072);

		}
	}	

	public void populateSenderReceiverDetails( IData in, BizDocEnvelope bizdoc ) {
		// Each of the two helpers rereads the channel data from the session itself; nothing read
		// here is passed between them.
		populateSenderDetails(in, bizdoc);
		populateReceiverDetails(in, bizdoc);
	}

	private void populateSenderDetails( IData in, BizDocEnvelope bizdoc ) {
		//If Partner specific flag itself is false, no need to handle sender profile population
		Channel channel = getChannelDetails();
		
		// When there is no session channel data, or partnerSpecific is false, the sender ID is
		// left untouched.
		if( channel == null || !channel.isPartnerSpecific())
		{
			return;
		}

		IData channelPartner = getChannelPartner();
		
		if(channelPartner == null) 
		{
			String msg = SystemLog2.serverFormat(1, 9086, new String[] {channel.getName(), channel.getId()});
			
			SystemLog2.logError(msg);
			return;
		}

		String senderId = getSenderID(channelPartner);
		
		try
		{
			// There are three outcomes. An all-zero sender is replaced by the partner id. A
			// non-null sender that differs from the partner id is logged and reset to all-zero. A
			// sender that is null or already equals the partner id is kept. Example: partner id
			// "P1" and document sender "P2" give error 9088 with P2's display name, and the sender
			// becomes all-zero.
			if(channel != null && channel.isPartnerSpecific()  && ( bizdoc.getSenderId() != null 
					&& bizdoc.getSenderId().equals("000000000000000000000000") ) )
			{
				bizdoc.setSenderId(senderId);
				SystemLog2.log(3, 1, 9075, new String[] { senderId });
			}
			else if(channel != null && channel.isPartnerSpecific()  && ( bizdoc.getSenderId() != null 
					&& !bizdoc.getSenderId().equals(senderId) ) )
			{
				// Any exception from the profile lookup or from reading its display name also
				// lands in the catch below.
				ProfileSummary profileSummary = ProfileStore.getProfileSummary(bizdoc.getSenderId());
				String msg = SystemLog2.serverFormat(1, 9088,
						new String[] {profileSummary.getDisplayName(), channel.getName(), channel.getId()});
				SystemLog2.logError(msg);
				//set default value to sender ID as the Sender ID does not match the channel partner
				bizdoc.setSenderId("000000000000000000000000");
			}
		}
		catch(Exception exp)
		{
			//Something went wrong. Handle the exception by defaulting sender ID to unknown
			bizdoc.setSenderId("000000000000000000000000");
			SystemLog2.logError(1, 9077, exp.getMessage());

		}		
	}
	
	private void populateReceiverDetails( IData in, BizDocEnvelope bizdoc )
	{
		try
		{
			Channel channel = getChannelDetails();

			// Unlike the sender, a non-zero receiver is never compared with anything; only the
			// all-zero receiver is overwritten.
			if(channel != null && channel.isPartnerSpecific() && ( bizdoc.getReceiverId() != null 
					&& bizdoc.getReceiverId().equals("000000000000000000000000") ) )
			{
				String enterpriseId = ProfileStore.getMyID();
				bizdoc.setReceiverId(enterpriseId);
				SystemLog2.log(3, 1, 9076, new String[] { enterpriseId });
			}

		}
		catch(Exception exp)
		{
			//Something went wrong. Handle the exception by defaulting receiver ID to unknown
			bizdoc.setReceiverId("000000000000000000000000");
			SystemLog2.logError(1, 9078, exp.getMessage());
		}	
		
		
	}
	
	private Channel getChannelDetails()
	{
		Channel channel = null;
		
		try
		{
			InvokeState istate = InvokeState.getCurrentState();
			if( istate != null )
			{
				Session session = istate.getSession();
				IData channelData = (IData)session.get("ChannelData");
				if(channelData != null)
				{
					// A Channel is created whenever channelData exists, even if none of the three
					// keys is present, so callers can receive a non-null Channel with unset
					// fields.
					channel = new Channel(); 
					
					if(ValuesEmulator.get( channelData, "id" ) != null)
						channel.setId((String)ValuesEmulator.get( channelData, "id" )); //$NON-NLS-1$
					if(ValuesEmulator.get( channelData, "name" ) != null)
						channel.setName((String)ValuesEmulator.get( channelData, "name" )); //$NON-NLS-1$
					// Boolean.valueOf returns true only for "true" in any letter case. Values such
					// as "yes" or "1" make the channel not partner-specific.
					if(ValuesEmulator.get( channelData, "partnerSpecific" )!= null)
					channel.setPartnerSpecific(Boolean.valueOf((String)ValuesEmulator.get( channelData, "partnerSpecific" ))); //$NON-NLS-1$
				}

			}
		}
		catch(Exception exp)
		{

			SystemLog2.logError(1, 9074);
			channel = null;
		}
		
		
		return channel;
	}

	private IData getChannelPartner()
	{
		IData channelPartner = null;
		
		try
		{
			InvokeState istate = InvokeState.getCurrentState();
			if( istate != null )
			{
				Session session = istate.getSession();
				IData channelData = (IData)session.get("ChannelData");
				
				// A "ChannelPartner" value that is not an IData fails the cast below; error 9087
				// is then logged and null is returned.
				if(ValuesEmulator.get( channelData, "ChannelPartner" ) != null)
					channelPartner = (IData)ValuesEmulator.get( channelData, "ChannelPartner" ); 	
			}
		}
		catch(Exception exp)
		{
			SystemLog2.logError(1, 9087);
			channelPartner = null;
		}
		
		
		return channelPartner;
	}
	
	private String getSenderID(IData channelPartner)
	{
		// If the partner record has no "id", the all-zero value comes back, so an all-zero sender
		// on the document stays all-zero.
		String senderId = "000000000000000000000000";
		
		if (ValuesEmulator.get(channelPartner, "id") != null) {
			senderId = (String) ValuesEmulator.get(channelPartner, "id");
		}
		
		return senderId;
	}
}
