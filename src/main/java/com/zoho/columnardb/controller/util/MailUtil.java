/*
 * Builds a plain-text message from ChangeDataController's host, node and alert settings and
 * SyncQueue's current sizes. It then sends the message with JavaMail in one static call.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncQueue;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails the sync queue alert to ChangeDataController.email through the SMTP server of the settings.
 * The callers raise the alert on every request while a queue is over the limit; sendMail never throws.
 */
public class MailUtil {

    private static final Logger LOGGER = Logger.getLogger(MailUtil.class.getName());

    public static void sendMail() {
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", System.getProperty("zdb.columnardb.notification.smtp.host", "127.0.0.1"));
            props.put("mail.smtp.port", System.getProperty("zdb.columnardb.notification.smtp.port", "25"));
            // Both limits are in milliseconds. An unreachable or stalled SMTP server therefore
            // fails the send after about ten seconds instead of blocking the calling request.
            props.put("mail.smtp.connectiontimeout", "10000");
            props.put("mail.smtp.timeout", "10000");
            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(ChangeDataController.email));
            // The same setting serves as sender and recipients; InternetAddress.parse accepts a
            // comma-separated list of addresses here.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(ChangeDataController.email));
            message.setSubject("Columnar DB controller " + ChangeDataController.colDBHost + " (node " + ChangeDataController.nodeID + "): sync queue alert");
            // Both sizes are read at send time. The mail shows the queue as it stands then, not as
            // it was when the alert size was reached.
            message.setText("The sync queue reached the alert size " + ChangeDataController.alertQueueSize + ".\n"
                    + "Waiting in the executor queue: " + SyncQueue.getQueue().size() + "\n"
                    + "Requests in flight: " + SyncQueue.queueSet.size() + "\n");
            message.setSentDate(new Date());
            Transport.send(message);
            LOGGER.log(Level.INFO, "Sync queue alert mailed to {0}", ChangeDataController.email);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Sync queue alert mail not sent", e);
        }
    }
}
