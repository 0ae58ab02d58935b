/*
 * Sets Cabinet.view from each emitted Int: 0 gives "author", every other value gives "listener".
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal object CabSwitchCollector : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    Cabinet.view.value = if (value == 0) "author" else "listener"
  }
}
