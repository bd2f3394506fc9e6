/*
 * Handles incoming Firebase Cloud Messaging messages, acting only on those whose data map has the
 * message-type key set to the data type and ignoring all others. For an accepted message it copies
 * the notification title and body, when present, and every data entry into a Bundle. It also
 * serializes the data map to JSON and stores it with the title and body as an unread database row,
 * then adds that row's id to the Bundle and hands the Bundle to the notification activity. Token
 * refresh only logs and calls an empty handler.
 */
package com.calrerio.smart_analysis_lite.services;

import android.content.Intent;
import android.os.Bundle;

import com.calrerio.smart_analysis_lite.activities.NotificationManagerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

import app.database.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        FileLogger.logDebug("MyFirebaseMsgService", "************** Received message from: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().keySet().contains(AppConstants.MESSAGE_TYPE_KEY) && (AppConstants.MESSAGE_TYPE_DATA.equals(remoteMessage.getData().get(AppConstants.MESSAGE_TYPE_KEY))))
        {
            Map<String, String> messageDataStringStringMap = null;

            if (remoteMessage.getData().size() > 0)
            {
                FileLogger.logDebug("MyFirebaseMsgService", "************** Received a data message whose payload is: " + remoteMessage.getData());

                messageDataStringStringMap = remoteMessage.getData();
            }
            else
            {
                FileLogger.logDebug("MyFirebaseMsgService", "************** Message does not contain any data body");
            }

            // Check if message contains a notification payload.
            RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();

            // Empty strings mark an absent notification part, so the checks below leave those keys
            // out of the Bundle, while the same values are still written to the database row.
            String remoteNotificationTitle = "";
            String remoteNotificationMessage = "";

            if (remoteNotification != null)
            {
                remoteNotificationTitle = remoteMessage.getNotification().getTitle();
                remoteNotificationMessage = remoteMessage.getNotification().getBody();

                FileLogger.logDebug("MyFirebaseMsgService", "************** Received a notification message whose title is: \"" + remoteNotificationTitle + "\"" +
                        " and body is: \"" + remoteNotificationMessage + "\"");
            }
            else
            {
                FileLogger.logDebug("MyFirebaseMsgService", "************** Message does not contain any notification body");
            }

            Bundle bundle = new Bundle();

            if (!"".equals(remoteNotificationTitle))
                bundle.putString(AppConstants.NOTIFICATION_TITLE_KEY, remoteNotificationTitle);

            if (!"".equals(remoteNotificationMessage))
                bundle.putString(AppConstants.NOTIFICATION_BODY_KEY, remoteNotificationMessage);

            // create JSON payload - in case of data message - convert Map to JSON

            String messageDataString = "";

            // Null only when the data map was empty, in which case the JSON column gets the empty
            // string.
            if (messageDataStringStringMap != null)
            {
                Gson gson = new Gson();

                // convert java object to JSON format, and returned as JSON formatted string
                messageDataString = gson.toJson(messageDataStringStringMap);

                FileLogger.logDebug("MyFirebaseMsgService", "messageDataString = " + messageDataString);

                // Data entries go in after the title and body, so a data key equal to either of
                // those key constants would replace that value in the Bundle.
                for (String key : messageDataStringStringMap.keySet())
                    bundle.putString(key, messageDataStringStringMap.get(key));
            }

            //  ---

            MainDbDataSource database = new MainDbDataSource(getApplicationContext());

            // insert into DB

            boolean isRead = false;

            // The returned row id is forwarded as an extra so the activity can refer back to the
            // stored notification.
            long notificationId = database.insertNotification(remoteNotificationTitle, remoteNotificationMessage, messageDataString, isRead);

            // add notification id

            bundle.putLong(AppConstants.NOTIFICATION_ID_KEY, notificationId);

            //  ---

            // pass notification content to the activity

            Intent activityIntent = new Intent(this, NotificationManagerActivity.class);

            // NEW_TASK is required because the activity is started from a service context, and
            // CLEAR_TOP removes activities above an existing instance of the target in its task.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activityIntent.putExtras(bundle);

            startActivity(activityIntent);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        // Get updated InstanceID token.
        FileLogger.logDebug("MyFirebaseMsgService", "Refreshed token");

        handleNewToken(token);
    }

    /**
     * Runs when pending messages were deleted on the server side, and since only the default
     * behavior runs, those messages are not recovered.
     */
    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    private void handleNewToken(String token)
    {
        // the new token is not sent anywhere
    }
}
