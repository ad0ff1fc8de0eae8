// Stand-in for the host program's notification centre: it prints each notice and its done text.
package com.altatix.stubs

import com.altatix.notification.Notifier
import com.altatix.notification.Work

/** Prints notices to [out]. */
class PrintingNotifier(private val out: (String) -> Unit = ::println) : Notifier {
    override fun begin(work: Work): Notifier.Handle {
        out("[${work.key}] ${work.title} (${work.folder})")
        return object : Notifier.Handle {
            override fun done(text: String) = out("[${work.key}] done: $text")
        }
    }
}
