package com.garbelio.ipwebcamftp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import fileworks.ZipArchive;
import fileworks.ZipFolder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import options.EmailOptions;
import options.OptionTable;

/**
 * Bound service that mails the files written to it as attachments, with the "subject" and
 * "message" values, through the SMTP server of its token (Jakarta Mail), at each disconnect.
 */
public class EmailService extends Service {

    /**
     * Collects every file and value of a connection in memory. finish sends them as one mail and
     * then empties the lists.
     */
    static final class MailFolder extends UploadFolder {
        final OptionTable params;
        final List<String> names = new ArrayList<>();
        final List<ByteArrayOutputStream> files = new ArrayList<>();
        String subject = "", message = "";

        MailFolder(OptionTable params) {
            this.params = params;
        }

        @Override
        public OutputStream openFile(String path) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only the last path segment names the attachment, e.g. "a/b/c.jpg" gives "c.jpg". A
            // path with no slash stays whole. Repeated names become separate attachments.
            names.add(path.substring(path.lastIndexOf('/') + 1));
            files.add(out);
            return out;
        }

        @Override
        public void value(String name, String text) {
            // Other names are ignored, and a later value replaces an earlier one.
            if (name.equals("subject")) subject = text;
            if (name.equals("message")) message = text;
        }

        @Override
        public boolean finish() throws IOException {
            // With nothing to send, this reports success without contacting the server.
            if (files.isEmpty() && subject.isEmpty() && message.isEmpty()) return true;
            Properties props = new Properties();
            props.put("mail.smtp.host", params.get(0, EmailOptions.HOST));
            // Properties.getProperty returns null for values that are not Strings, so the port is
            // stored as text.
            props.put("mail.smtp.port", String.valueOf(params.get(0, EmailOptions.PORT)));
            String user = params.get(0, EmailOptions.USER);
            // Authentication is on only when a user is set, which matches the choice of send call
            // below.
            props.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
            try {
                MimeMessage mail = new MimeMessage(Session.getInstance(props));
                mail.setFrom(new InternetAddress(params.get(0, EmailOptions.FROM)));
                // InternetAddress.parse accepts several comma-separated recipients.
                mail.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(params.get(0, EmailOptions.TO)));
                mail.setSubject(subject);
                MimeMultipart parts = new MimeMultipart();
                MimeBodyPart text = new MimeBodyPart();
                // The text part always comes first, even when the message is empty.
                text.setText(message);
                parts.addBodyPart(text);
                for (int i = 0; i < files.size(); i++) {
                    MimeBodyPart file = new MimeBodyPart();
                    file.setDataHandler(new jakarta.activation.DataHandler(
                            new ByteArrayDataSource(files.get(i).toByteArray(), "application/octet-stream")));
                    file.setFileName(names.get(i));
                    parts.addBodyPart(file);
                }
                mail.setContent(parts);
                if (user.isEmpty()) Transport.send(mail);
                else Transport.send(mail, user, params.get(0, EmailOptions.PASSWORD));
                return true;
            } catch (MessagingException e) {
                // Mail errors are passed on as IOException, the only checked type finish declares.
                throw new IOException(e);
            } finally {
                names.clear();
                files.clear();
                subject = message = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ZipArchive.Stub() {
            @Override
            public ZipFolder connect(String token) {
                // A token that does not decode gives null instead of a folder.
                OptionTable params = UploadFolder.decode(token, EmailOptions.schema, EmailOptions.TYPE, "email");
                return params == null ? null : new MailFolder(params);
            }
        };
    }
}
