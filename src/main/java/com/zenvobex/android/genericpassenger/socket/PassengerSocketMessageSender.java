/*
 * Builds JSON socket messages for passenger trip events and passes each one to the inherited
 * sendMessage, which writes over the connection that getConnection returns. One shared instance is
 * kept in a static field and rebuilt only when it is missing or its mService is null. Trip state
 * changes go through createOperationJson with an operation id, a TypeOperation and an action path.
 * The other methods build their JsonObject by hand, with an "action" property plus the fields the
 * receiver reads.
 */
package com.zenvobex.android.genericpassenger.socket;

import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.PassengerService;
import com.google.gson.JsonObject;
import com.oblania.common.socket.SocketMessageSender;
import com.oblania.common.trip.TypeOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public class PassengerSocketMessageSender extends SocketMessageSender{


	private static PassengerSocketMessageSender mInstance = null;

    /**
     * A later call with a different service gets back the cached instance unchanged, as long as
     * that instance still has an mService.
     */
    public static PassengerSocketMessageSender getInstance(PassengerService service) {

        if(mInstance == null || mInstance.mService == null)
        {
            mInstance = new PassengerSocketMessageSender(service);
        }
        return mInstance;
    }


    /**
     * The connection is read from PassengerMessageHandler's static field on every call, so
     * messages go to whichever connection that handler holds at the time.
     */
    protected WebSocketConnection getConnection() {
        return PassengerMessageHandler.mConnection;
    }
	
	public PassengerSocketMessageSender(UserService service) {
		super(service);
	}
	
	
	public void cancelTrip(long opid) {
		sendMessage(createOperationJson(opid, TypeOperation.CANCELED,"passenger/CancelTrip"));
	}

    public void passengerOnBoard(long opid) {
        sendMessage(createOperationJson(opid, TypeOperation.INTRANSACTION,"passenger/InTransactionTrip"));
    }



    public void finishTrip(long opid) {
        sendMessage(createOperationJson(opid, TypeOperation.COMPLETED,"passenger/FinishTrip"));
    }





	/**
	 * The sender id is read through mService from the current user's info, so mService must be set
	 * before this is called.
	 */
	public void ping(double lat, double lng)
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("action", "passenger/Ping");
		obj.addProperty("id", mService.userInfo().id);
		obj.addProperty("lat", lat);
		obj.addProperty("lng", lng);
		sendMessage(obj);
	}
	
	/**
	 * Unlike ping, the "id" sent here is the driver id given by the caller, not the current user's
	 * id.
	 */
	public void ackAudioReceived(String filename, String driverId)
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("action", "ackMessageReceived");
		obj.addProperty("id", driverId);
		obj.addProperty("filename", filename);
		sendMessage(obj);		
	}
	
	/**
	 * Takes the operation id as an int, while the trip methods take a long.
	 */
	public void askForNewAmount(int opid)
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("action", "ResetAmount");
		obj.addProperty("opid", opid);
		sendMessage(obj);			
	}
	
	
	/**
	 * The result and HMAC strings are forwarded exactly as given; nothing here computes or checks
	 * them.
	 */
	public void notifyCreditTransactionFinished(long opid,double amount, String result, String hmac)
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("result", result);
		obj.addProperty("action", "CreditTransactionFinished");
		obj.addProperty("opid", opid);
		obj.addProperty("amount", amount);
		obj.addProperty("HMAC", hmac);
		sendMessage(obj);			
	}
	
	public void notifyPaymentStarted(long opid, String method)
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("method", method);
		obj.addProperty("action", "PaymentStarted");
		obj.addProperty("opid", opid);
		sendMessage(obj);			
	}
	
	

}
