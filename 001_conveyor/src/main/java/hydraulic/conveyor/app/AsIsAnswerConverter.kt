/*
 * Wraps a converter that accepts any answer unchanged as a success.
 */
package hydraulic.conveyor.app

object AsIsAnswerConverter : (String) -> Result<String> by ({ Result.success(it) })
