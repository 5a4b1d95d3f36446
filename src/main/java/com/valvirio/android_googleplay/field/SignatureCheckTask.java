/*
 * Purchase-signature check against the server. checkPurchase may accept some purchases at once;
 * otherwise it posts the device data, the signature and the purchase JSON, records the start time
 * and returns 0. The caller then polls getState, which turns the HTTP state and the first response
 * bytes into a return value, and on failure into a result code and message read back through
 * getResultCode and getErrorMessage. Request, time and result are static and shared by every
 * instance, while flags belongs to each instance.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;
import app.game.HttpRequestTask;
import app.billing.PurchaseData;
import app.billing.PurchaseStateSource;

final class SignatureCheckTask implements PurchaseStateSource
{
	@Override
	public final int getState()
	{
		// Returns 0 while no request exists or one is still running, 1 when the server verdict is
		// 0, -1 for an unknown verdict, and -9 when setResult recorded a failure.
		int result = -9;
		
		int state;
		if (requester == null)
		{
			state = 0;
		}
		else
		{
			state = requester.getState();
			if (state == 1)
			{
				int now = (int)(ByteUtils.currentTimeMillis() / 1000L);
				// a request running for 60 seconds, or a clock set back, counts as failed
				if (now - lastRequestTime >= 60 || now - lastRequestTime < 0)
				{
					setResult(2, DialogManager.messages[0], null);
					state = 3;
				}
			}
		}
		
		if (state == 3)
		{
			setResult(2, DialogManager.messages[0], null);
		}
		else if (state == 4)
		{
			setResult(1, DialogManager.messages[7], null);
		}
		else if (state == 2)
		{
			byte[] response = requester.getResponse();
			// Byte 0 of the response is the server status and, when it is 0, byte 2 is the
			// verdict.
			byte status = response[0];
			if (status == 6)
			{
				setResult(1, DialogManager.messages[35], null);
			}
			else if (status == 7)
			{
				setResult(7, DialogManager.messages[4], ServerUtil.readPayload(response));
			}
			else if (status == 8)
			{
				setResult(1, DialogManager.messages[6], null);
			}
			else if (status == 9)
			{
				setResult(2, DialogManager.messages[11], null);
			}
			else if (status != 0)
			{
				// The parsed server text wins when it is non-empty; otherwise setResult falls back
				// to messages[6].
				setResult(1, DialogManager.messages[6], ServerUtil.parseRmesMessage(response));
			}
			else
			{
				byte verdict = response[2];
				if (verdict == 0)
				{
					result = 1;
				}
				else if (verdict == 1)
				{
					setResult(2, DialogManager.messages[0], null);
				}
				else
				{
					result = -1;
				}
			}
		}
		else
		{
			result = 0;
		}
		
		return result;
	}
	
	@Override
	public final int checkPurchase(PurchaseData purchaseData)
	{
	    // A clear 0x1 or 0x2 bit accepts its matching item type at once, without any request.
	    if (((flags & 0x1) == 0) && (purchaseData.itemType.equals("9E10066677"))) {
	      return 1;
	    }
	    if (((flags & 0x2) == 0) && (purchaseData.itemType.equals("35237767"))) {
	      return 1;
	    }
	    SaveRecord2 record = new SaveRecord2();
	    try
	    {
		    record.fromString(purchaseData.purchaseToken);
	    }
	    catch (Exception e)
	    {
	      // An unparsable token fails only when the item type is not the second one and the token
	      // is not the player id.
	      if ((!purchaseData.itemType.equals("35237767")) && (!purchaseData.purchaseToken.equals(String.valueOf(ActorRegistry.playerId)))) {
	        return -1;
	      }
	    }
	    String str = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
	    str = str + "&sig=";
	    str = str + purchaseData.signature;
	    str = str + "&json=";
	    byte[] body = ServerUtil.encodeUtf8(str + purchaseData.json);
	    String url = DialogManager.getBasePath();
	    String command = "checksignature";
	    
	    // The command has no ".cgi", so the URL is always the base path + "/sp/" + app key +
	    // "/checksignature/sqmk/" + app key + "/" + app name.
	    if (command.indexOf(".cgi") != -1) {
	      url = url + command;
	    }
	    else {
	    	String path = command + "/sqmk/" + ServerUtil.getAppKey() + "/" + ServerUtil.getAppName();
	    	url = url + "/sp/" + ServerUtil.getAppKey() + "/" + path;
	    }
	    // Any earlier request is dropped before the new one starts, so getState only ever reports
	    // the latest call.
	    requester = null;
	    ByteUtils.collectGarbage();
	    requester=new HttpRequestTask();
	    requester.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    requester.setParams(ApiRequest.createBaseParams());
	    if (body == null) {
	      requester.startGet(url);
	    }
	    else {
	    	requester.startPost(url, body);
	    }
	    lastRequestTime = (int)(ByteUtils.currentTimeMillis() / 1000L);
	    return 0;
	  }
	
	@Override
	public final int getResultCode()
	{
		return resultCode;
	}
	
	@Override
	public final String getErrorMessage()
	{
		return resultMessage;
	}
	
	private static void setResult(int code, String defaultMessage, String serverMessage)
	{
		// With both messages null or empty the message becomes "", never null.
		resultCode = code;
	    resultMessage = "";
	    if ((serverMessage != null) && (serverMessage.length() > 0))
	    {
	      resultMessage += serverMessage;
	      return;
	    }
	    if (defaultMessage != null) {
	      resultMessage += defaultMessage;
	    }
	}
	  /**
	   * Start time of the current request in seconds, which getState uses for the 60-second limit.
	   */
	  private static int lastRequestTime;
	  private static HttpRequestTask requester;
	  private static int resultCode;
	  private static String resultMessage;
	  int flags;
}
