package co.dornezo.letsconnect.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import co.dornezo.letsconnect.R

/**
 * Shown while Connect sends the profile; MainActivity dismisses it when the send ends or times out.
 */
class MailSendingDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mail_sending_dialog, container, false)
}
