package co.dornezo.letsconnect.utils

import com.google.api.services.gmail.Gmail
import com.google.api.services.gmail.model.Message
import java.io.ByteArrayOutputStream
import java.util.Properties
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

object GmailUtil {
    /**
     * Builds the MIME message to [to], from "[fromName] <[fromEmail]>", with an HTML body.
     * Throws MessagingException when an address can't be parsed.
     */
    fun createEmailWithHtml(
        to: String,
        fromName: String,
        fromEmail: String,
        subject: String,
        bodyHtml: String
    ): MimeMessage {
        val email = MimeMessage(Session.getInstance(Properties()))
        email.setFrom(InternetAddress(fromEmail, fromName, "UTF-8"))
        email.addRecipient(javax.mail.Message.RecipientType.TO, InternetAddress(to))
        email.setSubject(subject, "UTF-8")
        email.setText(bodyHtml, "UTF-8", "html")
        return email
    }

    /**
     * Sends [email] through the Gmail API as [userId] ("me" is the signed-in account): the whole
     * MIME message goes base64url-encoded in Message.raw. Failures surface as MessagingException
     * or IOException.
     */
    fun sendMessage(service: Gmail, userId: String, email: MimeMessage): Message {
        val buffer = ByteArrayOutputStream()
        email.writeTo(buffer)
        val message = Message().encodeRaw(buffer.toByteArray())
        return service.users().messages().send(userId, message).execute()
    }
}
