package pro.taldavik.app.databinding

import android.view.LayoutInflater
import android.view.View
import pro.taldavik.app.R

/** View binding of activity_splash.xml, written by hand: no binding generator runs in this build. */
class ActivitySplashBinding private constructor(val root: View) {

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}
