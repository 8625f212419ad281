package com.oblania.common.audio;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.oblania.common.socket.SocketMessageSender;
import com.oblania.common.users.UserService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import de.tavendo.autobahn.WebSocketConnection;

/**
 * Sends a recorded radio message to the others over the app's own WebSocket: one "broadcastAudio"
 * message carrying the file name and the audio (Base64), stamped like every socket message with
 * the user's validation id and session token. The receivers answer with ackMessageReceived
 * (filename and sender id).
 */
public class AudioBroadcaster extends SocketMessageSender {

    public static final String ACTION = "broadcastAudio";

    private final WebSocketConnection mConnection;

    public AudioBroadcaster(UserService service, WebSocketConnection connection) {
        super(service);
        mConnection = connection;
    }

    @Override
    protected WebSocketConnection getConnection() {
        return mConnection;
    }

    public void broadcastAudio(File audio) throws IOException {
        if (!mConnection.isConnected()) {
            throw new IOException("the socket is not connected");
        }
        byte[] data = readAll(audio);
        if (data.length == 0) {
            throw new IOException("empty audio file " + audio);
        }
        JsonObject object = new JsonObject();
        object.addProperty("action", ACTION);
        object.addProperty("filename", audio.getName());
        object.addProperty("audio", Base64.encodeToString(data, Base64.NO_WRAP));
        sendMessage(object);
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 0));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
