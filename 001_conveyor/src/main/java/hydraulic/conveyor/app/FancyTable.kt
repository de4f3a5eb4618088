/*
 * Sets up a Mordant table with a square outer border, no inner cell borders and zero padding.
 * FancyTableHeader builds the header and FancyTableBody builds the body.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.rendering.BorderType
import com.github.ajalt.mordant.table.Borders
import com.github.ajalt.mordant.table.TableBuilder

@Suppress("FunctionName")
internal class FancyTable(private val columnTitles : List<String>,
						  private val rowTitles : List<String>,
						  private val rowData : List<List<String>>) : (TableBuilder) -> Unit {
	override fun invoke(table: TableBuilder) = with (table) {
		padding(0)
		borderType = BorderType.SQUARE
		cellBorders = Borders.NONE
		header(FancyTableHeader(columnTitles))
		body(FancyTableBody(rowTitles, rowData))
	}
}
