package co.dornezo.letsconnect.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import co.dornezo.letsconnect.R

/**
 * Tells that the profile was sent; the person closes it.
 */
class MailSentDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mail_sent_dialog, container, false)
}
