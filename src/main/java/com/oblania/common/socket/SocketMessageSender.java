/*
 * Builds JSON operation messages and sends them as text over a WebSocket connection that each
 * subclass supplies. createOperationJson sets opid, status and action, sendSms adds the SMS code,
 * and sendMessage stamps the user id and session token from the UserService before sending.
 */
package com.oblania.common.socket;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.JsonObject;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {

    protected UserService mService;

    public SocketMessageSender(UserService service) {
        this.mService = service;
    }

    protected void sendMessage(JsonObject object) {
        // If userInfo() or session() returns null, the exception is reported to BugSense and the
        // message is still sent, possibly with validation_id but no token.
        try {
            object.addProperty("validation_id", mService.userInfo().id);
            object.addProperty("token", mService.session().token);
        } catch (NullPointerException e) {
            BugSenseHandler.sendException(e);
        }

        getConnection().sendTextMessage(object.toString());
    }

    protected JsonObject createOperationJson(long opid, TypeOperation status, String action) {
        JsonObject object = new JsonObject();
        object.addProperty("opid", opid);
        object.addProperty("status", status.toString());
        object.addProperty("action", action);
        return object;
    }

    /**
     * Every send writes to this connection.
     */
    protected abstract WebSocketConnection getConnection();

    public void sendSms(long opid, TypeOperation status, SmsType smsCode) {
        JsonObject object = createOperationJson(opid, status, "sendSms");
        object.addProperty("SMS_code", smsCode.toString());
        sendMessage(object);
    }
}
