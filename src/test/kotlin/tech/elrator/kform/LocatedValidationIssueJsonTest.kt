/*
 * Round-trips located and plain validation issues through kotlinx.serialization JSON, checking
 * equality and that each issue keeps its concrete class.
 */
package tech.elrator.kform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tech.elrator.kform.validations.Required

class LocatedValidationIssueJsonTest {
    @Test
    fun issuesGoThroughJsonAndBack() {
        // The failure is built from a Required validation and an exception, and its code and data
        // are reused for the located failure below.
        val failure = ValidationFailure.of(Required(), IllegalStateException("boom"))
        val located = listOf(
            LocatedValidationError("/a", "e", listOf("/b"), true, listOf("ctx"), mapOf("k" to null)),
            LocatedValidationWarning("/a/0", "w"),
            LocatedValidationFailure(AbsolutePath("/"), failure.code, data = failure.data),
        )
        val json = Json.encodeToString(ListSerializer(LocatedValidationIssue.serializer()), located)
        val back = Json.decodeFromString(ListSerializer(LocatedValidationIssue.serializer()), json)
        assertEquals(located, back)
        // Equality compares severity, so check that the kinds survive too.
        assertEquals(located.map { it::class }, back.map { it::class })
        // The decoded error keeps its external context dependency as a set.
        assertEquals(setOf("ctx"), back[0].externalContextDependencies)

        val issues = listOf(ValidationError("e", mapOf("k" to "v")), ValidationWarning("w"), failure)
        val plain = Json.decodeFromString(ListSerializer(ValidationIssue.serializer()), Json.encodeToString(ListSerializer(ValidationIssue.serializer()), issues))
        // Pairs each class with its issue, so both the kind and the contents must match.
        assertEquals(issues.map { it::class to it }, plain.map { it::class to it })
    }
}
