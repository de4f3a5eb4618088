/*
 * Asks the user a question on the terminal, showing its default and validating input with
 * AnswerConverter, and returns the converted answer. A missing terminal becomes a UserError.
 */
package hydraulic.conveyor.app

import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrintUtils
import hydraulic.utils.error.UserError

object PromptForAnswer : (AdaptCommand.Question) -> String {
    override fun invoke(question: AdaptCommand.Question): String {
        val answer = try {
            // The first two prompt parameters keep their defaults.
            PrintUtils.prompt(
                text = question.questionType.question,
                separator = ": ",
                default = question.default,
                converter = AnswerConverter(question)
            )
        } catch (e: NoTerminalException) {
            throw UserError("This command requires an interactive terminal.")
        }
        // A null answer from the prompt is rejected with a message demanding an answer.
        return UserError.verifyNotNull(answer, "You must answer the question.")
    }
}
