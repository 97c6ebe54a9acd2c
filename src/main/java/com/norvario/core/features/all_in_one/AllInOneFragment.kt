/*
 * Compose screen hosted in a fragment. The department list is built once from the login object and
 * the cached push registrations, and taps hand off to the hosting ManifestActivity for logins and
 * push registration. The states editing, accessCode and showAccessCodeDialog drive recomposition,
 * and the top-level functions at the end return lambdas that set those states. Editing mode
 * disables opening a department and shows each channel's notification status.
 */
package com.norvario.core.features.all_in_one

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs

/**
 * The all-in-one department picker: pick a department to open its menu, enter an access code for
 * a menu not in the list, or edit the departments' notifications.
 */
class AllInOneFragment : OCVFragment() {
    /**
     * Public so that editAgencies can toggle it from outside the fragment.
     */
    val editing = mutableStateOf(false)
    private val accessCode = mutableStateOf("")
    /**
     * The dialog is shown while this holds accessCode.
     */
    private val showAccessCodeDialog = mutableStateOf(AccessDialogType.hidden)

    /**
     * Left empty because onCreateView is overridden and never inflates layoutID; OCVFragment's
     * onViewCreated still stops the spinner and calls the empty onViewInflated.
     */
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(view: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ComposeView(requireContext())
        // The host must be a ManifestActivity, or this cast throws when the content is composed.
        view.setContent { AllInOneScreen(mAct as ManifestActivity) }
        return view
    }

    @Composable
    private fun AllInOneScreen(act: ManifestActivity) {
        // Computed once and kept across recompositions, so later changes to the cache or the login
        // are not re-read while this screen stays composed.
        val departments = remember { departments(act) }
        LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            item { LocationManifestItemContent(this@AllInOneFragment).Content(this) }
            items(departments) { department ->
                Row(
                    Modifier
                        .fillMaxWidth(0.88f)
                        .clickable(enabled = !editing.value) { act.allInOnePublicLogin(department.id, department) }
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(department.title, fontSize = 18.sp)
                    // Only departments that have a push channel get a notification label.
                    if (editing.value && department.pushChannelName != null) {
                        if (department.isPushRegistered.value) {
                            Text("Notifications on", color = Color.Gray)
                        } else {
                            Text("Turn on notifications", color = Color(android.graphics.Color.parseColor("#0645AD")),
                                modifier = Modifier.clickable {
                                    // The channel name is attached to the department before the
                                    // registration is added.
                                    act.attachPushChannelNameToDepartment(department, department.pushChannelName)
                                    act.addPushRegistration(department)
                                })
                        }
                    }
                }
                Divider(Modifier.fillMaxWidth(0.88f))
            }
            item {
                Text("Not in the list? Enter an access code",
                    Modifier
                        .clickable { showAccessCodeDialog.value = AccessDialogType.accessCode }
                        .padding(16.dp),
                    color = Color(android.graphics.Color.parseColor("#0645AD")))
            }
        }
        // Composed only while the state says so; setting the state back to hidden removes the
        // dialog.
        if (showAccessCodeDialog.value == AccessDialogType.accessCode) {
            Dialog(onDismissRequest = cancelAccessCodeDialog(showAccessCodeDialog)) {
                Surface(shape = RoundedCornerShape(10.dp)) {
                    AccessCodeDialogContent("Access Code", accessCode, { code ->
                        showAccessCodeDialog.value = AccessDialogType.hidden
                        act.startLoading()
                        act.allInOnePrivateLogin(code, {
                            act.stopLoading()
                            act.displayToast("That access code was not recognised.")
                        }, true)
                    }, showAccessCodeDialog).Content()
                }
            }
        }
    }

    /**
     * The departments of the app's own login, each marked registered when the user registered
     * for its push channel.
     */
    private fun departments(act: ManifestActivity): List<AllInOneDepartment> {
        // load returns null when nothing was cached or the value cannot be read, and the nullable
        // cast keeps that null.
        val cached = act.transactionCoordinator.load("AllInOnePublic", "CachedPushRegistrations") as List<AllInOnePublicPushConfig>?
        return act.originalLoginObject?.departments.orEmpty().map { choice ->
            AllInOneDepartment(choice.key, choice.title, choice.pushChannel,
                cached?.any { it.departmentID == choice.key && it.registered } == true)
        }
    }

    companion object {
        /**
         * Static for Java callers; attaches the args and the activity through
         * BaseFragment.withArgs.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = withArgs(AllInOneFragment(), args, activity)
    }
}

/**
 * Returns a setter for the access code state, suitable as a text field's onValueChange.
 */
fun accessCodeChange(accessCode: MutableState<String>): (String) -> Unit = { accessCode.value = it }

fun cancelAccessCodeDialog(showAccessCodeDialog: MutableState<AccessDialogType>): () -> Unit =
    { showAccessCodeDialog.value = AccessDialogType.hidden }

/**
 * Each call of the returned lambda flips editing mode.
 */
fun editAgencies(fragment: AllInOneFragment): () -> Unit = { fragment.editing.value = !fragment.editing.value }
