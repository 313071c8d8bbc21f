/*
 * Hand-written view binding for the main layout. inflate builds the root with no parent, and each
 * property looks up its view once, when the binding is constructed. A missing id gives null and
 * throws on these non-null properties. A view of another type fails the cast to T.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.thalia.diamond.zipper.lock.screen.R

class MainBinding private constructor(val root: View) {
    private fun <T : View> find(id: Int): T = root.findViewById(id)

    val imgBack: ImageView = find(R.id.imgBack)
    val btnEnableLockScreen: View = find(R.id.btnEnableLockScreen)
    val txtEnableLockScreen: TextView = find(R.id.txtEnableLockScreen)
    val cbxEnableLockScreen: CheckBox = find(R.id.cbxEnableLockScreen)
    val btnEnablePinLock: View = find(R.id.btnEnablePinLock)
    val txtEnablePinLock: TextView = find(R.id.txtEnablePinLock)
    val cbxEnablePinLock: CheckBox = find(R.id.cbxEnablePinLock)
    val btnSetPassword: View = find(R.id.btnSetPassword)
    val txtSetPassword: TextView = find(R.id.txtSetPassword)
    val btnCustomize: View = find(R.id.btnCustomize)
    val txtCustomize: TextView = find(R.id.txtCustomize)
    val btnIntruder: View = find(R.id.btnIntruder)
    val txtIntruder: TextView = find(R.id.txtIntruder)
    val btnSetSecurityQuestion: View = find(R.id.btnSetSecurityQuestion)
    val txtSetSecurityQuestion: TextView = find(R.id.txtSetSecurityQuestion)
    val tutorialHolder: View = find(R.id.tutorialHolder)
    val tutorialPager: ViewPager = find(R.id.tutorialPager)
    val btnCloseTutorial: View = find(R.id.btnCloseTutorial)

    companion object {
        // With a null parent the XML layout params of the root are not applied until the view is
        // attached somewhere.
        fun inflate(inflater: LayoutInflater) = MainBinding(inflater.inflate(R.layout.main, null))
    }
}
