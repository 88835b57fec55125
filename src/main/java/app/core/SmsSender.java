/*
 * Sends one SMS at a time on a background thread and keeps a persistent count of sent messages.
 * sendAsync stores the number and text in static fields and starts a thread whose run calls
 * sendSms, stores its result code and clears the busy flag; callers poll isSending, then
 * getLastResult. Successful sends bump sentCount and save it to a record store.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable {
    private static String phoneNumber;
    private static String messageText;
    private static boolean sending = false;
    private static int lastResult;
    public static int sentCount = 0;

    public final void sendAsync(int unused, String phone, String text) {
        // A request made while a send is in progress is dropped without notice; the static flag
        // makes this hold across instances.
        if (!sending) {
            sending = true;
            phoneNumber = phone;
            messageText = text;
            new Thread(this).start();
        }
    }

    public final void run() {
        lastResult = sendSms(phoneNumber, messageText);
        sending = false;
    }

    public static boolean isSending() {
        return sending;
    }

    public static int getLastResult() {
        return lastResult;
    }

    // Returns 0 on success, 1 when sending is not permitted, 2 on an I/O failure.
    private static byte sendSms(String phone, String text) {
        int result = 2;
        MessageConnection connection = null;
        try {
            // The same sms address opens the connection and is set as the message destination.
            String address = "sms://".concat(String.valueOf(String.valueOf(phone)));
            TextMessage message = (TextMessage) (connection = (MessageConnection) Connector.open(address)).newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
            // Counted only after send() returns; saveSentCount swallows its own failures, so a
            // storage error still reports success.
            saveSentCount(++sentCount);
            result = 0;
        } catch (SecurityException ex) {
            result = 1;
        } catch (IOException ex) {
            IOException error = ex;
            ex.printStackTrace();
        } finally {
            // Closes the connection on every path; a close failure leaves the result code
            // unchanged.
            try {
                if (connection != null) {
                    ((Connection) connection).close();
                }
            } catch (IOException ex) {
                // ignored
            }
        }
        return (byte) result;
    }

    public static int loadSentCount() {
        int count = 0;
        Object placeholder = null;
        try {
            // Record 1 holds the count as the four-byte int saveSentCount writes. An empty store
            // gives 0; exceptions are swallowed and the count keeps whatever was read before them.
            RecordStore store = RecordStore.openRecordStore("TigerMessBank", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                count = dataIn.readInt();
                byteIn.close();
                dataIn.close();
                store.closeRecordStore();
                store = null;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // ignored
        }
        return count;
    }

    public static void saveSentCount(int count) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(count);
            bytes = byteOut.toByteArray();
            byteOut.close();
            dataOut.close();
        } catch (Exception ex) {
            // ignored
        }
        try {
            RecordStore store = RecordStore.openRecordStore("TigerMessBank", true);
            // Overwrites record 1 once it exists, otherwise adds the first record, which gets ID
            // 1, where loadSentCount reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
