/*
 * Renders the fixed label Прислать ссылку для входа in paper colour, as content for a RowScope
 * slot.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object CabinetOutlinedButtonLambda { @Composable operator fun invoke(outlinedButtonScope: RowScope) {
                    Text("Прислать ссылку для входа", color = paper)
                } }
