/*
 * Builds one body row: the title cell first, then its data cells centred.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.table.RowBuilder
import com.github.ajalt.mordant.widgets.Text

@Suppress("FunctionName")
internal class FancyTableDataRow(private val rowTitle : String, private val cells : List<String>) : (RowBuilder) -> Unit {
	override fun invoke(row: RowBuilder) = with (row) {
		cell(Text(rowTitle))
		// A vertical bar that matches the title row's second cell, so the separator column lines
		// up.
		cell(Text("\u2502"))
		for (text in cells) {
			cell(Text(text, align = TextAlign.CENTER))
		}
	}
}
