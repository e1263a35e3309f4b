/*
 * Records one hunk's choice by handing onChoices a new map where that hunk's entry is added or
 * replaced.
 */
package obsavia.ui.changes

import obsavia.git.Choice

internal class HunkPaneChoiceHandler(
	private val onChoices: (Map<Int, Choice>) -> Unit,
	private val choices: Map<Int, Choice>,
	private val hunkIndex: Int,
) : (Choice) -> Unit {
	override fun invoke(choice: Choice) = onChoices(choices + (hunkIndex to choice))
}
