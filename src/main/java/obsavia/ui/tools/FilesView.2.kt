package obsavia.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obsavia.logic.FileSort
import obsavia.logic.SortColumn
import obsavia.ui.t

// Header row of the file table: sortable Name, Size and Modified cells and a fixed-width Status cell.
@Composable
private fun TableHeader(sort: FileSort, onSort: (SortColumn) -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .height(24.dp)
            .padding(start = 14.dp, end = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Name fills whatever width the fixed Status, Size and Modified columns leave over. The
        // header lines up with rows only if they use the same widths in the same order.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The negative offset shifts the Name label toward the start edge. Size and Modified
            // shift the opposite way.
            SortHeader(t("Name", "\u540d\u79f0"), SortColumn.NAME, sort, onSort, Modifier.offset(x = (-4).dp))
        }
        // Status uses a plain cell, so clicking it does not sort.
        HeaderCell(t("Status", "\u72b6\u6001"), StatusColumn)
        Box(Modifier.width(SizeColumn), contentAlignment = Alignment.CenterEnd) {
            SortHeader(t("Size", "\u5927\u5c0f"), SortColumn.SIZE, sort, onSort, Modifier.offset(x = 4.dp))
        }
        Box(Modifier.width(TimeColumn), contentAlignment = Alignment.CenterEnd) {
            SortHeader(t("Modified", "\u4fee\u6539\u65f6\u95f4"), SortColumn.MODIFIED, sort, onSort, Modifier.offset(x = 4.dp))
        }
    }
}
