/*
 * A full-screen splash dialog that closes itself after a short delay and tells its parent fragment
 * manager that it has finished. onCreate sets the style, onCreateView inflates the layout, and
 * onViewCreated starts a coroutine timer. When the timer fires, dismissSafely sends the result
 * once and then dismisses the dialog. The timer is tied to the view lifecycle and is cancelled in
 * onDestroyView.
 */
package intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.util.LogUtil.instance as LogUtil
import com.milanor.commerce.R
import databinding.FragmentSplashBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashDialogFragment : DialogFragment() {

    /**
     * Guards sendResult so the parent gets the result at most once for this instance.
     */
    private var resultSent = false
    private lateinit var binding: FragmentSplashBinding
    /**
     * Kept so the pending dismissal can be cancelled when the timer restarts or the view is
     * destroyed.
     */
    private var autoDismissJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.FullScreenSplashDialog)
        // Back presses and outside taps do not close the dialog, so the timer is the only path
        // that dismisses it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        LogUtil.logCreateViewBanner()

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        startAutoDismiss()
    }

    override fun onDestroyView() {
        autoDismissJob?.cancel()
        super.onDestroyView()
    }

    private fun sendResult() {
        // Skips when the fragment is not added, because parentFragmentManager throws while the
        // fragment is detached.
        if (resultSent || !isAdded) return
        resultSent = true
        // The bundle is empty, so a listener on this key learns only that the splash finished.
        parentFragmentManager.setFragmentResult(
            "intro_dialog_result_key",
            Bundle()
        )
    }

    private fun dismissSafely() {
        sendResult()
        // dismiss() commits normally, which fails once state is saved, so the code falls back to
        // dismissAllowingStateLoss when the dialog is not resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            dismiss()
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun startAutoDismiss() {
        // Cancelling first keeps at most one timer running.
        autoDismissJob?.cancel()

        // The view lifecycle scope cancels the delay when the view is destroyed, so dismissSafely
        // never runs against a torn-down view.
        autoDismissJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(1200) // 1.2초
            dismissSafely()
        }
    }
}
