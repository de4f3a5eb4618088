package hydraulic.conveyor.app

/** Validates an answer and converts the answer into its [String] representation. */
class AnswerConverter(private val question: AdaptCommand.Question) : (String) -> Result<String> {
    /**
     * Validation and conversion are taken from the question's type, so every question of one type
     * is checked the same way.
     */
    override fun invoke(it: String) =
        question.questionType.converter(it)
}
