package com.template.myapplication

import android.graphics.Typeface
import android.view.View
import base.AppState
import com.thalia.diamond.zipper.lock.screen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun startsFromLauncherMirroringStoredLock() {
        store("IS_LOCK_ON" to true, "IS_PIN_ENABLED" to false, "LOCK_SCREEN_PASSWORD" to "1234")
        val binding = launchReady().binding
        assertTrue(binding.cbxEnableLockScreen.isChecked)
        assertFalse(binding.cbxEnablePinLock.isChecked)
        assertEquals(app.getColor(R.color.btn_normal_text_color), binding.txtEnablePinLock.currentTextColor)
        assertEquals(app.getColor(R.color.btn_normal_text_color_unselected), binding.txtSetPassword.currentTextColor)
        assertNotEquals(Typeface.DEFAULT, binding.txtEnableLockScreen.typeface)
    }

    private fun filledDots(activity: com.template.myapplication.ui.MainActivity) = activity.tutorialDots!!.indices
        .filter { shadowOf(activity.tutorialDots!![it].drawable).createdFromResId == R.drawable.tutorial_dot_full }

    @Test
    fun tutorialFollowsPagesAndShowsOnce() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.binding.tutorialHolder.visibility)
        assertEquals(listOf(0), filledDots(activity))
        activity.binding.tutorialPager.currentItem = 2
        assertEquals(listOf(2), filledDots(activity))
        activity.onBackPressed()
        assertEquals(View.GONE, activity.binding.tutorialHolder.visibility)
        awaitPref("TUTORIAL", true)
        assertEquals(View.GONE, launch().binding.tutorialHolder.visibility)
    }

    @Test
    fun backArrowLeavesOnceTutorialClosed() {
        val activity = launch()
        activity.binding.btnCloseTutorial.performClick()
        assertEquals(View.GONE, activity.binding.tutorialHolder.visibility)
        assertFalse(activity.isFinishing)
        activity.binding.imgBack.performClick()
        assertTrue(activity.isFinishing)
        assertFalse(AppState.getInstance().isInForeground)
    }
}
