/*
 * Builds the body of an access-code dialog: a bold title, an instruction line, a single-line text
 * field, then Submit and Cancel text buttons separated by dark grey dividers. The caller supplies
 * all of the state and callbacks. The field and the Submit action share the same accessCode state
 * object. Cancel works only through showAccessCodeDialog. Each click or change handler is wrapped
 * in remember, so the same handler instance is kept across recompositions until one of its keys
 * changes.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns accessCode, so whatever it holds is both the text the field shows and the value
 * that Submit sends.
 */
internal class AccessCodeDialogContent(
    private val titleText: String,
    private val accessCode: MutableState<String>,
    private val onSubmit: (String) -> Unit,
    private val showAccessCodeDialog: MutableState<AccessDialogType>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = titleText, fontWeight = FontWeight.Bold)

            Text(
                modifier = Modifier.padding(0.dp, 8.dp),
                text = "Input your access code below to access your menu not in the list:",
                textAlign = TextAlign.Center
            )

            // The field shows accessCode.value, so its text changes only when that state is
            // written. Because remember is keyed on accessCode, one change handler is kept until a
            // different state object is passed in.
            TextField(
                value = accessCode.value,
                onValueChange = remember(accessCode) { accessCodeChange(accessCode) },
                modifier = Modifier
                    // Spacing
                    .padding(0.dp, 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Color.Black, RoundedCornerShape(10.dp)),
                label = { Text("Access Code") },
                singleLine = true,
                colors = TextFieldDefaults.textFieldColors(
                    backgroundColor = MaterialTheme.colors.onPrimary,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                )
            )

            Divider(
                color = Color.DarkGray,
                thickness = 1.dp
            )

            Text(
                text = "Submit",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(onSubmit, accessCode) {
                            // AccessCodeSubmitClick holds the state object rather than a copied
                            // string, so the value is read at click time. For example, if the user
                            // types 1234 and then taps Submit, onSubmit receives 1234, not the
                            // value the field had when this was composed.
                            AccessCodeSubmitClick(
                                onSubmit,
                                accessCode
                            )
                        }
                    )
                    .padding(0.dp, 10.dp),
                color = Color(android.graphics.Color.parseColor("#0645AD")),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )

            Divider(
                color = Color.DarkGray,
                thickness = 1.dp
            )

            Text(
                text = "Cancel",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(showAccessCodeDialog) {
                            // Cancel only hands showAccessCodeDialog to cancelAccessCodeDialog.
                            // This handler is rebuilt only if a different state object is
                            // supplied.
                            cancelAccessCodeDialog(showAccessCodeDialog)
                        }
                    )
                    .padding(0.dp, 10.dp),
                color = Color(android.graphics.Color.parseColor("#F64951")),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
