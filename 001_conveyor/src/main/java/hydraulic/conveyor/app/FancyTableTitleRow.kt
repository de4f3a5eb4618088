/*
 * Builds the header row in bold bright white on blue.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.table.RowBuilder
import com.github.ajalt.mordant.widgets.Text

@Suppress("FunctionName")
internal class FancyTableTitleRow(private val columnTitles : List<String>) : (RowBuilder) -> Unit {
	override fun invoke(row: RowBuilder) = with (row) {
		style(color = TextColors.brightWhite, bgColor = TextColors.blue, bold = true)

		// The blank cell and the bar sit above the row-title column and the separator column.
		cell(Text(" "))
		cell(Text("\u2502"))

		// Titles get a space on each side because the table padding is zero.
		cellsFrom(columnTitles.map { Text(" $it ") })
	}
}
