package pro.taldavik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import pro.taldavik.app.R

/** View binding of activity_privacy_policy.xml, written by hand: no binding generator runs in this build. */
class ActivityPrivacyPolicyBinding private constructor(val root: View) {
    val btnBack: View = root.findViewById(R.id.btnBack)
    val btnStart: View = root.findViewById(R.id.btnStart)
    val layoutItems: LinearLayout = root.findViewById(R.id.layoutItems)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPrivacyPolicyBinding(inflater.inflate(R.layout.activity_privacy_policy, null, false))
    }
}
