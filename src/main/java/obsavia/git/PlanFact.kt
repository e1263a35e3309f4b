/*
 * Holds one plan fact's text and its tone, a note by default.
 */
package obsavia.git

data class PlanFact(val text: String, val tone: FactTone = FactTone.NOTE)
