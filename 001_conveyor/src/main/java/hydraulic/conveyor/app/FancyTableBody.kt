/*
 * Fills a Mordant table body, giving every row a gray background or the default style in turn, and
 * builds each row with FancyTableDataRow.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.table.SectionBuilder

@Suppress("FunctionName")
internal class FancyTableBody(private val rowTitles : List<String>, private val rowData : List<List<String>>) : (SectionBuilder) -> Unit {
	override fun invoke(body: SectionBuilder) = with (body) {
		// Alternate rows between a gray background and the default style
		rowStyles(TextStyle(bgColor = TextColors.gray), TextStyle())

		// zip stops at the shorter list, so titles or data rows without a partner are dropped.
		for ((title, cells) in rowTitles.zip(rowData)) {
			row(FancyTableDataRow(title, cells))
		}
	}
}
