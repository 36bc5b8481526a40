/*
 * Renders one list row: a full-width card with vertical padding that shows the client at the given
 * index, where tapping the card stores that client as the one being edited.
 */
package ph.pelrerix.smstxt.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ph.pelrerix.smstxt.data.Client

/**
 * The click handler is remembered per client, so recomposition reuses the same instance until a
 * different client sits at this index.
 */
class ClientItemContent(private val items: List<Client>, private val editing: androidx.compose.runtime.MutableState<Client?>, private val cur: String) { @androidx.compose.runtime.Composable operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) { val c = items[index]; val onClick = remember(c) { EditClientAction(c, editing) }; Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)) { ClientCardContent(c, cur) } } }
