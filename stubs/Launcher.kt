// Stand-in for the device's launcher: starts the app under Robolectric from its manifest's
// launcher intent, with the Keystore stand-in in place, and prints what its first screen shows.
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        Security.addProvider(AndroidKeyStoreStub())
        val app = RuntimeEnvironment.getApplication()
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("${activity.javaClass.simpleName} shows:")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
