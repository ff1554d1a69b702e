package launchad

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import com.milanor.commerce.R

/**
 * Full-screen launch ad shown after the intro: tapping the image sends its link, the close control
 * sends none; either way "launch_ad_dialog_result_key" reaches MainActivity once.
 */
class LaunchAdDialogFragment : DialogFragment() {

    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.FullScreenSplashDialog)
        // Back press cannot close the ad, so only the image or the close control does.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_launch_ad, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val image = view.findViewById<ImageView>(R.id.launch_ad_image)
        image.setImageBitmap(BitmapFactory.decodeFile(args.getString(ARG_IMAGE_PATH)))
        image.setOnClickListener { dismissSafely(args.getString(ARG_LINK_URL)) }
        view.findViewById<View>(R.id.launch_ad_close).setOnClickListener { dismissSafely(null) }
    }

    private fun sendResult(linkUrl: String?) {
        // The result is posted at most once, and only while attached to a fragment manager.
        if (resultSent || !isAdded) return
        resultSent = true
        parentFragmentManager.setFragmentResult(
            "launch_ad_dialog_result_key",
            bundleOf("result_link_url" to linkUrl)
        )
    }

    private fun dismissSafely(linkUrl: String?) {
        sendResult(linkUrl)
        // Below RESUMED a plain dismiss() may throw after state is saved.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            dismiss()
        } else {
            dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val ARG_IMAGE_PATH = "image_path"
        private const val ARG_LINK_URL = "link_url"

        fun newInstance(imagePath: String, linkUrl: String?) = LaunchAdDialogFragment().apply {
            arguments = bundleOf(ARG_IMAGE_PATH to imagePath, ARG_LINK_URL to linkUrl)
        }
    }
}
