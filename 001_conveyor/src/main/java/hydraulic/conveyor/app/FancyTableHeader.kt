/*
 * Adds one header row, built by FancyTableTitleRow from the column titles.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.table.SectionBuilder

@Suppress("FunctionName")
internal class FancyTableHeader(private val columnTitles : List<String>) : (SectionBuilder) -> Unit {
	override fun invoke(header: SectionBuilder) {
		header.row(FancyTableTitleRow(columnTitles))
	}
}
