package vn.brareto.algaesmart.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class SignInJobTest : JobTestBase() {
    @Test
    fun signInShowsTheServersStepsAndAWrongPasswordItsError() {
        signIn(password = "sai-mat-khau")
        waitFor("Sai")
        signIn()
        waitUntil { server.dashboard.workflowSteps.any { shown(it.title) } }
        rule.onNodeWithText("Quy trình").assertIsDisplayed()
    }
}
