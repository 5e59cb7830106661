/*
 * Parses a condition string with the grammar built from conditionDescriptor, then passes each
 * atomic condition through a subclass-supplied check, returning Left messages for both parse and
 * validation failures.
 */
package com.daldatix.server.rules.library

trait ConditionParser[T <: ConditionType] extends BaseConditionParser {

  type CondNode = ConditionNode[T]

  protected val conditionDescriptor: ConditionDescriptor[T]

  def parseString(str: String): Either[String, CondNode] = {
    parseAll(condition(conditionDescriptor), str) match {
      case Success(result, _) =>
        try {
          Right(validateAndProcess(result, validateAndProcessAtomicCondition))
        } catch {
          // A rejection from the atomic-condition hook becomes a Left carrying its message.
          case e: ValidationException => Left(e.msg)
        }
      case NoSuccess(msg, next) =>
        val pos = next.offset
        // Takes the unparsed source text starting at the failure offset, for the error snippet.
        val rest = next.rest.source.toString.substring(pos)

        Left(s"Error parsing at position $pos (${textSnippet(pos, rest)}): $msg")
    }
  }

  /**
   * Implementations reject a condition by throwing, which parseString reports as Left.
   */
  @throws(classOf[ValidationException])
  protected def validateAndProcessAtomicCondition(atomicConditionNode: AtomicConditionNode[T]): AtomicConditionNode[T]
}
